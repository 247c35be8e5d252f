/*
 * Shows a paged list of users who match a search keyword passed in the launching intent, fetched
 * from a server search endpoint. onCreate wires the views and starts a MembersTask. Its background
 * step calls getMembers to send an HTTP GET (with the last known location when one exists) and
 * parseJson to fill a fresh page list. onPostExecute copies that page into members, and
 * setAdapters installs a new MembersAdaptor and decides whether to show the prev and next arrows.
 * Each adaptor registers an observer on the application's RemoteResourceManager, so the old one is
 * detached whenever it is replaced or the screen goes away. Row buttons open chat, mail, photo and
 * message screens, passing the user through intent extras or static fields on the target
 * activities.
 */
package com.dalbevio.groups.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.dalbevio.groups.widget.ObservableAdapter;
import com.dalbevio.message.activity.MessageActivity;
import com.dalbevio.message.activity.MessageTabHostActivity;
import com.dalbevio.utils.RemoteResourceManager;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUsersActivity extends ListActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Page size, sent as the size query parameter and used as the step that prev and next add to
	 * or subtract from start.
	 */
	private static final int size = 18;
	private LocationManager lm;
	private String keyword;
	private TextView vGroupName;
	/**
	 * Total result count from the server's "size" field. It is compared with start +
	 * members.size() to decide whether next is shown, and stays 0 until a response carries that
	 * field.
	 */
	private int groupSize = 0;
	private ListView listView;
	private ImageView myGroups, next, prev;
	private MembersAdaptor membersAdaptor;
	private ProgressBar mEmptyProgress;
	private TextView mEmptyText;
	private AsyncTask<Void, Void, Boolean> membersTask;
	/**
	 * Set in onCreate and used by getView to inflate every row.
	 */
	static LayoutInflater inflater = null;
	/**
	 * Rows of the page on display. onPostExecute clears and refills it, and setAdapters hands it
	 * to the new adaptor.
	 */
	private SocialRaysList<User> members = new SocialRaysList<User>();
	private SocialraysLbsApplication application;
	/**
	 * Offset of the first result on the current page. It starts at 0 and moves in steps of size.
	 */
	private int start = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_members);
		this.vGroupName = (TextView) findViewById(R.id.group_name);
		this.myGroups = (ImageView) findViewById(R.id.home);
		prev = (ImageView) findViewById(R.id.prev);
		next = (ImageView) findViewById(R.id.next);
		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Get intent info
		Intent intent = this.getIntent();
		this.keyword = intent.getStringExtra("keyword");
		// Set group name
		this.vGroupName.setText(this.getString(R.string.search_result));
		// Get application
		inflater = LayoutInflater.from(this);
		this.application = (SocialraysLbsApplication) this.getApplication();
		// Set ListViewItemClick Listener
		this.listView = getListView();
		this.listView.setOnItemClickListener(this);
		this.listView.setItemsCanFocus(false);
		// This listener replaces the one set two lines above, so a row tap opens ProfileActivity
		// with the user's id and groupType "0".
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				User user = (User) parent.getAdapter().getItem(position);
				Intent intent = new Intent();
				intent.putExtra("user", user.mId);
				intent.putExtra("groupType", "0");
				intent.setClass(SearchUsersActivity.this, ProfileActivity.class);
				startActivity(intent);
			}
		});
		// The adaptor starts with a null list, so the list shows zero rows until the first page
		// arrives.
		this.initListViewAdapter();
		// Set empty view
		mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
		mEmptyText = (TextView) findViewById(R.id.emptyText);
		// Sync to server
		this.membersTask = new MembersTask().execute();
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arrows are hidden until setAdapters decides them again from the new result,
				// so a second tap cannot move start while a page loads. prev is only visible when
				// start > 0, and start is a multiple of size, so start stays at 0 or above (for
				// example, 36 becomes 18).
				prev.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
				start = start - size;
				initListViewAdapter();
				membersTask = new MembersTask().execute();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next.setVisibility(View.GONE);
				prev.setVisibility(View.GONE);
				// With groupSize 40, taps on next move start from 0 to 18, then to 36. At 36 the
				// last 4 results give 36 + 4 = 40, which is not below 40, so next stays hidden.
				start = start + size;
				initListViewAdapter();
				membersTask = new MembersTask().execute();
			}
		});
		this.myGroups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SearchUsersActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Called when an item in the list is clicked.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
	}

	@Override
	public void onClick(View view) {

	}

	/**
	 * Replaces whatever the loadableListHolder layout contained with the given view.
	 */
	public void setEmptyView(View emptyView) {
		LinearLayout emptyHolder = (LinearLayout) findViewById(R.id.loadableListHolder);
		// Clear out any pre-existing view
		emptyHolder.removeAllViews();
		// Bring down the new empty view
		emptyHolder.addView(emptyView);
	}

	/**
	 * Called from onPreExecute before each page request. On failure, onPostExecute hides the
	 * spinner again.
	 */
	public void setLoadingView() {
		mEmptyProgress.setVisibility(View.VISIBLE);
		mEmptyText.setText(R.string.loading);
	}

	/**
	 * Every MembersAdaptor constructor adds an observer to the shared resource manager. The old
	 * one is detached first so that dropped adaptors stop receiving photo notifications and
	 * running their photo loader.
	 */
	private void initListViewAdapter() {
		if (this.membersAdaptor != null) {
			this.membersAdaptor.removeObserver();
		}
		this.membersAdaptor = new MembersAdaptor(this);
		this.membersAdaptor.setGroup(null);
		this.listView.setAdapter(this.membersAdaptor);
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the activity is finishing, the photo loader and observer are released already at
		// pause, so no redraw is posted to a list that is going away.
		if (isFinishing()) {
			this.membersAdaptor.removeObserver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed without finishing, as on rotation, releases its observer here.
		this.membersAdaptor.removeObserver();
	}

	/**
	 * Binds a list of users to rows. It walks the list to request missing photos one at a time and
	 * redraws all rows whenever the resource manager notifies its observer.
	 */
	public class MembersAdaptor extends BaseAdapter implements ObservableAdapter {

		Context mContext;
		private SocialRaysList<User> users;
		private RemoteResourceManager mRrm;
		private Handler mHandler = new Handler();
		/**
		 * Next list position the photo loader will visit.
		 */
		private int mLoadedPhotoIndex;
		private RemoteResourceManagerObserver mResourcesObserver;

		public MembersAdaptor(Context context) {
			this.mContext = context;
			this.mRrm = SearchUsersActivity.this.application
					.getRemoteResourceManager();
			this.mLoadedPhotoIndex = 0;
			this.mResourcesObserver = new RemoteResourceManagerObserver();
			this.mRrm.addObserver(mResourcesObserver);
		}

		/**
		 * Invalidates the current rows before swapping the list. It then resets the loader index
		 * and queues the loader with no delay, so the photo requests start from position 0.
		 */
		public void setGroup(SocialRaysList<User> users) {
			this.notifyDataSetInvalidated();
			this.users = users;
			this.mLoadedPhotoIndex = 0;
			mHandler.postDelayed(mRunnableLoadPhotos, 0);
		}

		public int getCount() {
			// A null list, as set by initListViewAdapter, counts as zero rows.
			return (users != null ? users.size() : 0);
		}

		/**
		 * Must be called before an adaptor is dropped. It cancels the pending loader step and
		 * detaches the observer from the shared manager.
		 */
		public void removeObserver() {
			mHandler.removeCallbacks(mRunnableLoadPhotos);
			mRrm.deleteObserver(mResourcesObserver);
		}

		public User getItem(int position) {
			return users.get(position);
		}

		public long getItemId(int position) {
			// Parses the user's id as a long, so ids must be numeric strings.
			return Long.parseLong(members.get(position).getId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each row's
			// visibilities and listeners start from the layout defaults. The row id is set to its
			// position, and the button listeners read that id back through getParent().
			View v = inflater.inflate(R.layout.search_member_list_item, null);
			final User user = this.users.get(position);
			boolean self = user.mId.equals(SocialraysLbsApplication.userId);
			v.setId(position);
			final ImageView photo = (ImageView) v.findViewById(R.id.photo);
			InputStream is;
			try {
				is = mRrm.getInputStream(user.getId(), 0);
				if (is != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[16 * 1024];
					options.inSampleSize = 2;
					Bitmap b = BitmapFactory.decodeStream(is, null, options);
					photo.setImageBitmap(b);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Name
			TextView name = (TextView) v.findViewById(R.id.memberName);
			name.setText(user.userName);
			// Gender and age
			TextView age = (TextView) v.findViewById(R.id.genderAge);
			// The age is the current year minus the first four characters of birthday read as a
			// year. Month and day are not read, and the string must start with four digits or
			// parseInt throws.
			if (user.birthday != null) {
				Calendar now = Calendar.getInstance();
				int year = now.get(Calendar.YEAR);
				String acturalAge = ""
						+ (year - Integer.parseInt(user.birthday.substring(0,
								4)));
				age.setText(user.gender + " " + acturalAge);
			} else {
				age.setText(user.gender);
			}
			if (user.lastSeen != null && user.lastSeen.trim().length() > 0) {
				TextView lastSeen = (TextView) v.findViewById(R.id.lastSeen);
				lastSeen.setText(user.lastSeen);
			} else {
				TextView lastSeen = (TextView) v.findViewById(R.id.lastSeen);
				lastSeen.setVisibility(View.GONE);
			}

			// The distance row is hidden when distance is null or contains 999999.0, the same
			// value parseJson clears.
			if (user.distance != null && user.distance.indexOf("999999.0") < 0) {
				TextView distance = (TextView) v.findViewById(R.id.distance);
				distance.setText(user.distance + " miles");
			} else {
				TextView distance = (TextView) v.findViewById(R.id.distance);
				distance.setVisibility(View.GONE);
			}

			if (user.address != null && user.address.trim().length() > 0) {
				TextView checkInAt = (TextView) v.findViewById(R.id.checkInAt);
				checkInAt.setText(user.address);
			} else {
				TextView checkInAt = (TextView) v.findViewById(R.id.checkInAt);
				checkInAt.setVisibility(View.GONE);
			}
			ImageView chat = (ImageView) v.findViewById(R.id.chat);
			// self compares against SocialraysLbsApplication.userId. The chat, photo and message
			// buttons are hidden on the current user's own row.
			if (self) {
				chat.setVisibility(View.GONE);
			} else {

				chat.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						View view = (View) v.getParent();
						// The clicked button's parent is the row, whose id is its position. This
						// requires the buttons to be direct children of the row root.
						User user = users.get(view.getId());
						onChat(user);
					}
				});
			}

			ImageView photo1 = (ImageView) v.findViewById(R.id.photo1);
			if (self) {
				photo1.setVisibility(View.GONE);
			} else {
				photo1.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						View view = (View) v.getParent();
						User user = users.get(view.getId());
						onPhoto(user);
					}
				});
			}
			// The email button shows only for users marked emailable who are not the current user.
			// It stays hidden when the server sent no "emailable" field, unless User defaults it
			// to true.
			if (!(user.emailable && !self)) {
				ImageView email = (ImageView) v.findViewById(R.id.email);
				email.setVisibility(View.GONE);
			} else {

				ImageView email = (ImageView) v.findViewById(R.id.email);
				email.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						View view = (View) v.getParent();
						User user = users.get(view.getId());
						onMail(user);
					}
				});
			}
			ImageView message = (ImageView) v.findViewById(R.id.message);
			if (self) {
				message.setVisibility(View.GONE);
			} else {
				message.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						View view = (View) v.getParent();
						User user = users.get(view.getId());
						onMessage(user);
					}
				});
			}
			return v;
		}

		// Photo Loader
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

		/**
		 * Posts through the handler so that notifyDataSetChanged runs on the thread the adaptor
		 * was created on.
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
	}

	/**
	 * Reuses the conversation for this user id from the app-wide list, or appends a new one. Its
	 * index in that list goes to ChatTabHostActivity through the static position field, with
	 * openType 2 and the extra openedBy 2.
	 */
	private void onChat(User user) {
		Intent intent = new Intent();
		intent.putExtra("openedBy", 2);
		boolean isChatedUser = false;
		Conversation conv = null;
		for (Conversation temp : SocialraysLbsApplication.conversations) {
			if (temp.getUserId().equals(user.getId())) {
				isChatedUser = true;
				conv = temp;
				break;
			}
		}
		if (isChatedUser == false) {
			conv = new Conversation();
			conv.setUserId(user.getId());
			conv.setUserName(user.getUserName());
			SocialraysLbsApplication.conversations.add(conv);
		}
		ChatTabHostActivity.position = SocialraysLbsApplication.conversations
				.indexOf(conv);
		intent.setClass(SearchUsersActivity.this, ChatTabHostActivity.class);
		ChatTabHostActivity.openType = 2;
		startActivity(intent);
	}

	/**
	 * The recipient goes through the static MessageTabHostActivity.receipt field. The email extra
	 * set to true goes to MessageActivity.
	 */
	private void onMail(User user) {
		Intent intent = new Intent();
		MessageTabHostActivity.receipt = user;
		intent.setClass(SearchUsersActivity.this, MessageActivity.class);
		intent.putExtra("email", true);
		startActivity(intent);
	}

	/**
	 * Passes the user id to ShowImageActivity as the JSON string {"userId": id} in the inputJson
	 * extra.
	 */
	private void onPhoto(User user) {
		Intent intent = new Intent(SearchUsersActivity.this,
				ShowImageActivity.class);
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
	 * Opens the message tabs with openType 2, and the recipient in the static receipt field.
	 */
	private void onMessage(User user) {
		Intent intent = new Intent();
		MessageTabHostActivity.openType = 2;
		MessageTabHostActivity.receipt = user;
		intent.setClass(SearchUsersActivity.this, MessageTabHostActivity.class);
		startActivity(intent);
	}

	/**
	 * Runs on the task's background thread. It returns null for an empty keyword or a non-200
	 * status, the body text for 200, and the exception message on a client or I/O failure.
	 * parseJson returns false for null and for text it cannot parse as JSON.
	 */
	private String getMembers() {
		String entity = null;
		if (keyword.length() == 0) {
			return entity;
		}
		// The keyword is encoded for the query string; the field keeps it as typed for the next
		// page.
		String key = Uri.encode(this.keyword);
		Location location = null;
		// lat and lng are added only when a best provider exists and it has a last known fix.
		// Otherwise the query carries just key, start, size and JSESSIONID.
		if (this.application.getBestLocationProvider() != null) {
			location = this.lm.getLastKnownLocation(this.application
					.getBestLocationProvider());
		}
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet method = null;
		if (location != null) {
			method = new HttpGet(
					GlobalData
							.getFullUrl("/UserResources/searchv2/")
							+ "?key="
							+ key
							+ "&start="
							+ start
							+ "&size="
							+ size
							+ "&lat="
							+ location.getLatitude()
							+ "&lng="
							+ location.getLongitude()
							+ "&JSESSIONID="
							+ SocialraysLbsApplication.getSessionId());
		} else {
			method = new HttpGet(
					GlobalData
							.getFullUrl("/UserResources/searchv2/")
							+ "?key="
							+ key
							+ "&start="
							+ start
							+ "&size="
							+ size
							+ "&JSESSIONID="
							+ SocialraysLbsApplication.getSessionId());
		}
		try {
			// Cookie
			method.setHeader("Cookie", this.application.getCookie());
			// Accept Header
			method.setHeader("Accept", "application/json");
			// Content-Type Header
			method.setHeader("Content-Type", "application/json");
			// Make client call
			HttpResponse response = httpclient.execute(method);
			// We read the response when the status code is 200 (OK)
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			entity = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			entity = e.getMessage();
		}
		return entity;
	}

	/**
	 * Replaces the adaptor the same way initListViewAdapter does, but with the loaded members,
	 * then decides the arrows. prev shows whenever start > 0.
	 */
	public void setAdapters() {
		this.membersAdaptor.removeObserver();
		this.membersAdaptor = new MembersAdaptor(this);
		this.membersAdaptor.setGroup(this.members);
		if (start > 0) {
			prev.setVisibility(View.VISIBLE);
		} else {
			if (prev.isShown()) {
				prev.setVisibility(View.GONE);
			}
		}
		// next shows while results remain past this page: with groupSize 40, start 18 and 18
		// members, 36 < 40, so next is visible.
		if ((start + members.size()) < groupSize) {
			next.setVisibility(View.VISIBLE);
		} else {
			if (next.isShown()) {
				next.setVisibility(View.GONE);
			}
		}
		this.getListView().setAdapter(this.membersAdaptor);
	}

	/**
	 * Returns true only when at least one user was added to page. It returns false for null or the
	 * literal text "null", and for any parse error.
	 */
	private boolean parseJson(String json, SocialRaysList<User> page) {

		boolean isSuccess = false;
		if (json == null || json.equals("null")) {
			return isSuccess;
		}
		try {
			JSONObject jObject = new JSONObject(json);
			// groupSize is updated before the list is read, so it keeps the new total even if a
			// later entry fails.
			if (jObject.has("size")) {
				groupSize = jObject.getInt("size");
			}
			if (jObject.has("list")) {
				JSONArray array = jObject.getJSONArray("list");
				// guid, username, name, email and address are read with getString, so an entry
				// missing any of them throws. That ends the loop and returns false, even though
				// earlier entries were already added to the page.
				for (int i = 0; i < array.length(); i++) {
					JSONObject userJObject = array.getJSONObject(i);
					User user = new User();
					user.mId = userJObject.getString("guid");
					user.userName = userJObject.getString("username");
					user.loginName = userJObject.getString("name");
					user.mEmail = userJObject.getString("email");
					if (userJObject.has("birthday"))
						user.birthday = userJObject.getString("birthday");
					if (userJObject.has("gender"))
						user.gender = userJObject.getString("gender");
					if (userJObject.has("points"))
						user.points = userJObject.getString("points");
					user.address = userJObject.getString("address");
					if (userJObject.has("latitude")) {
						user.latitude = userJObject.getString("latitude");
					}
					if (userJObject.has("longitude")) {
						user.longitude = userJObject.getString("longitude");
					}
					if (userJObject.has("emailable")) {
						user.emailable = userJObject.getBoolean("emailable");
					}
					if (userJObject.has("checkinTime")) {
						user.lastSeen = Utils.parseISO8601String(userJObject
								.getString("checkinTime")).toLocaleString();
					}
					if (userJObject.has("distance")) {
						user.distance = userJObject.getString("distance");
						// Clears the distance for 999999.0 and for the current user's own entry,
						// so getView hides that field.
						if (user.distance.equals("999999.0")
								|| user.mId.equals(
										this.application.getCurrentUserId())) {
							user.distance = null;
						}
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

		return isSuccess;
	}

	private class MembersTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Each task fills its own list, so the background thread never writes into members while
		 * an adaptor shows it.
		 */
		private SocialRaysList<User> page = new SocialRaysList<User>();

		@Override
		protected void onPreExecute() {
			setLoadingView();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Both the network call and the parsing run off the main thread, into the task's own
			// list. Each page replaces the previous one in onPostExecute, on the main thread.
			return parseJson(getMembers(), page);
		}

		@Override
		protected void onPostExecute(final Boolean isSuccess) {
			// members is replaced even on failure. In that case the list stays empty, because the
			// adaptor set by initListViewAdapter still has a null list.
			members.clear();
			members.addAll(page);
			setProgressBarIndeterminateVisibility(false);
			if (isSuccess) {
				setAdapters();
			} else {
				Toast.makeText(
						SearchUsersActivity.this,
						SearchUsersActivity.this.getString(R.string.no_resulst),
						Toast.LENGTH_LONG).show();
				// After a failed page both arrows remain hidden from the click that started the
				// load, so only the home button leads away.
				mEmptyProgress.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	static class ViewHolder {
		TextView name, lastSeen, checkInAt;
		ImageView selected;
	}

}
