/*
 * Builds a horizontally scrolling strip of label/value cells describing what is playing: a
 * playlist item (play number, angle, tag values), a flow clip (clip number, angle, tags), or only
 * an angle. Each build overload first calls newView, which swaps in a fresh inner horizontal
 * LinearLayout, so cells from an earlier build never pile up. Cells are then appended in order
 * through addCell, which stacks an uppercased label over an uppercased value. The angle cell
 * appears only if setHasAngles(true) was called beforehand and a non-null angle name is passed.
 * Cell spacing and font sizes switch on zalreza.isPad.
 */
package com.zalreza.android.app.components;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.Tag;
import com.zalreza.android.core.ui.elements.Gfx;

import java.util.Locale;

public class BannerView extends HorizontalScrollView {
    private final Context context;
    private LinearLayout view = null;
    private Typeface   bannerFont;
    /**
     * Defaults to false, which suppresses the Angle cell in all three build overloads until
     * setHasAngles(true) is called.
     */
    private boolean    hasAngles;
    private final ZalreZa zalreza;


    public BannerView(Context context, ZalreZa zalreza) {
        super(context);

        this.context = context;
        this.zalreza = zalreza;

        // One monospace typeface shared by every label and value in every cell.
        bannerFont = Typeface.create("monospace", Typeface.NORMAL);

        setBackgroundColor(zalreza.getColor(R.color.banner_cell_bkgnd));
        setAlpha(0.8f);
    }

    public void setHasAngles(boolean hasAngles) {
        this.hasAngles = hasAngles;
    }

    /**
     * Discards the previous inner layout with all its cells; on the first call view is still null,
     * so nothing is removed. addCell writes into view, so a build must run before any cell is
     * added.
     */
    private void newView() {
        if (view != null) {
            removeView(view);
        }

        view = new LinearLayout(context);

        view.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        view.setLayoutParams(params);
        addView(view);
    }


    /**
     * A null playItem leaves the banner empty. playItem.index.index is zero-based and shown
     * one-based, e.g. index 4 of 12 plays gives "5/12".
     */
    public void build(PlayItem playItem, String angleName, int playlistPlaysCount) {
        // Clears cells left by any earlier build, whichever overload produced them.
        newView();

        if (playItem != null) {
            // For playlists, we want a banner to look like this:
            // Play/Total | Angle | ...
            String cellName, cellValue;

            // Play/Total
            cellName = "Play";
            cellValue = String.format(Locale.US,"%d/%d", playItem.index.index + 1, playlistPlaysCount);
            addCell(cellName, cellValue);

            // Add (video) angle cell.
            if (angleName != null && hasAngles) {
                cellName = "Angle";
                cellValue = angleName;
                addCell(cellName, cellValue);
            }

            // Cells whose tag is null or whose label is null or empty are skipped, so the banner
            // only shows columns that have a value; the cell name comes from the label of the
            // column's ta.
            for (TagCell cell: playItem.row.cells) {
                cellValue = cell.cellTag != null ? cell.cellTag.label : null;

                if (cellValue != null && !cellValue.isEmpty()) {
                    cellName = cell.column.ta.label;
                    addCell(cellName, cellValue);
                }
            }
        }
    }


    public void build(FlowClip clip, String angleName, int flowClipsCount) {
        newView();

        if (clip != null) {
            // We want a banner to look like this:
            // Clip# | Angle | ...
            String cellName, cellValue;

            // Clip/Total
            cellName = "Clip";

            // A count of zero or less drops the total: clip index 2 gives "3/10" with a count of
            // 10, but just "3" with a count of 0.
            if (flowClipsCount > 0) {
                cellValue = String.format(Locale.US,"%d/%d", clip.index + 1, flowClipsCount);
            } else {
                cellValue = String.format(Locale.US,"%d", clip.index + 1);
            }

            addCell(cellName, cellValue);

            // Add (video) angle cell.
            if (angleName != null && hasAngles) {
                cellName = "Angle";
                cellValue = angleName;
                addCell(cellName, cellValue);
            }

            // Tags with a null or empty label are skipped; the name comes from the session and may
            // be null, which addCell turns into a blank label.
            for (Tag tag: clip.tags) {
                cellValue = tag.label;
                cellName = zalreza.session.attribLabelForTag(tag);

                if (cellValue != null && !cellValue.isEmpty()) {
                    addCell(cellName, cellValue);
                }
            }
        }
    }


    /**
     * Shows at most one Angle cell; a null name or hasAngles false leaves the strip empty.
     */
    public void build(String angleName) {
        newView();

        if (angleName != null && hasAngles) {
            addCell("Angle", angleName);
        }
    }


    /**
     * The value must be non-null, because it is uppercased. A null name (a tag of an attribute the
     * session does not know) shows a blank label.
     */
    private void addCell(String cellName, String cellValue) {
        String labelName = cellName != null ? cellName.toUpperCase() : "";
        String labelValue = cellValue.toUpperCase();

        // The gap is applied as a right margin after each cell, Gfx.dp(30) on pads and Gfx.dp(20)
        // on phones.
        int gapAfterLabel = Gfx.dp(zalreza.isPad ? 30 : 20);

        // Minimum cell width is the wider value minus the gap: Gfx.dp(50) - Gfx.dp(30) on pads,
        // Gfx.dp(30) - Gfx.dp(20) on phones.
        int cellWidth = Gfx.dp(zalreza.isPad ? 50 : 30) - gapAfterLabel;

        // TextView.setTextSize(float) treats these as sp, so labels are 14 or 8 sp and values 18
        // or 11 sp.
        final float labelFontSize = zalreza.isPad ? 14 : 8;
        final float valueFontSize = zalreza.isPad ? 18 : 11;

        LinearLayout layout = new LinearLayout(context);

        LinearLayout.LayoutParams params;

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, 0, gapAfterLabel, 0);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setMinimumWidth(cellWidth);

        TextView label = new TextView(context);
        params =  new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(params);
        label.setText(labelName);
        label.setTypeface(bannerFont);
        label.setTextSize(labelFontSize);
        label.setTextColor(zalreza.getColor(R.color.banner_text));

        TextView value = new TextView(context);

        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        value.setLayoutParams(params);
        value.setText(labelValue);
        value.setTypeface(bannerFont);
        value.setTextSize(valueFontSize);
        value.setTextColor(zalreza.getColor(R.color.banner_text));

        // Label is added first so the vertical layout puts the attribute name above its value.
        layout.addView(label);
        layout.addView(value);

        view.addView(layout);
    }
}
