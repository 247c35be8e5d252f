/*
 * Provides the shared logic for message list screens: the provider URI, the check icons, a footer
 * with delete buttons, a home button and the set of checked messages. Checking a row updates its
 * icon and the checked list, then shows or hides the footer. When the footer's appear animation
 * ends, the list scrolls so that a single checked row the footer would cover stays in view.
 * Subclasses fill messages and wire the buttons.
 */
package com.dalbevio.message.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.LoadableListActivityWithView;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.message.widget.MessageListItem;

public class BaseActivity extends LoadableListActivityWithView {

	public static LayoutInflater inflater;

	public Intent intent;

	public SocialraysLbsApplication application;

	public SocialRaysList<Message> messages = new SocialRaysList<Message>();

	public SocialRaysList<Message> checked = new SocialRaysList<Message>();

	public Drawable mSelectedIconOn;

	public Drawable mSelectedIconOff;

	public View footPanel;

	public Button bDelete;

	public Button bDeleteAll;

	public TextView vTitle;

	public ImageView homeView;

	/**
	 * This is the list position of the only checked row, or -1 when none is recorded;
	 * updateListPosition acts only when it is in range.
	 */
	private int mFirstSelectedItemPositionS = -1;

	private int mFirstSelectedItemHeightS = -1;

	/**
	 * Holds the bottom edge of the first checked row, as it was when the row was checked.
	 */
	private int mFirstSelectedItemTopS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		// Falls back to the message provider's content URI when the launching intent carries no
		// data, since later queries, updates and deletes build on getData().
		if (intent.getData() == null) {
			intent.setData(com.dalbevio.provider.Message.MessageModel.CONTENT_URI);
		}
		Resources r = getResources();
		mSelectedIconOn = r.getDrawable(R.drawable.btn_check_buttonless_dark_on);
		mSelectedIconOff = r.getDrawable(R.drawable.btn_check_buttonless_dark_off);

		// multi panel
		footPanel = findViewById(R.id.footer_organize);
		bDelete = (Button) findViewById(R.id.cancel);
		bDelete.setText(getString(R.string.delete));

		bDeleteAll = (Button) findViewById(R.id.selectAllS);
		bDeleteAll.setText(getString(R.string.delete_all));

		vTitle = (TextView) findViewById(R.id.group_name);
		homeView = (ImageView) findViewById(R.id.home);
		homeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mIntent = new Intent();
				mIntent.setClass(BaseActivity.this, HomeActivity.class);
				startActivity(mIntent);
				finish();
			}
		});
		this.application = (SocialraysLbsApplication) this.getApplication();
	}

	/**
	 * Long-press on a message row offers "delete"; the subclasses handle it as R.id.closeOrQuit.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (((AdapterView.AdapterContextMenuInfo) menuInfo).targetView instanceof MessageListItem) {
			getMenuInflater().inflate(R.menu.mygroups_context, menu);
			menu.findItem(R.id.closeOrQuit).setTitle(getString(R.string.delete));
		}
	}

	public void updateSelected(MessageListItem view, boolean value) {
		ImageView icon = (ImageView) view.findViewById(R.id.selected);
		icon.setImageDrawable(value ? mSelectedIconOn : mSelectedIconOff);
		if (value) {
			checked.add(view.message);
		} else {
			checked.remove(view.message);
		}
		
		// Position and size are recorded only when this call makes the selection exactly one row;
		// any other change, including a second check, clears the record.
		if (checked.size() == 1 && value) {
			mFirstSelectedItemPositionS = getListView().getPositionForView(view);
			mFirstSelectedItemTopS = view.getBottom();
			mFirstSelectedItemHeightS = view.getHeight();
		} else {
			mFirstSelectedItemPositionS = -1;
		}

		showMultiPanel(checked.size() > 0);
	}

	public void updateListPosition() {
		// Update ListView
		int listviewHeight = getListView().getHeight();
		if (checked.size() == 1 && mFirstSelectedItemPositionS >= 0 && mFirstSelectedItemPositionS < getListView().getCount()) {
			// Example: list height 600, recorded bottom 650, row height 80. The row now lies below
			// the list's bottom, so it is placed with its top at 520 and its bottom flush at 600.
			if (listviewHeight < mFirstSelectedItemTopS) {
				getListView().setSelectionFromTop(mFirstSelectedItemPositionS, listviewHeight - mFirstSelectedItemHeightS);
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		updateListPosition();
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	public void showMultiPanel(boolean bShow) {
		// Acts only on a change of visibility, so repeated calls with the same flag do nothing;
		// only the appear animation has this activity as its listener, and that is what triggers
		// updateListPosition.
		if (bShow && footPanel.getVisibility() != View.VISIBLE) {
			footPanel.setVisibility(View.VISIBLE);
			bDeleteAll.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.footer_appear);
			animation.setAnimationListener(this);
			footPanel.startAnimation(animation);
		} else if (!bShow && footPanel.getVisibility() != View.GONE) {
			footPanel.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.footer_disappear);
			footPanel.startAnimation(animation);
		}
	}
}
