/*
 * Wraps an ExoMediaPlayer-backed VSMediaPlayer and connects it to a swappable VideoControls view
 * and a host Delegate. Player events arrive through one listener, which recomputes the error and
 * buffering state and shows or hides a status message on the controls. User actions from the
 * controls (skips, angle switches, telestration edits, star presses) pass through to the Delegate.
 * Title, counts and hidden state are cached here so that controls attached later start in step
 * with the controller. When a source fails to load, a one-second timer asks the Delegate to skip
 * to the next item unless another message cancels it first.
 */
package com.zalreza.android.core.ui.video;

import android.app.Activity;
import android.util.Log;

import com.zalreza.android.app.components.PlayItem;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.media_players.ExoMediaPlayer;
import com.zalreza.android.core.media_players.VSMediaPlayer;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.Telestration;
import com.zalreza.android.core.ui.elements.VideoView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoController {
    /**
     * Callbacks to the host screen; every call site checks for null first, since release() clears
     * the delegate.
     */
    public interface Delegate {
        void videoFullscreenModeChanged(boolean fullscreen);
        void videoDidLoad();
        void videoFailedToLoad();
        void videoError(boolean error);
        void playbackFinished();
        void nextAngle();
        void skipNext();
        void skipPrevious();
        void clipStarPressed(Object object);
        void filterStarPressed(Object object);
        void newTelestrationData(JSONObject dirtyTelestrationData, Telestration newActiveTelestration, float duration, boolean canStartEditing, boolean canSave);
        void deleteTelestration(Telestration telestration);
        void telestrationIsEditingChanged(boolean isEditingTelestrations);
        void canEditTelestations(boolean canEdit);
    }

    public Delegate     delegate;

    // The clip count & angle count must be explicitly set.
    private int         clipCount = 0;
    private int         angleCount = 0;
    private boolean     showAngle = true;

    /**
     * Cached so that setControls can push it to controls attached after setTitle was called.
     */
    private String      title;

    private VideoControls         controls;

    private final VSMediaPlayer   player;


    /**
     * Kept so that release() can detach the same listener instance it registered.
     */
    private VSMediaPlayer.EventListener  listener;

    private int                     seeking = 0;
    private int                     suspened = 0;

    /**
     * True between the first scrubberAdjustTime and scrubberEnd; preScrubRate holds the rate to
     * restore when scrubbing ends.
     */
    private boolean                 scrubbing;
    private float                   preScrubRate;
    /**
     * Drives updateState: while true, the "Error" message wins over any buffering indicator.
     */
    private boolean                 error;
    private boolean                 controlsHidden;

    private boolean                 isEditingTelestrations;

    private boolean                 allowTelestrationEdits;
    /**
     * Non-null only while a delayed skipNext is pending; every read and write happens under lock,
     * because the timer fires on its own thread.
     */
    private Timer timer = null;
    private final Object lock = new Object();

    private final VideoView videoView;

    private final Activity          activity;
    private final ZalreZa           zalreza;


    public VideoController(Activity activity, ZalreZa zalreza,
                           VideoView videoView, Delegate delegate)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.zalreza = zalreza;
        this.error  = false;
        this.videoView = videoView;
        // The player is built against the view's surface before any listener exists, and
        // initPlayer must run right after so that no early event is lost.
        this.player = new ExoMediaPlayer(activity, videoView.videoSurface(), zalreza);
        initPlayer();
    }

    
    private void initPlayer() {
        listener = new VSMediaPlayer.EventListener() {
            @Override
            public void onError(VSMediaPlayer player) {
                error = true;
                updateState();
                if (delegate != null)
                    delegate.videoError(error);
            }

            @Override
            public void onStateChanged(VSMediaPlayer player,
                                       VSMediaPlayer.State newState,
                                       VSMediaPlayer.State oldState) {
                if (controls != null)
                    controls.playbackStateDidChange();

                // Players without a render-start callback never call onRenderStarted, so the
                // PREPPING to READY move stands in for it, and the Delegate still gets
                // videoDidLoad.
                if (!player.hasRenderStartCallback() &&
                        oldState == VSMediaPlayer.State.PREPPING &&
                        newState == VSMediaPlayer.State.READY) {
                    onRenderStarted(player);
                } else {
                    // On every other change, the error flag is re-read from the player rather than
                    // kept, so a player that recovers clears the Error message.
                    error = player.hasError();
                    updateState();
                }
            }

            @Override
            public void onBufferingChanged(VSMediaPlayer player, boolean isBuffering) {
                log("onBufferingChanged:");
                updateState();
            }

            @Override
            public void onPlayRateChanged(VSMediaPlayer player,
                                          float newRate, float oldRate) {
                if (controls != null)
                    controls.playbackStateDidChange();
                updateState();
            }

            @Override
            public void onDurationChanged(VSMediaPlayer player,
                                          float newDuration, float oldDuration) {
                if (controls != null)
                    controls.setDuration(newDuration);
            }

            @Override
            public void onSeekCompleted(VSMediaPlayer player, float position) {
                log("seek completed");
                if (controls != null)
                    controls.updatePlayPosition(position);
            }

            @Override
            public void onEndOfMedia(VSMediaPlayer player) {
                log("onEndOfMedia() -  end of video");
                if (controls != null)
                    controls.playbackStateDidChange();
                playbackFinished();
            }

            @Override
            public void onRenderStarted(VSMediaPlayer player) {
                log("onRenderStarted");
                // might be "no video" error state
                error = player.hasError();
                updateState();
                if (delegate != null)
                    delegate.videoDidLoad();
            }
        };

        player.addEventListener(listener);
    }

    ///////////////// - Accessor Methods - ////////////////

    public int clipCount() {
        return clipCount;
    }
    public int angleCount() {
        return angleCount;
    }
    public boolean showAngle() {
        return showAngle;
    }

	public VideoControls controls() {
		return controls;
	}
	
	public void setControls(VideoControls newControls) {

        // Setting the same instance again does nothing. A new instance is detached from the old
        // one first, so the old controls stop calling back into this controller.
        if (controls != newControls) {

            if (controls != null) {
                controls.setController(null);
            }
            controls = newControls;

            if (controls != null) {
                controls.setController(this);
                // Pushes every cached value onto the newly attached controls and then asks them to
                // redraw, so they show the current title, counts and playback state at once.
                controls.setSupportsVariableSpeeds(player.supportsVariableSpeeds());
                controls.setPlayer(player, videoView);
                controls.setTitle(title);                
                controls.setClipCount(clipCount);
                controls.setShowAngle(showAngle);
                controls.setAngleCount(angleCount);
                controls.setControlsHidden(controlsHidden);
                controls.playbackStateDidChange();
            }
        }
    }

    ///////////////////////////////////////////////////////

	public String getTimeLabel(int i) {

        return "??:??:??";

    }


	/**
	 * Any message shown cancels a pending auto-skip, so a later status message always overrides
	 * the "No Video." countdown.
	 */
	public void showMsg(String label, float t) {

        if (controls != null) {
            controls.showMsg(label, t);
        }
        cancelDelay();

    }

	public void busyMsg(String label, float t) {

        if (controls != null) {
            controls.busyMsg(label, t);
        }
        cancelDelay();
    }

    private void hideMsg() {

        if (controls != null) {
            controls.hideMsg();
        }
        cancelDelay();
    }

    /**
     * Priority order is error, then buffering, then nothing. The buffering spinner uses an empty
     * label, and the call to hideMsg also cancels any pending delay.
     */
    private void updateState() {

        if (error) {
            showMsg("Error", 0);
        } else if (player.isBuffering()) {
            busyMsg("", 1);
        } else {
            hideMsg();
        }
    }

    // Clean up and release resources
    private void release() {
        if (controls != null) {
            controls.kill();
        }
        setControls(null);

        player.release();

        player.removeEventListener(listener);

        delegate = null;
    }

    public void playbackFinished() {
        if (delegate != null)
            delegate.playbackFinished();                
    }

    private boolean prep(String url) {

        // Clears the previous error before loading, so a failed earlier clip does not keep the
        // Error message showing.
        error = false;
        hideMsg();

        log("prep:Loading");

        boolean ret = false;

        if (player.setSource(url)) {
            // Resets the shown duration until onDurationChanged reports the real one, and forces
            // normal speed so that a clip never inherits a paused or scrubbing rate.
            if (controls != null)
                controls.setDuration(player.NO_DURATION);

            player.setPlayRate(player.NORMAL_RATE);
            ret = player.start();
        } else {
            // When the source is rejected, playback stops and "No Video." is shown, then doDelay
            // schedules a skipNext one second later.
            stop();
            showMsg("No Video.", 0);
            doDelay();
        }
        return ret;
    }

    /////////////////////// - Public Methods - ///////////////////////

    public void play(String url, String angleName, PlayItem playItem) {
      
        log("playing - %s", url);

        // A PlayItem takes precedence over a bare angle name. When both are null, the controls
        // keep their current labels.
        if (controls != null) {
            if (playItem != null)
                controls.updatePlayItem(playItem, angleName);
            else if (angleName != null)
                controls.updateAngleName(angleName);
        }

        // The boolean result from prep is not used here. Failures surface through the message and
        // the auto-skip path instead.
        prep(url);

        if (controls != null)
            controls.playbackStateDidChange();
    }

    public void switchContent(String url, String angleName) {

        // Unlike play, this changes the source without prep, so the error flag, rate and message
        // are left as they are.
        player.switchSource(url);

        if (controls != null)
            controls.updateAngleName(angleName);
    }
    
    public void stop() {

        player.stop();
    }

    public void pause() {

        player.setPlayRate(player.PAUSED_RATE);
    }

    // Controls delegate - [skipNextVideoTapped]:
    public void skipNext() {

        if (delegate != null)
            delegate.skipNext();
    }

    public void skipPrevious() {

        if (delegate != null)
            delegate.skipPrevious();
    }

    // Controls delegate - [swtichAnglesTapped]:
    public void nextAngle() {

        if (delegate != null) {
            delegate.nextAngle();
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (controls != null) {
            controls.setTitle(title);
        }
    }

    public String title() {
        return title;
    }

    public void kill() {
        release();
    }


    /////////////// - VideoControlsDelegate Methods - //////////////////

    public void updateNavBar()  {}

    public void scrubberAdjustTime(float newPlayPos) {

        // Only the first move of a scrub saves the current rate and pauses. Later moves just seek.
        // For example, at rate 1.0 the saved value is 1.0 and playback stays paused until
        // scrubberEnd.
        if (!scrubbing) {
            preScrubRate = player.getPlayRate();
            player.setPlayRate(player.PAUSED_RATE);
            scrubbing = true;
        }
        player.setPosition(newPlayPos);
    }

    public void scrubberEnd(float newPlayPos) {
        // Restores the saved rate only if a scrub was in progress. A lone end call just seeks.
        if (scrubbing) {
            scrubbing = false;
            player.setPlayRate(preScrubRate);
        }
        player.setPosition(newPlayPos);
    }

    public boolean isPlaying() {

        return player.isPlaying();
    }

    public void setControlsHidden(boolean hidden) {

        // Stored even when no controls are attached, so setControls can apply it later.
        controlsHidden = hidden;

        if (controls != null) {
            controls.setControlsHidden(hidden);
        }
    }

    public void reset() {
        stop();
        hideMsg();
    }

    //code flow clip start
    public void playClip(FlowClip clip) {
        // A null clip is ignored. Otherwise playback seeks to the clip start at normal speed and
        // the controls are told which clip is active.
        if (clip != null) {
            player.setPosition(clip.start);
            player.setPlayRate(player.NORMAL_RATE);
            player.start();
            if (controls != null) {
                controls.updateClip(clip);
            }
        }
    }

    private void log(String fmt, Object... args) {
        // Locale.US keeps the number formatting the same on every device. Callers pass values as
        // arguments, so a '%' inside a URL is not read as a format code.
        Log.v("VideoController", String.format(Locale.US, fmt, args));
    }

    private void doDelay() {

        synchronized(lock) {
            // At most one delay is pending at a time, so a second failure inside the same second
            // does not schedule another skip.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new DelayTask(this), 1000);
            }
        }

    }

    private void cancelDelay() {

        synchronized(lock) {
            if (timer != null) {
                // Cancelling the Timer also ends its background thread, so a new Timer is created
                // for each delay.
                timer.cancel();
                timer = null;
            }
        }
    }

    // --------------------------- COUNT SETTER METHODS ---------------------------
    // Note that for whatever reason we call these setClipCount() and setAngleCount()
    // and not clipCount(int clipCount) and angleCount(int angleCount) like we do in
    // other places.  Revisit this someday...
    public void setClipCount(int count) {
        // Cached for setControls and for hasClips, and forwarded to controls that are already
        // attached.
        clipCount = count;
        if (controls != null) {
            controls.setClipCount(count);
        }
    }

    public void setAngleCount(int count) {
        angleCount = count;
        if (controls != null) {
            controls.setAngleCount(count);
        }
    }

    public void setShowAngle(boolean flag) {
        showAngle = flag;
        if (controls != null) {
            controls.setShowAngle(flag);
        }
    }

    // --------------------------- BOOLEAN GETTER METHODS ---------------------------
    public boolean hasAngles() {
        // Needs at least two, so a single angle, 0 or 1, reports false, just as hasClips does for
        // clips.
        return angleCount() > 1;
    }

    public boolean hasClips() {
        return clipCount() > 1;
    }

    /**
     * This method and the capability checks after it are package-private and only ask the player.
     * They exist so the controls can enable or disable buttons.
     */
    float defaultFrameDuration() {
        return player.defaultFrameDuration();
    }

    boolean canPlayBackward() {
        return player.canPlayBackward();
    }

    boolean canPlayFastBackward() {
        return player.canPlayFastBackward();
    }

    boolean canPlayFastForward() {
        return player.canPlayFastForward();
    }

    boolean canPlaySlowBackward() {
        return player.canPlaySlowBackward();
    }

    boolean canPlaySlowForward() {
        return player.canPlaySlowForward();
    }

    boolean canStepForward() {
        return player.canStepForward();
    }

    boolean canStepBackward() {
        return player.canStepBackward();
    }

    boolean supportsVariableSpeeds() {
        return player.supportsVariableSpeeds();
    }


    public void skipFrame(int n) {
    }
    public void clipStarPressed(Object object) {
    }
    public void filterStarPressed(Object object) {
    }

    /**
     * Passes the telestration state from the controls to the Delegate unchanged.
     */
    public void newTelestrationData(JSONObject dirtyTelestrationData, Telestration newActiveTelestration, float duration, boolean canStartEditing, boolean canSave) {
        if (delegate != null) {
            delegate.newTelestrationData(dirtyTelestrationData, newActiveTelestration, duration, canStartEditing, canSave);
        }
    }

    public void canEditTelestations(boolean canEdit) {
        if (delegate != null) {
            delegate.canEditTelestations(canEdit);
        }
    }

    public void telestrationEditingChanged(boolean isEditing) {
        // The flag is updated before the Delegate is told, so a Delegate that reads
        // isEditingTelestrations during the callback sees the new value.
        isEditingTelestrations = isEditing;
        if (delegate != null) {
            delegate.telestrationIsEditingChanged(isEditing);
        }
    }
    
    public void deleteTelestration(Telestration telestration) {
        if (delegate != null) {
            delegate.deleteTelestration(telestration);
        }
    }
    
    public void videoFullscreenModeChanged(boolean fullscreen) {
        if (delegate != null) {
            delegate.videoFullscreenModeChanged(fullscreen);
        }
    }

    public void full(Telestration telestration) {
        if (delegate != null) {
            delegate.deleteTelestration(telestration);
        }
    }

    public float currentPlayPosition() {
        return player.getPosition();
    }

    public void setPlayPosition(float position) {
        player.setPosition(position);
    }

    public float currentPlayRate() {
        return player.getPlayRate();
    }

    public void setPlayRate(float rate) {
        player.setPlayRate(rate);
    }

    public boolean isSeeking() {
        return player.isSeeking();
    }

    public void startEditingTelestrations() {
        if (controls != null) {
            controls.startEditingTelestrations();
        }
    }

    public void stopEditingTelestrations() {
        if (controls != null) {
            controls.stopEditingTelestrations();
        }
    }

    public void telestrationEditsSaved() {
        if (controls != null) {
            controls.commitTelestrationEdits();
        }
    }

    public void newActiveTelestration(Telestration telestration) {
        if (controls != null) {
            controls.newActiveTelestration(telestration);
        }
    }

    public void telestrationDeleted(Telestration telestration) {
        if (controls != null) {
            controls.telestrationDeleted(telestration);
        }
    }

    public boolean isEditingTelestrations() {
        return isEditingTelestrations;
    }

    /**
     * Sets the flag only. Unlike telestrationEditingChanged, it neither notifies the Delegate nor
     * updates the controls.
     */
    public void setEditingTelestrations(boolean editingTelestration) {
        isEditingTelestrations = editingTelestration;
    }

    public boolean allowTelestrationEdits() {
        return allowTelestrationEdits;
    }

    public void setAllowTelestrationEdits(boolean value) {
        // Acts only on a real change. Turning edits off also tells the Delegate that editing is no
        // longer possible, while turning them on relies on later canEditTelestations calls.
        if (allowTelestrationEdits != value) {
            allowTelestrationEdits = value;
            if (controls != null) {
                controls.setAllowTelestrationEdits(value);
            }
            if (!allowTelestrationEdits && delegate != null) {
                delegate.canEditTelestations(false);
            }
        }
    }

    public void suspend() {
        // Calls nest through a counter. Only the first suspend pauses and suspends the controls,
        // and further calls just increase the depth.
        if (suspened == 0) {
            pause();
            if (controls != null) {
                controls.suspend();
            }
        }
        suspened++;
    }

    public void resume() {
        // Extra resumes at depth zero are ignored. The controls resume only when the last matching
        // suspend is undone, and the play rate set by pause is left as it is.
        if (suspened > 0) {
            suspened--;
            if (suspened == 0) {
                if (controls != null) {
                    controls.resume();
                }
            }
        }
    }

    /**
     * Runs on the Timer thread and moves its work to the UI thread, because skipNext drives the
     * Delegate and the views.
     */
    private class DelayTask extends TimerTask {
        private final VideoController controller;

        DelayTask(VideoController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(lock) {
                        // Re-checked on the UI thread. If a message called cancelDelay after the
                        // timer fired but before this ran, timer is already null and no skip
                        // happens.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        } else {
                            return;
                        }
                    }
                    controller.skipNext();
                }
            });
        }
    }
}
