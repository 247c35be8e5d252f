// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

/**
 * Moves and zooms its MapView; the state itself is kept in the MapView.
 */
public class MapController {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Centres the map on the point (at once: the stand-in does not animate).
     */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /**
     * Sets the zoom, kept within 1..21, and returns the zoom now in force.
     */
    public int setZoom(int zoomLevel) {
        mapView.setZoomLevel(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel)));
        return mapView.getZoomLevel();
    }

    /**
     * Picks the largest zoom at which both spans fit in the view; before the view has a size, it
     * does so once the view is laid out.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.setPendingSpan(new int[] { latSpanE6, lonSpanE6 });
            return;
        }
        int zoom = MAX_ZOOM;
        while (zoom > MIN_ZOOM
                && (lonSpanE6 / 1E6 * Projection.pixelsPerDegree(zoom) > mapView.getWidth()
                || latSpanE6 / 1E6 * Projection.pixelsPerDegree(zoom) > mapView.getHeight())) {
            zoom--;
        }
        mapView.setZoomLevel(zoom);
    }
}
