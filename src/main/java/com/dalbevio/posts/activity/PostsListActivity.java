/*
 * Shows one group's forum posts as a paged, checkable list, with a footer panel for acting on the
 * checked posts. Each onResume or page-button press rebuilds the list adapter and starts
 * GetPostsTask. Its background getPosts call fills container and isFull from the web service, and
 * its onPostExecute installs the adapter through setAdapters and shows the next and previous
 * buttons. Checking an item goes through updateSelected, which updates the shared checked list,
 * slides the footer in or out and, once the appear animation ends, scrolls a lone checked item
 * into view. The Reply button opens CreatePostActivity for the first checked post.
 */
package com.dalbevio.posts.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.android.util.WebServiceUtil;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.activity.LoadableListActivityWithView;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.widget.SeparatedListAdapter;

import common.forum.PostBean;
import common.forum.PostList;

public class PostsListActivity extends LoadableListActivityWithView {
	public static LayoutInflater inflater = null;
	public ImageView homeView;
	public View footPanel;
	public Button bReply, bDelete, bDeleteAll;
	public Drawable mSelectedIconOn;
	public Drawable mSelectedIconOff;
	public TextView vTitle;
	public Intent intent;
	public SocialraysLbsApplication application;
	private String groupId, groupName;
	private SeparatedListAdapter mListAdapter;
	/**
	 * Gets every fetched row, including each page's extra row; only onResume empties it.
	 */
	private SocialRaysList<PostBean> posts = new SocialRaysList<PostBean>();
	private PostAdapter postAdapter;
	/**
	 * Holds just the rows shown on the current page; getPosts clears and refills it, and
	 * setAdapters passes it to PostAdapter.
	 */
	private SocialRaysList<PostBean> container = new SocialRaysList<PostBean>();  
	/**
	 * Posts the user has checked, in checking order; onReply uses the first one, and the count
	 * drives the footer and the Reply button.
	 */
	private SocialRaysList<PostBean> checked = new SocialRaysList<PostBean>();
	/**
	 * Offset sent as the request's start parameter; the first page uses 0 and the page buttons
	 * move it as traced in onPostExecute.
	 */
	private int start = 0;
	private int size = 16;  // (size - 1) 显示
	/**
	 * One-based page number; above 1 the previous button is shown.
	 */
	private int page = 1;
	/**
	 * Set by getPosts when the server returned a full size rows, which is the sign that another
	 * page exists.
	 */
	private boolean isFull = false;
	private ImageView prev, next;
	/**
	 * List position of the single checked item, or -1 when there is not exactly one; read by
	 * updateListPosition.
	 */
	private int mFirstSelectedItemPositionS = -1;
	private int mFirstSelectedItemHeightS = -1;
	/**
	 * Holds the checked item's bottom edge, which updateListPosition compares with the list
	 * height.
	 */
	private int mFirstSelectedItemTopS = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		vTitle = (TextView)findViewById(R.id.group_name);
		prev = (ImageView)findViewById(R.id.prev);
		next = (ImageView)findViewById(R.id.next);
		// groupId goes into the request URL, and both values are passed on to CreatePostActivity.
		groupName = intent.getStringExtra("group_name");
		groupId = intent.getStringExtra("group_id");
		vTitle.setText(getString(R.string.posts_in_group) + groupName);
		Resources resources = getResources();
        mSelectedIconOn = resources.getDrawable(R.drawable.btn_check_buttonless_dark_on);
        mSelectedIconOff = resources.getDrawable(R.drawable.btn_check_buttonless_dark_off);
        // initialize buttons
		footPanel = findViewById(R.id.footer_organize);
		bDelete = (Button)findViewById(R.id.cancel); // the cancel button serves as the delete button
		bDeleteAll = (Button)findViewById(R.id.selectAllS);
		// Both delete buttons start hidden.
		bDelete.setVisibility(View.GONE);
		bDeleteAll.setVisibility(View.GONE);
		
		homeView = (ImageView)findViewById(R.id.home);
		homeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PostsListActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		application = (SocialraysLbsApplication)getApplication();
		
		bReply = (Button)findViewById(R.id.reply);
		bReply.setVisibility(View.VISIBLE);
		bReply.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {onReply();}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning to the screen drops earlier selections and hides the footer, then reloads the
		// page at the current start offset.
		posts.clear();
		checked.clear();
		showMultiPanel(false);
		initListViewAdapter();
		new GetPostsTask().execute();
	}
	
	private void initListViewAdapter()
	{
		// A fresh empty adapter clears the old rows while the fetch runs; setAdapters replaces it
		// again afterwards.
		mListAdapter = new SeparatedListAdapter(this);
		ListView listView = this.getListView();
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(mListAdapter);
		registerForContextMenu(listView);
	}

	private void onReply()
	{
		Intent intent = new Intent();
		intent.putExtra("group_id", groupId);
		intent.putExtra("group_name", groupName);
		// Needs at least one checked post, since get(0) on an empty list throws; the guid is
		// passed as a string extra.
		intent.putExtra("post_id", String.valueOf(checked.get(0).getGuid()));
		intent.putExtra("post_title", checked.get(0).getTitle());
		intent.setClass(PostsListActivity.this, CreatePostActivity.class);
		startActivity(intent);
	}

	private class GetPostsTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected void onPreExecute() 
		{
			
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			return getPosts();
		}
		
		protected void onPostExecute(Boolean isSuccess)
		{
			if (!isSuccess) {
				Toast.makeText(PostsListActivity.this, getString(R.string.get_post_fail), Toast.LENGTH_SHORT).show();
			} else {
				// An empty page shows the no-post message instead of the list and leaves both page
				// buttons hidden.
				if (container.size() == 0) {
					setEmptyView(getString(R.string.no_post), false); 
				} else {
					PostsListActivity.this.setAdapters();
					//for pagination
					if (isFull) {
						next.setVisibility(View.VISIBLE);
						next.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v) {
								next.setVisibility(View.GONE);
								prev.setVisibility(View.GONE);
								// Example with size 16: from page 1 start becomes 1*15+1 = 16, and
								// from page 2 it becomes 31.
								start = page * (size - 1) + 1;
								page++;
								showMultiPanel(false);
								initListViewAdapter();
								new GetPostsTask().execute();
							}
						});
					}
					if (page > 1) {
						prev.setVisibility(View.VISIBLE);
						prev.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v) {
								next.setVisibility(View.GONE);
								prev.setVisibility(View.GONE);
								// Example: start 31 goes back to 16, and 16 goes to 1, which is
								// reset to 0 so the first page is requested exactly as at first.
								start -= (size - 1);
								if (start == 1) {
									start = 0;
									prev.setVisibility(View.GONE);
								}
								showMultiPanel(false);
								initListViewAdapter();
								new GetPostsTask().execute();
								// The decrement runs before the new task's onPostExecute, which is
								// queued later on the same UI thread, so that callback sees the
								// lower page when it decides on the previous button.
								page--;
							}
						});
					}
				}
			}
		}
		
		protected void onCancelled()
		{	
			
		}
	}
	
	public void updateSelected(PostListItem itemView, boolean newSelected) 
	{
		final ImageView selectedView = (ImageView) itemView.findViewById(R.id.selected);
        selectedView.setImageDrawable(newSelected ? mSelectedIconOn : mSelectedIconOff);
        if(newSelected) {
        	checked.add(itemView.post);
        } else {
        	checked.remove(itemView.post);
        }
        // The position is recorded only when this check made the selection exactly one; any other
        // change, including unchecking down to one, sets it to -1 so updateListPosition does
        // nothing.
        if(checked.size() == 1 && newSelected) // remember the first selected item to keep it visible
        {
        	mFirstSelectedItemPositionS = this.getListView().getPositionForView(itemView);
        	mFirstSelectedItemTopS = itemView.getBottom();
        	mFirstSelectedItemHeightS = itemView.getHeight();
        } else {
        	mFirstSelectedItemPositionS = -1;  //reset it
        }
        showMultiPanel(checked.size() > 0);
    }

	public void updateListPosition()
    {
		int listViewHeight = this.getListView().getHeight();
		// Scrolls only when one item is checked, its recorded position is still inside the list
		// and its recorded bottom lies below the list's current height.
		if(checked.size() == 1 && mFirstSelectedItemPositionS >= 0 && mFirstSelectedItemPositionS < this.getListView().getCount() && listViewHeight < mFirstSelectedItemTopS)
		{
			// Puts the item's top at the list height minus its height, so its bottom lines up with
			// the list's bottom edge.
			this.getListView().setSelectionFromTop(mFirstSelectedItemPositionS, listViewHeight - mFirstSelectedItemHeightS);
		}
    }

	public void onAnimationEnd(Animation animation) 
    {
		// Runs after the footer's appear animation, once the panel has taken its space.
		updateListPosition();
    }
    
    public void onAnimationRepeat(Animation animation) {}
    
    public void onAnimationStart(Animation animation) {}
	
	public void showMultiPanel(boolean show)
	{
		// The visibility checks stop repeated calls from restarting an animation.
		if(show && footPanel.getVisibility() != View.VISIBLE)
		{
			footPanel.setVisibility(View.VISIBLE);
			Animation appear = AnimationUtils.loadAnimation(this, R.anim.footer_appear);
			// Only the appear animation reports back to this activity, which leads to
			// updateListPosition.
			appear.setAnimationListener(this);
			footPanel.startAnimation(appear);
		}
		else if(!show && footPanel.getVisibility() != View.GONE)
		{
			footPanel.setVisibility(View.GONE);
			Animation disappear = AnimationUtils.loadAnimation(this, R.anim.footer_disappear);
			footPanel.startAnimation(disappear);
		}
		if (show)
		{
			// Reply is enabled for exactly one checked post and disabled at two; with three or
			// more, or when hiding, it keeps its previous state.
			if (checked.size() == 2)
			{
				bReply.setEnabled(false);
			} else if (checked.size() == 1) {
				bReply.setEnabled(true);
			}
		}
	}
	
	public void setAdapters()
	{
		// Detaches and empties the previous adapter before replacing it, so the list holds only
		// this page.
		mListAdapter.removeObserver();
		mListAdapter.clear();
		mListAdapter = new SeparatedListAdapter(this);
		if (container.size() > 0) {
			// PostAdapter gets the activity's own checked and container lists along with the
			// selected icon.
			postAdapter = new PostAdapter(mSelectedIconOn, this, checked, container); 
			mListAdapter.addSection(getString(R.string.posts), postAdapter);
		}
		this.getListView().setAdapter(mListAdapter);
	}

	private boolean getPosts()
	{
		try {
			PostList list = null;
			// Requests size rows from offset start for the group's topic, sending the
			// application's cookie with the session id appended as JSESSIONID.
			list = WebServiceUtil.get("/forum/list?topic=__GROUP_" + groupId + "&start=" + start + "&size=" + size, application.getCookie() + "&JSESSIONID=" + application.getSessionId(), PostList.class);
			if (list != null) 
			{
				container.clear();
				// A full page of 16 rows means more exist; the 16th row is not shown, so container
				// gets at most 15.
				isFull = list.getList().size() == size;
				int i = 0;
				for (PostBean post : list.getList()) {
					if (i < size - 1) {
						container.add(post);
					}
					posts.add(post);
					i = i + 1;
				}
				return true;
			} 
			else 
			{
				// A null list still counts as success; container keeps its earlier rows and isFull
				// its earlier value.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, whether from the network or from parsing, returns false so
			// onPostExecute shows the failure toast.
			return false;
		}
	}

	
}
