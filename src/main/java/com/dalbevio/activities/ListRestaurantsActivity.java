/*
 * Asks the server for restaurants within a radius of a given latitude and longitude and lists each
 * as multi-line text. onCreate reads the "Lat", "Long" and "Mile" extras, then an AsyncTask posts
 * them with doPostLBS_RestList and turns the JSON reply into rows with parsePostLBS_RestList.
 * Tapping a row copies its text into the selection label; the button opens CheckInActivity with
 * the current radius and closes this screen.
 */
package com.dalbevio.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbevio.CheckInActivity;
import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRestaurantsActivity extends ListActivity {
	/**
	 * Static, so the radius is shared by all instances; onCreate sets it and the button reads it
	 * only when clicked.
	 */
	static String mile = "1";
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		setContentView(R.layout.listlayout);
		Button button = (Button) findViewById(R.id.Button02);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try
				{
				Intent intent=new Intent();
				intent.setClass(ListRestaurantsActivity.this, CheckInActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString("Mile",mile);
				intent.putExtras(mBundle);
				startActivity(intent);
				// Finishing here removes this list from the back stack once check-in opens.
				ListRestaurantsActivity.this.finish();
				}catch(Exception e)
				{
					System.out.println(e.getMessage());
				}
			}
		});
		/* Get the data from intent parameter */	    
		Bundle extras = getIntent().getExtras();
	    String lat = extras.getString("Lat");
	    String longtitude = extras.getString("Long");
	    String radius = extras.getString("Mile");
	    selection = (TextView) findViewById(R.id.selection);
	    // A missing or empty radius falls back to "1", which is also what the check-in button
	    // passes on.
	    if (radius == null || "".equals(radius))
	    	radius="1";
	    mile = radius;
	    // The request runs in a task off the UI thread, so the list is filled only after the
	    // server replies or fails.
	    new AsyncTask<String, Void, String[]>() {
	    	@Override
	    	protected String[] doInBackground(String... params) {
	    		// doPostLBS_RestList returns error text instead of JSON on failure; parsing that
	    		// text fails and yields one blank row, so the list still gets an adapter.
	    		String ret = doPostLBS_RestList(userID, params[0], params[1], params[2]);
	    		return parsePostLBS_RestList(ret);
	    	}

	    	@Override
	    	protected void onPostExecute(String[] ary) {
	    		setListAdapter(new ArrayAdapter<String>(
	    				ListRestaurantsActivity.this, android.R.layout.simple_list_item_1, ary));
	    	}
	    }.execute(lat, longtitude, radius);
	}

	public void onListItemClick(ListView parent, View v,
			int position, long id) {
		try {
			Intent intent=new Intent();
			// Shows the tapped row's full text, name through distance, in the selection label.
			selection.setText(parent.getItemAtPosition(position).toString());
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Sent as the "UserName" form field of every search request.
	 */
	String userID = "11";
	TextView selection;
	
	private String doPostLBS_RestList(String id, String lat, String lng, String radius) {
		// Kept when the status is not 200, so the parser fails on it and returns one blank row.
		String ret = "No List";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(GlobalData.getFullUrl("/resturantResources/searchByLocation?JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("UserName", id));
			nameValuePairs.add(new BasicNameValuePair("Longitude", lng));
			nameValuePairs.add(new BasicNameValuePair("Latitude", lat));
			nameValuePairs.add(new BasicNameValuePair("Radius", radius));
			// The four fields go out form-encoded in the POST body, while the session id rides in
			// the URL.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);	
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ret = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			ret = e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			ret = e.getMessage();
		}	
		
		return ret;
	}
	
	private String[] parsePostLBS_RestList(String restful) {
		// Starts as one empty string so the adapter never receives null, even for an empty
		// "resturants" array.
		String[] ret = {""};
		JSONArray menuitemArray;
		try {
			menuitemArray = new JSONObject(restful).getJSONArray("resturants");
			if (menuitemArray == null || menuitemArray.length()==0) return ret;//empty array
			ret = new String[menuitemArray.length()];
			for (int i = 0; i<menuitemArray.length(); i++) {
				ret[i] = "";
				// Each row joins five fields with newlines, e.g. name "Cafe", address "1 Main St",
				// phone "555", rating "4" and distance "0.3 mi" give "Cafe\n1 Main
				// St\nPhone:555\nRate:4\nDistance:0.3 mi\n". A missing field throws and falls to
				// the catch.
				String name = menuitemArray.getJSONObject(i).getString("name").toString();
				ret[i] += name + "\n";
				String address = menuitemArray.getJSONObject(i).getString("address").toString();
				ret[i] += address + "\n";
				String phone = menuitemArray.getJSONObject(i).getString("phone").toString();
				ret[i] += "Phone:" + phone + "\n";
				String rate = menuitemArray.getJSONObject(i).getString("ratingGeneral").toString();
				ret[i] += "Rate:" + rate + "\n";
				String distance = menuitemArray.getJSONObject(i).getString("distanceString").toString();
				ret[i] += "Distance:" + distance + "\n";
				
			}
		} catch (JSONException e) {
			e.printStackTrace();			
			ret = new String[] {""}; // no half-filled list with null rows
		}
		return ret;
	}

}
