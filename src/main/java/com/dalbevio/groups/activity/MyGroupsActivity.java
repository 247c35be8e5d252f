/*
 * Shows the signed-in user's groups in two list sections, owned and joined, and lets the user
 * close owned groups or quit joined ones in bulk. GroupsTask runs each network step off the UI
 * thread. TASK_GETGROUPS clears the shared static lists on SocialraysLbsApplication, fetches JSON
 * with getGroups and splits it in parseJson, while TASK_CLOSE_GROUP and TASK_QUIT_GROUP post the
 * ids held in checkedOwned or checkedJoined. Ticking rows through updateSelected fills those lists
 * and slides in a header or footer panel. Its buttons, or the context menu, open a confirm dialog
 * that starts the task, and onPostExecute then edits the static lists and rebuilds the sectioned
 * adapter with setAdapters.
 */
package com.dalbevio.groups.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.widget.GroupListItem;
import com.dalbevio.groups.widget.GroupsAdapter;
import com.dalbevio.groups.widget.SeparatedListAdapter;

import java.io.IOException;
import java.util.Observable;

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

/**
 * Lists the groups the user owns or has joined.
 */
public class MyGroupsActivity extends LoadableListActivityWithView {

	/**
	 * Replaced by a new instance on every onCreate, so its getters read the mSearchHolder of the
	 * most recently created activity.
	 */
	public static SearchResultsObservable searchResultsObservable;

	private View headerPanel, footPanel;
	private Button bPostOwned, bPostJoined;

	/**
	 * Groups ticked in the owned section, filled by updateSelected and the context menu and read
	 * by closeGroup. It is emptied by clearChecked or by a successful close; checkedJoined plays
	 * the same role for joined groups and quitGroup.
	 */
	private SocialRaysList<Group> checkedOwned = new SocialRaysList<Group>();
	private SocialRaysList<Group> checkedJoined = new SocialRaysList<Group>();
	static LayoutInflater inflater;
	private Drawable mSelectedIconOn;
	private Drawable mSelectedIconOff;
	private Button bClosed, bQuit;
	private ImageView groups;

	private SocialraysLbsApplication application;

	/**
	 * Holds the values that the SearchResultsObservable getters return.
	 */
	private SearchHolder mSearchHolder = new SearchHolder();

	private static class SearchHolder {
		String query;
		SocialRaysList<Group> results;
		int sortMethod = SORT_METHOD_DEFAULT;
	}

	private static final int DIALOG_CLOSE_GROUP = 1;
	private static final int DIALOG_QUIT_GROUP = 2;

	/**
	 * Position, bottom edge and height of the first owned row ticked, recorded by updateSelected
	 * for updateListPosition. A position of -1 means there is no single ticked row to keep in
	 * view. The S trio does the same for the joined section.
	 */
	private int mFirstSelectedItemPositionR = -1;
	private int mFirstSelectedItemHeightR = -1;
	private int mFirstSelectedItemTopR = 0;
	private int mFirstSelectedItemPositionS = -1;
	private int mFirstSelectedItemHeightS = -1;
	private int mFirstSelectedItemTopS = 0;

	/**
	 * Section whose panel was last shown or hidden; onAnimationEnd reads it and then resets it to
	 * 0.
	 */
	private int animateSection = 0;

	/**
	 * Passed as the first execute argument; GroupsTask keeps it to choose both the background work
	 * and how onPostExecute handles the result.
	 */
	private static final Integer TASK_GETGROUPS = 1;
	private static final Integer TASK_CLOSE_GROUP = 2;
	private static final Integer TASK_QUIT_GROUP = 3;

	private static final int MENU_REFRESH = 0;

	private static final int SORT_METHOD_DEFAULT = 0;

	/**
	 * Section ids handed to GroupsAdapter and back into updateSelected and showMultiPanel to pick
	 * the checked list and the panel.
	 */
	public static final int sectionOwned = 1;
	public static final int sectionJoined = 2;

	private GroupsAdapter joinedGroupsAdapter, ownedGroupsAdapter;

	private SeparatedListAdapter mListAdapter;

	private AsyncTask<Integer, Void, Boolean> groupsTask;

	private TextView vTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		Resources res = getResources();
		mSelectedIconOn = res
				.getDrawable(R.drawable.btn_check_buttonless_dark_on);
		mSelectedIconOff = res
				.getDrawable(R.drawable.btn_check_buttonless_dark_off);

		// The header panel serves ticks in the owned section and the footer panel serves ticks in
		// the joined section.
		footPanel = findViewById(R.id.footer_organize);
		headerPanel = findViewById(R.id.header_organize);

		bClosed = (Button) findViewById(R.id.accept);
		bClosed.setText(getString(R.string.button_close));
		bPostOwned = (Button) findViewById(R.id.ignore);
		bPostJoined = (Button) findViewById(R.id.selectAllS);
		// Both post buttons start hidden; showMultiPanel makes bPostJoined visible again when the
		// footer appears.
		bPostOwned.setVisibility(View.GONE);
		bPostJoined.setVisibility(View.GONE);
		bQuit = (Button) findViewById(R.id.cancel);
		bQuit.setText(getString(R.string.button_quit));

		vTitle = (TextView) findViewById(R.id.group_name);

		groups = (ImageView) findViewById(R.id.home);
		groups.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyGroupsActivity.this, HomeActivity.class);
				startActivity(intent);
				MyGroupsActivity.this.finish();
			}
		});

		bClosed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCloseGroup();
			}
		});

		bQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onQuitGroup();
			}
		});

		application = (SocialraysLbsApplication) getApplication();

		searchResultsObservable = new SearchResultsObservable();

		initListViewAdapter();

		// The first load starts at once; the list is filled only when onPostExecute calls
		// setAdapters.
		groupsTask = new GroupsTask().execute(TASK_GETGROUPS);
	}

	/**
	 * Puts a fresh, empty SeparatedListAdapter on the list and wires the click handlers. The
	 * refresh paths call it to blank the list before the reload fills it.
	 */
	private void initListViewAdapter() {

		mListAdapter = new SeparatedListAdapter(this);

		ListView listView = getListView();
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(mListAdapter);
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Group group = (Group) parent.getAdapter().getItem(position);
				// Rows whose group has no id open nothing.
				if (group.getId() != null) {
					Intent intent = new Intent(MyGroupsActivity.this,
							GroupDetailActivity.class);
					intent.putExtra("group_id", group.getId());
					intent.putExtra("group_name", group.getName());
					intent.putExtra("size", group.getSize());
					intent.putExtra("groupType", group.getType());
					// Ownership uses the same owner-id test as parseJson, so the detail screen
					// agrees with the section the row sits in.
					intent.putExtra("group_owned", TextUtils.equals(group.getOwnerId(),
							application.getCurrentUserId()));
					startActivity(intent);
				}
			}

		});

		// Returning false leaves the long press unconsumed, so the context menu registered above
		// still opens.
		listView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return false;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// show the groups again after a group was created in GroupsActivity
		if (GroupsActivity.createdGroup) {
			if (SocialraysLbsApplication.ownedGroups.size() == 0
					&& SocialraysLbsApplication.joinedGroups.size() == 0) {
				vTitle.setText(getString(R.string.my_group_zero));
				setEmptyView(null, true);
			} else {
				// With 2 owned and 3 joined groups, the title is the my_groups text followed by
				// "5)".
				vTitle.setText(new StringBuilder(getString(R.string.my_groups))
						.append(SocialraysLbsApplication.ownedGroups.size()
								+ SocialraysLbsApplication.joinedGroups.size())
						.append(")").toString());
				setAdapters();
			}
			// Resetting the flag makes this rebuild happen once per group creation rather than on
			// every resume.
			GroupsActivity.createdGroup = false;
		}

		// reload the group list when GroupsActivity requested it
		if (GroupsActivity.refreshGroupList) {
			initListViewAdapter();
			refreshMyGroups();
			GroupsActivity.refreshGroupList = false;
		}

	}

	/**
	 * The first item of mygroups_context is relabelled close or quit by ownership.
	 * onContextItemSelected uses the same test, so the label always matches the action taken.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		GroupListItem itemView = (GroupListItem) info.targetView;

		menu.setHeaderTitle(getString(R.string.action_for_group));
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mygroups_context, menu);

		MenuItem item = menu.getItem(0);
		if (TextUtils.equals(itemView.group.getOwnerId(), application.getCurrentUserId())) {
			item.setTitle(getString(R.string.button_close));
		} else {
			item.setTitle(getString(R.string.button_quit));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		GroupListItem itemView = (GroupListItem) info.targetView;

		switch (item.getItemId()) {
		// The long-pressed group is added to the checked list unless it is ticked already, then the
		// same confirm dialog as the panel buttons is used. Ownership decides close versus quit.
		case R.id.closeOrQuit:
			if (TextUtils.equals(itemView.group.getOwnerId(), application.getCurrentUserId())) {
				if (!checkedOwned.contains(itemView.group)) {
					checkedOwned.add(itemView.group);
				}
				onCloseGroup();
			} else {
				if (!checkedJoined.contains(itemView.group)) {
					checkedJoined.add(itemView.group);
				}
				onQuitGroup();
			}
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens the confirm dialog only when at least one owned group is ticked. closeGroup relies on
	 * this because it trims a trailing comma from a non-empty id list.
	 */
	private void onCloseGroup() {
		if (checkedOwned.size() > 0) {
			showDialog(DIALOG_CLOSE_GROUP);

		}
	}

	private void onQuitGroup() {
		if (checkedJoined.size() > 0) {
			showDialog(DIALOG_QUIT_GROUP);
		}
	}

	/**
	 * With the managed dialog API each id is built once and then reused. OK starts the task, while
	 * cancel or the back key clears every tick in both sections. After OK the ticks stay until
	 * onPostExecute clears them on success; after a failed call they remain ticked.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CLOSE_GROUP:
			return new AlertDialog.Builder(MyGroupsActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_title_close_group)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									groupsTask = new GroupsTask()
											.execute(TASK_CLOSE_GROUP);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									clearChecked();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									clearChecked();
								}
							}).create();
		case DIALOG_QUIT_GROUP:
			return new AlertDialog.Builder(MyGroupsActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_title_quit_group)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									groupsTask = new GroupsTask()
											.execute(TASK_QUIT_GROUP);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									clearChecked();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									clearChecked();
								}
							}).create();
		}
		// Any other id yields no dialog.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh_label).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Blanks the list with a fresh adapter, then reloads it from the server.
		case MENU_REFRESH:
			initListViewAdapter();
			refreshMyGroups();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the ticks before reloading, so no ticked group can point at an entry the reload
	 * replaces.
	 */
	private void refreshMyGroups() {
		clearChecked();
		groupsTask = new GroupsTask().execute(TASK_GETGROUPS);
	}

	/**
	 * Drops the ticks, so a later close or quit acts only on groups ticked after it.
	 */
	private void clearChecked() {
		checkedOwned.clear();
		checkedJoined.clear();
		showMultiPanel(false, sectionOwned);
		showMultiPanel(false, sectionJoined);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Requests the active groups, passing the session id both in the query string and in the
	 * Cookie header. It returns the body on HTTP 200 and null for any other status. On a network
	 * exception it returns the exception message, which parseJson then receives like a body.
	 */
	private String getGroups() {
		String ret = null;

		HttpClient httpclient = new DefaultHttpClient();
		String url = GlobalData
				.getFullUrl("/group/mygroupsv2?status=active&JSESSIONID="
						+ SocialraysLbsApplication.getSessionId());
		HttpGet httpGet = new HttpGet(url);

		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpGet);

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
	 * Closes every ticked owned group in one POST. For ids a1 and b2 the buffer holds "a1,b2,",
	 * the last comma is cut and the path becomes /group/close/a1,b2. It returns true only when the
	 * status is 200 and the body contains "success" anywhere; any other status, any other body or
	 * an exception gives false.
	 */
	private Boolean closeGroup() {

		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer groupIds = new StringBuffer();
		for (Group group : checkedOwned) {
			groupIds.append(group.getId()).append(",");
		}

		String url = GlobalData.getFullUrl("/group/close/"
				+ groupIds.substring(0, groupIds.length() - 1)
				+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId());
		HttpPost httppost = new HttpPost(url);
		HttpResponse response;
		try {
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");

			// Execute HTTP Post Request
			response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseMsg = EntityUtils.toString(response.getEntity());
				if (responseMsg.indexOf("success") > -1) {
					return true;
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return false;
	}

	/**
	 * Same request shape as closeGroup, but posts the ticked joined ids to /group/quit/. The list
	 * must be non-empty, which onQuitGroup ensures.
	 */
	private Boolean quitGroup() {

		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer groupIds = new StringBuffer();
		for (Group group : checkedJoined) {
			groupIds.append(group.getId()).append(",");
		}

		String url = GlobalData.getFullUrl("/group/quit/"
				+ groupIds.substring(0, groupIds.length() - 1)
				+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId());
		HttpPost httppost = new HttpPost(url);
		HttpResponse response;
		try {
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");

			// Execute HTTP Post Request
			response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseMsg = EntityUtils.toString(response.getEntity());
				if (responseMsg.indexOf("success") > -1) {
					return true;
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return false;
	}

	/**
	 * Detaches and empties the old adapter before building a new one from the static lists. A
	 * section is added only when its list is non-null; owned is added first, so it appears above
	 * joined. Each section title is its label plus " (n)", for example " (3)" for three groups.
	 */
	public void setAdapters() {

		mListAdapter.removeObserver();
		mListAdapter.clear();

		mListAdapter = new SeparatedListAdapter(this);

		// Section owned
		if (SocialraysLbsApplication.ownedGroups != null) {

			// Each GroupsAdapter is given its section id and the matching checked list.
			ownedGroupsAdapter = new GroupsAdapter(sectionOwned,
					mSelectedIconOn, this, checkedOwned,
					SocialraysLbsApplication.ownedGroups);
			ownedGroupsAdapter.setList(SocialraysLbsApplication.ownedGroups);
			String title = new StringBuilder(getResources().getString(
					R.string.mygroups_label_owned))
					.append(" (")
					.append(SocialraysLbsApplication.ownedGroups.size())
					.append(")").toString();

			mListAdapter.addSection(title, ownedGroupsAdapter);
		}

		// Section joined
		if (SocialraysLbsApplication.joinedGroups != null) {
			joinedGroupsAdapter = new GroupsAdapter(sectionJoined,
					mSelectedIconOn, this, checkedJoined,
					SocialraysLbsApplication.joinedGroups);
			joinedGroupsAdapter.setList(SocialraysLbsApplication.joinedGroups);
			String title = new StringBuilder(getResources().getString(
					R.string.mygroups_label_joined))
					.append(" (")
					.append(SocialraysLbsApplication.joinedGroups.size())
					.append(")").toString();

			mListAdapter.addSection(title, joinedGroupsAdapter);
		}

		// The new adapter must be set on the list, because mListAdapter now points to a different
		// object than the one the list shows.
		getListView().setAdapter(mListAdapter);
	}

	/**
	 * Parse Json to Groups
	 */
	private boolean parseJson(String json) {
		boolean isSuccess = false;
		// The literal text "null" is treated like an absent body.
		if (json != null && !json.equals("null")) {
			Group item;
			try {
				JSONObject jObject = new JSONObject(json);
				if (jObject.has("list")) {
					JSONArray array;
					if (jObject.getJSONArray("list") != null) {
						array = jObject.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject group = array.getJSONObject(i);
							item = new Group();
							item.setId(group.getString("guid"));
							item.setName(group.getString("name"));
							if (group.has("description")) {
								item.setDesc(group.getString("description"));
							}
							if (group.has("groupType")) {
								item.setType(group.getString("groupType"));
							}
							if (group.has("size")) {
								item.setSize(group.getInt("size"));
							}
							if (group.has("ownerId")) {
								item.setOwnerId(group.getString("ownerId"));
							}
							if (group.has("ownerName")) {
								item.setOwnerName(group.getString("ownerName"));
							}
							if (group.has("size")) {
								item.setSize(group.getInt("size"));
							}

							// A group goes into the owned section only when its owner id equals
							// getCurrentUserId(). Every other group, one without an owner id too, counts
							// as joined.
							if (TextUtils.equals(item.getOwnerId(),
									application.getCurrentUserId())) {
								SocialraysLbsApplication.ownedGroups.add(item);
							} else {
								SocialraysLbsApplication.joinedGroups.add(item);
							}
						}
					}
					// Success means either list holds at least one group. An empty "list" array
					// therefore gives false, and onPostExecute shows the zero-groups title.
					if (SocialraysLbsApplication.ownedGroups != null
							&& SocialraysLbsApplication.ownedGroups.size() > 0
							|| SocialraysLbsApplication.joinedGroups != null
							&& SocialraysLbsApplication.joinedGroups.size() > 0) {
						isSuccess = true;
					}
				} else {
					isSuccess = false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * Swaps the row's tick icon, adds or removes its group from the section's checked list, then
	 * shows or hides that section's panel to match the new count.
	 */
	public void updateSelected(GroupListItem itemView, boolean newSelected,
			int sectionType) {

		ImageView selectedView = (ImageView) itemView
				.findViewById(R.id.selected);
		selectedView.setImageDrawable(newSelected ? mSelectedIconOn
				: mSelectedIconOff);

		// add/remove check selected for groups
		if (newSelected) {
			if (sectionType == sectionOwned)
				checkedOwned.add(itemView.group);
			else
				checkedJoined.add(itemView.group);
		} else {
			if (sectionType == sectionOwned)
				checkedOwned.remove(itemView.group);
			else {
				checkedJoined.remove(itemView.group);
			}
		}

		// remember selected position to update list later
		if (sectionType == sectionOwned) {
			// Only the first tick records a position. A second tick, or any untick, sets it to -1,
			// so updateListPosition acts only while exactly one row is ticked.
			if (checkedOwned.size() == 1 && newSelected) {
				this.mFirstSelectedItemPositionR = getListView()
						.getPositionForView(itemView);
				this.mFirstSelectedItemTopR = itemView.getBottom();
				this.mFirstSelectedItemHeightR = itemView.getHeight();
			} else {
				this.mFirstSelectedItemPositionR = -1;
			}
			showMultiPanel(checkedOwned.size() > 0, sectionOwned);
		} else {
			if (checkedJoined.size() == 1 && newSelected) {
				this.mFirstSelectedItemPositionS = getListView()
						.getPositionForView(itemView);
				this.mFirstSelectedItemTopS = itemView.getBottom();
				this.mFirstSelectedItemHeightS = itemView.getHeight();
			} else {
				this.mFirstSelectedItemPositionS = -1;
			}
			showMultiPanel(checkedJoined.size() > 0, sectionJoined);

		}

	}

	/**
	 * Scrolls so that the single ticked row is not left below the list's bottom edge after the
	 * panel appears. For example, with a list 800 high and a row whose bottom was at 850 and whose
	 * height is 100, setSelectionFromTop puts the row's top at 700, so its bottom lands at 800.
	 * Rows that ended inside the list are left alone.
	 */
	private void updateListPosition() {
		int listViewHeight = getListView().getHeight();
		if (animateSection == sectionOwned) {
			if (checkedOwned.size() == 1
					&& mFirstSelectedItemPositionR >= 0
					&& mFirstSelectedItemPositionR < getListView().getCount()) {
				if (listViewHeight < mFirstSelectedItemTopR) {
					getListView().setSelectionFromTop(
							mFirstSelectedItemPositionR,
							listViewHeight - mFirstSelectedItemHeightR);
				}
			}
		} else {
			if (checkedJoined.size() == 1
					&& mFirstSelectedItemPositionS >= 0
					&& mFirstSelectedItemPositionS < getListView().getCount()) {
				if (listViewHeight < mFirstSelectedItemTopS) {
					getListView().setSelectionFromTop(
							mFirstSelectedItemPositionS,
							listViewHeight - mFirstSelectedItemHeightS);
				}
			}
		}
	}

	/**
	 * Only the appear animations register this listener, so this runs after a panel has slid in.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		updateListPosition();
		animateSection = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Animate the header panel for owned or the footer panel for joined
	 * checked groups
	 * 
	 * @param show
	 *            true when there are checked items, otherwise false
	 */
	private void showMultiPanel(boolean show, int sectionType) {
		// The visibility checks make repeated calls with the same show value do nothing, so no
		// animation restarts.
		animateSection = sectionType;
		if (sectionType == sectionOwned) {
			if (show && headerPanel.getVisibility() != View.VISIBLE) {
				headerPanel.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.footer_appear);
				animation.setAnimationListener(this);
				headerPanel.startAnimation(animation);
			} else if (!show && headerPanel.getVisibility() != View.GONE) {
				headerPanel.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.footer_disappear);
				headerPanel.startAnimation(animation);
			}
			// The post button is enabled with exactly one tick and disabled at two. Higher counts
			// keep the state set at two.
			if (show) {
				if (checkedOwned.size() == 2) {
					bPostOwned.setEnabled(false);
				} else if (checkedOwned.size() == 1) {
					bPostOwned.setEnabled(true);
				}
			}

		} else {
			if (show && footPanel.getVisibility() != View.VISIBLE) {
				footPanel.setVisibility(View.VISIBLE);
				bPostJoined.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.footer_appear);
				animation.setAnimationListener(this);
				footPanel.startAnimation(animation);
			} else if (!show && footPanel.getVisibility() != View.GONE) {
				footPanel.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.footer_disappear);
				footPanel.startAnimation(animation);
			}
			if (show) {
				if (checkedJoined.size() == 2) {
					bPostJoined.setEnabled(false);
				} else if (checkedJoined.size() == 1) {
					bPostJoined.setEnabled(true);
				}
			}

		}

	}

	/**
	 * doInBackground runs the network and parsing work off the UI thread, and onPostExecute
	 * applies the result on the UI thread.
	 */
	private class GroupsTask extends AsyncTask<Integer, Void, Boolean> {

		private Integer taskType;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Kept in a field so that onPostExecute can branch on the same code.
			taskType = params[0];
			if (taskType == TASK_GETGROUPS) {
				// Clearing the lists first makes a reload replace the groups instead of appending
				// duplicates.
				SocialraysLbsApplication.ownedGroups.clear();
				SocialraysLbsApplication.joinedGroups.clear();
				return parseJson(getGroups());
			} else if (taskType == TASK_CLOSE_GROUP) {
				return closeGroup();
			} else if (taskType == TASK_QUIT_GROUP) {
				return quitGroup();
			} else {
				// An unknown code does no work and reports success.
				return true;
			}

		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			setProgressBarIndeterminateVisibility(false);
			if (taskType == TASK_GETGROUPS) {
				if (SocialraysLbsApplication.ownedGroups.size() == 0
						&& SocialraysLbsApplication.joinedGroups.size() == 0) {
					vTitle.setText(getString(R.string.my_group_zero));
					setEmptyView(null, true);
				} else {
					// When groups were parsed but parseJson reported false, the list shown earlier
					// is left unchanged.
					if (isSuccess) {
						vTitle.setText(new StringBuilder(
								getString(R.string.my_groups))
								.append(SocialraysLbsApplication.ownedGroups.size()
										+ SocialraysLbsApplication.joinedGroups.size())
								.append(")").toString());
						setAdapters();
					}
				}

			} else if (taskType == TASK_CLOSE_GROUP) {
				if (isSuccess) {
					// Removes the ticked Group objects from the static owned list, then clears the
					// ticks and hides the header before rebuilding, so the new adapter starts with
					// no ticks.
					for (Group group : checkedOwned) {
						SocialraysLbsApplication.ownedGroups.remove(group);
					}
					checkedOwned.clear();
					showMultiPanel(false, sectionOwned);
					setAdapters();

					vTitle.setText(new StringBuilder(
							getString(R.string.my_groups)).append(
							SocialraysLbsApplication.ownedGroups.size()
									+ SocialraysLbsApplication.joinedGroups.size())
							.append(")").toString());

					Toast.makeText(MyGroupsActivity.this,
							getString(R.string.remove_group_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MyGroupsActivity.this,
							getString(R.string.remove_group_fail),
							Toast.LENGTH_SHORT).show();
				}

			} else if (taskType == TASK_QUIT_GROUP) {
				if (isSuccess) {
					// Same as the close branch, applied to the joined list and the footer.
					for (Group group : checkedJoined) {
						SocialraysLbsApplication.joinedGroups.remove(group);
					}
					checkedJoined.clear();
					showMultiPanel(false, sectionJoined);
					setAdapters();

					vTitle.setText(new StringBuilder(
							getString(R.string.my_groups)).append(
							SocialraysLbsApplication.ownedGroups.size()
									+ SocialraysLbsApplication.joinedGroups.size())
							.append(")").toString());

					Toast.makeText(MyGroupsActivity.this,
							getString(R.string.quit_group_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MyGroupsActivity.this,
							getString(R.string.quit_group_fail),
							Toast.LENGTH_SHORT).show();
				}

			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * A basic {@link Observable} that sends notifications that search results
	 * have been updated.
	 */
	class SearchResultsObservable extends Observable {
		/**
		 * java.util.Observable notifies observers only after setChanged, so this override makes
		 * every call reach them.
		 */
		@Override
		public void notifyObservers(Object data) {
			setChanged();
			super.notifyObservers(data);
		}

		/**
		 * @return The most recent search results.
		 */
		public SocialRaysList<Group> getSearchResults() {
			return mSearchHolder.results;
		}

		/**
		 * @return The most recent search query string.
		 */
		public String getQuery() {
			return mSearchHolder.query;
		}
	}
}
