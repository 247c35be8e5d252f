/*
 * Searches users on the server by name prefix and lists them. Tapping a user other than the
 * current one makes them the shared recipient and switches the tab host to tab 2, the compose tab.
 * The search button is enabled only while the box holds text. SearchUsersTask shows a progress
 * dialog and clears the list. It then fetches and parses off the UI thread into the users field,
 * and finally attaches a UserAdapter that reads that same list.
 */
package com.dalbevio.message.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.entity.User;

import java.io.IOException;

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

public class SearchUsersActivity extends ListActivity{
	private SocialraysLbsApplication application;
	private Button searchButton;
	private EditText searchText;
	private ImageView homeView;
	private TextView vTitle;
	private AsyncTask<String, Void, SocialRaysList<User>> mTaskSearch;
	/**
	 * One list is reused for every search: parseUsersJson clears and refills it on the background
	 * thread, and UserAdapter reads it once the adapter is set.
	 */
	private SocialRaysList<User> users = new SocialRaysList<User>();
	private ProgressDialog mDlgProgress;
	/**
	 * Set in onCreate and used by UserAdapter.getView to build rows.
	 */
	static LayoutInflater  inflater;
	public static final int sectionOwned = 1;
	public static final int sectionReceived = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater  = LayoutInflater.from(this);
		setContentView(R.layout.search_group);
		LinearLayout vSearchGroup = (LinearLayout)findViewById(R.id.searchGroup);
		application = (SocialraysLbsApplication)getApplication();
		
		searchButton = (Button)vSearchGroup.findViewById(R.id.search);
		searchText = (EditText)vSearchGroup.findViewById(R.id.searchEdit);
		searchText.setHint(R.string.hint_searchbyusername);
		
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, so clearing the box after a search disables the button
				// again.
				searchButton.setEnabled(searchEditTextFieldIsValid());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
			private boolean searchEditTextFieldIsValid() {
				return (!TextUtils.isEmpty(searchText.getText()) && searchText.getText().length() > 0);
			}
		};
		searchText.addTextChangedListener(textWatcher);
		searchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mTaskSearch = new SearchUsersTask();
				// The task receives the text as it is at the tap.
				mTaskSearch.execute(searchText.getText().toString());
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			}
		});
		
		vTitle = (TextView)findViewById(R.id.group_name);
		homeView = (ImageView)findViewById(R.id.home);
		vTitle.setText(getString(R.string.search_friend));
		homeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final User user = (User)parent.getAdapter().getItem(position);
				// Ids are compared as strings; the current user cannot pick themselves as
				// recipient.
				if(user.getId().equals(application.getCurrentUserId())){
					Toast.makeText(
							SearchUsersActivity.this,
							getString(R.string.current_user),
							Toast.LENGTH_LONG).show();
				}else{
					// The compose tab's onResume then reads this recipient and enables sending.
					MessageTabHostActivity.receipt = user;
					
					MessageTabHostActivity.tabHost.setCurrentTab(2);
				}
				
				
			}
			
		});
	}

	
	
	
	
	/**
	 * Returns the body on 200, null on any other status, and the exception message on I/O failure.
	 * parseUsersJson turns that message into an empty list.
	 */
	private String  searchUsers(String search){
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		// The prefix is escaped with Uri.encode so spaces and symbols survive in the query.
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/search?prefix="+Uri.encode(search)+"&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		
		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
			
			HttpResponse response = httpclient.execute(httpGet);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} 
		catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}
		return ret;
	}
	
	private void startProgressBar(String title, String message) {
		// A dialog is created only when none exists; stopProgressBar nulls it, so each search
		// after the first gets a new one.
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
	
	private class SearchUsersTask extends AsyncTask<String, Void, SocialRaysList<User>> {
		protected void onPreExecute() {
			startProgressBar(null, getString(R.string.searching));
			// Old results are removed at once, since the shared list is about to be rewritten.
			getListView().setAdapter(null);
		}
		protected SocialRaysList<User> doInBackground(String... params) {
			return parseUsersJson(searchUsers(params[0]));
		}
		protected void onPostExecute(SocialRaysList<User> users) {
			stopProgressBar();
			searchText.setText(null);
			// Null or empty results both lead to the no_user toast.
			if (users != null && users.size() > 0) {
				SearchUsersActivity.this.getListView().setAdapter(new UserAdapter(SearchUsersActivity.this));
			} else {
				Toast.makeText(
						SearchUsersActivity.this,
						getString(R.string.no_user),
						Toast.LENGTH_LONG).show();
			}
		}
		protected void onCancelled() {
			stopProgressBar();
		}
	}
	
	private SocialRaysList<User> parseUsersJson(String json) {
		// A null body, as after a non-200 reply, or the literal text "null" gives null.
		if (json != null && !json.equals("null")) {
			try {
				// Results replace the earlier list rather than being appended to it, also when the
				// body is no list (e.g. the text of a network error).
				users.clear();
				JSONObject jObject=new JSONObject(json);
				// A reply without a "list" key returns null, though the earlier results are
				// already cleared.
				if(!jObject.has("list")){
					return null;
				}
				if(jObject.getJSONArray("list")!=null)
				{
					JSONArray array = jObject.getJSONArray("list");
					for(int i=0 ; i < array.length() ; i++) {
						JSONObject item = array.getJSONObject(i);
						User user = new User();
						// Each item needs guid, username, name and email; a missing key throws,
						// and the list keeps the users added before it.
						user.setId(item.getString("guid"));
						user.setUserName(item.getString("username"));
						user.setLoginName(item.getString("name"));
						user.setEmail(item.getString("email"));
						
						users.add(user);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return users;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Reads the outer users list directly instead of holding its own copy.
	 */
	public class UserAdapter extends BaseAdapter {
		private Context mContext;

		public UserAdapter(Context c) {
			mContext = c;
		}
		@Override
		public int getCount() {
			return users.size();
		}
		@Override
		public User  getItem(int position) {
			return users.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view =  inflater.inflate(R.layout.chat_search_item, null);
			 
			TextView userName = (TextView) view.findViewById(R.id.userName);
			TextView loginName = (TextView) view.findViewById(R.id.loginName);

			// The userName view shows getLoginName, filled from the JSON "name" field, and the
			// loginName view shows getUserName, from "username".
			userName.setText(getString(R.string.name_part) + getItem(position).getLoginName());
			loginName.setText(getString(R.string.login_name_part) + getItem(position).getUserName());
			
			return view;
		}
	}
}
