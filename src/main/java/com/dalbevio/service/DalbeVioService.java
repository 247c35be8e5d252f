/*
 * Runs in the background, polling the server on Timer threads for unread chat and mail messages
 * and, in two of the four service modes, reporting the device's reverse-geocoded address. onCreate
 * reads SocialraysLbsApplication.serviceFlag to pick the chat polling period and to decide whether
 * location reporting runs, and onDestroy cancels whatever was scheduled. Chat results are merged
 * into the shared static conversation list and announced either by a broadcast or by a
 * notification, depending on the mode. Mail results are inserted through a content provider and
 * announced by a notification. Every request carries the application's session id in the query
 * string and its cookie as a header.
 */
package com.dalbevio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.chat.activity.ChatTabHostActivity;
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.message.activity.MessageTabHostActivity;
import com.dalbevio.utils.GeoUtils;
import com.dalbevio.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalbeVioService extends Service implements LocationListener {

	/**
	 * Started-only service that also serves as its own GPS listener, so location updates go to
	 * onLocationChanged.
	 */
	public static final String TAG = "DalbeVioService";

	private LocationManager locationManager;

	private SocialraysLbsApplication application;

	private Timer reportLocationTimer;

	private TimerTask reportLocationTask;

	private Timer messageTimer;

	private Timer chatTimer;

	/**
	 * Running count of new chat messages since the service was created; the shown code only
	 * increments it, so each notification shows the total so far, not the count from one poll.
	 */
	private int newChats = 0;

	/**
	 * Running count of inserted mail messages, incremented the same way as newChats and never
	 * reset in this class.
	 */
	private int newMessages = 0;

	private HttpGet chatGet;

	/**
	 * Reused across polls; only the chatTimer thread uses it, because each Timer runs its tasks on
	 * one thread of its own.
	 */
	private HttpClient chatClient;

	private HttpGet messageGet;

	/**
	 * Separate from chatClient so the two timer threads never share a client.
	 */
	private HttpClient messageClient;

	private NotificationManager notificationManager;

	private Notification notifyMessage;

	private PendingIntent messagePIntent;

	private Intent messageIntent;

	private Notification notifyChat;

	private PendingIntent chatPIntent;

	private Intent chatIntent;

	/**
	 * Starts true so the first reportLocation call posts without waiting for a GPS update.
	 */
	private boolean locationChanged = true;

	@Override
	public void onCreate() {
		super.onCreate();
		application = (SocialraysLbsApplication) getApplication();

		messageClient = new DefaultHttpClient();
		chatClient = new DefaultHttpClient();

		messageTimer = new Timer();
		chatTimer = new Timer();

		// Mail polling runs in every mode: first at 3 s, then every 36 s (3, 39, 75 s, and so on).
		messageTimer.schedule(getMessagesTask, 3 * 1000, 36 * 1000);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// If the flag matches no case, only mail polling runs; chatTimer gets no task and location
		// stays off.
		switch(SocialraysLbsApplication.serviceFlag){
		case SocialraysLbsApplication.REPORT_LONGCHAT:
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Asks for GPS updates at least 299500 ms apart with no minimum distance; the updates
			// only set locationChanged, and the coordinates themselves are read later in
			// reportLocation.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 299500, 0, this);

			reportLocationTimer = new Timer();
			// A new TimerTask is built here because a TimerTask can be scheduled only once.
			reportLocationTask = new TimerTask() {

				@Override
				public void run() {
					reportLocation();
				}
			};
			// First report after 6 s, then every 480 s, which is 8 minutes.
			reportLocationTimer.schedule(reportLocationTask, 6000, 480 * 1000);

			// Long-chat mode with reporting polls chat every 22 s, starting at 5 s.
			chatTimer.schedule(getChatTask, 5 * 1000, 22 * 1000);
			break;
		case SocialraysLbsApplication.NOREPORT_LONGCHAT:
			chatTimer.schedule(getChatTask, 5 * 1000, 25 * 1000);
			break;
		case SocialraysLbsApplication.NOREPORT_SHORTCHAT:
			// Short-chat modes poll every 8 s: at 5, 13, 21 s, and so on.
			chatTimer.schedule(getChatTask, 5 * 1000, 8 * 1000);
			break;
		case SocialraysLbsApplication.REPORT_SHORTCHAT:
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 299500, 0, this);

			reportLocationTimer = new Timer();
			reportLocationTask = new TimerTask() {

				@Override
				public void run() {
					reportLocation();
				}
			};
			reportLocationTimer.schedule(reportLocationTask, 5000, 480 * 1000);

			chatTimer.schedule(getChatTask, 5 * 1000, 8 * 1000);
			break;
		}

	}

	@Override
	public void onDestroy() {

		// Each task is cancelled and then its timer; purge drops the cancelled tasks from the
		// timer's queue before the reference is released.
		getMessagesTask.cancel();
		getMessagesTask = null;
		messageTimer.cancel();
		messageTimer.purge();
		messageTimer = null;

		// The location updates, timer and task exist only for flags 0 and 3.
		if(reportLocationTimer!= null){
			// locationManager is set together with reportLocationTimer, so a non-null timer means
			// removeUpdates has a manager to call.
			locationManager.removeUpdates(this);
			reportLocationTask.cancel();
			reportLocationTask = null;
			reportLocationTimer.cancel();
			reportLocationTimer.purge();
			reportLocationTimer = null;
		}

		getChatTask.cancel();
		getChatTask = null;
		chatTimer.cancel();
		chatTimer.purge();
		chatTimer = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only marks that a fix arrived; the next reportLocation call picks up the actual position
		// through GeoUtils.
		locationChanged = true;
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Runs on the reportLocationTimer thread. It takes the best last-known location,
	 * reverse-geocodes it, and posts the address as JSON only when a new fix has arrived since the
	 * last attempt. The coordinates sent come from the geocoded Address, not from the Location.
	 */
	private void reportLocation() {
		Location location = GeoUtils.getBestLastGeolocation(application);
		if (location != null) {
			if (locationChanged) // if location changed, report the location
			{
				try {
					Address address = GeoUtils.getAddressByLocation(application, location.getLatitude(), location.getLongitude());

					if (address != null) {
						HttpClient httpclient = new DefaultHttpClient();

						HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/UserResources/report-location?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

						httppost.setHeader("Cookie", application.getCookie());

						httppost.setHeader("Accept", "application/json;charset=utf-8");

						httppost.setHeader("Content-Type", "application/json;charset=utf-8");

						JSONObject json = new JSONObject();
						json.put("latitude", address.getLatitude());
						json.put("longitude", address.getLongitude());

						json.put("address2", address.getSubThoroughfare());
						json.put("country", address.getCountryName());
						json.put("address", address.getThoroughfare());
						json.put("city", address.getLocality());
						json.put("state", address.getAdminArea());
						json.put("zipcode", address.getPostalCode());

						StringEntity se = new StringEntity(json.toString(), "UTF-8");
						httppost.setEntity(se);

						// Execute HTTP Post Request
						httpclient.execute(httppost);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Cleared whenever a location existed, even if geocoding gave null or the post threw,
			// so no retry happens until the next GPS update sets the flag again.
			locationChanged = false;
		}

	}

	/**
	 * Field initializers create both tasks with the service instance, before onCreate schedules
	 * them.
	 */
	private TimerTask getMessagesTask = new TimerTask() {

		@Override
		public void run() {
			getMailMessages();
		}
	};

	private TimerTask getChatTask = new TimerTask() {

		@Override
		public void run() {
			getChatMessages();
		}
	};

	/**
	 * Runs on the chatTimer thread. It fetches unread chats grouped by sender, finds or creates
	 * that sender's Conversation in the shared static list, and appends each message whose guid is
	 * not yet stored. Any IO, JSON or date-parse error ends the poll, but messages already added
	 * stay in place.
	 */
	private void getChatMessages() {
		try {

			String ret = null;

			chatGet = new HttpGet(GlobalData.getFullUrl("/chat-message/inbox?unread=true&" + "JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

			chatGet.setHeader("Cookie", application.getCookie());
			chatGet.setHeader("Accept", "application/json");

			HttpResponse response = chatClient.execute(chatGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}

			// A non-200 response leaves ret null, so that poll does nothing.
			if (ret != null && !ret.equals("null") && ret.length() != 0 && !ret.equals("null") && ret.length() > 0) {
				JSONObject jObject = new JSONObject(ret);

				if (jObject.has("list")) {
					JSONArray array = jObject.getJSONArray("list");

					JSONObject json;

					for (int m = 0; m < array.length(); m++) {

						Conversation c = null;

						json = array.getJSONObject(m);

						if (json.has("userId")) {
							String userId = json.getString("userId");

							// Linear search by userId; a new sender gets a Conversation appended
							// to the static list, where other code can see it.
							for (Conversation conv : SocialraysLbsApplication.conversations) {
								if (conv.getUserId().equals(userId)) {
									c = conv;
									break;
								}
							}

							if (c == null) {
								c = new Conversation();

								c.setUserId(userId);
								c.setUserName(json.getString("userName"));

								SocialraysLbsApplication.conversations.add(c);
							}
						}

						if (json.has("list")) {
							JSONArray listArray = json.getJSONArray("list");

							if (c.getMessages() == null) {
								c.setMessages(new ArrayList<Message>());
							}

							// A message whose guid is already in the conversation is skipped, so
							// an unread message returned by two polls is counted once in c.newMsg
							// and newChats.
							boolean exist = false;

							for (int n = 0; n < listArray.length(); n++) {

								json = listArray.getJSONObject(n);

								exist = false;

								if (json.has("guid")) {
									String guid = json.getString("guid");

									for (Message msg : c.getMessages()) {
										if (msg.getGuid().equals(guid)) {
											exist = true;
											break;
										}

									}

									if (!exist) {
										c.newMsg++;

										newChats++;

										Message msg = new Message();

										msg.setGuid(json.getString("guid"));

										if (json.has("content")) {
											msg.content = json.getString("content");
										}

										if (json.has("picGuid")) {
											msg.picGuid = json.getString("picGuid");
										}

										if (json.has("createTime")) {
											msg.createdTime = Utils.parseISO8601String(json.getString("createTime")).toLocaleString();
										}

										msg.senderName = c.getUserName();

										c.getMessages().add(msg);
									}
								}
							}

						}

					}

					// Short-chat modes broadcast the MESSAGES action; the two long-chat modes
					// raise a notification instead. For example, REPORT_SHORTCHAT with newChats at
					// 2 sends the broadcast.
					if (SocialraysLbsApplication.serviceFlag != SocialraysLbsApplication.REPORT_LONGCHAT && SocialraysLbsApplication.serviceFlag != SocialraysLbsApplication.NOREPORT_LONGCHAT) {
						if(newChats > 0){
							sendBroadcast(new Intent("com.socialrays.intent.action.MESSAGES"));
						}
					} else {
						if (newChats > 0) {
							showChatNotification(newChats);
						}
					}

				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first call builds notification 1 with sound. Later calls reuse it with defaults cleared,
	 * so updates are silent and only the text changes. The text uses the plural resource when the
	 * count is above 1 and formats the count into it.
	 */
	public void showChatNotification(final int messageNumber) {


		if (notifyChat == null) {
			notifyChat = new Notification(R.drawable.message, null, System.currentTimeMillis());
			if (chatIntent == null) {
				chatIntent = new Intent(this, ChatTabHostActivity.class);
				chatIntent.putExtra("openedBy", 3);
			}

			if (chatPIntent == null) {
				chatPIntent = PendingIntent.getActivity(this, 0, chatIntent, 0);
			}

			notifyChat.setLatestEventInfo(this, getResources().getString(R.string.app_name),
					getResources().getString(messageNumber > 1 ? R.string.messages : R.string.message, messageNumber), chatPIntent);

			// Adding flag bits works like OR here only because this branch runs once, while
			// notifyChat is still null.
			notifyChat.flags += Notification.FLAG_AUTO_CANCEL;

			notifyChat.flags += Notification.FLAG_SHOW_LIGHTS;

			notifyChat.flags += Notification.FLAG_ONGOING_EVENT;

			notifyChat.defaults |= Notification.DEFAULT_SOUND;

			notificationManager.notify(1, notifyChat);
		} else {
			notifyChat.defaults = 0;
			notifyChat.setLatestEventInfo(this, getResources().getString(R.string.app_name),
					getResources().getString(messageNumber > 1 ? R.string.messages : R.string.message, messageNumber), chatPIntent);

			notificationManager.notify(1, notifyChat);
		}

	}

	/**
	 * Works the same way under notification id 2, and shows nothing while the count is 0.
	 */
	public void showMessagesNotification(final int messageNumber) {
		if (messageNumber > 0) {
			if (notifyMessage == null) {
				notifyMessage = new Notification(R.drawable.message1, null, System.currentTimeMillis());

				if (messageIntent == null) {
					messageIntent = new Intent(this, MessageTabHostActivity.class);
					messageIntent.putExtra("openedBy", 0);
				}

				if (messagePIntent == null) {
					messagePIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);
				}

				notifyMessage.setLatestEventInfo(this, getResources().getString(R.string.app_name),
						getResources().getString(messageNumber > 1 ? R.string.messages : R.string.message, messageNumber), messagePIntent);

				notifyMessage.flags += Notification.FLAG_AUTO_CANCEL;

				notifyMessage.defaults |= Notification.DEFAULT_SOUND;
				notifyMessage.flags += Notification.FLAG_ONGOING_EVENT;

				notificationManager.notify(2, notifyMessage);

			} else {
				notifyMessage.defaults = 0;
				notifyMessage.setLatestEventInfo(this, getResources().getString(R.string.app_name),
						getResources().getString(messageNumber > 1 ? R.string.messages : R.string.message, messageNumber), messagePIntent);

				notificationManager.notify(2, notifyMessage);
			}
		}
	}

	/**
	 * Runs on the messageTimer thread. Each message with a guid becomes a row inserted with flag 1
	 * and is_read 0. getString throws JSONException if content, title, userName or createTime is
	 * missing, which stops the poll; rows inserted before that point remain.
	 */
	private void getMailMessages() {
		try {

			String ret = null;

			messageGet = new HttpGet(GlobalData.getFullUrl("/mail-message/inbox?unread=true&mark=true&" + "JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

			messageGet.setHeader("Cookie", application.getCookie());
			messageGet.setHeader("Accept", "application/json");

			HttpResponse response = messageClient.execute(messageGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}

			if (ret != null && !ret.equals("null") && ret.length() != 0) {
				JSONObject jObject = new JSONObject(ret);

				if (jObject.has("onlineNumber")) {
					SocialraysLbsApplication.onlineNumber = Integer.parseInt(jObject.getString("onlineNumber"));
					// Adds one of the first four entries of selection, chosen at random, so
					// selection must have at least four elements.
					SocialraysLbsApplication.onlineNumber += SocialraysLbsApplication.selection[new Random().nextInt(4)];
				}

				if (jObject.has("list")) {
					JSONArray array = jObject.getJSONArray("list");

					JSONObject json;

					for (int m = 0; m < array.length(); m++) {

						json = array.getJSONObject(m);

						if (json.has("userId")) {
							String senderId = json.getString("userId");
							String sender = json.getString("userName");

							if (json.has("list")) {
								JSONArray listArray = json.getJSONArray("list");

								for (int n = 0; n < listArray.length(); n++) {
									json = listArray.getJSONObject(n);

									if (json.has("guid")) {
										ContentValues values = new ContentValues();

										values.put("content", json.getString("content"));
										values.put("title", json.getString("title"));
										// The sender id, the current user id and the guid must be
										// numeric strings, because they are stored as longs.
										values.put("sender_id", Long.parseLong(senderId));
										values.put("sender", sender);
										values.put("receipt_id", Long.parseLong(application.getCurrentUserId()));
										values.put("guid", Long.parseLong(json.getString("guid")));
										values.put("receipt", application.getUserName());
										values.put("flag", 1);
										values.put("is_read", 0);
										// Stored as epoch milliseconds from the parsed date,
										// unlike chat, which keeps a locale-formatted string.
										values.put("create_time", Utils.parseISO8601String(json.getString("createTime")).getTime());

										getContentResolver().insert(com.dalbevio.provider.Message.MessageModel.CONTENT_URI, values);

										newMessages++;
									}
								}
							}
						}
					}
					// Called on every poll that returns a list, with the running total.
					showMessagesNotification(newMessages);
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (JSONException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
