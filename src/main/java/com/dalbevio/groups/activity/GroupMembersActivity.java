/*
 * Shows one page of a group's members fetched from a server and lets the user select members and
 * act on them: open a map or restaurant map, chat, message, mail, add a friend, or, for an owned
 * group, remove members. MembersTask runs getMembers on a background thread, parseJson fills a
 * private page list, and onPostExecute copies it into members on the UI thread, after which
 * setAdapters binds a fresh MembersAdaptor and decides which paging arrows to show. The selection
 * list mChecked is shared by the adapter, the footer buttons, the menus and the action methods,
 * and most actions clear it after launching their screen. Paging moves start by size and
 * refetches, and every adapter replacement first calls removeObserver on the old one so it stops
 * receiving photo notifications.
 */
package com.dalbevio.groups.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.ShowImageActivity;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.chat.activity.ChatTabHostActivity;
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.entity.User;
import com.dalbevio.groups.widget.MemberListItem;
import com.dalbevio.groups.widget.ObservableAdapter;
import com.dalbevio.message.activity.MessageActivity;
import com.dalbevio.message.activity.MessageTabHostActivity;
import com.dalbevio.utils.RemoteResourceManager;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMembersActivity extends ListActivity implements OnItemClickListener, OnClickListener, AnimationListener {
	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_RESTAURANT = 0;
	private static final int MENU_MAP = 1;
	private static final int MENU_REMOVE = 3;
	private static final int MENU_REFRESH = 4;

	/**
	 * Id passed to showDialog and matched in onCreateDialog for the remove-members confirmation.
	 */
	private static final int DIALOG_YES_NO_MESSAGE = 1;

	private SocialraysLbsApplication application;
	/**
	 * The current page of members; the same list object for the activity's whole life, cleared and
	 * refilled by MembersTask and handed to the adapter's setGroup so the adapter reads it
	 * directly.
	 */
	private SocialRaysList<User> members;
	/**
	 * Users currently selected; the adapter's getSelectedSet returns this same object, so
	 * selection belongs to the activity and survives adapter replacement.
	 */
	private SocialRaysList<User> mChecked;
	private AsyncTask<Void, Void, Boolean> membersTask;
	private AsyncTask<List<User>, Void, Boolean> removemembersTask;
	private String groupId;
	private String groupName;
	private TextView vGroupName;
	private ImageView myGroups;
	private ImageView prev;
	private ImageView next;
	private LocationManager lm;
	/**
	 * From the group_owned extra; gates the remove option and the third context menu item.
	 */
	private boolean owned;
	private String groupType;
	private Button bGallery;
	private Button bMapShow;
	private Button bChat;
	private Button bMessage;
	private Button bRestaurant;
	/**
	 * Total member count from the intent, shown in the header, decremented per removed member and
	 * compared in setAdapters to decide whether a next page exists.
	 */
	private int groupSize = 0;
	private View mMultiSelectPanel;
	/**
	 * Position, bottom edge and height of the item selected when the selection grew to exactly
	 * one; position -1 means no such item, and updateListPosition reads all three.
	 */
	private int mFirstSelectedItemPosition = -1;
	private int mFirstSelectedItemHeight = -1;
	private int mFirstSelectedItemTop = 0;
	/**
	 * The add-friend icon last tapped, hidden by FriendTask once the request succeeds.
	 */
	private View currentFriendView;
	/**
	 * Set by context menu actions so onOpenMap, onChat and onMessage clear the one-user selection
	 * the context menu created.
	 */
	private boolean longClick = false;
	/**
	 * Offset of the first member of the shown page, moved by size in each step; for example 0,
	 * then 12, then 24.
	 */
	private int start = 0;
	private static final int size = 12;
	private MembersAdaptor membersAdaptor;
	private ListView listView;
	/**
	 * Static so the inner adapter's getView can inflate rows; assigned in onCreate before any
	 * adapter exists.
	 */
	static LayoutInflater inflater;
	private ProgressBar mEmptyProgress;
	private TextView mEmptyText;

	/**
	 * Both lists are created here, before onCreate, so their identity never changes and every
	 * holder of a reference sees later updates.
	 */
	public GroupMembersActivity() {
		members = new SocialRaysList<User>();
		mChecked = new SocialRaysList<User>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_members);

		vGroupName = (TextView) findViewById(R.id.group_name);
		myGroups = (ImageView) findViewById(R.id.home);
		prev = (ImageView) findViewById(R.id.prev);
		next = (ImageView) findViewById(R.id.next);
		mMultiSelectPanel = findViewById(R.id.footer_organize);
		bMapShow = (Button) findViewById(R.id.mapshow);
		bChat = (Button) findViewById(R.id.chat);
		bMessage = (Button) findViewById(R.id.message);
		bRestaurant = (Button) findViewById(R.id.restaurant);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Intent i = getIntent();
		this.groupId = i.getStringExtra("group_id");
		// A missing size extra leaves groupSize at 0, which also hides the next arrow in
		// setAdapters.
		this.groupSize = i.getIntExtra("size", 0);
		this.groupName = i.getStringExtra("group_name");
		this.groupType = i.getStringExtra("groupType");
		this.owned = i.getBooleanExtra("group_owned", false);
		// For a group named Hiking with size 5 the header reads "Hiking (5)".
		vGroupName.setText(this.groupName + " (" + groupSize + ")");
		inflater = LayoutInflater.from(this);
		application = (SocialraysLbsApplication) getApplication();

		listView = this.getListView();
		// The listener set just below replaces this one, so row clicks open the member's profile
		// rather than reaching the activity's own onItemClick.
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(false);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = (User) parent.getAdapter().getItem(position);
				Intent intent = new Intent();
				intent.putExtra("user", user.mId);
				intent.putExtra("groupType", groupType);
				intent.setClass(GroupMembersActivity.this, ProfileActivity.class);
				startActivity(intent);
			}
		});

		// An adapter with a null group reports zero rows, so the list is empty while the first
		// page loads.
		initListViewAdapter();

		mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
		mEmptyText = (TextView) findViewById(R.id.emptyText);

		membersTask = new MembersTask().execute();

		myGroups.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(GroupMembersActivity.this, HomeActivity.class);
				startActivity(i);
				GroupMembersActivity.this.finish();
			}
		});

		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arrows stay hidden until the new page's setAdapters decides again, which
				// keeps the user from paging twice while a fetch runs.
				prev.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
				showMultiPanel(false);
				// From start 12 this goes back to 0; prev is only shown in setAdapters when start
				// is above 0.
				start = start - size;
				initListViewAdapter();
				membersTask = new MembersTask().execute();
			}
		});

		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				next.setVisibility(View.GONE);
				prev.setVisibility(View.GONE);
				showMultiPanel(false);
				start = start + size;
				initListViewAdapter();
				membersTask = new MembersTask().execute();
			}
		});

		bMapShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the map shows the whole current page.
				if (mChecked.size() > 0) {
					onOpenMap(mChecked);
				} else {
					onOpenMap(members);
				}
			}
		});

		bChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty selection the loop in onChat does nothing and the chat screen
				// opens with the previous position.
				onChat(mChecked);
			}
		});

		bMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onMessage sends only the first selected user.
				onMessage(mChecked);
			}
		});

		bRestaurant.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChecked.size() > 0) {
					onRestaurant(mChecked);
				} else {
					onRestaurant(members);
				}
			}
		});
	}

	/**
	 * Replaces every child of the list holder with the given view.
	 */
	public void setEmptyView(View view) {
		LinearLayout parent = (LinearLayout) findViewById(R.id.loadableListHolder);
		parent.removeAllViews();
		parent.addView(view);
	}

	/**
	 * Shows the progress spinner and loading text in the empty-list views.
	 */
	public void setLoadingView() {
		mEmptyProgress.setVisibility(View.VISIBLE);
		mEmptyText.setText(R.string.loading);
	}

	/**
	 * Each return to this screen drops the selection and hides the footer; the page is refetched
	 * only when GroupDetailActivity has raised its refresh flag, and the flag is reset so the
	 * refetch happens once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showMultiPanel(false);
		mChecked.clear();
		if (GroupDetailActivity.refreshMembers) {
			initListViewAdapter();
			membersTask = new MembersTask().execute();
			GroupDetailActivity.refreshMembers = false;
		}
	}

	/**
	 * Detaching the old adapter first stops its pending photo runnable and its
	 * RemoteResourceManager observer; the new adapter starts with no group and so shows zero rows.
	 */
	private void initListViewAdapter() {
		if (membersAdaptor != null) {
			membersAdaptor.removeObserver();
		}
		membersAdaptor = new MembersAdaptor(this);
		membersAdaptor.setGroup(null);
		listView.setAdapter(membersAdaptor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh_label).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, MENU_MAP, 0, R.string.action_map).setIcon(R.drawable.ic_menu_see_map);
		menu.add(0, MENU_RESTAURANT, 0, R.string.action_restaurant).setIcon(R.drawable.ic_menu_see_map);

		if (owned) {
			// The remove option exists only for the group's owner.
			menu.add(0, MENU_REMOVE, 0, R.string.action_remove).setIcon(R.drawable.ic_menu_close_clear_cancel);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		MemberListItem itemView = (MemberListItem) info.targetView;
		menu.setHeaderTitle("Actions for " + itemView.user.getLoginName());
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.group_members_context, menu);

		// Enables the item at index 2 of the inflated group_members_context menu only for the
		// owner, so this depends on the item order in that menu resource.
		menu.getItem(2).setEnabled(owned);
	}

	/**
	 * Any context action first makes the long-pressed user the sole selection and sets longClick,
	 * so the chosen action works on that one user.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		MemberListItem itemView = (MemberListItem) info.targetView;
		mChecked.clear();
		mChecked.add(itemView.user);
		longClick = true;

		switch (item.getItemId()) {
		case R.id.chat:
			onChat(mChecked);
			break;
		case R.id.message:
			onMessage(mChecked);
			break;
		case R.id.map:
			if (mChecked.size() > 0) {
				onOpenMap(mChecked);
			} else {
				onOpenMap(members);
			}
			break;
		case R.id.delete:
			// Removal goes through onRemvoeMembers, which asks for confirmation before any request
			// is sent.
			onRemvoeMembers();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			initListViewAdapter();
			showMultiPanel(false);
			membersTask = new MembersTask().execute();
			break;
		case MENU_MAP:
			if (mChecked.size() > 0) {
				onOpenMap(mChecked);
			} else {
				onOpenMap(members);
			}
			break;
		case MENU_RESTAURANT:
			if (mChecked.size() > 0) {
				onRestaurant(mChecked);
			} else {
				onRestaurant(members);
			}
			break;
		case MENU_REMOVE:
			onRemvoeMembers();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The framework builds this dialog once per id and reuses it, so the OK handler reads mChecked
	 * at click time, not when the dialog was built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(GroupMembersActivity.this).setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_title_remove_members)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (mChecked.size() > 0) {
								removemembersTask = new RemoveMembersTask().execute(mChecked);
							} else {
								Toast.makeText(GroupMembersActivity.this, "Please select member you want to remove.", Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					}).create();
			break;
		}
		return dialog;

	}

	/**
	 * When exactly one item is selected and its recorded bottom lies below the list's current
	 * height, scrolls so that item ends at the list's bottom; for a 400 px list and a 60 px item
	 * whose bottom was 430, the item is placed with its top at 340.
	 */
	private void updateListPosition() {
		int listViewHeight = getListView().getHeight();
		// Keep the single selected item visible when it ends below the list
		if (membersAdaptor.getSelectedSet().size() == 1 && mFirstSelectedItemPosition >= 0 && mFirstSelectedItemPosition < getListView().getCount()) {

			if (listViewHeight < mFirstSelectedItemTop) {
				getListView().setSelectionFromTop(mFirstSelectedItemPosition, listViewHeight - mFirstSelectedItemHeight);
			}
		}
	}

	/**
	 * Only the appear animation has this listener, so the list is adjusted after the footer has
	 * finished appearing and the list has shrunk.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		updateListPosition();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// ignore
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// ignore
	}

	/**
	 * Visibility and animation change only when the panel's state actually differs, so repeated
	 * calls do not restart the animation.
	 */
	private void showMultiPanel(boolean show) {

		if (show && mMultiSelectPanel.getVisibility() != View.VISIBLE) {
			mMultiSelectPanel.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.footer_appear);
			animation.setAnimationListener(this);
			mMultiSelectPanel.startAnimation(animation);
		} else if (!show && mMultiSelectPanel.getVisibility() != View.GONE) {
			mMultiSelectPanel.setVisibility(View.GONE);
			mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
		}

		if (show) {
			// Chat and message are enabled for exactly one selected user and disabled at exactly
			// two; other counts leave the buttons as they were.
			if (mChecked.size() == 2) {
				bChat.setEnabled(false);
				bMessage.setEnabled(false);
			} else if (mChecked.size() == 1) {
				bChat.setEnabled(true);
				bMessage.setEnabled(true);
			}
		}
	}

	/**
	 * Asks for confirmation when something is selected; otherwise only shows a prompt toast.
	 */
	private void onRemvoeMembers() {
		if (mChecked.size() > 0) {
			showDialog(DIALOG_YES_NO_MESSAGE);
		} else {
			Toast.makeText(this, getString(R.string.prompt_remove_member), Toast.LENGTH_LONG).show();
		}
	}

	private void onFriend(User user) {
		new FriendTask().execute(user);
	}

	/**
	 * Sends the removal off the UI thread and, on success, updates the local page and header
	 * without refetching.
	 */
	private class RemoveMembersTask extends AsyncTask<List<User>, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(List<User>... params) {
			return removeMembers(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (isSuccess) {
				// mChecked is the same list passed to execute, so this walks exactly the users
				// that were sent; each removal lowers groupSize by one.
				for (User user : mChecked) {
					members.remove(user);
					groupSize = groupSize - 1;
				}
				mChecked.clear();
				// With the selection just cleared this always hides the footer.
				showMultiPanel(mChecked.size() > 0);

				setAdapters();
				// A count at or below zero is shown as 0.
				if (groupSize > 0) {
					vGroupName.setText(groupName + " (" + groupSize + ")");
				} else {
					vGroupName.setText(groupName + " (" + 0 + ")");
				}
				Toast.makeText(GroupMembersActivity.this, getString(R.string.remove_user_success), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(GroupMembersActivity.this, getString(R.string.remove_user_fail), Toast.LENGTH_LONG).show();
			}
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Joins the user names with commas and posts them in the URL path; for users ann and bob the
	 * path ends in "ann,bob" after the trailing comma is cut off. Callers pass a non-empty list,
	 * since an empty one would make the substring end at -1. The result is true only when the
	 * returned text contains "success": a non-200 status leaves ret null and gives false, and on
	 * an exception its message is what gets tested.
	 */
	private boolean removeMembers(List<User> users) {
		String ret = null;
		StringBuffer userNames = new StringBuffer();
		for (Iterator<User> iterator = users.iterator(); iterator.hasNext();) {
			User user = iterator.next();
			userNames.append(user.getUserName()).append(",");
		}

		HttpClient httpclient = new DefaultHttpClient();
		String url = GlobalData.getFullUrl("/group/remove-member/") + groupId + "/" + userNames.substring(0, userNames.length() - 1) + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId();
		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}

		return ret != null ? ret.indexOf("success") > -1 : false;
	}

	/**
	 * Sends an add-friend request for one user; on success it marks the user as a friend so a
	 * later rebind hides the icon, and hides the tapped icon right away.
	 */
	private class FriendTask extends AsyncTask<User, Void, Boolean> {
		private User user;

		@Override
		protected void onPreExecute() {
			setLoadingView();
		}

		@Override
		protected Boolean doInBackground(User... params) {
			user = params[0];
			return addFriend(user);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			setProgressBarIndeterminateVisibility(false);
			if (isSuccess) {
				user.friend = true;
				if (currentFriendView != null) {
					currentFriendView.setVisibility(View.GONE);
					Toast.makeText(GroupMembersActivity.this, getString(R.string.add_friend_fine), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(GroupMembersActivity.this, getString(R.string.add_friend_fail), Toast.LENGTH_SHORT).show();
			}
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Uses the same success rule as removeMembers: true only for a 200 response whose body
	 * contains "success".
	 */
	private boolean addFriend(User user) {
		String ret = null;

		HttpClient httpclient = new DefaultHttpClient();
		String url = GlobalData.getFullUrl("/group/addFriend/") + user.mId + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId();
		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}

		return ret != null ? ret.indexOf("success") > -1 : false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the activity is finishing the observer is released here, before destruction.
		if (this.isFinishing()) {
			membersAdaptor.removeObserver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed without finishing, as on rotation, releases its observer here.
		membersAdaptor.removeObserver();
	}

	/**
	 * Parses into its own page list so the background thread never touches members, which the UI
	 * thread reads.
	 */
	private class MembersTask extends AsyncTask<Void, Void, Boolean> {
		private SocialRaysList<User> page = new SocialRaysList<User>();

		@Override
		protected void onPreExecute() {
			setLoadingView();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A null body from getMembers makes parseJson return false.
			return parseJson(getMembers(), page);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// members and mChecked are the same list objects the adapters and buttons use, so the
			// new page replaces the old one here, on the UI thread that reads them.
			members.clear();
			mChecked.clear();
			members.addAll(page);
			setProgressBarIndeterminateVisibility(false);
			// setAdapters runs only when at least one member parsed; otherwise the adapter set
			// before the fetch stays and the arrows stay as the caller left them.
			if (isSuccess) {
				setAdapters();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Passes the users as a parcelable list extra; with longClick set, the one-user selection made
	 * from the context menu is cleared afterwards.
	 */
	private void onOpenMap(ArrayList<User> users) {
		Intent i = new Intent();
		i.putParcelableArrayListExtra("users", users);
		i.setClass(GroupMembersActivity.this, MembersMapActivity.class);
		startActivity(i);
		if (longClick) {
			mChecked.clear();
			longClick = false;
		}
	}

	private void onRestaurant(ArrayList<User> users) {
		Intent i = new Intent();
		i.putParcelableArrayListExtra("users", users);
		i.setClass(GroupMembersActivity.this, RestaurantsMapActivity.class);
		startActivity(i);
	}

	/**
	 * For each user, finds the conversation with that user id in the application-wide list or adds
	 * a new one; ChatTabHostActivity.position ends as the index of the last user's conversation.
	 * The selection is cleared in both branches and longClick is reset.
	 */
	private void onChat(ArrayList<User> users) {
		Intent i = new Intent();
		i.putExtra("openedBy", 2);
		Conversation conversation = null;

		for (User receipt : users) {
			boolean exist = false;
			for (Iterator<Conversation> iterator = SocialraysLbsApplication.conversations.iterator(); iterator.hasNext();) {
				Conversation temp = iterator.next();

				if (temp.getUserId().equals(receipt.getId())) {
					exist = true;
					conversation = temp;
					break;
				}
			}

			if (!exist) {
				conversation = new Conversation();
				conversation.setUserId(receipt.getId());
				conversation.setUserName(receipt.getUserName());

				SocialraysLbsApplication.conversations.add(conversation);
			}

			ChatTabHostActivity.position = SocialraysLbsApplication.conversations.indexOf(conversation);
		}

		i.setClass(GroupMembersActivity.this, ChatTabHostActivity.class);
		ChatTabHostActivity.openType = 2;
		startActivity(i);
		if (longClick) {
			mChecked.clear();
			longClick = false;
		} else {
			mChecked.clear();
		}
	}

	/**
	 * Passes the user id to ShowImageActivity as a JSON string in the inputJson extra.
	 */
	private void onPhoto(User user) {
		Intent i = new Intent(this, ShowImageActivity.class);
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("userId", user.mId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		i.putExtra("inputJson", jObject.toString());
		startActivity(i);
	}

	/**
	 * Hands the first user to MessageTabHostActivity through its static receipt field, then clears
	 * the selection either way.
	 */
	private void onMessage(ArrayList<User> users) {
		Intent i = new Intent();
		MessageTabHostActivity.openType = 2;
		MessageTabHostActivity.receipt = users.get(0);
		i.setClass(GroupMembersActivity.this, MessageTabHostActivity.class);
		startActivity(i);
		if (longClick) {
			mChecked.clear();
			longClick = false;
		} else {
			mChecked.clear();
		}
	}

	/**
	 * Opens MessageActivity in email mode for one user, passing the user through the same static
	 * receipt field.
	 */
	private void onMail(User user) {
		Intent i = new Intent();
		MessageTabHostActivity.receipt = user;
		i.setClass(GroupMembersActivity.this, MessageActivity.class);
		i.putExtra("email", true);
		startActivity(i);
	}

	/**
	 * Adds lat and lng to the query when a last known location exists from the application's best
	 * provider; for the second page the query carries start=12&size=12. Returns the body on status
	 * 200, null on any other status, and the exception's message on failure, which parseJson then
	 * fails to read as JSON.
	 */
	private String getMembers() {
		String ret = null;
		Location location = null;
		if (application.getBestLocationProvider() != null) {
			location = lm.getLastKnownLocation(application.getBestLocationProvider());
		}
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = null;
		if (location != null) {
			httpget = new HttpGet(GlobalData.getFullUrl("/group/members1/") + groupId + "?start=" + start + "&size=" + size + "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&JSESSIONID="
					+ SocialraysLbsApplication.getSessionId());
		} else {
			httpget = new HttpGet(GlobalData.getFullUrl("/group/members1/") + groupId + "?start=" + start + "&size=" + size + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
		}
		try {
			httpget.setHeader("Cookie", application.getCookie());
			httpget.setHeader("Accept", "application/json");
			httpget.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();

		} catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}

		return ret;
	}

	/**
	 * Binds a new adapter to members and sets the arrows: prev when start is above 0, next when
	 * more members remain. With groupSize 30, start 12 and 12 members, 24 is below 30 so next
	 * shows; at start 24 with 6 members, 30 is not below 30 so it hides.
	 */
	public void setAdapters() {
		membersAdaptor.removeObserver();
		membersAdaptor = new MembersAdaptor(this);
		membersAdaptor.setGroup(members);
		if (start > 0) {
			prev.setVisibility(View.VISIBLE);
		} else if (prev.isShown()) {
			prev.setVisibility(View.GONE);
		}

		if (start + members.size() < groupSize) {
			next.setVisibility(View.VISIBLE);
		} else if (next.isShown()) {
			next.setVisibility(View.GONE);
		}
		this.getListView().setAdapter(membersAdaptor);
	}

	/**
	 * Each item must carry guid, username, name, email and address, since getString throws on a
	 * missing key; the exception is caught below, leaving the users parsed so far in page but
	 * returning false. The other fields are optional. Success means at least one user was parsed.
	 */
	private boolean parseJson(String json, SocialRaysList<User> page) {
		boolean isSuccess = false;
		if (json != null) {
			try {
				JSONObject jObject = new JSONObject(json);
				JSONArray array = null;

				if (jObject.has("list")) {
					array = jObject.getJSONArray("list");

					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						User user = new User();
						user.mId = item.getString("guid");
						user.userName = item.getString("username");
						user.loginName = item.getString("name");
						user.mEmail = item.getString("email");
						if (item.has("birthday")) {
							user.birthday = item.getString("birthday");
						}
						if (item.has("gender")) {
							user.gender = item.getString("gender");
						}
						if (item.has("points")) {
							user.points = item.getString("points");
						}
						user.address = item.getString("address");
						if (item.has("latitude")) {
							user.latitude = item.getString("latitude");
						}
						if (item.has("longitude")) {
							user.longitude = item.getString("longitude");
						}
						if (item.has("emailable")) {
							user.emailable = item.getBoolean("emailable");
						}
						if (item.has("friend")) {
							user.friend = item.getBoolean("friend");
						}
						if (item.has("checkinTime")) {
							user.lastSeen = Utils.parseISO8601String(item.getString("checkinTime")).toLocaleString();
						}
						if (item.has("distance")) {
							user.distance = item.getString("distance");
							// A distance of this value is cleared so no distance is shown.
							if (user.distance.equals("999999.0")) {
								user.distance = null;
							}
							// The current user's own entry never shows a distance.
							if (user.mId.equals(application.getCurrentUserId())) {
								user.distance = null;
							}
						}
						if (item.has("city")) {
							user.city = item.getString("city");
						}
						page.add(user);
					}
				}
				if (page.size() > 0) {
					isSuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Routes the map id the same way as the map button and the delete id to the removal
	 * confirmation.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mapshow:
			if (mChecked.size() > 0) {
				onOpenMap(mChecked);
			} else {
				onOpenMap(members);
			}
			break;
		case R.id.delete:
			onRemvoeMembers();
		default:
			break;
		}
	}

	/**
	 * Binds the user list to rows, draws selection ticks, and keeps photos current: an observer on
	 * the shared RemoteResourceManager redraws rows when a photo arrives, and a self-reposting
	 * runnable requests photos one user at a time.
	 */
	public class MembersAdaptor extends BaseAdapter implements ObservableAdapter {
		private SocialRaysList<User> users;
		private Handler mHandler = new Handler();

		Context mContext;
		private Drawable mSelectedIconOn;
		private Drawable mSelectedIconOff;
		private RemoteResourceManager mRrm;
		private RemoteResourceManagerObserver mResourcesObserver;
		/**
		 * Index of the next user whose photo the runnable will request; reset to 0 by setGroup.
		 */
		private int mLoadedPhotoIndex;

		/**
		 * Registers an observer on the application's shared RemoteResourceManager, so every
		 * instance must later be released with removeObserver.
		 */
		public MembersAdaptor(Context context) {
			mContext = context;

			Resources r = context.getResources();

			mSelectedIconOn = r.getDrawable(R.drawable.btn_check_buttonless_dark_on);
			mSelectedIconOff = r.getDrawable(R.drawable.btn_check_buttonless_dark_off);

			mRrm = application.getRemoteResourceManager();
			mLoadedPhotoIndex = 0;

			mResourcesObserver = new RemoteResourceManagerObserver();
			mRrm.addObserver(mResourcesObserver);
		}

		/**
		 * Restarts photo loading from the first user; with a null list getCount is 0 and the
		 * runnable stops on its first run.
		 */
		public void setGroup(SocialRaysList<User> users) {
			notifyDataSetInvalidated();
			this.users = users;
			mLoadedPhotoIndex = 0;
			mHandler.postDelayed(mRunnableLoadPhotos, 0);
		}

		@Override
		public int getCount() {
			return users != null ? users.size() : 0;
		}

		/**
		 * Returns the activity's selection list, not a per-adapter set.
		 */
		public SocialRaysList<User> getSelectedSet() {
			return mChecked;
		}
    
		/**
		 * Updates the tick, adds or removes the user from the shared selection, and records the
		 * row's position, bottom and height only when this call made the selection exactly one;
		 * every other case sets the position to -1, which turns off updateListPosition.
		 */
		public void updateSelected(MemberListItem itemView, boolean newSelected) {
			final ImageView selectedView = (ImageView) itemView.findViewById(R.id.selected);
			selectedView.setImageDrawable(newSelected ? mSelectedIconOn : mSelectedIconOff);

			if (newSelected) {
				mChecked.add(itemView.user);
			} else {
				mChecked.remove(itemView.user);
			}
			if (mChecked.size() == 1 && newSelected) {
				mFirstSelectedItemPosition = getListView().getPositionForView(itemView);
				mFirstSelectedItemTop = itemView.getBottom();
				mFirstSelectedItemHeight = itemView.getHeight();
			} else {
				mFirstSelectedItemPosition = -1;

			}
			// Update the contextual bar
			showMultiPanel(mChecked.size() > 0);
		}

		@Override
		public void removeObserver() {
			mHandler.removeCallbacks(mRunnableLoadPhotos);
			mRrm.deleteObserver(mResourcesObserver);
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Reads members, which is the list setGroup received in setAdapters, and parses the
			// user id as a long.
			return Long.parseLong(members.get(position).getId());
		}

		/**
		 * Inflates a new row for every call rather than reusing convertView, then fills it from
		 * the user at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			view = inflater.inflate(R.layout.member_list_item, null);

			final MemberListItem itemView = (MemberListItem) view;
			itemView.bindViewInit(this, true);

			final User user = users.get(position);
			itemView.user = user;

			final ImageView selectedView = (ImageView) itemView.findViewById(R.id.selected);
			final ImageView photo = (ImageView) itemView.findViewById(R.id.photo);

			InputStream is;
			try {
				is = mRrm.getInputStream(user.getId(), 0);
				if (is != null) {
					Bitmap bitmap = null;
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inTempStorage = new byte[64 * 256];
					o.inSampleSize = 2;
					bitmap = BitmapFactory.decodeStream(is, null, o);

					photo.setImageBitmap(bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Restores the tick for users already in the shared selection.
			itemView.mSelected = mChecked.contains(user);
			if (itemView.mSelected) {
				selectedView.setImageDrawable(mSelectedIconOn);
			}

			TextView memberName = (TextView) view.findViewById(R.id.memberName);
			memberName.setText(user.userName);
			
			TextView genderAge = (TextView) itemView.findViewById(R.id.genderAge);
			if (user.birthday != null) {
				// Age is the current year minus the year taken from the first four characters of
				// birthday.
				int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(user.birthday.substring(0, 4));
				genderAge.setText(user.gender + " " + age);
			}else {
				genderAge.setText(user.gender);
			}

			if (user.lastSeen != null) {
				TextView lastSeen = (TextView) itemView.findViewById(R.id.lastSeen);
				lastSeen.setText(user.lastSeen);
			} else {
				TextView lastSeen = (TextView) itemView.findViewById(R.id.lastSeen);
				lastSeen.setVisibility(View.GONE);
			}

			if (user.distance != null) {
				TextView distance = (TextView) itemView.findViewById(R.id.distance);
				distance.setText(user.distance + " miles");
			} else {
				TextView distance = (TextView) itemView.findViewById(R.id.distance);
				distance.setVisibility(View.GONE);
			}

			if (user.address != null && user.address.trim().length() > 0) {
				TextView checkInAt = (TextView) view.findViewById(R.id.checkInAt);
				checkInAt.setText(user.address);
			} else {
				TextView checkInAt = (TextView) view.findViewById(R.id.checkInAt);
				checkInAt.setVisibility(View.GONE);
			}

			// Action icons are wired only for other members; the current user's own row hides all
			// of them.
			if (!user.mId.equals(SocialraysLbsApplication.userId)) {
				ImageView chat = (ImageView) itemView.findViewById(R.id.chat);
				chat.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The icon sits two levels below its MemberListItem row, so parent of
						// parent reaches the row and its user.
						MemberListItem item = (MemberListItem) v.getParent().getParent();
						mChecked.clear();
						mChecked.add(item.user);
						// Tapping chat replaces the whole selection with this one user before
						// opening the chat.
						onChat(mChecked);
					}
				});

				ImageView photo1 = (ImageView) itemView.findViewById(R.id.photo1);
				photo1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MemberListItem item = (MemberListItem) v.getParent().getParent();
						onPhoto(item.user);
					}
				});

				ImageView friends = (ImageView) itemView.findViewById(R.id.friends);
				friends.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MemberListItem item = (MemberListItem) v.getParent().getParent();
						Intent i = new Intent();
						i.putExtra("user", item.user.mId);
						i.putExtra("username", item.user.loginName);
						i.putExtra("groupType", "PUBLIC");
						i.setClass(GroupMembersActivity.this, FriendsActivity.class);
						startActivity(i);
					}
				});

				ImageView message = (ImageView) itemView.findViewById(R.id.message);
				message.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MemberListItem item = (MemberListItem) v.getParent().getParent();
						mChecked.clear();
						mChecked.add(item.user);
						onMessage(mChecked);
					}
				});

				if (user.emailable) {
					ImageView email = (ImageView) itemView.findViewById(R.id.email);
					email.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MemberListItem item = (MemberListItem) v.getParent().getParent();
							onMail(item.user);
						}
					});
				} else {
					ImageView email = (ImageView) itemView.findViewById(R.id.email);
					email.setVisibility(View.GONE);
				}

				if (user.friend) {
					ImageView friend = (ImageView) itemView.findViewById(R.id.friend);
					friend.setVisibility(View.GONE);
				} else {
					ImageView friend = (ImageView) itemView.findViewById(R.id.friend);
					friend.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MemberListItem item = (MemberListItem) v.getParent().getParent();
							// Remembered so FriendTask can hide this icon when the request
							// succeeds.
							currentFriendView = v;
							onFriend(item.user);
						}
					});
				}
			} else {
				ImageView chat = (ImageView) itemView.findViewById(R.id.chat);
				chat.setVisibility(View.GONE);
				ImageView photo1 = (ImageView) itemView.findViewById(R.id.photo1);
				photo1.setVisibility(View.GONE);
				ImageView message = (ImageView) itemView.findViewById(R.id.message);
				message.setVisibility(View.GONE);
				ImageView email = (ImageView) itemView.findViewById(R.id.email);
				email.setVisibility(View.GONE);
				ImageView friend = (ImageView) itemView.findViewById(R.id.friend);
				friend.setVisibility(View.GONE);
				ImageView friends = (ImageView) itemView.findViewById(R.id.friends);
				friends.setVisibility(View.GONE);
			}

			return view;
		}

		/**
		 * update may arrive off the UI thread, so the redraw is posted to the handler created with
		 * the adapter.
		 */
		private class RemoteResourceManagerObserver implements Observer {
			@Override
			public void update(Observable observable, Object data) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}

		// Requests the members' photos one after another, 150 ms apart
		private Runnable mRunnableLoadPhotos = new Runnable() {
			@Override
			public void run() {
				// Stops once every user has been visited, requests only photos not already cached,
				// and reposts itself; twelve users take about twelve runs, roughly 1.8 seconds
				// apart end to end.
				if (mLoadedPhotoIndex < getCount()) {
					User user = getItem(mLoadedPhotoIndex++);

					if (!mRrm.exists(user.getId())) {
						mRrm.request(user.getId());
					}
					mHandler.postDelayed(mRunnableLoadPhotos, 150);
				}
			}
		};
	}
}
