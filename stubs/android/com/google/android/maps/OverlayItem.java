// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay.
 */
public class OverlayItem {
    private static final int ITEM_STATE_PRESSED_MASK = 1;
    private static final int ITEM_STATE_SELECTED_MASK = 2;
    private static final int ITEM_STATE_FOCUSED_MASK = 4;

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /**
     * The item's own marker; null means the overlay's default marker is used.
     */
    public Drawable getMarker(int stateBitset) {
        // Always null, as this stub has no setMarker; in the add-on it returns the marker given to
        // setMarker, or null if none was set.
        return null;
    }

    /**
     * Sets the drawable's state from the pressed/selected/focused bits.
     */
    protected static void setState(Drawable drawable, int stateBitset) {
        int[] states = new int[3];
        int n = 0;
        if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0) {
            states[n++] = android.R.attr.state_pressed;
        }
        if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0) {
            states[n++] = android.R.attr.state_selected;
        }
        if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0) {
            states[n++] = android.R.attr.state_focused;
        }
        int[] set = new int[n];
        System.arraycopy(states, 0, set, 0, n);
        drawable.setState(set);
    }
}
