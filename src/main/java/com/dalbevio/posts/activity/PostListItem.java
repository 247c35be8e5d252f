/*
 * A post row view that holds its PostBean and a selection flag. bindViewInit must run after the
 * row's children are inflated, because it finds the check mark by id. A click flips the flag and
 * passes the new value to PostsListActivity.
 */
package com.dalbevio.posts.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbevio.R;

import common.forum.PostBean;

/**
 * Row of post_list_item.
 */
public class PostListItem extends RelativeLayout {

	public boolean mSelected;

	public PostBean post;

	public PostListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A click on the check mark toggles the selection and reports it to the activity, which
	 * swaps the mark.
	 */
	public void bindViewInit(final PostsListActivity activity, boolean selectable) {
		if (selectable) {
			findViewById(R.id.selected).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Flipped first, so the activity is given the state the row now has.
					mSelected = !mSelected;
					activity.updateSelected(PostListItem.this, mSelected);
				}
			});
		}
	}
}
