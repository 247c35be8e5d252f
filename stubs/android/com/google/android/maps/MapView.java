// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
// It draws no tiles: a plain background with the overlays on top.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view: keeps its centre, zoom and overlays, and lets each overlay draw and take taps.
 */
public class MapView extends ViewGroup {
    private static final int MAP_COLOR = Color.rgb(232, 228, 216);
    private static final int SATELLITE_COLOR = Color.rgb(70, 84, 64);

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MapController.MIN_ZOOM;
    private boolean satellite = false;
    private int[] pendingSpan;

    public MapView(Context context, AttributeSet attrs) {
        // Any Context is accepted; the add-on throws IllegalArgumentException unless the MapView
        // is created inside a MapActivity.
        super(context, attrs);
        setClickable(true);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * The stand-in has no zoom controls, so this does nothing.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * The stand-in has no zoom controls, so this does nothing.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /**
     * Package-private here, as is getZoomLevel; both are public in the add-on.
     */
    GeoPoint getMapCenter() {
        return center;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    int getZoomLevel() {
        return zoom;
    }

    void setZoomLevel(int zoomLevel) {
        zoom = zoomLevel;
        invalidate();
    }

    void setPendingSpan(int[] span) {
        pendingSpan = span;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            int[] span = pendingSpan;
            pendingSpan = null;
            controller.zoomToSpan(span[0], span[1]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // no child views
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * A tap goes to the overlays, topmost first, until one takes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lifting of a finger is read, as a tap; unlike the add-on, dragging does not pan
        // the map.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
