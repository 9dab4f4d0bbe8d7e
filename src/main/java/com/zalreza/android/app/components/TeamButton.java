/*
 * Builds one tappable row for a team as a horizontal LinearLayout with three weighted labels: team
 * name, sport and role. The constructor picks height, padding and text size from the ZalreZa
 * instance's isPad flag, and then creates the labels through addLabel, which reads that padding.
 * With weights 7, 5 and 4, the labels take 7/16, 5/16 and 4/16 of the row width. setHeader later
 * swaps the background and all three label colours between the header style and the normal style.
 */
package com.zalreza.android.app.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.Team;
import com.zalreza.android.core.ui.elements.Gfx;

public class TeamButton extends LinearLayout {
    private final TextView team_name;
    private final TextView sport_name;
    private final TextView user_role;
    private final Delegate delegate;
    private ZalreZa zalreza = ZalreZa.instance(null);

    /**
     * These are phone defaults in dp. On pad devices the constructor replaces both before they are
     * used.
     */
    private int height = Gfx.dp(50);
    private int pad = Gfx.dp(10);

    public interface Delegate {
        void teamButtonPressed(TeamButton button);
    }

    public TeamButton(Context context, Team team, Delegate delegate) {
        super(context);

        int textSize;

        // On pad devices the row is 80dp high, with 15dp padding and 24 text, instead of 50dp,
        // 10dp and 14.
        if (zalreza.isPad) {
            height = Gfx.dp(80);
            this.pad = Gfx.dp(15);
            textSize = 24;
        } else {
            textSize = 14;
        }

        // The row uses AbsListView.LayoutParams because TeamButtonAdapter.getView hands this view
        // straight to a list as a row.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                     this.height));

        setGravity(Gravity.CENTER_VERTICAL);

        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.team_button);

        setPadding(this.pad, this.pad, this.pad, this.pad);

        this.delegate = delegate;

        // Each label is appended with addView, so the order of these calls sets the left-to-right
        // order: name, sport, role.
        team_name = addLabel(7f, team.name, textSize, zalreza.helveticaTypeface,
                             Typeface.NORMAL);

        sport_name = addLabel(5f, team.sport, textSize, zalreza.helveticaTypeface,
                              Typeface.NORMAL);

        user_role = addLabel(4f, team.role, textSize, zalreza.helveticaTypeface,
                             Typeface.NORMAL);
    }

    public TextView addLabel(float weight, String text, float textSize, Typeface font,
                             int style) {
        TextView label = new TextView(this.getContext());
        // A zero width with a weight lets LinearLayout share the row width by weight alone.
        LinearLayout.LayoutParams layoutParams = new LayoutParams(0,
                                                                  LayoutParams.MATCH_PARENT);
        layoutParams.weight = weight;

        label.setLayoutParams(layoutParams);

        label.setText(text);
        label.setTextColor(zalreza.getColor(R.color.team_button_text));
        label.setGravity(Gravity.CENTER_VERTICAL);
        // Only left padding is set, which separates each label from the one before it.
        label.setPadding(this.pad, 0, 0, 0);
        label.setTypeface(font, style);
        // The one-argument setTextSize reads the value as sp, so the text follows the user's font
        // scale.
        label.setTextSize(textSize);

        addView(label);

        return label;
    }

    /**
     * Returns the team name only, not the sport or role.
     */
    public CharSequence getText() {
        return this.team_name.getText();
    }

    public void setHeader(boolean val) {
        // True gives header colours and background, and false restores the button look. Calling it
        // twice with the same value changes nothing.
        int textColor = zalreza.getColor(val ? R.color.team_header_text : R.color.team_button_text);

        this.setBackgroundResource(val ? R.drawable.team_header : R.drawable.team_button);

        team_name.setTextColor(textColor);
        user_role.setTextColor(textColor);
        sport_name.setTextColor(textColor);
    }
}
