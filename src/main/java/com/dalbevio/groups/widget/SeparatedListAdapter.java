/*
 * Joins several adapters into one list, placing each after a header row. headers and sections are
 * parallel lists, and index i of one belongs with index i of the other. Every position method
 * walks the sections in order, subtracting each section's count plus one for its header until the
 * position falls inside a section: 0 there is the header and p is that section's item p - 1. View
 * types are numbered 0 for headers and then in one block per section. Each section's changes reach
 * this adapter's observers through one shared observer.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalbevio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another, each under a header row.
 */
public class SeparatedListAdapter extends BaseAdapter implements ObservableAdapter {

	/**
	 * Headers take view type 0, so section types start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private final LayoutInflater mInflater;
	/**
	 * Same index as sections; both lists grow and clear together.
	 */
	private final List<String> headers = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	/**
	 * Passes changes of a section on to the list that shows this adapter.
	 */
	private final DataSetObserver mSectionObserver = new DataSetObserver() {
		// A change in any section is reported as a change of the whole combined list.
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public SeparatedListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Sections are shown in the order they are added.
	 */
	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
		// Registered here so that clear can unregister it; the same observer serves every section.
		adapter.registerDataSetObserver(mSectionObserver);
		notifyDataSetChanged();
	}

	/**
	 * Unregisters before dropping the sections, so removed adapters no longer notify this one.
	 */
	public void clear() {
		for (Adapter adapter : sections) {
			adapter.unregisterDataSetObserver(mSectionObserver);
		}
		headers.clear();
		sections.clear();
		notifyDataSetChanged();
	}

	/**
	 * Passes removeObserver on only to sections that are ObservableAdapters; the others are
	 * skipped.
	 */
	public void removeObserver() {
		for (Adapter adapter : sections) {
			if (adapter instanceof ObservableAdapter) {
				((ObservableAdapter) adapter).removeObserver();
			}
		}
	}

	/**
	 * Every section adds one header row, even when it is empty. For example, sections with 2 and 0
	 * items give 3 + 1 = 4 rows.
	 */
	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * Returns the header text for a header row, otherwise the section's item.
	 */
	@Override
	public Object getItem(int position) {
		// For sections with 2 and 3 items, position 4 skips the first section (size 3) to become 1
		// in the second, so it returns that section's item 0; position 3 returns the second
		// header.
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		// Positions past the end return null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not survive inserts or removals.
		return position;
	}

	/**
	 * One header type plus every section's types. For sections with 1 and 2 types this gives 4.
	 */
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// type is the first view type of the current section's block and moves past each section's
		// types. With sections of 1 and 2 types, the first section's items are type 1 and the
		// second's are 2 or 3.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		// A position past the end gets no recycled view.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return false;
			}
			if (position < size) {
				// A section that is not a ListAdapter has no isEnabled, so its items count as
				// enabled.
				return !(adapter instanceof ListAdapter)
						|| ((ListAdapter) adapter).isEnabled(position - 1);
			}
			position -= size;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each header or item view comes from the same walk as getItem.
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// Reusing convertView is sound because headers have their own view type, so the
				// list offers only header views at header positions.
				View header = convertView;
				if (header == null) {
					header = mInflater.inflate(R.layout.list_header, parent, false);
				}
				TextView title = (TextView) header.findViewById(R.id.list_header_title);
				title.setText(headers.get(i));
				return header;
			}
			if (position < size) {
				// convertView is passed through as is, because the section's own view types keep
				// reuse within matching views.
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		// Positions past the end return null.
		return null;
	}
}
