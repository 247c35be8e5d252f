/*
 * Composes a message to one recipient and posts it to the server, either as an internal message
 * or, when the "email" extra or an inputJson carrying userId arrives, as an email. The recipient
 * lives in the shared MessageTabHostActivity.receipt, which is set here from inputJson or by the
 * search tab. onResume enables sending only while a recipient is set. A send tap checks the
 * content, hides the keyboard and starts SendMessageTask, which runs sendMessage off the UI
 * thread. On success, the task stores a copy through the content resolver and clears the form,
 * reading the newMessage that sendMessage filled.
 */
package com.dalbevio.message.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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
import com.dalbevio.groups.entity.Message;
import com.dalbevio.groups.entity.User;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.text.ParseException;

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

public class MessageActivity extends Activity {
	private SocialraysLbsApplication application;
	private ImageView homeView;
	private TextView vTitle;
	private Button send;
	private Button reset;
	private EditText title;
	private EditText content;
	private TextView sendTo;
	private ProgressDialog mProgressDialog;
	/**
	 * Picks both the screen title and the endpoint: false posts to /mail-message/create, true to
	 * /mail-message/sendMail.
	 */
	private boolean sendMail = false;
	static LayoutInflater inflater;
	
	/**
	 * Built by sendMessage on the background thread from the server's reply and read afterwards by
	 * onPostExecute.
	 */
	private Message newMessage;
	
	private AsyncTask<Void, Void, Boolean> sendMessageTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (SocialraysLbsApplication)getApplication();
		setContentView(R.layout.send_message);
		
		inflater = LayoutInflater.from(this);
		
		Intent myIntent=getIntent();
		if(myIntent.hasExtra("email")){
			sendMail = myIntent.getBooleanExtra("email", false);
		}
		// A userId in inputJson makes that user the shared recipient and switches to email mode;
		// if userName is absent, the caught JSONException leaves the recipient with its id only
		// and sendMail unchanged.
		if(myIntent.hasExtra("inputJson")){
			try {
				JSONObject jObject=new JSONObject( myIntent.getStringExtra("inputJson"));
				if(jObject.has("userId")){
					MessageTabHostActivity.receipt = new User();
					MessageTabHostActivity.receipt.setId(jObject.getString("userId"));
					MessageTabHostActivity.receipt.setUserName(jObject.getString("userName"));
					sendMail = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		sendTo = (TextView)findViewById(R.id.sendTo);
		vTitle = (TextView)findViewById(R.id.group_name);
		if(!sendMail){
			vTitle.setText(getString(R.string.tab_compose_message));			
		}else{
			vTitle.setText(getString(R.string.email));	
		}
		
		homeView = (ImageView)findViewById(R.id.home);
		
		title = (EditText)findViewById(R.id.title);
		content = (EditText)findViewById(R.id.content);
		
		// The home button opens HomeActivity and finishes this screen, so the back button does not
		// return here.
		homeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(MessageActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		send = (Button)findViewById(R.id.create);
		reset = (Button)findViewById(R.id.reset);
		
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset clears only the two text fields; the recipient chosen on the search tab
				// stays.
				title.setText(null);
				content.setText(null);
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String strContent = content.getText().toString();
				// Whitespace-only content is refused with a toast, while a blank title is allowed
				// and later becomes "No subject".
				if(strContent.trim().length() == 0){
					Toast.makeText(MessageActivity.this, getString(R.string.content_empty),  Toast.LENGTH_LONG).show();
				}
				else{
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(content.getWindowToken(), 0);

					// Every tap starts a new task, and the field keeps only the latest one.
					sendMessageTask = new SendMessageTask().execute();	
				}
			}
		});
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// This runs each time the compose tab comes back, so a recipient picked on the search tab
		// shows up here. With no recipient, send stays disabled, and sendMessage then never reads
		// a null receipt.
		if(MessageTabHostActivity.receipt != null){
			send.setEnabled(true);
			sendTo.setText(getString(R.string.send_to) + MessageTabHostActivity.receipt.getUserName());
		}else{
			sendTo.setText(getString(R.string.search_user));
			send.setEnabled(false);
		}
		
		// The shared subject is used once: it is copied into the title and then cleared, so a
		// later resume does not overwrite the user's edits.
		if(MessageTabHostActivity.subject != null){
			title.setText(MessageTabHostActivity.subject);
			MessageTabHostActivity.subject = null;
		}
	}
	
	private ProgressDialog showProgressDialog() {
		// The dialog is built once and reused for every send; being cancelable, back hides it but
		// does not stop the task.
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.commit_prompt));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog() {
		// An IllegalArgumentException from dismiss is ignored, so onPostExecute still goes on to
		// report the result.
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * Returns true only when the server answers 200 and the reply parses as JSON; any other
	 * status, or any caught exception, returns false. The session id travels both in the URL and,
	 * with the app cookie, in the Cookie header.
	 */
	private boolean sendMessage(){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost;
		if(!sendMail){
			httpPost = new HttpPost(GlobalData.getFullUrl("/mail-message/create?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		}else{
			httpPost = new HttpPost(GlobalData.getFullUrl("/mail-message/sendMail?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		}
		try {			
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-Type", "application/json");
			
			JSONObject json = new JSONObject();
			String temp = title.getText().toString();
			// For example, a title of "  " is sent as "No subject".
			if(temp == null || temp.trim().length() == 0){
				temp = "No subject";
			}
			json.put("content", content.getText().toString());
			
			json.put("title", temp);
			json.put("read", "false");
			// Reads the shared recipient at send time, on the background thread.
			json.put("receipt", MessageTabHostActivity.receipt.getId());
			
			// The body is encoded as UTF-8 so that non-ASCII text reaches the server intact.
			StringEntity se = new StringEntity(json.toString(), "UTF-8");
			httpPost.setEntity(se);
					
			HttpResponse response = httpclient.execute(httpPost);
			
			// Any other status skips the body and falls through to return false.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// get the response content:
				String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
				
				JSONObject jObject=new JSONObject(ret);
				
				newMessage = new Message();
				
				if(jObject.has("content")){
					newMessage.setContent(jObject.getString("content"));
				}
				
				if(jObject.has("title")){
					newMessage.setTitle(jObject.getString("title"));
				}
				
				if(jObject.has("createTime")){
					// The ISO 8601 time is shown in the device locale; a ParseException here is
					// caught below and makes the method return false.
					newMessage.setCreatedTime(Utils.parseISO8601String(jObject.getString("createTime")).toLocaleString());
				}
				
				if(jObject.has("guid")){
					newMessage.setGuid(jObject.getString("guid"));
				}
				
				// The stored copy is marked as not new and carries the app's current user name as
				// sender.
				newMessage.newMsg = false;
				newMessage.setSenderName(SocialraysLbsApplication.userName);
				
				
				return true;
			}
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		}
		catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} 
		catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	

	private class SendMessageTask extends AsyncTask<Void, Void, Boolean> { 
		// The recipient at the tap, as the host resets the shared one when it finishes.
		private final User receipt = MessageTabHostActivity.receipt;
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return sendMessage();
		}
		
		/**
		 * On success, a copy is stored in the local message provider. The user id, the recipient
		 * id and the returned guid, when there is one, must be numeric strings, or Long.parseLong
		 * throws here on the UI thread.
		 */
		protected void onPostExecute(Boolean isSuccess){
			// The dialog is closed before either outcome is shown.
			dismissProgressDialog();
			if(!isSuccess){
				Toast.makeText(MessageActivity.this, getString(R.string.send_message_fail), Toast.LENGTH_SHORT).show();
			}
			else{
				
				
				// Stores the server's content and title along with sender and recipient ids taken
				// as numbers.
				ContentValues values = new ContentValues();
				values.put("content", newMessage.getContent());
				values.put("title", newMessage.getTitle());
				values.put("sender_id", Long.parseLong(application.getCurrentUserId()));
				values.put("receipt_id", Long.parseLong(receipt.getId()));
				if(newMessage.getGuid() != null){
					values.put("guid", Long.parseLong(newMessage.getGuid()));
				}
				values.put("receipt", receipt.getUserName());
				
				getContentResolver().insert(com.dalbevio.provider.Message.MessageModel.CONTENT_URI , values);				
				
				Toast.makeText(MessageActivity.this, getString(R.string.send_message_success),
						Toast.LENGTH_SHORT).show();
				// Fields are cleared only on success, so after a failure the text stays for
				// another try.
				title.setText(null);
				content.setText(null);
			}
		}
		
		protected void onCancelled() {
			
		}
	}
}
