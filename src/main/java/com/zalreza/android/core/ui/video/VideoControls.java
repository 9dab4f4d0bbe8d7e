/*
 * Base class for the controls drawn over a video: it keeps a message overlay and a list of
 * toggleable control views inside a VideoView, and forwards user actions such as skips, angle
 * changes, scrubbing and star presses to a VideoController. setPlayer and kill go through
 * newPlayer, which, while holding lock, stops the update timer, detaches from the old view, then
 * reattaches and restarts the timer only when a view is given. While a player is set, the timer
 * posts doUpdate to the UI thread every 50 ms. The many empty methods are hooks that subclasses
 * override to draw play state, clips, tags and telestrations.
 */
package com.zalreza.android.core.ui.video;

import android.app.Activity;
import android.view.View;

import com.zalreza.android.app.components.PlayItem;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.media_players.VSMediaPlayer;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.Telestration;
import com.zalreza.android.core.ui.elements.VideoView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoControls implements VideoView.OnSingleTapListener, VideoView.OnDoubleTapListener
{
    /**
     * Target of every forwarded action; each forward is skipped while this is null.
     */
    protected VideoController controller;
    protected VideoMessageOverlay message = null;
    protected VSMediaPlayer player = null;
    protected String title = "";
    protected boolean zoomMode = false;
    protected boolean hidden = false;
    protected boolean scrubbing = false;
    /**
     * Tracks only the views in controls; the message overlay and permanent controls keep their own
     * visibility.
     */
    protected boolean controlsHidden = false;

    protected int clipCount = 0;
    protected int angleCount = 0;
    protected boolean showAngle = true;
    protected boolean supportsVariableSpeeds = false;

    protected float duration = -1;
    protected boolean hasClips = false;

    protected boolean allowTelestrationEdits = false;
    protected boolean telestrationHasUnsavedEdits = false;

    protected boolean showClipStar = false;
    protected boolean showFilterStar = false;

    protected float bannerYPos = 0;

    protected final Activity activity;
    protected final ZalreZa zalreza;

    /**
     * Set by scrubberStart and scrubberEnd only; true once a scrub has finished and until the next
     * one starts.
     */
    private boolean scrubEnded = false;
    /**
     * Non-null exactly while periodic updates are scheduled; UpdateTask checks it before calling
     * doUpdate.
     */
    private Timer timer = null;
    /**
     * Shared by newPlayer and the UI-thread update runnable, so doUpdate cannot run while the
     * player and view are being swapped.
     */
    private final Object lock = new Object();

    protected VideoView videoView = null;
    /**
     * Views shown and hidden together by setControlsHidden; only addControl puts views here.
     */
    private final ArrayList<View> controls = new ArrayList<View>();

    VideoControls(Activity activity, ZalreZa zalreza)
    {
        this.activity = activity;
        this.zalreza = zalreza;
    }

    /**
     * INVISIBLE rather than GONE, so hidden controls keep their layout space.
     */
    public void setControlsHidden(boolean hidden)
    {
        for (View control : controls)
        {
            control.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
        controlsHidden = hidden;
    }
    public boolean controlsHidden() {return controlsHidden;}

    public boolean showClipStar() {return showClipStar;}
    public void setShowClipStar(boolean show) {showClipStar = show;}

    public boolean showFilterStar() {return showFilterStar;}
    public void setShowFilterStar(boolean show) {showFilterStar = show;}

    public VideoController controller() {return controller;}
    public void setController(VideoController controller) {this.controller = controller;}

    public void setDuration(float duration) {this.duration = duration;}

    /**
     * Flips visibility, then tells the controller the new state, so true means the controls are
     * now hidden; returning true consumes the tap.
     */
    protected boolean handleSingleTap()
    {
        setControlsHidden(!controlsHidden);
        if (controller != null) controller.videoFullscreenModeChanged(controlsHidden);
        return true;
    }
    /**
     * Returns false so the double tap is not consumed; subclasses may override.
     */
    protected boolean handleDoubleTap() {return false;}
    public boolean onSingleTap(VideoView v, float x, float y) {return handleSingleTap();}
    public boolean onDoubleTap(VideoView v, float x, float y) {return handleDoubleTap();}

    /**
     * Needs initControlsView to have set videoView first; otherwise the view is dropped and not
     * tracked. A new control takes the current hidden state, so adding one while hidden keeps it
     * invisible.
     */
    void addControl(View view)
    {
        if (view == null || videoView == null) return;
        controls.add(view);
        view.setVisibility(controlsHidden ? View.INVISIBLE : View.VISIBLE);
        videoView.addView(view);
    }
    /**
     * Not added to controls, so taps never hide it and it stays outside the list; it is attached
     * only when a VideoView exists.
     */
    void addPermanentControl(View view)
    {
        if (view == null) return;
        if (videoView != null) videoView.addView(view);
    }
    void removeControl(View view)
    {
        controls.remove(view);
        if (videoView != null) videoView.removeView(view);
    }

    /**
     * Tears down any previous view first, so listeners are never registered twice; passing null
     * just detaches. A fresh, invisible message overlay is made for every attach. Always returns
     * true.
     */
    public boolean initControlsView(VideoView v)
    {
        uninitControlsView();
        if (v != null)
        {
            videoView = v;
            message = new VideoMessageOverlay(activity, zalreza);
            message.setVisibility(View.INVISIBLE);
            videoView.addView(message);
            videoView.addDoubleTapListener(this);
            videoView.addSingleTapListener(this);
        }
        return true;
    }
    /**
     * Clears message even when no view is attached, so the message helpers below become no-ops.
     */
    public void uninitControlsView()
    {
        if (videoView != null)
        {
            videoView.removeView(message);
            videoView.removeDoubleTapListener(this);
            videoView.removeSingleTapListener(this);
            videoView = null;
        }
        message = null;
    }

    /**
     * Empty hooks; subclasses override these to reflect player, clip and telestration changes.
     */
    public void updatePlayPosition(float pos) {}
    public void playbackStateDidChange() {}
    public void updatePlayItem(PlayItem item, String title) {}
    public void loadStateDidChange() {}
    public void isLoading(boolean loading) {}

    public void updateClip(FlowClip clip) {}
    public void updateClipIndex(int currIndex, int clipCount, ArrayList<String> std) {}
    public void updateTags(ArrayList<String> tags) {}
    public void updateNavBar() {}

    public void startEditingTelestrations() {}
    public void startTelestrations() {}
    public void newActiveTelestration(Telestration tst) {}
    public void telestrationDeleted(Telestration tst) {}
    public void commitTelestrationEdits() {}
    public void stopTelestrations() {}
    public void stopEditingTelestrations() {}

    public void updateAngleName(String name) {}
    public void buildBanner(int currIndex, int clipCount, ArrayList<String> std, int currAngle) {}
    public void updateControls() {}

    /**
     * Runs on the Timer's thread, so it posts the update to the UI thread, where views may be
     * touched.
     */
    private class UpdateTask extends TimerTask
    {
        private final VideoControls controls;
        UpdateTask(VideoControls controls) {this.controls = controls;}
        public void run()
        {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // A runnable posted just before suspendUpdateTask cancels the timer can still
                    // run; the null check under lock skips doUpdate in that case.
                    synchronized(lock) {
                        if (timer != null) controls.doUpdate();
                    }
                }
            });
        }
    }

    public void doUpdate() {} // called by update timer

    /**
     * Order matters: the timer stops first so no update sees a half-swapped state, then the old
     * view is detached. controls.clear only empties the list; views added with addControl are not
     * removed from the old VideoView here. With a null player resumeUpdateTask schedules nothing.
     */
    private void newPlayer(VSMediaPlayer player, VideoView view)
    {
        synchronized(lock) {
            suspendUpdateTask();
            uninitControlsView();
            controls.clear();

            this.player = player;
            // if a view is given, attach the controls to it and restart
            // the updates.  Otherwise we're done.
            if (view != null) {
                initControlsView(view);
                resumeUpdateTask();
            }
        }
    }

    private void suspendUpdateTask()
    {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Starts only when no timer runs and a player is set; the first update runs at once, then
     * every 50 ms, about 20 times a second.
     */
    private void resumeUpdateTask()
    {
        if (timer == null && player != null) {
            timer = new Timer();
            timer.schedule(new UpdateTask(this), 0, 50);
        }
    }

    // pass both null to this method to kill the player and remove any
    // views.
    void setPlayer(VSMediaPlayer player, VideoView view)
    {
        // Compares by identity; calling again with the same player and view is a no-op, so the
        // timer and overlay are not rebuilt.
        if (this.player != player || videoView != view)
        {
            newPlayer(player, view);
        }
    }

    /**
     * Hides the whole VideoView, unlike setControlsHidden, which hides only the tracked controls.
     */
    public void setHidden(boolean hidden)
    {
        if (this.hidden != hidden)
        {
            this.hidden = hidden;
            if (videoView != null) videoView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }
    public boolean hidden() {return hidden;}

    public void setTitle(String title) {this.title = title;}
    public String title() {return title;}

    void playbackFinished()
    {
        if (controller != null) controller.playbackFinished();
    }

    void skipNext()
    {
        if (controller != null) controller.skipNext();
    }

    void nextAngle()
    {
        if (controller != null) controller.nextAngle();
    }

    void skipPrevious()
    {
        if (controller != null) controller.skipPrevious();
    }

    void skipFrame(int frames)
    {
        if (controller != null) controller.skipFrame(frames);
    }

    public void togglePlay()
    {
        // A paused player goes to NORMAL_RATE; any other state, including a non-normal rate, goes
        // to PAUSED_RATE.
        player.setPlayRate(player.isPaused() ? player.NORMAL_RATE : player.PAUSED_RATE);
    }

    public void kill()
    {
        // Stops the timer, detaches from the view and forgets the player.
        newPlayer(null, null);
    }

    /**
     * Message helpers do nothing while no overlay exists, that is before initControlsView or after
     * uninitControlsView.
     */
    void showMsg(String msg, float tm)
    {
        if (message != null) message.showMsg(msg, tm);
    }

    public void busyMsg(String msg, float tm)
    {
        if (message != null) message.busyMsg(msg, tm);
    }

    void hideMsg()
    {
        if (message != null) message.hideMsg();
    }

    public void pauseMsgs()
    {
        if (message != null) message.pause();
    }

    public void resumeMsgs()
    {
        if (message != null) message.resume();
    }

    void scrubberStart()
    {
        scrubbing = true;
        scrubEnded = false;
    }

    void scrubberAdjustTime(float tm)
    {
        if (controller != null) controller.scrubberAdjustTime(tm);
    }

    /**
     * The final time is forwarded before the flags flip, so the controller still sees scrubbing as
     * true during its call.
     */
    public void scrubberEnd(float tm)
    {
        if (controller != null) controller.scrubberEnd(tm);
        scrubbing = false;
        scrubEnded = true;
    }

    public void filterStarPressed(Object sender)
    {
        if (controller != null) controller.filterStarPressed(sender);
    }

    public void clipStarPressed(Object sender)
    {
        if (controller != null) controller.clipStarPressed(sender);
    }

    public void setClipCount(int clipCount) {this.clipCount = clipCount;}
    public void setAngleCount(int angleCount) {this.angleCount = angleCount;}
    /**
     * A single angle or clip counts as none: a count of 1 makes these false, 2 makes them true.
     */
    public boolean hasAngles() {return angleCount() > 1;}
    public boolean hasClips() {return clipCount() > 1;}
    public boolean zoomMode() {return zoomMode;}
    public void setZoomMode(boolean mode) {zoomMode = mode;}
    public int clipCount() {return clipCount;}
    public int angleCount() {return angleCount;}

    public boolean showAngle() {return showAngle;}
    public void setShowAngle(boolean show) {showAngle = show;}

    public boolean supportsVariableSpeeds() {return supportsVariableSpeeds;}
    public void setSupportsVariableSpeeds(boolean supports) {supportsVariableSpeeds = supports;}

    public void setHasClips(boolean val) {hasClips = val;}

    public boolean allowTelestrationEdits() {return allowTelestrationEdits;}
    public void setAllowTelestrationEdits(boolean val) {allowTelestrationEdits = val;}
    public boolean telestrationHasUnsavedEdits() {return telestrationHasUnsavedEdits;}
    public void setTelestrationHasUnsavedEdits(boolean val) {telestrationHasUnsavedEdits = val;}

    /**
     * resume does nothing if the timer already runs or no player is set.
     */
    public void suspend() {suspendUpdateTask();}
    public void resume() {resumeUpdateTask();}

    public void setBannerYPos(float y) {bannerYPos = y;}
}
