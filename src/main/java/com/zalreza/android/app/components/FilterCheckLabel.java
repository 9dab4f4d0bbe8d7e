/*
 * A fixed-height row with a title on the left and a check glyph at the right edge, both positioned
 * by hand in onLayout rather than by LinearLayout's own layout pass. The constructor reads the
 * shared ZalreZa instance for the glyph typeface and a pad-dependent glyph size. pad is a quarter
 * of the height passed in.
 */
package com.zalreza.android.app.components;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.android.core.ZalreZa;

public class FilterCheckLabel extends LinearLayout {
    private final int pad;

    public final TextView title;
    public final TextView check;


    public FilterCheckLabel(Context context, int height) {
        super(context);

        ZalreZa zalreza = ZalreZa.instance(null);

        check = new TextView(context);
        check.setTypeface(zalreza.awesomeTypeface);
        check.setTextSize(zalreza.isPad ? 25 : 20);
        check.setText("\uf05d\0");
        check.setTextColor(Color.argb(255, 255, 255, 255));

        title = new TextView(context);

        addView(check);         // Child #0.
        addView(title);         // Child #1.

        pad = (height * 25) / 100;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        // Leaves room for a square the height of the row minus two pads, plus three pads. For w
        // 400, h 40 and pad 10: titleRight is 400 - 20 - 30 = 350, so the title spans 10..350 and
        // the check spans 370..390.
        int titleRight = w - (h - pad * 2) - pad * 3;

        centerLabel(title, h, pad, titleRight);

        int checkLeft = titleRight + pad + pad;
        int checkRight = w - pad;
        centerLabel(check, h, checkLeft, checkRight);
    }

    private void centerLabel(TextView v, int h, int left, int right) {
        int tmpH = v.getLineHeight();
        // Each label's box is 120% of its line height, centred vertically in the row.
        tmpH = (tmpH * 120) / 100;
        int tmpTop = (h - tmpH) / 2;
        v.layout(left, tmpTop, right, tmpTop + tmpH);
    }
}
