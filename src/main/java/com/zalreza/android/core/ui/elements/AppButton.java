/*
 * Builds a full-width list row that shows an icon glyph to the left of a text label, sized for
 * phone or tablet. The constructor reads the fonts, the tablet flag and the accent color from the
 * shared ZalreZa object. It sets the row height and font sizes, then adds the icon in a square
 * sized from that height, followed by the title. The public type and getText let owners tell rows
 * apart.
 */
package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;

public class AppButton extends LinearLayout{
    public enum Type { ACCOUNT, VIDEOS, DOWNLOADS, HIGHLIGHTS, TEAM_HL, USER_HL, SCHEDULES, REVIEWS, TEAM };
    
    public interface Delegate {
        void appButtonPressed(AppButton appButton);
    }
    
    private final Delegate delegate;
    
    public final Type type;
    
    /**
     * These are created in field initializers, which run after super(context), so getContext()
     * already returns the constructor's context.
     */
    private final TextView title = new TextView(getContext());
    private final TextView icon = new TextView(getContext());

    /**
     * These are the phone defaults, and the tablet branch below replaces them. Gfx.dp reads a
     * density that is 0 until Gfx.instance has run, so these sizes come out as 0 if that call has
     * not happened yet.
     */
    private int height = Gfx.dp(50);
    private int iconFontSize = 20;
    private int pad = Gfx.dp(10);
    
    public AppButton(Context context, Type type, String text, CharSequence icon, AppButton.Delegate delegate) {
        super(context);
        ZalreZa zalreza = ZalreZa.instance(null); 
        
        title.setTypeface(zalreza.gothicTypeface, Typeface.NORMAL);
        this.icon.setTypeface(zalreza.elusiveTypeface, Typeface.NORMAL);
        int fontSize = 20;
        if (zalreza.isPad) {
        	height = Gfx.dp(100);
        	iconFontSize = 30;
            pad = Gfx.dp(15);
            fontSize = 32;
        }
        // AbsListView params are used because AppButtonAdapter hands these rows to a list as item
        // views.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.app_button);
        setPadding(0, 0, 0, 0);
        this.type = type;
        this.delegate = delegate;
        
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title.setText(text);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(0, 0, 0, 0);
        title.setTextSize(fontSize);
        title.setTextColor(Color.argb(255, 225, 225, 225));
        // The icon box is 65% of the row height; for example, a 100 px row gives a 65 px square.
        int w = ((height * 65) / 100);
        this.icon.setLayoutParams(new ViewGroup.LayoutParams(w, w));
        this.icon.setText(icon);
        this.icon.setGravity(Gravity.CENTER);
        this.icon.setPadding(0, 0, 0, 0);
        this.icon.setTextSize(iconFontSize);
        this.icon.setTextColor(zalreza.blueColor);
        addView(this.icon);
        addView(title);
    }
    
    public CharSequence getText() {
        return title.getText();
    }
}
