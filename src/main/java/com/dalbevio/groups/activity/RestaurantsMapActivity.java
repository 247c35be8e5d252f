/*
 * Locates a list of users from their city names, centres a map on the middle of their bounding box
 * and plots them with the restaurants a server reports as nearest that midpoint. onCreate starts a
 * background task that geocodes each user and tracks the extreme latitudes and longitudes. When it
 * finishes, UserOverlayTask builds the user markers and zooms to them. Meanwhile RestaurantsTask
 * fetches restaurants into the shared restaurants field and, if any arrived, hands off to
 * OverlayTask to draw them. Each overlay task removes the previous overlay before adding a new
 * one, and each overlay owns a popup panel shown when one of its markers is tapped.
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
import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;
import com.dalbevio.beans.RestaurantDetail;
import com.dalbevio.groups.entity.User;
import com.dalbevio.utils.GeoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows 1 or more users and the restaurants nearest to them on a map. The only
 * required intent extra is "users" (a parcelable list of {@link User}). Center
 * point of map and zoom level are determined automatically.
 */
public class RestaurantsMapActivity extends MapActivity {
	private static final String TAG = "RestaurantsMapActivity";
	
	/**
	 * Supplies the Cookie header for the restaurant request and the current user id that picks
	 * each user's marker colour.
	 */
	private SocialraysLbsApplication application;
	private MapView mapView;
	private MapController mMapController;
	List<Overlay> mapOverlays;
	
	// current overlays, removed before being rebuilt
    private SitesOverlay sites = null;
    private UsersOverlay userOverlay = null;
	
	/**
	 * Filled from the intent; the geocoding task removes users it cannot locate, so afterwards
	 * every remaining entry has a latitude, which the users overlay parses.
	 */
	private ArrayList<User> users;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		application = (SocialraysLbsApplication) getApplication();
		setContentView(R.layout.members_map);
		// no window background behind the map
        getWindow().setBackgroundDrawable(null);
		
		// Without the users extra the activity logs and finishes at once, showing nothing.
		if (getIntent().getExtras().containsKey("users")) {
			users = getIntent().getExtras().getParcelableArrayList("users");
			
			mapView = (MapView) findViewById(R.id.map);  
			mapView.requestFocus();  
			mapView.setBuiltInZoomControls(true);
			mMapController = mapView.getController();
			mapOverlays = mapView.getOverlays();
			
			// The city lookups wait on the network, so the users are located off the UI thread and
			// the map is centred once they are done.
			new AsyncTask<Void, Void, Void>() {
				// find the bounds of all located users to get the midpoint coordinate
				double mostLeftX = 9999;
				double mostRightX = 0;
				double hignestY = 0;
				double lowestY = 0;

				@Override
				protected Void doInBackground(Void... unused) {
					Iterator<User> it = users.iterator();
					while (it.hasNext()) {				
						User user = it.next();
						// fill lat/long
						if ((user.city != null) && (!user.city.trim().equals(""))) {
							// A lookup that returns null leaves whatever latitude and longitude
							// the user already carried, so a user with stored coordinates can
							// still be placed.
							Address address = GeoUtils.getAddressByLocationName(RestaurantsMapActivity.this, user.city);
							if (address != null) {
								user.latitude = String.valueOf(address.getLatitude());
								user.longitude = String.valueOf(address.getLongitude());
							}
						}
				
						// Only the latitude is checked; removing through the iterator keeps the
						// loop from failing with a ConcurrentModificationException.
						if ((user.getLatitude() == null) || (user.getLatitude().trim().equals(""))) {
							// drop users that cannot be located
							it.remove();
							continue;
						}
							
						// 9999 is out of range for any longitude, so it marks that no user has
						// been located yet; the first located user seeds all four limits, e.g. a
						// first user at latitude 40, longitude -3 sets both latitude limits to 40
						// and both longitude limits to -3.
						if (mostLeftX == 9999){
							mostLeftX = Double.parseDouble(user.getLongitude());
							mostRightX = Double.parseDouble(user.getLongitude());
							hignestY = Double.parseDouble(user.getLatitude());
							lowestY = Double.parseDouble(user.getLatitude());
						}
				
		 				// Widens the limits as users arrive: users at latitudes 40 and then 42
		 				// leave hignestY at 42 and lowestY at 40.
		 				double lon = Double.parseDouble(user.getLongitude());
					    double lat = Double.parseDouble(user.getLatitude());
					    // the found limits so far
					    if (hignestY < lat)
					        hignestY = lat;
					    else if (lowestY > lat)
					        lowestY = lat;
					    if (mostRightX < lon)
					        mostRightX = lon;
					    else if (mostLeftX > lon)
					        mostLeftX = lon;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void unused) {
					if (users.size() == 0) {
						Toast.makeText(RestaurantsMapActivity.this, getString(R.string.no_location_info), Toast.LENGTH_SHORT).show();
						// with no one located there is no midpoint to centre on or search from
						return;
					}
			
					// Runs on the UI thread; the user overlay and the restaurant search start
					// independently, and the map animates to the midpoint while both are still
					// running.
					new UserOverlayTask().execute();
			
					// Midpoint of the bounding box, not weighted by how many users sit on each
					// side: latitudes 40 and 42 give midLat 41, longitudes -3 and 1 give midLong
					// -1.
					double midLat = lowestY + (((hignestY - lowestY) / 2));
					double midLong = mostLeftX + (((mostRightX - mostLeftX) / 2));
					new RestaurantsTask().execute(midLat, midLong);
			
					mMapController.animateTo(GeoUtils.doubleLocationToGeoPoint(midLat, midLong));
				}
			}.execute();
		} else {
			Log.e(TAG, "MembersMapActivity requires intent extra 'User'.");
			finish();
		}
	}

	/*
	 * 'S' toggles satellite mode, 'Z' shows the zoom controls.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_S) {  
			mapView.setSatellite(!mapView.isSatellite());
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_Z) {  
			mapView.displayZoomControls(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Required by MapActivity; no route is drawn on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/*
	 * Loads the restaurants nearest to the given location from the server into restaurants
	 * @param latitude the latitude of the location
	 * @param longtitude the longitude of the location
	 */
	private List<RestaurantDetail> restaurants;
	/**
	 * Runs on a worker thread from RestaurantsTask and reports only by assigning the restaurants
	 * field, since it returns nothing.
	 */
	private void getRestaurants(double latitude, double longtitude) {

		// The session id travels both as a query parameter and in the Cookie header set below; the
		// coordinates use Java's default double formatting, e.g. 41.0.
		String requiredURL = "/restaurant/nearest?latitude=" + latitude + "&longitude=" + longtitude + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId();

		try {
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(GlobalData.getFullUrl(requiredURL));
			httpget.setHeader("Cookie",application.getCookie());
			httpget.setHeader("Accept", "application/json");
			httpget.setHeader("Content-Type", "application/json");

			HttpResponse response = httpclient.execute(httpget);

			// A non-200 status, a body without "restaurants", or any exception leaves restaurants
			// as it was. It stays null on the first call, and onPostExecute then shows the
			// no-restaurant toast.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String data = EntityUtils.toString(response.getEntity(), "UTF-8");

				if (data != null) {
					JSONObject jObject = new JSONObject(data);

					if (jObject.has("restaurants")) {
						JSONArray RestaurantsJSON = jObject.getJSONArray("restaurants");
						// The previous list is replaced only once the key is present; an empty
						// array yields an empty list, which RestaurantsTask treats like no result.
						restaurants = new ArrayList<RestaurantDetail>();
						for (int j = 0; j < RestaurantsJSON.length(); j++) {
							JSONObject Rest = RestaurantsJSON.getJSONObject(j);
							RestaurantDetail res = new RestaurantDetail();
							if(Rest.has("address")){
								res.setAddress(Rest.getString("address"));
							}
							if(Rest.has("latitude")){
								// Coordinates arrive as strings; a missing key leaves that field
								// unset, and a non-numeric value throws into the catch below,
								// leaving the restaurants read so far in the list.
								res.setLatitude(Double.parseDouble(Rest.getString("latitude")));
							}
							if(Rest.has("longtitude")){
								res.setLongtitude(Double.parseDouble(Rest.getString("longtitude")));
							}
							// the distance text is kept in the phone field
							if(Rest.has("distanceString")){
								res.setPhone(Rest.getString("distanceString"));
							}
							if(Rest.has("name")){
								res.setName(Rest.getString("name"));
							}
							restaurants.add(res);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/*
	 * Loads the nearest restaurants and shows them on the map
	 */
	class RestaurantsTask extends AsyncTask<Double, Void, Void> {

		public RestaurantsTask() {
		}

		@Override
		public void onPreExecute() {
		}

		// async to keep UI responsive
		@Override
		public Void doInBackground(Double... location) {
			// location[0] is the latitude and location[1] the longitude, in the order execute is
			// called with in onCreate.
			getRestaurants(location[0], location[1]);
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {			
			// onPostExecute runs on the UI thread, so the toast and the next task are started
			// there.
			if ((restaurants != null) && (restaurants.size() > 0)){				
				new OverlayTask().execute();
			}else{
				Toast.makeText(RestaurantsMapActivity.this, getString(R.string.no_restaurant_info), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class OverlayTask extends AsyncTask<Void, Void, Void> {

		public OverlayTask() {
		}

		@Override
		public void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the old restaurant markers leave the
			// map before the new overlay is built.
			if (sites != null) {
				mapView.getOverlays().remove(sites);
				mapView.invalidate();
				sites = null;
			}
		}

		// async to keep UI responsive
		@Override
		public Void doInBackground(Void... unused) {
			// SitesOverlay reads restaurants when it is constructed, so it has to be created only
			// after RestaurantsTask has filled that list.
			sites = new SitesOverlay();

			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			// invalidate forces a redraw so the new markers appear without waiting for the map to
			// move.
			mapView.getOverlays().add(sites);
			mapView.invalidate();
		}
	}
	
	// handles bubble view popup (one at a time)
	class PopupPanel {
		View popup;
		/**
		 * Tracks whether popup is attached to the map's parent, so hide only detaches a view that
		 * is actually added.
		 */
		boolean isVisible = false;
		
		PopupPanel(int layout) {
			ViewGroup parent = (ViewGroup) mapView.getParent();
			// Inflated with the map's parent for layout parameters but not attached; show attaches
			// it.
			popup = getLayoutInflater().inflate(layout, parent, false);
			
			// Tapping the bubble itself dismisses it.
			popup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hide();
				}
			});
		}
		
		View getView() {
			return(popup);
		}
		
		// if top is true, display popup at the top of screen
		void show(boolean top) {
			// The top placement gets a 20 pixel top margin, the bottom placement a 60 pixel bottom
			// margin.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			if (top) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);  
				lp.setMargins(0, 20, 0, 0);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.setMargins(0, 0, 0, 60);
			}
			
			// if one is already visible, hide it..
			hide();
			
			((ViewGroup)mapView.getParent()).addView(popup, lp);
			// Set only after the view is attached, which lets the next show or a tap detach it;
			// calling hide first matters because a view can have only one parent.
			isVisible = true;
		}
		
		void hide() {
			if (isVisible) {
				isVisible = false;
				((ViewGroup)popup.getParent()).removeView(popup);
			}
		}
	}
	
	/**
	 * Carries the User so a tap can fill the popup, plus its own marker drawable, which getMarker
	 * returns instead of the overlay default.
	 */
	class UserItem extends OverlayItem {
		User user;
		Drawable marker=null;
		
		UserItem(GeoPoint pt, String userName, String address, Drawable marker, User user) {
			super(pt, userName, address);
			this.user = user;
			this.marker = marker;
		}
		
        /**
         * setState updates the drawable's state to match stateBitset before drawing; the same
         * Drawable instance is returned on every call.
         */
        public Drawable getMarker (int stateBitset) {
        	Drawable result = marker;
        	
        	setState(result, stateBitset);
        	
        	return (result);
        }
	}
	
	/**
	 * Same pattern as UserItem, but carries a RestaurantDetail and the title slot holds the
	 * restaurant name.
	 */
	class CustomItem extends OverlayItem {
		RestaurantDetail restaurant;
		Drawable marker=null;
		
		CustomItem(GeoPoint pt, String userName, String address, Drawable marker, RestaurantDetail rest) {
			super(pt, userName, address);
			this.restaurant = rest;
			this.marker = marker;
		}
		
        public Drawable getMarker (int stateBitset) {
        	Drawable result = marker;
        	
        	setState(result, stateBitset);
        	
        	return (result);
        }
	}

	// for putting users on map
	private class UsersOverlay extends ItemizedOverlay<UserItem> {
		/**
		 * createItem and size read from this list, so populate in the constructor must run after
		 * it is filled.
		 */
		private List<UserItem> items =  new ArrayList<UserItem>();
		/**
		 * Each overlay gets its own popup, separate from the other overlay's.
		 */
		private PopupPanel panel = new PopupPanel(R.layout.popup);
		
		public UsersOverlay() {
			// A null default marker works here because every item supplies its own marker through
			// getMarker.
			super(null);

			for (User user : users) {
				// Degrees become microdegrees: latitude 41.385 becomes 41385000.
				GeoPoint overlayPoint = new GeoPoint(
						(int) (Double
								.parseDouble(user
										.getLatitude()) * 1E6),
						(int) (Double
								.parseDouble(user
										.getLongitude()) * 1E6));

				UserItem overlayItem;

				// Mark self with blue marker, others with green
				if (!user.getId().equals(application.getCurrentUserId())) {
					overlayItem = new UserItem(overlayPoint, user.getLoginName(), user.getAddress(), getMarker(R.drawable.green_dot), user);
				} else {					
					overlayItem = new UserItem(overlayPoint, user.getLoginName(), user.getAddress(), getMarker(R.drawable.blue_marker), user);
				}

				items.add(overlayItem);			
			}
			// populate makes ItemizedOverlay call size and createItem for every item, so it has to
			// follow the loop.
			populate();  
		}
		
		@Override
		protected UserItem createItem(int i) {
			return(items.get(i));
		}
		
		@Override   
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {  
			super.draw(canvas, mapView, false); // prevents shadow  
		}  
		
		@Override 
		protected boolean onTap(int i) {
  			final UserItem item = createItem(i);
			GeoPoint geo = item.getPoint(); 
			// Projects the marker to screen pixels to decide where the popup goes.
			Point pt = mapView.getProjection().toPixels(geo, null); 
 			View view = panel.getView();
			
 			TextView tv = (TextView) view.findViewById(R.id.userName);
 			tv.setText(item.user.getLoginName());
 			tv = (TextView) view.findViewById(R.id.lastSeen);
 			tv.setText(item.user.getLastSeen()); 
 			tv = (TextView) view.findViewById(R.id.address);
 			tv.setText(item.user.getAddress());
 			
			// True when the marker lies in the lower half: on a map 800 pixels high, a marker at y
			// 500 gives 1000 > 800, so the popup goes to the top.
			panel.show(pt.y*2 > mapView.getHeight());

			// Returning true consumes the tap.
			return(true);
		}
		
		@Override
		public int size() {
			return(items.size());
		}
		
		private Drawable getMarker(int resource) {
			// Bounds are set to the drawable's own size, then boundCenter centres it on the point
			// instead of hanging it above it.
			Drawable marker = getResources().getDrawable(resource);
			
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			boundCenter(marker);
				
			return(marker);
		}
	}
	
	// for putting restaurants on map
	private class SitesOverlay extends ItemizedOverlay<CustomItem> {
		private List<CustomItem> items =  new ArrayList<CustomItem>();
		private PopupPanel panel = new PopupPanel(R.layout.popup);
		
		public SitesOverlay() {
			super(null);
			// With restaurants still null the overlay is built empty; OverlayTask is only started
			// once the list is non-empty.
			if(restaurants!=null){
				for(RestaurantDetail res:restaurants){
					// The coordinates are already doubles here and convert to microdegrees as for
					// users.
					GeoPoint point = new GeoPoint((int) (res.getLatitude() * 1E6), (int) (res.getLongtitude() * 1E6));

					CustomItem poin = new CustomItem(point, res.getName(), res.getAddress(), getMarker(R.drawable.red_dot), res);
					items.add(poin);
				}
			}
			populate();  
		}
		
		@Override
		protected CustomItem createItem(int i) {
			return(items.get(i));
		}
		
		@Override   
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {  
			super.draw(canvas, mapView, false); // prevents shadow  
		}  
		
		@Override 
		protected boolean onTap(int i) {
  			final CustomItem item = createItem(i);
			GeoPoint geo = item.getPoint(); 
			Point pt = mapView.getProjection().toPixels(geo, null); 
 			View view = panel.getView();
			
 			TextView tv = (TextView) view.findViewById(R.id.userName);
 			tv.setText(item.restaurant.getName());
 			tv = (TextView) view.findViewById(R.id.lastSeen);
 			// getPhone holds the server's distance text, so it is labelled as a distance.
 			tv.setText("Distance: " + item.restaurant.getPhone()); 
 			tv = (TextView) view.findViewById(R.id.address);
 			tv.setText(item.restaurant.getAddress());
 			
			panel.show(pt.y*2 > mapView.getHeight());

			return(true);
		}
		
		@Override
		public int size() {
			return(items.size());
		}
		
		private Drawable getMarker(int resource) {
			Drawable marker = getResources().getDrawable(resource);
			
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			boundCenter(marker);
				
			return(marker);
		}
	}
	
	class UserOverlayTask extends AsyncTask<Void, Void, Void> {

		public UserOverlayTask() {
		}

		@Override
		public void onPreExecute() {
			// Same removal as in OverlayTask, so a rerun never leaves two user overlays on the
			// map.
			if (userOverlay != null) {
				mapView.getOverlays().remove(userOverlay);
				mapView.invalidate();
				userOverlay = null;
			}
		}

		// async to keep UI responsive
		@Override
		public Void doInBackground(Void... unused) {
			userOverlay = new UsersOverlay();

			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			mapView.getOverlays().add(userOverlay);
			// zoomToSpan uses the latitude and longitude span of the populated items, so the zoom
			// fits every located user, while the centre comes from animateTo in onCreate.
			mMapController.zoomToSpan(userOverlay.getLatSpanE6(), userOverlay.getLonSpanE6());
			mapView.invalidate();
		}
	}
}
