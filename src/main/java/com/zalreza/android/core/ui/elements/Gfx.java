/*
 * Holds screen metrics taken from the first Activity passed to instance, and offers static dp/sp
 * conversions based on the stored density. instance must run before dp or sp_to_dp, because
 * density starts at 0. Later calls return the same object and ignore their argument.
 */
package com.zalreza.android.core.ui.elements;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class Gfx {
    
    public static int screenWidth, screenHeight;
    private static float density;
    private DisplayMetrics dm;

    private Gfx(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        density = dm.density;
        Point size = new Point();
        display.getRealSize(size);
        // The longer side is stored as the width and the shorter as the height, whatever the
        // current rotation.
        screenWidth = Math.max(size.x, size.y);
        screenHeight = Math.min(size.x, size.y);
    }

    /*
     * Convert dp to pixels
     */    
    public static int dp(int dps) {
        // The result is truncated; for example, at density 1.5, 15 dp becomes 22 px.
        return (int)(dps * density);
    }
    
    /*
     * Convert sp to dp
     */    
    public static int sp_to_dp(int sp) {
        return (int)(sp / density);
    }
    
    // ======================================
    // Singleton implementation.
    
    private static class SingletonHolder {
        private static Gfx INSTANCE = null;
    }
    
    public static Gfx instance(Activity activity) {
        if (SingletonHolder.INSTANCE == null) {
            SingletonHolder.INSTANCE = new Gfx(activity);
        }
        return SingletonHolder.INSTANCE;
    }
}
