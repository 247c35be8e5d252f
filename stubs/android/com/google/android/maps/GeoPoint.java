// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

/**
 * A point on the earth in integer micro-degrees.
 */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    /**
     * Package-private here and below; public in the add-on.
     */
    int getLatitudeE6() {
        return latitudeE6;
    }

    int getLongitudeE6() {
        return longitudeE6;
    }
}
