// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

import android.content.Context;

/**
 * Saved sessions (from the SDK samples). The stand-in saves none, so there is nothing to restore.
 */
public class SessionStore {

    public static boolean restore(Facebook session, Context context) {
        return false;
    }
}
