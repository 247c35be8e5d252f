// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

/**
 * Runs Graph API requests in the background; the stand-in is never signed in, so it sends none.
 */
public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    /**
     * Does nothing: without a session there is no request to make, and the listener is not
     * called.
     */
    public void request(String graphPath, RequestListener listener) {
    }

    /**
     * Only onComplete; the SDK's listener adds onFacebookError and other error callbacks.
     */
    public static interface RequestListener {

        public void onComplete(String response, Object state);
    }
}
