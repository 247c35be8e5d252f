// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

/**
 * An error reported by Facebook.
 */
public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
