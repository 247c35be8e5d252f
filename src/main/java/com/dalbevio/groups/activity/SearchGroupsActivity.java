/*
 * Shows a paged list of public groups, or the results of a keyword search, and lets the user ask
 * to join one. Each load runs a new SearchGroupsTask. In the background it sends an HTTP GET,
 * parses the JSON "list" array into the shared groups field, and then shows that list through
 * SearchGroupsAdapter. The popular flag chooses which request is sent and whether the prev/next
 * paging arrows are handled, while start holds the page offset. Tapping a group that is in neither
 * the application's owned nor joined lists opens a confirmation dialog, and its OK button runs
 * SendInvitationDecisionTask to POST the join request.
 */
package com.dalbevio.groups.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Group;
import com.dalbevio.groups.entity.SocialRaysList;
import com.dalbevio.groups.widget.SearchGroupsAdapter;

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

public class SearchGroupsActivity extends ListActivity {
	private ProgressDialog mDlgProgress;
	private Button searchGroup;
	private EditText searchText;
	private SocialRaysList<Group> groups;
    static LayoutInflater inflater;
    private TextView vTitle;
    private ImageView group;
    private SocialraysLbsApplication application;
    /**
     * True while browsing public groups with paging. The search button sets it to false and
     * nothing in this class sets it back, so after a search the paging arrows stay hidden.
     */
    private boolean popular = true;
    private Group currentGroup;
    private AsyncTask<Boolean, Void, SocialRaysList<Group>> mTaskSearch;
    private AsyncTask<Void, Void, Boolean> mTaskSendDecision;
    private ImageView prev;
    private ImageView next;
    /**
     * Offset into the public group list. Each prev or next click moves it by size - 1, which is 20
     * items.
     */
    private int start = 0;
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	/**
	 * One more than a page shows. Getting back exactly 21 items means another page exists, and
	 * onPostExecute drops the extra item before showing the list.
	 */
	private static final int size = 21;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setContentView(R.layout.search_group);
		LinearLayout vSearchGroup = (LinearLayout) findViewById(R.id.searchGroup);
		prev = (ImageView) findViewById(R.id.prev);
		next = (ImageView) findViewById(R.id.next);
		application = (SocialraysLbsApplication) getApplication();
		searchGroup = (Button) vSearchGroup.findViewById(R.id.search);
		searchText = (EditText) vSearchGroup.findViewById(R.id.searchEdit);
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables search only when the field has text. Whitespace-only text still enables
				// it and is rejected later in searchGroups.
				searchGroup.setEnabled(searchEditTextFieldIsValid());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			private boolean searchEditTextFieldIsValid() {
				return !TextUtils.isEmpty(searchText.getText())
						&& searchText.getText().length() > 0;
			}
		};
		searchText.addTextChangedListener(textWatcher);
		searchGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is created for every request because an AsyncTask instance can be
				// executed only once.
				mTaskSearch = new SearchGroupsTask();
				// Must be set before execute, since the same field is passed as params[0] and is
				// read again in onPostExecute.
				popular = false;
				prev.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
				mTaskSearch.execute(popular);
			}

		});
		prev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				prev.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
				// Goes back by 20, for example from 20 to 0. Prev is only shown when start > 0 and
				// start always moves in steps of 20, so the result never goes below zero.
				start = start - size + 1;
				mTaskSearch = new SearchGroupsTask();
				mTaskSearch.execute(popular);
			}
			
		});
		next.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				next.setVisibility(View.GONE);
				prev.setVisibility(View.GONE);
				// Goes forward by 20, for example from 0 to 20. The 21st item dropped from the
				// previous response becomes the first item of the new page.
				start = start + size - 1;
				mTaskSearch = new SearchGroupsTask();
				mTaskSearch.execute(popular);
			}
			
		});
		// The first load uses popular = true, so the screen opens on page 0 of the public groups.
		mTaskSearch = new SearchGroupsTask();
		mTaskSearch.execute(popular);
		vTitle = (TextView) findViewById(R.id.group_name);
		group = (ImageView) findViewById(R.id.home);
		vTitle.setText(getString(R.string.title_search_group));

		group.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Stored in a field because the dialog's OK handler reads it later to know which
				// group to join.
				currentGroup = ((Group) adapterView.getAdapter().getItem(i));
				// A group with a null id is ignored and no dialog is shown. The loops below call
				// equals on each stored id, so the owned and joined lists must not hold null ids.
				if (currentGroup.getId() != null) {
					for (Group temp : SocialraysLbsApplication.ownedGroups) {
						if (temp.getId().equals(currentGroup.getId())) {
							Toast.makeText(SearchGroupsActivity.this, getString(R.string.prompt_own_group), Toast.LENGTH_LONG).show();
							return;
						}
					}
					for (Group temp : SocialraysLbsApplication.joinedGroups) {
						if (temp.getId().equals(currentGroup.getId())) {
							Toast.makeText(SearchGroupsActivity.this, getString(R.string.prompt_joined_group), Toast.LENGTH_LONG).show();
							return;
						}
					}
					// The Activity caches the dialog built in onCreateDialog. This still works for
					// later picks because the OK handler reads currentGroup only when it is
					// clicked.
					showDialog(DIALOG_YES_NO_MESSAGE);
				}

			}

		});
	}

	private String getPopularGroups() {
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		// The size=21 in the query matches the size constant. The session id is sent both in the
		// query and through the Cookie header.
		HttpGet httpGet = new HttpGet(GlobalData
				.getFullUrl("/group/publics?start=" +start + "&size=21&JSESSIONID="
						+ SocialraysLbsApplication.getSessionId()));
		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");
			HttpResponse response = httpclient.execute(httpGet);

			// Any status other than 200 leaves ret null, which parseGroupsJson turns into a null
			// result.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {
			// A network error also leaves ret null, so the previous groups are not shown again.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_YES_NO_MESSAGE returns null.
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(getString(R.string.title_confirm))
			.setMessage(getString(R.string.prompt_join_group))
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// This progress dialog is closed by SendInvitationDecisionTask in
							// either onPostExecute or onCancelled.
							startProgressBar(null, getString(R.string.commit_prompt));
			 				mTaskSendDecision = new SendInvitationDecisionTask(currentGroup)
			 						.execute();
						}

					}
					)
			.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							//nothing happen
			 				
						}
					}
					).create();
		}
		
		return dialog;
	}
	private String searchGroups() {
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		String keyword = searchText.getText().toString().trim();
		// A keyword that is empty after trimming returns null without any network request, so the
		// task shows the "no group" toast.
		if (keyword.length() == 0)
			ret = null;
		else {
			// encode the keyword so characters like '&' or '#' stay inside the query value
			keyword = Uri.encode(keyword);
			HttpGet httpGet = new HttpGet(GlobalData
					.getFullUrl("/group/search?q=" + keyword + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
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
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns true only for a 200 reply. Any other status, or a protocol or I/O error, returns
	 * false.
	 */
	private Boolean accept(Group group) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GlobalData
				.getFullUrl("/group/request/" + group.getId() + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		try {
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "text/plain");
			HttpResponse response = httpclient.execute(httpPost);

			// Only a 200 reply counts as a successful join request.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is read and thrown away, and only the status matters.
				EntityUtils.toString(response.getEntity(), "UTF-8");
				return (true);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return (false);
		} catch (IOException e) {
			e.printStackTrace();
			return (false);
		}
		return (false);
	}
	private void startProgressBar(String title, String message) {
		// An existing dialog is reused. ProgressDialog.show already displays a new one, so the
		// extra show() call below only matters when the dialog is reused.
		if (mDlgProgress == null)
			mDlgProgress = ProgressDialog.show(this, title, message);
		mDlgProgress.show();

	}

	private void stopProgressBar() {
		if (mDlgProgress != null) {
			mDlgProgress.dismiss();
			// Clearing the field makes the next startProgressBar create a fresh dialog.
			mDlgProgress = null;
		}
	}
	private SocialRaysList<Group> parseGroupsJson(String groupsJson) {
		// A missing body or the literal text "null" both mean no result.
		if (groupsJson == null || groupsJson.equals("null"))
			return null;

		try {
			JSONObject object = new JSONObject(groupsJson);
			// Without a "list" key the method returns null, and the groups field keeps its earlier
			// contents.
			if (!object.has("list"))
				return null;
			if (object.getJSONArray("list") != null) {
				JSONArray array = object.getJSONArray("list");
				// Each parse replaces the shared groups field with a new list. The join task later
				// removes entries from this same list when it rebuilds the adapter.
				groups = new SocialRaysList<Group>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					// The owner, the owner's guid and name, and the group's guid, name and
					// groupType are required. If one is missing a JSONException is thrown and
					// caught, and groups is returned holding only the entries parsed before the
					// bad one.
					JSONObject owner = jsonObject.getJSONObject("owner");
					Group group = new Group();
					group.setOwnerId(owner.getString("guid"));
					group.setOwnerName(owner.getString("name"));

					group.setId(jsonObject.getString("guid"));
					group.setName(jsonObject.getString("name"));
					// Description and size are optional and stay unset when absent.
					if (jsonObject.has("description")) {

						group.setDesc(jsonObject.getString("description"));
					}
					group.setType(jsonObject.getString("groupType"));
					if (jsonObject.has("size")) {

						group.setSize(jsonObject.getInt("size"));
					}
					groups.add(group);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groups;
	}
	private class SearchGroupsTask extends AsyncTask<Boolean, Void, SocialRaysList<Group>> {
        /**
         * Each task has its own progress dialog, so overlapping tasks do not share one.
         */
        private final ProgressDialog dialog = new ProgressDialog(
                SearchGroupsActivity.this);

        @Override
        protected void onPreExecute() {
			// Clears the list while loading, so an empty or failed result leaves the screen blank.
			getListView().setAdapter(null);

            dialog.setMessage(getString(R.string.searching));
            dialog.show();
        }
        @Override
        protected SocialRaysList<Group> doInBackground(Boolean... params) {
        	SocialRaysList<Group> ret;
        	// The Boolean is unboxed here, and true means a public-list request that uses start.
        	if (params[0] == true) {
        		ret = parseGroupsJson(getPopularGroups());
        	}
        	else {
        		 ret = parseGroupsJson(searchGroups());
        	}
        	
        	return ret;
        }

        @Override
        protected void onPostExecute(SocialRaysList<Group> result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Paging arrows are only handled in popular mode. After a search they stay hidden from
            // the click handler.
            if (popular) {
				if (start > 0) {
					prev.setVisibility(View.VISIBLE);
				} else if (prev.isShown()) {
					prev.setVisibility(View.GONE);
				}
				// For example, 21 items leads to 20 shown with next visible, while 15 items hides
				// next.
				if (result != null && result.size() == size) {
					result.remove(size -1);
					next.setVisibility(View.VISIBLE);
				} else if (next.isShown()) {
					next.setVisibility(View.GONE);
				}
			}
            // A null or empty result shows the "no group" toast, and the list stays cleared.
            if (result != null && result.size() > 0) {
            	
            	getListView().setAdapter(new SearchGroupsAdapter(SearchGroupsActivity.this, result));
            }
            else
            	Toast.makeText(SearchGroupsActivity.this, getString(R.string.no_group), Toast.LENGTH_LONG).show();
        }
			@Override
			protected void onCancelled() {
			}
        

    }
	public static final int sectionReceived = 1;
	private class SendInvitationDecisionTask extends
			AsyncTask<Void, Void, Boolean> {

		private Group group;
		private Exception mReason;
		private Boolean result;

		public SendInvitationDecisionTask(Group group) {
			this.group = group;
		}

	 		@Override
 		protected Boolean doInBackground(Void... params) {
 			try {
 				// accept already catches protocol and I/O errors. This catch covers any other
 				// exception and records it in mReason.
 				result = accept(group);
	 				return result;
	 			} catch (Exception e) {
	 				mReason = e;
	 				return false;
	 			}
	 		}
	 
 		@Override
 		protected void onPostExecute(Boolean result) {
 			// doInBackground always returns true or false, never null, so unboxing here cannot
 			// fail.
 			if (result) {
				Toast.makeText(SearchGroupsActivity.this, getString(R.string.join_group_success), Toast.LENGTH_SHORT).show();
				
				
 				// On success the group is taken out of the list last parsed, added to the
 				// application's joined list, and the list view is rebuilt from what remains.
 				groups.remove(group);
 				SocialraysLbsApplication.joinedGroups.add(group);
 				GroupsActivity.createdGroup = true;
 				group = null;
            	getListView().setAdapter(new SearchGroupsAdapter(SearchGroupsActivity.this, groups));
 			} else {

				Toast.makeText(SearchGroupsActivity.this, getString(R.string.join_group_fail), Toast.LENGTH_SHORT).show();
 			}
			stopProgressBar();
	 		}
	 
 		@Override
 		protected void onCancelled() {
			// A cancelled join request still closes the progress dialog that was opened when OK
			// was clicked.
			stopProgressBar();
	 		}
		}
}
