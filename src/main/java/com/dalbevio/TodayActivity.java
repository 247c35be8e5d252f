/*
 * Shows the user's name, today's date and the list of activities the server reports since local
 * midnight, with a total of coins earned. onCreate fills the header from intent extras and starts
 * GetActivityTask, which shows a progress dialog, runs requestActivities on a background thread,
 * then builds the list on the UI thread. requestActivities writes the activities and coins fields,
 * and the task reads them only after the background step has returned.
 */
package com.dalbevio;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevio.application.SocialraysLbsApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show the today's activities
 * 
 */
public class TodayActivity extends ListActivity {

	private TextView userName;
	private TextView date;
	private TextView summary;
	private SocialraysLbsApplication application;
	/**
	 * Rows for the list; stays null until a reply with a "list" array is parsed.
	 */
	private String[] activities;
	/**
	 * Sum of the "points" of every parsed entry; shown in the summary only when above zero.
	 */
	private int coins = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_activities);

		userName = (TextView) findViewById(R.id.userName);
		date = (TextView) findViewById(R.id.date);
		summary = (TextView) findViewById(R.id.summary);

		Date dateNow = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		application = (SocialraysLbsApplication) getApplication();

		// The "username" extra is formatted into the userName string resource.
		userName.setText(getString(R.string.userName, getIntent().getStringExtra("username")));
		date.setText(getString(R.string.date, dateFormat.format(dateNow)));

		// ask server about activities of the current day
		new GetActivityTask().execute();
	}

	private boolean requestActivities() {
		try {
			// Truncates the current local time to midnight, e.g. a call at 14:35 gives today's
			// 00:00:00.000 in epoch milliseconds, sent as "since".
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			long since = cal.getTimeInMillis();
			HttpClient httpclient = new DefaultHttpClient();
			// The user id comes from the "guid" intent extra, and the session id travels both in
			// the query and, through the Cookie header, from the application.
			HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/UserResources/my-activities?since=" + since
					+ "&user-id=" + getIntent().getStringExtra("guid") + "&JSESSIONID="
					+ SocialraysLbsApplication.getSessionId()));
			httpGet.setHeader("Cookie", application.getCookie());
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-Type", "application/json");

			HttpResponse response = httpclient.execute(httpGet);
			// Any status other than 200 skips parsing and leaves activities null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String ret = EntityUtils.toString(response.getEntity(), "UTF-8");

				if (!ret.equals("null") && ret != null) {
					JSONObject jObject = new JSONObject(ret);
					if (jObject.has("list")) {
						JSONArray array = jObject.getJSONArray("list");
						StringBuffer temp = new StringBuffer();
						int points;
						for (int i = 0; i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							// "points" arrives as a string; a non-numeric value throws, and the
							// catch below absorbs it.
							points = Integer.parseInt(item.getString("points"));
							coins += points;
							temp.append(item.getString("activity")).append(": +").append(points)
									.append(getString(R.string.coins));
						}
						// Drops the last character of the joined text and splits the rest at each
						// ';'. With an empty "list", substring(0, -1) throws, so activities stays
						// null and the no_activity row is shown.
						activities = temp.substring(0, temp.length() - 1).split(";");
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every path, including failures, ends by returning true.
		return true;
	}

	private class GetActivityTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created with the activity as context, so it is bound to this screen.
		 */
		private final ProgressDialog dialog = new ProgressDialog(TodayActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return requestActivities();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// A null or empty result is replaced by a single no_activity row, so the adapter
			// always has at least one entry.
			if (result) {
				if (activities != null) {
					if (activities.length == 0) {
						activities = new String[] { getString(R.string.no_activity) };
					}
				} else {
					activities = new String[] { getString(R.string.no_activity) };
				}
				setListAdapter(new ArrayAdapter<String>(TodayActivity.this, R.layout.list_item_1,
						activities));
				if (coins > 0) {
					summary.setText(getString(R.string.earned_coins) + coins);
				}
			} else {
				Toast.makeText(TodayActivity.this, getString(R.string.get_activity_fail),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
