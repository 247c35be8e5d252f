// Stand-in for the Facebook Android SDK v1 (com.facebook.android) and its sample helper classes,
// which no registry serves. It signs no one in.
package com.facebook.android;

/**
 * Base for request listeners (from the SDK samples).
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
