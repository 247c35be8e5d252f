// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Maps GeoPoints to pixels of a MapView with a linear projection around the map's centre:
 * at zoom z one degree is 256 * 2^z / 360 pixels on both axes.
 */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mapView.getMapCenter();
        double scale = pixelsPerDegree(mapView.getZoomLevel());
        out.x = mapView.getWidth() / 2
                + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale);
        out.y = mapView.getHeight() / 2
                - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale);
        return out;
    }

    /**
     * Package-private here; fromPixels is public in the add-on.
     */
    GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getMapCenter();
        double scale = pixelsPerDegree(mapView.getZoomLevel());
        int lat = center.getLatitudeE6()
                - (int) Math.round((y - mapView.getHeight() / 2) / scale * 1E6);
        int lon = center.getLongitudeE6()
                + (int) Math.round((x - mapView.getWidth() / 2) / scale * 1E6);
        return new GeoPoint(lat, lon);
    }

    static double pixelsPerDegree(int zoom) {
        return 256.0 * Math.pow(2, zoom) / 360.0;
    }
}
