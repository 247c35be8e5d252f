/*
 * Shows and extends one chat conversation held in SocialraysLbsApplication.conversations. On each
 * resume it picks the conversation at ChatTabHostActivity.position, redraws, and registers for the
 * messages broadcast; while visible, each broadcast redraws again. Each redraw collects the
 * partner's unclaimed messages and sends them to the server as read in SetReadTask, storing them
 * in the chat provider once that succeeds. Sending runs in SendTask, which posts the text, builds
 * a Message from the server's reply, appends it to the conversation and stores it.
 */
package com.dalbevio.chat.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.provider.Chat;
import com.dalbevio.utils.Constants;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * The chat with one partner: SocialraysLbsApplication.conversations at
 * ChatTabHostActivity.position.
 */
public class ChatScreenActivity extends Activity {

	private LayoutInflater inflater;
	private TextView vTitle;
	private ImageView navigator;
	private ListView listView;
	private EditText inputText;
	private Button send;
	private ChatAdaptor adaptor;
	private SocialraysLbsApplication application;
	/**
	 * Null when the position points past the list; the adapter is then empty and sending is
	 * disabled.
	 */
	private Conversation conversation = null;

	/**
	 * Registered in onResume and removed in onPause, so broadcasts redraw only while the screen is
	 * in front.
	 */
	private BroadcastReceiver messagesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			showConversation();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		application = (SocialraysLbsApplication) getApplication();
		inflater = LayoutInflater.from(this);

		vTitle = (TextView) findViewById(R.id.group_name);
		navigator = (ImageView) findViewById(R.id.home);
		listView = (ListView) findViewById(android.R.id.list);
		inputText = (EditText) findViewById(R.id.inputText);
		send = (Button) findViewById(R.id.send);

		adaptor = new ChatAdaptor();
		listView.setAdapter(adaptor);

		// The home icon starts HomeActivity and closes this screen.
		navigator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChatScreenActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});

		/**
		 * a message carrying a picture opens the picture
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only picture messages react. The sender falls back to the partner's id when the
				// message has none yet.
				Message message = adaptor.getItem(position);
				if (message.picGuid != null) {
					Intent intent = new Intent();
					intent.putExtra("chat_id", message.guid);
					intent.putExtra("userId", message.sender != null ? message.sender
							: conversation.getUserId());
					intent.putExtra("pic_id", message.picGuid);
					intent.setClass(ChatScreenActivity.this, ShowPicActivity.class);
					startActivity(intent);
				}
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = inputText.getText().toString();
				// Whitespace-only text is refused with a toast; otherwise the raw text, spaces
				// included, is what gets sent.
				if (content.trim().length() == 0) {
					Toast.makeText(ChatScreenActivity.this,
							getString(R.string.content_empty), Toast.LENGTH_SHORT).show();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
					// The task captures the conversation current at tap time, so the reply lands
					// there even if a later resume switches conversations.
					new SendTask(conversation).execute(content);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tab is reused for every conversation, so the target is read again on each resume.
		// Opened by the chat notification with a single conversation, position may be left over.
		if (SocialraysLbsApplication.conversations.size() == 1) {
			ChatTabHostActivity.position = 0;
		}
		// A position at or past the list size, e.g. 3 with two conversations, leaves no
		// conversation selected.
		if (ChatTabHostActivity.position < SocialraysLbsApplication.conversations.size()) {
			conversation = SocialraysLbsApplication.conversations
					.get(ChatTabHostActivity.position);
			// Guarantees a non-null list, which the adapter and showConversation iterate without
			// checks.
			if (conversation.getMessages() == null) {
				conversation.setMessages(new ArrayList<Message>());
			}
			vTitle.setText(conversation.getUserName());
			send.setEnabled(true);
		} else {
			conversation = null;
			vTitle.setText(getString(R.string.chat));
			send.setEnabled(false);
		}
		// Runs before registering, so unread messages already present are claimed straight away.
		showConversation();
		registerReceiver(messagesReceiver, new IntentFilter(GlobalData.INTENT_ACTION_MESSAGES));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(messagesReceiver);
	}

	/**
	 * Redraws the messages, clears the unread counter and marks the partner's new messages read.
	 */
	private void showConversation() {
		// Notified before the null check so a cleared conversation also empties the list on
		// screen.
		adaptor.notifyDataSetChanged();
		if (conversation == null) {
			return;
		}
		// Scrolls to the last, newest row.
		listView.setSelection(adaptor.getCount() - 1);
		conversation.newMsg = 0;

		// Messages from the inbox poll carry no sender id until they are stored here.
		List<Message> unread = new ArrayList<Message>();
		for (Message message : conversation.getMessages()) {
			// A guid is also required, since the server marks messages read by guid.
			if (message.sender == null && message.guid != null) {
				unread.add(message);
			}
		}
		if (unread.size() > 0) {
			// A failed request restores these as unclaimed, so the next redraw or broadcast
			// retries them.
			new SetReadTask(conversation, unread).execute();
		}
	}

	/**
	 * Stores one chat message in the chat provider, owned by the current user (is_read).
	 */
	private void storeMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("content", message.content);
		// Precondition: sender, receipt and guid hold decimal ids, because Long.parseLong throws
		// NumberFormatException otherwise.
		values.put("sender_id", Long.parseLong(message.sender));
		values.put("sender", message.senderName);
		values.put("receipt_id", Long.parseLong(message.receipt));
		values.put("receipt", message.receiptName);
		values.put("guid", Long.parseLong(message.guid));
		values.put("is_read", SocialraysLbsApplication.userId);
		if (message.picGuid != null) {
			values.put("pic_guid", message.picGuid);
		}
		if (message.createdTime != null) {
			// createdTime holds Date.toLocaleString(); the column keeps epoch milliseconds
			try {
				// Date.toLocaleString formats with DateFormat.getDateTimeInstance, so this parse
				// reverses it; a failure skips only the time column.
				values.put("create_time", DateFormat.getDateTimeInstance()
						.parse(message.createdTime).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		getContentResolver().insert(Chat.ChatModel.CONTENT_URI, values);
	}

	private boolean setRead(List<Message> unread) {
		// Joins the guids with commas, e.g. 12, 15 and 20 become "12,15,20", which is appended to
		// the set-read path.
		StringBuffer guids = new StringBuffer();
		for (Message message : unread) {
			if (guids.length() > 0) {
				guids.append(",");
			}
			guids.append(message.guid);
		}
		HttpClient httpclient = new DefaultHttpClient();
		// The session id is also passed as the JSESSIONID query parameter, besides the cookie
		// header.
		HttpPost httpPost = new HttpPost(GlobalData.getFullUrl(Constants.API_MSG_SET_READ
				+ guids + "?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		try {
			httpPost.setHeader("Cookie", application.getCookie());
			httpPost.setHeader("Accept", "application/json");

			HttpResponse response = httpclient.execute(httpPost);
			// Only a 200 counts; any other status and any I/O error both return false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private class SetReadTask extends AsyncTask<Void, Void, Boolean> {
		private Conversation target;
		private List<Message> unread;

		SetReadTask(Conversation target, List<Message> unread) {
			this.target = target;
			this.unread = unread;
			// Claimed at once, so a broadcast during the request does not mark them again.
			for (Message message : unread) {
				message.sender = target.getUserId();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread, keeping the network call off the UI thread.
			return setRead(unread);
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Runs on the main thread, where the message fields and provider are updated.
			for (Message message : unread) {
				if (!isSuccess) {
					// left for the next refresh
					message.sender = null;
					continue;
				}
				// On success the current user becomes the receipt, so the stored row reads as sent
				// by the partner to this user.
				message.receipt = SocialraysLbsApplication.userId;
				message.receiptName = SocialraysLbsApplication.userName;
				storeMessage(message);
			}
		}
	}

	private class SendTask extends AsyncTask<String, Void, Boolean> {
		private Conversation target;
		private Message newMessage;

		SendTask(Conversation target) {
			this.target = target;
		}

		@Override
		protected void onPreExecute() {
			// Disabled for the length of the request so one tap sends one message.
			send.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			// The session id is appended directly after the create path.
			HttpPost httpPost = new HttpPost(GlobalData.getFullUrl(Constants.API_MSG_CREATE
					+ SocialraysLbsApplication.getSessionId()));
			try {
				httpPost.setHeader("Cookie", application.getCookie());
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-Type", "application/json");

				JSONObject json = new JSONObject();
				json.put("content", params[0]);
				// The body is {"content": text, "receipt": partner id}.
				json.put("receipt", target.getUserId());
				httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

				HttpResponse response = httpclient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
					JSONObject jObject = new JSONObject(ret);

					newMessage = new Message();
					// guid is required; a reply without it throws JSONException and counts as a
					// failure.
					newMessage.setGuid(jObject.getString("guid"));
					if (jObject.has("content")) {
						newMessage.setContent(jObject.getString("content"));
					}
					if (jObject.has("picGuid")) {
						newMessage.picGuid = jObject.getString("picGuid");
					}
					if (jObject.has("createTime")) {
						// The ISO 8601 time is kept as toLocaleString text, the form storeMessage
						// parses back.
						newMessage.setCreatedTime(Utils.parseISO8601String(
								jObject.getString("createTime")).toLocaleString());
					}
					newMessage.newMsg = false;
					// With the current user as sender, showConversation never treats this message
					// as unread.
					newMessage.sender = SocialraysLbsApplication.userId;
					newMessage.setSenderName(SocialraysLbsApplication.userName);
					newMessage.receipt = target.getUserId();
					newMessage.setReceiptName(target.getUserName());
					return true;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// Re-enabled only if a conversation is still selected, since a resume may have cleared
			// it meanwhile.
			send.setEnabled(conversation != null);
			if (!isSuccess) {
				Toast.makeText(ChatScreenActivity.this,
						getString(R.string.send_message_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			// Appended to the conversation captured at tap time, which may not be the one now
			// shown.
			target.getMessages().add(newMessage);
			storeMessage(newMessage);
			// The input is cleared only on success, so the text of a failed send stays for another
			// try.
			inputText.setText(null);
			adaptor.notifyDataSetChanged();
			listView.setSelection(adaptor.getCount() - 1);
		}
	}

	/**
	 * Rows of the current conversation, oldest first.
	 */
	private class ChatAdaptor extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows when no conversation is selected.
			return conversation == null ? 0 : conversation.getMessages().size();
		}

		@Override
		public Message getItem(int position) {
			return conversation.getMessages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Recycled rows are reused, so every field, including the picture marker, is set
				// on each call.
				row = inflater.inflate(R.layout.chat_item, parent, false);
			}
			Message message = getItem(position);

			TextView userName = (TextView) row.findViewById(R.id.userName);
			TextView sendTime = (TextView) row.findViewById(R.id.sendTime);
			TextView content = (TextView) row.findViewById(R.id.content);
			ImageView prompt = (ImageView) row.findViewById(R.id.prompt);

			userName.setText(message.getSenderName());
			String time = message.getCreatedTime();
			// history rows hold the time as epoch milliseconds
			if (time != null && time.matches("\\d+")) {
				time = new Date(Long.parseLong(time)).toLocaleString();
			}
			sendTime.setText(time);
			content.setText(message.getContent());
			// The marker appears only on picture messages, the same rows that respond to taps.
			prompt.setVisibility(message.picGuid != null ? View.VISIBLE : View.GONE);
			return row;
		}
	}
}
