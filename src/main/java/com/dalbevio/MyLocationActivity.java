/*
 * Lets the user choose whether their location comes from the device (the GPS option) or from a
 * typed address, and saves that choice. Saving runs SaveSettingTask off the UI thread. The GPS
 * path clears the stored manual-address preferences, while the manual path geocodes the text,
 * posts it to the report-location endpoint and stores it. The "inputAddress" preference is the
 * shared state that marks manual mode: onResume reads it to restore the form, and the task checks
 * it to decide whether to broadcast a service restart. The result is shown as a toast chosen from
 * errorType.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.utils.GeoUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class MyLocationActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	private TextView vGroupName;
	private ImageView myGroups;
	private RadioGroup myLocation;
	private RadioButton getByGps, input;
	private EditText address;
	private Button saveButton, cancelButton;
	private AsyncTask<Void, Void, Boolean> saveSettingTask;
	private SocialraysLbsApplication application;
	/**
	 * Created lazily by showProgressDialog and reused for every later save.
	 */
	private ProgressDialog mProgressDialog;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_location_setting);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		vGroupName = (TextView) findViewById(R.id.group_name);
		myGroups = (ImageView) findViewById(R.id.home);
		saveButton = (Button) findViewById(R.id.save);
		cancelButton = (Button) findViewById(R.id.cancel);

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only manual mode needs a non-blank address; the GPS option saves even with an
				// empty field.
				if (input.isChecked()) {
					if (address.getText().toString().trim().length() == 0) {
						Toast.makeText(MyLocationActivity.this,
								getString(R.string.prompt_input_address), Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				// Each click builds a fresh SaveSettingTask, so its errorType starts at zero for
				// every save.
				saveSettingTask = new SaveSettingTask().execute();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(address.getWindowToken(), 0);

			}
		});
		// Cancel and the home image both go to HomeActivity and finish this screen, leaving every
		// preference untouched.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyLocationActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		myGroups.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(MyLocationActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			}
		});
		vGroupName.setText(getString(R.string.title_my_location));
		getByGps = (RadioButton) findViewById(R.id.getByGps);
		input = (RadioButton) findViewById(R.id.input);
		address = (EditText) findViewById(R.id.myAddress);
		myLocation = (RadioGroup) findViewById(R.id.my_location);
		myLocation.setOnCheckedChangeListener(this);
		application = (SocialraysLbsApplication) getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored "inputAddress" means manual mode was last saved, so the form reopens on that
		// option with the text filled in; otherwise the layout's default selection stays.
		String manualAddress = prefs.getString("inputAddress", null);
		if (manualAddress != null) {
			getByGps.setChecked(false);
			input.setChecked(true);
			address.setText(manualAddress);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.input) {
			address.setVisibility(View.VISIBLE);
		} else {
			address.setText(null);
			address.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs one save. errorType records a soft failure (1 no device location, 2 typed address not
	 * found, 3 reverse lookup gave no address or no locality) while the task still returns true;
	 * false is returned only when the manual-mode request throws.
	 */
	private class SaveSettingTask extends AsyncTask<Void, Void, Boolean> {
		int errorType;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Inside this branch the local Address named address hides the EditText field of the
			// same name.
			if (getByGps.isChecked()) {
				Location location = GeoUtils
						.getBestLastGeolocation(MyLocationActivity.this);
				if (location != null) {

					Address address = GeoUtils.getAddressByLocation(
							application, location.getLatitude(),
							location.getLongitude());
					// A missing address or locality only sets errorType 3; the preferences are
					// still cleared below, so GPS mode is saved anyway.
					if (address == null) {
						errorType = 3;
					} else {
						if (address.getLocality() == null) {
							errorType = 3;
						}
					}
					// Manual mode was active before this save, so the service flag is changed and
					// the restart action is broadcast; a repeated GPS save skips this.
					if (prefs.getString("inputAddress", null) != null) {
						SocialraysLbsApplication.serviceFlag = SocialraysLbsApplication.REPORT_LONGCHAT;
						sendBroadcast(new Intent(
								"com.socialrays.intent.action.RESTART_SERVICE"));
					}
					// Removing all three keys is what switches back to GPS mode, since onResume
					// and the manual branch both test inputAddress.
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("inputAddress");
					editor.remove("manualAddress");
					editor.remove("latLong");
					editor.commit();
				} else {
					errorType = 1;
				}

			} else {
				Address myAddress = GeoUtils.getAddressByLocationName(
						MyLocationActivity.this, address.getText().toString());
				if (myAddress != null) {

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							GlobalData
									.getFullUrl("/UserResources/report-location?JSESSIONID="
											+ SocialraysLbsApplication.getSessionId()));

					try {
						httppost.setHeader("Cookie",
								application.getCookie());
						httppost.setHeader("Accept",
								"application/json;charset=utf-8");
						httppost.setHeader("Content-Type",
								"application/json;charset=utf-8");
						JSONObject json = new JSONObject();
						json.put("latitude", myAddress.getLatitude());
						json.put("longitude", myAddress.getLongitude());
						json.put("address2", myAddress.getSubThoroughfare());
						json.put("country", myAddress.getCountryName());
						json.put("address", myAddress.getThoroughfare());
						json.put("city", myAddress.getLocality());
						json.put("state", myAddress.getAdminArea());
						json.put("zipcode", myAddress.getPostalCode());
						StringEntity se = new StringEntity(json.toString(),
								HTTP.UTF_8);
						httppost.setEntity(se);
						// The reply is neither read nor checked; any execution that does not throw
						// counts as success.
						httpclient.execute(httppost);
						// Mirrors the GPS branch: the broadcast fires only when switching from GPS
						// to manual, not when a manual address is edited.
						if (prefs.getString("inputAddress", null) == null) {
							SocialraysLbsApplication.serviceFlag = SocialraysLbsApplication.NOREPORT_LONGCHAT;
							sendBroadcast(new Intent(
									"com.socialrays.intent.action.RESTART_SERVICE"));
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("inputAddress", address.getText().toString());
						editor.putString("manualAddress", GeoUtils.getRealAddress(myAddress));
						// Stored as latitude/longitude text; for example, 45.5 and -73.6 give
						// "45.5/-73.6".
						editor.putString("latLong", new StringBuilder().append(myAddress.getLatitude()).append("/")
								.append(myAddress.getLongitude()).toString());
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					} finally {
						httpclient.getConnectionManager().shutdown(); // releases the unread reply's connection
					}

				} else {
					// The typed text geocoded to nothing, so nothing is sent or stored.
					errorType = 2;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			dismissProgressDialog();

			if (isSuccess) {
				if (errorType == 1) {
					Toast.makeText(MyLocationActivity.this,
							getString(R.string.get_location_fail),
							Toast.LENGTH_LONG).show();
				} else if (errorType == 2) {
					Toast.makeText(MyLocationActivity.this,
							getString(R.string.manual_address_fail),
							Toast.LENGTH_LONG).show();
				} else if (errorType == 3) {
					Toast.makeText(MyLocationActivity.this,
							getString(R.string.reverse_address_fail),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(MyLocationActivity.this,
							getString(R.string.set_location_success),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MyLocationActivity.this,
						getString(R.string.set_location_fail),
						Toast.LENGTH_LONG).show();

			}

		}

		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}

	}

	/**
	 * The dialog is cancelable with no cancel listener, so Back closes it but the task keeps
	 * running and still shows its toast.
	 */
	private ProgressDialog showProgressDialog() {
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

	/**
	 * Assumes showProgressDialog already ran; an IllegalArgumentException from dismiss is
	 * swallowed so the result toast still appears.
	 */
	private void dismissProgressDialog() {
		try {
			mProgressDialog.dismiss();
		} catch (IllegalArgumentException ie) {
		}
	}
}
