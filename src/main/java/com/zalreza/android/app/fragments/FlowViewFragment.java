/*
 * Plays a flow game's video and steps through its filtered clips. onStart loads the game data if
 * none has arrived yet; when returning from the filter screen, it instead takes the filter
 * fragment's clips and restarts playback. refreshResources uses game data from the session
 * downloader when it has some, passing it through an AsyncTask whose onPostExecute applies it.
 * Otherwise it asks RFSFlowGameData, whose delegate callbacks apply the data or report failure.
 * resetResourcesFromData fills resources, gets the filter count from the filter fragment, reads
 * the video angles and starts the current angle. The refreshing flag blocks overlapping loads, and
 * refreshTask guarded by refreshLock lets only the newest task apply its data.
 */
package com.zalreza.android.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.FlowClip;
import com.zalreza.android.core.models.FlowResources;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.VideoAngle;
import com.zalreza.android.core.services.rfs.RFSFlowGameData;
import com.zalreza.android.core.ui.components.AlertBox;
import com.zalreza.android.core.ui.video.VideoController;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowViewFragment extends VideoViewFragment implements RFSFlowGameData.Delegate {

    private final RFSFlowGameData rfsFlowGameData = new RFSFlowGameData(null);

    private ArrayList<VideoAngle> videoAngles;
    private FlowResources resources;
    /**
     * Index into videoAngles. readVideoAngles and nextAngle reset it to 0 whenever it falls out of
     * range.
     */
    private int currentAngle = 0;
    private int numVidoeAngles;

    /**
     * True while a load is in progress, so refreshResources returns early instead of starting a
     * second load.
     */
    private boolean refreshing;
    private int selectedIndex;

    private int numFilters;

    private ArrayList<FlowClip> clips;

    /**
     * Set to true only at the end of resetResourcesFromData. onStart uses it to choose between
     * loading and reusing data.
     */
    private boolean gotData;

    /**
     * The newest cached-data task. Replacing it or setting it to null under refreshLock makes any
     * older task's result be ignored.
     */
    private AsyncTask<JSONObject, Void, Void> refreshTask = null;
    private final Object refreshLock = new Object();

    FlowFilterViewFragment flowFilterViewFragment;

    public FlowViewFragment(ZalreZa zalreza, HomeScreenActivity activity, PlaylistGame game) {
        super(zalreza, activity, game, "FlowView");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // videoView is null only on the first call, so these objects are created once and later
        // calls just return fragLayout again.
        if (videoView == null) {
            super.onCreateView(inflater, container, savedInstanceState);

            this.resources = new FlowResources();
            this.readVideoAngles(null);

            this.clips = new ArrayList<>();
            this.flowFilterViewFragment = new FlowFilterViewFragment(zalreza, activity, game);
            this.gotData = false;
        }

        return fragLayout;
    }

    public int nextIndex(int direction) {
        int nclips = this.clips.size();

        if (nclips > 0) {
            // Java's % keeps the sign, so a negative result is shifted by nclips. With 5 clips,
            // index 0 and direction -1 give -1, which becomes 4, and index 4 with +1 gives 0. No
            // clips gives 0.
            int next = (this.selectedIndex + direction) % nclips;

            return next >= 0 ? next : (next + nclips);
        } else {
            return 0;
        }
    }

    @Override
    protected void updateNavBar() {
        // The menu items do not exist before the options menu is created, so there is nothing to
        // update yet.
        if (filterMenu == null)
            return;

        // The filter item is shown only when tags are usable and setFlowResoruces reported at
        // least one filter entry. Otherwise the controller's clip count is zeroed.
        if (game.canUseTags() && this.numFilters > 0) {
            int nclips = (this.clips != null) ? this.clips.size() : 0;

            // For example, 12 clips give "Filter(12)", and none gives plain "Filter".
            filterMenu.setTitle(
                    nclips == 0 ? "Filter" : String.format(Locale.US, "Filter(%d)", nclips));

            filterMenu.setVisible(true);
            this.videoController.setClipCount(nclips);
        } else {
            filterMenu.setVisible(false);
            this.videoController.setClipCount(0);
        }

        this.loopMenu.setVisible(this.clips != null && this.clips.size() > 0);
        this.intercutMenu.setVisible(false);

        statsMenu.setVisible(zalreza.session.hasStats() && game.hasStats() && game.dataAccess);

        super.updateNavBar();
    }

    /**
     * An out-of-range index falls back to 0. With no clips, playClip receives null.
     */
    private void playClipAtIndex(int index) {
        int count = 0;
        FlowClip clip = null;

        if (this.clips != null) {
            count = this.clips.size();

            if (index < 0 || index >= count)
                index = 0;

            if (count > 0)
                clip = this.clips.get(index);
        }

        this.selectedIndex = index;

        this.videoController.setClipCount(count);
        this.videoController.playClip(clip);
    }

    private void resetPlayback() {
        // The count is pushed before playing, and playClipAtIndex pushes it again along with the
        // first clip.
        this.videoController.setClipCount(this.clips != null ? this.clips.size() : 0);
        this.playClipAtIndex(0);
    }

    private void readVideoAngles(JSONObject data) {
        this.videoAngles = VideoAngle.readVideoAnglesArray(data);
        this.numVidoeAngles = this.videoAngles.size();

        // Keeps the current angle if the new list still has it; otherwise it goes back to the
        // first angle.
        if (this.currentAngle < 0 || this.currentAngle >= this.numVidoeAngles)
            this.currentAngle = 0;
    }

    private void resetResourcesFromData(JSONObject data) {

        // opt gives null for a missing key, so each of these may be null when passed to the
        // loaders.
        JSONArray tagEventsData = (JSONArray) data.opt("tagEvents");
        JSONArray tagData = (JSONArray) data.opt("tags");
        JSONObject rosterData = (JSONObject) data.opt("roster");

        // If hasDataAccess is missing, the previous value is kept.
        game.dataAccess = data.optBoolean("hasDataAccess", game.dataAccess);

        this.resources.loadEventsFromData(tagEventsData,
                                          this.zalreza.session.tagResources);

        this.resources.loadTagsFromData(tagData,
                                        this.zalreza.session.tagAttributes);

        this.resources.loadRostersFromData(rosterData);

        // The filter fragment is reloaded with the new resources. The count it returns decides
        // whether updateNavBar shows the filter item.
        this.numFilters = this.flowFilterViewFragment.setFlowResoruces(this.resources);

        this.readVideoAngles(data);

        // The controller is reset before it is given either a video or a message.
        this.videoController.reset();

        VideoAngle videoAngle = this.getVideoAngle(this.videoAngles, this.currentAngle);

        // There are three outcomes: no angle at this index shows "No Video", an angle that is not
        // ready shows a message, and an available angle starts playing with its angle count and
        // name.
        if (videoAngle != null) {
            if (videoAngle.isAvailable) {
                String videoPath = videoPathFromAngle(videoAngle);

                this.videoController.setAngleCount(this.numVidoeAngles);
                this.videoController.play(videoPath, this.getCurrentAngleName(), null);
            } else {
                this.videoController.showMsg("Video Not Available Yet", 0f);
            }
        } else {
            this.videoController.showMsg("No Video", 0f);
        }

        this.gotData = true;
    }

    private void refreshResources() {
        if (this.game == null || this.refreshing)
            return;

        // The data is dropped and gotData is cleared, so until new data is applied, a later
        // onStart tries the load again.
        this.resources.clear();
        this.gotData = false;

        // Game data from the downloader (non-null) takes the AsyncTask path; null goes to a
        // network request.
        JSONObject gameBasedData = this.zalreza.session.dloader.getFlowbasedData(game.uid);

        if (gameBasedData != null) {
            this.hud.busyMsg("accessing...");
            this.hud.force();
        }

        // Do Async if gamedata is not null
        if (gameBasedData != null) {
            synchronized (refreshLock) {
                if (this.refreshTask != null) {
                    // Any earlier task is cancelled and forgotten under the lock, so its
                    // onPostExecute fails the identity check below.
                    this.refreshTask.cancel(true);
                    this.refreshTask = null;
                }

                this.refreshing = true;

                this.refreshTask = new AsyncTask<JSONObject, Void, Void>() {
                    JSONObject data;

                    @Override
                    protected Void doInBackground(JSONObject... params) {
                        // The background step only hands the object over. The real work happens in
                        // onPostExecute on the main thread, where views can be touched.
                        this.data = params[0];

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        synchronized (FlowViewFragment.this.refreshLock) {
                            // Only the task still stored as refreshTask applies its data. A task
                            // replaced here or cleared by kill does nothing.
                            if (FlowViewFragment.this.refreshTask == this) {
                                FlowViewFragment.this.resetResourcesFromData(this.data);

                                FlowViewFragment.this.hud.hide();
                                FlowViewFragment.this.updateNavBar();
                                FlowViewFragment.this.refreshing = false;
                                FlowViewFragment.this.refreshTask = null;
                            }
                        }
                    }
                };

                // THREAD_POOL_EXECUTOR runs the task without waiting behind other AsyncTasks on
                // the default serial executor.
                this.refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameBasedData);
            }
        } else {
            this.refreshing = true;
            this.hud.busyMsg("accessing...");

            this.rfsFlowGameData.request(this.zalreza.session, this.game.uid, this);
        }
    }

    @Override
    public void rfsFlowGameDataComplete(JSONObject result, String response) {
        // refreshing is cleared before the data is applied.
        this.refreshing = false;
        this.resetResourcesFromData(result);
        this.hud.hide();
        this.updateNavBar();
    }

    @Override
    public void rfsFlowGameDataFailed(int statusCode, String response) {
        this.hud.hide();
        this.refreshing = false;
        // The message is always shown. An alert is added only when the server sent a response
        // body.
        this.videoController.showMsg("Unable to access game", 0f);

        if (response != null)
            AlertBox.show(this.activity, "Access Failed", response);
    }

    @Override
    public void onStart() {
        this.visible = true;

        // The first start loads data. A return from the filter screen re-filters the clips, and
        // the nav bar is updated before playback restarts from clip 0.
        if (!this.gotData) {
            this.refreshResources();
        } else if (this.goingToFilters) {
            this.clips = this.flowFilterViewFragment.getClips();
            this.updateNavBar();
            this.resetPlayback();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // The request is stopped and refreshing cleared so the next onStart can start a new load.
        this.rfsFlowGameData.stop();
        this.refreshing = false;
        super.onStop();
    }

    @Override
    protected void gotoFilters() {
        // The filter fragment is given the current resources again. filterFragment is set only
        // while the base gotoFilters runs.
        this.flowFilterViewFragment.setFlowResoruces(this.resources);

        this.filterFragment = this.flowFilterViewFragment;
        super.gotoFilters();
        this.filterFragment = null;
    }

    @Override
    protected void kill() {
        // The lock makes sure a running task either sees itself replaced or has finished applying
        // its data.
        synchronized (this.refreshLock) {
            if (this.refreshTask != null) {
                this.refreshTask.cancel(true);
                this.refreshTask = null;
                this.refreshing = false;
            }
        }

        this.rfsFlowGameData.stop();
        super.kill();
    }

    //-- Video Controller Delegate Methods
    public VideoAngle getVideoAngle(ArrayList<VideoAngle> videoAngles, int index) {
        // Gives null for a null list or an out-of-range index, which callers treat as no video.
        VideoAngle videoAngle = null;

        if (videoAngles != null) {
            int count = videoAngles.size();

            if (index >= 0 && index < count) {
                videoAngle = videoAngles.get(index);
            }
        }

        return videoAngle;
    }

    @Override
    public void playbackFinished() {
        // While looping, the index stays the same, so the same clip plays again.
        if (!this.looping)
            this.selectedIndex = this.nextIndex(1);

        this.playClipAtIndex(this.selectedIndex);

        super.playbackFinished();
    }

    @Override
    public void skipNext() {
        this.playClipAtIndex(this.nextIndex(1));
        super.skipNext();
    }

    @Override
    public void skipPrevious() {
        this.playClipAtIndex(this.nextIndex(-1));
        super.skipPrevious();
    }

    @Override
    public void nextAngle() {

        // Wraps past the last angle. With 3 angles, index 2 becomes 3 and then 0. With no angles,
        // getVideoAngle gives null and nothing switches.
        this.currentAngle++;

        if (this.currentAngle < 0 || this.currentAngle >= this.numVidoeAngles)
            this.currentAngle = 0;

        VideoAngle videoAngle = this.getVideoAngle(this.videoAngles, this.currentAngle);

        if (videoAngle != null) {
            String videoPath = videoPathFromAngle(videoAngle);
            this.videoController.switchContent(videoPath, this.getCurrentAngleName());
        }

        super.nextAngle();
    }

    private String getCurrentAngleName() {
        // A name is given only when there is more than one angle: the first character of the
        // angle's key, so a key starting with "A" gives "A". A single angle gives null.
        if (this.numVidoeAngles > 1 && this.currentAngle >= 0) {
            VideoAngle videoAngle = this.getVideoAngle(this.videoAngles, this.currentAngle);

            if (videoAngle != null)
                return String.format(Locale.US, "%c", videoAngle.key.charAt(0));
        }

        return null;
    }
}
