/*
 * Shows one member's profile, taken from the "user" intent extra, and picks the editable
 * my_profile layout when that id equals the signed-in user's id. onCreate wires the cell clicks
 * and then starts a ProfileTask. The task fetches the profile JSON and then the photo on a
 * background thread, and fills the views on the UI thread. The loaded User is kept in a field, and
 * until it arrives most click handlers do nothing. For the own profile, the loaded fields are
 * copied into the application's shared user, and onResume reloads once after EditProfileActivity
 * raises changedProfile.
 */
package com.dalbevio.groups.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.EditProfileActivity;
import com.dalbevio.GlobalData;
import com.dalbevio.HomeActivity;
import com.dalbevio.R;
import com.dalbevio.ShowImageActivity;
import com.dalbevio.TodayActivity;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.User;
import com.dalbevio.places.UserPlaceRankListActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's profile; the current user's own profile uses layout my_profile and can be edited.
 */
public class ProfileActivity extends Activity {

	private SocialraysLbsApplication application;
	private String userId;
	/**
	 * True only when the extra is present and equals SocialraysLbsApplication.userId; it picks the
	 * layout and whether the edit cell, the yes/no fields and the shared-user copy are used.
	 */
	private boolean myProfile;
	/**
	 * Null until the first ProfileTask succeeds; the coins, friends and edit handlers and the
	 * onResume reload all test it before acting.
	 */
	private User user;
	/**
	 * The bitmap now on photoView, which this activity recycles when it replaces it or is
	 * destroyed.
	 */
	private Bitmap photo;
	private ImageView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SocialraysLbsApplication) getApplication();

		userId = getIntent().getStringExtra("user");
		// A null extra gives false, so no profile is treated as the user's own.
		myProfile = userId != null && userId.equals(SocialraysLbsApplication.userId);

		setContentView(myProfile ? R.layout.my_profile : R.layout.profile);

		photoView = (ImageView) findViewById(R.id.ProfileImage);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileActivity.this, ShowImageActivity.class);
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("userId", userId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				i.putExtra("inputJson", jObject.toString());
				startActivity(i);
			}
		});

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ProfileActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});

		initCell(R.id.ProfileCoins, R.drawable.coins48x48, R.string.total_coins);
		findViewById(R.id.ProfileCoins).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores taps until the profile has loaded, because the intent needs
				// user.loginName.
				if (user == null) {
					return;
				}
				Intent intent = new Intent(ProfileActivity.this, TodayActivity.class);
				intent.putExtra("username", user.loginName);
				intent.putExtra("guid", userId);
				startActivity(intent);
			}
		});

		initCell(R.id.friends, R.drawable.friends, R.string.friends);
		findViewById(R.id.friends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (user == null) {
					return;
				}
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("userId", userId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(ProfileActivity.this, FriendsActivity.class);
				intent.putExtra("inputJson", jObject.toString());
				intent.putExtra("username", user.loginName);
				startActivity(intent);
			}
		});

		initCell(R.id.ProfileTotalCheckin, R.drawable.report_48x48, R.string.profile_report);
		findViewById(R.id.ProfileTotalCheckin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProfileActivity.this, UserPlaceRankListActivity.class);
				intent.putExtra("guid", userId);
				startActivity(intent);
			}
		});

		if (myProfile) {
			initCell(R.id.editProfile, R.drawable.edittable, R.string.edit_profile);
			findViewById(R.id.editProfile).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (user == null) {
						return;
					}
					Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
					startActivity(intent);
				}
			});
		}

		// The first load starts right away; later loads come only from onResume.
		new ProfileTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// EditProfileActivity raises the flag after a successful save.
		if (myProfile && user != null && SocialraysLbsApplication.changedProfile) {
			// Clearing the flag before reloading means one save leads to exactly one reload; the
			// user != null test skips it while the first load has not yet succeeded.
			SocialraysLbsApplication.changedProfile = false;
			new ProfileTask().execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checking isRecycled avoids recycling the same bitmap twice, since onPostExecute may
		// already have recycled an older one.
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
		}
	}

	/**
	 * A profile_cell included under cellId: icon and label.
	 */
	private void initCell(int cellId, int iconId, int labelId) {
		// The cell's child views are looked up inside the included cell, because every
		// profile_cell uses the same ids home_icon and home_icon_text.
		View cell = findViewById(cellId);
		((ImageView) cell.findViewById(R.id.home_icon)).setImageResource(iconId);
		((TextView) cell.findViewById(R.id.home_icon_text)).setText(getString(labelId));
	}

	/**
	 * Throws a ClassCastException or NullPointerException if id is not a TextView in the current
	 * layout.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * Called from doInBackground, off the UI thread. It returns a User only on HTTP 200 with a
	 * parsable body; any other status or a caught exception returns null. A body that lacks guid,
	 * username or name makes getString throw JSONException, which also gives null.
	 */
	private User requestProfile() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/profile?user-id="
					+ userId + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");

			HttpResponse response = httpclient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject jObject = new JSONObject(ret);

				User u = new User();
				u.mId = jObject.getString("guid");
				u.userName = jObject.getString("username");
				u.loginName = jObject.getString("name");
				// The optional fields stay null when their key is missing or set to JSON null.
				if (!jObject.isNull("email")) {
					u.mEmail = jObject.getString("email");
				}
				if (!jObject.isNull("birthday")) {
					u.birthday = jObject.getString("birthday");
				}
				if (!jObject.isNull("gender")) {
					u.gender = jObject.getString("gender");
				}
				if (!jObject.isNull("selfDesc")) {
					u.selfDesc = jObject.getString("selfDesc");
				}
				if (!jObject.isNull("address")) {
					u.address = jObject.getString("address");
				}
				// Unlike the fields above, points is read whenever the key is present, even when
				// its value is null.
				if (jObject.has("points")) {
					u.points = jObject.getString("points");
				}
				// optBoolean gives false when the key is missing.
				u.datingable = jObject.optBoolean("datingable");
				u.emailable = jObject.optBoolean("emailable");
				return u;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Also runs off the UI thread. It returns null on a non-200 status or an I/O error, and also
	 * when BitmapFactory cannot decode the body.
	 */
	private Bitmap requestPhoto() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/photo" + "?user-id="
				+ userId + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		httpGet.setHeader("Cookie", application.getCookie());
		try {
			HttpResponse resp = httpClient.execute(httpGet);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = resp.getEntity().getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Must run on the UI thread, and only after user is set.
	 */
	private void showProfile() {
		setText(R.id.group_name, user.loginName);
		setText(R.id.ProfileName, user.loginName);
		setText(R.id.ProfileLogin, user.userName);
		String age = null;
		// Only the first four characters, the year, count, so a birthday starting with year Y
		// shows the current year minus Y whatever the month and day.
		if (user.birthday != null && user.birthday.length() >= 4) {
			age = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)
					- Integer.parseInt(user.birthday.substring(0, 4)));
		}
		// When no age can be derived, null is passed and the field shows empty text.
		setText(R.id.ProfileAge, age);
		String gender = null;
		// Any value other than exactly "Male" or "Female", including null, leaves the gender field
		// empty.
		if ("Male".equals(user.gender)) {
			gender = getString(R.string.male);
		} else if ("Female".equals(user.gender)) {
			gender = getString(R.string.female);
		}
		setText(R.id.ProfileGender, gender);
		setText(R.id.ProfileEmail, user.mEmail);
		setText(R.id.selfDesc, user.selfDesc);
		((TextView) findViewById(R.id.ProfileCoins).findViewById(R.id.summary)).setText(user.points);

		// These views are looked up only on the own profile, so the profile layout does not need
		// to contain them.
		if (myProfile) {
			setText(R.id.emailable, getString(user.emailable ? R.string.common_yes : R.string.common_no));
			setText(R.id.datingable, getString(user.datingable ? R.string.common_yes : R.string.common_no));
		}
	}

	/**
	 * Loads the profile and then the photo in doInBackground. It shows a progress dialog from
	 * onPreExecute until onPostExecute, where it either shows a server-error toast or stores and
	 * shows the result.
	 */
	private class ProfileTask extends AsyncTask<Void, Void, User> {
		/**
		 * Each task builds its own dialog, so a reload from onResume shows a fresh one.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ProfileActivity.this);
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
		 */
		private Bitmap newPhoto;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected User doInBackground(Void... params) {
			User u = requestProfile();
			// The photo is not requested at all when the profile fails.
			if (u != null) {
				newPhoto = requestPhoto();
			}
			return u;
		}

		@Override
		protected void onPostExecute(User result) {
			// The dialog may already be gone, for example if the window was closed while loading.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result == null) {
				Toast.makeText(ProfileActivity.this, getString(R.string.server_no_respond),
						Toast.LENGTH_LONG).show();
				return;
			}
			// From here on the click guards let taps through.
			user = result;
			// Only these fields are copied, so the shared user keeps its own points and address.
			if (myProfile) {
				// EditProfileActivity edits the shared user object.
				SocialraysLbsApplication.user.userName = user.userName;
				SocialraysLbsApplication.user.loginName = user.loginName;
				SocialraysLbsApplication.user.mEmail = user.mEmail;
				SocialraysLbsApplication.user.gender = user.gender;
				SocialraysLbsApplication.user.birthday = user.birthday;
				SocialraysLbsApplication.user.selfDesc = user.selfDesc;
				SocialraysLbsApplication.user.datingable = user.datingable;
				SocialraysLbsApplication.user.emailable = user.emailable;
			}
			// When the photo fails, the old bitmap stays on screen; otherwise it is recycled only
			// after it has been replaced as the field's value.
			if (newPhoto != null) {
				if (photo != null && !photo.isRecycled()) {
					photo.recycle();
				}
				photo = newPhoto;
				photoView.setImageBitmap(photo);
			}
			showProfile();
		}
	}
}
