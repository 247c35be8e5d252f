/*
 * Lets the user search other users by name prefix and then start or resume a chat with one of
 * them. A button click runs SearchUsersTask: searchUsers fetches the server's JSON, parseUsersJson
 * fills the activity's users list, and onPostExecute attaches a UserAdapter that reads that same
 * list. Picking a row finds or adds the user's conversation in the application's shared list,
 * stores its index in ChatTabHostActivity.position and selects the host's chat tab. Each resume
 * sets ChatTabHostActivity.openType to 2.
 */
package com.dalbevio.chat.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.entity.User;

import java.io.IOException;
import java.util.ArrayList;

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

/**
 * Screen for searching users to chat with.
 */

public class SearchUsersActivity extends ListActivity {
	/**
	 * Holds the most recently started search; each click replaces it with a new task.
	 */
	private AsyncTask<String, Void, SocialRaysList<User>> mTaskSearch;
	private LinearLayout searchBar;
	private Button searchButton;
	private EditText searchText;
	public final static int sectionOwned = 1;
	public final static int sectionReceived = 1;
	private TextView vTitle;
	private ImageView homeView;
	private SocialraysLbsApplication application;
	private ProgressDialog mDlgProgress;
	/**
	 * A single list reused across searches. parseUsersJson clears and refills it on the background
	 * thread, and UserAdapter reads it directly rather than a copy.
	 */
	private SocialRaysList<User> users = new SocialRaysList<User>();
	/**
	 * Static and reassigned in each onCreate; UserAdapter inflates its rows with it.
	 */
	static LayoutInflater inflater = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		this.setContentView(R.layout.search_group);
		searchBar = (LinearLayout) findViewById(R.id.searchGroup);
		application = (SocialraysLbsApplication) this.getApplication();
		searchButton = (Button) searchBar.findViewById(R.id.search);
		searchText = (EditText) searchBar.findViewById(R.id.searchEdit);
		searchText.setHint(R.string.hint_searchbyusername);
		TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Re-evaluated on each edit, so the button turns off whenever the box is emptied.
				searchButton.setEnabled(searchEditTextFieldIsValid());
			}

			private boolean searchEditTextFieldIsValid() {
				// isEmpty is true for both null and zero-length text, so the length test only runs
				// on non-empty text.
				return TextUtils.isEmpty(searchText.getText()) ? false
						: searchText.getText().length() > 0;
			}
		};
		searchText.addTextChangedListener(textWatcher);

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is created on every click because an AsyncTask instance can be
				// executed only once.
				SearchUsersActivity.this.mTaskSearch = new SearchUsersTask();
				SearchUsersActivity.this.mTaskSearch
						.execute(SearchUsersActivity.this.searchText.getText()
								.toString());
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						SearchUsersActivity.this.searchText.getWindowToken(), 0);
			}
		});
		vTitle = (TextView) findViewById(R.id.group_name);
		homeView = (ImageView) findViewById(R.id.home);

		vTitle.setText(getString(R.string.search_to_chat));
		homeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SearchUsersActivity.this, HomeActivity.class);
				SearchUsersActivity.this.startActivity(intent);
				SearchUsersActivity.this.finish();
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows come from UserAdapter, so each item is a User from the users list.
				User user = (User) parent.getAdapter().getItem(position);
				// An existing conversation with this user id is reused and its newMsg reset to 0.
				// The return skips the creation below, so picking the same user twice adds no
				// duplicate.
				for (Conversation temp : SocialraysLbsApplication.conversations) {
					if (temp.getUserId().equals(user.getId())) {
						temp.newMsg = 0;	
						ChatTabHostActivity.position = SocialraysLbsApplication.conversations
								.indexOf(temp);
				
						// Index 1 is the chat tab in the host's addTab order; the static tabHost
						// comes from the host's onCreate.
						ChatTabHostActivity.tabHost.setCurrentTab(1);
						return;
					}
				}
				Conversation conversation = new Conversation();
				conversation.setUserId(user.getId());
				conversation.setUserName(user.getUserName());
				// New conversations start with an empty message list.
				conversation.setMessages(new ArrayList<>());
				SocialraysLbsApplication.conversations.add(conversation);
				ChatTabHostActivity.position = SocialraysLbsApplication.conversations
						.indexOf(conversation);
				ChatTabHostActivity.tabHost.setCurrentTab(1);
			}
		});
	}

	private class SearchUsersTask extends
			AsyncTask<String, Void, SocialRaysList<User>> {
		@Override
		protected void onPreExecute() {
			SearchUsersActivity.this.startProgressBar(null,
					SearchUsersActivity.this.getString(R.string.searching));
			// Removing the adapter hides the previous results while this search runs.
			getListView().setAdapter(null);
		}

		@Override
		protected SocialRaysList<User> doInBackground(String... params) {
			// Runs off the UI thread; params[0] is the box's text as it was at click time.
			return SearchUsersActivity.this.parseUsersJson(SearchUsersActivity.this
					.searchUsers(params[0]));
		}

		@Override
		protected void onPostExecute(SocialRaysList<User> users) {
			SearchUsersActivity.this.stopProgressBar();
			// Setting the text fires the TextWatcher, so clearing the box also disables the search
			// button.
			SearchUsersActivity.this.searchText.setText(null);
			// Both a null result (no usable body, or no list key) and an empty list end in the
			// no-user toast.
			if ((users != null) && (users.size() > 0)) {
				// The adapter reads the users field rather than this argument. They are the same
				// list whenever the argument is non-null, because parseUsersJson returns
				// this.users.
				getListView()
						.setAdapter(new UserAdapter(SearchUsersActivity.this));
			} else {
				Toast.makeText(SearchUsersActivity.this,
						SearchUsersActivity.this.getString(R.string.no_user),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Only the dialog is dismissed; the list stays empty because onPreExecute removed the
			// adapter.
			SearchUsersActivity.this.stopProgressBar();
		}
	}

	/**
	 * Returns the body for HTTP 200, null for any other status, or the exception's message when
	 * the request fails. That message is not JSON, so parseUsersJson fails on it unless it is
	 * null.
	 */
	private String searchUsers(String search) {
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		// Uri.encode keeps spaces or ampersands inside the prefix value, so "a b" is sent as
		// a%20b. The session id goes both in the query and, below, in the Cookie header.
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/search?prefix="
				+ Uri.encode(search) + "&JSESSIONID="
				+ SocialraysLbsApplication.getSessionId()));
		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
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

	private void startProgressBar(String title, String message) {
		// An existing dialog is reused rather than stacked. stopProgressBar nulls the field, so
		// the next search builds a fresh one.
		if (mDlgProgress == null) {
			mDlgProgress = ProgressDialog.show(this, title, message);
		}
		mDlgProgress.show();
	}

	private void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			mDlgProgress = null;
		}
	}

	private SocialRaysList<User> parseUsersJson(String strJson) {
		// Both a null argument and the literal text null count as no result.
		if ((strJson != null) && (strJson.equals("null") == false)) {
			try {
				// The shared list is cleared before parsing, so a body that is no list (e.g. the
				// text of a network error) leaves no entries of the previous search.
				this.users.clear();
				JSONObject jObject = new JSONObject(strJson);
				// Without a list key this returns null, although the previous results have already
				// been cleared.
				if (jObject.has("list")) {
					if (jObject.getJSONArray("list") != null) {
						JSONArray array = jObject.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							// Each item must have guid, username, name and email. A missing key
							// throws and ends the loop, but the users parsed before it are still
							// returned after the catch.
							JSONObject item = array.getJSONObject(i);
							User user = new User();
							user.setId(item.getString("guid"));
							user.setUserName(item.getString("username"));
							user.setLoginName(item.getString("name"));
							user.setEmail(item.getString("email"));
							users.add(user);
						}
					}
				} else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this.users;
		} else {
			return null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets the host's openType to 2 on every resume, so a later host created without an
		// openedBy extra opens on the chat tab.
		ChatTabHostActivity.openType = 2;
	}

	public class UserAdapter extends BaseAdapter {
		private Context mContext;

		public UserAdapter(Context c) {
			this.mContext = c;
		}

		public int getCount() {
			// Count and items are read live from the activity's users list, so a fresh parse
			// changes what an attached adapter shows.
			return SearchUsersActivity.this.users.size();
		}

		public User getItem(int position) {
			return SearchUsersActivity.this.users.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the id; no stable id is kept.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.chat_search_item, null);
			TextView userName = (TextView) view.findViewById(R.id.userName);
			TextView loginName = (TextView) view.findViewById(R.id.loginName);

			// The name label shows getLoginName, which holds the JSON name field; the login-name
			// label shows getUserName, which holds the JSON username field.
			userName.setText(SearchUsersActivity.this
					.getString(R.string.name_part)
					+ getItem(position).getLoginName());
			loginName.setText(SearchUsersActivity.this
					.getString(R.string.login_name_part)
					+ getItem(position).getUserName());

			return view;
		}
	}
}
