// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

import java.util.LinkedList;

/**
 * Sign-in listeners (from the SDK samples). The stand-in never signs in, so none is called.
 */
public class SessionEvents {
    private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

    public static void addAuthListener(AuthListener listener) {
        mAuthListeners.add(listener);
    }

    public static void removeAuthListener(AuthListener listener) {
        mAuthListeners.remove(listener);
    }

    public static interface AuthListener {

        public void onAuthSucceed();

        public void onAuthFail(String error);
    }
}
