/*
 * Full-size overlay that shows a spinner centred in the video with one line of text just below it.
 * Whether it shows is computed in updateState from the visible and busy flags, a nesting counter
 * set by pause and resume, and a delayed flag. busyMsg on a hidden overlay starts a one-shot
 * Timer; until it fires, updateState changes nothing, and DelayTask then posts delayDone to the UI
 * thread, which clears the delay and applies the current state. hideMsg cancels any pending delay.
 */
package com.zalreza.android.core.ui.video;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.ui.elements.Gfx;

import java.util.Timer;
import java.util.TimerTask;

public class VideoMessageOverlay extends ViewGroup
{
    /**
     * Static, so the font size is chosen once, from the first ZalreZa passed, and shared by all
     * overlays.
     */
    private static boolean first_call = true;
    private static int messageFontSize;

    private final Activity activity;
    private final TextView message;
    private final ProgressBar activityView;
    /**
     * Count of unmatched pause calls; while above zero the overlay stays invisible.
     */
    private int disabled = 0;
    private boolean visible = false;
    private boolean busy = false;
    /**
     * While true, updateState leaves both views as they are.
     */
    private boolean delayed = false;
    private Timer timer = null;
    private Object lock = new Object();

    public VideoMessageOverlay(Activity activity, ZalreZa zalreza)
    {
        super(activity);
        this.activity = activity;
        if (first_call)
        {
            messageFontSize = zalreza.isPad ? 60 : 30;
            first_call = false;
        }

        // set the layout params to fill the parent completely
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // set the background color
        setBackgroundColor(zalreza.getColor(R.color.video_overlay_bkgnd));

        // add a text view to hold the message
        message = new TextView(activity);
        message.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        message.setTypeface(zalreza.helveticaTypeface, Typeface.NORMAL);
        message.setTextSize(messageFontSize);
        message.setTextColor(zalreza.getColor(R.color.video_overlay_text));
        message.setLines(1);
        addView(message);

        // add an activity view to show that work is being done
        activityView = new ProgressBar(activity);
        addView(activityView);

        // until something is set, this view is hidden
        hideMsg();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Example: if activitySideLength is 100 and the height is 600, activityY is (600 - 100) /
        // 2 = 250 and the message starts at 250 + 100 + padding.
        int wd = r - l;

        // layout the contents
        int padding = Gfx.dp(5);
        int activitySideLength = Gfx.dp(50);
        int activityX = (wd - activitySideLength) / 2;
        int activityY = (b - t - activitySideLength) / 2;
        activityView.layout(activityX, activityY, activityX + activitySideLength, activityY + activitySideLength);
        // Line height plus 20%, in integer maths: a line height of 50 gives 60.
        int msgh = (120 * message.getLineHeight()) / 100;
        int msgy = activityY + activitySideLength + padding;
        message.layout(0, msgy, wd, msgy + msgh);
    }

    /**
     * Shows text without the spinner. It starts no delay of its own, but a delay already pending
     * still holds back the change until it ends.
     */
    public void showMsg(String msg, float delay)
    {
        visible = true;
        busy = false;
        message.setText(msg);
        updateState();
    }

    /**
     * Delays only when the overlay was hidden, so a busy message that follows a visible one
     * switches at once. Example: busyMsg("Loading", 0.5) on a hidden overlay shows nothing for 500
     * ms.
     */
    public void busyMsg(String msg, float delay)
    {
        if (!visible) {
            startDelay(delay);
        }
        visible = true;
        busy = true;
        message.setText(msg);
        updateState();
    }

    private void updateState()
    {
        if (!delayed) {
            setVisibility((disabled == 0) && visible ? View.VISIBLE : View.INVISIBLE);
            activityView.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void startDelay(float delay)
    {
        cancelDelay();
        delayed = true;
        timer = new Timer();
        long ms = (long)(1000*delay);
        // One run, after ms. delayDone cancels the timer.
        timer.schedule(new DelayTask(this), ms);
    }

    private void delayDone()
    {
        cancelDelay();
        updateState();
    }

    /**
     * Clears the flag even with no timer, so hideMsg also works when no delay is pending.
     */
    private void cancelDelay()
    {
        delayed = false;
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
    public void hideMsg()
    {
        cancelDelay();
        visible = false;
        busy = false;
        updateState();
    }

    public void pause()
    {
        ++disabled;
        updateState();
    }

    /**
     * Two pauses need two resumes; extra resumes are clamped at zero, and the state is applied
     * only once the count reaches zero.
     */
    public void resume()
    {
        --disabled;
        if (disabled <= 0)
        {
            disabled = 0;
            updateState();
        }
    }

    /**
     * Fires on the Timer's thread and hands delayDone to the UI thread, because it changes view
     * visibility.
     */
    private class DelayTask extends TimerTask
    {
        private final VideoMessageOverlay msgview;

        public DelayTask(VideoMessageOverlay msgview)
        {
            this.msgview = msgview;
        }
        public void run()
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    synchronized(lock) {
                        msgview.delayDone();
                    }
                }
            });
        }
    }
}
