/*
 * Lists restaurants within a chosen radius of the device's last known location, and opens a detail
 * screen for the tapped row. Each load runs in a LoadTask. The task detaches the list adapter,
 * then fetches and parses rows on a background thread into the static DATA array. When it finishes
 * it reattaches ItemAdaptor, which reads DATA and sampleImage to draw the rows. Tapping the
 * distance label picks a new radius from MileSteps and starts a fresh load, and tapping a row
 * copies that Item's fields into an Intent for BizDetailsActivity; location updates are requested
 * from the application in onStart and released in onStop.
 */
package com.dalbevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalbevio.application.SocialraysLbsApplication;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantListActivity extends Activity {
	
	private static String TAG = "RestaurantList";
	/**
	 * The loading thread replaces this array, and the adapter and click listener index into it. It
	 * starts empty, so the list shows nothing before the first load finishes.
	 */
	static Item[] DATA = new Item[0];
	private BaseAdapter dataAdaptor;
	private AsyncTask<Void, Void, Void> loadTask;
	/**
	 * Static so that the static ItemAdaptor can inflate rows. It is set in onCreate, before any
	 * row is drawn.
	 */
	static LayoutInflater inflater;
	private SocialraysLbsApplication application;
	private LocationManager lm;
	/**
	 * Index into MileSteps for the first radius: index 2 gives "0.5", which is shown as "0.5
	 * Miles".
	 */
	final static int InitRangeIndex = 2;
	final static String UNIT = "Miles";
	static String[] MileSteps = { "0.1", "0.2", "0.5", "1", "2", "3", "4", "5",
			"10", "20", "30", "40", "50" };

	/**
	 * Current index into MileSteps. The dialog's which value maps straight to it, because
	 * createMilesSelection keeps the same order and length.
	 */
	static int CurrentMileStepIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restaurant_list);
		application = (SocialraysLbsApplication) getApplication();
		inflater = LayoutInflater.from(this);

		CurrentMileStepIndex = InitRangeIndex;
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Loads in a task; the list gets its adapter once the fetched rows are in.
		loadTask = new LoadTask().execute();

		ListView v = (ListView) findViewById(R.id.RestaurantListView);
		dataAdaptor = new ItemAdaptor();
		
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes DATA directly. This holds because the adapter's count is
				// DATA.length.
				Item item = DATA[position];
				SRLog.i(TAG, String.format("View details, position:%d," +
						" address:%s, lat:%f, lng:%f," +
						"englishName:%s,name:%s,", position, item.address,
						item.lat, item.lng, item.englishName, item.name));
				
				Intent intent = new Intent(RestaurantListActivity.this,
						BizDetailsActivity.class);
				intent.putExtra("com.socialrays.android.id", DATA[position].id);
				// lat and lng stay null when the server sent no latitude, so the detail screen may
				// receive no coordinates.
				intent.putExtra("com.socialrays.android.latitude", DATA[position].lat);
				intent.putExtra("com.socialrays.android.longitude", DATA[position].lng);
				intent.putExtra("com.socialrays.android.name", DATA[position].name);
				intent.putExtra("com.socialrays.android.englishName", 
						DATA[position].englishName);
				intent.putExtra("com.socialrays.android.phone", DATA[position].phone);
				intent.putExtra("com.socialrays.android.address", DATA[position].address);
				intent.putExtra("com.socialrays.android.rating", DATA[position].rating);
				intent.putExtra("com.socialrays.android.reviewcount", DATA[position].ratingCount);
				intent.putExtra("com.socialrays.android.distance", DATA[position].distance);
				// The category is fixed here and is not taken from the server reply.
				intent.putExtra("com.socialrays.android.category", "Restaurant");
				
				startActivity(intent);
			}

		});
		
		TextView distance = (TextView) findViewById(R.id.DistanceText);
		distance.setText(MileSteps[InitRangeIndex] + " " + UNIT);
		// The span covers the whole label, from 0 to its length, so the label is styled as a link;
		// the tap itself is handled by the click listener below.
		Spannable str = (Spannable)distance.getText();
		str.setSpan(new URLSpan(""), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		distance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(RestaurantListActivity.this)
						.setTitle(R.string.DistanceSelectTitle)
						.setItems(createMilesSelection(MileSteps),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										distanceChanged(which);
									}
								}).show();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterLocationUpdate in onStop, so updates run only while the screen is
		// visible; loadData reads the provider's last known fix.
		application.requestLocationUpdate();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		application.unregisterLocationUpdate();
	}

	/**
	 * Applies a new radius: updates the label, then refetches in a task that redraws the list.
	 */
	protected void distanceChanged(int which) {
		TextView distance = (TextView) findViewById(R.id.DistanceText);
		
		// which comes from a dialog list built from MileSteps, so it is always a valid index here.
		CurrentMileStepIndex = which;
		distance.setText(MileSteps[CurrentMileStepIndex] + " " + UNIT);
		Spannable str = (Spannable)distance.getText();
		str.setSpan(new URLSpan(""), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		loadTask = new LoadTask().execute();
	}

	/**
	 * Runs loadData off the UI thread. The list has no adapter while DATA is replaced, and only
	 * the latest task gives it back.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			((ListView) findViewById(R.id.RestaurantListView)).setAdapter(null);
		}

		@Override
		protected Void doInBackground(Void... params) {
			loadData(RestaurantListActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void empty) {
			if (loadTask == this) {
				((ListView) findViewById(R.id.RestaurantListView)).setAdapter(dataAdaptor);
			}
		}
	}

	/**
	 * Turns each step into its label, e.g. "2" becomes "2 Miles", keeping the same order so a
	 * chosen index is also a MileSteps index.
	 */
	private String[] createMilesSelection(String[] mileStep) {
		String[] selection = new String[mileStep.length];
		for (int i = 0; i < mileStep.length; i++) {
			selection[i] = mileStep[i] + " " + UNIT;
		}
		return selection;
	}

	/**
	 * One parsed row. lat and lng are boxed so that null can mark a restaurant sent without
	 * coordinates; phone and englishName stay null when absent.
	 */
	static class Item {
		String name;
		float rating; 
		int ratingCount;
		String address;
		String phone;
		Double lat = null;
		Double lng = null;
		String flavor;
		float distance;
		int id;
		String englishName;

		public Item(int id, String menuitemNames, float rating, int ratingCount,
				String address, String flavors, float distance) {
			this.id = id;
			this.name = menuitemNames;
			this.rating = rating;
			this.ratingCount = ratingCount;
			this.address = address;
			this.flavor = flavors;
			this.distance = distance;
		}
	}

	/**
	 * Runs on the background thread. With no last known fix it yields an empty list. Otherwise it
	 * fetches with the current radius and turns a null result (a non-200 status) into an empty
	 * array.
	 */
	private void loadData(Context context) {
		Location loc = 
				lm.getLastKnownLocation(application.getBestLocationProvider());
		if (loc == null) {
			DATA = new Item[0];
			SRLog.i(TAG, "No location found!");
		} else {
			DATA = loadRestaurants(String.valueOf(loc.getLatitude()), 
					String.valueOf(loc.getLongitude()), getSearchDistance());
			if (DATA == null) {
				DATA = new Item[0];
			}
			
			// Decoded here, before the task's onPostExecute attaches the adapter, so rows inflated
			// afterwards get the image.
			sampleImage = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.dishdash);
		}
	}

	private String getSearchDistance() {
		return MileSteps[CurrentMileStepIndex];
	}

	/**
	 * Builds a GET URL from the coordinates, the radius string and the session id, then parses the
	 * "restaurants" array into one Item per entry. It returns null when the status is not 200, and
	 * an empty array when the array is empty or on any caught exception. For example, lat 40.1,
	 * lng -75.2 and radius "0.5" put latitude=40.1&longitude=-75.2&radius=0.5 into the query.
	 */
	private Item[] loadRestaurants(String latitude, String longitude, 
			String radius) {
		SRLog.i(TAG, String.format("Fetching restaurant list, " +
				"lat:%s, lng:%s,radius:%s", latitude, longitude, radius));
		Item[] result = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(GlobalData.getFullUrl("/restaurant/search-by-location?latitude="
				+ latitude + "&longitude=" + longitude + "&radius=" + radius 
				+ "&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));

		httpGet.setHeader("Accept", "application/json;charset=utf-8");
		httpGet.setHeader("Content-Type", "application/json;charset=utf-8");

		try {

			// Execute the method.
			HttpResponse response = httpclient.execute(httpGet);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String rspStr = EntityUtils.toString(response.getEntity());
				System.out.println(rspStr);
				SRLog.d(TAG, "----------------------\n" + rspStr);
	
				JSONObject jObject = new JSONObject(rspStr);
				// A missing key makes getJSONArray throw JSONException, which the catch below
				// turns into an empty list.
				JSONArray menuitemArray = jObject.getJSONArray("restaurants");
				
				if (menuitemArray == null || menuitemArray.length() == 0) {
					result = new Item[0];
				} else {
					result = new Item[menuitemArray.length()];
					SRLog.d(TAG, "#Restaurant:" + result.length);
					for (int i = 0; i < menuitemArray.length(); i++) {
						JSONObject menuitem = menuitemArray.getJSONObject(i);
						
						// Rating and distance arrive as strings and are parsed with Float.valueOf.
						// Text that is not a number (or null) throws NumberFormatException, which
						// yields an empty list. The review count and flavor come from
						// getReviewCount and getFlavor, not from the response.
						result[i] = new Item(menuitem.getInt("id"),
								menuitem.getString("name"),
								Float.valueOf(menuitem.getString("ratingGeneral")),
								getReviewCount(),
								menuitem.getString("address"),
								getFlavor(),
								Float.valueOf(menuitem.getString("distanceString")));
						
						// Only "latitude" is tested. "longtitude" is then read with getDouble,
						// which throws JSONException if it is absent and so empties the whole
						// list.
						if (menuitem.has("latitude")) {
							result[i].lat = menuitem.getDouble("latitude");
							result[i].lng = menuitem.getDouble("longtitude");
						} else {
							SRLog.i(TAG, "No lat/lng returned");
						}
						
						if (menuitem.has("phone")) {
							result[i].phone = menuitem.getString("phone");
						}
						if (menuitem.has("englishName")) {
							result[i].englishName = menuitem.getString("englishName");
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			// The try wraps the whole loop, so one malformed entry discards every row already
			// parsed and the list comes back empty.
			Log.i(TAG, "Failed when fetch restaurant list:" + e.getMessage());
			result = new Item[0];
		} catch (IOException e) {
			Log.i(TAG, "Failed when fetch restaurant list:" + e.getMessage());
			result = new Item[0];
		} catch (JSONException e) {
			Log.i(TAG, "Failed when fetch restaurant list:" + e.getMessage());
			result = new Item[0];
		} catch (NumberFormatException e) {
			Log.i(TAG, "Failed when fetch restaurant list:" + e.getMessage());
			result = new Item[0];
		}

		return result;
	}

	/**
	 * Fixed value, shown as "100 reviews" on every row.
	 */
	private int getReviewCount() {
		return 100;
	}

	/**
	 * Fixed value, shown as the flavor on every row.
	 */
	private String getFlavor() {
		return "Hunan";
	}

	/**
	 * Set by loadData on the loading thread and read by getView. It stays null until a load with a
	 * location has run.
	 */
	static Bitmap sampleImage;

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView name;
		RatingBar rating;
		TextView ratingCount;
		TextView address;
		TextView flavor;
		TextView distance;
	}

	static class ItemAdaptor extends BaseAdapter {

		@Override
		public int getCount() {
			return DATA.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the Item; callers read DATA themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			// A null convertView means there is no row to recycle. A new row is inflated, its
			// children are looked up once, and its image is set; a recycled row already carries
			// all of these.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) view
						.findViewById(R.id.RestaurantName);
				holder.rating = (RatingBar) view
						.findViewById(R.id.RestaurantRatingBar);
				holder.ratingCount = (TextView) view
						.findViewById(R.id.RestaurantReviewsCount);
				holder.address = (TextView) view
						.findViewById(R.id.RestaurantAddress);
				holder.flavor = (TextView) view
						.findViewById(R.id.RestaurantFlavor);
				holder.distance = (TextView) view
						.findViewById(R.id.RestaurantDistance);

				ImageView image = (ImageView) view
						.findViewById(R.id.RestaurantImage);
				image.setImageBitmap(sampleImage);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			Item item = DATA[position];
			// Rows are numbered from 1: position 0 shows as "1. " followed by the name.
			holder.name.setText((position + 1) + ". " + item.name);
			holder.rating.setRating(item.rating);
			holder.ratingCount.setText(item.ratingCount + " reviews");
			holder.address.setText(item.address);
			holder.flavor.setText(item.flavor);
			// Shown with two decimals, e.g. a distance of 0.5 shows as "0.50 mi".
			holder.distance.setText(String.format("%.2f mi", item.distance));

			return view;
		}

	}

}
