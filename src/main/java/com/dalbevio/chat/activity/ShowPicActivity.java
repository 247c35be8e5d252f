/*
 * Shows one picture sent in a chat and lets the user remove it. onCreate reads chat_id, userId and
 * pic_id from the intent. If storage is writable and the picture is cached in the application's
 * picture directory, it decodes the file directly; otherwise it starts MembersTask, which
 * downloads the picture, caches it when it can and records its path in the chat content provider.
 * The replace button runs ReplaceTask, which calls replacePhoto on a background thread and then
 * updates the screen.
 */
package com.dalbevio.chat.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.Conversation;
import com.dalbevio.groups.entity.Message;
import com.dalbevio.provider.Chat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shows a full-screen photo picture. Has code to hack in support at the moment
 * for fetching image data from the network.
 */

public class ShowPicActivity extends Activity {
	// Photo attributes
	private Button replaceButton = null;
	/**
	 * Guid of the chat message. It is matched against the provider's guid column and against
	 * Message.guid.
	 */
	private String chatId = null;
	/**
	 * Picture guid. It names the cached file, is sent as picGuid and is matched against the
	 * pic_guid column.
	 */
	private String picId = null;
	/**
	 * Sent as userId when asking the server to replace the picture.
	 */
	private String sender = null;
	private ProgressDialog dialog = null;
	/**
	 * Decoded picture, either from cache on the UI thread or from the network in MembersTask;
	 * onDestroy recycles it.
	 */
	private Bitmap photo = null;
	private ImageView picView = null;
	private TextView prompt = null;
	private LinearLayout progress = null;
	private AsyncTask<Void, Void, Boolean> membersTask;
	private ProgressBar mEmptyProgress;
	private TextView mEmptyText;
	private SocialraysLbsApplication application;

	private static final String TAG = "showImageActivity";
	private static final String NOMEDIA = ".nomedia";

	/**
	 * Set only when pic_id is present, and reset to null when the path resolves outside PIC_DIR.
	 */
	private File mCurrentPhotoFile;
	/**
	 * Writable implies available. Only writability decides whether the cache is read and whether a
	 * download is written.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_pic);
		mEmptyProgress = (ProgressBar) findViewById(R.id.emptyProgress);
		mEmptyText = (TextView) findViewById(R.id.emptyText);
		progress = (LinearLayout) findViewById(R.id.progress);
		application = (SocialraysLbsApplication) this.getApplication();
		picView = (ImageView) findViewById(R.id.pic);
		prompt = (TextView) findViewById(R.id.desc);
		dialog = new ProgressDialog(this);
		replaceButton = (Button) findViewById(R.id.replace);
		replaceButton.setVisibility(View.VISIBLE);
		replaceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ReplaceTask().execute();
			}
		});
		Intent myIntent = getIntent();
		if (myIntent.hasExtra("chat_id")) {
			chatId = myIntent.getStringExtra("chat_id");
			sender = myIntent.getStringExtra("userId");
			picId = myIntent.getStringExtra("pic_id");
			// Without chat_id or pic_id no load starts and photo stays null.
			if (picId != null) {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// We can read and write the media
					mExternalStorageAvailable = mExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					mExternalStorageAvailable = true;
					mExternalStorageWriteable = false;
				} else {
					// Something else is wrong. It may be one of many other
					// states, but all we need to know is we can neither read
					// nor write
					mExternalStorageAvailable = mExternalStorageWriteable = false;
				}

				// picId comes from the intent, so the containment check rejects a name such as
				// ../x that would resolve outside PIC_DIR. On rejection onCreate returns before
				// any load and before the display below.
				mCurrentPhotoFile = new File(SocialraysLbsApplication.PIC_DIR, picId+".jpg");
				if (!isInDirectory(SocialraysLbsApplication.PIC_DIR, mCurrentPhotoFile)) {
					mCurrentPhotoFile = null;
					return;
				}

				// A read-only or unmounted card is handled like a cache miss: the picture is
				// downloaded but not written.
				if (mExternalStorageWriteable) {
					// The directory and its .nomedia marker are created before a download writes
					// into it; createDirectory throws if it cannot create them.
					if (!SocialraysLbsApplication.PIC_DIR.exists()) {
						createDirectory(SocialraysLbsApplication.PIC_DIR);
					}
					if (mCurrentPhotoFile.exists()) {
						// Load bitmap from cache
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inTempStorage = new byte[16 * 1024];
						photo = BitmapFactory.decodeFile(
								mCurrentPhotoFile.getPath(), options);
					}
					else{
						membersTask = new MembersTask().execute();
					}
				} else {
					membersTask = new MembersTask().execute();
				}
			}
		}
		// Only the cache path sets photo by this point; after a download, MembersTask shows the
		// picture instead.
		if (photo != null) {
			progress.setVisibility(View.GONE);
			picView.setVisibility(View.VISIBLE);
			picView.setImageBitmap(photo);
			prompt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's pixel memory once the screen is gone, so a screen that is only paused
		// still draws it. The isRecycled check keeps it from being recycled twice.
		if ((photo != null) && !photo.isRecycled()) {
			photo.recycle();
		}
	}

	/**
	 * Runs on ReplaceTask's background thread. With a cached file it works locally and returns
	 * true without contacting the server: it deletes the file, the provider rows whose pic_guid is
	 * picId, and the first message whose guid is chatId in the conversation at
	 * ChatTabHostActivity.position. Without a cached file it sends replacePhoto for sender; only
	 * HTTP 200 with a body containing the text success gives true.
	 */
	private boolean replacePhoto() {
		if (mCurrentPhotoFile != null && mCurrentPhotoFile.exists()) {
			 mCurrentPhotoFile.delete();
			 String where = " pic_guid = ?";
			 getContentResolver().delete(Chat.ChatModel.CONTENT_URI, where, new String[] { picId });
			 Conversation conversation = SocialraysLbsApplication.conversations
						.get(ChatTabHostActivity.position);
				List<Message> messages = conversation.getMessages();
				for(Message message : messages){
					if(message.guid!=null && message.guid.equals(chatId)){
						// The break right after remove is needed: continuing the for-each over the
						// changed list could throw ConcurrentModificationException.
						messages.remove(message);
						break;
					}					
				}
			return true;
		} else {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/replacePhoto"
					+ "?" + "JSESSIONID="
					+ SocialraysLbsApplication.getSessionId()
					+ "&userId=" + sender));
			try {
				httpGet.setHeader("Cookie", application.getCookie());
				httpGet.setHeader("Accept", "application/json");
				httpGet.setHeader("Content-Type", "application/json");
				HttpResponse response = httpclient.execute(httpGet);
				String strJson;
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strJson = EntityUtils.toString(response.getEntity(),
							org.apache.http.protocol.HTTP.UTF_8);
				} else {
					return false;
				}
				// Success is judged by a plain substring search of the body rather than by parsing
				// JSON.
				int index = strJson.indexOf("success");
				if (index > -1) {
					return true;
				} else {
					return false;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				e.getMessage();
			}

		}

		return false;
	}

	/**
	 * Removes chatId.jpg from PHOTO_DIR, a different directory and key than the picture cache,
	 * after the same containment check.
	 */
	private void deleteLocalPhoto() {
		File cachedPhoto = new File(SocialraysLbsApplication.PHOTO_DIR, chatId+".jpg");
		if(isInDirectory(SocialraysLbsApplication.PHOTO_DIR, cachedPhoto) && cachedPhoto.exists())
		{
			cachedPhoto.delete();
		}
	}

	/**
	 * Runs on MembersTask's background thread. Returns true once a 200 response has a body stream,
	 * even if that stream doesn't decode. The JPEG is written at quality 100 only when storage is
	 * writable and decoding worked. A network error or a failed file write returns false.
	 */
	private boolean downloadPhoto(String picId) {
		// Download the picture and cache it when external storage is writable
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/getTradedPhoto"
				+ "?picGuid="
				+ picId
				+ "&"
				+ "JSESSIONID="
				+ SocialraysLbsApplication.getSessionId()));
		httpGet.setHeader("Cookie", application.getCookie());
		try {
			HttpResponse resp = httpClient.execute(httpGet);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = resp.getEntity().getContent();
				if (is != null) {
					// decodeStream gives null for data that isn't an image, which is why
					// onPostExecute checks photo as well as the result.
					photo = BitmapFactory.decodeStream(is);
					if (mExternalStorageWriteable && photo != null) {
						FileOutputStream fos = new FileOutputStream(
								mCurrentPhotoFile.getPath());
						// The cached file is the decoded bitmap re-encoded, not the downloaded
						// bytes.
						photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						is.close();
						fos.close();
					}
					return true;
				}				
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		}

		return false;
	}

	/**
	 * Canonical paths resolve .. and symbolic links, so with dir /a/pics the file /a/pics/../x.jpg
	 * becomes /a/x.jpg and fails. The trailing separator stops a sibling such as /a/pics2 from
	 * passing. Any I/O error counts as outside.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Makes sure that the directory which holds the images exists.
	 */
	private static final void createDirectory(File storageDirectory) {
		// mkdirs runs inside the log call, so the directory is created while its result is logged.
		if (!storageDirectory.exists()) {
			Log.d(TAG, "Trying to create storageDirectory: "
					+ storageDirectory.mkdirs());

			File tmp = storageDirectory.getParentFile();
			tmp.getParentFile();
		}

		// Even if the storage directory exists, it may not have the .nomedia
		// file, so we always attempt to create it.
		File nomediaFile = new File(storageDirectory, NOMEDIA);
		// An I/O failure here becomes IllegalStateException, which onCreate does not catch.
		if (!nomediaFile.exists()) {
			try {
				Log.d(TAG, "Created file: " + nomediaFile + " "
						+ nomediaFile.createNewFile());
			} catch (IOException e) {
				Log.d(TAG, "Unable to create .nomedia file for some reason.", e);
				throw new IllegalStateException("Unable to create nomedia file.");
			}
		}

		// If we can't create the dir, though, we have a pretty big issue.
		if (!storageDirectory.isDirectory() || !nomediaFile.exists()) {
			throw new RuntimeException(
					"Unable to create storage directory and nomedia file.");
		}
	}

	/**
	 * Shows the spinner and loading text while a download runs.
	 */
	public void setLoadingView() {
		mEmptyProgress.setVisibility(View.VISIBLE);
		mEmptyProgress.bringToFront();
		mEmptyText.setText(R.string.loading);
	}

	/**
	 * Downloads the picture, then on the UI thread shows it and stores its cache path in the
	 * provider.
	 */
	private class MembersTask extends AsyncTask<Void, Void, Boolean> {
		protected void onPreExecute() {
			setLoadingView();

		}

		protected Boolean doInBackground(Void... params) {
			return downloadPhoto(picId);
		}

		protected void onPostExecute(Boolean isSuccess) {
			// The spinner and progress view are hidden whatever the outcome; on failure the
			// picture view is not made visible.
			mEmptyProgress.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			if (isSuccess && photo != null) {
				picView.setVisibility(View.VISIBLE);
				picView.setImageBitmap(photo);
				prompt.setVisibility(View.VISIBLE);

				// Sets pic_path to the cache path on the provider row whose guid is chatId.
				ContentValues values = new ContentValues();
				values.put("pic_path",
						mCurrentPhotoFile.getPath());
				String[] whereArgs = { chatId };
				getContentResolver().update(Chat.ChatModel.CONTENT_URI, values,
						"guid=?", whereArgs);

			}
		}

		protected void onCancelled() {

		}
	}

	private class ReplaceTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.replacing));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			return replacePhoto();
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			// The isShowing check avoids dismissing a dialog that is already gone.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (isSuccess) {
				// On success the picture is replaced by a placeholder and the caption hidden; the
				// screen stays open.
				picView.setImageResource(R.drawable.no_picture96x96);
				Toast.makeText(ShowPicActivity.this,
						getString(R.string.del_prompt), Toast.LENGTH_SHORT)
						.show();
				prompt.setVisibility(View.GONE);
			} else {
				Toast.makeText(ShowPicActivity.this,
						getString(R.string.del_failed_prompt),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
