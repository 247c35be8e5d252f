// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

import android.content.Intent;

/**
 * A Facebook application session; the stand-in never authorizes.
 */
public class Facebook {
    private final String appId;

    /**
     * A null appId is accepted; the SDK throws IllegalArgumentException.
     */
    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Would finish a sign-in started by authorize(); the stand-in starts none, so this does
     * nothing.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }
}
