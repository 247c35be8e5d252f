/*
 * Hosts a web view showing the server's place category page and exposes a JavaScript bridge named
 * SocialRays, through which page scripts read the device position, open the dialer and open maps.
 * Links to the server stay in the view, while any other link is handed to an external viewer. The
 * back key steps back through web history before leaving the screen. Position comes from the last
 * known location of the application's best provider, fetched again on every bridge call, with
 * fixed coordinates used when none is known.
 */
package com.dalbevio.places;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbevio.BasicMapActivity;
import com.dalbevio.GlobalData;
import com.dalbevio.R;
import com.dalbevio.application.SocialraysLbsApplication;

public class PlaceActivity extends Activity implements LocationListener {

	/**
	 * Set in onCreate; onKeyDown and the bridge depend on it being non-null.
	 */
	private WebView web = null;
	/**
	 * Written both by onLocationChanged and by the bridge's getLocation; null means no position is
	 * known, so the bridge returns its default coordinates.
	 */
	private Location mostRecentLocation = null;
	private SocialraysLbsApplication application;
	private LocationManager lm;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        web = (WebView) findViewById(R.id.generalWebViewId);

        // Registered before loadUrl so the bridge already exists when the first page's scripts
        // run.
        web.addJavascriptInterface(new SocialRaysJavascriptInterface(), "SocialRays");
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new HelloWebViewClient());
        String url = GlobalData.getFullUrl("/KISS/place/category.jsp");
        web.loadUrl(url);
        
        // The bridge's getLocation reads lm and application, so both must be set before page
        // scripts call getLatitude or getLongitude.
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        application = (SocialraysLbsApplication) getApplication();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while the view has history; without history, default handling
        // takes over and the screen is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // only the server's own pages stay in this view, with the bridge; other links open in the browser
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view load server pages itself, keeping them in reach of
            // the bridge.
            if (GlobalData.isServerUrl(url)) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // no application can handle this link
            }
            // Returns true even when no application handles the link, so the view stays on its
            // current page.
            return true;
        }
    }

    public void onLocationChanged(Location location) {
		mostRecentLocation = location;
	}
    public void onProviderDisabled(String provider){}
    public void onProviderEnabled(String provider){}
    public void onStatusChanged(String provider, int status, Bundle extras){}


    public class SocialRaysJavascriptInterface {
        /**
         * Always true; page scripts can call it to check that the bridge is present.
         */
        public boolean isAndroid() {
            return true;
        }
        public int one(){
            return 64;
        }

    	private void getLocation() {
    		// Overwrites mostRecentLocation on every call, so a value from onLocationChanged is
    		// replaced by the provider's last known location, which may be null.
    		mostRecentLocation = lm.getLastKnownLocation(application.getBestLocationProvider());
    	}

        // falls back to a fixed default position when no location is known
        public double getLatitude(){
        	getLocation();
            // With no known location the page gets the pair 37.422006, -122.084095, the same
            // defaults PlaceListActivity starts from.
            return mostRecentLocation == null ? 37.422006 : mostRecentLocation.getLatitude();
        }

        public double getLongitude(){
        	getLocation();
            return mostRecentLocation == null ? -122.084095 : mostRecentLocation.getLongitude();
        }

        public void call(String number) {
            // The number is appended to "tel:" unchanged; ACTION_DIAL opens the dialer with it
            // filled in and does not place the call.
            String s = "tel:" + number;
            Intent i = new Intent();
            i.setAction("android.intent.action.DIAL");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(s));
            startActivity(i);

        }

        public void mapGeo(String latitude, String longitude) {
            // Both coordinates travel as one extra separated by a newline, e.g. "40.1\n-74.2", so
            // the receiving map screen has to split it on that line break.
            String data = latitude + "\n" + longitude;
            Intent i = new Intent();
            i.setClass(PlaceActivity.this, BasicMapActivity.class);
            i.putExtra(BasicMapActivity.CENTER_KEY, data);
            startActivity(i);

        }
        public void mapAddr(String addr) {
        	// appendQueryParameter encodes the address, so spaces or commas in addr are safe in
        	// the daddr parameter of the maps directions URL.
        	Uri uri = (new Uri.Builder())
        			.scheme("http")
        			.authority("maps.google.com")
        			.encodedPath("maps")
        			.appendQueryParameter("f", "d")
        			.appendQueryParameter("daddr", addr)
        			.build();
        	Intent it  = new Intent(Intent.ACTION_VIEW).setData(uri);
            startActivity(it);
        }

    }


}
