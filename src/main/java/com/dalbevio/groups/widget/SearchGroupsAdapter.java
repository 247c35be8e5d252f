/*
 * Shows search results as group rows, each a new GroupListItem with name and member count, owner,
 * type and description, read from the inherited list set in the constructor. Unlike the groups
 * adapter it keeps no selection state and always shows the owner line.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevio.R;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.SocialRaysList;

public class SearchGroupsAdapter extends BaseListAdapter<Group> {
	private LayoutInflater mInflater;
	private int mLayoutToInflate;
	private Context context;

	public SearchGroupsAdapter(Context context, SocialRaysList<Group> list) {
		super(context);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		mLayoutToInflate = R.layout.search_group_list_item;
		setList(list);
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Group ids must parse as long values, or NumberFormatException is thrown.
		return Long.parseLong(list.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(mLayoutToInflate, null);
		GroupListItem view = (GroupListItem) v;

		Group group = list.get(position);

		view.group = group;

		//群组名称
		TextView groupName = (TextView) v.findViewById(R.id.groupName);
		// A group named Hikers with size 12 shows as "Hikers (12)".
		groupName.setText(group.getName() + " (" + group.getSize() + ")");
		
		TextView ownedBy = (TextView) v.findViewById(R.id.ownedBy);
		ownedBy.setVisibility(View.VISIBLE);
		ownedBy.setText(context.getString(R.string.owned_by)+group.getOwnerName());
		
		//类型
		TextView groupType = (TextView) view.findViewById(R.id.groupType);
		groupType.setText(group.getType());
		//描述
		TextView groupDesc = (TextView) view.findViewById(R.id.groupDesc);
		groupDesc.setText(group.getDesc());

		return v;
	}
	
	/**
	 * Removes the row from the inherited list and invalidates the data set so the list view
	 * rebuilds; a bad position throws IndexOutOfBoundsException.
	 */
	public void removeItem(int position) throws IndexOutOfBoundsException {
		list.remove(position);
		notifyDataSetInvalidated();
	}

}
