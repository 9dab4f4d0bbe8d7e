/*
 * Lays out one review comment as a vertical stack: a header row with the sender label followed by
 * the italic time label, then the comment text underneath. Colours, typeface and font sizes all
 * come from the ReviewerView passed in, so comments built for one reviewer share its styling. The
 * constructor only creates empty views; fromLabel, whenLabel and text are public and filled in by
 * the caller, which also sets comment and position. position stays -1 until assigned, and delegate
 * stays null until a caller sets it.
 */
package com.zalreza.android.app.components;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.android.core.models.ReviewComment;
import com.zalreza.android.core.ui.elements.Gfx;

public class CommentView extends LinearLayout {
    private final Activity activity;
    private LinearLayout header;
    public TextView fromLabel;
    public TextView whenLabel;
    public TextView text;
    public ReviewComment comment = null;
    public int position = -1;

    public Delegate delegate = null;


    /**
     * Callback for a long press on a comment view, handed the view so the receiver can read its
     * comment and position.
     */
    interface Delegate {
        void commentViewLongPress(CommentView commentView);
    }

    public CommentView(Activity activity, ReviewerView reviewer) {
        super(activity);

        this.activity = activity;

        int fullLength = LinearLayout.LayoutParams.MATCH_PARENT;
        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The same padding goes on the left, top and right of the whole comment (bottom is 0) and
        // also separates the time label from the sender label.
        int pad = Gfx.dp(15);

        // Set vertical orientation.
        setOrientation(LinearLayout.VERTICAL);

        // Set layout to FILL|FIT.
        setLayoutParams(new ViewGroup.LayoutParams(fullLength, wrapContent));

        // Pad.
        setPadding(pad, pad, pad, 0);

        // Build the (nested) comment header (From and When).
        header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);

        // From and When.
        fromLabel = new TextView(activity);
        fromLabel.setLayoutParams(new LinearLayout.LayoutParams(wrapContent, wrapContent));
        fromLabel.setTextColor(reviewer.fromColor);
        fromLabel.setTypeface(reviewer.textFont);
        fromLabel.setTextSize(reviewer.fromFontSize);

        whenLabel = new TextView(activity);
        // Full width lets the time label take whatever header space remains after the sender label
        // wraps its text.
        whenLabel.setLayoutParams(new LinearLayout.LayoutParams(fullLength, wrapContent));
        whenLabel.setTextColor(reviewer.whenColor);
        whenLabel.setTypeface(reviewer.textFont, Typeface.ITALIC);
        whenLabel.setTextSize(reviewer.whenFontSize);
        whenLabel.setGravity(Gravity.START);
        whenLabel.setPadding(pad, 0, 0, 0);

        header.addView(fromLabel);
        header.addView(whenLabel);

        addView(header);

        // Comment Text.
        text = new TextView(activity);
        text.setTextColor(reviewer.textColor);
        text.setTypeface(reviewer.textFont);
        text.setTextSize(reviewer.textFontSize);

        addView(text);
    }

}
