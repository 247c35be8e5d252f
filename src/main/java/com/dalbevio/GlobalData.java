/*
 * Holds shared constants and the mutable server base URL that every relative page path is joined
 * to. loadServerUrl is expected to run first and fill SERVER_URL from preferences, saving the
 * default on first run. getFullUrl falls back to the default if it was not run. isServerUrl uses
 * that base to decide whether a link belongs to the server.
 */
package com.dalbevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class GlobalData {
	public static final String CHARSET = "UTF-8";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_COOKIE = "COOKIE";
	public static final String KEY_MANUAL_LATLON = "latLong";
  public static final String KEY_INPUT_ADDRESS = "inputAddress";
  public static final String KEY_MANUAL_ADDRESS = "manualAddress";

	public static final String LOGIN_TYPE = "login_type";

	public static final String PROD_SERVER_URL = "http://server.example:8080/ws";

	public static final String KEY_PREF_SERVER_URL = "server_url_pref";
	/**
	 * Static and shared by the whole process. It stays null until loadServerUrl or getFullUrl sets
	 * it.
	 */
	public static String SERVER_URL = null;
	public static final String KEY_DATING_TERMS = "dating_terms";

	public static final String KEY_C2DM = "c2dm";

  public static final String INTENT_ACTION_MESSAGES = "com.socialrays.intent.action.MESSAGES";
  public static final String INTENT_ACTION_RESTART_SERVICE = "com.socialrays.intent.action.RESTART_SERVICE";

	private static final String TAG = "GloabalData";

	public static String getFullUrl(String relativeUrl) {
    if (SERVER_URL == null) {
      Log.w(TAG, "SERVER_URL is not initialized, something must be wrong");
      SERVER_URL = PROD_SERVER_URL;
      Log.w(TAG, "SERVER_URL is null, set with default value, need guys to debug this issue!");
    }
    // Plain concatenation with no slash added: a base ending in /ws plus "/home" gives
    // .../ws/home, but "home" gives .../wshome.
    return SERVER_URL + relativeUrl;
	}

	/** Whether the url is on the server's own scheme, host and port. */
	public static boolean isServerUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		// getFullUrl("") returns the base itself. Only scheme, host and port are compared, so any
		// path on that origin counts.
		Uri server = Uri.parse(getFullUrl(""));
		// Uri.getPort returns -1 when no port is written. For a base on port 8080, a link with no
		// port gives -1 and is treated as external.
		return target.getScheme() != null && target.getScheme().equalsIgnoreCase(server.getScheme())
				&& target.getHost() != null && target.getHost().equalsIgnoreCase(server.getHost())
				&& target.getPort() == server.getPort();
	}

	public static void loadServerUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefUrl = prefs.getString(KEY_PREF_SERVER_URL, null);
		// On first run the default is written back, so the preference holds a value from then on.
		// commit writes it synchronously.
		if (prefUrl == null) {
			SERVER_URL = PROD_SERVER_URL;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(KEY_PREF_SERVER_URL, SERVER_URL);
			editor.commit();
		} else {
			SERVER_URL = prefUrl;
		}
	}
}
