/*
 * Lets the user invite people to a group, either by a comma-separated list of user names or by
 * email text, and search users by name prefix to build that list. onCreate wires the views, and a
 * shared text watcher keeps each button enabled only while its field has text. Each click starts
 * an AsyncTask: blocking HTTP calls carrying the session id and cookie run in doInBackground, and
 * onPostExecute updates the screen on the UI thread. The fields invitees, msg and users are
 * written in the background and read later on the UI thread; the list adapter reads the users
 * field rather than a parameter.
 */
package com.dalbevio.groups.activity;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends Activity {
	/**
	 * Task codes passed as the single argument to InviteTask.execute; doInBackground compares
	 * against them to choose which request to send.
	 */
	private static final int TASK_INVITE_USERNAMES = 1;
	private static final int TASK_INVITE_EMAILS = 2;
	
	
    private Button inviteByNames;
    private Button inviteByEmails;
    private EditText userNames;
    private EditText emails;
    private TextView vGroupName;
    private String groupId;
	/**
	 * Static and set in onCreate; UserAdapter.getView inflates every row through it, so rows can
	 * only be built after onCreate has run.
	 */
	static LayoutInflater inflater;
	
	private ImageView myGroups;

	private AsyncTask<Integer, Void, Boolean> inviteTask;
    
    /**
     * Comma-separated names for the pending invite, copied from the field just before the request
     * and cleared again in onPostExecute.
     */
    private String invitees;
    
    private ProgressDialog mInviteProgressDialog;
    private ProgressDialog mSearchProgressDialog;

	private TextView userName;

	private AsyncTask<String, Void, SocialRaysList<User>> mTaskSearch;

	private Button searchUser;

	/**
	 * Latest search result. parseUsersJson replaces it when a response holds a "list", and
	 * UserAdapter takes its count and rows from it.
	 */
	private SocialRaysList<User> users;
	
	private SocialraysLbsApplication application;
	
	/**
	 * Server error text from a failed name invite. It is shown in place of the generic failure
	 * toast and then reset to null so it is shown once.
	 */
	private String msg;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);
        
        inflater = LayoutInflater.from(this);
        
        Intent intent = getIntent();
        // The group id goes into both invite URLs; the group name is only displayed.
        groupId = intent.getStringExtra("group_id");
        String groupName = intent.getStringExtra("group_name");
        
        
        vGroupName = (TextView) this.findViewById(R.id.group_name);
        vGroupName.setText(groupName);
        
        inviteByNames = (Button) this.findViewById(R.id.inviteByUserNames);
        inviteByEmails = (Button) this.findViewById(R.id.inviteByEmails);
        
        myGroups = (ImageView)this.findViewById(R.id.home);
        
        searchUser = (Button)this.findViewById(R.id.searchByName);
        
        
        userNames = (EditText) this.findViewById(R.id.user_names);
        emails = (EditText) this.findViewById(R.id.emails);
        userName= (EditText) this.findViewById(R.id.username);
        
        // One watcher serves all three fields and recomputes all three button states on any edit,
        // so typing in one field never leaves another button in a stale state.
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }
        
            public void beforeTextChanged(CharSequence s, int start,
              int count, int after) {
            }
        
                public void onTextChanged(CharSequence s, int start, int before,
                  int count) {
                inviteByNames.setEnabled(userNamesEditTextFieldIsValid());
                inviteByEmails.setEnabled(emailsEditTextFieldIsValid());
                searchUser.setEnabled(userNameEditTextFieldIsValid());
            }
            
            private boolean userNamesEditTextFieldIsValid() {
                return !TextUtils.isEmpty(userNames.getText());
            }
            
            private boolean emailsEditTextFieldIsValid() {
                return !TextUtils.isEmpty(emails.getText()) ;
            }
            
            private boolean userNameEditTextFieldIsValid() {
                return !TextUtils.isEmpty(userName.getText()) ;
            }
        };
        
        application = (SocialraysLbsApplication)this.getApplication();
        
        userNames.addTextChangedListener(fieldValidatorTextWatcher);
        emails.addTextChangedListener(fieldValidatorTextWatcher);
        userName.addTextChangedListener(fieldValidatorTextWatcher);
        
        
        inviteByNames.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A new task is created on each click because an AsyncTask instance can be
            	// executed only once.
            	inviteTask = new InviteTask().execute(TASK_INVITE_USERNAMES);
            }
        });
        
        inviteByEmails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	inviteTask = new InviteTask().execute(TASK_INVITE_EMAILS);
            }
        });
        
        
        searchUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mTaskSearch = new SearchUserTask();
            	mTaskSearch.execute(userName.getText().toString());
            	
            	// Once the search has started, the soft keyboard is hidden for the search field's
            	// window.
            	InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
            }
        });
        
        
        myGroups.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens HomeActivity and finishes this screen, so it is removed from the back
				// stack.
				Intent intent = new Intent();
				intent.setClass(InviteActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
        	
		});
    }
    
    /**
     * Sends one invite request off the UI thread. The Integer argument picks names or emails, and
     * the Boolean result picks which toast is shown.
     */
    private class InviteTask extends AsyncTask<Integer, Void, Boolean>{
		private Integer taskType;
		
		@Override
		protected void onPreExecute(){
		     showInviteProgressDialog();
		}
		@Override
		protected Boolean doInBackground(Integer... param){
			taskType = param[0];
			boolean success = true;
			if (taskType == TASK_INVITE_USERNAMES){
				invitees = userNames.getText().toString();
				success = inviteByUserNames();
			}else if (taskType == TASK_INVITE_EMAILS){
				success = inviteByEmails();
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// The dialog is dismissed first. The toast is the success string, else the server msg
			// stored by inviteByUserNames, else the generic failure. All fields are then cleared
			// whatever the outcome, and through the watcher this disables the buttons again.
			dismissProgressDialog(mInviteProgressDialog);
			if (result){
				Toast.makeText(InviteActivity.this, getString(R.string.invite_success) , Toast.LENGTH_LONG).show();
			}else{
				if (msg != null){
					Toast.makeText(InviteActivity.this, msg , Toast.LENGTH_LONG).show();
					msg = null;
				}else{
					Toast.makeText(InviteActivity.this, getString(R.string.invite_fail) , Toast.LENGTH_LONG).show();
				}
			}
			invitees = null;
			userNames.setText(null);
			userName.setText(null);
			emails.setText(null);
		}
		
		@Override
		protected void onCancelled(){
		}
		
	}
    /**
     * Searches users by prefix in the background and shows the matches in userListView, where
     * tapping a row adds that user to the names field.
     */
    private class SearchUserTask extends AsyncTask<String, Void, SocialRaysList<User>>{
		@Override
		protected void onPreExecute(){
		     showSearchProgressDialog();
		     ((ListView)InviteActivity.this.findViewById(R.id.userListView)).setAdapter(null);
		}
		@Override
		protected SocialRaysList<User> doInBackground(String... params) {
			// searchUsers returns the raw response body, and parseUsersJson turns it into the list
			// handed to onPostExecute.
			return parseUsersJson(searchUsers(params[0]));
		}
		
		@Override
		protected void onPostExecute(SocialRaysList<User> users) {
			dismissProgressDialog(mSearchProgressDialog);
			// Clearing the search field also disables the search button through the watcher.
			userName.setText(null);
			// A null result and an empty list both lead to the no_user toast.
			if (users != null && users.size() > 0){
				setSearchResultAdapters(users);
			}else{
				Toast.makeText(InviteActivity.this, getString(R.string.no_user) , Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled(){
		}
	}
    
    /**
     * Spaces are stripped from invitees before they go into the URL path, so "ann, bob" is sent as
     * "ann,bob". A non-200 status or any exception returns false. On a 200, a body containing
     * "guid" counts as success; a body containing "Exception" is parsed as JSON, and its "msg" is
     * kept for the toast.
     */
    private Boolean inviteByUserNames() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/group/invite-by-user-name/" + groupId + "/" +invitees.replaceAll(" ", "") + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		String serverResponse;
		try{
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				serverResponse = EntityUtils.toString(response.getEntity());
		    	// Success is judged by searching the raw body text, not by parsing it.
		    	if (serverResponse.indexOf("guid")>0){
		    		return true;
		    	}else if(serverResponse.indexOf("Exception")>0){
		    		JSONObject jObject;
		    		
					
					// If parsing fails, the JSONException leaves msg null, so the generic failure
					// toast is shown.
					jObject = new JSONObject(serverResponse);
					if (jObject.has("msg")){
		    			msg = jObject.getString("msg");
		    		}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		}catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Same flow as inviteByUserNames, but the email text is inserted as typed with no space
     * stripping. No server message is extracted, so a failure always shows the generic toast.
     */
    private Boolean inviteByEmails(){
    	HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/group/invite-by-user-email/" + groupId + "/" + emails.getText() + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		String serverResponse;
		try{
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				serverResponse = EntityUtils.toString(response.getEntity());
		    	if (serverResponse.indexOf("guid")>0){
		    		return true;
		    	}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		}catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return false;
    }
    
    
    /**
     * The dialog is built once, then reused and shown again on later searches. It is cancelable,
     * so the user can dismiss it while the request runs.
     */
    private ProgressDialog showSearchProgressDialog(){
    	
		if(mSearchProgressDialog == null){
			mSearchProgressDialog = new ProgressDialog(InviteActivity.this);
			mSearchProgressDialog.setMessage(getString(R.string.searching));
			mSearchProgressDialog.setIndeterminate(true);
			mSearchProgressDialog.setCancelable(true);
			
		}

    	mSearchProgressDialog.show();
		
		return mSearchProgressDialog;
	}
    
private ProgressDialog showInviteProgressDialog(){
    	
		if(mInviteProgressDialog == null){
			mInviteProgressDialog = new ProgressDialog(InviteActivity.this);
			mInviteProgressDialog.setMessage(getString(R.string.commit_prompt));
			mInviteProgressDialog.setIndeterminate(true);
			mInviteProgressDialog.setCancelable(true);
		}

    	mInviteProgressDialog.show();
		
		return mInviteProgressDialog;
	}
	
	/**
	 * The IllegalArgumentException is swallowed because Android throws it when a dialog's window
	 * is no longer attached.
	 */
	private void dismissProgressDialog(ProgressDialog dialog){
		try{
			dialog.dismiss();
		}catch(IllegalArgumentException e){
		}
	}   
	
	/**
	 * The name is encoded with Uri.encode, so "ann lee" becomes "ann%20lee". On a 200 the method
	 * returns the body decoded as UTF-8, for any other status it returns null, and on an I/O or
	 * protocol exception it returns the exception message.
	 */
	private String searchUsers(String name){
		String json = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/search?prefix=" + Uri.encode(name) + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		
		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				json = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			json =  e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			json =  e.getMessage();;
		}
		return json;
	
	}
	
	/**
	 * Null or the literal "null" yields null. Otherwise the JSON object's "list" array is mapped
	 * entry by entry, and every entry must have guid, username, name and email, or a JSONException
	 * stops the loop. JSON "username" maps to userName and "name" maps to loginName. The method
	 * returns the users field, which is also what the adapter reads.
	 */
	private SocialRaysList<User> parseUsersJson(String jsonStr){
		JSONObject jObject;
		try {
			if (jsonStr == null || jsonStr.equals("null")){
				return null;
			}
			jObject = new JSONObject(jsonStr);
			if (jObject.has("list")){
				JSONArray jsonArray = jObject.getJSONArray("list");
				// The field is replaced with a fresh list only when the response has a "list" key.
				users = new SocialRaysList<User>();
				
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						User user = new User();
						user.setId(jsonObject.getString("guid"));
						user.setUserName(jsonObject.getString("username"));
						user.setLoginName(jsonObject.getString("name"));
						user.setEmail(jsonObject.getString("email"));
						users.add(user);
					}
				
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return users;
	}
	
	/**
	 * The rows come from the users field. Tapping a row appends that user's name to the names
	 * field with a comma, so "ann" followed by a tap on bob gives "ann,bob".
	 */
	public void setSearchResultAdapters(SocialRaysList<User> users){
		ListView userList = (ListView) this.findViewById(R.id.userListView);
		
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter is UserAdapter, so getItem returns a User.
				User user = (User) parent.getAdapter().getItem(position);
				if(user.getId()!=null){
					String userNameStr = userNames.getText().toString();
					if(userNameStr.length()==0){
						userNames.setText(user.getUserName());
						// Only the first pick enables the invite button directly; later appends
						// keep the field non-empty, and the watcher keeps it enabled.
						inviteByNames.setEnabled(true);
					}else{
						userNames.setText(userNames.getText().toString() + "," + user.getUserName());
					}
				}
			}
			
		} );

		userList.setAdapter(new UserAdapter(this));
	}
	
	/**
	 * Adapter over the users field of the activity, using each row's position as its id.
	 */
	class UserAdapter extends BaseAdapter{
        private Context mContext; 
        
        public UserAdapter(Context c){
                this.mContext = c;
        }
        
        @Override
        public int getCount(){
            return users.size();
        }
        @Override
        public User getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View view = inflater.inflate(R.layout.chat_search_item, null);
                
                TextView userName = (TextView)view.findViewById(R.id.userName);
                TextView loginName = (TextView)view.findViewById(R.id.loginName);
                
                // The userName view shows the name_part label with getLoginName (from JSON
                // "name"), and the loginName view shows the login_name_part label with getUserName
                // (from JSON "username").
                userName.setText(getString(R.string.name_part) + getItem(position).getLoginName());
                loginName.setText(getString(R.string.login_name_part) + getItem(position).getUserName());
                
                return view;
        }
	}
	
}
