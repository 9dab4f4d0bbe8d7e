/*
 * A hand-laid-out list row for a playlist node: an icon square on the left (font glyph, image or
 * spinner), then title, status text, a files-count label beside a horizontal progress bar, and a
 * chevron at the right edge, with a transparent button covering the icon square. Font sizes are
 * static and fixed by the first cell ever constructed, based on zalreza.isPad, so every later cell
 * shares them. onLayout places each child by arithmetic on the row's width and height. A click on
 * the button passes the cell and its position to the onActionClickListener given to the
 * constructor.
 */
package com.zalreza.android.app.components;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistNode;
import com.zalreza.android.core.ui.elements.Gfx;

public class PlaylistCell extends ViewGroup {
    public PlaylistNode        node      = null;
    /**
     * Passed back unchanged in onCellActionClicked; the caller must keep it current when a cell is
     * reused for another row.
     */
    public int                 position;
    public TextView            iconLabel;
    public ImageView           iconImage;
    public ProgressBar         activityView;
    public TextView            title;
    public TextView            status;
    public TextView            filesCountLabel;
    public ProgressBar         progressView;
    public TextView            chevron;
    public Button              actionBtn;
    private onActionClickListener actionClickListener;

    /**
     * Static, so only the first constructor call picks the font sizes; a later cell built with a
     * different isPad keeps the first values.
     */
    private static boolean first_call = true;
    private static final int iconColor  = Color.argb(0xff, 0x55, 0x55, 0x55);
    private static final int filesColor = Color.argb(0xff, 0x7f, 0x7f, 0x7f);
    private static final int titleColor = Color.argb(0xff, 0xd8, 0xd8, 0xd8);
    private static int statusFontSize;
    private static int titleFontSize;
    private static int filesFontSize;
    private static int iconFontSize;

    public PlaylistCell(Activity ac, ZalreZa zalreza, onActionClickListener delegate) {
        super(ac);

        if (first_call) {
            if (!zalreza.isPad) {
                statusFontSize = 14;
                titleFontSize = 14;
                filesFontSize = 14;
                iconFontSize = 20;
            } else {
                statusFontSize = 22;
                titleFontSize = 22;
                filesFontSize = 22;
                iconFontSize = 34;
            }

            first_call = false;
        }

        actionClickListener = delegate;

        // Row height is Gfx.dp(75) on pads and Gfx.dp(50) on phones; onLayout derives every
        // position from it.
        int h = Gfx.dp(zalreza.isPad ? 75 : 50);

        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h));
        setBackgroundColor(zalreza.getColor(R.color.cell_bkgnd));

        // Icon Related.
        iconLabel = new TextView(ac);

        iconLabel.setId(R.id.iconLabel);
        iconLabel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        iconLabel.setTypeface(zalreza.awesomeTypeface);
        iconLabel.setTextSize(iconFontSize);
        iconLabel.setTextColor(iconColor);
        iconLabel.setLines(1);

        addView(iconLabel);

        iconImage = new ImageView(ac);
        iconImage.setId(R.id.iconImage);
        addView(iconImage);

        activityView = new ProgressBar(ac);
        addView(activityView);

        // Title Related.
        title = new TextView(ac);
        title.setId(R.id.title);
        title.setTextSize(titleFontSize);
        title.setTypeface(zalreza.helveticaTypeface, Typeface.NORMAL);
        title.setTextColor(titleColor);
        title.setLines(1);
        title.setGravity(Gravity.BOTTOM);
        title.setTag(this);

        addView(title);

        // Status Related.
        status = new TextView(ac);
        status.setTypeface(zalreza.helveticaTypeface, Typeface.NORMAL);
        status.setTextSize(statusFontSize);
        status.setGravity(Gravity.RIGHT);

        addView(status);

        // Files Count Label.
        filesCountLabel = new TextView(ac);
        filesCountLabel.setTypeface(zalreza.helveticaTypeface, Typeface.NORMAL);
        filesCountLabel.setTextSize(filesFontSize);
        filesCountLabel.setTextColor(filesColor);
        filesCountLabel.setGravity(Gravity.RIGHT);

        addView(filesCountLabel);

        // Progress View.
        progressView = new ProgressBar(ac, null, android.R.attr.progressBarStyleHorizontal);
        progressView.setMax(100);

        addView(progressView);

        // Chevron Related.
        chevron = new TextView(ac);
        chevron.setTypeface(zalreza.awesomeTypeface);
        chevron.setTextColor(iconColor);
        chevron.setText("\uf054\0");
        chevron.setLines(1);
        chevron.setTextSize(iconFontSize);
        chevron.setGravity(Gravity.RIGHT);

        addView(chevron);

        // Button.
        actionBtn = new Button(ac);
        // Not focusable, so the list row itself can still be selected and clicked.
        actionBtn.setBackgroundColor(0);  // Transparent.
        actionBtn.setFocusable(false);
        actionBtn.setFocusableInTouchMode(false);
        actionBtn.setTag(this);// !! For action click callback.
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionClickListener != null) {
                    Object tag = v.getTag();

                    // The tag set on the button points back to its cell, so the listener gets the
                    // cell and position without looking them up.
                    if (tag instanceof PlaylistCell) {
                        PlaylistCell cell = (PlaylistCell) tag;

                        actionClickListener.onCellActionClicked(cell, cell.position);
                    }
                }
            }
        });

        addView(actionBtn);
    }

    public void setStatusColor(int color) {
        status.setTextColor(color);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        // Icon Related.
        int iconPad = (h * 3) / 100;

        // The glyph fills the full h-wide icon square and is moved 5 px down.
        centerLabel(iconLabel, h, 0, h, 5);

        // The image is 60% of h, centred in the square and then shifted by iconPad. For h 100:
        // imageSize 60, offset 20, iconPad 3, giving a frame of 23..83 on both axes, shared with
        // the spinner.
        int imageSize = (h * 60) / 100;
        int offset = (h - imageSize) / 2;

        iconImage.layout(iconPad + offset, iconPad + offset, imageSize + iconPad + offset, imageSize + iconPad + offset);
        activityView.layout(iconPad + offset, iconPad + offset, imageSize + iconPad + offset, imageSize + iconPad + offset);

        // The title starts 3% of the width past the icon square and takes 60% of the rest: for w
        // 500 and h 100, titleLeft is 115 and titleWidth is 240.
        int titleLeft = h + (w * 3) / 100;
        int titleWidth = (w - h) * 60 / 100;

        // Title Related.
        centerLabel(title, h, titleLeft, titleWidth, 0);

        // Status Related.
        int all = w - h;
        int statusLeft = titleLeft + titleWidth;
        // With the same numbers: all is 400, statusLeft is 355 and statusWidth is (400 - 240) * 80
        // / 100 = 128, so the status spans 355..483.
        int statusWidth = (all - titleWidth) * 80 / 100;

        centerLabel(status, h, statusLeft, statusWidth, 0);
        // The files label uses the first third of the status area, 355..397 in the example.
        centerLabel(filesCountLabel, h, statusLeft, statusWidth * 33 / 100, 0);

        // For statusWidth 128 this is 6, since integer division drops the .4.
        int marginSmall = statusWidth * 5 / 100;

        // The bar fills the rest of the status area between small margins, 403..477 in the
        // example, and is 40% of h tall, centred vertically at 30..70.
        progressView.layout(
                statusLeft + (statusWidth * 33 / 100) + marginSmall,
                (h - (h * 40 / 100)) / 2,
                statusLeft + statusWidth - marginSmall,
                (h * 40 / 100) + (h - (h * 40 / 100)) / 2
        );

        // The chevron starts at w - h (400 in the example) and is h - marginSmall wide, reaching
        // 494.
        centerLabel(chevron, h, all, h - marginSmall, 0);

        // The button covers exactly the icon square, so only taps on the icon fire the action
        // callback.
        actionBtn.layout(0, 0, h, h);
    }

    /**
     * Takes a width, not a right edge. The box is 120% of the line height, centred vertically and
     * then moved down by offsetFactor pixels.
     */
    private void centerLabel(TextView v, int h, int left, int width, int offsetFactor) {
        int tmpH = v.getLineHeight();

        tmpH = (tmpH * 120) / 100;

        int tmpTop = (h - tmpH) / 2;

        v.layout(left, tmpTop + offsetFactor, left + width, tmpTop + tmpH + offsetFactor);
    }

    public interface onActionClickListener {
        void onCellActionClicked(PlaylistCell cell, int pos);
    }
}
