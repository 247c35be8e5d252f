package com.dalbevio.message.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.dalbevio.R;
import com.dalbevio.groups.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the message tabs. Its static fields are the state shared between tabs, and onStop resets
 * them when the screen finishes.
 */
public class MessageTabHostActivity extends TabActivity {
	/**
	 * openType is a tab index in the order added below: 0 Inbox, 1 SentBox, 2 Compose, 3 Search. 3
	 * opens Search by default.
	 */
	public static int openType = 3;
	public static TabHost tabHost;
	public static int position = 0;
	public static User receipt;
	public static String subject = null;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups);
        
        tabHost = getTabHost();
        
        Intent myIntent=getIntent();
		if(myIntent.hasExtra("inputJson")){
			try {
				JSONObject jObject=new JSONObject( myIntent.getStringExtra("inputJson"));
				if(jObject.has("userId")){
					receipt = new User();
					receipt.setId(jObject.getString("userId"));
					receipt.setUserName(jObject.getString("userName"));
					
					// A recipient passed in opens straight to Compose.
					openType = 2;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
        // Reordering these tabs changes the indices used by openType and by setCurrentTab(2) in
        // SearchUsersActivity.
        Intent intent = new Intent().setClass(this, InBoxActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("Inbox").setIndicator(
				getString(R.string.inbox), null).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, SentBoxActivity.class);
		spec = tabHost.newTabSpec("SentBox").setIndicator(
				getString(R.string.sent_box), null).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, MessageActivity.class);
		spec = tabHost.newTabSpec("Compose").setIndicator(
				getString(R.string.tab_compose_message), null).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, SearchUsersActivity.class);
		spec = tabHost.newTabSpec("Search").setIndicator(
				getString(R.string.search), null).setContent(intent);
		tabHost.addTab(spec);
		
	}
	
	public void onResume(){
		super.onResume();
		Intent currentIntent = getIntent();
		// An "openedBy" extra overrides openType on every resume, including one from inputJson.
		if (currentIntent.getExtras() != null && currentIntent.getExtras().containsKey("openedBy")) {
			openType = currentIntent.getExtras().getInt("openedBy");
		}
		tabHost.setCurrentTab(openType);
		
	}
	
	 public void onStop()
	 {
	      super.onStop();
	      // A screen only stopped (home, a screen on top) comes back on the tab it showed, with its
	      // recipient. One that finishes resets the shared state, so the next launch starts at
	      // Search with no recipient or subject.
	      if (!isFinishing()) {
	    	  getIntent().putExtra("openedBy", getTabHost().getCurrentTab());
	    	  return;
	      }
	      subject = null;
	      openType = 3;
	      receipt = null;
	      
	 }	
	
}
