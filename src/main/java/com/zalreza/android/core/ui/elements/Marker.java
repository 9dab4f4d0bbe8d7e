/*
 * Displays one glyph in a fixed square box, tablet-sized when the shared ZalreZa flag says so, so
 * that MarkerStrip can place it. The strip reads value to work out the position and uses the
 * nominal size to center the box on that point. setColor, setIconText and setHidden change the
 * look afterwards.
 */
package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.android.core.ZalreZa;

public class Marker extends LinearLayout {
    /**
     * This is a position in the strip's minValue..maxValue range, in seconds when the marker is
     * used by ScrubBarControl. A value outside that range leaves the marker hidden on refresh.
     */
    public float value;
    public Object object;
    
    private final TextView iconView;
    private int height;
    private int iconFontSize;
    private int width;
    
    public Marker(Context context) {
        super(context);
        ZalreZa zalreza = ZalreZa.instance(null);
        
        iconView = new TextView(context);
        height = Gfx.dp(20);
        iconFontSize = 14;
        iconView.setTypeface(zalreza.awesomeTypeface, Typeface.NORMAL);
        if (zalreza.isPad) {
        	height = Gfx.dp(30);
        	iconFontSize = 20;
        }
        // Width equals height, so the box is square: dp(20) on phones and dp(30) on tablets.
        width = height;
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(0, 0, 0, 0);
        
        iconView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        iconView.setGravity(Gravity.CENTER);
        iconView.setPadding(0, 0, 0, 0);
        iconView.setTextSize(iconFontSize);
        iconView.setTextColor(zalreza.blueColor);
        iconView.setText("\uf041\0");

        addView(iconView);
    }

    public void setIconText(String iconText) {
        iconView.setText(iconText);
    }

    public void setColor(int color) {
        iconView.setTextColor(color);
    }

    public void setHidden(boolean hidden) {
        // INVISIBLE keeps the marker's layout space, unlike GONE.
        setVisibility(hidden ? INVISIBLE : VISIBLE);
    }
    
    public int getNominalHeight() {
        return height;
    }

    public int getNominalWidth() {
        return width;
    }
}
