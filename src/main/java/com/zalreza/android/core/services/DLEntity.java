/*
 * Tracks one downloadable playlist or flow-based game: it fetches its metadata, builds the list of
 * video files, and reports progress to registered listeners. start() moves a PENDING entity into
 * LOADING and either reads cached JSON from its folder or runs a chain of requests: game record,
 * then review comments or telestrations, then plays, then one flow-data request per flow-based
 * viewable game, then stat sheets. The fetched data becomes a list of clips whose file lists are
 * resolved at most five at a time. The resulting files are turned into DLFile entries whose sizes
 * are fetched the same way, with clips.json and dlfiles.json saved so a later run can skip both
 * passes. The entity then settles in WAITING or READY, and the downloader drives byte transfer
 * through the pending-file accessors and updateProgress. Every change of state, status, pending
 * count, transferred bytes or refresh flag is pushed to the delegates by handleStateChange.
 */
package com.zalreza.android.core.services;

import android.util.Log;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistPlays;
import com.zalreza.android.core.models.StatItem;
import com.zalreza.android.core.models.VideoAngle;
import com.zalreza.android.core.models.VideoClip;
import com.zalreza.android.core.models.VideoFile;
import com.zalreza.android.core.models.VideoFormat;
import com.zalreza.android.core.services.rfs.RFSBase;
import com.zalreza.android.core.services.rfs.RFSFlowGameData;
import com.zalreza.android.core.services.rfs.RFSPlaylist;
import com.zalreza.android.core.services.rfs.RFSPlaylistClips;
import com.zalreza.android.core.services.rfs.RFSReviewComments;
import com.zalreza.android.core.services.rfs.RFSStats;
import com.zalreza.android.core.services.rfs.RFSTelestrations;

import io.lindstrom.m3u8.model.MediaPlaylist;
import io.lindstrom.m3u8.parser.MediaPlaylistParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each delegate interface below is a callback target: request services, clips resolving file lists
 * and DLFiles fetching sizes all report back into this object, which advances the loading chain
 * from those callbacks.
 */
public class DLEntity implements
        RFSPlaylistClips.Delegate,
        RFSFlowGameData.Delegate,
        RFSStats.Delegate,
        RFSTelestrations.Delegate,
        RFSReviewComments.Delegate,
        DLFile.SizeDelegate,
        VideoClip.Delegate,
        RFSPlaylist.Delegate {

    /**
     * Shown transitions: PENDING to LOADING in start, UPDATING_CLIPS then UPDATING_FILES while
     * building the file list, WAITING or READY when processing completes, DOWNLOADING while bytes
     * are transferred, DELETING during trash. INVALID is only a sentinel for the last-seen
     * snapshot.
     */
    public enum State {
        INVALID,
        PENDING,
        LOADING,
        UPDATING_CLIPS,
        UPDATING_FILES,
        WAITING,
        DOWNLOADING,
        DELETING,
        READY
    }

    /**
     * BUSY marks work in progress and makes start return early; ERROR also makes start return
     * early, so only refresh, which resets status to OK, gets an errored entity moving again.
     */
    public enum Status {
        INVALID,
        OK,
        BUSY,
        STOPPED,
        ERROR
    }

    // data file consts
    public static final String PLAYLISTGAME_FNAME = "playlistgame.json";
    /**
     * Stat sheet 0 is stored under this name; any other sheet ID is stored as statsheet-<id> with
     * no extension.
     */
    public static final String GAMESTATS_FNAME = "gamestats.json";
    public static final String PLAYS_FNAME = "plays.json";
    /**
     * Flow data for the entity's own game (uid 0 or this.uid); other flow-based games go to
     * flowdata-<uid>.json.
     */
    public static final String GAMEDATA_FNAME = "gamedata.json";
    public static final String CLIPS_FNAME = "clips.json";
    /**
     * Holds a "files" array of DLFile records whose clip and file indices point into the "clips"
     * array of CLIPS_FNAME, so the two files are only valid as a pair.
     */
    public static final String DLFILES_FNAME = "dlfiles.json";
    public static final String TELESTRATIONS_FNAME = "telestrations.json";
    public static final String REVIEWCOMMENTS_FNAME = "reviewcomments.json";

    /**
     * Chooses the loading path: PLAYBASED fetches plays plus flow data, FLOWBASED fetches flow
     * data alone.
     */
    private final PlaylistGame.Class gclass;

    // request services
    private final ArrayList<RFSBase<?>> rfsList = new ArrayList<>();
    /**
     * The shared rfsList is handed to every request service's constructor; stopActivity stops each
     * entry of that list, so all in-flight requests end together.
     */
    private final RFSPlaylistClips rfsPlaylistClips = new RFSPlaylistClips(rfsList);
    private final RFSFlowGameData rfsFlowGameData = new RFSFlowGameData(rfsList);
    private final RFSTelestrations rfsTelestrations = new RFSTelestrations(rfsList);
    private final RFSReviewComments rfsReviewComments = new RFSReviewComments(rfsList);
    private final RFSStats rfsStats = new RFSStats(rfsList);
    /**
     * Fetches the single game record that is saved as playlistgame.json.
     */
    private final RFSPlaylist rfsPlaylist = new RFSPlaylist(rfsList); //get playlist

    /**
     * Owner of folders, online state and the session; the entity calls back into it on waiting,
     * stopping, trashing and data updates.
     */
    private final DownLoader dloader;

    // notifications
    final private ArrayList<DownLoader.Delegate> notifications = new ArrayList<>();

    // owner data
    public long uid;
    /**
     * Log tag built from the uid, e.g. "entity: 42".
     */
    private final String tag;

    /**
     * Set externally; refresh clears it.
     */
    public boolean requiresRefresh() {
        return requiresRefresh;
    }

    public void setRequiresRefresh(boolean b) {
        requiresRefresh = b;
    }

    /**
     * True only while status is BUSY, regardless of state.
     */
    public boolean isBusy() {
        return status == Status.BUSY;
    }

    public Session session() {
        return dloader.session();
    }

    /**
     * Lazily loaded game record; rfsPlaylistComplete resets it to null so the freshly written file
     * is reread.
     */
    private PlaylistGame _game;

    /**
     * Position of the next sheet to request in statSheets; sheetID is the sheet whose reply is
     * currently awaited.
     */
    private int sheetIndex;
    private ArrayList<StatItem> statSheets;
    private long sheetID;

    /**
     * Public and written directly in many places; only changes followed by handleStateChange reach
     * the delegates.
     */
    public State state;
    public Status status;

    /**
     * Set once by the factory methods; every JSON and stats file of this entity lives directly
     * under it.
     */
    private File folder;

    // entity stuff
    private final ArrayList<VideoClip> allClips = new ArrayList<>();
    /**
     * Clips still needing a file list; failed clips are appended again so they retry after the
     * others.
     */
    private final ArrayList<VideoClip> clipsToProcess = new ArrayList<>();
    /**
     * Clips whose file-list request is in flight; when it empties with nothing left to start, the
     * clip pass is finished.
     */
    private final ArrayList<VideoClip> pendingClips = new ArrayList<>();
    /**
     * Caps concurrent file-list requests; processClips starts up to this many and each completion
     * starts the next.
     */
    private final int _maxPendingClips;

    /**
     * Plays fetched during the request chain, held until gotAllData writes and processes them.
     */
    private JSONArray playsData;

    // entity files stuff
    private final ArrayList<DLFile> allFiles = new ArrayList<>();
	/**
	 * Files whose size is still unknown (size < 0) and waiting for a size request.
	 */
	private final ArrayList<DLFile> filesToProcess = new ArrayList<>();
    /**
     * Used twice: during UPDATING_FILES it holds files awaiting a size reply; after
     * refreshVideoData it holds files with bytes still to download, handed out through
     * nextPendingFile.
     */
    private final ArrayList<DLFile> pendingFiles = new ArrayList<>();
    private final int _maxPendingFiles;

    /**
     * Clip list derived from plays or flow data; processClips copies it into allClips when cached
     * clips are not used.
     */
    private List<VideoClip> videosData;

    /**
     * Bytes of known-size files still to transfer; totalTransferedBytes is derived as
     * totalVideoBytes minus this in refreshVideoData.
     */
    private long totalPendingBytes;
    private long totalVideoBytes;
    private long totalTransferedBytes;
    public long totalVideoBytes() {
        return totalVideoBytes;
    }

    // last changed properties
    private State lastState;
    /**
     * Snapshot of the last values sent to delegates; handleStateChange compares against it to
     * notify only on real changes.
     */
    private Status lastStatus;
    private int lastPendingCount;
    private long lastTransferedBytes;
    /**
     * Int rather than boolean so that -1 can mean "never reported" and force the next
     * notification.
     */
    private int lastRefreshing;

    /**
     * True from refresh until gotAllData; while true, cached plays, flow data, game data, clips
     * and files are ignored and refetched.
     */
    private boolean refreshing;
    private boolean refreshStats;
    /**
     * Makes start run refresh instead; cleared by refresh and by the WAITING and READY paths of
     * start.
     */
    private boolean doRefresh;
    /**
     * True while a stat-sheet sequence is running; start only begins a new one when this is false.
     */
    private boolean refreshingStats;
    private boolean requiresRefresh;

    /**
     * Builds a PLAYBASED entity stored in the downloader's playlist folder for the uid.
     */
    public static DLEntity newWithPlaylistUID(long uid, DownLoader dloader) {
        DLEntity ent = new DLEntity(uid, dloader, PlaylistGame.Class.PLAYBASED);
        ent.setFolder(dloader.playlistFolder(uid));
        return ent;
    }

    /**
     * Builds a FLOWBASED entity stored in the downloader's flow-based folder for the uid.
     */
    public static DLEntity newWithFlowbasedUID(long uid, DownLoader dloader) {
        DLEntity ent = new DLEntity(uid, dloader, PlaylistGame.Class.FLOWBASED);
        ent.setFolder(dloader.flowbasedFolder(uid));
        return ent;
    }

    void setFolder(File folder) {
        this.folder = folder;
    }

    /**
     * Starts as PENDING and STOPPED; folder is not set here, so the factory methods are the way to
     * get a usable entity.
     */
    private DLEntity(long uid, DownLoader dloader, PlaylistGame.Class gclass) {
        this.uid = uid;
        tag = "entity: " + this.uid;

        state = State.PENDING;
        status = Status.STOPPED;

        this.gclass = gclass;
        this.dloader = dloader;

        // Five file-list requests and five size requests may be in flight at once.
        _maxPendingClips = 5;
        _maxPendingFiles = 5;

        // Resets the snapshot so the first handleStateChange always notifies.
        forceStateChange();
    }

    /**
     * A queued refresh (doRefresh) counts as refreshing, so callers see it before refresh actually
     * runs.
     */
    public boolean refreshing() {
        return refreshing || doRefresh;
    }

    /**
     * Stores sentinel values that no real state, status, count or flag can equal;
     * lastTransferedBytes is left alone because the others already guarantee a difference.
     */
    private void forceStateChange() {
        lastState = State.INVALID;
        lastStatus = Status.INVALID;
        lastPendingCount = -1;
        lastRefreshing = -1;
    }

    /**
     * Notifies when any of five values differs from the snapshot, then records them; e.g. a byte
     * update from 250 to 300 with nothing else changed still notifies once, and a repeat call with
     * 300 does not.
     */
    private void handleStateChange() {
        int pendingCount = pendingClips.size();
        int refreshing = this.refreshing ? 1 : 0;

        boolean changed = lastState != state
                || lastStatus != status
                || lastPendingCount != pendingCount
                || lastTransferedBytes != totalTransferedBytes
                || lastRefreshing != refreshing;

        if(!changed)
            return;

        // Iterates a clone so a delegate may add or remove registrations from inside its callback
        // without disturbing the loop.
        for(DownLoader.Delegate delegate : (List<DownLoader.Delegate>) notifications.clone()) {
            delegate.downloaderStateChanged(dloader, uid);
        }

        lastState = state;
        lastStatus = status;
        lastPendingCount = pendingCount;
        lastTransferedBytes = totalTransferedBytes;
        lastRefreshing = refreshing;
    }

    /**
     * The write helpers return false on null input without touching the file.
     */
    private boolean writePlaylistData(final JSONArray playlistData) {
        if(playlistData == null)
            return false;

        File path = new File(folder, PLAYS_FNAME);
        return ZalreZa.writeJSONArrayToFile(playlistData, path);
    }

    private boolean writeTelestrationsData(final JSONArray telestrationsData) {
        if(telestrationsData == null)
            return false;

        File path = new File(folder, TELESTRATIONS_FNAME);
        return ZalreZa.writeJSONArrayToFile(telestrationsData, path);
    }

    private boolean writeReviewCommentsData(final JSONArray reviewCommentsData) {
        if(reviewCommentsData == null)
            return false;

        File path = new File(folder, REVIEWCOMMENTS_FNAME);
        return ZalreZa.writeJSONArrayToFile(reviewCommentsData, path);
    }

    private boolean writeGameData(final JSONObject gameData) {
        if(gameData != null) {
            File path = new File(folder, PLAYLISTGAME_FNAME);
            return ZalreZa.writeJSONObjectToFile(gameData, path);
        }

        return false;
    }

    /**
     * mkdirs returns false when the folder already exists, so the exists check makes an existing
     * folder count as success.
     */
    public boolean createFolder() {
        return folder.mkdirs() || folder.exists();
    }

    private JSONObject loadGameData() {
        File path = new File(folder, PLAYLISTGAME_FNAME);
        return ZalreZa.loadJSONObjectFromFile(path);
    }

    /**
     * Sheet 0 reads gamestats.json; sheet 17 reads "statsheet-17"; the result is whatever the file
     * helper returns when the file is absent.
     */
    public String loadGameStats(long sheetID) {
        String fname;
        if(sheetID == 0)
            fname = GAMESTATS_FNAME;
        else
            fname = String.format(Locale.US, "statsheet-%d", sheetID);

        File path = new File(folder, fname);
        return ZalreZa.loadStringFromFile(path);
    }

    public void writeGameStats(final String gameStats, long sheetID) {
        if(gameStats != null) {
            String fname;
            if(sheetID == 0)
                fname = GAMESTATS_FNAME;
            else
                fname = String.format(Locale.US, "statsheet-%d", sheetID);

            File path = new File(folder, fname);
            ZalreZa.writeStringToFile(gameStats, path);
        }
    }

    /**
     * Tries playlistgame.json first and falls back to the session's allGames entry for this uid;
     * the result may still be null, and a null is retried on the next call.
     */
    public PlaylistGame game() {
        if(_game == null) {
            PlaylistGame game = PlaylistGame.gameWithData(loadGameData());
            _game = game != null ? game : ZalreZa.instance(null).session.allGames.get(uid);
        }

        return _game;
    }

    public JSONArray loadPlaysData() {
        File path = new File(folder, PLAYS_FNAME);
        return ZalreZa.loadJSONArrayFromFile(path);
    }

    public JSONArray loadTelestrationsData() {
        File path = new File(folder, TELESTRATIONS_FNAME);
        return ZalreZa.loadJSONArrayFromFile(path);
    }

    /**
     * Fails when clips.json is missing, lacks a "clips" array, or any entry fails to read; null
     * entries are skipped rather than failing.
     */
    private boolean loadClipsData() {
        File path = new File(folder, CLIPS_FNAME);
        JSONObject clipsData = ZalreZa.loadJSONObjectFromFile(path);
        if(clipsData == null)
            return false;

        // Lists are cleared before parsing, so a false return leaves no clips or files behind and
        // processClips rebuilds them from videosData.
        clearClips();
        JSONArray clips = clipsData.optJSONArray("clips");
        if(clips == null)
            return false;

        int clipsSize = clips.length();
        for (int i = 0; i < clipsSize; i++) {
            JSONObject clipData = clips.optJSONObject(i);
            if(clipData != null) {
                // Placeholder uid; readData fills in the real fields from the saved record.
                VideoClip clip = new VideoClip(-1);
                if (!clip.readData(clipData)) {
                    clearClips();
                    return false;
                }

                allClips.add(clip);
            }
        }

        Log.e(tag, String.format(Locale.US, "dloader: laoded %d clips", allClips.size()));

        return true;
    }

    /**
     * Writes nothing and reports success when no clip is flagged changed; change flags are cleared
     * only after a successful write.
     */
    private boolean saveClipsData() {
        if(!clipsChanged())
            return true;

        JSONArray clips = new JSONArray();
        for(VideoClip clip : allClips) {
            JSONObject clipData = clip.createData();
            clips.put(clipData);
        }

        Log.v(tag, String.format(Locale.US, "dloader: saving clips for ent %d", uid));
        File path = new File(folder, CLIPS_FNAME);
        boolean success = saveObject("clips", clips, path);
        if(success)
            markClipsSaved();

        return success;
    }

    /**
     * Must run after loadClipsData has filled allClips, since each saved file is attached back to
     * its VideoFile through the stored clip and file indices.
     */
    private boolean loadDLFilesData() {
        File path = new File(folder, DLFILES_FNAME);
        JSONObject dlfilesData = ZalreZa.loadJSONObjectFromFile(path);
        if(dlfilesData == null)
            return false;

        // Clears only the file lists; the clips just loaded are kept for the mapping below.
        clearDLFiles();
        JSONArray dlfiles = dlfilesData.optJSONArray("files");
        if(dlfiles == null)
            return false;

        int dlfilesSize = dlfiles.length();
        for (int i = 0; i < dlfilesSize; i++) {
            JSONObject dlfileData = dlfiles.optJSONObject(i);
            if(dlfileData != null) {
                DLFile file = new DLFile(this, "", "", -1);
                if (!file.readData(dlfileData)) {
                    clearDLFiles();
                    return false;
                }

                allFiles.add(file);
            }
        }

        //map with videos
        for(DLFile file : allFiles) {
            // Indices come from resetDLFilesData; they match only if allClips and each clip's
            // files are in the same order as when dlfiles.json was written.
            VideoClip clip = allClips.get(file.clipIndex());
            VideoFile vfile = clip.files.get(file.fileIndex());
            vfile.dlfile = file;
        }

        Log.v(tag, String.format(Locale.US, "dloader: laoded %d DLFiles", allFiles.size()));
        return true;
    }

    private boolean saveDLFilesData() {
        if(!dlFilesChanged())
            return true;

        JSONArray dlfiles = new JSONArray();
        for(DLFile file : allFiles) {
            JSONObject dlfileData = file.createData();
            dlfiles.put(dlfileData);
        }

        Log.v(tag, String.format(Locale.US, "dloader: saving dlfiles for ent %d", uid));
        File path = new File(folder, DLFILES_FNAME);
        boolean success = saveObject("files", dlfiles, path);
        if(success)
            markDLFilesSaved();

        return success;
    }

    boolean dlFilesChanged() {
        for(DLFile file : allFiles) {
            if(file.changed)
                return true;
        }

        return false;
    }

    void markDLFilesSaved() {
        for(DLFile file : allFiles) {
            file.changed = false;
        }
    }

    void markClipsSaved() {
        for(VideoClip clip : allClips) {
            clip.changed = false;
        }
    }

    boolean clipsChanged() {
        for(VideoClip clip : allClips) {
            if(clip.changed)
                return true;
        }

        return false;
    }

    /**
     * Wraps the array as the single member of an object, e.g. {"files":[...]}; any exception turns
     * into a false return.
     */
    private boolean saveObject(final String name, final JSONArray arrayMembers, final File path) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put(name, arrayMembers);
            return ZalreZa.writeJSONObjectToFile(jobj, path);

        } catch (Exception ignored) {

        }

        return false;
    }

    public JSONArray loadReviewCommentsData() {
        File path = new File(folder, REVIEWCOMMENTS_FNAME);
        return ZalreZa.loadJSONArrayFromFile(path);
    }

    /**
     * Uid 0 and the entity's own uid both map to gamedata.json; for entity 42, uid 7 gives
     * "flowdata-7.json".
     */
    String getFlowbasedDataPathforUID(long uid) {
        long fixedUID = uid != 0 && uid != this.uid ? uid : 0;
        return fixedUID != 0 ? String.format(Locale.US, "flowdata-%d.json", fixedUID) : GAMEDATA_FNAME;
    }

    public JSONObject loadFlowbasedDataForUID(long uid) {
        String fname = getFlowbasedDataPathforUID(uid);
        File path = new File(folder, fname);
        return ZalreZa.loadJSONObjectFromFile(path);
    }

    private boolean writeFlowbasedDataForUID(final JSONObject flowData, long uid) {
        if(flowData == null)
            return false;

        String fname = getFlowbasedDataPathforUID(uid);
        File path = new File(folder, fname);
        return ZalreZa.writeJSONObjectToFile(flowData, path);
    }

    /**
     * All or nothing: null when the game is unknown or any flow-based viewable game has no cached
     * file, which makes callers refetch; an empty list when there are no flow-based games.
     */
    public ArrayList<JSONObject> loadFlowbasedData() {
        if(game() == null)
            return null;

        ArrayList<JSONObject> flowData = new ArrayList<>();
        ArrayList<PlaylistGame> games = game().getViewableGames();
        for(PlaylistGame game : games) {
            if(game.gameClass == PlaylistGame.Class.FLOWBASED) {
                // The entity's own game is looked up as 0 so it reads gamedata.json.
                long gameID = game.uid == uid ? 0 : game.uid;
                JSONObject gameData = loadFlowbasedDataForUID(gameID);
                if(gameData != null)
                    flowData.add(gameData);
                else
                    return null;
            }
        }

        return flowData;
    }

    /**
     * Recomputes totals from allFiles; files of unknown size are ignored. E.g. sizes 100, 200 and
     * -1 with 0 and 50 bytes remaining give totalVideoBytes 300, totalPendingBytes 50,
     * totalTransferedBytes 250 and one pending file.
     */
    private void refreshVideoData() {
        totalPendingBytes = 0;
        totalVideoBytes = 0;
        pendingFiles.clear();
        for(DLFile dlfile : allFiles) {
            if(dlfile == null || dlfile.size < 0)
                continue;

            totalVideoBytes += dlfile.size;
            long remaining = dlfile.bytesRemaining();
            if(remaining <= 0)
                continue;

            pendingFiles.add(dlfile);
            totalPendingBytes += remaining;
        }

        // Transferred bytes are derived here rather than accumulated, so any drift from
        // updateProgress is corrected.
        totalTransferedBytes = totalVideoBytes - totalPendingBytes;
    }

    /**
     * Replaces all clips and files with the given list, dropping null clips; the downloader is
     * told first that this entity's data is being updated.
     */
    private void resetVideoData(final List<VideoClip> clips) {
        dloader.entityUpdatingData(this);

        clearClips();
        for(final VideoClip clip : clips) {
            if(clip != null)
                allClips.add(clip);
        }

        Log.v(tag, String.format(Locale.US, "dloader: reseting %d clips", allClips.size()));
    }

    /**
     * Cancels in-flight file-list requests and then, via clearDLFiles, in-flight size requests, so
     * no stale callback finds a clip that is still tracked.
     */
    private void clearClips() {
        allClips.clear();
        clipsToProcess.clear();

        for(VideoClip clip : pendingClips) {
            clip.cancelFileUpdate();
        }

        pendingClips.clear();

        clearDLFiles();
    }

    /**
     * Also zeroes totalVideoBytes; totalPendingBytes and totalTransferedBytes keep their values
     * until refreshVideoData.
     */
    private void clearDLFiles() {
        allFiles.clear();
        filesToProcess.clear();

        for(DLFile file : pendingFiles)
            file.cancel();

        pendingFiles.clear();
        totalVideoBytes = 0;
    }

    /**
     * Either reuses the saved clip and file lists or rebuilds them in two passes: file lists for
     * clips without files, then sizes for files without sizes.
     */
    private void processClips() {
        // Clips and files saved by an earlier run are taken as they are, sizes included, unless
        // refreshing.
        if(!refreshing && loadClipsData() && loadDLFilesData()) {
            processingComplete();
            return;
        }

        // Reached when refreshing or when either cached file is missing or unreadable; videosData
        // must already be set by processPlaysData or processFlowbasedData.
        resetVideoData(videosData);
        state = State.UPDATING_CLIPS;

        for(VideoClip clip : allClips) {
            dloader.createVideoFolder(clip.uid);
            // Only clips that have no files yet need a file-list request; clips that already carry
            // files skip straight to the DLFile pass.
            if(clip.files.size() == 0) {
                clip.attempts = 0;
                clipsToProcess.add(clip);
            }
        }

        if(clipsToProcess.size() == 0) {
            processDLFiles();
            return;
        }

        // Starts up to five requests; the loop stops early once the queue is empty, and each
        // completion callback starts the next one.
        for(int i = 0; i < _maxPendingClips; ++i) {
            if(!processNextClip())
                break;
        }
    }

    /**
     * Returns true only when a request was started; when nothing is queued and nothing is in
     * flight it saves clips and moves on to the DLFile pass, so that happens once, on the last
     * completion.
     */
    private boolean processNextClip() {
        VideoClip clip = clipsToProcess.size() > 0 ? clipsToProcess.get(0) : null;
        if(clip != null) {
            clipsToProcess.remove(clip);
            pendingClips.add(clip);
            dloader.createVideoFolder(clip.uid);
            clip.updateFileList(dloader.session(), this);
        }

        // Only reached with an empty pendingClips when no clip was taken this call and every
        // earlier request has replied.
        if(pendingClips.size() == 0) {
            saveClipsData();
            processDLFiles();
            return false;
        }

        return clip != null;
    }

    /**
     * Callback for one clip's file-list request; statusCode 0 means success, and on success a
     * non-null playlist is stored as the clip's m3u8 file.
     */
    @Override
    public void videopClipGotFiles(VideoClip clip, int statusCode, MediaPlaylist playlist) {
        pendingClips.remove(clip);
        // Once a clip has run out of attempts, the requests still in flight start no more.
        if(status == Status.ERROR)
            return;
        // A failed clip goes back to the end of the queue; after more than five attempts the whole
        // entity is put into ERROR and the chain stops.
        if(statusCode != 0) {
            clipsToProcess.add(clip);
            if(clip.attempts > 5) {
                status = Status.ERROR;
                Log.v(tag, String.format(Locale.US, "dloader: unable to get file list for clip source: (%d) %s", clip.uid, clip.uri));
                handleStateChange();
                return;
            }
        }

        Log.v(tag, String.format(Locale.US, "dloader: got file list (%d files) for clip source: (%d) %s", clip.files.size(), clip.uid, clip.uri));
        // A failed write of the m3u8 file also puts the entity into ERROR and stops the chain.
        if(playlist != null) {
            String playlistStr = new MediaPlaylistParser().writePlaylistAsString(playlist);
            boolean success = ZalreZa.writeStringToFile(playlistStr, new File(dloader.videoFilePath(clip.uid, VideoFormat.M3U8)));
            if(!success) {
                status = Status.ERROR;
                Log.v(tag, String.format(Locale.US, "dloader: unable to write m3u8 file list for clip source: (%d) %s", clip.uid, clip.uri));

                handleStateChange();
                return;
            }
        }

        // Starts the next queued clip, or finishes the pass if nothing remains.
        processNextClip();
    }

    /**
     * Rebuilds allFiles with one DLFile per VideoFile, recording the clip's position in allClips
     * and the file's position in that clip, e.g. the third file of the second clip gets clipIndex
     * 1 and fileIndex 2.
     */
    private void resetDLFilesData() {
        clearDLFiles();

        int clipIndex = 0;
        for(VideoClip clip : allClips) {
            int fileIndex = 0;
            for(VideoFile file : clip.files) {
                DLFile dlfile = new DLFile(this, file.source, file.name, file.size);
                // These indices are what dlfiles.json stores and loadDLFilesData uses to link
                // files back to clips.
                dlfile.setClipIndex(clipIndex);
                dlfile.setFileIndex(fileIndex);
                file.dlfile = dlfile;
                dlfile.setUid(file.uid);
                allFiles.add(dlfile);

                ++fileIndex;
            }

            ++clipIndex;
        }

        Log.v(tag, String.format(Locale.US, "dloader: reseting %d dlfiles", allFiles.size()));
    }

    public String videoFileURLForFilename(String filename) {
        return dloader.videoFileURLForFilename(filename);
    }

    /**
     * Rebuilds files from the current clips and requests sizes for those still unknown, five at a
     * time.
     */
    private void processDLFiles() {
        resetDLFilesData();

        state = State.UPDATING_FILES;
        for(DLFile file : allFiles) {
            // A negative size means unknown; files with a known size are not requested again.
            if(file.size < 0) {
                file.attempts = 0;
                filesToProcess.add(file);
            }
        }

        for (int i = 0; i < _maxPendingFiles; ++i) {
            if(!processNextDLFile())
                break;
        }
    }

    /**
     * Mirrors processNextClip: returns true only when a size request was started, and on the final
     * reply saves dlfiles.json and completes processing.
     */
    private boolean processNextDLFile() {
        DLFile file = filesToProcess.size() > 0 ? filesToProcess.get(0) : null;
        if(file != null) {
            pendingFiles.add(file);
            filesToProcess.remove(file);
            file.getSize(this);
        }

        // If no file needed a size at all, the first call lands here directly and processing
        // completes immediately.
        if (pendingFiles.size() == 0) {
            saveDLFilesData();
            processingComplete();
            return false;
        }

        return file != null;
    }

    /**
     * Callback for one size request; failures are requeued at the end and more than five attempts
     * put the entity into ERROR.
     */
    @Override
    public void dlFileGotSize(DLFile file, int statusCode) {
        pendingFiles.remove(file);

        // Files without a source skip the status check and are never requeued.
        if(file.source != null) {
            if (statusCode != 0) {
                filesToProcess.add(file);
                if (file.attempts > 5) {
                    status = Status.ERROR;
                    Log.v(tag, String.format(Locale.US, "dloader: unable to get file size for source: %s", file.source));
                    handleStateChange();
                    return;
                }
            } else {
                Log.v(tag, String.format(Locale.US, "dloader: got file size of %d for source: %s", file.size, file.source));
            }
        }

        processNextDLFile();
    }

    /**
     * Clip list is the LOCAL videos from the plays followed by the LOCAL videos of every
     * flow-based game.
     */
    private void updatePlaysVideoData(final JSONArray playsData, ArrayList<JSONObject> flowbasedData) {
        PlaylistPlays plays = PlaylistPlays.playsFromData(playsData, null, null);
        ArrayList<VideoClip> videos = plays.videosByClass(VideoAngle.LOCAL);
        addFlowbasedVideoDataToList(flowbasedData, videos);
        videosData = videos;
    }

    private void updateFlowbasedVideoData(ArrayList<JSONObject> data) {
        ArrayList<VideoClip> videos = new ArrayList<>();
        addFlowbasedVideoDataToList(data, videos);
        videosData = videos;
    }

    /**
     * Only LOCAL angle videos are kept; angles without one are skipped, and null data adds
     * nothing.
     */
    void addFlowbasedVideoDataToList(ArrayList<JSONObject> flowbasedData, ArrayList<VideoClip> videos) {
        if(flowbasedData == null)
            return;

        for(JSONObject data : flowbasedData) {
            ArrayList<VideoAngle> angles = VideoAngle.readVideoAnglesArray(data);
            for(VideoAngle angle : angles) {
                VideoClip video = angle.videoByClass(VideoAngle.LOCAL);
                if(video != null)
                    videos.add(video);
            }
        }
    }

    /**
     * Sets videosData before processClips, which reads it when the cache is not used.
     */
    private void processPlaysData(final JSONArray playsData, ArrayList<JSONObject> flowData) {
        Log.v(tag, "processPlaysData");
        updatePlaysVideoData(playsData, flowData);
        processClips();
    }

    public void processFlowbasedData(ArrayList<JSONObject> flowData) {
        Log.v(tag, "processFlowbasedData");
        updateFlowbasedVideoData(flowData);
        processClips();
    }

    /**
     * Entry point used to (re)activate the entity; it only acts on PENDING, DOWNLOADING, WAITING
     * and READY, and always ends by notifying delegates of any change.
     */
    public void start() {
        if(doRefresh) {
            refresh();
            return;
        }

        // A refresh in progress also restarts the stat-sheet sequence if one is not already
        // running.
        if (refreshing && !refreshingStats)
            startStatsRequest();

        // Busy or errored entities ignore start; refresh is the way out of ERROR.
        if (status == Status.BUSY)
            return;

        if(status == Status.ERROR)
            return;

        // A LOADING entity that is not BUSY is treated as pending again, so loading restarts from
        // the game record.
        if (state == State.LOADING)
            state = State.PENDING;

        switch(state) {
            case LOADING:
                break;

            case UPDATING_CLIPS:
            case UPDATING_FILES:
                Log.v(tag, "start entity in update clips/files state!!");
                break;

            case PENDING:
                state = State.LOADING;
                status = Status.BUSY;
                Log.v(tag, "loading");

                // The game record is fetched when refreshing or when playlistgame.json is
                // unreadable; offline, the entity stays PENDING with status OK so a later start
                // retries.
                if(refreshing || loadGameData() == null) {
                    if (!dloader.online()) {
                        state = State.PENDING;
                        status = Status.OK;
                        break;
                    }

                    Log.v(tag, "gettting playlist data");
                    rfsPlaylist.request(session(), uid, this);
                    break;
                }

                startLoadingData();
                break;

            // A download stopped midway waits for its turn again. The fall-through is deliberate.
            // WAITING also clears doRefresh, just as READY does.
            case DOWNLOADING:
                // The state change to WAITING falls through to re-register as waiting with the
                // downloader, and then through READY, which sets OK and clears doRefresh.
                state = State.WAITING;
            case WAITING:
                status = Status.OK;
                dloader.entityWaiting(this);
                // fall to next case

            case READY:
                status = Status.OK;
                doRefresh = false;
            break;

            case DELETING:
                break;
        }

        handleStateChange();
    }

    /**
     * Uses cached data when available and not refreshing; otherwise, if online, starts the request
     * chain, and if offline returns to PENDING with status OK.
     */
    private void startLoadingData() {
        Log.v(tag, "startLoadingData");

        if(gclass == PlaylistGame.Class.PLAYBASED) {
            // Both plays and flow data must be present in the cache; either one missing sends the
            // entity down the request chain.
            final JSONArray playleyData = refreshing ? null : loadPlaysData();
            final ArrayList<JSONObject> flowbasedData = refreshing ? null : loadFlowbasedData();

            if(playleyData != null && flowbasedData != null)
                processPlaysData(playleyData, flowbasedData);
            else if(dloader.online()) {
                // get review comments
                if(game().review != null) {
                    Log.v(tag, "getting review comments");
                    rfsReviewComments.request(dloader.session(), game().review.uid, this);
                } else { //getTelestrationsData
                    Log.v(tag, "getting telestrations");
                    // The boolean tells the telestrations request whether the session user owns
                    // the game.
                    rfsTelestrations.request(dloader.session(), uid, game().ownerUserId == dloader.session().user.uid, this);
                }
            }
            else {
                Log.v(tag, "pending");
                state = State.PENDING;
                status = Status.OK;
            }
        }
        else {
            // Flow-based entities skip plays, review comments and telestrations and go straight to
            // flow-data requests.
            final ArrayList<JSONObject> flowbasedData = refreshing ? null : loadFlowbasedData();
            if(flowbasedData == null) {
                if(dloader.online())
                    startFlowDataRequests();
                else {
                    Log.v(tag, "pending");
                    state = State.PENDING;
                    status = Status.OK;
                }
            }
            else
                processFlowbasedData(flowbasedData);
        }
    }

    /**
     * Sets DOWNLOADING and BUSY, which isDownloading reports as true.
     */
    public void markAsDownloading() {
        state = State.DOWNLOADING;
        status = Status.BUSY;
        handleStateChange();
    }

    /**
     * Stops requests and recomputes totals; a READY entity keeps its status, any other state
     * becomes STOPPED while keeping its state.
     */
    public void markAsStopped() {
        stopActivity();
        refreshVideoData();

        // A finished download keeps its OK or ERROR status.
        if(state != State.READY)
            status = Status.STOPPED;
        handleStateChange();
    }

    /**
     * Stopped with state WAITING and status ERROR; start then ignores the entity until refresh.
     */
    public void markAsError() {
        stopActivity();
        refreshVideoData();

        state = State.WAITING;
        status = Status.ERROR;
        handleStateChange();
    }

    /**
     * Stops every request service and drops fetched-but-unprocessed plays and flow data, so a
     * later start fetches them again.
     */
    public void stopActivity() {
        for(RFSBase<?> service : rfsList)
            service.stop();

        flowData = null;
        playsData = null;
        refreshingStats = false;
    }

    /**
     * Also informs the downloader after marking the entity stopped.
     */
    public void stop() {
        markAsStopped();
        dloader.entityStopped(this);
    }

    /**
     * READY with OK only if every file reports downloaded; otherwise READY with ERROR.
     */
    public void downloadComplete() {
        refreshVideoData();
        state = State.READY;
        status = allFilesDownloaded() ? Status.OK : Status.ERROR;
        handleStateChange();
    }

    /**
     * WAITING when some file still has bytes to transfer, READY when none does; either way the
     * downloader is told the entity is waiting.
     */
    public void processingComplete() {
        refreshVideoData();
        state = pendingFiles.size() > 0 ? State.WAITING : State.READY;
        status = Status.OK;
        handleStateChange();

        // Called after the notification so delegates see the new state before the downloader
        // reacts.
        dloader.entityWaiting(this);
    }

    /**
     * Stops everything, then deletes the folder; returns false and sets ERROR if deletion throws,
     * otherwise tells the downloader and notifies.
     */
    public boolean trash() {
        stop();

        state = State.DELETING;
        status = Status.OK;

        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            status = Status.ERROR;
            Log.e(tag, String.format(Locale.US, "DLEntity.trash: cannot delete folder %s", folder.getAbsolutePath()));
            handleStateChange();

            return false;
        }

        dloader.entityTrashed(this);
        // Forces a notification even if the values happen to match the last report.
        forceStateChange();
        handleStateChange();

        return true;
    }

    /**
     * Shared failure path for the request chain: stopping first drops pending data and requests,
     * then ERROR is set so start will not resume.
     */
    private void rfsError(int errorCode, final String error) {
        stop();
        status = Status.ERROR;
        Log.e(tag, String.format(Locale.US, "dloader: rfsError %d - %s", errorCode, error));
        handleStateChange();
    }

    /**
     * plays list rfs delegate
     */
    @Override
    public void rfsPlaylistClipsComplete(JSONArray result, String msg) {
        // Plays are held until all flow data has arrived; gotAllData writes and processes them.
        this.playsData = result;
        startFlowDataRequests();
    }

    @Override
    public void rfsPlaylistClipsFailed(int errorCode, String error) {
        rfsError(errorCode, error);
    }

    //MARK: - review comments rfs delegate
    @Override
    public void rfsReviewCommentsComplete(JSONArray result, String msg) {
        // After review comments are saved, the chain continues with telestrations, as when there
        // is no review.
        writeReviewCommentsData(result);
        rfsTelestrations.request(dloader.session(), uid, game().ownerUserId == dloader.session().user.uid, this);
    }

    @Override
    public void rfsReviewCommentsFailed(int errorCode, String error) {
        rfsError(errorCode, error);
    }

    //MARK: - telestrations rfs delegate
    @Override
    public void rfsTelestrationsComplete(JSONArray result, String msg) {
        // Telestrations lead to the plays request, the next link in the chain.
        writeTelestrationsData(result);
        rfsPlaylistClips.request(dloader.session(), uid, this);
    }

    @Override
    public void rfsTelestrationsFailed(int errorCode, String error) {
        rfsError(errorCode, error);
    }

    // MARK: - stats rfs delegate
    private void doneStats() {
        refreshingStats = false;
        refreshStats = false;
    }

    /**
     * Drives the stat-sheet sequence: saves the reply for the sheet just requested, then requests
     * the next sheet in statSheets or ends the sequence.
     */
    @Override
    public void rfsStatsComplete(String statsStr, String msg) {
        // Null replies, from the first kick-off call or a failed request, are not written.
        if(statsStr != null)
            writeGameStats(statsStr, sheetID);

        // Continues only while the game has stats and sheets remain; a null sheet entry ends the
        // sequence early.
        if(game().hasStats() && statSheets.size() > sheetIndex) {
            StatItem statSheet = statSheets.get(sheetIndex);
            if(statSheet == null) {
                doneStats();
                return;
            }

            // sheetID is set before the request so the matching reply is written under this
            // sheet's file name.
            sheetID = statSheet.uid;
            ++sheetIndex;

            rfsStats.request(dloader.session(), uid, sheetID, false, this);
        }
        else
            doneStats();
    }

    /**
     * Final step of the request chain: turns the fetched data into clips, then clears refreshing.
     */
    void gotAllData() {
        Log.v(tag, "got all data");
        if(gclass == PlaylistGame.Class.FLOWBASED) {
            if (flowData != null) {
                processFlowbasedData(flowData);
                flowData = null;
            }
        }

        if(gclass == PlaylistGame.Class.PLAYBASED) {
            if (playsData != null) {
                writePlaylistData(playsData);

                processPlaysData(playsData, flowData);
                playsData = null;
                flowData = null;
            }
        }

        // Cleared only after processClips has run, so the refresh still bypasses the cached clips
        // and files.
        refreshing = false;
        handleStateChange();
    }

    /**
     * A failed sheet is logged and treated as an empty reply, so the sequence skips it and moves
     * on rather than stopping.
     */
    @Override
    public void rfsStatsFailed(int errorCode, String errorDescription) {
        logError("rfsStatsFailed", errorCode, errorDescription);
        rfsStatsComplete(null, errorDescription);
    }

    /**
     * Flow-data replies collected during the chain, in request order; null when nothing is
     * pending.
     */
    ArrayList<JSONObject> flowData;
    /**
     * Uids of the flow-based viewable games, fetched one at a time by rfsFlowGameDataComplete.
     */
    ArrayList<Long> flowDataIDs;
    private long flowDataID;
    private int flowDataIndex;

    /**
     * Resets the flow-data sequence and collects the flow-based viewable games; with no game or no
     * such games the list is empty and the chain moves straight on.
     */
    void startFlowDataRequests() {
        flowDataIndex = 0;
        flowDataID = 0;
        flowData = new ArrayList<>();
        flowDataIDs = new ArrayList<>();

        if(game() != null) {
            ArrayList<PlaylistGame> viewableGames = game().getViewableGames();
            for (PlaylistGame curGame : viewableGames) {
                if (curGame.gameClass != PlaylistGame.Class.FLOWBASED)
                    continue;

                flowDataIDs.add(curGame.uid);
            }
        }

        // Calling the completion with no data starts the first request, or finishes at once if
        // there are none.
        rfsFlowGameDataComplete(null, null);
    }

    /**
     * Each reply is saved and collected, then the next uid is requested; after the last one, stats
     * are started and gotAllData processes everything.
     */
    @Override
    public void rfsFlowGameDataComplete(JSONObject gameData, String msg) {
        if(gameData != null) {
            // The entity's own game is saved as gamedata.json, matching where loadFlowbasedData
            // looks for it.
            long uid = flowDataID == this.uid ? 0 : flowDataID;
            writeFlowbasedDataForUID(gameData, uid);
            flowData.add(gameData);
        }

        //start next flow data request
        if(flowDataIDs.size() > flowDataIndex) {
            // flowDataIndex advances before the request so the reply's callback starts the
            // following uid.
            long nextUID = flowDataIDs.get(flowDataIndex);
            if(nextUID != 0) {
                flowDataID = nextUID;
                ++flowDataIndex;

                Log.v(tag, "getting flow data");
                rfsFlowGameData.request(dloader.session(), flowDataID, this);
            }
        }
        else {
            // get stats
            startStatsRequest();
            // Runs after the stat sequence has been started, so clip processing does not wait for
            // stats.
            gotAllData();
        }
    }

    @Override
    public void rfsPlaylistFailed(int errorCode, String errorDescription) {
        rfsError(errorCode, errorDescription);
    }

    /**
     * Exactly one game record is expected; any other count is treated as a server error.
     */
    @Override
    public void rfsPlaylistComplete(JSONArray result, String msg) {
        if(result.length() != 1) {
            rfsError(-1, "bad server reply");
            return;
        }

        writeGameData(result.optJSONObject(0));
        // Cleared so game() reloads the record just written.
        _game = null;
        startLoadingData();
    }

    @Override
    public void rfsFlowGameDataFailed(int errorCode, String errorDescription) {
        rfsError(errorCode, errorDescription);
    }

    public URL gameStatsBaseURL(long sheetID) {
        return null;
    }

    private void startStatsRequest() {
        // Each of the user's stat sheets is fetched in turn through rfsStatsComplete and stored
        // where loadGameStats reads it.
        statSheets = session().user.statSheets;
        sheetIndex = 0;
        // No sheets are requested when the game is unknown.
        refreshingStats = game() != null;
        if(refreshingStats)
            rfsStatsComplete(null, null);
    }

    /**
     Resets to default: pending, and performs start method
    */
    public void refresh() {
        // Stops current work, marks the entity as refreshing, resets it to PENDING with OK and
        // restarts; with refreshing set, start fetches the game record even if one is cached.
        stop();
        if(!refreshing) {
            refreshing = true;
        }

        doRefresh = false;
        requiresRefresh = false;
        state = State.PENDING;
        status = Status.OK;

        handleStateChange();
        start();
    }

    /**
     * Removing before adding keeps each delegate registered once and moves a re-registered one to
     * the end.
     */
    public boolean addNotficationForDelegate(DownLoader.Delegate oDLDelegate) {
        if(oDLDelegate != null) {
            notifications.remove(oDLDelegate);
            notifications.add(oDLDelegate);

            return true;
        }

        return false;
    }

    public void removeNotficationForDelegate(DownLoader.Delegate oDLDelegate) {
        notifications.remove(oDLDelegate);
    }

    /**
     * Fraction in 0 to 1; e.g. 50 pending of 300 bytes gives 0.8333. Returns 0 when totals are
     * zero or unknown, or when nothing is transferred yet.
     */
    public float percentDownloaded() {
        double percentDownloaded = 0;
        long pendingBytes = totalPendingBytes;
        long videosBytes = totalVideoBytes;

        if(videosBytes > 0 && pendingBytes >= 0 && pendingBytes < videosBytes) {
            percentDownloaded = 1.0 - pendingBytes / (double) videosBytes;
        }

        return (float)percentDownloaded;
    }

    public long totalTransferedBytes() {
        return totalTransferedBytes;
    }

    /**
     * Returns -1 once transferred bytes reach the total, so a finished transfer reports no current
     * progress.
     */
    public long currentTransferedBytes() {
        return totalTransferedBytes >= totalVideoBytes ? -1 : totalTransferedBytes;
    }

    /**
     * True for OK or BUSY entities that are LOADING, PENDING or WAITING.
     */
    public boolean wantsToDownload() {
        return (status == Status.BUSY || status == Status.OK)
                && (state == State.LOADING || state == State.PENDING || state == State.WAITING);
    }

    public boolean isDownloading() {
        return status == Status.BUSY && state == State.DOWNLOADING;
    }

    public boolean isReadyToDownload() {
        return status == Status.OK && state == State.WAITING;
    }

    public VideoClip getVideoClip(long uid) {
        for(VideoClip clip : allClips) {
            if(clip.uid == uid)
                return clip;
        }

        return null;
    }

    /**
     * Hands out the head of the queue without removing it; removePendingFile or returnPendingFile
     * manage membership.
     */
    public DLFile nextPendingFile() {
        return pendingFiles.size() > 0 ? pendingFiles.get(0) : null;
    }

    /**
     * Re-adds a file at the end of the queue unless it is already present.
     */
    public void returnPendingFile(DLFile dlfile) {
        if(!pendingFiles.contains(dlfile))
            pendingFiles.add(dlfile);
    }

    public int pendingFileCount() {
        return pendingFiles.size();
    }

    public int totalFileCount() {
        return allFiles.size();
    }

    public void removePendingFile(DLFile file) {
        pendingFiles.remove(file);
    }

    /**
     * Keeps the running totals between recomputations; pending bytes are clamped at 0 while
     * transferred bytes are not.
     */
    public void updateProgress(long updateBytes) {
        totalTransferedBytes += updateBytes;
        totalPendingBytes -= updateBytes;
        if(totalPendingBytes < 0)
            totalPendingBytes = 0;

        handleStateChange();
    }
    /**
     * checks to see if for all DLFiles, downloaded returns true

     @return boolean result
     */
    public boolean allFilesDownloaded() {
        // An entity with no files counts as fully downloaded.
        for(DLFile dlfile : allFiles) {
            if(!dlfile.downloaded())
                return false;
        }

        return true;
    }

    protected void log(String format, Object... args) {
        Log.v("dloader", String.format(Locale.US, format, args));
    }

    /**
     * A null message is logged as an empty string.
     */
    protected void logError(String funcName, int code, String error) {
        if(error == null)
            error = "";

        log("%s: error %d %s", funcName, code, error);
    }
}
