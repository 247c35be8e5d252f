/*
 * A message row view that carries the Message it shows and its own selection flag. bindViewInit
 * must run after the row's children exist, since it looks up the check mark by id. When the row is
 * not selectable, no listener is set and the flag never changes.
 */
package com.dalbevio.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbevio.R;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.message.activity.BaseActivity;

/**
 * Row of message_list_item.
 */
public class MessageListItem extends RelativeLayout {

	/**
	 * Flipped only by the check-mark click, and the new value is passed straight to the activity,
	 * so the row and the activity stay in step.
	 */
	public boolean mSelected;

	public Message message;

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A click on the check mark toggles the selection and reports it to the activity, which
	 * swaps the mark.
	 */
	public void bindViewInit(final BaseActivity activity, boolean selectable) {
		if (selectable) {
			findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggled before the call so that updateSelected receives the value that is
					// now current.
					mSelected = !mSelected;
					activity.updateSelected(MessageListItem.this, mSelected);
				}
			});
		}
	}
}
