/*
 * Adapts an ExoPlayer instance to the VSMediaPlayer contract, so callers call setSource and then
 * start. A source is either used as a URL directly or, when it has the "videoId:" form, first
 * resolved through an RFSVideoLink request that passes this object as its delegate, with
 * preparation continuing in rfsVideoLinkComplete. The URL becomes an HLS or progressive
 * MediaSource, which is then prepared. ExoPlayer listener callbacks are turned into the base
 * class's state, duration, buffering, rate, render and seek events. A position asked for while
 * stopped is held in seekPosition and newSeekPos, and prepare applies it.
 */
package com.zalreza.android.core.media_players;

import android.content.Context;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.services.rfs.RFSVideoLink;

public class ExoMediaPlayer extends VSMediaPlayer implements RFSVideoLink.Delegate {
    private final Context context;
    private final ZalreZa zalreza;
    private final SimpleExoPlayer player;

    private final DataSource.Factory dataSourceFactory;
    private final DataSource.Factory hlsDataSourceFactory;

    private boolean firsFrameRendered;

    /**
     * Resolves "videoId:" sources to a playable URL; stop() stops any pending request.
     */
    final RFSVideoLink rfsVideoLink = new RFSVideoLink(null);

    /**
     * Last known or requested position in milliseconds, returned while the player is stopped.
     */
    private long seekPosition = 0;
    /**
     * True while a requested position has not yet been sent to the player; it keeps
     * getPlayerPosition from overwriting seekPosition, and it makes prepare seek there.
     */
    private boolean newSeekPos = false;
    private boolean isLoading = false;
    private boolean isBuffering = false;
    /**
     * Last ExoPlayer playback state, -1 until the first callback.
     */
    private int playerState = -1;

    private MediaSource mediaSource = null;
    private boolean gettingURL = false;

    public ExoMediaPlayer(Context context, SurfaceView videoSurfaceView, ZalreZa zalreza) {
        super("ExoMediaPlayer");

        this.context = context;
        this.zalreza = zalreza;
        // Progressive sources use this factory with the app's user agent, while .m3u8 sources use
        // the plain HTTP factory below.
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ZalreZa"));
        hlsDataSourceFactory = new DefaultHttpDataSource.Factory();
        player = new SimpleExoPlayer.Builder(context).build();
        player.setVideoSurfaceView(videoSurfaceView);
        initPlayerListeners();
    }

    @Override
    public boolean supportsVariableSpeeds() {
        return true;
    }

    @Override
    public boolean canPlayFastForward() {
        return true;
    }

    @Override
    public boolean canPlaySlowForward() {
        return true;
    }

    @Override
    public boolean hasRenderStartCallback() {
        return true;
    }

    private void initPlayerListeners() {
        player.addListener(new Player.Listener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                log("player: onLoadingChanged: %b", isLoading);
                // The loading flag is only recorded here; the buffering value republished comes
                // from the playback state alone.
                if (ExoMediaPlayer.this.isLoading != isLoading ) {
                    ExoMediaPlayer.this.isLoading = isLoading;
                    updateBuffering();
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                log("player: onPlayerStateChanged: state = %d (%s)", playbackState, playWhenReady ? "play when ready" : "don't play when ready");

                // Buffering is reported only for STATE_BUFFERING, so READY, IDLE and ENDED each
                // clear it.
                isBuffering = ( playbackState == Player.STATE_BUFFERING );
                updateBuffering();

                playerState = playbackState;
                updatePlayerState();

                if (playerState == Player.STATE_ENDED) {
                    endOfMediaEvent();
                } else if (playerState == Player.STATE_READY) {
                    setHasRendered(true);
                    onSeekProcessed();
                }
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                log("player: onPlaybackSuppressionReasonChanged: %d", playbackSuppressionReason);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                log("player: onIsPlayingChanged: %b", isPlaying);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                log("player: onPlayerError: %s", error.toString());
                // The exception is only logged; listeners always get this fixed message.
                setError("Unable to play video");
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                log("player: onPositionDiscontinuity: %d", reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                log("player: onPlaybackParametersChanged: speed = %.04f", playbackParameters.speed);
                // Keeps the base rate in step when the player's speed changes; after setPlayRate
                // the two rates already match, so no second rate event fires.
                if (playbackParameters.speed != getPlayRate()) {
                    setNewRate(playbackParameters.speed);
                }
            }

            // Called from the READY branch; it clears a pending request, caches the position and
            // reports it in seconds.
            public void onSeekProcessed() {
                long pos = getPlayerPosition();
                log("player: onSeekProcessed: %d", pos);
                newSeekPos = false;
                seekPosition = pos;
                finishedSeeking(toFloat(pos));
            }
        });
    }

    @Override
    public boolean start() {
        if ( isRunning() ) {
            return true;
        }

        firsFrameRendered = false;

        setNewState(State.PREPPING);
        setNewDuration(NO_DURATION);

        // if the rate is non-0, the player is run
        player.setPlayWhenReady(getPlayRate() != PAUSED_RATE);

        // prepSource returns false while a video id is being resolved, and rfsVideoLinkComplete
        // prepares later. The result below stays true because the state is still PREPPING. With no
        // source, prepSource calls stop, which sets STOPPING, so start returns false.
        if ( prepSource() ) {
            prepare();
        }

        return isRunning();
    }

    @Override
    public void restart() {
        if (isRunning()) return;

        setError(null);

        // Clearing source first makes setSource skip its same-source shortcut, so the media source
        // is rebuilt from the start.
        final String source = this.source;
        this.source = null;

        setSource(source);
        start();
    }

    @Override
    public void stop() {
        rfsVideoLink.stop();
        gettingURL = false;

        // STOPPING is set here; STOPPED follows once ExoPlayer reports IDLE through
        // updatePlayerState.
        if ( !isStopped() ) {
            setNewState(State.STOPPING);
            player.stop();
        }

        cancelSeeking();
    }

    /**
     * While stopped this returns the stored position; while running it reads the player and
     * refreshes the cache, unless a requested position is still pending.
     */
    private long getPlayerPosition() {
        long pos = seekPosition;

        if ( !isStopped() ) {
            pos = player.getCurrentPosition();
            if ( !newSeekPos ) {
                seekPosition = pos;
            }
        }

        return pos;
    }

    private void updatePlayerState() {
        switch ( playerState ) {
            case Player.STATE_READY:
                final long duration = player.getDuration();
                // Example: 90500 ms gives 90.5 s; C.TIME_UNSET gives NO_DURATION.
                setNewDuration( duration == C.TIME_UNSET ? NO_DURATION : toFloat(duration) );
                setNewState(State.READY);
                break;

            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
                setNewState(State.STOPPED);
                break;

            // Buffering leaves the state as it is; it is reported through the buffering flag
            // instead.
            case Player.STATE_BUFFERING:
                break;
        }
    }

    /**
     * Asking for the position already stored does nothing while running. When stopped, the
     * position is stored and the next prepare seeks to it.
     */
    private void setPlayerPosition( long pos ) {
        if ( seekPosition != pos || isStopped() ) {
            seekPosition = pos;
            newSeekPos = true;

            if ( !isStopped() ) {
                log("player: Seeking to %d", seekPosition);
                startedSeeking();

                // The seek is sent right away, so nothing is left pending; the seek completes when
                // READY arrives.
                newSeekPos = false;

                player.seekTo( seekPosition );
            } else {
                log("player: setting current position to to %d", seekPosition);
            }
        }
    }

    public void updateBuffering() {
        setNewBuffering(isBuffering);
    }

    @Override
    public void release() {
        log("player: Release");
        player.release();
    }

    @Override
    public float getPosition() {
        return toFloat(getPlayerPosition());
    }

    @Override
    public void setPosition(float pos) {
        setPlayerPosition(toInt(pos));
    }

    @Override
    public float getDuration() {
        // Reads the player directly rather than the duration cached in the base class.
        return player.getDuration() == C.TIME_UNSET ? NO_DURATION : toFloat(player.getDuration());
    }

    @Override
    public void setPlayRate(float rate) {
        // if there is a change, update the rate
        if ( setNewRate( rate ) ) {
            // setNewRate has already recorded the rate, so a negative rate is stored as given even
            // though the player only pauses.
            if ( rate <= 0f ) {
                // if the new rate == 0 then just switch statees
                player.setPlayWhenReady(false);
            } else {
                player.setPlayWhenReady(true);
                player.setPlaybackParameters(new PlaybackParameters( rate ));
            }
        }
    }

    @Override
    public boolean setSource( String src ) {
        if ( src != null && !src.isEmpty() ) {
            // check if we need to change the source
            if ( source != null && mediaSource != null && source.compareToIgnoreCase(src) == 0 ) {
                return true;
            }

            stop();
            clearSource();

            setNewDuration(NO_DURATION);

            // Only the string is stored; prepSource builds the media source when start runs.
            source = src;
        } else {
            stop();
            clearSource();
            return false;
        }

        return true;
    }

    private boolean prepSource() {
        if ( mediaSource != null ) {
            return true;
        }

        if ( source == null ) {
            stop();
            setError("no source specified");
            return false;
        }

        // If the source isn't already set as a playable url, check if it's a videoId
        if ( sourceURL == null ) {
            if (source.startsWith("videoId:")) {
                // request the url for the videoId
                long videoId = Long.parseLong( source.substring(8) );
                log( "player: fetching url for video id = %d", videoId );
                rfsVideoLink.request( zalreza.session, videoId, this );
                // State stays PREPPING until the link callback arrives.
                return false;
            }

            // Any other source is taken as a playable URL as it is.
            sourceURL = source;
        }

        // the source is a playable url
        try {
            // The check is case-sensitive and must match the string's end, so "a.m3u8?x=1" goes to
            // the progressive factory.
            if ( sourceURL.endsWith(".m3u8") ) {
                mediaSource = new HlsMediaSource.Factory(hlsDataSourceFactory).createMediaSource(MediaItem.fromUri(sourceURL));
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(sourceURL));
            }
        } catch ( Exception e ) {
            log("player: setSource: Exception %s", e.toString());
            stop();
            setError("Unable to play video source");
            return false;
        }
        
        return true;
    }
    @Override
    public void rfsVideoLinkComplete(String url, String msg) {
        log("player: got video link: %s", url);

        // With sourceURL set, prepSource skips the video-id branch and builds the media source.
        sourceURL = url;
        if ( prepSource() ) {
            prepare();
        }
    }

    /**
     * Prepares the source, then seeks to a position asked for while stopped.
     */
    private void prepare() {
        player.prepare(mediaSource);
        // A seek must follow prepare, because seekPosition was only stored while stopped.
        if ( newSeekPos ) {
            player.seekTo( seekPosition );
        }
    }

    @Override
    public void rfsVideoLinkFailed(int error, String msg) {
        // The error code and message are dropped. Listeners get the same generic message as a
        // failed source build, and the player is stopped so that restart can try again.
        stop();
        setError("Unable to play video source");
    }

    private void clearSource() {
        source = null;
        sourceURL = null;
        mediaSource = null;
    }

    @Override
    public boolean switchSource(String src) {
        // The position is read before setSource stops the player. Once stopped, setPlayerPosition
        // stores it as pending and prepare seeks there. For the same source nothing stops, and
        // start returns true at once.
        long pos = getPlayerPosition();

        if (setSource(src)) {
            setPlayerPosition(pos);
            return start();
        }

        return false;
    }

    private float toFloat( long i ) {
        // Milliseconds to seconds, e.g. 1500 gives 1.5.
        return i / 1000f;
    }

    private long toInt( float f ) {
        // Seconds to milliseconds, truncating, e.g. 2.0009 gives 2000.
        return (long)(f * 1000f);
    }
}
