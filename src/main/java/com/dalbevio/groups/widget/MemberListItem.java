/*
 * A row view for a group member. It keeps the User it shows and a selection flag. When the row is
 * selectable, a tap on its check mark flips the flag and passes the row and the new value to
 * GroupMembersActivity.MembersAdaptor.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbevio.R;
import com.dalbevio.groups.activity.GroupMembersActivity;
import com.dalbevio.groups.entity.User;

/**
 * Row of member_list_item.
 */
public class MemberListItem extends RelativeLayout {

	public boolean mSelected;

	public User user;

	public MemberListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A click on the check mark toggles the selection and reports it to the adaptor, which
	 * swaps the mark.
	 */
	public void bindViewInit(final GroupMembersActivity.MembersAdaptor adaptor, boolean selectable) {
		// Non-selectable rows get no listener, so mSelected stays as last set.
		if (selectable) {
			findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSelected = !mSelected;
					adaptor.updateSelected(MemberListItem.this, mSelected);
				}
			});
		}
	}
}
