/*
 * Feeds a list view with group rows. Each row is a freshly inflated GroupListItem filled from the
 * group at that position, showing the name with member count, the owner (outside the owned
 * section), the type and the description. Selection state is read from a checked list shared with
 * the caller. Removals go straight to the group list the caller passed in, followed by an
 * invalidation so the view redraws.
 */
package com.dalbevio.groups.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevio.R;
import com.dalbevio.groups.activity.MyGroupsActivity;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.SocialRaysList;

public class GroupsAdapter extends BaseListAdapter<Group> {
	private LayoutInflater mInflater;
	private int mLayoutToInflate;
    private SocialRaysList<Group> mChecked;
	private Drawable mSelectedIconOn;
	private MyGroupsActivity activity;
	private int sectionType;

	/**
	 * getCount, getItem and getView all read this field; only the first constructor sets it, and
	 * while it is null getCount reports zero rows.
	 */
	private SocialRaysList<Group> groups;

	public GroupsAdapter(int sectionType,Drawable mSelectedIconOn,MyGroupsActivity activity,SocialRaysList<Group> mChecked,SocialRaysList<Group> groups) {
		super(activity);
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		mLayoutToInflate = R.layout.group_list_item;
		this.groups = groups;
		this.mSelectedIconOn = mSelectedIconOn;
		this.sectionType = sectionType;
		this.mChecked = mChecked;
	}
	
	public GroupsAdapter(Context context, int layoutResource) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mLayoutToInflate = layoutResource;
	}

	public GroupsAdapter(Context context, SocialRaysList<Group> list ,int sectionType) {
		super(context);
		this.sectionType = sectionType;
		setList(list);
	}

	@Override
	public int getCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The group's id must be a decimal string, such as "17", which gives 17; anything else
		// throws NumberFormatException.
		return Long.parseLong(groups.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so no view state
		// carries over between rows.
		View v = mInflater.inflate(mLayoutToInflate, null);
		GroupListItem view = (GroupListItem) v;
		view.bindViewInit(activity, true, sectionType);

		Group group = groups.get(position);
		
		view.group = group;
		
		ImageView icon = (ImageView) view.findViewById(R.id.selected);
		view.mSelected = mChecked.contains(group);
		// Only the selected case sets a drawable; unselected rows keep whatever the layout defines
		// for the icon.
		if (view.mSelected) {
			icon.setImageDrawable(mSelectedIconOn);
		}
		//群组名称
		TextView groupName = (TextView) v.findViewById(R.id.groupName);
		groupName.setText(group.getName() + " (" + group.getSize() + ")");
		if(sectionType != MyGroupsActivity.sectionOwned){
			//拥有者
			TextView ownedBy = (TextView) v.findViewById(R.id.ownedBy);
			ownedBy.setVisibility(View.VISIBLE);
			ownedBy.setText(activity.getString(R.string.owned_by)+group.getOwnerName());
		}

		//类型
		TextView groupType = (TextView) view.findViewById(R.id.groupType);
		groupType.setText(group.getType());
		//描述
		TextView groupDesc = (TextView) view.findViewById(R.id.groupDesc);
		groupDesc.setText(group.getDesc());
		
		return v;
	}

	public void removeItem(int position) throws IndexOutOfBoundsException {
		groups.remove(position);
		notifyDataSetInvalidated();
	}

}
