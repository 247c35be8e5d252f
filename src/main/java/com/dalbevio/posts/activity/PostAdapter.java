/*
 * Binds a list of PostBean objects to PostListItem rows, filling in sender, creation time, title
 * and content, and showing the selected icon on posts contained in the checked list. Only the
 * first constructor sets posts, the activity, the icon and the checked list. The other two leave
 * posts null, so getCount returns 0 and getView would fail; the third hands its list only to the
 * base class's setList.
 */
package com.dalbevio.posts.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevio.R;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.widget.BaseListAdapter;

import common.forum.PostBean;

public class PostAdapter extends BaseListAdapter<PostBean> 
{
	private SocialRaysList<PostBean> posts;
	private LayoutInflater mInflater;
	private int mLayoutToInflate;
	private Drawable mSelectedIconOn;
	private PostsListActivity activity;
	private SocialRaysList<PostBean> mChecked;
	public PostAdapter(Drawable mSelectedIconOn, PostsListActivity listRequestActivity, 
			SocialRaysList<PostBean> mCheckedInbox,
			SocialRaysList<PostBean> posts)
	{
		super(listRequestActivity);
		activity = listRequestActivity;
        mInflater = LayoutInflater.from(listRequestActivity);
        mLayoutToInflate = R.layout.post_list_item;
        this.posts = posts;
        this.mSelectedIconOn = mSelectedIconOn;
        this.mChecked = mCheckedInbox;
	}
	
	public PostAdapter(Context context, int layoutResource)
	{
		super(context);
        mInflater = LayoutInflater.from(context);
        mLayoutToInflate = layoutResource;
	}
	
	public PostAdapter(Context context, SocialRaysList<PostBean> list, int sectionType){
		super(context);
		setList(list);
	}
	
	@Override
	public int getCount()
	{
		return posts != null ? posts .size():0;
	}
	
	@Override
	public PostBean getItem(int position){
		return posts.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// Uses the post's guid as the row id, so ids stay tied to posts when items are removed.
		return posts.get(position).getGuid();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view;

        // A fresh row is inflated on every call and convertView is never reused, so no state
        // carries over from an earlier post.
        view = mInflater.inflate(mLayoutToInflate, null);
        PostListItem itemView = (PostListItem) view;
        itemView.bindViewInit(activity, true);
        
        PostBean post = posts.get(position);
        itemView.post = post;
        ImageView selectedView = (ImageView)itemView.findViewById(R.id.selected);
        // Selection is recomputed from mChecked on every bind; unselected rows keep the layout's
        // default image because each row is new.
        itemView.mSelected = mChecked.contains(post);
        if (itemView.mSelected)
        {
        	selectedView.setImageDrawable(mSelectedIconOn);
        }
        
        TextView sender = ((TextView) view.findViewById(R.id.sender));
        sender.setText(post.getUserName());
        
        TextView sendTime = ((TextView) itemView.findViewById(R.id.sendTime));
        // Formats the creation time in the device's locale and time zone.
        sendTime.setText(post.getCreateTime().toLocaleString());
        
        TextView title = ((TextView) itemView.findViewById(R.id.title));
        title.setText(post.getTitle());
        TextView content = ((TextView) itemView.findViewById(R.id.content));
        content.setText(post.getContent());
        
        return view;
	}
	
    /**
     * Removes the item from the list the adapter shares with its creator, then invalidates the
     * data set so the attached view rebuilds its rows.
     */
    public void removeItem(int position) throws IndexOutOfBoundsException
    {
    	posts.remove(position);
    	notifyDataSetInvalidated();
    }
}
