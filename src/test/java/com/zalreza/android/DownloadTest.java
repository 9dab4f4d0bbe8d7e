/*
 * Tests downloading through the UI. Each test logs in, opens Videos, then the season, then Games,
 * adds a game from its row menu and waits on the DownLoader's state. Cutting the network and
 * stopping the stub server then checks that playback, stats and the downloads list work from local
 * files and the app's local file server. One test swaps the AsyncTask executor for a Gate that
 * holds transfers partway. Another truncates a segment and re-fetches it from a server without
 * range support, and others call VideoClip's playlist parsing and data round trip directly.
 */
package com.zalreza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.zalreza.android.app.components.PlaylistCell;
import com.zalreza.android.app.fragments.PlaylistViewFragment;
import com.zalreza.android.app.fragments.VideoViewFragment;
import com.zalreza.android.core.media_players.VSMediaPlayer;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistNode;
import com.zalreza.android.core.models.PlaylistPlays;
import com.zalreza.android.core.models.VideoClip;
import com.zalreza.android.core.services.DLEntity;
import com.zalreza.android.core.services.DownLoader;
import com.zalreza.android.core.ui.video.VideoController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads and off-line play through the real fragments, the stub server and the app's own file server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {
    private static final String GAME = "Tigers vs Bears";
    private static final long GAME_ID = 1001;
    private static final String FLOW_GAME = "Tigers vs Bears (full game)";
    private static final long FLOW_GAME_ID = 1002;
    private static final String LOCAL_CLIP = "http://127.0.0.1:59345/v1/clips/7001/7001.m3u8";

    private DownLoader dloader() {
        return zalreza().session.dloader;
    }

    /** Runs the main looper with its clock moving, so the screen is laid out. */
    private static void settle() {
        // Advancing the clock by 50 ms lets layout passes and delayed posts run, which plain
        // idling would not do.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private ListView list() {
        // Takes the first ListView inside the fragment now shown.
        return shownViews(shownFragment().getView(), ListView.class).get(0);
    }

    private List<String> rowTitles() {
        settle();
        List<String> titles = new ArrayList<>();
        // Only cells that are laid out and visible are found, which is why settle runs first.
        for (PlaylistCell cell : shownViews(list(), PlaylistCell.class))
            titles.add(String.valueOf(cell.title.getText()));
        return titles;
    }

    private PlaylistCell row(String title) {
        settle();
        for (PlaylistCell cell : shownViews(list(), PlaylistCell.class))
            if (title.contentEquals(cell.title.getText()))
                return cell;
        throw new AssertionError("no row " + title);
    }

    /** Taps the row with the title and waits for the screen it opens. */
    private void open(String title) {
        waitFor(() -> rowTitles().contains(title));
        Object before = shownFragment();
        PlaylistCell cell = row(title);
        // The position comes from getPositionForView. Because the push commits asynchronously, the
        // test waits for the shown fragment to change.
        list().performItemClick(cell, list().getPositionForView(cell), 0);
        waitFor(() -> shownFragment() != before);
        settle();
    }

    /** Presses the row's action button and picks the one entry of the menu it opens. */
    private void rowMenu(String title, String entry) {
        row(title).actionBtn.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu must hold exactly the expected entry, which is then tapped at position 0.
        assertEquals(List.of(entry), shownTexts(menu.getListView()));
        menu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private void openGames() {
        startApp();
        logIn("coach", "secret");
        // The home menu is used only once the session reports that its refresh is done.
        waitFor(() -> zalreza().session.isRefreshed());
        pressRow("Videos");
        open("2024 Season");
        open("Games");
    }

    private void waitForDownload(long uid) {
        waitFor(() -> dloader().gameState(uid) == DownLoader.State.DOWNLOADED);
    }

    /** Cuts the app off: no network, and no stub server to reach either. */
    private void goOffLine() {
        setOnline(false);
        // Stopping the server as well means any request fails rather than reaching stub data.
        server.stop();
    }

    private static Object field(Object obj, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /** The source the game screen's player was given, once it has one. */
    private String playerSource() throws Exception {
        // Private fields are read by reflection. A positive duration is taken as the sign that the
        // player has loaded its source.
        Object controller = field(shownFragment(), VideoViewFragment.class, "videoController");
        VSMediaPlayer player = (VSMediaPlayer) field(controller, VideoController.class, "player");
        waitFor(() -> player.getDuration() > 0);
        return (String) field(player, VSMediaPlayer.class, "source");
    }

    @Test
    public void aDownloadedGamePlaysOffLineFromTheLocalFileServer() throws Exception {
        openGames();
        // The row's icon label before downloading, checked again after removal in another test.
        assertEquals("\uf0ed\0", String.valueOf(row(GAME).iconLabel.getText()));
        rowMenu(GAME, "Add To Downloads");
        List<String> shown = new ArrayList<>();
        waitFor(() -> {
            // Every text the row shows is gathered on each poll, so passing progress labels are
            // caught even though they disappear by the end.
            shown.addAll(shownTexts(row(GAME)));
            return dloader().gameState(GAME_ID) == DownLoader.State.DOWNLOADED;
        });
        assertTrue(shown.toString(), shown.contains("Fetching Game Data"));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.endsWith("%")));
        // A finished download keeps its OK status.
        assertEquals(DownLoader.Status.OK, dloader().gameStatus(GAME_ID));
        assertEquals("\uf016\0", String.valueOf(row(GAME).iconLabel.getText()));

        goOffLine();
        open(GAME);
        assertEquals(LOCAL_CLIP, playerSource());
        PlaylistPlays plays = (PlaylistPlays) field(shownFragment(), VideoViewFragment.class, "playlistPlays");
        // Telestration 8001 on play 5001's sideline angle is read back from downloaded data while
        // offline.
        assertEquals(8001, plays.playWithUID(5001).angleWithName("sideline").telestrations.telestrations.get(0).uid);
    }

    @Test
    public void statsComeFromTheDownloadOffLine() {
        openGames();
        rowMenu(GAME, "Add To Downloads");
        waitForDownload(GAME_ID);

        goOffLine();
        open(GAME);
        // The Stats button is in the toolbar, not in the fragment's own views.
        viewWithText(activity.getToolBar(), "Stats").performClick();
        settle();
        WebView page = shownFragment().getView().findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The stats page is built and loaded into the WebView with no server reachable.
        assertTrue(html, html.contains("<h2>Offense</h2><h3>Tigers vs Bears</h3>"));
    }

    @Test
    public void aGameIsRemovedFromItsRow() {
        openGames();
        rowMenu(GAME, "Add To Downloads");
        waitForDownload(GAME_ID);
        File folder = dloader().playlistFolder(GAME_ID);
        assertTrue(new File(folder, "plays.json").exists());

        rowMenu(GAME, "Remove From Downloads");
        assertFalse(dloader().hasGame(GAME_ID));
        // Removal deletes the game's folder and its clip as well as the entry.
        assertFalse(folder.exists());
        assertFalse(dloader().hasVideo(7001));
        assertEquals("\uf0ed\0", String.valueOf(row(GAME).iconLabel.getText()));
    }

    @Test
    public void aDownloadCutOffByGoingOffLineFinishesOnLine() throws Exception {
        Gate gate = new Gate();
        // From here on, every AsyncTask is run by the Gate.
        ShadowPausedAsyncTask.overrideExecutor(gate);
        openGames();
        rowMenu(GAME, "Add To Downloads");
        // Once the game's files are sized their transfers are held, and four are let through.
        dloader().addNotficationForGame(GAME_ID, (loader, uid) -> {
            // Called on every notification for the game, it holds only while the entity is still
            // WAITING.
            if (loader.getEntity(uid).state == DLEntity.State.WAITING)
                gate.hold();
        });
        // With ten transfers held, four are released, and the test waits until more than 15% of
        // the game is done.
        waitFor(() -> gate.held() == 10);
        gate.let(4);
        waitFor(() -> dloader().gamePercentDownloaded(GAME_ID) > 0.15f);
        // The progress label is saved before going offline.
        String progress = String.valueOf(row(GAME).filesCountLabel.getText());

        setOnline(false);
        // The released transfers run with no network. The game stays DOWNLOADING and the progress
        // label does not change.
        gate.open();
        settle();
        assertEquals(DownLoader.State.DOWNLOADING, dloader().gameState(GAME_ID));
        assertEquals(progress, String.valueOf(row(GAME).filesCountLabel.getText()));

        setOnline(true);
        // Back online, the download goes on to finish with an OK status at 100%.
        waitForDownload(GAME_ID);
        assertEquals(DownLoader.Status.OK, dloader().gameStatus(GAME_ID));
        assertEquals(1.0f, dloader().gamePercentDownloaded(GAME_ID), 0);
    }

    /** Runs background tasks on threads, or, once told to hold, keeps them until let through. */
    private static class Gate implements Executor {
        /**
         * A cached pool starts threads as they are needed, so released tasks run at once.
         */
        private final ExecutorService threads = Executors.newCachedThreadPool();
        private final List<Runnable> tasks = new ArrayList<>();
        private boolean holding;
        private boolean opened;

        @Override
        public synchronized void execute(Runnable task) {
            if (holding)
                tasks.add(task);
            else
                threads.execute(task);
        }

        synchronized void hold() {
            // Once the gate is opened, hold() has no effect, so later notifications cannot hold
            // transfers again.
            holding = !opened;
        }

        synchronized int held() {
            return tasks.size();
        }

        synchronized void let(int count) {
            // Releases up to count of the oldest held tasks, first in first out, or fewer if fewer
            // are held.
            while (count-- > 0 && !tasks.isEmpty())
                threads.execute(tasks.remove(0));
        }

        /** Lets every held task through and holds no more. */
        synchronized void open() {
            opened = true;
            holding = false;
            let(tasks.size());
        }
    }

    @Test
    public void theDownloadsAreListedAfterARestartOffLineAndPlay() throws Exception {
        openGames();
        rowMenu(GAME, "Add To Downloads");
        // Back from Games to the season, then into Film for the second game.
        activity.onBackPressed();
        open("Film");
        rowMenu(FLOW_GAME, "Add To Downloads");
        waitForDownload(GAME_ID);
        waitForDownload(FLOW_GAME_ID);

        // The app starts again with no network and no stub server.
        setOnline(false);
        stopApp();
        startServer();
        server.stop();
        startApp();
        // The session has to count as valid with no server reachable, and the downloader starts
        // suspended.
        waitFor(() -> zalreza().session.isValid());
        assertTrue(dloader().suspended());
        pressRow("Downloads");
        assertEquals(Set.of(GAME, FLOW_GAME), new HashSet<>(rowTitles()));
        assertEquals("\uf016\0", String.valueOf(row(GAME).iconLabel.getText()));
        open(FLOW_GAME);
        // The full-game clip also plays from the local file server.
        assertEquals("http://127.0.0.1:59345/v1/clips/7101/7101.m3u8", playerSource());
        activity.onBackPressed();
        open(GAME);
        assertEquals(LOCAL_CLIP, playerSource());
    }

    @Test
    public void aPartFileFromAServerWithoutRangesIsWrittenWhole() throws Exception {
        openGames();
        rowMenu(GAME, "Add To Downloads");
        waitForDownload(GAME_ID);
        File segment = new File(dloader().videoFolder(7001), "seg0.ts");
        long size = segment.length();
        try (RandomAccessFile cut = new RandomAccessFile(segment, "rw")) {
            // Cuts the downloaded segment to half its length.
            cut.setLength(size / 2);
        }
        // With ranges off, the refresh must fetch the segment whole, so the check is that the file
        // is back to its original size.
        server.ranges = false;
        dloader().refreshAll();
        // Waits until the game is downloaded again and its refresh has finished.
        waitFor(() -> dloader().gameState(GAME_ID) == DownLoader.State.DOWNLOADED && !dloader().getEntity(GAME_ID).refreshing());
        assertEquals(size, segment.length());
    }

    @Test
    public void aClipRetryAfterAPartlyReadPlaylistGoesOn() {
        VideoClip clip = new VideoClip(7001);
        // An HLS clip whose playlist URL is on the stub server, with -1 as its size.
        clip.setFormat("m3u8", "http://" + server.host() + "/hls/7001/index.m3u8", -1);
        // The second segment climbs out of the clip's folder, so the list fails after its first file.
        clip.rfsHttpGetCompleted("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg0.ts\n#EXTINF:4.0,\n../seg1.ts\n");
        // Only the first segment made it into the file list.
        assertEquals(1, clip.files.size());
        int[] result = { -1 };
        // The result starts at -1, so a callback that never fires fails the check. A retry that
        // carries on reports error 0.
        clip.updateFileList(null, (c, error, playlist) -> result[0] = error);
        assertEquals(0, result[0]);
    }

    @Test
    public void anMp4ClipWithNoSourceIsSavedAndReadBackWithItsFile() {
        VideoClip clip = new VideoClip(7001);
        // An mp4 format with an empty source and a size of 1000. It is read back into a clip built
        // with uid -1.
        clip.setFormat("mp4", "", 1000);
        VideoClip read = new VideoClip(-1);
        assertTrue(read.readData(clip.createData()));
        assertEquals("7001/7001.mp4", read.files.get(0).name);
    }

    /** The titles of every row of the shown list, the search bar left out. */
    private List<String> listed() {
        ListAdapter adapter = list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof PlaylistNode)
                titles.add(((PlaylistNode) adapter.getItem(i)).title);
        return titles;
    }

    @Test
    public void theDownloadsSectionListsRefreshesAndRemovesItsGames() throws Exception {
        startApp();
        logIn("coach", "secret");
        // Nine games are added directly by id rather than through the row menu.
        long[] games = { 1001, 1004, 1005, 1006, 1007, 1101, 1102, 1103, 1104 };
        for (long id : games)
            dloader().addGameByUID(id, PlaylistGame.Class.PLAYBASED);
        for (long id : games)
            waitForDownload(id);
        pressRow("Downloads");
        List<String> titles = listed();
        assertEquals(titles.toString(), 9, titles.size());

        synchronized (server) {
            // Renames playlist 1007 in the stub server's data, so the refresh has a new name to
            // fetch.
            JSONArray nodes = server.store().getJSONArray("playlists");
            for (int i = 0; i < nodes.length(); i++)
                if (nodes.getJSONObject(i).getLong("id") == 1007)
                    nodes.getJSONObject(i).put("name", "Tigers at Hawks (recut)");
        }
        // Pulled down, the list asks for a refresh.
        ((PlaylistViewFragment) shownFragment()).onRefresh();
        for (long id : games)
            waitFor(() -> dloader().gameState(id) == DownLoader.State.DOWNLOADED && !dloader().getEntity(id).refreshing());
        // Leaving and reopening Downloads rebuilds the list with the refreshed titles.
        activity.onBackPressed();
        pressRow("Downloads");
        titles = listed();
        assertTrue(titles.toString(), titles.contains("Tigers at Hawks (recut)"));

        // Removed while a search shows it alone, a game leaves the list and no other does.
        String last = titles.get(8);
        SearchView search = shownViews(list(), SearchView.class).get(0);
        search.setQuery(last, false);
        // The query filters the list down to that one row.
        assertEquals(List.of(last), rowTitles());
        rowMenu(last, "Remove From Downloads");
        // Once the query is cleared, the other eight titles must remain in their earlier order.
        search.setQuery("", false);
        List<String> left = new ArrayList<>(titles);
        left.remove(last);
        assertEquals(left, listed());
    }
}
