/*
 * Builds the translucent bottom playback bar: a SeekBar counting milliseconds, elapsed and total
 * time labels, a MarkerStrip under the seek bar, and VidButtons whose presses go to the given
 * delegate. Tablets get only the labels and the scrubber, between two hidden buttons. Phones get
 * previous, play/pause and next on the left and the angle switch on the right. setDuration sets
 * the range and setTime moves the thumb and the label. Each SeekBar event refreshes the elapsed
 * label before being passed to the OnChangeListener.
 */
package com.zalreza.android.core.ui.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;

import java.util.Locale;

public class ScrubBarControl extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * position is in seconds, relative to the offset last given to setTime, and userInvoked is the
     * SeekBar's fromUser flag.
     */
    public interface OnChangeListener {
        void onScrubBarChanged(ScrubBarControl sender, float position, boolean userInvoked);
        void onScrubBarStart(ScrubBarControl sender);
        void onScrubBarEnd(ScrubBarControl sender);
    }
    
    private final ZalreZa zalreza;
    
    public final VidButton switchAngle;
    public final VidButton prevClip;
    public final VidButton nextClip;
    public final VidButton playPause;
    public final VidButton trash;
    public final TextView playTime;
    public final TextView playLength;

    private final SeekBar scrubber;
    private final MarkerStrip markerStrip;
    /**
     * Progress is kept in thousandths of a second; for example, 12.345 s is stored as 12345.
     */
    private final float scrubberUnits = 1000;
    private final RelativeLayout scrubberView;
    
    /**
     * This offset is added to the progress when showing elapsed time, so the label can show
     * absolute time while the seek bar counts from the offset.
     */
    private float timeOffset = 0;
    
    private OnChangeListener listener = null;
    
    
    public ScrubBarControl(Context context, ZalreZa zalreza, VidButton.Delegate l) {
        super(context);
        this.zalreza = zalreza;
        
        setBackgroundColor(context.getResources().getColor(R.color.scrubb_bar));
        {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // This aligns the bar to the bottom when it is placed inside a RelativeLayout.
            setLayoutParams(p);
        }
        int m = Gfx.dp(zalreza.isPad ? 5 : 2);
        setPadding(m, m, m, m);
        setGravity(Gravity.CENTER_VERTICAL);
        setAlpha(0.8f);

        playTime = new TextView(context);
        playLength = new TextView(context);
        scrubber = new SeekBar(context);
        markerStrip = new MarkerStrip(context);
        scrubberView = new RelativeLayout(context);
        LinearLayout markersLayout = new LinearLayout(context);
        LinearLayout markersFiller = new LinearLayout(context);

        // The bar listens to its own seek bar, so programmatic setProgress calls also reach
        // onProgressChanged, with fromUser false.
        scrubber.setOnSeekBarChangeListener(this);
        
        int btnSize = Gfx.dp(zalreza.isPad ? 48 : 35);
        int btnInset = Gfx.dp(zalreza.isPad ? 10 : 5);
        int fontSize = zalreza.isPad ? 29 : 18;
        int labelSize = zalreza.isPad ? 18 : 14;
    	switchAngle = new VidButton(context, zalreza, btnSize, btnInset, l);
        playPause = new VidButton(context, zalreza, btnSize, btnInset, l);
        nextClip = new VidButton(context, zalreza, btnSize, btnInset, l);
        prevClip = new VidButton(context, zalreza, btnSize, btnInset, l);
        trash = new VidButton(context, zalreza, btnSize, btnInset, l);
        
        switchAngle.makeButton(7, "\uf074\0", null, fontSize);
        playPause.makeToggle(12, "\uf04b\0", "\uf04c\0", null, fontSize);
        nextClip.makeButton(3, "\uf051\0", null, fontSize);
        prevClip.makeButton(4, "\uf048\0", null, fontSize);
        trash.makeButton(11, "\uf014\0", null, fontSize);
        trash.setHidden(true);
        
        initTimeLabel(playTime, 110, labelSize);
        initTimeLabel(playLength, 110, labelSize);
        
        playLength.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)2.5));
        playTime.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)2.5));
        
        scrubberView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)1.0));
        
        // Scrubber and markers must be split.
        scrubber.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            markersLayout.setLayoutParams(p);
        }
        markerStrip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)1.0));
        markersFiller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)1.0));
        // The strip and an equal-weight filler split the vertical space, so the markers sit in the
        // top half of the bar.
        markersLayout.setOrientation(LinearLayout.VERTICAL);
        markersLayout.addView(markerStrip);
        markersLayout.addView(markersFiller);
        scrubberView.addView(markersLayout);
        // The seek bar is added after the marker layout, so it draws over the markers and gets
        // touches first.
        scrubberView.addView(scrubber);
        
        // Padding of marker strip must equal padding of seek bar thumb so they align.
        markerStrip.padding = 20;
        // Both paddings are raw pixels, not dp. The strip places value v at 20 + v / maxValue *
        // (width - 40), minus half the marker width; for example, width 440, max 100 and value 50
        // give 220.
        scrubber.setPadding(20, 0, 20, 0);
        
        // On tablets, the play, clip and angle buttons are still created and public, but they are
        // not added to this bar.
        if (zalreza.isPad) {
        	// use first button as a spacer
            addView(trash.view);
        	// Play time
            addView(playTime);
            // scrubber
            addView(scrubberView);
        	// Play length
            addView(playLength);
        	// spacer
        	VidButton spacer = new VidButton(context, zalreza, btnSize, btnInset, l);
        	spacer.makeButton(0, "\uf014\0", null, fontSize);
        	spacer.setHidden(true);
            addView(spacer.view);
        } else {
            addView(prevClip.view);
            addView(playPause.view);
            addView(nextClip.view);
            addView(playTime);
            addView(scrubberView);
            addView(playLength);
            addView(switchAngle.view);
        }
    }

    /**
     * Sets white text, the Helvetica typeface, the given size and centered gravity.
     */
    private void initTimeLabel(TextView lbl, int w, float fontSize) {
        lbl.setTextColor(zalreza.getColor(R.color.white));
        lbl.setTypeface(zalreza.helveticaTypeface, Typeface.NORMAL);
        lbl.setTextSize(fontSize);
        lbl.setGravity(Gravity.CENTER);
    }
    
    private String getTimeLabel(float fTime) {
        // The time is truncated to whole seconds; for example, 125.7 becomes 125, which gives mins
        // 2 and secs 5, shown as "02:05".
        int iTime = (int)(fTime * 100) / 100;
        int mins = (iTime / 60);
        int secs = (iTime % 60);
        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * @return position of scrubbar control in seconds (1 msec resolution)
     */
    public float getPosition() {
        // The result excludes timeOffset: progress 12345 returns 12.345, whatever offset setTime
        // last used.
        return scrubber.getProgress() / scrubberUnits;
    }

    /**
     * Set length of content in seconds.
     */
    public void setDuration(float fLength) {
        // For example, 90.5 gives max 90500 and the label "01:30". The strip's maxValue changes as
        // well, so the refresh repositions its markers for the new range.
        if (fLength > 0) {
            scrubber.setMax((int)(fLength * scrubberUnits));
            markerStrip.maxValue = fLength;
            playLength.setText(getTimeLabel(fLength));
            markerStrip.refresh();
            markerStrip.setVisibility(View.VISIBLE);
        } else {
            // A zero or negative length empties the seek bar and hides the markers.
            scrubber.setMax(0);
            scrubber.setProgress(0);
            markerStrip.setVisibility(View.INVISIBLE);
        }
    }

    public void setTime(float fTime) {
        setTime(fTime, 0);
    }
    
    public void setTime(float fTime, float fOffset) {
        // The progress stores time minus offset; for example, fTime 70 with fOffset 60 gives
        // progress 10000 and the label "01:10".
        scrubber.setProgress((int)((fTime - fOffset) * scrubberUnits));
        timeOffset = fOffset;
        // Any onProgressChanged raised by the setProgress above ran updateTime with the previous
        // offset, so the label is recomputed once the new offset is stored.
        updateTime();
    }
    
    private void updateTime() {
        float t = scrubber.getProgress() / scrubberUnits + timeOffset;
        playTime.setText(getTimeLabel(t));
    }

    public void clearMarkers() {
        markerStrip.clearMarkers();
    }
    
    public void refreshMarkers() {
        markerStrip.refresh();
    }
    
    public Marker newMarker() {
        // The marker is created and attached to the strip. The caller sets its value and then
        // calls refreshMarkers to place it.
        Marker marker = markerStrip.newMarker();
        markerStrip.addMarker(marker);
        return marker;
    }
    
    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }
    
    // ================================
    // SeekBar.OnSeekBarChangeListener
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The listener gets the progress in seconds without the offset, while the label shows it
        // with the offset added.
        updateTime();
        if (listener != null) {
            listener.onScrubBarChanged(this, progress / scrubberUnits, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The start and end of a user drag are forwarded to the listener after the label is
        // refreshed.
        updateTime();
        if (listener != null) {
            listener.onScrubBarStart(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateTime();
        if (listener != null) {
            listener.onScrubBarEnd(this);
        }
    }

    private void log(String fmt, Object... params) {
        String message = String.format(Locale.US, fmt, params);
        Log.v("ScrubBar", message);
    }
}
