/*
 * Keeps the most recent fix passed in by the location manager in mLastLocation. Provider and
 * status changes are ignored, and the constructor does not keep its context argument.
 */
package com.dalbevio;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * GPS listener registered by the application while a screen needs location updates. It only
 * keeps the last fix it was given.
 */
public class SRLocationListener implements LocationListener {

    private Location mLastLocation;

    public SRLocationListener(Context context) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous one; no history is kept.
        mLastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
