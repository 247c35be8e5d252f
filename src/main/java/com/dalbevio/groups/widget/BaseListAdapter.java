/*
 * A base adapter that keeps its rows in a SocialRaysList; subclasses read the protected list,
 * which stays null until setList is called.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.dalbevio.groups.entity.SocialRaysList;

/**
 * Base of the list adapters that keep their rows in a SocialRaysList.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected SocialRaysList<T> list;

	public BaseListAdapter(Context context) {
	}

	public void setList(SocialRaysList<T> list) {
		this.list = list;
		// Invalidated rather than changed, so an attached list drops its views and rebuilds them
		// from the new list.
		notifyDataSetInvalidated();
	}
}
