/*
 * Static location helpers: pick a cached last-known fix from the location providers, convert
 * degrees to GeoPoint's integer microdegrees, geocode between coordinates or a place name and an
 * Address, and format an Address as one line of "Near ..." text. The parsing and geocoding helpers
 * swallow exceptions and return null instead; nothing here asks for a new fix.
 */
package com.dalbevio.utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

import java.util.List;

public class GeoUtils {
	private static Criteria criteria;
	private static Location lastGoodLocation=null;
	// find the most accurate location based on all the providers
	public static Location getBestLastGeolocation(Context ctx) {
		// Scans every provider, enabled or not, and returns the cached fix with the smallest
		// accuracy radius, or null if no provider has one.
		LocationManager lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		Location bestLocation = null;
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			// Smaller getAccuracy is tighter, so 20 m beats 50 m; on a tie the earlier provider
			// stays, and a fix without accuracy reports 0.0 and wins.
			if (bestLocation == null
					|| l.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = l;

			}
		}

		return bestLocation;
	}

	public static Location getBestLocation(Context ctx) {
		LocationManager lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		// This local Criteria hides the static field of the same name. It asks for a fine,
		// low-power provider that may cost money, without altitude or bearing; true limits the
		// choice to enabled providers, and the result is null if none qualifies or it has no
		// cached fix.
		Criteria criteria=new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider=lm.getBestProvider(criteria, true);
		return provider!=null?lm.getLastKnownLocation(provider):null;
	}

	public static GeoPoint locationToGeoPoint(Location l) {

		GeoPoint locationAsGeoPoint = null;
		if (l != null) {
			// Microdegrees with rounding: 37.4219999 becomes 37421999.9, plus 0.5 is 37422000.4,
			// truncated to 37422000.
			int lat = (int) ((l.getLatitude() * 1E6) + 0.5);
			int lng = (int) ((l.getLongitude() * 1E6) + 0.5);
			locationAsGeoPoint = new GeoPoint(lat, lng);
		}
		return locationAsGeoPoint;
	}

	/**
	 * Null or non-numeric text makes parseDouble throw; the exception is swallowed and null is
	 * returned.
	 */
	public static GeoPoint stringLocationToGeoPoint(String lat, String lon) {
		GeoPoint locationAsGeoPoint = null;
		try {
			double dlat = Double.parseDouble(lat);
			double dlon = Double.parseDouble(lon);
			locationAsGeoPoint = new GeoPoint(
					(int) ((dlat * 1E6) + 0.5), (int) ((dlon * 1E6) + 0.5));
		} catch (Exception e1) {
		}
		return locationAsGeoPoint;
	}
	
	public static GeoPoint doubleLocationToGeoPoint(double lat, double lon) {
		GeoPoint locationAsGeoPoint = null;
		try {
			locationAsGeoPoint = new GeoPoint(
					(int) ((lat * 1E6) + 0.5), (int) ((lon * 1E6) + 0.5));
		} catch (Exception e1) {
		}
		return locationAsGeoPoint;
	}

	public static Address getAddressByLocation(Context ctx, double lat, double lng) {
		Address address = null;
		try {
			Geocoder geoCoder = new Geocoder(ctx);
			// An empty result makes get(0) throw; that or any geocoder failure yields null.
			List<Address> addresses = geoCoder.getFromLocation(lat, lng,1);
			address = addresses.get(0);
		} catch (Exception e) {
		}
		return address;
	}
	
	public static Address getAddressByLocationName(Context ctx, String locationName) {
		Address address = null;
		try {
			Geocoder geoCoder = new Geocoder(ctx);
			List<Address> addresses = geoCoder.getFromLocationName(locationName, 1);
			address = addresses.get(0);
			
		} catch (Exception e) {
		}
		
		return address;
	}
	
	/**
	 * Appends each non-null part after "Near ": house number and space, street and comma, city and
	 * comma, admin area and space, then postal code. The address must not be null.
	 */
	public static String getRealAddress(Address address){
		StringBuffer streetAddr = new StringBuffer();
		streetAddr.append(Constants.NEAR);
		if (null != address.getSubThoroughfare())
			{
			streetAddr.append(address.getSubThoroughfare());
			streetAddr.append(Constants.SPACE1);
			}
		if (null != address.getThoroughfare())
			{
			streetAddr.append(address.getThoroughfare());
			streetAddr.append(Constants.SPACE2);
			}
		if (null != address.getLocality())
			{
			streetAddr.append(address.getLocality());
			streetAddr.append(Constants.SPACE2);
			}
		if (null != address.getAdminArea()){
			streetAddr.append(address.getAdminArea());
			streetAddr.append(Constants.SPACE1);
			}
		if (null != address.getPostalCode())
			streetAddr.append(address.getPostalCode());
		
		// "Near " is 5 characters, so 6 or fewer means at most one character was added and null is
		// returned; with every part null the text is "Near " alone.
		return streetAddr.toString().length()>6?streetAddr.toString():null;
	}
}
