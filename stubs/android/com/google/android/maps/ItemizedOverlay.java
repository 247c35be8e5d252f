// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers, one per item; the items are read by populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private static final int ITEM_STATE_FOCUSED_MASK = 4;

    private List<Item> items = new ArrayList<Item>();
    private int focused = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /**
     * Sets the bounds so the centre of the drawable sits on its point.
     */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    /**
     * Sets the bounds so the bottom centre of the drawable sits on its point.
     */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items through createItem(i) for each i below size().
     */
    protected final void populate() {
        List<Item> list = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            list.add(createItem(i));
        }
        items = list;
        focused = -1;
    }

    /**
     * The item last tapped or set, or null.
     */
    public Item getFocus() {
        return focused < 0 ? null : items.get(focused);
    }

    private Drawable markerOf(int i) {
        Drawable marker = items.get(i).getMarker(i == focused ? ITEM_STATE_FOCUSED_MASK : 0);
        return marker != null ? marker : defaultMarker;
    }

    /**
     * True if the marker, drawn at its item's point, covers the pixel (hitX, hitY) given relative
     * to that point.
     */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker.getBounds().contains(hitX, hitY);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass returns at once, so no marker shadows appear; the add-on draws each
        // marker's shadow on that pass.
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        for (int i = 0; i < items.size(); i++) {
            Drawable marker = markerOf(i);
            if (marker == null) {
                continue;
            }
            Point p = projection.toPixels(items.get(i).getPoint(), null);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Hit test: the topmost item whose marker covers the tapped pixel takes the focus and gets
     * onTap(index).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        for (int i = items.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(i);
            if (marker == null) {
                continue;
            }
            Point at = projection.toPixels(items.get(i).getPoint(), null);
            if (hitTest(items.get(i), marker, tap.x - at.x, tap.y - at.y)) {
                focused = i;
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }

    public int getLatSpanE6() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Item item : items) {
            min = Math.min(min, item.getPoint().getLatitudeE6());
            max = Math.max(max, item.getPoint().getLatitudeE6());
        }
        return items.isEmpty() ? 0 : max - min;
    }

    public int getLonSpanE6() {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Item item : items) {
            min = Math.min(min, item.getPoint().getLongitudeE6());
            max = Math.max(max, item.getPoint().getLongitudeE6());
        }
        return items.isEmpty() ? 0 : max - min;
    }
}
