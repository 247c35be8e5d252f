/*
 * Shows the users passed in the launching intent as markers on a map. A background task resolves
 * each user's city to coordinates, drops users who still have no latitude, and tracks the bounding
 * box of the rest. Back on the UI thread it centres the map on the middle of that box and starts
 * OverlayTask. OverlayTask replaces any earlier SitesOverlay with one built from the remaining
 * users, then zooms to its span. Tapping a marker fills one shared PopupPanel with that user's
 * details and attaches it to the map's parent.
 */
package com.dalbevio.groups.activity;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.groups.entity.User;
import com.dalbevio.utils.GeoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MembersMapActivity extends MapActivity {
	private SocialraysLbsApplication application;
	private MapController mMapController;
	private MapView mapView;
	Drawable drawable;
	private ArrayList<User> users;

	List<Overlay> mapOverlays;

	private static final String TAG = "MembersMapActivity";

	/**
	 * The overlay currently on the map, or null before the first OverlayTask finishes.
	 */
	private SitesOverlay sites = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (SocialraysLbsApplication) this.getApplication();
		setContentView(R.layout.members_map);

		this.getWindow().setBackgroundDrawable(null);

		// Without the 'users' list there is nothing to plot, so the activity closes itself.
		if (!getIntent().getExtras().containsKey("users")) {
			Log.e(TAG, "MembersMapActivity requires intent extra 'User'.");
			finish();
			return;
		}
		// This list is pruned in the background task, so SitesOverlay later sees only users that
		// have a latitude.
		users = getIntent().getExtras().getParcelableArrayList("users");

		mapView = (MapView) findViewById(R.id.map);
		mapView.requestFocus();
		mapView.setBuiltInZoomControls(true);
		mMapController = mapView.getController();

		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.green_dot);

		// The city lookups wait on the network, so the users are located off the UI thread and the
		// map is centred once they are done.
		new AsyncTask<Void, Void, Void>() {
			// Bounding box of the located users.
			double minLongitude = 9999.0;
			// minLongitude starts at 9999.0 as a "nothing seen yet" marker, and the first located
			// user seeds all four bounds.
			double maxLongitude = 0;
			double maxLatitude = 0;
			double minLatitude = 0;

			@Override
			protected Void doInBackground(Void... unused) {
				for (Iterator<User> iterator = users.iterator(); iterator.hasNext();) {
					User user = iterator.next();
					// A successful city lookup overwrites the user's coordinates; if the lookup
					// fails, any coordinates the user already had are kept.
					if (user.city != null && !user.city.trim().equals("")) {
						Address addr = GeoUtils.getAddressByLocationName(MembersMapActivity.this, user.city);
						if (addr != null) {
							user.latitude = String.valueOf(addr.getLatitude());
							user.longitude = String.valueOf(addr.getLongitude());
						}
					}
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the loop is still walking the list.
					if (user.getLatitude() == null || user.getLatitude().trim().equals("")) {
						iterator.remove();
						continue;
					}
					if (minLongitude == 9999.0) {
						minLongitude = Double.parseDouble(user.getLongitude());
						maxLongitude = Double.parseDouble(user.getLongitude());
						maxLatitude = Double.parseDouble(user.getLatitude());
						minLatitude = Double.parseDouble(user.getLatitude());
					}

					double tmpLong = Double.parseDouble(user.getLongitude());
					double tmpLat = Double.parseDouble(user.getLatitude());

					// For example, users at latitudes 45 and 47 leave minLatitude at 45 and
					// maxLatitude at 47.
					if (maxLatitude < tmpLat) {
						maxLatitude = tmpLat;
					} else if (minLatitude > tmpLat) {
						minLatitude = tmpLat;
					}

					if (maxLongitude < tmpLong) {
						maxLongitude = tmpLong;
					} else if (minLongitude > tmpLong) {
						minLongitude = tmpLong;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				if (users.size() == 0) {
					Toast.makeText(MembersMapActivity.this,
							getString(R.string.no_location_info), Toast.LENGTH_SHORT)
							.show();
					// with no one located there is no centre to move to
					return;
				}

				// Building the overlay also zooms to its span, while the lines below pan to the
				// box centre.
				new OverlayTask().execute();

				// Zoom to location with 'MapController.animateTo()'

				double latitude = minLatitude + (maxLatitude - minLatitude) / 2;
				double longitude = minLongitude + (maxLongitude - minLongitude) / 2;
				mMapController.animateTo(GeoUtils.doubleLocationToGeoPoint(latitude,
						longitude));
			}
		}.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;

		// S and Z are consumed here and return true; every other key goes to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_S:
			mapView.setSatellite(!mapView.isSatellite());
			break;

		case KeyEvent.KEYCODE_Z:
			mapView.displayZoomControls(true);
			break;

		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}

		return (retVal);
	}

	/*
	 * Builds the members overlay in the background and adds it to the map.
	 */
	class OverlayTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {

			// Runs on the UI thread, so the old overlay leaves the map before a new one is built.
			if (sites != null) {
				mapView.getOverlays().remove(sites);
				mapView.invalidate();
				sites = null;
			}
		}

		@Override
		public Void doInBackground(Void... unused) {
			sites = new SitesOverlay();

			return (null);
		}

		@Override
		public void onPostExecute(Void unused) {
			mapView.getOverlays().add(sites);
			// The spans are in microdegrees and come from the items that populate() registered.
			mMapController.zoomToSpan(sites.getLatSpanE6(), sites.getLonSpanE6());
			mapView.invalidate();
		}
	}

	/*
	 * Extension of ItemizedOverlay that draws pushpins and overrides touch
	 * events to display a popup.
	 */

	private class SitesOverlay extends ItemizedOverlay<CustomItem> {

		private List<CustomItem> items = new ArrayList<CustomItem>();
		private PopupPanel panel = new PopupPanel(R.layout.popup);

		public SitesOverlay() {
			// No default marker is given, because each CustomItem returns its own drawable.
			super(null);

			for (User user : users) {

				// GeoPoint takes integer microdegrees, so a latitude of 45.5 becomes 45500000.
				GeoPoint point = new GeoPoint((int) (Double.parseDouble(user
						.getLatitude()) * 1E6),
						(int) (Double.parseDouble(user.getLongitude()) * 1E6));

				CustomItem overlayItem = null;
				// The signed-in user gets the blue marker and everyone else gets green.
				if (!user.getId().equals(application.getCurrentUserId())) {
					overlayItem = new CustomItem(point, user.getLoginName(),
							user.getAddress(), getMarker(R.drawable.green_dot),
							user);
				} else {
					overlayItem = new CustomItem(point, user.getLoginName(),
							user.getAddress(),
							getMarker(R.drawable.blue_marker), user);
				}

				items.add(overlayItem);
			}

			// populate() has to run after items is filled, because it reads size() and
			// createItem() to build the overlay's item list.
			populate();
		}

		@Override
		protected CustomItem createItem(int i) {

			return (items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Always passes false, so no shadow pass is drawn.
			super.draw(canvas, mapView, false);
		}

		@Override
		protected boolean onTap(int i) {
			CustomItem item = createItem(i);

			GeoPoint pt = item.getPoint();
			Point pos = mapView.getProjection().toPixels(pt, null);

			View view = panel.getView();

			((TextView) view.findViewById(R.id.userName)).setText(item.user
					.getLoginName());

			((TextView) view.findViewById(R.id.lastSeen)).setText(item.user
					.getLastSeen());

			((TextView) view.findViewById(R.id.address)).setText(item.user
					.getAddress());


			// A marker in the lower half (e.g. height 800, y 500, and 1000 > 800) puts the popup
			// at the top; otherwise it goes at the bottom.
			panel.show(pos.y*2 > mapView.getHeight());

			return true;
		}

		public int size() {
			return items.size();
		}

		private Drawable getMarker(int resource) {
			Drawable marker = MembersMapActivity.this.getResources()
					.getDrawable(resource);

			// The bounds are set to the drawable's natural size, and boundCenter then moves them
			// so the image is centred on the point.
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());

			boundCenter(marker);

			return (marker);
		}
	}

	// Class that creates a custom item from an OverlayItem
	class CustomItem extends OverlayItem {
		User user;
		Drawable marker = null;

		CustomItem(GeoPoint pt, String name, String snippet, Drawable marker,
				User user) {
			super(pt, name, snippet);
			this.user = user;
			this.marker = marker;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			Drawable result = marker;
			// Applies the focused or pressed state bits to this item's drawable before the overlay
			// draws it.
			setState(result, stateBitset);
			return result;
		}
	}

	class PopupPanel {
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			ViewGroup parent = (ViewGroup) mapView.getParent();
			// The parent is passed only for layout params; the view is attached later in show().
			popup = getLayoutInflater().inflate(layout, parent, false);

			popup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hide();
				}
			});
		}

		View getView() {
			return (popup);
		}

		/**
		 * alignTop chooses the top edge with a 20px margin, or the bottom edge with a 60px margin.
		 */
		void show(boolean alignTop) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			if (alignTop) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.setMargins(0, 20, 0, 0);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}

			// Detaches the popup first, because addView throws if the view already has a parent.
			hide();

			ViewGroup parent = (ViewGroup) mapView.getParent();
			parent.addView(popup, lp);
			isVisible = true;
		}

		void hide() {
			// isVisible makes sure removeView is called only while the popup is attached.
			if (isVisible) {
				isVisible = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}
		}
	}

	/**
	 * MapActivity requires this; no route is shown on this map.
	 */
	protected boolean isRouteDisplayed() {
		return (false);
	}

}
