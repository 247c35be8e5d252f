/*
 * Feeds a list view with invitation rows, inflating an InvitationListItem per position and filling
 * it with the other party's login name, the group name and the creation time. The section type
 * decides whether the row names the inviter or the invitee. Selection is taken from a checked list
 * shared with the caller. Removal edits the caller's invitation list directly and invalidates the
 * view.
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
import com.dalbevio.groups.activity.JoinGroupActivity;
import com.dalbevio.groups.entity.Invitation;
import com.dalbevio.groups.entity.SocialRaysList;

public class InvitationsAdapter extends BaseListAdapter<Invitation> {
	private LayoutInflater mInflater;
	private int mLayoutToInflate;
	private SocialRaysList<Invitation> mChecked;  
	private Drawable mSelectedIconOn;
	private JoinGroupActivity activity;
	private int sectionType ;

	/**
	 * Every row method reads this field; only the first constructor sets it, so an adapter built
	 * with the second reports zero rows.
	 */
	private SocialRaysList<Invitation> invitations;

	public InvitationsAdapter(int sectionType,Drawable mSelectedIconOn,JoinGroupActivity activity,SocialRaysList<Invitation> mChecked,SocialRaysList<Invitation> invitations) {
		super(activity);
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		mLayoutToInflate = R.layout.invitation_list_item;
		this.invitations = invitations;
		this.mSelectedIconOn = mSelectedIconOn;
		this.sectionType = sectionType;
		this.mChecked = mChecked;
	}
	
	public InvitationsAdapter(Context context, int layoutResource) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mLayoutToInflate = layoutResource;
	}

	@Override
	public int getCount() {
		return invitations != null ? invitations.size() : 0;
	}

	@Override
	public Invitation getItem(int position) {
		return invitations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Requires the invitation id to be a decimal string; "9" gives 9, and a non-numeric id
		// throws NumberFormatException.
		return Long.parseLong(invitations.get(position).getId());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = mInflater.inflate(mLayoutToInflate, null);
		
		InvitationListItem view = (InvitationListItem) v;
		view.bindViewInit(activity, true, sectionType);

		Invitation invitation = invitations.get(position);
		
		view.invitation = invitation;
		
		ImageView icon = (ImageView) view.findViewById(R.id.selected);
		// Selection is whatever mChecked.contains reports for this invitation, so it follows that
		// list's notion of equality.
		view.mSelected = mChecked.contains(invitation);
		if (view.mSelected) {
			icon.setImageDrawable(mSelectedIconOn);
		}
		TextView loginOrUserName = (TextView) v.findViewById(R.id.inviterOrInvitee);
		// In the received section the row names who sent the invitation; any other section names
		// who received it.
		if(sectionType == JoinGroupActivity.sectionReceived){
			loginOrUserName.setText(activity.getString(R.string.inviter)+invitation.getInviter().getLoginName());
		}else{
			loginOrUserName.setText(activity.getString(R.string.invitee)+invitation.getInvitee().getLoginName());
		}
		
		TextView groupName = (TextView) view.findViewById(R.id.groupname);
		groupName.setText(activity.getString(R.string.group)+invitation.getGroup().getName());

		// 时间
		TextView date = (TextView) view.findViewById(R.id.date);
		date.setText(invitation.getCreatedTime());

		return v; 
	} 
	
	public void removeItem(int position) throws IndexOutOfBoundsException {
		invitations.remove(position);
		notifyDataSetInvalidated();
	}

}
