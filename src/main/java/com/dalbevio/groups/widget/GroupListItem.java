/*
 * A row view for a group in two row layouts. It keeps the Group it shows and a selection flag.
 * When the row is selectable, a tap on its check mark flips the flag and reports the row, the new
 * value and its section type to MyGroupsActivity.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbevio.R;
import com.dalbevio.groups.activity.MyGroupsActivity;
import com.dalbevio.groups.entity.Group;

/**
 * Row of group_list_item and search_group_list_item.
 */
public class GroupListItem extends RelativeLayout {

	public boolean mSelected;

	public Group group;

	public GroupListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A click on the check mark toggles the selection and reports it to the activity, which
	 * swaps the mark.
	 */
	public void bindViewInit(final MyGroupsActivity activity, boolean selectable,
			final int sectionType) {
		// sectionType is captured once at bind time and sent with every later toggle of this row.
		if (selectable) {
			findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSelected = !mSelected;
					activity.updateSelected(GroupListItem.this, mSelected, sectionType);
				}
			});
		}
	}
}
