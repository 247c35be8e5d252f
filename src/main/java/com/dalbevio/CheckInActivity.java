/*
 * Lets the user pick a search radius, then starts ListRestaurantsActivity with the current
 * latitude, longitude and chosen radius as string extras, and finishes. The spinner entries come
 * from RestaurantListActivity.MileSteps, and the incoming "Mile" extra preselects the matching
 * step. Location updates are requested through the application from onStart until onStop.
 * getLatLng reads the provider's last known fix both for the position shown on screen and for the
 * outgoing request.
 */
package com.dalbevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbevio.activities.ListRestaurantsActivity;
import com.dalbevio.application.SocialraysLbsApplication;

/**
 * Restaurant check-in: picks a radius around the current position and lists the restaurants in
 * it (ListRestaurantsActivity, which comes back here with the "Mile" it used).
 */
public class CheckInActivity extends Activity {

	/**
	 * ListRestaurantsActivity's own default radius.
	 */
	private static final String DEFAULT_MILE = "1";

	private SocialraysLbsApplication application;
	private LocationManager lm;
	private Spinner distance;
	private TextView location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		application = (SocialraysLbsApplication) getApplication();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		location = (TextView) findViewById(R.id.location);
		distance = (Spinner) findViewById(R.id.distance);

		// the radius steps of RestaurantListActivity
		String[] items = new String[RestaurantListActivity.MileSteps.length];
		// Each label is the step value plus the unit, e.g. step "1" becomes "1 " + UNIT, so
		// spinner position i maps back to MileSteps[i].
		for (int i = 0; i < items.length; i++) {
			items[i] = RestaurantListActivity.MileSteps[i] + " " + RestaurantListActivity.UNIT;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		distance.setAdapter(adapter);

		String mile = getIntent().getStringExtra("Mile");
		// A value that matches no step leaves the spinner on its first entry, the Spinner default.
		if (mile == null || "".equals(mile)) {
			mile = DEFAULT_MILE;
		}
		for (int i = 0; i < RestaurantListActivity.MileSteps.length; i++) {
			if (RestaurantListActivity.MileSteps[i].equals(mile)) {
				distance.setSelection(i);
				break;
			}
		}

		Button checkIn = (Button) findViewById(R.id.Button01);
		checkIn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The position is read again at click time, so it can differ from the one onStart
				// displayed.
				double[] latLng = getLatLng();
				Intent intent = new Intent();
				intent.setClass(CheckInActivity.this, ListRestaurantsActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("Lat", String.valueOf(latLng[0]));
				mBundle.putString("Long", String.valueOf(latLng[1]));
				mBundle.putString("Mile",
						RestaurantListActivity.MileSteps[distance.getSelectedItemPosition()]);
				intent.putExtras(mBundle);
				startActivity(intent);
				// This screen is finished after starting the list, so it is not left on the back
				// stack.
				CheckInActivity.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterLocationUpdate in onStop, so updates run only while the screen is
		// visible.
		application.requestLocationUpdate();
		double[] latLng = getLatLng();
		// Shown as "lat, long", which is the fallback position when there is no fix.
		location.setText(latLng[0] + ", " + latLng[1]);
	}

	@Override
	protected void onStop() {
		super.onStop();
		application.unregisterLocationUpdate();
	}

	/**
	 * The last known fix, or PlaceActivity's fixed default position when there is none.
	 */
	private double[] getLatLng() {
		Location loc = null;
		// With no best provider known, the last known location is never queried and the fallback
		// is used.
		if (application.getBestLocationProvider() != null) {
			loc = lm.getLastKnownLocation(application.getBestLocationProvider());
		}
		if (loc == null) {
			return new double[] { 37.422006, -122.084095 };
		}
		return new double[] { loc.getLatitude(), loc.getLongitude() };
	}
}
