/*
 * Shows one group as five tabs, each hosting its own activity started from an Intent:
 * GroupMembersActivity, PostsListActivity, CreatePostActivity, InviteActivity and
 * GroupSettingActivity. The group_id and group_name extras received here are forwarded to every
 * tab, so all tabs act on the same group. Only the members tab also receives size, groupType and
 * group_owned. The tabs are added in that order, and the first one is selected when the screen
 * opens.
 */
package com.dalbevio.groups.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.dalbevio.R;
import com.dalbevio.posts.activity.CreatePostActivity;
import com.dalbevio.posts.activity.PostsListActivity;

public class GroupDetailActivity extends TabActivity {
	public static boolean refreshMembers = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail);

		Intent thisIntent = getIntent();
		TabHost tabHost = getTabHost();
		// Either extra may be absent, in which case null is forwarded to each tab unchanged.
		String groupId = thisIntent.getStringExtra("group_id");
		String groupName = thisIntent.getStringExtra("group_name");

		Intent intent;
		TabHost.TabSpec spec;

		// Members tab
		intent = new Intent().setClass(this, GroupMembersActivity.class);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		// Missing extras fall back to 0 for size and false for group_owned, while a missing
		// groupType is passed on as null.
		intent.putExtra("size", thisIntent.getIntExtra("size", 0));
		intent.putExtra("groupType", thisIntent.getStringExtra("groupType"));
		intent.putExtra("group_owned", thisIntent.getBooleanExtra("group_owned", false));
		spec = tabHost.newTabSpec(getString(R.string.tab_member))
				.setIndicator(getString(R.string.tab_member), null)
				.setContent(intent);
		tabHost.addTab(spec);

		// Post List tab
		intent = new Intent().setClass(this, PostsListActivity.class);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		spec = tabHost.newTabSpec(getString(R.string.tab_post))
				.setIndicator(getString(R.string.tab_post), null)
				.setContent(intent);
		tabHost.addTab(spec);

		// Compose Post tab
		intent = new Intent().setClass(this, CreatePostActivity.class);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		spec = tabHost.newTabSpec(getString(R.string.tab_compose_post))
				.setIndicator(getString(R.string.tab_compose_post), null)
				.setContent(intent);
		tabHost.addTab(spec);

		// Invite friends tab
		intent = new Intent().setClass(this, InviteActivity.class);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		spec = tabHost.newTabSpec(getString(R.string.tab_invite))
				.setIndicator(getString(R.string.tab_invite), null)
				.setContent(intent);
		tabHost.addTab(spec);

		// Setting tab
		intent = new Intent().setClass(this, GroupSettingActivity.class);
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		spec = tabHost.newTabSpec(getString(R.string.tab_setting))
				.setIndicator(getString(R.string.tab_setting), null)
				.setContent(intent);
		tabHost.addTab(spec);

		// Index 0 is the members tab, because tabs are indexed in the order they were added.
		tabHost.setCurrentTab(0);
	}
}
