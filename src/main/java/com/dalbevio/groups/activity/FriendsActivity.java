/*
 * Shows one page of a user's friends fetched from the server and lets the viewer select rows to
 * open a map, a chat, a message or an email, or to remove members from the group. A MembersTask
 * calls getFriends on a background thread. parseJson turns the response into a fresh page list and
 * updates groupSize and groupId. onPostExecute copies the page into members, and setAdapters binds
 * it to a new MembersAdaptor and shows or hides the prev and next arrows. The selected users live
 * in mChecked, which the adapter, the bottom panel, the context menu and every action method read
 * and clear. Each adapter registers an observer with the application's RemoteResourceManager, so
 * every adapter must call removeObserver before it is replaced or the screen goes away.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
import com.dalbevio.groups.widget.FriendListItem;
import com.dalbevio.groups.widget.ObservableAdapter;
import com.dalbevio.message.activity.MessageActivity;
import com.dalbevio.message.activity.MessageTabHostActivity;
import com.dalbevio.utils.RemoteResourceManager;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Acts as item-click, click and animation listener. The item-click role is overridden because
 * onCreate installs a second listener on the same list. The animation role is used by the bottom
 * panel's appear animation.
 */
public class FriendsActivity extends ListActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		Animation.AnimationListener {

	/**
	 * Option menu item ids. onCreateOptionsMenu adds MENU_MAP and MENU_REFRESH, and
	 * onOptionsItemSelected matches them.
	 */
	private static final int MENU_MAP = Menu.FIRST;
	private static final int MENU_MESSAGE = Menu.FIRST+1;
	private static final int MENU_REFRESH = Menu.FIRST+3;
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the remove-members confirmation.
	 */
	private static final int DIALOG_YES_NO_MESSAGE = 1;  
	
	/**
	 * Static inflater set in onCreate and used by MembersAdaptor.getView for every row.
	 */
	static LayoutInflater inflater;
	private TextView mEmptyText;
	private ProgressBar mEmptyProgress;
	private LocationManager lm;
	private SocialraysLbsApplication application;
	private TextView vGroupName;
	private ImageView myGroups, prev, next;
	private Button bMapShow, bChat, bMessage;
	/**
	 * groupId comes from the friends response and is used as the path segment when removing
	 * members.
	 */
	private String groupId, groupType, userId, groupName;
	/**
	 * Total friend count reported by the server or by the launching intent. It decides whether the
	 * next arrow shows and whether the title carries a count; zero means the title shows the name
	 * alone.
	 */
	private int groupSize = 0;

	private ListView listView;
	/**
	 * members is the page currently shown. mChecked holds the selected users and is cleared on
	 * resume, on every page load and after most actions.
	 */
	private SocialRaysList<User> members = new SocialRaysList<User>();
	private SocialRaysList<User> mChecked = new SocialRaysList<User>();

	private View mMultiSelectPanel;
	/**
	 * The position, bottom edge and height of the first selected row, recorded when the selection
	 * goes from empty to one user. The value -1 means there is nothing to scroll to in
	 * updateListPosition.
	 */
	private int mFirstSelectedItemPosition = -1;
	private int mFirstSelectedItemHeight = -1;
	private int mFirstSelectedItemTop = 0;
	private MembersAdaptor membersAdaptor;

    private AsyncTask<Void, Void, Boolean> membersTask;
    private AsyncTask<List<User>,  Void, Boolean> removemembersTask;
    /**
     * Set when an action comes from the long-press context menu, so the map action clears the
     * one-user selection it made there.
     */
    private boolean longClick = false;
    
    // page size for the friends list
    private final static int size = 12;
    /**
     * Offset of the current page in the server's list. prev and next move it by size, so with size
     * 12 the third page starts at 24.
     */
    private int start = 0;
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
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Two launch forms exist. One is an "inputJson" extra carrying userId, as built by
		// onPhoto. The other is plain "user", "size", "username" and "groupType" extras.
		Intent intent = getIntent();
		if (intent.hasExtra("inputJson")) {
			JSONObject jObject;
			try {
				jObject = new JSONObject(intent.getStringExtra("inputJson"));
				if (!jObject.has("userId")) {
					finish();
					return;
				}
				groupName = intent.getStringExtra("username");
				userId = jObject.getString("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			groupType = "PUBLIC";
		} else {
			userId = intent.getStringExtra("user");
			groupSize = intent.getIntExtra("size",0);
			groupName = intent.getStringExtra("username");
			groupType = intent.getStringExtra("groupType");
		}
		
		// groupType defaults to PUBLIC and is forwarded unchanged to the profile screen on row
		// clicks.
		if (groupType == null) {
			groupType = "PUBLIC";
		}
		if (groupSize != 0) {
			vGroupName.setText(groupName+" ("+groupSize+")");
		} else {
			vGroupName.setText(groupName);
		}

		// The inflater and application must be set before initListViewAdapter, because the adapter
		// constructor reads the application's resource manager.
		inflater = LayoutInflater.from(this);
		application = (SocialraysLbsApplication) getApplication();
		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(false);
		
		// A long press on a row opens the menu built in onCreateContextMenu. A short click goes to
		// the listener below.
		registerForContextMenu(listView);

		// This replaces the activity-level listener registered just above. A click opens the
		// clicked user's profile with the current groupType.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = (User) parent.getAdapter().getItem(
						position);
				Intent intent = new Intent();
				intent.putExtra("user", user.mId);
				intent.putExtra("groupType", groupType);
				intent.setClass(FriendsActivity.this, ProfileActivity.class);
				startActivity(intent);
			}
		});
		
		// An empty adapter is installed first, so the list has an adapter while the first page
		// loads.
		initListViewAdapter();
		mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
		mEmptyText = (TextView) findViewById(R.id.emptyText);
		
		// Started only after the empty-view widgets are found, because MembersTask.onPreExecute
		// calls setLoadingView, which uses them.
		membersTask = new MembersTask().execute();

		myGroups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendsActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		// Both arrows are hidden while loading; setAdapters shows the right ones again. The panel
		// is closed, start steps back one page (24 becomes 12), and an empty adapter is installed
		// before the reload.
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prev.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
				showMultiPanel(false);
				start = start - size;
				initListViewAdapter();
				membersTask = new MembersTask().execute();
			}
		});
		
		// Same as prev but one page forward, so start 0 becomes 12.
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next.setVisibility(View.GONE);
				prev.setVisibility(View.GONE);
				showMultiPanel(false);
				start = start + size;
				initListViewAdapter();
				membersTask = new MembersTask().execute();
			}
		});
		
		// Maps the selected users, or the whole current page when nothing is selected.
		bMapShow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mChecked.size() > 0) {
					onOpenMap(mChecked);
				} else {
					onOpenMap(members);
				}
			}
		});
		
        // Chat and message act on the selection. Their buttons live in the panel that
        // showMultiPanel shows only while mChecked is non-empty.
        bChat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChat(mChecked);
			}
		});
        
        bMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMessage(mChecked);
			}
		});

        // Row action icons are kept in static fields for getView. Rows with data are only bound
        // after MembersTask finishes, so these are loaded in time.
        Resources res = getResources();
        dChat = res.getDrawable(R.drawable.ic_chat);
		dMessage = res.getDrawable(R.drawable.ic_msg);
		dMail = res.getDrawable(R.drawable.ic_email);
		dRemove = res.getDrawable(R.drawable.delete);
		dPhoto = res.getDrawable(R.drawable.ic_photo);
	}

	/**
	 * Replaces everything inside the loadable list holder with the given view.
	 */
	public void setEmptyView(View view) {
		LinearLayout lh = (LinearLayout) findViewById(R.id.loadableListHolder);
		lh.removeAllViews();
		lh.addView(view);
	}

	public void setLoadingView() {
		mEmptyProgress.setVisibility(View.VISIBLE);
		mEmptyText.setText(R.string.loading);
	}

	/**
	 * Hides the spinner and shows the no-friends text in the empty view.
	 */
	public void setNullView() {
		mEmptyProgress.setVisibility(View.GONE);
		mEmptyText.setText(R.string.no_friends);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Returning to this screen always drops any selection and closes the panel.
		showMultiPanel(false);
		mChecked.clear();
		// Another screen raises this flag to ask for a reload. It is reset so the reload happens
		// once.
		if (GroupDetailActivity.refreshMembers) {
			initListViewAdapter();
			membersTask = new MembersTask().execute();
			GroupDetailActivity.refreshMembers = false;
		}
	}

	private void initListViewAdapter() {
		// The old adapter must stop its photo loader and unregister from the shared resource
		// manager. Otherwise it would keep receiving updates and posting requests after it is no
		// longer shown.
		if (membersAdaptor != null) {
			membersAdaptor.removeObserver();
		}
		membersAdaptor = new MembersAdaptor(FriendsActivity.this);
		
		// A null group makes getCount return 0, so the list is empty while loading and the photo
		// loader stops on its first run.
		membersAdaptor.setGroup(null);
		listView.setAdapter(membersAdaptor);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        // The framework creates this dialog on the first showDialog and then reuses it. The OK
        // button reads mChecked when it is clicked, so it removes whoever is selected at that
        // moment.
        case DIALOG_YES_NO_MESSAGE:
            dialog = new AlertDialog.Builder(FriendsActivity.this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_title_remove_members)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mChecked.size() > 0) {
                        	removemembersTask = new RemoveMembersTask().execute(mChecked);
            			} else {
            				Toast.makeText(FriendsActivity.this, "Please select member you want to remove.", Toast.LENGTH_LONG).show();
            			}
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        /* User clicked Cancel */
                    }
                })
               .create();
        }
        return dialog;
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh_label).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, MENU_MAP, 0, R.string.action_map).setIcon(
				R.drawable.ic_menu_see_map);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// info.targetView is the row view returned by getView, so the cast to FriendListItem holds
		// for this list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		FriendListItem itemView = (FriendListItem) info.targetView;
		
		menu.setHeaderTitle("Actions for " + itemView.user.getLoginName());
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.group_members_context, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		FriendListItem itemView = (FriendListItem) info.targetView;
		// The long-pressed user becomes the whole selection. The map case below therefore always
		// opens just that user.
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
			// Deletion only asks for confirmation here. mChecked keeps the pressed user until the
			// dialog's OK button passes it to RemoveMembersTask.
			onRemvoeMembers();
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void onRemvoeMembers() {
		if (mChecked.size() > 0) {
        	showDialog(DIALOG_YES_NO_MESSAGE);
		} else {
			Toast.makeText(FriendsActivity.this, getString(R.string.prompt_remove_member), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MAP:
			if (mChecked.size() > 0) {
				onOpenMap(mChecked);
			} else {
				onOpenMap(members);
			}
			return true;
		case MENU_REFRESH:
			// Refresh reloads the same page, because start is left unchanged.
			initListViewAdapter();
			showMultiPanel(false);
			membersTask = new MembersTask().execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after the panel's appear animation ends. When exactly one row is selected and its
	 * recorded bottom lies below the current list height, the list scrolls so that row's bottom
	 * sits at the list's bottom. For example, with a height of 600, a bottom of 640 and a row
	 * height of 80, it scrolls to 520 from the top.
	 */
	private void updateListPosition() {
		int listViewHeight = getListView().getHeight();
		if (membersAdaptor.getSelectedSet().size() == 1) {
			if (mFirstSelectedItemPosition >= 0
					&& mFirstSelectedItemPosition < getListView().getCount()) {
				if (listViewHeight < mFirstSelectedItemTop) {
					getListView().setSelectionFromTop(
							mFirstSelectedItemPosition,
							listViewHeight - mFirstSelectedItemHeight);
				}
			}
		}
	}

	public void onAnimationEnd(Animation animation) {
		updateListPosition();
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}

	private void showMultiPanel(boolean show) {

		// Animations run only when the panel's visibility actually changes. Only the appear
		// animation reports back to onAnimationEnd.
		if (show && mMultiSelectPanel.getVisibility() != View.VISIBLE) {
			mMultiSelectPanel.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.footer_appear);
			animation.setAnimationListener(this);
			mMultiSelectPanel.startAnimation(animation);
		} else if (!show && mMultiSelectPanel.getVisibility() != View.GONE) {
			mMultiSelectPanel.setVisibility(View.GONE);
			mMultiSelectPanel.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.footer_disappear));
		}
		// Exactly two selected users disable chat and message, and exactly one enables them. Any
		// other count leaves the buttons as they were.
		if (show) {
			if (mChecked.size() == 2) {
				bChat.setEnabled(false);
				bMessage.setEnabled(false);
			} else if (mChecked.size() == 1) {
				bChat.setEnabled(true);
				bMessage.setEnabled(true);
			}
		}
	}

	public void onPause() {
		super.onPause();
		// A finishing screen releases the adapter's observer here rather than waiting for
		// onDestroy.
		if (isFinishing()) {
			membersAdaptor.removeObserver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed without finishing, as on rotation, releases its observer here. One
		// closed in onCreate for want of a user id never made an adapter.
		if (membersAdaptor != null) {
			membersAdaptor.removeObserver();
		}
	}

	/**
	 * Users travel to the map screen as a parcelable list. The selection is cleared only when it
	 * came from the context menu, so a panel selection survives the trip to the map.
	 */
	private void onOpenMap(ArrayList<User> users) {
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("users", users);
		intent.setClass(FriendsActivity.this, MembersMapActivity.class);
		startActivity(intent);
		if(longClick) {
			mChecked.clear();
			longClick = false;
		}
	}

	/**
	 * The chat screen is configured through intent extra "openedBy" and the static openType and
	 * position fields, not through the user list.
	 */
	private void onChat(ArrayList<User> users) {
		Intent intent = new Intent();
		intent.putExtra("openedBy", 2);
		
		Conversation conversation = null;
		// Each user gets the shared conversation whose user id matches, or a new one appended to
		// the list. position ends as the index of the last user's conversation. If A sits at index
		// 3 and B is new in a list of 5, position becomes 5. An empty list leaves position
		// unchanged.
		for(User user:users){			
			boolean exist = false;
			for(Conversation temp:SocialraysLbsApplication.conversations){
				if(temp.getUserId().equals(user.getId())){
					exist = true;
					conversation = temp;
					break;
				}
			}
			if(!exist){
				conversation = new Conversation();
				conversation.setUserId(user.getId());
				conversation.setUserName(user.getUserName());
				SocialraysLbsApplication.conversations.add(conversation);			
			}
			ChatTabHostActivity.position = SocialraysLbsApplication.conversations.indexOf(conversation);				
		}		
		
		intent.setClass(FriendsActivity.this, ChatTabHostActivity.class);	
		ChatTabHostActivity.openType = 2;
		startActivity(intent);
		// The selection is cleared on both paths; only longClick differs.
		if(longClick) {
			mChecked.clear();
			longClick = false;
		} else {
			mChecked.clear();
		}
	}

	private void onPhoto(User user) {
		Intent intent = new Intent(FriendsActivity.this, ShowImageActivity.class);
		// Builds the same inputJson form with userId that onCreate accepts.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("userId", user.mId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("inputJson", jObject.toString());
		
		startActivity(intent);
	}
	
	/**
	 * Needs a non-empty list. The recipient goes through a static field, and only the first user
	 * is used.
	 */
	private void onMessage(ArrayList<User> users) {
		Intent intent = new Intent();
		MessageTabHostActivity.openType = 2;	 
		MessageTabHostActivity.receipt = users.get(0);
		intent.setClass(FriendsActivity.this,
				MessageTabHostActivity.class);
        startActivity(intent);
        if(longClick) {
			mChecked.clear();
			longClick = false;
		} else {
			mChecked.clear();
		}
	}
    
    private void onMail(User user){
    	Intent intent = new Intent();
    	// Uses the same static recipient field as onMessage, plus the "email" flag that opens
    	// MessageActivity in email mode.
    	MessageTabHostActivity.receipt = user;
		intent.setClass(this, MessageActivity.class);
		intent.putExtra("email", true);
	    startActivity(intent);
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mapshow:
			if (mChecked.size() > 0) {
				onOpenMap(mChecked);
			} else {
				onOpenMap(members);
			}
			break;
		}
	}

	/**
	 * Runs on the background thread from MembersTask. It asks for the page at start with size
	 * rows, adding latitude and longitude only when the application's best provider has a last
	 * known fix. The session id is sent both in the query and through the cookie header.
	 */
	private String getFriends() {
		String ret = null;

		Location location = null;
		if (application.getBestLocationProvider() != null) {
			location = lm.getLastKnownLocation(application
					.getBestLocationProvider());
		}

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = null;
		if (location != null) {
			httpGet = new HttpGet(GlobalData.getFullUrl("/group/friends/")
					+ userId + "?start="+start+"&size="+size+"&lat=" + location.getLatitude() + "&lng="
					+ location.getLongitude() + "&JSESSIONID="
					+ SocialraysLbsApplication.getSessionId());
		} else {
			httpGet = new HttpGet(GlobalData.getFullUrl("/group/friends/")
					+ userId + "?start="+start+"&size="+size+"&JSESSIONID=" + SocialraysLbsApplication.getSessionId());
		}
		
		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpGet);
			// A non-200 status returns null, and a thrown exception returns its message. Either
			// way parseJson ends with no rows and the empty view is shown.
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
	 * Rebuilds the adapter around members after releasing the old one's observer. prev shows when
	 * start is above 0. next shows while start plus the rows shown is below groupSize: with 30
	 * friends, start 12 and 12 rows gives 24, so next shows; start 24 and 6 rows gives 30, so it
	 * hides.
	 */
	public void setAdapters() {
		membersAdaptor.removeObserver();
		membersAdaptor = new MembersAdaptor(FriendsActivity.this);
		membersAdaptor.setGroup(members);
		if(start > 0) {
			prev.setVisibility(View.VISIBLE);
		} else {
			if(prev.isShown()){
				prev.setVisibility(View.GONE);
			}
		}
		
		if((start+members.size()) < groupSize) {
			next.setVisibility(View.VISIBLE);
		} else {
			if(next.isShown()){
				next.setVisibility(View.GONE);
			}
		}
		getListView().setAdapter(membersAdaptor);
	}

	/**
	 * Runs on the background thread. Along with filling page, it writes groupSize and groupId,
	 * which later UI code reads.
	 */
	private boolean parseJson(String json, SocialRaysList<User> page) {
		JSONObject jObject;
		JSONArray jArray;
		boolean isSuccess = false;
		try {
			if (json != null) {
				jObject = new JSONObject(json);
				if (jObject.has("size")) {
					groupSize = jObject.getInt("size");
				}
				
				if (jObject.has("guid")) {
					groupId = jObject.getString("guid");
				}
				
				if (jObject.has("list")) {
					jArray = jObject.getJSONArray("list");
					for (int i = 0; i < jArray.length(); i++) {

						JSONObject jsonObj = jArray.getJSONObject(i);
						User user = new User();
						// These getString calls for guid, username, name, email and address throw
						// when the key is absent. The other keys are read only when present.
						user.mId = jsonObj.getString("guid");
						user.userName = jsonObj.getString("username");
						user.loginName = jsonObj.getString("name");
						user.mEmail = jsonObj.getString("email");
						if (jsonObj.has("birthday")) {
							user.birthday = jsonObj.getString("birthday");
						}
						if (jsonObj.has("gender")) {
							user.gender = jsonObj.getString("gender");
						}

						if (jsonObj.has("points")) {
							user.points = jsonObj.getString("points");
						}

						user.address = jsonObj.getString("address");
						if (jsonObj.has("latitude")) {
							user.latitude = jsonObj.getString("latitude");
						}
						if (jsonObj.has("longitude")) {
							user.longitude = jsonObj.getString("longitude");
						}
						if (jsonObj.has("emailable")) {
							user.emailable = jsonObj.getBoolean("emailable");
						}
						if (jsonObj.has("checkinTime")) {
							// checkinTime is parsed as ISO 8601 and stored as a locale-formatted
							// string for display.
							user.lastSeen = Utils.parseISO8601String(
									jsonObj.getString("checkinTime"))
									.toLocaleString();
						}
						if (jsonObj.has("distance")) {
							user.distance = jsonObj.getString("distance");
							// The distance is cleared, which hides it in the row, when it is
							// exactly the string "999999.0" or when the row is the current user.
							if (user.distance.equals("999999.0")
									|| user.mId.equals(application
											.getCurrentUserId())) {
								user.distance = null;
							}
						}
						if (jsonObj.has("city")) {
							user.city = jsonObj.getString("city");
						}

						page.add(user);
					}
				}
				// An empty list, a null body, or any missing required field ("guid", "username",
				// "name", "email", "address") leaves this false, so the empty view is shown. Rows
				// parsed before the failing one stay in the page.
				if (page.size() > 0) {
					isSuccess = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Binds users to FriendListItem rows and loads their photos through the application's
	 * RemoteResourceManager. Selection state is the activity's mChecked, not a copy.
	 */
	public class MembersAdaptor extends BaseAdapter implements ObservableAdapter {
		private SocialRaysList<User> users;
		Context mContext;
	    private RemoteResourceManager mRrm;
	    
	    private Handler mHandler = new Handler();
	    
	    private int mLoadedPhotoIndex;
	    private Drawable mSelectedIconOn, mSelectedIconOff;
		private RemoteResourceManagerObserver mResourcesObserver;

		/**
		 * Resource updates are reposted to mHandler, so notifyDataSetChanged runs on the thread
		 * that built the adapter, which is the UI thread in every shown caller.
		 */
		private class RemoteResourceManagerObserver implements Observer {
	        public void update(Observable observable, Object data) {
	            mHandler.post(new Runnable() {
	                public void run() {
	                    notifyDataSetChanged();
	                }
	            });
	        }
	    }
		
		/**
		 * The observer is registered at construction. Every instance therefore needs a matching
		 * removeObserver call.
		 */
		public MembersAdaptor(Context context) {
			mContext = context;
	        Resources resources = context.getResources();
	        mSelectedIconOn = resources.getDrawable(R.drawable.btn_check_buttonless_dark_on);
	        mSelectedIconOff = resources.getDrawable(R.drawable.btn_check_buttonless_dark_off);
	        mRrm = application.getRemoteResourceManager();
	        mLoadedPhotoIndex = 0;
	        
	        mResourcesObserver = new RemoteResourceManagerObserver();
	        mRrm.addObserver(mResourcesObserver);
	        
		}
		
		/**
		 * Swapping the data restarts the photo loader from the first row.
		 */
		public void setGroup(SocialRaysList<User> users) {
			notifyDataSetInvalidated();
	        this.users = users;
	        mLoadedPhotoIndex = 0;
	        mHandler.postDelayed(mRunnableLoadPhotos, 0);
		}
		
		// requests one missing photo at a time, every 150 ms
		private Runnable mRunnableLoadPhotos = new Runnable() {
			public void run() {
				if (mLoadedPhotoIndex < getCount()) {
					User user = getItem(mLoadedPhotoIndex);
					mLoadedPhotoIndex++;
					if (!mRrm.exists(user.getId())) {
						mRrm.request(user.getId());
					}
					mHandler.postDelayed(mRunnableLoadPhotos, 150);
				}
			}
		};

		@Override
		public int getCount() {
			return users != null ? users.size() : 0;
		}

		/**
		 * Returns the activity's shared selection list itself.
		 */
		public SocialRaysList<User> getSelectedSet() {
			return mChecked;
		}
		
		/**
		 * Flips the row's check icon and updates mChecked. Only the change that makes the
		 * selection a single user records that row's geometry; every other change resets the
		 * position to -1, so updateListPosition does nothing. The panel is shown exactly while
		 * something is selected.
		 */
		public void updateSelected(FriendListItem itemView, boolean newSelected) {
			ImageView selectedView = (ImageView) itemView.findViewById(R.id.selected);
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
	        showMultiPanel(mChecked.size() > 0);
	    }
		
		/**
		 * Cancels any pending photo-loader run and detaches from the resource manager.
		 */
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
			return Long.parseLong(members.get(position).getId());
		}

		/**
		 * Inflates a fresh row on every call instead of reusing convertView. Cached photos are
		 * decoded at half width and height, using a 16 KB scratch buffer.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.friend_list_item, null);
			FriendListItem itemView = (FriendListItem) view;
			itemView.bindViewInit(this, true);
			
			User user = users.get(position);
            itemView.user = user;
			ImageView selectedView = (ImageView) itemView.findViewById(R.id.selected);
			ImageView photo = (ImageView) itemView.findViewById(R.id.photo);
			try {
				InputStream is = mRrm.getInputStream(user.getId(), 0);
				if(is!=null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16 * 1024];
					options.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
					photo.setImageBitmap(bitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
						
			// A row is checked only if its user is in mChecked, so a selection survives scrolling
			// and rebinding.
			itemView.mSelected = mChecked.contains(user);
			if (itemView.mSelected) {
				selectedView.setImageDrawable(mSelectedIconOn);
	        }
			
			TextView memberName = (TextView) view.findViewById(R.id.memberName);
			memberName.setText(user.userName);
			
			TextView genderAge = (TextView) itemView.findViewById(R.id.genderAge);
			if(user.birthday != null) {
				Calendar calendar = Calendar.getInstance();
				// Age is the current year minus the first four characters of birthday, so month
				// and day are ignored.
				int age = (calendar.get(Calendar.YEAR)-Integer.parseInt(user.birthday.substring(0, 4)));
				genderAge.setText(user.gender + " " +age);
			} else {
				genderAge.setText(user.gender);
			}
			
			if(user.lastSeen != null){
				TextView lastSeen = (TextView) itemView.findViewById(R.id.lastSeen);
				lastSeen.setText(user.lastSeen);	
			} else {
				TextView lastSeen = (TextView) itemView.findViewById(R.id.lastSeen);
				lastSeen.setVisibility(View.GONE);
			}
			
			if(user.distance != null){
				TextView distance = (TextView) itemView.findViewById(R.id.distance);
				distance.setText(user.distance+ " miles");
			} else {
				TextView distance = (TextView) itemView.findViewById(R.id.distance);
				distance.setVisibility(View.GONE);
			}
			
			if(user.address != null && user.address.trim().length() > 0) {
				TextView checkInAt = (TextView) view.findViewById(R.id.checkInAt);
				checkInAt.setText(user.address);
			} else {
				TextView checkInAt = (TextView) view.findViewById(R.id.checkInAt);
				checkInAt.setVisibility(View.GONE);
			}
			
        	
			// The current user's own row hides all action icons. Other rows get chat, photo,
			// remove, message and, when emailable, email.
			if (!user.mId.equals(SocialraysLbsApplication.userId)) {
        		ImageView chat = (ImageView) itemView.findViewById(R.id.chat);
                chat.setImageDrawable(dChat);
                chat.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each icon's grandparent must be the FriendListItem row, so these
						// listeners depend on the row layout's nesting.
						FriendListItem item = (FriendListItem)v.getParent().getParent();
						mChecked.clear();
						mChecked.add(item.user);
						onChat(mChecked);
					}
				});
                
                ImageView photo1 = (ImageView) itemView.findViewById(R.id.photo1);
                photo1.setImageDrawable(dPhoto);
                photo1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FriendListItem item = (FriendListItem)v.getParent().getParent();
						onPhoto(item.user);
					}
				});
                
                ImageView delete = (ImageView) itemView.findViewById(R.id.remove);
                delete.setImageDrawable(dRemove);
                // Makes the row's user the whole selection, then asks for confirmation through
                // onRemvoeMembers.
                delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FriendListItem item = (FriendListItem)v.getParent().getParent();
						mChecked.clear();
						mChecked.add(item.user);
						onRemvoeMembers();
					}
				});
                
                ImageView message = (ImageView) itemView.findViewById(R.id.message);
                message.setImageDrawable(dMessage);
                message.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FriendListItem item = (FriendListItem)v.getParent().getParent();
						mChecked.clear();
						mChecked.add(item.user);
						onMessage(mChecked);
					}
				});
                
                if(user.emailable) {
                	ImageView email = (ImageView) itemView.findViewById(R.id.email);
                	email.setImageDrawable(dMail);
                	email.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						FriendListItem item = (FriendListItem)v.getParent().getParent();
    						onMail(item.user);
    					}
    				});
                } else {
                	itemView.findViewById(R.id.email).setVisibility(View.GONE);
                }
			} else {
				itemView.findViewById(R.id.chat).setVisibility(View.GONE);
				itemView.findViewById(R.id.photo1).setVisibility(View.GONE);
				itemView.findViewById(R.id.message).setVisibility(View.GONE);
				itemView.findViewById(R.id.email).setVisibility(View.GONE);
				itemView.findViewById(R.id.remove).setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Runs on the background thread. It joins user names with commas, drops the trailing comma and
	 * encodes spaces as %20, so "Ann Lee" and "Bo" become "Ann%20Lee,Bo". It expects at least one
	 * user, and counts the call as successful when the response body contains "success".
	 */
	private boolean removeMembers(List<User> users) {
		String ret = null;
		
		StringBuffer userNames = new StringBuffer();
		for (User user : users) {
			userNames.append(user.getUserName()).append(",");
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		String userName = userNames.substring(0, userNames.length()-1).replaceAll(" ", "%20");
		HttpPost httpPost = new HttpPost(GlobalData.getFullUrl("/group/remove-member/")+groupId+"/"+ userName +"?JSESSIONID="+ SocialraysLbsApplication.getSessionId());
		
		try {
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpPost);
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
		return ret != null ? ret.indexOf("success")>-1 : false;
	}
	/**
	 * Shared by all instances and reloaded in each onCreate.
	 */
	private static Drawable dChat, dMessage, dMail, dRemove, dPhoto;
	
	private class MembersTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Each execution fills its own list, so members is only touched on the UI thread.
		 */
		private SocialRaysList<User> page = new SocialRaysList<User>();

		@Override
		protected void onPreExecute() {
			setLoadingView();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return parseJson(getFriends(), page);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// The page is read off the main thread into its own list and replaces members here,
			// on the UI thread that reads members and mChecked.
			members.clear();
			mChecked.clear();
			members.addAll(page);
			setProgressBarIndeterminateVisibility(false);
			// On failure, the empty adapter installed before the load stays in place, while
			// members may still hold rows parsed before an error.
			if (isSuccess) {
				setAdapters();
				if (groupSize != 0) {
					vGroupName.setText(groupName+" ("+groupSize+")");
					vGroupName.invalidate();
				}
			} else {
				setNullView();
			}
		}

		@Override
		protected void onCancelled() {
		}
	};
	
	private class RemoveMembersTask extends AsyncTask<List<User>,  Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final List<User>... params) {
			// params[0] is the mChecked list itself, as passed by the dialog's OK button.
			return removeMembers(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (isSuccess) {
				// Each removed user lowers groupSize by one, so 30 with two removed becomes 28.
				// The selection is cleared only after this loop, which iterates over it.
				for(User user:mChecked) {
					members.remove(user);
					groupSize = groupSize -1;
				}
				mChecked.clear();
				showMultiPanel(mChecked.size() > 0);
				setAdapters();
				// setAdapters runs first; an empty page then also switches the empty view to the
				// no-friends text.
				if (members.isEmpty()) {
					setNullView();
				}
				// A count of zero or less is shown as "(0)".
				if(groupSize > 0) {
					vGroupName.setText(groupName+" ("+groupSize+")");
				} else{
					vGroupName.setText(groupName +" (0)");
				}

				Toast.makeText(FriendsActivity.this,
						getString(R.string.remove_user_success),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FriendsActivity.this,
						getString(R.string.remove_user_fail),
						Toast.LENGTH_LONG).show();
			}
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onCancelled() {
		}
	}
}
