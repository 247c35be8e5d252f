/*
 * Composes a forum post for a group, or a reply when the intent carries "post_id". onCreate wires
 * the views and the home, reset and send buttons. onResume picks the reply or new-post heading
 * from the intent. Send rejects blank content, hides the keyboard and starts SendPostTask, which
 * shows a progress dialog, runs sendPost on a worker thread and clears the form on success. The
 * postId field set in onResume is what sendPost uses to choose between the reply and new-post
 * endpoints.
 */
package com.dalbevio.posts.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;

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

public class CreatePostActivity extends Activity {
	private final static String TAG = "CreatePostActivity";
	static LayoutInflater inflater;
	private Intent intent;
	private TextView vTitle, sendTo;
	private ImageView homeView;
	private EditText title, content;
	private Button reset, send;
	private ProgressDialog mProgressDialog;
	private String postId, groupId, postTitle;
	private String groupName;
	private AsyncTask<Void, Void, Boolean> sendPostTask;
	private SocialraysLbsApplication application;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		application = (SocialraysLbsApplication)getApplication();
		setContentView(R.layout.create_post);
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		sendTo = (TextView) findViewById(R.id.post);
		// group_name fills the heading text, and group_id later becomes the post's topic.
		groupName = intent.getStringExtra("group_name");
		groupId = intent.getStringExtra("group_id");
		vTitle = (TextView)findViewById(R.id.group_name);
		vTitle.setText(getString(R.string.tab_compose_post));
		homeView = (ImageView) findViewById(R.id.home);
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		// Opens HomeActivity and finishes this screen, so it is not left on the back stack.
		homeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(CreatePostActivity.this, HomeActivity.class);
				CreatePostActivity.this.startActivity(intent);
				CreatePostActivity.this.finish();
			}
		});
		send = (Button) findViewById(R.id.create);
		reset = (Button) findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// Only the form and heading are reset; postId keeps its value, so in reply mode
				// later sends still go to the reply endpoint.
				title.setText(null);
				content.setText(null);
				sendTo.setText(getString(R.string.create_post, groupName));
			}
		});
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				String input = content.getText().toString();
				// Whitespace-only content is rejected, while an empty title is allowed.
				if(input.trim().length() == 0)
				{
					Toast.makeText(CreatePostActivity.this, getString(R.string.content_null),
							Toast.LENGTH_LONG).show();
				}else
				{
					// The keyboard is hidden before the task's progress dialog appears.
					InputMethodManager imm = (InputMethodManager)CreatePostActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(CreatePostActivity.this.content.getWindowToken(), 0);
					// Every valid tap starts a new task, and the field keeps only the most recent
					// one.
					sendPostTask = new SendPostTask().execute();
				}
			}
		});
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume, so in reply mode the title is set back to "Re: " plus the original
		// title each time the screen returns to the foreground.
		if(intent.hasExtra("post_id"))//this is a response
		{
			postId = intent.getStringExtra("post_id");
			postTitle = intent.getStringExtra("post_title");
			title.setText("Re: " + postTitle);
			sendTo.setText(getString(R.string.reply));
		}else
		{
			sendTo.setText(getString(R.string.create_post, groupName));
		}
	}
	
	private ProgressDialog showProgressDialog()
	{
		// Created once and reused across sends; it can be cancelled with back, which only hides
		// the dialog and leaves the task running.
		if (mProgressDialog == null)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.commit_prompt));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}
	
	private void dismissProgressDialog()
	{
		// Any IllegalArgumentException from dismiss is ignored so that onPostExecute still goes on
		// to report the result.
		try
		{
			mProgressDialog.dismiss();
		}
		catch (IllegalArgumentException e)
		{
		}
	}
	
	private boolean sendPost()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		// Replies go to /forum/create/ followed by postId, and new posts to /forum/create; both
		// carry the session id as a JSESSIONID query parameter as well as the Cookie header.
		if(postId != null)
		{
			httppost = new HttpPost(GlobalData.getFullUrl("/forum/create/"+ postId + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		}else
			httppost = new HttpPost(GlobalData.getFullUrl("/forum/create?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		try 
		{
			httppost.setHeader("Cookie", application.getCookie());
			httppost.setHeader("Accept", "application/json;charset=utf-8");
			httppost.setHeader("Content-Type", "application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			json.put("content", content.getText().toString());
			json.put("title", title.getText().toString());
			// The topic is "__GROUP_" plus the group id, so a missing group_id extra gives
			// "__GROUP_null".
			json.put("topic", "__GROUP_"+groupId);
			json.put("user", application.getUserName());
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			httppost.setEntity(se);
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			// Success needs HTTP 200 and "guid" at an index above 0: a body like {"guid":...}
			// finds it at 2, while a body starting with guid at index 0 counts as failure.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				if(result.indexOf("guid") > 0)//send successfully
				{
					return true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		return false;
	}
	
	private class SendPostTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			showProgressDialog();
		}
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			// Runs on the worker thread; the result is always a non-null Boolean, so unboxing it
			// in onPostExecute is safe.
			return sendPost();
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess) 
		{
			dismissProgressDialog();
			if(!isSuccess)
			{
				Toast.makeText(CreatePostActivity.this, getString(R.string.send_post_fail),
						Toast.LENGTH_SHORT).show();
			}else
			{
				Toast.makeText(CreatePostActivity.this, getString(R.string.send_post_success),
						Toast.LENGTH_SHORT).show();
				// After a successful send the form is cleared and the heading goes back to the
				// new-post text, even in reply mode.
				title.setText(null);
				content.setText(null);
				sendTo.setText(getString(R.string.create_post, groupName));
			}
		}
		
		@Override
		protected void onCancelled() 
		{
		}
	}
	

}
