/*
 * Shows one user's profile photo full screen and, for admin users, lets them replace that photo on
 * the server. A background task reads the launching Intent: it gets a user id from either an
 * "inputJson" extra or an "id" extra, loads the cached file if it exists, and otherwise downloads
 * the photo through downloadPhoto and caches it when storage is writable. The task writes the
 * userId and photo fields, which replacePhoto, deleteLocalPhoto and onDestroy read later. A
 * successful ReplaceTask swaps in a placeholder image and deletes the cached file, so the next
 * load downloads the photo again.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowImageActivity extends Activity {
	private Button bt = null;
	/**
	 * Stays null until the loading task sets it, so a replace started before loading finishes
	 * builds its URL and cache file name from null.
	 */
	private String userId = null;
	/**
	 * Only created for admin users; ReplaceTask dereferences it, which is fine because its button
	 * is shown only on that same branch.
	 */
	private ProgressDialog dialog = null;

	private static final String TAG = "showImageActivity";
	private static final String NOMEDIA = ".nomedia";

	private File mCurrentPhotoFile;
	private ImageView profileImage;
	private SocialraysLbsApplication application;
	/**
	 * Written on the background thread by the loading task, then recycled in onDestroy.
	 */
	private Bitmap photo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_image);

		application = (SocialraysLbsApplication) getApplication();
		profileImage = (ImageView) this.findViewById(R.id.ProfileImage);
		// The replace button stays in its layout state for everyone else; only users whose admin
		// value is greater than 0 see it and get a click handler.
		if (SocialraysLbsApplication.user != null
				&& SocialraysLbsApplication.user.admin > 0) {
			dialog = new ProgressDialog(this);
			bt = (Button) this.findViewById(R.id.replace);
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ReplaceTask().execute();
				}
			});
		}

		final Intent myIntent = getIntent();
		// the photo is read or downloaded away from the UI thread and shown when ready
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// When both extras are present, "inputJson" wins and the "id" extra is ignored.
				if (myIntent.hasExtra("inputJson")) {
					try {
						JSONObject jObject = new JSONObject(
								myIntent.getStringExtra("inputJson"));

						if (jObject.has("userId")) {
							userId = jObject.getString("userId");

							boolean mExternalStorageAvailable = false;
							boolean mExternalStorageWriteable = false;
							String state = Environment.getExternalStorageState();

							// Maps the storage state to two flags: mounted means read and write,
							// read-only mounted means read only, and any other state means
							// neither, which forces a plain download with no caching.
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								// We can read and write the media
								mExternalStorageAvailable = mExternalStorageWriteable = true;
							} else if (Environment.MEDIA_MOUNTED_READ_ONLY
									.equals(state)) {
								// We can only read the media
								mExternalStorageAvailable = true;
								mExternalStorageWriteable = false;
							} else {
								// Something else is wrong. It may be one of many other
								// states, but all we need to know is we can neither
								// read nor write
								mExternalStorageAvailable = mExternalStorageWriteable = false;
							}
							if (mExternalStorageAvailable) {
								// createDirectory also makes the .nomedia marker and reports
								// failure with unchecked exceptions, which the catch blocks below
								// do not handle.
								if (!SocialraysLbsApplication.PHOTO_DIR.exists()) {
									createDirectory(SocialraysLbsApplication.PHOTO_DIR);
								}
								// The cache name is derived from the id, so userId "42" maps to
								// PHOTO_DIR/42.jpg, the same file deleteLocalPhoto removes.
								mCurrentPhotoFile = new File(SocialraysLbsApplication.PHOTO_DIR, userId + ".jpg");
								if (mCurrentPhotoFile.exists()) {
									// read from local
									FileInputStream fs = new FileInputStream(
											mCurrentPhotoFile);
									// decodeStream returns null for data it cannot decode; photo
									// then stays null and onPostExecute leaves the image view
									// unchanged.
									photo = BitmapFactory.decodeStream(fs);
									fs.close();
								} else {
									// download photo from server
									InputStream is = downloadPhoto(userId);
									if (is != null) {
										photo = BitmapFactory.decodeStream(is);
										// The photo is saved by re-encoding the decoded bitmap as
										// JPEG at quality 80, not by copying the downloaded bytes,
										// and only when storage is writable and decoding
										// succeeded.
										if (mExternalStorageWriteable && photo != null) {
											FileOutputStream fos = new FileOutputStream(
													mCurrentPhotoFile.getPath());
											photo.compress(Bitmap.CompressFormat.JPEG, 80,
													fos);
											fos.close();
										}
									}
								}
							} else {
								// download photo from server
								InputStream is = downloadPhoto(userId);
								if (is != null)
									photo = BitmapFactory.decodeStream(is);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (myIntent.hasExtra("id")) {
					try {
						userId = myIntent.getStringExtra("id");
						if (userId != null) {
							boolean mExternalStorageAvailable = false;
							boolean mExternalStorageWriteable = false;
							String state = Environment.getExternalStorageState();

							if (Environment.MEDIA_MOUNTED.equals(state)) {
								// We can read and write the media
								mExternalStorageAvailable = mExternalStorageWriteable = true;
							} else if (Environment.MEDIA_MOUNTED_READ_ONLY
									.equals(state)) {
								// We can only read the media
								mExternalStorageAvailable = true;
								mExternalStorageWriteable = false;
							} else {
								// Something else is wrong. It may be one of many other
								// states, but all we need to know is we can neither
								// read nor write
								mExternalStorageAvailable = mExternalStorageWriteable = false;
							}
							if (mExternalStorageAvailable) {
								if (!SocialraysLbsApplication.PHOTO_DIR.exists()) {
									createDirectory(SocialraysLbsApplication.PHOTO_DIR);
								}
								// here the id is used directly as the file path
								mCurrentPhotoFile = new File(userId);
								if (mCurrentPhotoFile.exists()) {
									// read from local
									BitmapFactory.Options options = new BitmapFactory.Options();
									// A 16 KB scratch buffer for the decoder, used instead of the
									// default one.
									options.inTempStorage = new byte[16 * 1024];
									photo = BitmapFactory.decodeFile(userId, options);
								} else {
									// download photo from server
									InputStream is = downloadPhoto(userId);
									if (is != null) {
										photo = BitmapFactory.decodeStream(is);
										// A downloaded photo is written only when the id path
										// resolves inside PHOTO_DIR; otherwise it is shown but not
										// saved.
										if (mExternalStorageWriteable && photo != null
												&& isInPhotoDir(mCurrentPhotoFile)) {
											FileOutputStream fos = new FileOutputStream(
													mCurrentPhotoFile.getPath());
											photo.compress(Bitmap.CompressFormat.JPEG, 80,
													fos);
											fos.close();
											is.close();
										}
									}
								}
							} else {
								// download photo from server
								InputStream is = downloadPhoto(userId);
								if (is != null) {
									photo = BitmapFactory.decodeStream(is);
									is.close();
								}
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Returns the shared field, so onDestroy can recycle the same bitmap that
				// onPostExecute displays.
				return photo;
			}

			@Override
			protected void onPostExecute(Bitmap photo) {
				if (photo != null)
					profileImage.setImageBitmap(photo);
			}
		}.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println(" - onDestroy() - ");
	    // The isRecycled guard prevents a second recycle of the same bitmap; a photo still null
	    // because loading failed or has not finished is skipped.
	    if ( photo != null && !photo.isRecycled() )
	    {
	    	photo.recycle();
	    	System.out.println(" - photo.recycle() - ");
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
			if (dialog.isShowing())
				dialog.dismiss();
			// replacePhoto returns a primitive, so unboxing here never sees null.
			if (isSuccess) {
				profileImage.setImageResource(R.drawable.no_picture96x96);
				Toast.makeText(ShowImageActivity.this,
						"Replaced and forbidden successfully", Toast.LENGTH_SHORT).show();
				// Deleting the cached copy means a later visit downloads the photo from the server
				// again instead of showing the old file.
				deleteLocalPhoto();
			} else {
				Toast.makeText(ShowImageActivity.this,
						"Failed to replace and forbid", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends a GET with the session id both in the query string and as a Cookie header. The result
	 * is true only for HTTP 200 with a body containing the substring "success"; any other status
	 * or any exception gives false.
	 */
	private boolean replacePhoto() {
		boolean ret = false;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/replacePhoto" + "?JSESSIONID="
        				+ SocialraysLbsApplication.getSessionId()
    					+ "&userId=" + userId));
		try {
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");

			HttpResponse response = httpclient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity(),
						HTTP.UTF_8);
				if(result
						.indexOf("success") > -1)
					return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			e.getMessage();
		}
		// ret is never reassigned, so reaching this line always means failure.
		return ret;
	}

	private void deleteLocalPhoto() {
		File cachedPhoto = new File(SocialraysLbsApplication.PHOTO_DIR, userId + ".jpg");
		if (cachedPhoto.exists())
			cachedPhoto.delete();
	}

	/**
	 * Returns the response body stream for HTTP 200 and null for other statuses or exceptions; the
	 * caller decodes the stream and owns it.
	 */
	private InputStream downloadPhoto(String userId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/photo" + "?user-id="
				+ userId + "&JSESSIONID="
				+ SocialraysLbsApplication.getSessionId()));
		httpGet.setHeader("Cookie", application.getCookie());

		try {
			HttpResponse resp = httpClient.execute(httpGet);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return resp.getEntity().getContent();
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isInPhotoDir(File file) throws IOException {
		String base = SocialraysLbsApplication.PHOTO_DIR.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/sd/photos2/a.jpg" from matching the
		// base "/sd/photos"; only "/sd/photos/..." matches.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Creates the directory if needed, then the empty .nomedia marker inside it, and throws if
	 * either one still does not exist afterwards.
	 */
	private static final void createDirectory(final File storageDirectory) {
		if (!storageDirectory.exists()) {
			Log.d(TAG, "Trying to create storageDirectory: "
					+ storageDirectory.mkdirs());
			File tmp = storageDirectory.getParentFile();
			tmp = tmp.getParentFile();
		}
		File nomediaFile = new File(storageDirectory, NOMEDIA);
		if (!nomediaFile.exists()) {
			try {
				Log.d(TAG,
						"Created file: " + nomediaFile + " "
								+ nomediaFile.createNewFile());
			} catch (IOException e) {
				Log.d(TAG, "Unable to create .nomedia file for some reason.", e);
				throw new IllegalStateException(
						"Unable to create nomedia file.");
			}
		}

		// Final check covers a mkdirs that returned false and left no directory, which the earlier
		// steps only log.
		if (!storageDirectory.isDirectory() || !nomediaFile.exists()) {
			throw new RuntimeException(
					"Unable to create storage directory and nomedia file.");
		}
	}
}
