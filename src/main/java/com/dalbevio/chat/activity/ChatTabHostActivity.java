/*
 * Hosts three tabs: a conversation list, a chat screen and a user search, and picks which one
 * opens first. An optional inputJson extra names a user; onCreate finds or adds that user's
 * conversation in the application's shared conversations list and stores its index in the static
 * position field. The static tabHost, openType and position fields are shared with other screens:
 * SearchUsersActivity writes position and selects tabs through tabHost, and ShowPicActivity reads
 * position to fetch a conversation.
 */
package com.dalbevio.chat.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * chat.
 */

public class ChatTabHostActivity extends TabActivity {
	/**
	 * Static so other screens can switch tabs. Each onCreate reassigns it, so it refers to the
	 * most recently created host.
	 */
	public static TabHost tabHost;
	/**
	 * Chooses the first tab in onCreate. 2 opens chat; 3 opens the conversation list when more
	 * than one conversation exists and chat otherwise; any other value opens search. It keeps its
	 * value between creations unless an extra or another screen changes it.
	 */
	public static int openType = 1;
	/**
	 * Index into SocialraysLbsApplication.conversations of the conversation to show. It is written
	 * here and by the search screen before they select tab 1.
	 */
	public static int position = 0;
	/**
	 * Indicator icon of the chat tab; while it is null the tab shows only its label.
	 */
	public static Drawable chatTabIcon = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		tabHost = getTabHost();
		Intent myIntent = getIntent();
		// The JSON must hold userId, and also userName when no conversation for that id exists
		// yet. A missing key throws JSONException, which is caught below, so openType and position
		// are left unchanged.
		if(myIntent.hasExtra("inputJson")){
			try {
				JSONObject jObject = new JSONObject(myIntent.getStringExtra("inputJson"));
				if(jObject.has("userId")){
					Conversation conversation = null;
					String userId = jObject.getString("userId");
					boolean exist = false;
					// Matching on user id lets a repeat request reuse the existing conversation
					// rather than add a duplicate.
					for(Conversation temp: SocialraysLbsApplication.conversations){
						if(temp.getUserId().equals(userId)){
							exist = true;
							conversation = temp;
							break;
						}
					}
					if(exist == false){
						conversation = new Conversation();
						conversation.setUserId(userId);
						conversation.setUserName(jObject.getString("userName"));
						SocialraysLbsApplication.conversations.add(conversation);
					}
					openType = 2;
					// This is the index of the conversation just found or just added, and it is
					// read back later through the static field.
					position = SocialraysLbsApplication.conversations.indexOf(conversation);
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The order of addTab fixes the indexes used by setCurrentTab here and elsewhere: 0 is
		// conversations, 1 is chat and 2 is search.
		Intent intent = new Intent().setClass(this, ThreadActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("Conversations").setIndicator(getString(R.string.conversations), null)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ChatScreenActivity.class);
		spec = tabHost.newTabSpec("Chat")
				.setIndicator(getString(R.string.chat), chatTabIcon)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SearchUsersActivity.class);
		spec = tabHost.newTabSpec("Search")
				.setIndicator(getString(R.string.search), null)
				.setContent(intent);
		tabHost.addTab(spec);

		// The openedBy extra is read after the JSON branch, so when present it overrides the
		// openType of 2 set there.
		Intent currentIntent = getIntent();
		if ((currentIntent.getExtras() != null)
				&& (currentIntent.getExtras().containsKey("openedBy"))) {
			openType = currentIntent.getExtras().getInt("openedBy");
		}
		if (openType == 2) {
			tabHost.setCurrentTab(1);
		} else if(openType==3){			
			// With more than one conversation the list tab lets the user choose; with zero or one,
			// chat opens directly.
			if (SocialraysLbsApplication.conversations.size() > 1) {
				tabHost.setCurrentTab(0);
			} else {
				tabHost.setCurrentTab(1);
			}			
		}else {
			tabHost.setCurrentTab(2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onStop mirror each other. Here each long-chat flag becomes its short-chat
		// twin, and onStop maps them back. The broadcast goes out on every resume and stop.
		if (SocialraysLbsApplication.serviceFlag == SocialraysLbsApplication.REPORT_LONGCHAT) {
			SocialraysLbsApplication.serviceFlag = SocialraysLbsApplication.REPORT_SHORTCHAT;
		} else if (SocialraysLbsApplication.serviceFlag == SocialraysLbsApplication.NOREPORT_LONGCHAT) {
			SocialraysLbsApplication.serviceFlag = SocialraysLbsApplication.NOREPORT_SHORTCHAT;

		}
		Intent intent = new Intent(
				"com.socialrays.intent.action.RESTART_SERVICE");
		sendBroadcast(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (SocialraysLbsApplication.serviceFlag == SocialraysLbsApplication.REPORT_SHORTCHAT) {
			SocialraysLbsApplication.serviceFlag = SocialraysLbsApplication.REPORT_LONGCHAT;
		} else if (SocialraysLbsApplication.serviceFlag == SocialraysLbsApplication.NOREPORT_SHORTCHAT) {
			SocialraysLbsApplication.serviceFlag = SocialraysLbsApplication.NOREPORT_LONGCHAT;
		}
		Intent intent = new Intent(
				"com.socialrays.intent.action.RESTART_SERVICE");
		sendBroadcast(intent);
	}
}
