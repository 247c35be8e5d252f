/*
 * Lets the user enter a group name, description, type and invitees, then creates the group on the
 * server and records it locally. The Create handler rejects an empty name with an error dialog;
 * otherwise it starts CreateGroupTask, which shows a progress dialog, posts the form as JSON from
 * doInBackground and passes the reply to parseJson. On success, parseJson adds the new Group to
 * SocialraysLbsApplication.ownedGroups and sends invitations, and onPostExecute sets
 * GroupsActivity.createdGroup and clears the form. The static errorMessage is shared state: the
 * click handler and parseJson write it, and onPostExecute shows it when creation fails.
 */
package com.dalbevio.groups.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Group;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Through this activity, users can create a new group and optionally invite users to it.
 */
public class CreateGroupActivity extends Activity implements RadioGroup.OnCheckedChangeListener{
	private static String TAG = "CreateGroupActivity";

	/**
	 * Defaults to "PRIVATE", as the screen shows, and is sent as "groupType".
	 */
	private String groupType = "PRIVATE";

	private EditText mName;
	private EditText mDescription;
	private EditText invite;
	private RadioGroup mRadioGroup;
	private RadioButton mPrivate;
	private RadioButton mPublic;
	private Button mCreate, mCancel;
	private ImageView groups;
	private TextView vTitle;
	/**
	 * Holds the most recently started task; each accepted Create click replaces it with a new one.
	 */
	private AsyncTask<Void, Void, Boolean> mCreateGroupTask;
	private ProgressDialog mProgressDialog;
	private static final int DIALOG_ERROR = 1;
	/**
	 * Static, so the value outlives any one instance of this activity; parseJson sets it on the
	 * worker thread and onPostExecute reads it afterward.
	 */
	private static String errorMessage;
	private SocialraysLbsApplication application;
	static LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group);
		application = (SocialraysLbsApplication)getApplication();
		vTitle = (TextView) findViewById(R.id.group_name);
		groups = (ImageView) findViewById(R.id.home);
		vTitle.setText(getString(R.string.createGroup));
		// Opens HomeActivity and finishes this activity so it is not left behind on the back
		// stack.
		groups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateGroupActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		mName = (EditText) findViewById(R.id.group_groupname);
		invite = (EditText) findViewById(R.id.group_invite);
		mDescription = (EditText) findViewById(R.id.group_desc);
		mPrivate = (RadioButton) findViewById(R.id.group_private);
		mPublic = (RadioButton) findViewById(R.id.group_public);
		mRadioGroup = (RadioGroup) findViewById(R.id.group_radiogroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		mCreate = (Button) findViewById(R.id.create);
		mCancel = (Button) findViewById(R.id.cancel);
		mCreate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String name = mName.getText().toString();
				// TextUtils.isEmpty treats both null and empty text as missing, so neither reaches
				// the server, but a name made only of spaces does pass.
				if (TextUtils.isEmpty(name)) {
					errorMessage = getResources().getString(R.string.create_group_activity_error_no_group_name);
					showDialogError();
					mName.setFocusable(true);

				} else {
					mCreateGroupTask = new CreateGroupTask().execute();
				}
			}

		});
		mCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				resetInput();
			}

		});

	}

	private void resetInput() {
		mName.setText(null);
		mDescription.setText(null);
		invite.setText(null);
		// Checking the private button fires onCheckedChanged, which puts groupType back to
		// "PRIVATE" to match the screen.
		mPrivate.setChecked(true);
		mPublic.setChecked(false);
	}

	private void showDialogError() {
		showDialog(DIALOG_ERROR);
	}

	/**
	 * Creates the dialog once and reuses it for later tasks; it is cancelable, but no cancel
	 * listener is set, so dismissing it by hand does not stop the running task.
	 */
	private ProgressDialog showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.commit_prompt));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		// Swallows IllegalArgumentException so a failing dismiss does not abort onPostExecute
		// before its toast and form reset.
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			// ignore
		} 

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ERROR:
			// This dialog always shows the no-name message resource, whatever errorMessage holds.
			dialog = new AlertDialog.Builder(CreateGroupActivity.this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.create_group_dialog_title)
			.setMessage(R.string.create_group_activity_error_no_group_name)
			.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { }
			})
			.create();
			break;

		}
		return dialog;
	}

	private class CreateGroupTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Void... options) {
			// Runs on a worker thread, so the create request and any invitation request made from
			// parseJson both happen off the UI thread.
			return parseJson(createGroup());
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			dismissProgressDialog();
			if (isSuccess) {
				Toast.makeText(CreateGroupActivity.this, getString(R.string.create_group_success), Toast.LENGTH_SHORT).show();
				GroupsActivity.createdGroup = true;
			} else {
				Toast.makeText(CreateGroupActivity.this, errorMessage , Toast.LENGTH_SHORT).show();
			}
			// The form is cleared after a failure as well, so the user must retype everything.
			resetInput();
		}

		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}
	}

	/**
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup,
	 *      int)
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any checked id other than group_public, including -1 when the selection is cleared, maps
		// to "PRIVATE".
		if (checkedId == R.id.group_public) {
			groupType = "PUBLIC";
		} else {
			groupType = "PRIVATE";
		}
	}

	/**
	 * Returns the response body only on HTTP 200, null for any other status, and the exception's
	 * message on failure; parseJson receives all three the same way.
	 */
	private String createGroup() {
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		// The session id goes in the JSESSIONID query parameter, and the Cookie header is also set
		// from application.getCookie().
		HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/group/create"
				+ "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		try {
			httppost.setHeader("Cookie",application.getCookie());
			httppost.setHeader("Accept","application/json;charset=utf-8");
			httppost.setHeader("Content-Type","application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			json.put("name", mName.getText().toString());
			json.put("description", mDescription.getText().toString());
			json.put("groupType", String.valueOf(groupType));
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			httppost.setEntity(se);
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), "UTF-8");
			} 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}
		return ret;
	}

	/**
	 * Puts the invitee list in the URL path with all spaces removed, so "ann, bob" becomes
	 * "ann,bob"; parseJson ignores the returned string.
	 */
	private String sendInvitation(String groupId, String invitees) {
		String ret = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/group/invite-by-user-name/" + groupId + "/"
				+ invitees.replaceAll(" ", "") + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		try {
			httppost.setHeader("Cookie",application.getCookie());
			httppost.setHeader("Accept","application/json");
			httppost.setHeader("Content-Type","application/json");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity());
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


	private boolean parseJson(String json) {
		boolean isSuccess = false;
		try { 
			if (json != null) {
				// A reply containing "EntityExists" anywhere is treated as a duplicate-group error
				// before any JSON parsing.
				if (json.indexOf("EntityExists") > -1) {
					errorMessage = getString(R.string.create_group_error);
				} else {
					JSONObject jObject = new JSONObject(json);
					// Only a positive guid counts as success, and a missing or zero guid returns
					// false without setting errorMessage. Example:
					// {"guid":12,"name":"Team","size":0} yields a Group with id "12", size 1 and
					// the current user as owner.
					if (jObject.has("guid") && jObject.getInt("guid")>0) {
						Group group = new Group();
						group.setId(jObject.getString("guid"));
						group.setOwnerId(application.getCurrentUserId());
						group.setName(jObject.getString("name"));
						if(jObject.has("description"))
						{
							group.setDesc(jObject.getString("description"));
						}
						if(jObject.has("groupType"))
						{
							group.setType(jObject.getString("groupType"));
						}
						if(jObject.has("size")) {
							// A reported size of 0 is stored as 1.
							if (jObject.getInt("size")==0) group.setSize(1);
							else
								group.setSize(jObject.getInt("size"));
						}
						SocialraysLbsApplication.ownedGroups.add(group);
						isSuccess = true;
						// send invitation
						if(invite.getText().length()>0) {
							sendInvitation(jObject.getString("guid"), invite.getText().toString());
						}
					}
				}
			} else
				errorMessage = getString(R.string.create_group_fail);
		} catch (JSONException e) {
			// Only prints the trace; errorMessage keeps whatever it held before, and that value is
			// what the failure toast shows.
			e.printStackTrace();
		}
		return (isSuccess ? true : false);
	}
}
