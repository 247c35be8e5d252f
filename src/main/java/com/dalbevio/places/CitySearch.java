/*
 * Queries a remote place-search service for places near a point, turns each JSON result into a
 * PlaceItem, and builds tracking URLs for listing actions. search has getJson fetch one page of
 * results as a string, parses it, walks the array under jsonResponse/results, and hands each
 * result's location object to getPlaceItemFromJson, which also measures the distance from the
 * search point. getCitySearchTracking builds an impression URL and, before returning it, calls
 * recordTracking to post the same event to the app's own server. All members are static and share
 * only the two constant credentials.
 */
package com.dalbevio.places;

import com.dalbevio.GlobalData;
import com.dalbevio.beans.PlaceSource;

import common.geo.GeoUtil;
import common.util.JsonUtil;
import common.util.security.MD5;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CitySearch {
	/**
	 * Sent as api_key on every search request.
	 */
	public static final String CitySearchKey = "YOUR_CITYSEARCH_API_KEY";
	/**
	 * Sent as publisher on both search and tracker requests.
	 */
	public static final String CitySearchPublisher = "YOUR_CITYSEARCH_PUBLISHER_ID";

	/**
	 * Performs a blocking GET on the calling thread and returns the raw response body; callers
	 * must run it off the UI thread, as SearchPlaceTask does.
	 */
	private static String getJson(double latitude, double longitude, float radius, String what,
			int page, int size) throws Exception {
		// page is zero-based for callers and one-based in the query, so page 0 requests page=1;
		// what is inserted as given, so callers pass it already encoded, as loadPlaces does with
		// Uri.encode.
		String urlAddr = "http://api.citysearch.com/search/locations?format=json"
		    + "&lat=" + latitude
		    + "&lon=" + longitude
		    + "&what=" + what
		    + "&radius=" + radius
		    + "&page=" + (page + 1)
		    + "&rpp=" + size
		    + "&publisher=" + CitySearchPublisher
		    + "&api_key=" + CitySearchKey;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlAddr);
		HttpResponse response = httpclient.execute(httpGet);
		// Any status other than 200 becomes an exception carrying the URL, so callers never get an
		// error body back as JSON.
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new Exception("cannot get json from " + urlAddr);
		}
		
		return EntityUtils.toString(response.getEntity());
	}
	
	/**
	 * Returns one PlaceItem per result, in the service's order; any exception from getJson or
	 * parsing propagates, so a caller gets either the whole page or an exception.
	 */
	public static List<PlaceItem> search(double latitude, double longitude, float radius, 
	    String what, int page, int pageSize) throws Exception {
		List<PlaceItem> list = new ArrayList<PlaceItem>();
		String jsonStr = getJson(latitude, longitude, radius, what, page, pageSize);
		JSONObject jObject = new JSONObject(jsonStr);
		JSONArray results = JsonUtil.getList(jObject, "jsonResponse", "results");
		for(int i=0; i<results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			JSONObject location = (JSONObject)
			    JsonUtil.get(result, new String[] {"location"});
			// The search centre is passed along so each item's distance is measured from it.
			list.add(getPlaceItemFromJson(latitude, longitude, location));
		}
		return list;
	}
	
	/**
	 * Reads id, name, phone and the address parts outside any try block, so a failure reading them
	 * propagates. Image, rating, review count and coordinates each sit in their own try block, so
	 * a missing or unparsable value leaves that field at PlaceItem's default. The address is
	 * joined as "street, city, state postalcode".
	 */
	public static PlaceItem getPlaceItemFromJson(double latitude, double longitude, 
	    JSONObject location) throws Exception {
		PlaceItem place = new PlaceItem();

		place.setExternalId(JsonUtil.getString(location, "id"));
		place.setSource(PlaceSource.CitySearch);

		place.setName(JsonUtil.getString(location, "name"));
		place.setPhone(JsonUtil.getString(location, "phonenumber"));

		// optional fields are skipped when missing
		try {
			place.setImage(JsonUtil.getString(location,"image"));
		} catch(Exception e) {}
		
		/////////////////////////////////////// rating ///////////////////////////////////////
		try {
			place.setRating(Float.parseFloat(JsonUtil.getString(location,"rating")));
			// The Ext copies keep the service's own values, because loadPlaces later overwrites
			// rating and ratingCount with figures merged with the app's reviews.
			place.setExtRating(place.getRating());
		} catch(Exception e) {}
		try {
			place.setRatingCount(Integer.parseInt(JsonUtil.getString(location,"userreviewcount")));
			place.setExtRatingCount(place.getRatingCount());
		} catch(Exception e) {}
		
		/////////////////////////////////////// location ///////////////////////////////////////
		place.setAddress(
				JsonUtil.getString(location, "address", "street") + ", "
				+ JsonUtil.getString(location, "address", "city") + ", "
				+ JsonUtil.getString(location, "address", "state") + " "
				+ JsonUtil.getString(location, "address", "postalcode"));

		try {
			place.setLat(JsonUtil.getDouble(location, "latitude"));
		} catch(Exception e) {}
		try {
			// Distance is computed inside the longitude try block, so it is set only when
			// longitude parses; otherwise it keeps its default.
			place.setLng(JsonUtil.getDouble(location, "longitude"));

			// distance from the search position
			double distance = GeoUtil.distance(latitude, longitude, place.getLat(), place.getLng());
			place.setDistance((float) distance);
		} catch(Exception e) {}
		
		return place;
	}

	/**
	 * Only builds and returns the tracker URL; it never fetches it. The muid goes into the URL as
	 * its MD5 hash, while recordTracking receives the raw value.
	 */
	public static String getCitySearchTracking(String listingId, String referenceId,
			                                   String muid, String actionTarget) {
		String placement = "android";
		String mobileType = "DalbeVio";
		String userAgent = "Mozilla/5.0%20%28Linux%3B%20U%3B%20Android%201.0%3B%20en-us%3B%20generic%29%20AppleWebKit/525.10+%20%28KHTML%2C%20like%20Gecko%29%20Version/3.0.4%20Mobile%20Safari/523.12.2";

		String muidHash = MD5.md5(muid);
		String url = "http://api.citysearch.com/tracker/imp?"
			+ "action_target=" + actionTarget
			+ "&listing_id=" + listingId
			+ "&publisher=" + CitySearchPublisher
			+ "&reference_id=" + referenceId
			+ "&placement=" + placement
			+ "&mobile_type=" + mobileType
			+ "&muid=" + muidHash
			+ "&ua=" + userAgent
		;
		System.out.println(url);

		// also record the tracking event on our own server
		recordTracking(listingId, referenceId, muid, actionTarget);

		return url;
	}

	// posts the tracking event to the app's server
	public static void recordTracking(String listingId, String referenceId,
			                                   String muid, String actionTarget) {
		// Any exception is printed and swallowed and the response is not read, so a failed post
		// never reaches the caller and the tracking URL is still returned.
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/citysearch/track"));
			// Sends the device's default time-zone id as a cookie along with the event.
			String cookie = "timezone=" + TimeZone.getDefault().getID();
			httppost.setHeader("Cookie", cookie);
			httppost.setHeader("Accept", "application/json;charset=utf-8");
			httppost.setHeader("Content-Type", "application/json;charset=utf-8");

			JSONObject json = new JSONObject();
			// actionTarget is sent under the key actionType, and muid is sent unhashed.
			json.put("actionType", actionTarget);
			json.put("listingId", listingId);
			json.put("referenceId", referenceId);
			json.put("muid", muid);
			StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
			httppost.setEntity(se);

			httpclient.execute(httppost);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
