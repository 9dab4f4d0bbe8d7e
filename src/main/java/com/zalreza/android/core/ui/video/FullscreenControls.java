/*
 * Builds and runs a fullscreen video overlay: a telestration drawing layer, a banner, a scrub bar
 * and, when zalreza.isPad is set, left, right and bottom button bars that the user can switch
 * between. Player position reaches it through doUpdate, which feeds updatePlayPosition; that call
 * moves the scrub bar, ends playback past the clip or video end, and runs handleTelestrations. At
 * rate 1 or -1, handleTelestrations pauses on the next telestration and loads its drawing.
 * Telestration state is shared between player callbacks and TelestrationView delegate callbacks
 * under teleLock.
 */
package com.zalreza.android.core.ui.video;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalreza.android.R;
import com.zalreza.android.app.components.BannerView;
import com.zalreza.android.app.components.PlayItem;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.ClipTelestrations;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.Telestration;
import com.zalreza.android.core.models.VideoAngle;
import com.zalreza.android.core.ui.components.TelestrationView;
import com.zalreza.android.core.ui.elements.Gfx;
import com.zalreza.android.core.ui.elements.Marker;
import com.zalreza.android.core.ui.elements.ScrubBarControl;
import com.zalreza.android.core.ui.elements.VidButton;
import com.zalreza.android.core.ui.elements.VideoView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fullscreen video overlay with the scrub bar, banner and telestration layer, plus left, right and
 * bottom button bars when zalreza.isPad is set. During playback at rate 1 or -1 it pauses at each
 * telestration.
 */
public class FullscreenControls
	extends VideoControls
	implements
		TelestrationView.Delegate,
		ScrubBarControl.OnChangeListener,
		VidButton.Delegate
{

	/**
	 * Bar selectors for createControlBar; the values only pick a branch of its switch.
	 */
	private static final int LEFT_BAR = 0;
	private static final int RIGHT_BAR = 1;
	private static final int BOTTOM_BAR = 2;
	/**
	 * Session preference key; true means the bottom bar is shown instead of the two side bars.
	 */
	private static final String USE_BOTTOM_CONTROLS_KEY = "use-bottom-controls";

	private LinearLayout leftControls;
	private LinearLayout rightControls;
	private LinearLayout bottomControls;

	private TelestrationView teleView = null;

	private BannerView banner;
	private ScrubBarControl scrubBar;

	private VidButton playPauseBtn1;
	private VidButton playPauseBtn2;
	private VidButton playPauseBtn3;
	private VidButton playFFBtn1;
	private VidButton playFFBtn2;
	private VidButton playSFBtn1;
	private VidButton playSFBtn2;
	private VidButton skipPreviousBtn1;
	private VidButton skipPreviousBtn2;
	private VidButton skipNextBtn1;
	private VidButton skipNextBtn2;
	private VidButton switchAngleBtn1;
	private VidButton switchAngleBtn2;
	private VidButton switchAngleBtn3;

	/**
	 * Padding for every bar button, converted from 10 dp to pixels once.
	 */
	private final int iconPad = Gfx.dp(10);

	private String playAngle;
	private FlowClip playClip;
	private PlayItem playItem;
	private float videoDuration;

	/**
	 * Rate to restore when a fast or slow button is released; setNewRate sets it.
	 */
	private float oldRate;

	/**
	 * Last position passed to updatePlayPosition; NaN forces the next doUpdate to run an update,
	 * since NaN never equals a position.
	 */
	private float lastPlayPosition;
	/**
	 * Position seen while paused; during controlled advance it widens the telestration search
	 * after a seek.
	 */
	private float lastSeekTime = Float.NaN;

	private ClipTelestrations telestrations;
	private Telestration lastActiveTelestration;
	private Telestration activeTelestration;
	/**
	 * Position from the last handleTelestrations pass; NaN after a reset.
	 */
	private float lastTeleUpdate;

	private boolean resetDone = false;

	/**
	 * Guards activeTelestration, lastActiveTelestration, telestrations and the teleView edit calls
	 * against each other.
	 */
	private final Object teleLock = new Object();

	public FullscreenControls(Activity activity, ZalreZa zalreza) {
		super(activity, zalreza);
		// Starts as NaN so the first doUpdate always pushes a position, even 0.
		lastPlayPosition = Float.NaN;
		buildControls();
	}

	/**
	 * Creates every view once; initControlsView later adds them to the video view and
	 * uninitControlsView removes them.
	 */
	private void buildControls() {

		teleView = new TelestrationView(activity);
		teleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		teleView.setDelegate(this);
		teleView.setSmallTools(!zalreza.isPad);

		banner = new BannerView(activity, zalreza);
		banner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		banner.setY(bannerYPos);

		scrubBar = new ScrubBarControl(activity, zalreza, this);
		scrubBar.setOnChangeListener(this);
		// The id must be set before the bottom bar is built, because that bar's ABOVE rule refers
		// to R.id.scrubBar.
		scrubBar.setId(R.id.scrubBar);

		// build the left, right and bottom controls

		leftControls = createControlBar(LEFT_BAR);
		rightControls = createControlBar(RIGHT_BAR);
		bottomControls = createControlBar(BOTTOM_BAR);

		Typeface icoTypeface = zalreza.instance(null).icoMoonTypeface;
		int btnHeight = Gfx.dp(60);
		int iconSize = 30;

		// button actions: 1 fast forward, 3 skip next, 4 skip previous, 5 forward 5s, 6 back 5s,
		// 7 switch angle, 8 switch control bars, 9 slow forward, 12 play/pause
		skipPreviousBtn1 = createBarButton(leftControls, btnHeight, 4, "\uf048\0", null, iconSize);
		playPauseBtn1 = createBarToggle(leftControls, btnHeight, 12, "\uf04b\0", "\uf04c\0", null, iconSize);
		createBarButton(leftControls, btnHeight, 6, "-5", null, iconSize);
		switchAngleBtn1 = createBarButton(leftControls, btnHeight, 7, "\uf074\0", null, iconSize);
		createBarButton(leftControls, btnHeight, 8, "\ueac1\0", icoTypeface, iconSize);

		skipNextBtn1 = createBarButton(rightControls, btnHeight, 3, "\uf051\0", null, iconSize);
		playPauseBtn2 = createBarToggle(rightControls, btnHeight, 12, "\uf04b\0", "\uf04c\0", null, iconSize);
		playSFBtn1 = createBarButton(rightControls, btnHeight, 9, "\uf04e\0", null, iconSize);
		playFFBtn1 = createBarButton(rightControls, btnHeight, 1, "\uf050\0", null, iconSize);
		createBarButton(rightControls, btnHeight, 5, "+5", null, iconSize);
		switchAngleBtn2 = createBarButton(rightControls, btnHeight, 7, "\uf074\0", null, iconSize);
		createBarButton(rightControls, btnHeight, 8, "\ueac2\0", icoTypeface, iconSize);

		createBarButton(bottomControls, btnHeight, 8, "\ueabf\0", icoTypeface, iconSize);
		skipPreviousBtn2 = createBarButton(bottomControls, btnHeight, 4, "\uf048\0", null, iconSize);
		createBarButton(bottomControls, btnHeight, 6, "-5", null, iconSize);
		playPauseBtn3 = createBarToggle(bottomControls, btnHeight, 12, "\uf04b\0", "\uf04c\0", null, iconSize);
		playSFBtn2 = createBarButton(bottomControls, btnHeight, 9, "\uf04e\0", null, iconSize);
		playFFBtn2 = createBarButton(bottomControls, btnHeight, 1, "\uf050\0", null, iconSize);
		createBarButton(bottomControls, btnHeight, 5, "+5", null, iconSize);
		skipNextBtn2 = createBarButton(bottomControls, btnHeight, 3, "\uf051\0", null, iconSize);
		switchAngleBtn3 = createBarButton(bottomControls, btnHeight, 7, "\uf074\0", null, iconSize);
		createBarButton(bottomControls, btnHeight, 8, "\ueac0\0", icoTypeface, iconSize);
	}

	@Override
	public void setController(VideoController controller) {
		super.setController(controller);
		
		// Fast and slow forward buttons stay gone when there is no controller or it cannot play at
		// that rate.
		playFFBtn1.setGone(this.controller == null || !this.controller.canPlayFastForward());
		playFFBtn2.setGone(this.controller == null || !this.controller.canPlayFastForward());
		playSFBtn1.setGone(this.controller == null || !this.controller.canPlaySlowForward());
		playSFBtn2.setGone(this.controller == null || !this.controller.canPlaySlowForward());
	}
	
	
	/**
	 * Returns a padded, translucent bar: vertical and pinned to the left or right edge, or
	 * horizontal and placed above the scrub bar. CENTER_IN_PARENT is added for every bar.
	 */
	private LinearLayout createControlBar(int which) {
		LinearLayout bar = new LinearLayout(activity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bar.setLayoutParams(layoutParams);
		int p = Gfx.dp(8);
		bar.setPadding(p, p, p, p);
		bar.setGravity(Gravity.CENTER);
		bar.setBackgroundColor(zalreza.getColor(R.color.video_overlay_bkgnd));
		bar.setAlpha(0.8f);

		switch (which) {
			case LEFT_BAR:
				bar.setOrientation(LinearLayout.VERTICAL);
				((RelativeLayout.LayoutParams)bar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			break;

			case RIGHT_BAR:
				bar.setOrientation(LinearLayout.VERTICAL);
				((RelativeLayout.LayoutParams)bar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;

			case BOTTOM_BAR:
				bar.setOrientation(LinearLayout.HORIZONTAL);
				((RelativeLayout.LayoutParams)bar.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.scrubBar);
			break;
		}

		((RelativeLayout.LayoutParams)bar.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

		return bar;
	}

	/**
	 * Each builder makes a VidButton that reports to this class, configures it, and adds its view
	 * to the parent bar in call order, so the call order sets the order inside the bar.
	 */
	private VidButton createBarButton(ViewGroup parent, int height, int action, int drawable) {
		VidButton btn = new VidButton(activity, zalreza, height, iconPad, this);
		btn.makeButton(action, drawable);
		parent.addView(btn.view);
		return btn;
	}
	
	private VidButton createBarButton(ViewGroup parent, int height, int action, CharSequence iconText, Typeface iconTypeface, int iconSize) {
		VidButton btn = new VidButton(activity, zalreza, height, iconPad, this);
		btn.makeButton(action, iconText, iconTypeface, iconSize);
		parent.addView(btn.view);
		return btn;
	}

	
	private VidButton createBarToggle(ViewGroup parent, int height, int action, int onDrawable, int offDrawable) {
		VidButton btn = new VidButton(activity, zalreza, height, iconPad, this);
		btn.makeToggle(action, onDrawable, offDrawable);
		parent.addView(btn.view);
		return btn;
	}
	
	
	/**
	 * The on and off icons are the two states of a toggle; updatePlayPauseControls chooses between
	 * them with setOnState.
	 */
	private VidButton createBarToggle(ViewGroup parent, int height, int action, CharSequence onDrawable, CharSequence offDrawable, Typeface iconTypeface, int iconSize) {
		VidButton btn = new VidButton(activity, zalreza, height, iconPad, this);
		btn.makeToggle(action, onDrawable, offDrawable, iconTypeface, iconSize);
		parent.addView(btn.view);
		return btn;
	}

	
	
	@Override
	public void updateControls() {
		super.updateControls();
		updatePlayPauseControls();
	}

	@Override
	public boolean initControlsView(VideoView view) {

		// Controls are added only when the base class accepts the view, yet the method returns
		// true in either case.
		if (super.initControlsView(view)) {
			// since the telestrationView only shows sometimes, keep track of it
			//  and add its view as a permanent control too
			addPermanentControl(teleView.view());
			// Both the TelestrationView and its inner view are registered, so the drawing layer
			// stays even when the normal controls are hidden.
			addPermanentControl(teleView);

			addControl(scrubBar);

			// The side and bottom bars are added only when zalreza.isPad is set.
			if (zalreza.isPad) {
				addControl(leftControls);
				addControl(rightControls);
				addControl(bottomControls);
			}

			addControl(banner);

			// The drawing layer gets the video surface and sends touches on to the video view.
			teleView.setVideoSurface(videoView.videoSurface());
			teleView.setOnTouchEventListener(videoView);

		}

		return true;

	}

	@Override
	public void uninitControlsView() {
		// Clears the surface reference before removing views; each control added in
		// initControlsView is removed, including bars that were never added when not on a pad.
		teleView.setVideoSurface(null);
		removeControl(scrubBar);
		removeControl(leftControls);
		removeControl(rightControls);
		removeControl(bottomControls);
		removeControl(teleView);
		removeControl(teleView.view());
		removeControl(banner);

		super.uninitControlsView();
	}

	/**
	 * Shows the play icon state on all four play/pause toggles when the controller is not playing
	 * or there is no controller.
	 */
	void updatePlayPauseControls() {
		float rate = player.getPlayRate();

		boolean playing = controller != null && controller.isPlaying();

		// The rate cannot be 1 and 0 at once, so this holds only when oldRate is 1 and the player
		// rate reads 0; then oldRate is cleared and a later release restores 0.
		if (playing && (oldRate == 1.0f || rate == 1.0f) && rate == 0.0f) {
			oldRate = 0.0f;
		}

		boolean isStopped = playing == false;

		log("updatePlayPauseControls - stopped = %s", isStopped ? "true" : "false");

		scrubBar.playPause.setOnState(isStopped);
		playPauseBtn1.setOnState(isStopped);
		playPauseBtn2.setOnState(isStopped);
		playPauseBtn3.setOnState(isStopped);
	}

	/**
	 * Records what vidButtonReleased should return to. Example: playing at 1.0 and pressing fast
	 * forward (2.0) stores 1.0; at rate 0.05 it stores 0. Rates outside both bands, such as 0.5,
	 * leave oldRate unchanged.
	 */
	private void setNewRate(float newRate) {
		float rate = player.getPlayRate();

		if ((newRate == 1.0f || newRate == 0.0f)) {
			oldRate = newRate;
		} else {
			if (rate >= -0.1f && rate <= 0.1f) {
				oldRate = 0.0f;
			} else if (rate >= 0.9f && rate <= 1.1f) {
				oldRate = 1.0f;
			}
		}

		player.setPlayRate(newRate);
	}

	/**
	 * Negative positions are clamped to 0, and updatePlayPosition runs only when the position
	 * changed, so an unchanged paused frame costs nothing.
	 */
	public void doUpdate() {
		super.doUpdate();

		if (player != null) {
			float pos = player.getPosition();
			pos = (pos < 0.0f) ? 0 : pos;
			if (lastPlayPosition != pos) {
				lastPlayPosition = pos;
				updatePlayPosition(pos);
			}
		}
	}

	/**
	 * A clip's length takes priority over the whole video's duration.
	 */
	private void updateScrubber() {
		if (playClip != null) {
			scrubBar.setDuration(playClip.length());
		} else {
			scrubBar.setDuration(videoDuration);
		}
	}

	public void setDuration(float duration) {
		videoDuration = duration;
		updateScrubber();
	}



	@Override
	public void scrubberEnd(float newPlayPosition) {
		super.scrubberEnd(newPlayPosition);
	}

	/**
	 * After the base class shows the controls, one layout is hidden again using the saved
	 * preference: the side bars when the bottom bar is preferred, otherwise the bottom bar.
	 */
	public void setControlsHidden(boolean hidden) {
		super.setControlsHidden(hidden);

		if (hidden == false) {
			if (zalreza.session.getUserBoolPrefForKey(USE_BOTTOM_CONTROLS_KEY)) {
				leftControls.setVisibility(View.INVISIBLE);
				rightControls.setVisibility(View.INVISIBLE);
			} else {
				bottomControls.setVisibility(View.INVISIBLE);
			}
		}
	}



    /// VideoControls methods

    public void updatePlayItem(PlayItem item, String angle) {

        // The item is compared by reference; a new angle or a null stored angle also forces a
        // rebuild. The clip is cleared because an item replaces it.
        if (item != playItem || playAngle == null || !playAngle.equals(angle)) {
            playClip = null;
            playItem = item;
            playAngle = angle;
			updateBanner();
        }

    }

	/**
	 * Chooses the banner content in priority order: play item, then clip, then angle name when
	 * there are angles, else hides the banner.
	 */
	private void updateBanner() {
		//  don't rebuild the banner while telestrations are being edited
		if (teleView.isEditing()) {
			return;
		}

		banner.setHasAngles(hasAngles());

		if (playItem != null) {

			banner.setHasAngles(true);
			banner.build(playItem, playAngle, clipCount);
			// Telestrations are loaded only for play items, which is why item changes go through
			// here.
			initTelestrations(playItem, playAngle);
			updateScrubber();
			banner.setVisibility(View.VISIBLE);

		} else if (playClip != null) {

			banner.build(playClip, playAngle, clipCount);
			updateScrubber();
			banner.setVisibility(View.VISIBLE);

		} else if (playAngle != null && hasAngles()) {

			banner.build(playAngle);
			banner.setVisibility(View.VISIBLE);

		} else {

			banner.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void updateAngleName(String angleId) {
		// Rebuilds only on a real change of angle id, compared by string value.
		if (playAngle == null || !playAngle.equals(angleId)) {

			playAngle = angleId;

			updateBanner();
		}
	}

	/**
	 * A clip replaces any play item; the scrub bar is set to the clip start before the banner is
	 * rebuilt.
	 */
	public void updateClip(FlowClip newClip) {
		playClip = newClip;
		playItem = null;

		if (playClip != null) {
			setScrubberToTime(playClip.start);
		}

        updateBanner();
	}

	public void setAngleCount(int count) {
		super.setAngleCount(count);

		// Angle switch buttons hide when hasAngles is false; the scrub bar's button is made gone,
		// the bar buttons only hidden.
		boolean hidden = !hasAngles();
		scrubBar.switchAngle.setGone(hidden);
		switchAngleBtn1.setHidden(hidden);
		switchAngleBtn2.setHidden(hidden);
		switchAngleBtn3.setHidden(hidden);

		updateControls();
		updateBanner();
	}

	public void setClipCount(int count) {
		super.setClipCount(count);

		// Next and previous buttons on the scrub bar and bars follow hasClips.
		boolean hidden = !hasClips();
		scrubBar.nextClip.setHidden(hidden);
		scrubBar.prevClip.setHidden(hidden);
		skipNextBtn1.setHidden(hidden);
		skipNextBtn2.setHidden(hidden);
		skipPreviousBtn1.setHidden(hidden);
		skipPreviousBtn2.setHidden(hidden);

		updateControls();
		updateBanner();
	}

	public void kill() {
		// The drawing bitmap is freed before the base class tears down the rest.
		teleView.freeBitmap();
		super.kill();
	}


	///
	///   VidButton delegate methods
	///

	@Override
	public void vidButtonPressed(VidButton btn) {
		// Dispatches on the action number given when the button was built; fast and slow actions
		// change the rate only while held, and vidButtonReleased restores it.
		switch(btn.getAction()) {
			case 1:
				setNewRate(2.0f);
				break;

			case 2:
				setNewRate(-2.0f);
				break;

			case 5:
				advanceVideoTime(5.0f);
				break;

			case 6:
				advanceVideoTime(-5.0f);
				break;
			
			case 7:
				nextAngle();
				break;
				
			case 8:
				// switch between the side control bars and the bottom control bar
				if (bottomControls.getVisibility() == View.VISIBLE) {
					bottomControls.setVisibility(View.INVISIBLE);
					rightControls.setVisibility(View.VISIBLE);
					leftControls.setVisibility(View.VISIBLE);
					zalreza.session.setUserBoolPref(false, USE_BOTTOM_CONTROLS_KEY);
				} else {
					bottomControls.setVisibility(View.VISIBLE);
					rightControls.setVisibility(View.INVISIBLE);
					leftControls.setVisibility(View.INVISIBLE);
					zalreza.session.setUserBoolPref(true, USE_BOTTOM_CONTROLS_KEY);
				}
				break;

			case 9:
				setNewRate(0.5f);
				break;
			case 10:
				setNewRate(-0.5f);
				break;

			case 11:
				if (teleView != null) {
					teleView.clearScribbles();
				}
				break;

			case 12:
				playPausePressed();
				break;

			case 3:
				skipNext();
				break;

			case 4:
				skipPrevious();
				break;
		}
	}

	@Override
	public void vidButtonReleased(VidButton btn) {
		switch(btn.getAction()) {
			case 1:
			case 2:
			case 9:
			case 10:
				// Sets the player rate directly so oldRate is kept; example: holding fast forward
				// while paused returns to 0 on release.
				player.setPlayRate(oldRate);
				break;
		}
	}

	/**
	 * A player in error is restarted instead of toggled. Otherwise rates near 0 (within 0.1) start
	 * playback at 1 and rates near 1 pause; other rates, such as 2.0, are left as they are.
	 */
	private void playPausePressed() {
		float rate = controller != null ? controller.currentPlayRate() : 0.0f;

		if (player.hasError()) {
			hideMsg();
			player.restart();
			return;
		}

		if (rate >= -0.1 && rate <= 0.1) {
			setNewRate(1.0f);
		} else if (rate >= 0.9 && rate <= 1.1) {
			setNewRate(0.0f);
		}

	}

	/**
	 * Moves by the given seconds from the player position; a full reset with a cleared drawing
	 * layer lets the next update find telestrations afresh at the new time.
	 */
	private void advanceVideoTime(float inc) {
		float pos = player.getPosition();
		pos += inc;
		player.setPosition(pos);
		resetTelestrations(true);
		// get rid of anything in the telestration layer
		if (teleView != null) {
			teleView.clearAll();
		}
	}



	/**
	 * Formats with Locale.US so numbers in log lines always use a dot as the decimal point.
	 */
	private void log(String message, Object... args) {
		Log.v("FullscreenControls", String.format(Locale.US, message, args));
	}

	@Override
	public void playbackStateDidChange() {
		super.playbackStateDidChange();
		// The drawing layer runs only while paused; playing stops it and clears the active
		// telestration.
		if (player.isPlaying()) {
			stopTelestrations();
		} else {
			startTelestrations();
		}

		updateControls();
	}

	@Override
	public void startEditingTelestrations() {
		super.startEditingTelestrations();
		synchronized (teleLock) {
			teleView.startEditing();
		}
	}

	@Override
	public void stopEditingTelestrations() {
		super.stopEditingTelestrations();
		// NaN makes the next doUpdate re-run telestration lookup at the current position.
		lastPlayPosition = Float.NaN;
		synchronized (teleLock) {
			teleView.stopEditing();
		}
	}

	@Override
	public void commitTelestrationEdits() {
		super.commitTelestrationEdits();
		// Marks edits as saved, then refreshes the banner and controls.
		teleView.editsChanged(false);
		updateBanner();
		updateControls();
	}

	public void teleViewHasScribbles(TelestrationView teleView, boolean hasScribbles) {
		scrubBar.trash.setGone(!hasScribbles);
		updateControls();
	}

	/**
	 * Content changes go to the controller with the active telestration and current time;
	 * controller is null before setController.
	 */
	public void teleViewZwibblerDataChanged(TelestrationView teleView, JSONObject json, Boolean contentChanged) {
		synchronized (teleLock) {
			if (controller != null) {
				controller.newTelestrationData(json, activeTelestration, controller.currentPlayPosition(), contentChanged, false);
			}
		}
	}

	public void teleViewAutoSave(TelestrationView teleView, JSONObject json) {
		synchronized (teleLock) {
			if (controller != null) {
				controller.newTelestrationData(json, activeTelestration, controller.currentPlayPosition(), false, true);
			}
		}
	}

	/**
	 * Changed content is sent for saving with the exit flag; unchanged content exits editing at
	 * once.
	 */
	public void teleViewRequestExit(TelestrationView teleView, JSONObject json, boolean contentChanged) {
		synchronized (teleLock) {
			if (contentChanged) {
				if (controller != null) {
					controller.newTelestrationData(json, activeTelestration, controller.currentPlayPosition(), true, false);
				}
			} else {
				stopEditingTelestrations();
			}
		}
	}

	public void teleViewEditingChanged(TelestrationView teleView, Boolean isEditing) {
		// Video gestures and the controls are off while drawing.
		videoView.enableGestures = !isEditing;
		setControlsHidden(isEditing);

		if (controller != null) {
			controller.telestrationEditingChanged(isEditing);
		}
	}

	/**
	 * A saved telestration is deleted through the controller; an unsaved drawing is only cleared
	 * locally.
	 */
	public void teleViewDelete(TelestrationView view) {
		synchronized (teleLock) {
			if (activeTelestration != null) {
				if (controller != null) {
					controller.deleteTelestration(activeTelestration);
				}
			} else {
				teleView.clearAll();
			}
		}
	}

	public void newActiveTelestration(Telestration telestration) {
		synchronized (teleLock) {
			if (telestration != null) {
				// The reset clears activeTelestration and positions first, then the new one is set
				// and remembered as lastActive, so controlled advance skips past it.
				resetTelestrations(true);
			}
			activeTelestration = telestration;
			lastActiveTelestration = activeTelestration;
			updateTelestrationMarkers();
		}
	}

	public void telestrationDeleted(Telestration telestration) {
		synchronized (teleLock) {
			// Only the currently shown telestration clears the layer; deleting another one changes
			// nothing here.
			if (telestration == activeTelestration) {
				teleView.clearAll();
				activeTelestration = null;
				updateTelestrationMarkers();
			}
		}
	}

	public void showPencil(Boolean on) {
		if (controller != null) {
			controller.canEditTelestations(on);
		}
	}

	@Override
	public void startTelestrations() {
		synchronized (teleLock) {
			super.startTelestrations();
			if (allowTelestrationEdits) {
				showPencil(true);
			}
			teleView.start();
		}
	}

	@Override
	public void stopTelestrations() {
		synchronized (teleLock) {
			super.stopTelestrations();
			teleView.stop();
			// Saved before the reset clears activeTelestration, so resuming playback searches
			// after the telestration just shown.
			lastActiveTelestration = activeTelestration;
			resetTelestrations(false);
			showPencil(false);
		}
	}

	/**
	 * One marker per telestration, placed at its time and linked back to it through m.object.
	 */
	public void updateTelestrationMarkers() {
		synchronized (teleLock) {
			scrubBar.clearMarkers();
			if (telestrations != null) {
				for (Telestration t: telestrations.telestrations) {
					Marker m = scrubBar.newMarker();
					m.setIconText("\uf041\0");
					m.setColor(zalreza.darkBlueColor);
					m.object = t;
					m.value = t.time;
				}
				scrubBar.refreshMarkers();
			}
		}
	}

	/**
	 * The angle is matched by string key; a null angle or no matching key leaves telestrations
	 * null, which turns off handleTelestrations.
	 */
	private void initTelestrations(PlayItem item, String angle) {
		synchronized (teleLock) {
			telestrations = null;
			activeTelestration = null;
			stopTelestrations();
			teleView.clearAll();
			if (angle != null) {
				for (VideoAngle a : item.videoAngles) {
					if (a != null && angle.compareTo(a.key) == 0) {
						telestrations = a.telestrations;
						break;
					}
				}
			}
		}
		// Called outside the block, but it takes teleLock itself.
		updateTelestrationMarkers();
	}

	/**
	 * A partial reset keeps lastPlayPosition, so doUpdate does not re-push the same position.
	 */
	private void resetTelestrations(boolean doFullReset) {
		synchronized (teleLock) {
			lastTeleUpdate = Float.NaN;
			lastSeekTime = Float.NaN;
			if (doFullReset) {
				lastPlayPosition = Float.NaN;
			}
			activeTelestration = null;
		}
	}

	/**
	 * Milliseconds to seconds, e.g. 1500 gives 1.5.
	 */
	private float time(int ms) {
		return ms / 1000.0f;
	}

	/**
	 * Seconds to milliseconds, truncating, e.g. 1.2345 gives 1234.
	 */
	private int time(float s) {
		return (int)(s * 1000);
	}

	/**
	 * Returns the position unchanged; its work is choosing and showing the active telestration for
	 * that time.
	 */
	private float handleTelestrations(float position) {
		synchronized (teleLock) {

			// if we don't have any telestrations, we've got nothing to do
			if (telestrations == null) {
				return (position);
			}

			float pos = position;
			lastTeleUpdate = Float.isNaN(lastTeleUpdate) ? pos : lastTeleUpdate;

			float rate = controller != null ? controller.currentPlayRate() : 0.0f;
			boolean controlledAdvance = rate == 1.0f || rate == -1.0f;

			float min;
			float max;
			Telestration found = null;

			// keep track so we know where we were when seeking
			lastTeleUpdate = pos;
			if (rate == 0.0f) {
				lastSeekTime = pos;
			}
			// set the time range to search based on rate and the teleUpdateTime
			min = rate > 0.0f ? lastTeleUpdate + 0.035f : lastTeleUpdate - 0.035f;
			max = rate > 0.0f ? lastTeleUpdate - 0.07f : lastTeleUpdate + 0.07f;
			if (controlledAdvance) {
				// key off the last telestration fired if we've got one
				min = lastActiveTelestration != null && lastActiveTelestration.time > min ? lastActiveTelestration.time : min;
				if (!Float.isNaN(lastSeekTime) && lastSeekTime > max) {
					// we did a seek, so increase the search region
					max = lastSeekTime;
				} else {
					// The seek time is kept only while it still extends the range; otherwise it is
					// dropped.
					lastSeekTime = Float.NaN;
				}
			}

			//  if the rate is 0, check to see if the active telestration is closeish to the new time.
			//  if not, find one that is
			if (rate == 0.0f) {
				// While paused, a telestration within 35 ms either side is shown. The current one
				// is kept when it still fits, so small moves do not reload its drawing.
				if (activeTelestration != null && activeTelestration.time >= lastTeleUpdate - 0.035f && activeTelestration.time < lastTeleUpdate + 0.035f) {
					found = activeTelestration;
				} else {
					found = telestrations.nearestTelestrationFromTime(lastTeleUpdate, 0.035f);
				}
			} else if (controlledAdvance) {
				ArrayList<Telestration> closeOnes = telestrations.getTelestrationsInRange(min, max);
				// Walks the range list, skipping entries up to and including the last fired one.
				// Example: [A, B] with lastActive A picks B; [A, B] without lastActive picks A.
				Telestration matchTele = closeOnes.contains(lastActiveTelestration) ? lastActiveTelestration : null;
				for (Telestration t: closeOnes) {
					if (matchTele != null && t == matchTele) {
						matchTele = null;
					} else if (matchTele == null) {
						found = t;
						break;
					}
				}

			}

			// Changes are ignored while controls are hidden; otherwise the old drawing is cleared
			// before the new one loads.
			if (activeTelestration != found && hidden == false) {
				if (activeTelestration != null) {
					teleView.clearAll();
				}
				activeTelestration = found;
				if (activeTelestration != null) {
					// During controlled advance, not scrubbing, playback pauses and snaps to the
					// telestration's exact time.
					if (!scrubbing && controlledAdvance) {
						setNewRate(0.0f);
						if (controller != null) {
							controller.setPlayPosition(activeTelestration.time);
						}
					}
					teleView.setZwData(activeTelestration.zwData);
				}

			}
			return (position);
		}
	}

	/**
	 * The clip start is passed so the scrub bar can show time relative to the clip.
	 */
	private void setScrubberToTime(float pos) {

		// if we are a clip, adjust the play position back to the raw clip position
		float clipStart = playClip != null ? playClip.start : 0.0f;

		scrubBar.setTime(pos, clipStart);
	}

	public void updatePlayPosition(float position) {
		// Telestration lookup waits until the player has rendered a frame; until then state is
		// partly reset.
		if (player.hasRendered()) {
			handleTelestrations(position);
		} else {
			resetTelestrations(false);
		}

		// Position updates are skipped while the user scrubs or the controller seeks, so the bar
		// does not jump back.
		if (!scrubbing && controller != null && !controller.isSeeking()) {
			setScrubberToTime(position);
			// End playback once the position is past the end of the clip or of the video.
			if ((playClip != null && (position - playClip.start >= playClip.length())) ||
                        (videoDuration > 0 && position > videoDuration)) {
                log("Ending playback - time @ %f - duration @ %f", position, videoDuration);
                if (controller != null) {
                    controller.setPlayRate(0.0f);
                }
                playbackFinished();
            }
		}
	}

	public void suspend() {
		super.suspend();
	}

	public void resume() {
		super.resume();
		// After resume, the active telestration is cleared and NaN forces a fresh position update.
		activeTelestration = null;
		lastPlayPosition = Float.NaN;
	}

	public void setBannerYPos(float y) {
		super.setBannerYPos(y);
		// Guarded because banner is only set once buildControls has run.
		if (banner != null) {
			banner.setY(bannerYPos);
		}
	}

	public void onScrubBarChanged(ScrubBarControl scrubBar, float pos, boolean fromUser) {
		// User drags forget the last fired telestration; the scrub position plus clip start goes
		// to the base class, e.g. 3 with clip start 12 sends 15.
		if (fromUser) {
			lastActiveTelestration = null;
			updatePlayPosition(pos);
			float clipStart = playClip != null ? playClip.start : 0.0f;
			scrubberAdjustTime(pos + clipStart);
		}
	}

	public void onScrubBarStart(ScrubBarControl scrubBar) {
		scrubberStart();
	}

	public void onScrubBarEnd(ScrubBarControl scrubBar) {
		// The final scrub position is applied locally, then sent on with the clip start added, as
		// in onScrubBarChanged.
		float newPos = scrubBar.getPosition();
		updatePlayPosition(newPos);
		float clipStart = playClip != null ? playClip.start : 0.0f;
		scrubberEnd(newPos + clipStart);
	}

	/**
	 * Taps are ignored while drawing, and false is returned in every case.
	 */
	protected boolean handleSingleTap() {
		if (!teleView.isEditing()) {
			super.handleSingleTap();
		}
		return (false);
	}

	protected boolean handleDoubleTap() {
		if (!teleView.isEditing()) {
			super.handleDoubleTap();
		}
		return (false);
	}

}
