// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for Graph API replies.
 */
public final class Util {

    /**
     * Parses a reply; a reply holding "error" becomes a FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        // The SDK also maps bare "true"/"false" replies; this does not.
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
        }
        return json;
    }
}
