/*
 * Hosts four tabs, each showing its own activity: MyGroupsActivity, JoinGroupActivity,
 * SearchGroupsActivity and CreateGroupActivity, with the first selected on start. Each tab's tag
 * and label are the same localized string. The TabHost and two flags sit in public static fields
 * that other classes can reach, and this class only assigns the TabHost.
 */
package com.dalbevio.groups.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;

import java.io.File;

public class GroupsActivity  extends TabActivity {
	
	/**
	 * Neither flag is read or changed in this class, and both start false.
	 */
	public static boolean refreshGroupList = false;
	public static boolean createdGroup = false;
	public static TabHost tabHost;
	private SocialraysLbsApplication application;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);
		application = (SocialraysLbsApplication)getApplication();
		tabHost = getTabHost();
		Intent mIntent = new Intent().setClass(this, MyGroupsActivity.class);
		
	    /* Here we set up a TabSpec and apply our intent to the tab host */
		String temp = getString(R.string.tab_my_groups);
	    TabHost.TabSpec spec = tabHost.newTabSpec(temp)
	    		.setIndicator(temp, null)
	    		.setContent(mIntent);
	    tabHost.addTab(spec);
	    temp = getString(R.string.tab_invitation);
	    Intent mIntent2 = new Intent().setClass(this, JoinGroupActivity.class);
	    TabHost.TabSpec spec2 = tabHost.newTabSpec(temp)
	    		.setIndicator(temp, null)
	    		.setContent(mIntent2);
	    tabHost.addTab(spec2);
	    
	    temp = getString(R.string.tab_public_group);
	    Intent mIntent3 = new Intent().setClass(this, SearchGroupsActivity.class);
	    TabHost.TabSpec spec3 = tabHost.newTabSpec(temp)
	    		.setIndicator(temp, null)
	    		.setContent(mIntent3);
	    
	    tabHost.addTab(spec3);
	    
	    temp = getString(R.string.create_action);
	    Intent mIntent4 = new Intent().setClass(this, CreateGroupActivity.class);
	    TabHost.TabSpec spec4 = tabHost.newTabSpec(temp)
	    		.setIndicator(temp, null)
	    		.setContent(mIntent4);
	    
	    tabHost.addTab(spec4);
	    
	    
	    
	    tabHost.setCurrentTab(0); 
	}
	
	/**
	 * Deletes cached photos except the current user's and the .nomedia file.
	 */
	public void clear() {
		String children[];
		if (SocialraysLbsApplication.PHOTO_DIR.exists()) {
			children = SocialraysLbsApplication.PHOTO_DIR.list();
			// File.list() returns null when the directory cannot be read, so nothing is deleted in
			// that case.
			if(children != null){
				for (int i = 0; i < children.length; i++) {
					File tempFile = new File(SocialraysLbsApplication.PHOTO_DIR, children[i]);
					String fileName = tempFile.getName();
					// Keeps the file whose name, with its last four characters removed, equals the
					// current user id. For example, "u42.jpg" is kept when the id is "u42".
					if(!fileName.substring(0, fileName.length()-4).equals(application.getCurrentUserId())){
						if(!tempFile.equals(new File(SocialraysLbsApplication.PHOTO_DIR, ".nomedia"))){
							tempFile.delete();
						}
					}
				}
			}
		}
	}
	
}
