package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Positions markers along its width, or along its height when vertical, in proportion to each
 * marker's value. Nothing moves until refresh is called.
 */
public class MarkerStrip extends FrameLayout {
    /**
     * The value of the left-most position.
     */
    public float minValue = 0;
    /**
     * The value of the right-most position.
     */
    public float maxValue;
    /**
     * The distance from the end of the strip of the minValue position.
     */
    public float padding = 0;
    /**
     * Determines the orientation of the strip.
     * The MarkerStrip can be oriented either horizontal (default) or vertical.
     * When vertical is true, the strip will be vertically oriented, with
     * minValue at the top, and maxValue on the bottom.
     */
    public boolean vertical;
    /**
     * Mirrors the marker child views. Add and remove them through the methods below so the list
     * and the children stay in step.
     */
    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private int markerWidth;
    private Context context;

    public MarkerStrip(Context context) {
        super(context);

        this.context = context;
    }
    
    public void addMarker(Marker marker) {
        // Null and duplicate markers are ignored, so a marker is never added twice.
        if (marker != null && !markers.contains(marker)) {
            markers.add(marker);
            addView(marker);
        }
    }
    
    public void removeMarker(Marker marker) {
        if (marker != null) {
            markers.remove(marker);
            removeView(marker);
        }
    }

    public void clearMarkers() {
        for (Marker marker : markers) {
            removeView(marker);
        }
        markers.clear();
    }

    /**
     * Create a new Marker.
     * The calling code may retain a reference to
     * the returning Marker object for further manipulation.
     */
    public Marker newMarker() {
        // The marker is not added to the strip; call addMarker to show it.
        return new Marker(context);
    }
    
    /**
     * Uses getWidth or getHeight, which are 0 before layout, so call this again once the strip has
     * its size.
     */
    public void refresh() {
        // Usable length is the strip size minus padding at both ends. For example, 540 px with
        // padding 20 leaves 500 px.
        float length = -padding * 2;
        if (vertical) {
            length += getHeight();
        } else {
            length += getWidth();
        }
        float range = maxValue - minValue;
        for (Marker marker : markers) {
            float value = marker.value - minValue;
            float middle = 0;
            float half = 0;
            if (vertical) {
                middle = marker.getNominalHeight();
            } else {
                middle = marker.getNominalWidth();
            }
            half = middle / 2;
            // Markers outside min..max are hidden. If maxValue is below minValue, every marker is
            // hidden.
            if (value >= 0 && value <= range) {
                // A zero range avoids dividing by zero and puts every in-range marker at the
                // start.
                if (range == 0) {
                    middle = 0;
                } else {
                    // With range 100, length 500, value 25 and a 20 px marker, middle is 125 and x
                    // = 20 + 125 - 10 = 135.
                    middle = (value / range) * length;
                }
                if (vertical) {
                    marker.setX(0);
                    marker.setY(middle + padding - half);
                } else {
                    marker.setX(padding + middle - half);
                    marker.setY(0);
                }
                marker.setHidden(false);
            } else {
                marker.setHidden(true);
            }
        }
    }

    private void log(String fmt, Object... args) {
        String message = String.format(Locale.US, fmt, args);
        Log.v("MarkerStrip", message);
    }
}
