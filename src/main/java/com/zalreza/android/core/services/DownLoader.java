/*
 * Manages offline downloads of games for the signed-in session. Each game is a DLEntity held in a
 * uid map, a clipping-uid map and a priority queue. One entity at a time is current, and its
 * pending files are fetched through DLFile callbacks, up to ten at once. serviceDownloads picks
 * the next entity; it is driven by a five-second timer, by resumeService and by entity callbacks,
 * and it is held off while the suspendService counter is nonzero. Clips live in per-uid folders
 * under the videos folder, and HLS playlists are served through a local FileServer.
 * resetWithSession must run first, since it sets the session and all folders.
 */
package com.zalreza.android.core.services;

import android.os.CountDownTimer;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.fragment.app.FragmentActivity;

import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistFolder;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistPlay;
import com.zalreza.android.core.models.PlaylistPlays;
import com.zalreza.android.core.models.VideoAngle;
import com.zalreza.android.core.models.VideoClip;
import com.zalreza.android.core.models.VideoFormat;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the DLFile.DownloadDelegate, so every file it starts reports completion and byte
 * progress back here.
 */
public class DownLoader implements DLFile.DownloadDelegate {
    private static final String tag = "dloader";
    private final ZalreZa zalreza;
    private final FragmentActivity activity;
    private Session session;
    private File rootFolder;
    private File usersFolder;
    private File playlistsFolder;
    private File flowbasedFolder;
    private File videosFolder;
    /**
     * Set only by connectivityChanged; while false, serviceDownloads and startDownload start no
     * files.
     */
    private boolean online = false;
    private boolean busy = false;
    /**
     * Starts true, so nothing downloads until start() runs.
     */
    private boolean stopped = true;
    /**
     * Nesting counter: while it is above zero, notifyChange only records doNotify and calls no
     * observers.
     */
    private int suspendNotify = 0;
    /**
     * Nesting counter: while it is nonzero, serviceDownloads returns early, and the resumeService
     * call that brings it back to zero runs the deferred pass.
     */
    private int suspendService = 0;
    /**
     * Keyed by entity uid; this is the lookup behind every per-game query.
     */
    private final LongSparseArray<DLEntity> dlEntities = new LongSparseArray<>();
    /**
     * Maps each clipping game's uid to the entity whose game lists it in clippingQueue, so
     * getFlowbasedData can resolve a clipping uid to its parent download.
     */
    private final LongSparseArray<DLEntity> dlClippingEntities = new LongSparseArray<>();
    /**
     * Holds the same entities as dlEntities, kept in priority order by sortEntities;
     * serviceDownloads scans it front to back.
     */
    private final ArrayList<DLEntity> entityQueue = new ArrayList<>();
    /**
     * Files of currentEntity that are in flight; dlFileComplete removes one each time, and
     * setCurrentEntity cancels and clears them all.
     */
    private final List<DLFile> currentFiles = new ArrayList<>();
    private final List<DownloadObserver> observers = new ArrayList<>();
    private DLEntity currentEntity;
    /**
     * Cap on concurrent file transfers that startDownload fills toward; nextFile then replaces one
     * finished file with one new file.
     */
    private final int maxAsyncFiles = 10;
    private boolean doNotify;
    /**
     * Dirty flag, so sortEntities reorders the queue only after entities were added, started or
     * finished.
     */
    private boolean needsSorting;
    /**
     * Re-entry guard for serviceDownloads: a nested call made while a pass is running, for example
     * through resumeService or entityWaiting, returns at once.
     */
    private boolean inService = false;

    /**
     * The file server is only constructed here; resetWithSession starts it once a valid session
     * arrives.
     */
    public DownLoader(ZalreZa zalreza, FragmentActivity ac) {
        super();
        this.zalreza = zalreza;
        activity = ac;
        server = new FileServer(serverPort);
    }

    public boolean online() {
        return online;
    }

    public boolean busy() {
        return busy;
    }

    public Session session() {
        return session;
    }

    public File playlistFolder(long userUID) {
        // Formats the uid with Locale.US, so the folder name is plain ASCII digits whatever the
        // device locale; e.g. 42 names the child "42" of the current user's playlists folder.
        return new File(playlistsFolder, String.format(Locale.US, "%d", userUID));
    }

    public File flowbasedFolder(long userUID) {
        return new File(flowbasedFolder, String.format(Locale.US, "%d", userUID));
    }

    public DLEntity getEntity(long uid) {
        return dlEntities.get(uid);
    }

    public DLEntity getClippingEntity(long unified_uid) {
        return dlClippingEntities.get(unified_uid);
    }

    /**
     * Only records connectivity; downloads resume on the next service pass (timer tick or
     * callback) rather than here.
     */
    public void connectivityChanged(boolean nowOnline) {
        online = nowOnline;
    }

    public void stop() {
        // Raising suspendService first keeps setCurrentEntity and each ent.stop() from starting
        // service passes; the final resumeService runs a single pass, which returns early because
        // stopped is now true.
        suspendService();
        setCurrentEntity(null);
        serviceTimer.cancel();
        stopped = true;
        for(DLEntity ent : entityQueue) {
            ent.stop();
        }
        updateState();
        resumeService();
    }

    public void start() {
        // Does nothing if already running. needsSorting makes the first pass reorder the queue,
        // and the timer then ticks every five seconds.
        if (stopped) {
            suspendService();
            needsSorting = true;
            stopped = false;
            for (DLEntity ent : entityQueue) {
                ent.start();
            }
            updateState();
            resumeService();
            serviceTimer.start();
        }
    }

    public void refreshAll() {
        // A no-op while stopped; service is suspended so all the refreshes are followed by a
        // single service pass.
        if (!stopped) {
            suspendService();
            for (DLEntity ent : entityQueue) {
                ent.refresh();
            }
            resumeService();
        }
    }

    private void closeDown() {
        // stop() runs first so in-flight files are cancelled before the entity maps are emptied;
        // rootFolder, usersFolder and videosFolder keep their old values.
        stop();
        session = null;
        playlistsFolder = null;
        flowbasedFolder = null;
        dlEntities.clear();
        dlClippingEntities.clear();
        entityQueue.clear();
    }

    private boolean addEntity(DLEntity ent) {
        // Registers the entity only if it can create its folder, so null or an uncreatable folder
        // returns false and nothing is recorded.
        if (ent != null) {
            if (ent.createFolder()) {
                dlEntities.put(ent.uid, ent);
                PlaylistGame game = ent.game();
                if (game != null) {
                    // Every clipping of the game maps to this same entity in dlClippingEntities.
                    for (PlaylistGame clipping : game.clippingQueue) {
                        dlClippingEntities.put(clipping.uid, ent);
                    }
                }
                entityQueue.add(ent);
                needsSorting = true;
                ent.start();
                updateState();
                return true;
            }
        }
        return false;
    }

    public boolean addGameByUID(long uid, PlaylistGame.Class gClass) {
        // Needs a session and a nonzero uid. An entity that already exists counts as success and
        // is not added again, so calling twice with uid 7 adds one entity and returns true both
        // times. Any class other than PLAYBASED or FLOWBASED returns false.
        if ((session != null) && (uid != 0)) {
            DLEntity ent = getEntity(uid);
            if (ent == null) {
                if (gClass == PlaylistGame.Class.PLAYBASED) {
                    ent = DLEntity.newWithPlaylistUID(uid, this);
                } else if (gClass == PlaylistGame.Class.FLOWBASED) {
                    ent = DLEntity.newWithFlowbasedUID(uid, this);
                } else {
                    return false;
                }
                if (addEntity(ent)) {
                    Log.v(tag, String.format(Locale.US, "dloader - added game %d", uid));
                } else {
                    ent = null;
                }
            }
            return (ent != null);
        }
        return false;
    }

    public File getPlaylistFolderForUserID(long userUID) {
        // Resolves to root/user/<uid>/playlists; the flowbased variant below uses "flowbased" in
        // place of "playlists".
        return new File(getFolderForUserID(userUID), "playlists");
    }

    public File getFlowbasedFolderForUserID(long userUID) {
        return new File(getFolderForUserID(userUID), "flowbased");
    }

    private File getFolderForUserID(long userUID) {
        return getFolderForUserString(String.format(Locale.US, "%d", userUID));
    }

    private File getFolderForUserString(String userUIDString) {
        return new File(usersFolder, userUIDString);
    }

    public boolean resetWithSession(Session session, File rootFolder) {
        // The old session is torn down first, so a null or invalid session leaves the downloader
        // empty and returns false.
        closeDown();
        if (session != null && session.isValid()) {
            if (!server.wasStarted()) {
                try {
                    // A failure to start the server is only printed; setup continues, and playback
                    // can still fall back to file paths.
                    server.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.session = session;
            this.rootFolder = rootFolder;
            usersFolder = new File(rootFolder, "user");
            videosFolder = new File(rootFolder, "videos");
            checkFolder(videosFolder, "videos");
            checkFolder(usersFolder, "users");
            server.setRootDirectory(videosFolder.getAbsolutePath());
            Log.v(tag, String.format(Locale.US, "Root dl folder: %s", rootFolder.getAbsolutePath()));
            // Runs before this user's playlistsFolder and flowbasedFolder are set; purgeOldVideos
            // saves and restores those fields around its own per-user loop. If online with enough
            // space, it also calls start() here, so the later start() is skipped by its stopped
            // check and reloaded entities are started by addEntity itself.
            purgeOldVideos();
            playlistsFolder = getPlaylistFolderForUserID(this.session.user.uid);
            flowbasedFolder = getFlowbasedFolderForUserID(this.session.user.uid);
            // Returns false without reloading anything if either of this user's folders cannot be
            // created.
            if (checkFolder(playlistsFolder, "playlistsFolder") && checkFolder(flowbasedFolder, "flowbasedFolder")) {
                int downloadsCount = 0;
                Log.v(tag, String.format(Locale.US, "dloader: Searching for downloads for user %d", this.session.user.uid));
                // Each entry name in the user's folders is parsed as a game uid, so a saved
                // download is rediscovered simply by its folder existing.
                String[] files = playlistsFolder.list();
                if (files != null) {
                    for (String file : files) {
                        if (addGameByUID(Long.parseLong(file), PlaylistGame.Class.PLAYBASED)) {
                            downloadsCount++;
                        }
                    }
                }
                files = flowbasedFolder.list();
                if (files != null) {
                    for (String file : files) {
                        if (addGameByUID(Long.parseLong(file), PlaylistGame.Class.FLOWBASED)) {
                            downloadsCount++;
                        }
                    }
                }
                Log.v(tag, String.format(Locale.US, "dloader: %d downloads reloaded", downloadsCount));
                // Sorts the reloaded entities right away so the queue is in priority order before
                // the first service pass.
                needsSorting = true;
                sortEntities();
                if (online) {
                    start();
                }
                return true;
            }
        }
        return false;
    }

    public boolean addGame(PlaylistGame game) {
        // The game must be valid, and its own gameClass picks the entity type.
        return (session != null) && (game != null) && game.isValid() && addGameByUID(game.uid, game.gameClass);
    }

    public JSONArray getPlaylistData(long uid) {
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            return ent.loadPlaysData();
        }
        return null;
    }

    public JSONArray getTelestrationsData(long uid) {
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            return ent.loadTelestrationsData();
        }
        return null;
    }

    public JSONArray getReviewCommentsData(long uid) {
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            return ent.loadReviewCommentsData();
        }
        return null;
    }

    public JSONObject getFlowbasedData(long unified_uid) {
        // Falls back to the clipping map, so a clipping uid resolves to its parent game's entity,
        // which then loads the data for that clipping uid.
        DLEntity ent = getEntity(unified_uid);
        if (ent == null) {
            ent = getClippingEntity(unified_uid);
        }
        if (ent != null) {
            return ent.loadFlowbasedDataForUID(unified_uid);
        }
        return null;
    }

    public String getGameStats(long unified_uid, long extended_uid) {
        DLEntity ent = getEntity(unified_uid);
        if (ent != null) {
            return ent.loadGameStats(extended_uid);
        }
        return null;
    }

    public URL getGameStatsBaseURL(long unified_uid, long extended_uid) {
        DLEntity ent = getEntity(unified_uid);
        if (ent != null) {
            return ent.gameStatsBaseURL(extended_uid);
        }
        return null;
    }

    public boolean trashGame(long uid) {
        // An unknown uid returns true, as already gone. Otherwise the entity's trash result is
        // returned; removal from the maps happens later, in entityTrashed.
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            return ent.trash();
        }
        return true;
    }

    public boolean hasGame(long uid) {
        return (getEntity(uid) != null);
    }

    public float gamePercentDownloaded(long uid) {
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            return ent.percentDownloaded();
        }
        return 0.0f;
    }

    public enum State {
        NOT_DOWNLOADED, // need to download game
        THINKING,
        DOWNLOADING, // downloading files
        DELETING, // game is being trashed
        WAITING, // game is ready to download but waiting for another game to finish
        DOWNLOADED // game is downloaded, all files are ready to read
    }

    public State getState(DLEntity ent) {
        // PENDING and WAITING both report WAITING. Any internal state not listed, including ones
        // added later, reports THINKING.
        if (ent == null) {
            return State.NOT_DOWNLOADED;
        }
        switch (ent.state) {
            case DOWNLOADING:
                return State.DOWNLOADING;
            case PENDING:
            case WAITING:
                return State.WAITING;
            case READY:
                return State.DOWNLOADED;
            case DELETING:
                return State.DELETING;
            default:
                break;
        }
        return State.THINKING;
    }

    public State gameState(long uid) {
        return getState(getEntity(uid));
    }

    public enum Status {
        OK, // no known problems
        BUSY,
        STOPPED,
        ERROR, // unexpected error
        NONE // e.g., game wasn't found
    }

    public Status getStatus(DLEntity ent) {
        // Any internal status not listed maps to ERROR.
        if (ent == null) {
            return Status.NONE;
        }
        switch (ent.status) {
            case BUSY:
                return Status.BUSY;
            case OK:
                return Status.OK;
            case STOPPED:
                return Status.STOPPED;
            case ERROR:
                return Status.ERROR;
            default:
                return Status.ERROR;
        }
    }

    public Status gameStatus(long uid) {
        return getStatus(getEntity(uid));
    }

    public ArrayList<Long> getAllDownloadUIDs() {
        // Returned in queue order, which is priority order once sortEntities has run.
        ArrayList<Long> uids = new ArrayList<>();
        for (DLEntity ent : entityQueue) {
            uids.add(ent.uid);
        }
        return uids;
    }

    public PlaylistFolder getDownloadPlaylist() {
        // Builds an in-memory folder whose children are the queued games, marked loaded and
        // current.
        PlaylistFolder folder = new PlaylistFolder();
        for (DLEntity ent : entityQueue) {
            folder.children.add(ent.game());
        }
        folder.loaded = true;
        folder.setIsCurrent(true);
        return folder;
    }

    public interface Delegate {
        void downloaderStateChanged(DownLoader loader, long uid);
    }

    public void suspend() {
        stop();
    }

    public void resume() {
        // Restarts only with more than 30 MB free; start() itself does nothing if already running.
        if (haveEnoughSpace()) {
            start();
        }
    }

    public boolean suspended() {
        return stopped;
    }

    public boolean addNotficationForGame(long uid, Delegate ref) {
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            ent.addNotficationForDelegate(ref);
            return true;
        }
        return false;
    }

    public void removeNotficationForGame(long uid, Delegate ref) {
        DLEntity ent = getEntity(uid);
        if (ent != null) {
            ent.removeNotficationForDelegate(ref);
        }
    }

    // Playback

    public String videoPlaybackURL(long id) {
        String fullPath = videoFileURL(id, VideoFormat.M3U8);
        File playbackFile = new File(fullPath);
        if (playbackFile.exists()) {
            return String.format(Locale.US, "http://127.0.0.1:%d/v1/clips/%d/%d.m3u8", serverPort, id, id);
        }
        return videoFileURL(id);
    }

    public String videoFileURL(long id) {
        // Tries <id>/<id>.mp4, then <id>/<id>.m3u8, then the flat legacy <id>.mp4, and returns the
        // first absolute path that exists; e.g. id 5 first checks videos/5/5.mp4.
        String fullPath = videoFileURL(id, VideoFormat.MP4);
        File playbackFile = new File(fullPath);
        if (playbackFile.exists()) {
            return fullPath;
        }
        // fallback to M3U8
        fullPath = videoFileURL(id, VideoFormat.M3U8);
        playbackFile = new File(fullPath);
        if (playbackFile.exists()) {
            return fullPath;
        }
        // fall back to previous scheme
        fullPath = videoFileURLForFilename(String.format(Locale.US, "%d.mp4", id));
        playbackFile = new File(fullPath);
        if (playbackFile.exists()) {
            return fullPath;
        }
        return null;
    }

    public String videoFileURL(long id, VideoFormat format) {
        // Only builds the path and never checks that it exists; any format other than M3U8 maps to
        // mp4.
        String path = String.format(Locale.US, "%d/%d.%s", id, id, (format == VideoFormat.M3U8) ? "m3u8" : "mp4");
        File fullPath = new File(videosFolder, path);
        return fullPath.getAbsolutePath();
    }

    public String videoFileURLForFilename(String filename) {
        File fullPath = new File(videosFolder, filename);
        return fullPath.getAbsolutePath();
    }

    public String videoFilePath(long id) {
        // The "Path" methods delegate to the "URL" methods, which already return absolute file
        // paths.
        return videoFileURL(id);
    }

    public String videoFilePath(long id, VideoFormat format) {
        return videoFileURL(id, format);
    }

    public String videoFilePathForFilename(String filename) {
        return videoFileURLForFilename(filename);
    }

    public VideoClip getVideoClip(long uid) {
        // Linear scan over every entity; the first non-null clip wins, and null means no entity
        // knows the uid.
        VideoClip result = null;
        for (int i = 0, c = dlEntities.size(); i < c; i++) {
            DLEntity ent = dlEntities.valueAt(i);
            if (ent != null) {
                result = ent.getVideoClip(uid);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasFullVideo(long id) {
        // If we have bytes remaining, then we don't have the full video
        VideoClip clip = getVideoClip(id);
        // An unknown clip counts as not fully downloaded.
        return ((clip != null) && (clip.bytesRemaining() == 0));
    }

    public boolean hasVideo(long id) {
        // videoFilePath returns only a path that exists, or null.
        return videoFilePath(id) != null;
    }

    public boolean createVideoFolder(Path path) {
        // Missing parents are created too. An existing path counts as success, and any exception
        // is logged and gives false.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (Exception e) {
                Log.i(tag, String.format(Locale.US, "failed to create folder: %s", path.toString()));
                return false;
            }
            Log.i(tag, String.format(Locale.US, "created folder: %s", path.toString()));
        } else {
            Log.i(tag, String.format(Locale.US, "folder exists: %s", path.toString()));
        }
        return true;
    }

    public boolean createVideoFolder(long id) {
        return createVideoFolder(Paths.get(videoFolder(id)));
    }

    public boolean createVideoFolderWithName(String filename) {
        // The name is used as a folder under videos; purgeOldVideos passes the stem of a legacy
        // <id>.mp4 to make its <id> folder.
        return createVideoFolder(Paths.get(videoFilePathForFilename(filename)));
    }

    public String videoFolder(long id) {
        String path = String.format(Locale.US, "%d", id);
        return (new File(videosFolder, path)).getAbsolutePath();
    }

    // Notifications & Services

    private boolean checkFolder(File f, String description) {
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells them apart. Only a path that is neither created nor an existing directory fails.
        if (!f.mkdirs() && !f.isDirectory()) {
            Log.e(tag, String.format(Locale.US, "Failed to create %s dl folder: %s", description, f.getAbsolutePath()));
            return false;
        }
        return true;
    }

    /**
     * Filled by getGameInfo; the defaults are exactly what it writes for an unknown game.
     */
    public static class Info {
        public long uid = 0;
        public int totalFileCount = 0;
        public int localFileCount = 0;
        public Status status = Status.NONE;
        public State state = State.NOT_DOWNLOADED;
        public float dlPercent = 0;
        public boolean isRefreshing = false;
    }

    private boolean haveEnoughSpace() {
        // The threshold is 30 × 1024 × 1024 = 31,457,280 bytes, and free space must be strictly
        // greater.
        return (zalreza.getFreeSpace() > (30L * 1024L * 1024L)); // 30MB
    }

    private boolean startDownload() {
        // Low space stops the whole downloader, but the method still returns true so
        // serviceDownloads does not mark the entity stopped; purgeOldVideos or resume() can
        // restart later.
        if (!haveEnoughSpace()) {
            if (!stopped) {
                stop();
            }
            return true;
        }
        if (online) {
            // Fills only the free slots; e.g. with 3 files in flight, up to 7 more pending files
            // start. The loop also stops early when the entity has no more pending files.
            for (int i = maxAsyncFiles - currentFiles.size(); i > 0; i--) {
                if (currentEntity == null) {
                    break;
                }
                DLFile file = currentEntity.nextPendingFile();
                if (file == null) {
                    break;
                }
                // Taking the file off the pending list before it starts keeps nextPendingFile from
                // handing it out twice.
                currentEntity.removePendingFile(file);
                currentFiles.add(file);
                file.startDownload(this);
            }
            // Marks the entity downloading only if at least one file is actually in flight.
            if ((currentEntity != null) && (currentFiles.size() > 0)) {
                currentEntity.markAsDownloading();
            }
            updateState();
            return true;
        }
        // False only when offline, which makes serviceDownloads stop the entity.
        return false;
    }

    // DLFile.DownloadDelegate

    @Override
    public void dlFileComplete(DLFile file, int stat) {
        // A nonzero stat is a failure. The file returns to its entity's pending list while
        // attempts is below 3; after that it is only logged and not retried. In both cases
        // nextFile refills the slot or finishes the entity.
        currentFiles.remove(file);
        if (stat != 0) {
            if (file.attempts < 3) {
                file.ent.returnPendingFile(file);
            } else {
                Log.e(tag, String.format(Locale.US, "dloader: downloading %s failed", file.dest));
            }
        }
        nextFile();
    }

    @Override
    public void dlFileBytesTransfered(DLFile file, long count) {
        // Progress is credited to the current entity.
        currentEntity.updateProgress(count);
    }

    private void setCurrentEntity(DLEntity entity) {
        // Switching away cancels every in-flight file and puts it back on the old entity's pending
        // list so it is fetched again later; the old entity is then marked stopped.
        if (currentEntity != null) {
            for (DLFile file : currentFiles) {
                file.cancel();
                currentEntity.returnPendingFile(file);
            }
            currentEntity.markAsStopped();
        }
        currentFiles.clear();
        currentEntity = entity;
    }

    public void nextFile() {
        // Called after each finished file. It starts one pending file to replace it. With nothing
        // pending, it waits until the last in-flight file finishes, then completes the entity and
        // picks the next one; with no current entity it goes straight to picking.
        if (currentEntity == null) {
            nextDownload();
            return;
        }
        DLFile file = currentEntity.nextPendingFile();
        if (file != null) {
            currentFiles.add(file);
            currentEntity.removePendingFile(file);
            file.startDownload(this);
        } else if (currentFiles.size() == 0) {
            currentEntity.downloadComplete();
            nextDownload();
        }
    }

    private void nextDownload() {
        // Clearing the current entity and flagging a sort means the service pass re-ranks the
        // queue before choosing.
        setCurrentEntity(null);
        needsSorting = true;
        serviceDownloads();
    }

    private void sortEntities() {
        // Games with the most bytes transferred come first, so partly fetched games finish before
        // new ones start; ties go to the larger total. E.g. A (0 of 500), B (0 of 900), C (100 of
        // 200) sort as C, B, A.
        if (!needsSorting) {
            return;
        }
        needsSorting = false;
        entityQueue.sort((lhs, rhs) -> {
            int diff = Long.compare(rhs.currentTransferedBytes(), lhs.currentTransferedBytes());
            if (diff == 0) {
                diff = Long.compare(rhs.totalVideoBytes(), lhs.totalVideoBytes());
            }
            return diff;
        });
    }

    private void serviceDownloads() {
        // Each loop scans the queue: the first entity that wants to download and is ready becomes
        // the candidate. A candidate with pending files starts downloading and ends the pass; one
        // with nothing pending is completed and the loop looks again.
        if (inService) {
            return;
        }
        inService = true;
        if (!online || stopped || (suspendService != 0)) {
            updateState();
            inService = false;
            return;
        }
        sortEntities();
        while (currentEntity == null) {
            boolean needsService = true;
            DLEntity foundEntity = null;
            for (DLEntity ent : entityQueue) {
                if (ent.wantsToDownload()) {
                    if (ent.isReadyToDownload()) {
                        if (foundEntity == null) {
                            foundEntity = ent;
                        }
                    } else {
                        // Starting an entity that wants to download but is not ready ends this
                        // pass without choosing, even if a ready candidate was found; a later
                        // timer tick or entityWaiting checks again.
                        ent.start();
                        needsSorting = true;
                        needsService = false;
                    }
                }
            }
            if (!needsService || (foundEntity == null)) {
                updateState();
                inService = false;
                return;
            }
            setCurrentEntity(foundEntity);
            if (currentEntity.pendingFileCount() > 0) {
                Log.e(tag, String.format(Locale.US, "dloader: start downloading ent %d", currentEntity.uid));
                // startDownload fails only when offline; the entity is then marked stopped and
                // cleared, and the loop looks again.
                if (!startDownload()) {
                    currentEntity.markAsStopped();
                    foundEntity = null;
                    setCurrentEntity(foundEntity);
                } else {
                    // success - don't look for other downloads
                    updateState();
                    inService = false;
                    return;
                }
            } else {
                // success - mark download as complete b/c nothing is left to download
                currentEntity.downloadComplete();
                setCurrentEntity(null);
            }
        }
        updateState();
        inService = false;
    }

    private void updateState() {
        // Busy only when started, online, and either an entity is current or some queued entity
        // reports busy; observers hear only when the value flips.
        boolean newBusy = (!stopped && online && ((currentEntity != null) || entityIsBusy()));
        if (busy != newBusy) {
            busy = newBusy;
            notifyChange();
        }
    }

    private boolean entityIsBusy() {
        for (DLEntity e : entityQueue) {
            if (e.isBusy()) {
                return true;
            }
        }
        return false;
    }

    public void entityWaiting(DLEntity entity) {
        // Lets other entities have their turn with downloads when an ent is waiting
        serviceDownloads();
    }

    public void cancelDownload() {
        // Wrapped in suspend/resume so the cancel is followed by a single service pass, which may
        // pick another entity.
        if (currentEntity != null) {
            suspendService();
            setCurrentEntity(null);
            resumeService();
        }
    }

    public void entityStopped(DLEntity entity) {
        // Only the current entity has files to cancel; either way a service pass follows.
        if (currentEntity == entity) {
            cancelDownload();
        }
        serviceDownloads();
    }

    public void entityTrashed(DLEntity entity) {
        // Removes the entity from the queue and both maps, including its own uid as a clipping
        // key. The purge then deletes its videos unless another saved game still references them,
        // and the service pass picks the next download.
        if (currentEntity == entity) {
            cancelDownload();
        }
        entityQueue.remove(entity);
        dlEntities.remove(entity.uid);
        PlaylistGame game = entity.game();
        if (game != null) {
            for (PlaylistGame clipping : game.clippingQueue) {
                dlClippingEntities.remove(clipping.uid);
            }
        }
        dlClippingEntities.remove(entity.uid);
        purgeOldVideos();
        serviceDownloads();
    }

    public void entityUpdatingData(DLEntity entity) {
        // Frees the download slot while the entity rewrites its data; the resumeService inside
        // cancelDownload then runs a service pass.
        if (currentEntity == entity) {
            cancelDownload();
        }
    }

    public void purgeOldVideos() {
        // Collects every entry of the videos folder into vids. For every user, the saved data of
        // each game removes the videos it references. Whatever remains is deleted, and user
        // folders with no saved games are removed entirely.
        HashMap<String, String> vids = new HashMap<>();

        // Migrate legacy videos to new folder scheme, keeping the file names the same
        String[] files = videosFolder.list();
        if (files != null) {
            for (String filename : files) {
                // Sanity check that filename is valid
                if (filename == null || filename.trim().isEmpty()) {
                    continue;
                }

                // Check that filename is such that we can parse legacy filenames
                String[] filenameComponents = filename.split("\\.");
                // E.g. "123.mp4" splits into "123" and "mp4", so it moves to 123/123.mp4 under
                // folder 123; names such as "123" or "a.b.mp4" stay as they are.
                if (filenameComponents.length == 2) {
                    if (filenameComponents[1].equalsIgnoreCase("mp4")) {
                        String newFolderName = filenameComponents[0];
                        createVideoFolderWithName(newFolderName);

                        File sourceFile = new File(videosFolder, filename);
                        File destFolder = new File(videosFolder, newFolderName);
                        File destFile = new File(destFolder, filename);

                        if (!sourceFile.renameTo(destFile)) {
                            // If the move failed but the destination already exists, the flat file
                            // is a duplicate and is deleted; the failure is logged either way.
                            if (destFile.exists()) {
                                deleteFile(sourceFile);
                            }
                            Log.e(tag, "failed to move " + filename + " to " + destFile.getPath());
                        } else {
                            Log.d(tag, "moved " + filename + " to " + destFile.getPath());
                        }
                        // The key becomes the folder name even when the move failed.
                        filename = newFolderName;
                    }
                }

                // In either case, we should now have a folder name instead of a file name. Add to dictionary of folder paths to keep around.
                vids.put(filename, filename);
            }
        }

        // Saved and restored because the loop reassigns both fields to each user's folders before
        // creating entities for that user's games.
        File pFolder = playlistsFolder;
        File fbFolder = flowbasedFolder;
        files = usersFolder.list();
        if (files != null) {
            for (String file : files) {
                long uid = Long.parseLong(file);
                playlistsFolder = getPlaylistFolderForUserID(uid);
                flowbasedFolder = getFlowbasedFolderForUserID(uid);
                boolean needsDelete = true;
                String[] gameIDs = playlistsFolder.list();
                if (gameIDs != null) {
                    for (String gameID : gameIDs) {
                        DLEntity ent = DLEntity.newWithPlaylistUID(Long.parseLong(gameID), this);
                        // A throwaway entity reads the saved plays; playbased games are also
                        // checked through purgeFlowVideos.
                        PlaylistPlays plays = PlaylistPlays.playsFromData(ent.loadPlaysData(), null, null);
                        for(PlaylistPlay play : plays.array) {
                            play.removeAllVideosFromDict(vids);
                        }
                        // Any saved game, playbased or flowbased, keeps the user's folder.
                        needsDelete = false;
                        purgeFlowVideos(ent, vids);
                    }
                }
                gameIDs = flowbasedFolder.list();
                if (gameIDs != null) {
                    for (String gameID : gameIDs) {
                        DLEntity ent = DLEntity.newWithFlowbasedUID(Long.parseLong(gameID), this);
                        needsDelete = false;
                        purgeFlowVideos(ent, vids);
                    }
                }
                if (needsDelete) {
                    deleteFile(getFolderForUserString(file));
                }
            }
        }
        playlistsFolder = pFolder;
        flowbasedFolder = fbFolder;
        // Delete unused video folders
        for (String unusedFolder : vids.keySet()) {
            // Keys still left are folders that no saved game of any user references.
            deleteFile(new File(videosFolder, unusedFolder));
        }

        // Freeing space can lift a low-space stop, so downloading restarts here; while offline
        // the downloader stays suspended until connectivity resumes it.
        if (stopped && online && haveEnoughSpace()) {
            start();
        }
    }

    private static void deleteFile(File file) {
        // Depth-first: children are deleted first, since File.delete fails on a non-empty
        // directory; the outcome is only logged.
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    deleteFile(entry);
                }
            }
        }

        boolean deleted = file.delete();
        Log.i(tag, String.format(Locale.US, "deleteFile: %s %s", deleted ? "deleted" : "failed to delete ", file));
    }

    void purgeFlowVideos(DLEntity ent, HashMap<String, String> vids) {
        // Each flowbased data object's video angles remove the videos they reference from vids;
        // null data leaves vids unchanged.
        ArrayList<JSONObject> flowData = ent.loadFlowbasedData();
        if(flowData != null) {
            for (JSONObject data : flowData) {
                ArrayList<VideoAngle> angles = VideoAngle.readVideoAnglesArray(data);
                for(VideoAngle ang : angles) {
                    ang.removeAllVideosFromDict(vids);
                }
            }
        }
    }

    public boolean getGameInfo(Info info, long uid) {
        // A null info is ignored, but the return value still reports whether the game exists.
        DLEntity game = getEntity(uid);
        if(info != null) {
            if (game != null) {
                info.uid = uid;
                info.dlPercent = game.percentDownloaded();
                info.totalFileCount = game.totalFileCount();
                // In-flight files were already taken off the pending list, so they count as local;
                // e.g. 40 total with 15 pending gives 25.
                info.localFileCount = info.totalFileCount - game.pendingFileCount();
                info.state = getState(game);
                info.status = getStatus(game);
                info.isRefreshing = game.refreshing();
            } else {
                info.uid = 0;
                info.dlPercent = 0;
                info.totalFileCount = 0;
                info.localFileCount = 0;
                info.state = State.NOT_DOWNLOADED;
                info.status = Status.NONE;
                info.isRefreshing = false;
            }
        }
        return (game != null);
    }

    // Notifications

    public interface DownloadObserver {
        void downloaderChanged(DownLoader loader);
    }

    public void addObserver(DownloadObserver obs) {
        // Removing first keeps a repeat registration from notifying twice, and moves the observer
        // to the end of the order.
        if(obs != null) {
            observers.remove(obs);
            observers.add(obs);
        }
    }

    public void removeObserver(DownloadObserver obs) {
        observers.remove(obs);
    }

    public void notifyChange() {
        // While suspended, the change is only recorded. Otherwise observers are called on the UI
        // thread, using the list as it stands when the runnable runs.
        if(suspendNotify > 0) {
            doNotify = true;
            return;
        }
        doNotify = false;
        if(observers.size() > 0) {
            activity.runOnUiThread(() -> {
                for(DownloadObserver obs : observers) {
                    obs.downloaderChanged(DownLoader.this);
                }
            });
        }
    }

    public void suspendNotify() {
        suspendNotify ++;
    }

    public void resumeNotify() {
        // An unmatched resume is ignored; the call that brings the counter to zero sends one
        // deferred notification if any change was recorded.
        if(suspendNotify > 0) {
            suspendNotify --;
            if((suspendNotify == 0) && doNotify) {
                notifyChange();
            }
        }
    }

    public void suspendService() {
        suspendService ++;
    }

    public void resumeService() {
        // An unmatched resume is ignored; reaching zero runs the service pass that was held off.
        if(suspendService > 0) {
            suspendService --;
            if(suspendService <= 0) {
                serviceDownloads();
            }
        }
    }

    /**
     * Constructed in the constructor and started by resetWithSession, with the videos folder as
     * its root.
     */
    FileServer server;
    private final int serverPort = 59345;
    /**
     * Ticks every 5 seconds for 24 hours, about 17,280 ticks; onFinish does nothing, so periodic
     * passes end after a day unless start() runs again after a stop.
     */
    private final CountDownTimer serviceTimer = new CountDownTimer(24 * 60 * 60 * 1000, 5000) {

        @Override
        public void onTick(long timeLeft) {
            serviceDownloads();
        }

        @Override
        public void onFinish() {

        }
    };

    public boolean wantsToDownload() {
        // True if any queued entity wants to download or is downloading, whether or not the
        // downloader is stopped or online.
        for(DLEntity ent: entityQueue) {
            if (ent.wantsToDownload() || ent.isDownloading()) {
                return true;
            }
        }
        return false;
    }
}
