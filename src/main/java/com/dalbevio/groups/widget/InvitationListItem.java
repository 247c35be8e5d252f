/*
 * A row view for an invitation. It keeps the Invitation it shows and a selection flag. When the
 * row is selectable, a tap on its check mark flips the flag and reports the row, the new value and
 * its section to JoinGroupActivity.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbevio.R;
import com.dalbevio.groups.activity.JoinGroupActivity;
import com.dalbevio.groups.entity.Invitation;

/**
 * Row of invitation_list_item.
 */
public class InvitationListItem extends RelativeLayout {

	public boolean mSelected;

	public Invitation invitation;

	public InvitationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A click on the check mark toggles the selection and reports it to the activity, which
	 * swaps the mark.
	 */
	public void bindViewInit(final JoinGroupActivity activity, boolean selectable,
			final int section) {
		// section is captured at bind time, and non-selectable rows get no listener.
		if (selectable) {
			findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSelected = !mSelected;
					activity.updateSelected(InvitationListItem.this, mSelected, section);
				}
			});
		}
	}
}
