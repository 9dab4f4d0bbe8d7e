package com.zalreza.android.core.media_players;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The generic base class for ZalreZa media players.
 * Classes derived from this one provide support for specific media playing technologies.
 *
 * It's assumed the derived classes handle the rendering surface.
 */
public abstract class VSMediaPlayer {
    /**
     * Base class for events produced by all players.
     */
    public static abstract class EventListener {
        public void onStateChanged(VSMediaPlayer p, State newState, State oldState) {
        }

        public void onError(VSMediaPlayer p) {
        }

        public void onEndOfMedia(VSMediaPlayer p) {
        }

        public void onSeekCompleted(VSMediaPlayer p, float pos) {
        }

        public void onBufferingChanged(VSMediaPlayer p, boolean newIsBuffering) {
        }

        public void onPlayRateChanged(VSMediaPlayer p, float newRate, float oldRate) {
        }

        public void onDurationChanged(VSMediaPlayer p, float newDuration, float oldDuration) {
        }

        public void onRenderStarted(VSMediaPlayer p) {
        }
    }

    /**
     * The order of these states matters. isStopped treats everything up to STOPPED as stopped, and
     * isRunning treats everything from PREPPING on as running. Reordering them changes both.
     */
    public enum State {
        STOPPING,
        STOPPED,
        PREPPING,
        SEEKING,
        READY,
    }

    /** The speed of the paused rate */
    public final float PAUSED_RATE = 0;

    /** The speed of the normal rate */
    public final float NORMAL_RATE = 1.0f;

    /** The value used when the duration is not known */
    public final float NO_DURATION = -1.0f;

    /** The last reported media state */
    private State state = State.STOPPED;

    /** The last reported play rate */
    private float currentRate = NORMAL_RATE;

    /** The last reported duration */
    private float duration = NO_DURATION;

    /** Indicates if the player thinks it's buffering the media */
    private boolean buffering = false;

    /** The player has rendered a portion of the media */
    private boolean hasRendered = false;

    /**
     * Indicates that the player is actively moving to a new posiion in the media.
     */
    private boolean seeking = false;

    /** The last reported error message */
    private String error = null;

    /** The source of the media (this should be a generic handle that the derived class understands) */
    protected String source = null;

    /** If the source is not a real URL (i.e. RFS video Id) then the sourceURL is filled in once a valid URL is found */
    protected String sourceURL = null;

    /** Indicates the frame duration if something is known about it (otherwise -1.0) */
    protected float defaultFrameDuration = -1f;

    /** The name of the concrete player. Used in log messages */
    protected final String playerName;

    /** The listeners for all registered events */
    private final ArrayList<EventListener> eventListeners = new ArrayList<>();

    /**
     * The name is used as the log tag.
     */
    protected VSMediaPlayer(String name) {
        playerName = name;
    }

    /** release all resources (the instance must not be used after calling this method) */
    public abstract void release();

    /** Get the current position (in seconds) into the media */
    public abstract float getPosition();

    /** Set the position of the media */
    public abstract void setPosition(float pos);

    /** Get the length of the media in seconds or -1 if the duration is unknown */
    public float getDuration() {
        return duration;
    }

    /** Get the current play rate for the media */
    public float getPlayRate() {
        return currentRate;
    }

    /** Get the media's frame duration if the frame duration is different from 1/playRate (-1 otherwise) */
    public float defaultFrameDuration() {
        return defaultFrameDuration;
    }

    /** Indicates if this player supports setting the player rate to anythign other than 0 or 1 */
    public boolean supportsVariableSpeeds() {
        return false;
    }

    /** Indicates if this player supports playing forward faster than 1 second per second */
    public boolean canPlayFastForward() {
        return false;
    }

    /** Indicates if this player supports playing forward slower than one second per second and > 0 */
    public boolean canPlaySlowForward() {
        return false;
    }

    /** Indicates if this player supports playing backward */
    public boolean canPlayBackward() {
        return false;
    }

    /**
     * Indicates if this player supports playing backward faster than one second per second
     */
    public boolean canPlayFastBackward() {
        return false;
    }

    /** Indicates if this player supports playing backward slower than one second per second */
    public boolean canPlaySlowBackward() {
        return false;
    }

    /**
     * Indicates if the player allows stepping forward one frame.
     * This is used during a pause.
     */
    public boolean canStepForward() {
        return false;
    }

    /**
     * Indicates if the player allows stepping backward one frame.
     * This is used during a pause.
     */
    public boolean canStepBackward() {
        return false;
    }

    /** Indicates that the player calls a methed when rendering actually starts */
    public boolean hasRenderStartCallback() {
        return false;
    }

    /** Get the Uri for the media */
    public String getSource() {
        return source;
    }

    /**
     * STOPPING counts as stopped.
     */
    public boolean isStopped() {
        return state.ordinal() <= State.STOPPED.ordinal();
    }

    /**
     * This can be true while prepping or buffering. It only means the player is running at a
     * non-zero rate.
     */
    public boolean isPlaying() {
        return !isPaused() && isRunning();
    }

    public boolean isPaused() {
        // This is an exact comparison with zero.
        return currentRate == PAUSED_RATE;
    }

    public boolean isSeeking() {
        return seeking;
    }

    /**
     * Indicates if the player has rendered a portion of the media
     */
    public boolean hasRendered() {
        return hasRendered;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public String getLasetErrorMessage() {
        return error;
    }

    public State getState() {
        // Seeking overlays the stored state, which keeps changing silently underneath.
        return seeking ? State.SEEKING : state;
    }

    /** set the media to play */
    public abstract boolean setSource(String src);

    /** switch to a new source while preserving the current position */
    public abstract boolean switchSource(String src);

    /** start playing the media (ready or paused)  */
    public abstract boolean start();

    /** stop playing the media */
    public abstract void stop();

    /** set the rate at which the media is playing (must be 0 or 1 for player that don't support variable speeds) */
    public abstract void setPlayRate(float rate);

    /** return the player to the pristine state */
    public abstract void restart();

    /**
     * Add an event listener.
     * Code should be careful about is when adding an event listener, especially if the listener is intended
     * to be short lived
     */
    public void addEventListener(EventListener eventListener) {
        // Null and duplicates (by equals) are ignored, so each listener receives an event once.
        if ( eventListener != null && !eventListeners.contains(eventListener)) {
            eventListeners.add(eventListener);
        }
    }

    /**
     * Remove an event listener.
     */
    public void removeEventListener(EventListener eventListener) {
        if ( eventListener != null ) {
            eventListeners.remove(eventListener);
        }
    }

    // Protected methods for common functionality used by derived classes

    /** return true if the player is prepping, ready, or seeking */
    protected boolean isRunning() {
        return state.ordinal() >= State.PREPPING.ordinal();
    }

    /**
     * Use this to clear out any event listener. The list of event listeners persist across the whole life of the class,
     * so it might make sense to use it when no more events are required (such as during finalizing).
     */
    protected void clearEventListeners() {
        eventListeners.clear();
    }

    protected void stateChangedEvent(State newState, State oldState) {
        // The list is iterated directly, so a listener must not add or remove listeners from
        // inside a callback.
        for (EventListener e : eventListeners) {
            e.onStateChanged(this, newState, oldState);
        }
    }

    protected void errorEvent() {
        for (EventListener e : eventListeners) {
            e.onError(this);
        }
    }

    protected void bufferingChangedEvent(boolean isBuffering) {
        for (EventListener e : eventListeners) {
            e.onBufferingChanged(this, isBuffering);
        }
    }

    protected void playRateChangedEvent(float newRate, float oldRate) {
        for (EventListener e : eventListeners) {
            e.onPlayRateChanged(this, newRate, oldRate);
        }
    }

    protected void durationChangedEvent(float newDuration, float oldDuration) {
        for (EventListener e : eventListeners) {
            e.onDurationChanged(this, newDuration, oldDuration);
        }
    }

    protected void renderStartedEvent() {
        for (EventListener e : eventListeners) {
            e.onRenderStarted(this);
        }
    }

    protected void endOfMediaEvent() {
        for (EventListener e : eventListeners) {
            e.onEndOfMedia(this);
        }
    }

    protected void seekCompletedEvent(float newPos) {
        for (EventListener e : eventListeners) {
            e.onSeekCompleted(this, newPos);
        }
    }

    /** set the new buffering state, return true if buffering state changed */
    protected boolean setNewBuffering( boolean isBuffering ) {
        if (buffering != isBuffering) {
            buffering = isBuffering;
            bufferingChangedEvent(buffering);
            return true;
        }
        return false;
    }

    /** set a new play rate, return true if the rate has changed */
    protected boolean setNewRate( float rate ) {
        // The listener gets the new rate first and the old rate second.
        if ( currentRate != rate ) {
            final float oldRate = currentRate;
            currentRate = rate;
            log("setNewRate: new rate = %f", rate);
            playRateChangedEvent(currentRate, oldRate);
            return true;
        }
        return false;
    }

    /**
     * set a new state, return true if the state has changed (SEEKING is rejected)
     */
    protected boolean setNewState( State newState ) {
        // SEEKING is controlled only through startedSeeking, finishedSeeking and cancelSeeking.
        if ( newState == State.SEEKING ) {
            // seeking is handle outside the state handling
            return false;
        }

        if ( state != newState ) {
            final State oldState = state;
            state = newState;

            // Entering STOPPED clears buffering. That buffering event fires before the state
            // event.
            if ( newState == State.STOPPED ) {
                setNewBuffering(false);
            }

            // only generate state changes if not seeking
            if ( !seeking ) {
                stateChangedEvent(newState, oldState);
            }

            return true;
        }
        return false;
    }

    /** Set the new duration (in seconds), return true if it's different */
    protected boolean setNewDuration( float newDuration ) {
        // Any negative value becomes NO_DURATION, so -5 is reported as -1.
        if ( newDuration < 0 ) {
            newDuration = NO_DURATION;
        }

        if ( duration != newDuration ) {
            final float oldDuration = duration;
            duration = newDuration;
            durationChangedEvent(duration, oldDuration);
            return true;
        }

        return false;
    }

    protected boolean setHasRendered( boolean hasRendered ) {
        // onRenderStarted fires only on a change from false to true. Setting false is silent.
        if ( this.hasRendered != hasRendered ) {
            this.hasRendered = hasRendered;

            // generate the render start event
            if ( hasRendered ) {
                for (EventListener e : eventListeners) {
                    e.onRenderStarted(this);
                }
            }

            return true;
        }
        return false;
    }

    /** Set the error message */
    protected boolean setError(String errorMsg) {
        // Clearing an error sends no event and returns false.
        if ( errorMsg == null ) {
            error = null;
            return false;
        }

        // Repeating the current message sends no event, but a different message does. Errors never
        // change the state.
        if ( error != null && error.compareTo(errorMsg) == 0) {
            // same messages, do nothing
            return false;
        }

        error = errorMsg;
        for (EventListener e : eventListeners) {
            e.onError(this);
        }

        return true;
    }

    protected void startedSeeking() {
        if ( !seeking ) {
            // The event fires before the flag is set, so getState called inside it still returns
            // the stored state.
            stateChangedEvent(State.SEEKING, state);
            seeking = true;
        }
    }

    protected void finishedSeeking(float pos) {
        if ( seeking ) {
            // seeking is cleared before the events, so listeners calling getState see the stored
            // state. The completion event comes before the state event.
            seeking = false;
            seekCompletedEvent(pos);

            // now generate a state changed event
            stateChangedEvent(state, State.SEEKING);
        }
    }

    protected void cancelSeeking() {
        // Unlike finishedSeeking, no onSeekCompleted is sent.
        if ( seeking ) {
            seeking = false;
            stateChangedEvent(state, State.SEEKING);
        }
    }

    protected void log(String fmt, Object... args) {
        // Locale.US keeps number formatting the same on every device, for example "1.5" rather
        // than "1,5".
        Log.v(playerName, String.format(Locale.US, fmt, args));
    }
}
