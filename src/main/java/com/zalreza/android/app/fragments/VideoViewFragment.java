/*
 * Plays one playlist game in a full-screen video view and handles the save and delete requests for
 * drawn telestrations that the video controller reports. onCreateView builds the video view,
 * surface, controller and controls once, and the menu items forward taps to the stats, filter,
 * comments, loop, intercut and drawing actions. A save or delete is kept in the telestration
 * fields while one RFSTelestration request runs; its completion or failure callback updates the
 * play list and controller and then endTelestrationSaveDelete clears every field. kill must run
 * before videoController is dropped, and onStart resumes the controller that onStop suspends.
 */
package com.zalreza.android.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistPlays;
import com.zalreza.android.core.models.Telestration;
import com.zalreza.android.core.models.VideoAngle;
import com.zalreza.android.core.models.VideoClip;
import com.zalreza.android.core.services.DownLoader;
import com.zalreza.android.core.services.rfs.RFSTelestration;
import com.zalreza.android.core.ui.components.AlertBox;
import com.zalreza.android.core.ui.components.Hudster;
import com.zalreza.android.core.ui.components.YesNoDialog;
import com.zalreza.android.core.ui.elements.VideoSurface;
import com.zalreza.android.core.ui.elements.VideoView;
import com.zalreza.android.core.ui.video.FullscreenControls;
import com.zalreza.android.core.ui.video.VideoController;
import com.zalreza.android.core.ui.video.VideoControls;
import com.zalreza.android.core.util.Data;

import java.util.Locale;

import org.json.JSONObject;

public class VideoViewFragment extends ViewFragment implements VideoController.Delegate, RFSTelestration.Delegate
{
	private static final int ACTION_DELETE_TS = 1;

	// general
	protected boolean firstAppearance;
	/**
	 * The goingTo flags block a second push of the same screen until onStart clears them on
	 * return.
	 */
	protected boolean goingToFilters, goingToStats, goingToComments, visible;
	protected VideoController videoController;
	protected VideoView videoView = null;
	protected StatsViewFragment statsViewFragment;
	protected String myTitle;
	protected Hudster hud;
	protected ViewFragment filterFragment;
	/**
	 * Sent as playclipId and angleId in the body of a new telestration.
	 */
	protected long currentClipId, currentAngleId;

	// menu items
	protected MenuItem filterMenu = null;
	protected MenuItem statsMenu = null;
	protected MenuItem loopMenu = null;
	protected MenuItem intercutMenu = null;
	protected MenuItem commentsMenu = null;
	protected MenuItem telestrationsMenu = null;

	// telestrations
	protected boolean canEditTelestrations;
	protected RFSTelestration rfsTelestration = null;
	protected JSONObject newTelestrationData = null;
	protected Telestration deleteTelestration = null;
	protected Telestration saveTelestration = null;
	protected float saveTelestrationPos;
	protected boolean telestrationAutoSave = false;
	protected String telestrationZwData = null;
	protected String telestrationZwSVGData = null;
	/**
	 * When set, endTelestrationSaveDelete also leaves telestration editing once the request ends.
	 */
	protected boolean exitTelestraionOnSave = false;

	// data
	protected PlaylistGame game;
	protected boolean looping = false;
	protected PlaylistPlays playlistPlays = null;

	// constructor
	protected VideoViewFragment(ZalreZa zalreza, HomeScreenActivity activity, PlaylistGame game, String tag)
	{
		super(zalreza, activity, tag, R.menu.menu_video);
		this.game = game;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragView = super.onCreateView(inflater, container, savedInstanceState);

		// The view tree is built once per fragment instance; later calls reuse the existing
		// videoView inside the layout the base class keeps.
		if (videoView == null) {
			hud = new Hudster(activity);

			// stats
			statsViewFragment = new StatsViewFragment(zalreza, activity, game);

			firstAppearance = true;
			goingToFilters = goingToStats = goingToComments = visible = false;

			videoView = new VideoView(activity);
			videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			VideoSurface videoSurface = new VideoSurface(activity);
			videoSurface.setVisibility(View.VISIBLE);
			videoView.setVideoSurface(videoSurface);
			videoView.setVisibility(View.VISIBLE);
			videoController = new VideoController(activity, zalreza, videoView, this);
			VideoControls vc = new FullscreenControls(activity, zalreza);
			// The controls banner starts below the tool bar, measured at the moment the view is
			// built.
			vc.setBannerYPos(activity.getToolBar().getHeight());
			videoController.setControls(vc);
			videoController.setTitle(game.title);
			videoController.setControlsHidden(false);
			videoController.setShowAngle(game.useSportAngles());
			fragLayout.addView(videoView);
			// The base class's tool bar placeholder is hidden so the video fills the whole layout.
			toolBarView.setVisibility(View.GONE);
		}

		return fragView;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		statsMenu = menu.findItem(R.id.action_stats);
		filterMenu = menu.findItem(R.id.action_filter);
		intercutMenu = menu.findItem(R.id.action_intercut);
		loopMenu = menu.findItem(R.id.action_loop);
		commentsMenu = menu.findItem(R.id.action_comments);
		telestrationsMenu = menu.findItem(R.id.action_telestrations);

		if (telestrationsMenu != null) {
			// The comments and telestration items start hidden; updateNavBar at the end shows them
			// from the current review and edit state.
			setMenuItemAction(telestrationsMenu, "\uf040\0", zalreza.awesomeTypeface, new View.OnClickListener() {
				@Override public void onClick(View v) {
					pencilPressed();
				}
			});
			telestrationsMenu.setVisible(false);
		}

		if (commentsMenu != null) {
			setMenuItemAction(commentsMenu, "\uf075\0", zalreza.awesomeTypeface, new View.OnClickListener() {
				@Override public void onClick(View v) {
					gotoComments();
				}
			});
			commentsMenu.setVisible(false);
		}

		if (filterMenu != null) {
			setMenuItemAction(filterMenu, "Filter", null, new View.OnClickListener() {
				@Override public void onClick(View v) {
					gotoFilters();
				}
			});

			filterMenu.setVisible(false);
		}

		if (statsMenu != null) {
			setMenuItemAction(statsMenu, "Stats", null, new View.OnClickListener() {
				@Override public void onClick(View v) {
					gotoStats();
				}
			});

			statsMenu.setVisible(false);
		}

		if (loopMenu != null) {
			setMenuItemAction(loopMenu, "Loop", null, new View.OnClickListener() {
				@Override public void onClick(View v) {
					toggleLoopMode();
				}
			});

			loopMenu.setVisible(true);
		}

		if (intercutMenu != null) {
			setMenuItemAction(intercutMenu, "Intercut", null, new View.OnClickListener() {
				@Override public void onClick(View v) {
					toggleIntercutMode();
				}
			});

			intercutMenu.setVisible(true);
		}

		updateNavBar();
	}

	@Override public void canEditTelestations(boolean canEdit)
	{
		this.canEditTelestrations = canEdit;
		updateNavBar();
	}

	/**
	 * Requests are ignored while a delete is pending. If a save is already running, an auto-save
	 * may not replace a manual one; otherwise the old request is stopped. exitTelestraionOnSave is
	 * cleared first so stopping does not leave edit mode. A null zwData just cancels the running
	 * save.
	 */
	@Override public void newTelestrationData(JSONObject zwData, Telestration activeTelestration, float playbackPosition, boolean exitOnSave, boolean autoSave)
	{
		// see if we are busy deleting a telestration
		if (deleteTelestration != null)
			return;

		// see if we are busy saving a new telestration
		if (telestrationZwData != null) {
			// see if we are trying to auto-save but not originally doing auto-save
			if (!telestrationAutoSave && autoSave)
				return;

			// reset exit-on-save
			exitTelestraionOnSave = false;

			// stop old save
			endTelestrationSaveDelete();
		}

		// start saving new telestration
		if (zwData != null) {
			telestrationZwData = Data.ReadString(zwData, "ZwData");
			telestrationZwSVGData = Data.ReadString(zwData, "ZwSVGData");
			telestrationAutoSave = autoSave;
			saveTelestration = activeTelestration;
			saveTelestrationPos = playbackPosition;
			exitTelestraionOnSave = exitOnSave;

			handleTelestrationSaveDelete();
		}
	}

	@Override public void telestrationIsEditingChanged(boolean isEditing)
	{
		activity.fullscreen(isEditing);
	}

	@Override public void videoFullscreenModeChanged(boolean fullscreen)
	{
		activity.fullscreen(fullscreen);
	}

	/**
	 * A running manual save blocks the delete, while an auto-save is cancelled. The delete only
	 * starts once yesNoDialogResult gets a yes; a no clears deleteTelestration again.
	 */
	@Override public void deleteTelestration(Telestration activeTelestration)
	{
		// see if we are already busy deleting a telestration
		if (deleteTelestration != null)
			return;

		// see if we are busy saving a new telestration
		if (rfsTelestration != null) {
			// see if we allowed to stop
			if (!telestrationAutoSave)
				return;

			// stop old save
			endTelestrationSaveDelete();
		}

		// delete given telestration
		deleteTelestration = activeTelestration;

		// check if user is sure
		YesNoDialog.show(this, "Delete Telestration?", "Are you sure you want to delete the current telestration?", ACTION_DELETE_TS);
	}

	@Override public void yesNoDialogResult(int action, boolean isYes) {
		if (action == ACTION_DELETE_TS) {
			// handle delete
			if (isYes)
				handleTelestrationSaveDelete();
			else
				endTelestrationSaveDelete();
		}
	}

	/**
	 * Delete takes precedence over save. A known saveTelestration gets the new drawing copied in
	 * and is updated. Otherwise a create body is built from the clip, playlist, angle and playback
	 * time. Each call makes a new request object, and its result arrives in
	 * rfsTelestrationComplete or rfsTelestrationFailed.
	 */
	public void handleTelestrationSaveDelete()
	{
		rfsTelestration = new RFSTelestration(null);

		if (deleteTelestration != null) {
			log("deleting telestration %d", deleteTelestration.uid);
			hud.busyMsg("Deleting");
			rfsTelestration.delete(zalreza.session, deleteTelestration.uid, this);
		} else {
			hud.busyMsg("Saving");
			if (saveTelestration != null) {
				// edit telestration
				log("saving telestration %d", saveTelestration.uid);
				// Cleared so the completion handler does not treat an update as a create.
				newTelestrationData = null;
				saveTelestration.zwData = telestrationZwData;
				saveTelestration.zwSVGData = telestrationZwSVGData;

				rfsTelestration.update(zalreza.session, saveTelestration, this);
			} else {
				// new telestration
				log("saving new telestration");

				try {
					JSONObject o = new JSONObject();
					o.put("time", saveTelestrationPos);
					o.put("playclipId", currentClipId);
					o.put("playlistId", game.uid);
					o.put("angleId", currentAngleId);
					o.put("data", telestrationZwData);
					o.put("svg", telestrationZwSVGData);
					newTelestrationData = o;
					rfsTelestration.create(zalreza.session, newTelestrationData, this);
				} catch (Exception e) {
					log("Exception: %s", e.toString());
				}
			}
		}
	}

	@Override public void rfsTelestrationComplete(JSONObject json, String error)
	{
		hud.hide();

		// A request that reports a telestration was an edit. With no such telestration, a non-null
		// newTelestrationData marks a create and otherwise deleteTelestration marks a delete.
		if (rfsTelestration != null) {
			// see if we edited
			if (rfsTelestration.telestration() != null) {
				// yes, telestration was updated
				videoController.telestrationEditsSaved();
			} else {
				if (newTelestrationData != null) {
					// we just created a new telestration
					long newUid = json.optLong("id");
					String creator = json.optString("creator", "");
					// optLong returns 0 when "id" is missing, so an answer without an id adds
					// nothing; the fields are still cleared below.
					if (newUid != 0) {
						// success, add new telestration to server data

						// build the telestration from a copy of the data we sent plus the returned id and creator;
						// the request carries the SVG as "svg", which readData reads as "svgData"
						JSONObject jo = Data.copy(newTelestrationData);
						if (jo == null)
							jo = newTelestrationData;
						try {
							jo.put("id", newUid);
							jo.put("creator", creator);
							jo.putOpt("svgData", jo.opt("svg"));
						} catch (Exception e) {
							log("Exception: %s", e.toString());
						}

						Telestration newTs = new Telestration();
						if (newTs.readData(jo)) {
							if (playlistPlays != null)
								playlistPlays.addTelestration(newTs);
							videoController.newActiveTelestration(newTs);
							videoController.telestrationEditsSaved();
						}
					}
				} else if (deleteTelestration != null) {
					// we just deleted a telestration
					if (playlistPlays != null)
						playlistPlays.removeTelestration(deleteTelestration);
					videoController.telestrationDeleted(deleteTelestration);
				}
			}
		}
		endTelestrationSaveDelete();
	}

	/**
	 * Only the highest-quality clip the angle has (hi-def, then standard, then web) is looked up
	 * locally; lower ones are not tried if that lookup returns null.
	 */
	protected VideoClip getBestLocalClip(VideoAngle a)
	{
		VideoClip clip = null;
		if (a != null) {
			DownLoader dloader = zalreza.session.dloader;
			if (a.hiDefClip != null) {
				clip = dloader.getVideoClip(a.hiDefClip.uid);
			} else if (a.stdClip != null) {
				clip = dloader.getVideoClip(a.stdClip.uid);
			} else if (a.webClip != null) {
				clip = dloader.getVideoClip(a.webClip.uid);
			}
		}
		return clip;
	}

	/**
	 * Returns the local playback URL when the best local clip is playable and the session is
	 * offline or over 99% downloaded; otherwise a "videoId:<uid>" string for a remote clip; null
	 * when the angle or every clip is missing. Example: online with 50% downloaded falls back to
	 * remote, and a remote standard clip of uid 42 gives "videoId:42".
	 */
	public String videoPathFromAngle(VideoAngle a)
	{
		// check for valid path
		String path = null;
		if (a != null) {
			// check for a local video clip
			VideoClip clip = getBestLocalClip(a);
			if (clip != null && clip.locallyPlayable()) {
				if (!zalreza.session.online || clip.prcDownloaded() > 0.99f)
					path = zalreza.session.dloader.videoPlaybackURL(clip.uid);
			}

			// if we have no local video, just play the remote one
			if (path == null) {
				// Remote hi-def is chosen only on a pad; other devices take standard, then web.
				if (zalreza.isPad && a.hiDefClip != null) {
					clip = a.hiDefClip;
				} else {
					clip = a.stdClip;
					if (clip == null)
						clip = a.webClip;
				}
				if (clip != null) {
					Log.v(tag, "Playing remote video");
					path = String.format(Locale.US, "videoId:%d", clip.uid);
				} else {
					Log.v(tag, "No video");
				}
			} else {
				Log.v(tag, "Playing local video");
			}
		}
		return path;
	}

	@Override public void rfsTelestrationFailed(int reason, String error)
	{
		hud.hide();
		// The wording depends on whether a delete or a save failed; the fields are then cleared so
		// a new attempt can start.
		String msg = String.format("%s.\n\nMake sure you have a network connection and try again", deleteTelestration != null ? "Unable to delete telestration" : "Unable to save changes");
		AlertBox.show(activity, "Access Failed", msg);
		endTelestrationSaveDelete();
	}

	private void endTelestrationSaveDelete()
	{
		if (rfsTelestration != null) {
			rfsTelestration.stop();
			rfsTelestration = null;
		}
		deleteTelestration = null;
		saveTelestration = null;
		telestrationZwData = null;
		telestrationZwSVGData = null;
		newTelestrationData = null;
		telestrationAutoSave = false;
		if (exitTelestraionOnSave) {
			videoController.stopEditingTelestrations();
			exitTelestraionOnSave = false;
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
    // Stats, filter and loop are handled here. Comments, drawing and intercut respond only through
    // their action views' click listeners.
    int itemId = item.getItemId();
		if (itemId == R.id.action_stats) {
			gotoStats();
			return true;
		} else if (itemId == R.id.action_filter) {
			gotoFilters();
			return true;
		} else if (itemId == R.id.action_loop) {
			toggleLoopMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	///////////////
	// FRAGMENT
	///////////////

	protected void toggleLoopMode()
	{
		looping = !looping;
		updateNavBar();
	}

	@Override public void onDestroy()
	{
		// kill runs before the base teardown, while the controller still exists.
		this.kill();
		super.onDestroy();
	}

	@Override public void onStart()
	{
		visible = true;
		// Returning from a pushed screen lands here, so clearing these flags lets that screen be
		// opened again.
		goingToFilters = false;
		goingToComments = false;
		goingToStats = false;
		firstAppearance = false;
		zalreza.enteredScreen(activity, "Video");

		super.onStart();

		// The controller resumes after the base onStart has set the title and finished the
		// navigator push.
		videoController.resume();
	}

	@Override public void onStop()
	{
		hud.hide();
		visible = false;
		super.onStop();
		// Full screen and telestration editing are left before suspending, so the activity is not
		// stuck in full screen on another screen.
		activity.fullscreen(false);
		videoController.stopEditingTelestrations();
		videoController.suspend();
	}

	/////////////////////
	// VIDEO CONTROLLER
	/////////////////////
	@Override public void filterStarPressed(Object currentVideoItem) {}

	@Override public void clipStarPressed(Object currentVideoItem) {}

	@Override public void skipPrevious() {}

	@Override public void skipNext() {}

	@Override public void nextAngle() {}

	@Override public void playbackFinished() {}

	@Override public void videoError(boolean error) {}

	@Override public void videoDidLoad() {}

	@Override public void videoFailedToLoad() {}

	protected void toggleIntercutMode() {}

	protected void pencilPressed()
	{
		if (!videoController.isEditingTelestrations())
			videoController.startEditingTelestrations();
		else
			videoController.stopEditingTelestrations();
	}

	protected void gotoComments()
	{
		if (!goingToComments) {
			goingToComments = true;
			// Comments get a new fragment on each push, while stats reuse the one made in
			// onCreateView.
			navigator.pushFragment(new ReviewerViewFragment(zalreza, activity, game));
		}
	}

	protected void gotoFilters()
	{
		if (!goingToFilters) {
			goingToFilters = true;
			navigator.pushFragment(filterFragment);
		}
	}

	protected void gotoStats()
	{
		if (!goingToStats) {
			goingToStats = true;
			navigator.pushFragment(statsViewFragment);
		}
	}

	@Override protected void updateNavBar()
	{
		if (loopMenu != null)
			setMenuItemActionColor(loopMenu, zalreza.getColor(looping ? R.color.action_red : R.color.action_bar_text));
		if (commentsMenu != null)
			commentsMenu.setVisible(game != null && game.review != null);
		if (telestrationsMenu != null)
			telestrationsMenu.setVisible(canEditTelestrations);
		// Must run after kill only if videoController is not null, since it is dereferenced
		// unconditionally.
		videoController.updateNavBar();
		super.updateNavBar();
	}

	private void stopVideo()
	{
		videoController.stop();
	}

	///////////////
	// CLEAN UP
	///////////////
	protected void kill()
	{
		// videoController is null after this, so a telestration save or delete still running is
		// stopped first.
		hud.hide();
		endTelestrationSaveDelete();
		videoController.kill();
		videoController = null;
	}
}
