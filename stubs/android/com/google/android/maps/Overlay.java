// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on top of a MapView.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Called by the MapView for a tap at the given point; true if this overlay handled it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
