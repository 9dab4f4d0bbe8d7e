/*
 * Runs browsing and the video player end to end under Robolectric, against the server's store,
 * which some tests change first. Navigation helpers tap rows built straight from the shown list's
 * adapter. Player helpers press buttons by their icon text, drag the scrub bar through its
 * listener and tap the video through the window. The player keeps time on its own thread, so run
 * and until move the looper clock in small steps with real sleeps between. ready waits for the
 * scrub bar to learn the clip's length before any timing check. Tests hold the server's lock to
 * keep its answers back while the user leaves or refreshes.
 */
package com.zalreza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.PlaylistCell;
import com.zalreza.android.app.fragments.PlaysViewFragment;
import com.zalreza.android.app.fragments.ViewFragment;
import com.zalreza.android.core.ui.elements.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Browsing, play-based games, the player's controls, flow games and the filters through the stub server, on a phone unless a test says tablet. */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest extends AppTestBase {
    /**
     * Resource qualifiers for an 800 by 1280 dp screen, which the tablet tests ask Robolectric
     * for.
     */
    private static final String TABLET = "w800dp-h1280dp";

    /** Spinners select as on a device (on a change, after layout) rather than through Robolectric's synchronous shadow. */
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // Clearing the property after each test returns the next test class to the shadow spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private View screen() {
        // The activity's whole window is searched, toolbar and player included.
        return activity.getWindow().getDecorView();
    }

    private List<String> texts() {
        return shownTexts(screen());
    }

    /** Waits until the shown list has a row showing text, then taps it. */
    private void tapRow(String text) {
        waitFor(() -> rowOf(text) >= 0);
        ListView list = shownViews(shownFragment().getView(), ListView.class).get(0);
        // The index is read again after the wait, from the list shown then.
        int i = rowOf(text);
        // The row view comes from the adapter, so rows out of view can be tapped too.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        ShadowLooper.idleMainLooper();
    }

    private int rowOf(String text) {
        // A fragment without a view yet counts as having no rows, so a wait can poll across a
        // fragment change.
        List<ListView> lists = shownFragment().getView() == null ? List.of() : shownViews(shownFragment().getView(), ListView.class);
        if (lists.isEmpty())
            return -1;
        ListView list = lists.get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (shownTexts(list.getAdapter().getView(i, null, list)).contains(text))
                return i;
        return -1;
    }

    /** Logs in as the coach and goes through the home menu and the folders of the path. */
    private void open(String... path) {
        startApp();
        logIn("coach", "secret");
        // Browsing starts only after the session's refresh that follows log-in.
        waitFor(() -> zalreza().session.isRefreshed());
        browse(path);
    }

    /** From the home menu, taps each row of the path in turn. */
    private void browse(String... path) {
        for (int i = 0; i < path.length; i++) {
            // Only the first entry is on the home menu; each later one is a row of the folder just
            // opened.
            if (i == 0)
                pressRow(path[0]);
            else
                tapRow(path[i]);
        }
    }

    private void openGame() {
        open("Videos", "2024 Season", "Games", "Tigers vs Bears");
        ready();
    }

    /** Lets the clock run for ms, in small steps so the player's thread keeps up. */
    private void run(int ms) {
        // Runs 3 ms of real time per 50 ms step, with no stop condition.
        run(ms, 3, () -> false);
    }

    /**
     * Lets the clock run for ms in 50 ms steps, each taking realStep ms of real time, or until stop holds. Each step
     * first runs what has been posted, and the clock stands once stop holds, so the player's thread can take a pause
     * where the controls asked for it.
     */
    private void run(int ms, int realStep, BooleanSupplier stop) {
        // For example, run(1000, 55, stop) takes up to 20 steps of 50 ms, about 1.1 s of real time
        // plus the closing 120 ms.
        for (int t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper();
            if (stop.getAsBoolean())
                break;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(realStep);
        }
        // The closing real pause and idle let the player's thread post its last updates and have
        // them run.
        sleep(120);
        ShadowLooper.idleMainLooper();
    }

    /** Like waitFor, with the clock running, which the player's thread keeps time by. */
    private void until(BooleanSupplier done) {
        // Gives 20 ms of clock per 10 ms of real time, for up to 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            sleep(10);
        }
    }

    /** Waits until the scrub bar has the length, in ms, of what the player plays (every clip here lasts seconds). */
    private void ready() {
        // A max of at least 1000 shows a clip's length in ms has reached the bar.
        until(() -> scrubber().getMax() >= 1000);
    }

    private static void sleep(int ms) {
        // An interrupt is turned into a test failure rather than passed on.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a player button by its icon text. */
    private void press(String icon) {
        View v = viewWithText(screen(), icon);
        // The events go straight to the button's view at (1, 1), with no looper idle after them,
        // so tests read the texts right after.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Each constant is a button's exact shown text, trailing \0 included, since count compares
     * whole texts with equals.
     */
    private static final String NEXT = "\uf051\0", PREV = "\uf048\0", ANGLE = "\uf074\0", MARKER = "\uf041\0", PLAY = "\uf04b\0";

    private SeekBar scrubber() {
        // The first SeekBar in the activity's window is taken as the scrub bar.
        return shownViews(screen(), SeekBar.class).get(0);
    }

    /** Where the scrub bar stands, in ms from the clip's start. */
    private int position() {
        return scrubber().getProgress();
    }

    /** Drags the scrub bar to ms from the clip's start, as a finger does. */
    private void scrubTo(int ms) {
        // Calls the listener by hand in a drag's order: start, change with fromUser true, stop.
        // setProgress alone reports fromUser false.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(scrubber()).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(scrubber());
        scrubber().setProgress(ms);
        drag.onProgressChanged(scrubber(), ms, true);
        drag.onStopTrackingTouch(scrubber());
    }

    private MenuItem menu(int id) {
        return activity.getToolBar().getMenu().findItem(id);
    }

    private void click(int id) {
        // Goes through the activity's options-item handling by id, then idles so its work runs.
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the middle of the video, through the window as a finger does. */
    private void tapVideo() {
        View video = shownViews(screen(), VideoView.class).get(0);
        int[] at = new int[2];
        video.getLocationInWindow(at);
        // This is the video's centre in window coordinates; a 400 by 300 view at (0, 100) gives
        // (200, 250).
        int x = at[0] + video.getWidth() / 2, y = at[1] + video.getHeight() / 2;
        screen().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, and run(400) lets any delayed reaction to the tap
        // happen.
        screen().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        run(400);
    }

    private long count(String text) {
        // Counts the shown texts equal to text, used for markers and play buttons.
        return texts().stream().filter(text::equals).count();
    }

    @Test
    public void aGameOpensAndPlaysItsFirstPlayWithItsTags() {
        openGame();
        assertTrue(shownFragment() instanceof PlaysViewFragment);
        // Play 1 of 4 opens on the sideline angle with its tags, each shown as name and value.
        assertTrue(texts().toString(), texts().containsAll(List.of("PLAY", "1/4", "ANGLE", "SIDELINE", "DOWN", "1ST", "GAIN", "7",
                "BALL CARRIER", "A. SMITH", "PLAY TYPE", "RUN")));
        // The first play has one telestration, so one marker.
        assertEquals(1, count(MARKER));
        assertEquals("Filter", menu(R.id.action_filter).getTitle());
        // Taps on the video switch the toolbar and controls between hidden and shown, as the later
        // pair checks.
        tapVideo();
        assertEquals(View.GONE, activity.getToolBar().getVisibility());
        tapVideo();
        run(1200);
        // The play stops at its telestration (2.5 s), where the owner may draw. The controls look for it on a
        // timer of real time, so here the clock keeps to it. The player's thread takes the pause a moment after the
        // controls ask for it, and they keep a paused telestration that lies within 35 ms.
        run(1000, 55, () -> count(PLAY) > 0 && position() >= 2500);
        // The position must lie within 35 ms of 2500, the slack the comment above allows.
        assertEquals(2500, position(), 35);
        assertTrue(menu(R.id.action_telestrations).isVisible());
        // Off-line, the telestrations item hides even while paused at a telestration.
        setOnline(false);
        assertFalse(menu(R.id.action_telestrations).isVisible());

        tapVideo();
        assertEquals(View.GONE, activity.getToolBar().getVisibility());
        // The play counter hides with the controls, so its absence shows they are hidden.
        assertFalse(texts().contains("1/4"));
        tapVideo();
        assertEquals(View.VISIBLE, activity.getToolBar().getVisibility());
        assertTrue(texts().contains("1/4"));
    }

    @Test
    public void skipAngleLoopAndIntercutChooseThePlayAndAngle() {
        openGame();
        // Next and previous wrap around the four plays: from 2/4, previous gives 1/4, then 4/4.
        press(NEXT);
        assertTrue(texts().containsAll(List.of("2/4", "SIDELINE", "2ND")));
        press(PREV);
        press(PREV);
        assertTrue(texts().containsAll(List.of("4/4", "SIDELINE", "4TH")));
        // The angle switches within play 4, and the next plays keep the endzone angle.
        press(ANGLE);
        assertTrue(texts().containsAll(List.of("4/4", "ENDZONE")));
        press(NEXT);
        assertTrue(texts().containsAll(List.of("1/4", "ENDZONE")));
        press(NEXT);
        press(NEXT);
        assertTrue(texts().containsAll(List.of("3/4", "ENDZONE")));
        // The bar must know the clip's length before a drag to 9500 ms can be made.
        ready();

        click(R.id.action_loop);
        // The drag to 9500 ms brings play 3 to its end quickly.
        scrubTo(9500);
        // At its end the play starts over: the player fetches its clip again, in real time, while the clock runs on.
        until(() -> position() > 0 && position() < 2000);
        assertTrue(texts().containsAll(List.of("3/4", "ENDZONE")));
        click(R.id.action_loop);
        // With loop off again, the intercut item must show before it is clicked.
        assertTrue(menu(R.id.action_intercut).isVisible());
        click(R.id.action_intercut);
        // Intercut plays each angle of a play before the next play. Play 3's endzone ends into
        // play 4's sideline, whose end leads to play 4's endzone.
        scrubTo(9500);
        run(1500);
        assertTrue(texts().containsAll(List.of("4/4", "SIDELINE")));
        ready();
        scrubTo(9500);
        run(1500);
        assertTrue(texts().containsAll(List.of("4/4", "ENDZONE")));
    }

    /** The clips the stub server links and serves. */
    @SuppressWarnings("unchecked")
    private Set<Long> servedClips() throws Exception {
        // The server's private clipIds set is read by reflection. Callers change it under the
        // server's lock, so the server never sees it mid-change.
        Field clips = StubServer.class.getDeclaredField("clipIds");
        clips.setAccessible(true);
        return (Set<Long>) clips.get(server);
    }

    /**
     * Play 1 has no video, play 3's sideline clip cannot be linked at first and its endzone has only a clip too
     * big for a phone: each says so, the play button retries the link, and a walk over the angles of a play
     * without any ends while looping.
     */
    @Test
    public void videoThatCannotPlaySaysSoAndIsRetried() throws Exception {
        synchronized (server) {
            JSONArray plays = server.store().getJSONArray("plays");
            // Play 1 loses all its angles, play 3's endzone loses its standard clip, and clip 7010
            // is no longer served.
            plays.getJSONObject(0).remove("angles");
            plays.getJSONObject(2).getJSONObject("angles").getJSONObject("endzone").remove("standard");
            servedClips().remove(7010L);
        }
        // Play 1 is passed over.
        openGame();
        assertTrue(texts().containsAll(List.of("2/4", "SIDELINE")));
        press(NEXT);
        // Error shows while the link fails. Once the clip is served again, the play button's retry
        // makes the position move.
        waitFor(() -> texts().containsAll(List.of("3/4", "SIDELINE", "Error")));
        synchronized (server) {
            servedClips().add(7010L);
        }
        press(PLAY);
        until(() -> position() > 0);

        press(ANGLE);
        // The endzone angle has no clip it can play, so it says No Video. and drops its label.
        assertTrue(texts().containsAll(List.of("3/4", "No Video.")));
        assertFalse(texts().contains("ENDZONE"));

        // A new tag group starts again at play 1, whose angles intercut walks in vain.
        click(R.id.action_loop);
        click(R.id.action_intercut);
        // The toolbar spinner's second tag group starts again at play 1. Intercut finds no angle
        // there and ends on play 2's sideline.
        shownViews(activity.getToolBar(), Spinner.class).get(0).setSelection(1);
        run(100);
        assertTrue(texts().containsAll(List.of("2/4", "SIDELINE")));
    }

    /** Types into the filter field that follows the label. */
    private void type(String label, String text) {
        // The label and its field share a parent, with the field as its second child. Each setText
        // changes the count in the title at once, as the checks after it show.
        ViewGroup row = (ViewGroup) viewWithText(screen(), label).getParent();
        ((EditText) row.getChildAt(1)).setText(text);
    }

    private void back() {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFilterOfEachKindNarrowsThePlays() {
        openGame();
        click(R.id.action_filter);
        // The title counts the plays the filter lets through.
        assertEquals("Clips: 4", title());
        ((View) viewWithText(screen(), "1st").getParent()).performClick();
        // Clicking the row of the 1st option leaves the two first-down plays.
        assertEquals("Clips: 2", title());
        back();
        // While a filter is set, the menu title carries its count, and the game shows 1 of the 2
        // plays.
        assertEquals("Filter(2)", menu(R.id.action_filter).getTitle());
        assertTrue(texts().containsAll(List.of("1/2", "1ST")));

        click(R.id.action_filter);
        click(R.id.action_clear);
        assertEquals("Clips: 4", title());
        // Gains are 7, 12, -2 and 0; a sign or a point alone sets no bound yet.
        type(">", "-");
        assertEquals("Clips: 4", title());
        // Greater than 1 keeps the gains 7 and 12 and drops -2 and 0, so 2 are left.
        type(">", "1.");
        assertEquals("Clips: 2", title());
        // Only the play gaining 7 passes = 7.
        type("=", "7");
        assertEquals("Clips: 1", title());
        // Typing into "=" blanked ">", and its bound went with it.
        type("=", "");
        assertEquals("Clips: 4", title());
        type("=", "7");
        // Less than 5 keeps -2 and 0. Two are left, so typing into < also dropped the = bound of
        // 7, which together with it would leave none.
        type("<", "5");
        assertEquals("Clips: 2", title());
        back();
        assertTrue(texts().containsAll(List.of("1/2", "-2")));

        // The text filter's column comes with the "Formations" tag group.
        shownViews(activity.getToolBar(), Spinner.class).get(0).setSelection(1);
        run(100);
        click(R.id.action_filter);
        // No formation contains zzz, so no play passes. Leaving then shows a plain title and No
        // Video.
        type("=", "zzz");
        assertEquals("Clips: 0", title());
        back();
        assertEquals("Filter", menu(R.id.action_filter).getTitle());
        assertTrue(texts().contains("No Video."));
        click(R.id.action_filter);
        // GUN matches part of SHOTGUN, which one play has.
        type("=", "GUN");
        back();
        assertTrue(texts().containsAll(List.of("1/1", "SHOTGUN")));
        assertEquals("Filter(1)", menu(R.id.action_filter).getTitle());
    }

    @Test
    public void flowClipsHaveLeadAndLagAndKeepTheirTimeAcrossAngles() {
        open("Videos", "2024 Season", "Film", "Tigers vs Bears (full game)");
        ready();
        // On the film, angles are shown by letter, here S.
        assertTrue(texts().containsAll(List.of("ANGLE", "S")));

        click(R.id.action_filter);
        // The ball carriers are grouped under their team.
        List<String> filters = texts();
        assertTrue(filters.toString(), Collections.indexOfSubList(filters, List.of("Ball Carrier", "Tigers", "A. Smith", "B. Jones")) >= 0);
        ((View) viewWithText(screen(), "Offense").getParent()).performClick();
        // The Offense option leaves two clips.
        assertEquals("Clips: 2", title());
        click(R.id.action_lead);
        Dialog lead = ShadowDialog.getLatestDialog();
        ((SeekBar) lead.findViewById(R.id.lead_in_slider)).setProgress(1);
        ((SeekBar) lead.findViewById(R.id.lead_out_slider)).setProgress(2);
        // Slider values 1 and 2 give a 1 s lead and a 2 s lag, as the menu title shows after OK.
        lead.findViewById(R.id.lead_lag_okay).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Lead 1 / Lag 2", menu(R.id.action_lead).getTitle());
        back();

        // Offense's events at 1-3 s and 5-8 s, stretched to the sport's 4 s, then 1 s earlier and 2 s later.
        assertTrue(texts().toString(), texts().containsAll(List.of("CLIP", "1/2", "ANGLE", "S", "1ST", "00:06")));
        press(NEXT);
        // The second event lasts 3 s, 4 s once stretched, and 7 s with lead and lag, shown as
        // 00:07.
        assertTrue(texts().toString(), texts().containsAll(List.of("2/2", "PASS", "00:07")));
        run(1000);
        // The position after a second of play, in ms from the clip's start.
        int before = position();
        press(ANGLE);
        assertTrue(texts().containsAll(List.of("2/2", "E")));
        // The other angle's video starts where this one was.
        until(() -> position() != before);
        run(1000);
        // A further second after the switch should land near 1000 ms past the old position, within
        // 300 ms.
        assertEquals(before + 1000, position(), 300);
    }

    /** The texts of the alert that came up, which is then closed. */
    private List<String> alert() {
        // The latest dialog's texts are read from its own window. It is then dismissed so the next
        // alert is the latest one.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> shown = shownTexts(d.getWindow().getDecorView());
        d.dismiss();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    /** Pulls the list down, as a user does, and tells whether the refresh indicator still turns. */
    private boolean pullToRefresh() {
        SwipeRefreshLayout swipe = shownViews(shownFragment().getView(), SwipeRefreshLayout.class).get(0);
        // Turns the indicator on as the gesture would, then calls the shown fragment's onRefresh
        // directly, so the fragment must implement the listener. A false result means the fragment
        // turned the indicator off at once.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) shownFragment()).onRefresh();
        ShadowLooper.idleMainLooper();
        return swipe.isRefreshing();
    }

    @Test
    public void foldersOpenAndGamesThatCannotOpenSayWhy() throws Exception {
        // A folder of nine games: one without video, one with a clip of its own to choose.
        JSONArray games = new JSONArray();
        // Games 1301 to 1309 are named Scrimmage 1 to 9. Only Scrimmage 8, at i == 8, has status
        // empty.
        for (int i = 1; i <= 9; i++)
            games.put(new JSONObject().put("id", 1300 + i).put("name", "Scrimmage " + i).put("leaf", true)
                    .put("applicationContext", "playBasedPlayclip").put("status", i == 8 ? "empty" : "ready"));
        // Index 8 is Scrimmage 9. Its clipping queue holds a copy of Scrimmage 1's entry, given id
        // 1310 and its own name.
        games.getJSONObject(8).put("clippingQueue", new JSONArray().put(new JSONObject(games.getJSONObject(0).toString())
                .put("id", 1310).put("name", "Scrimmage 9 clip")));
        synchronized (server) {
            // The new folder has id 1300, season 2024 and folder type game, so it lists under
            // Games.
            server.store().getJSONArray("playlists").put(new JSONObject().put("id", 1300).put("seasonId", 2024)
                    .put("folder", "game").put("name", "Scrimmages").put("children", games));
        }
        open("Schedules", "Fall 2023 Schedule");
        // Opening that schedule gives an alert with Access Denied! instead of a list.
        assertTrue(alert().contains("Access Denied!"));
        back();

        pressRow("Videos");
        waitFor(() -> rowOf("2024 Season") >= 0);
        // The user leaves the app while a pull's folder reload is on its way; back in it, the indicator is off.
        synchronized (server) {
            // With the lock held, the reload cannot be answered, so the indicator still turns.
            assertTrue(pullToRefresh());
        }
        // Each round sleeps outside the lock so the server can answer, then idles under it. The
        // activity is stopped inside the same locked step that first sees the refresh over, so any
        // answers after it reach a stopped activity.
        while (zalreza().session.isRefreshing()) {
            sleep(10);
            synchronized (server) {
                ShadowLooper.idleMainLooper();
                if (!zalreza().session.isRefreshing())
                    controller.pause().stop();
            }
        }
        controller.restart().resume();
        assertFalse(shownViews(shownFragment().getView(), SwipeRefreshLayout.class).get(0).isRefreshing());
        synchronized (server) {
            // The server holds its answers, so the first pull's refresh is still running at the second.
            assertTrue(pullToRefresh());
            // A pull on the next folder, made while the first refresh still runs, turns its
            // indicator off at once.
            tapRow("2024 Season");
            assertFalse(pullToRefresh());
        }
        tapRow("Games");
        tapRow("Scrimmages");
        SearchView search = shownViews(screen(), SearchView.class).get(0);
        // The query 9 keeps only rows with 9 in their name, so Scrimmage 1 goes; the empty query
        // brings all rows back.
        search.setQuery("9", false);
        assertEquals(-1, rowOf("Scrimmage 1"));
        search.setQuery("", false);
        tapRow("Scrimmage 8");
        // Scrimmage 8 has status empty, so it will not open.
        assertTrue(alert().contains("Cannot View Video!"));
        tapRow("Scrimmage 9");
        // A game with a clipping queue offers a popup; its item 1 is the queued clip.
        PopupMenu chooser = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Scrimmage 9 clip", chooser.getMenu().getItem(1).getTitle());
        chooser.getMenu().performIdentifierAction(1, 0);
        chooser.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("Scrimmage 9 clip", title());
        back();

        setOnline(false);
        // Off-line, the folder says so, a pull ends at once, and a game that was fine cannot open.
        assertTrue(texts().contains("Off-Line"));
        assertFalse(pullToRefresh());
        tapRow("Scrimmage 1");
        assertTrue(alert().contains("Cannot View Video!"));
    }

    private List<Spinner> spinners() {
        return shownViews(activity.getToolBar(), Spinner.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void spinnersChooseTheSeasonFolderAndKeepTheChoice() {
        open("Videos");
        waitFor(() -> rowOf("Tigers vs Bears") >= 0);
        // The toolbar holds two spinners, one for the season and one for its folder.
        assertEquals(2, spinners().size());
        assertEquals("2024 Season", spinners().get(0).getSelectedItem());
        assertEquals("Games", spinners().get(1).getSelectedItem());
        // Picking Film loads that folder's games. The choice is kept when Videos is opened again.
        spinners().get(1).setSelection(1);
        run(100);
        waitFor(() -> rowOf("Tigers vs Bears (full game)") >= 0);
        activity.onBackPressed();
        pressRow("Videos");
        waitFor(() -> rowOf("Tigers vs Bears (full game)") >= 0);
        assertEquals("Film", spinners().get(1).getSelectedItem());

        // Highlight seasons hold games, not folders, when the list is cleared at log-out.
        activity.onBackPressed();
        pressRow("Team Highlights");
        waitFor(() -> rowOf("Team Best Plays") >= 0);
        run(100);
        // Log-out goes through the activity's menu item id and ends on the log-in screen.
        shadowOf(activity).clickMenuItem(HomeScreenActivity.LOG_OUT);
        assertEquals("Log In", title());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void fiveSecondButtonsAndTheScrubBarMoveThePosition() {
        open("Schedules", "Fall 2024 Schedule", "Tigers at Lions");
        ready();
        // The side bars show until the user picks the bottom one.
        assertEquals(1, count("+5"));
        assertTrue(texts().contains("\ueac2\0"));
        run(1000);
        int at = scrubber().getProgress();
        press("+5");
        run(200);
        // The +5 button adds 5000 ms, and 200 ms of play follow: at plus 5200, within 150 ms.
        assertEquals(at + 5200, scrubber().getProgress(), 150);
        press("-5");
        run(200);
        // Then minus 5000 and another 200 ms of play: at + 5200 - 5000 + 200 = at + 400.
        assertEquals(at + 400, scrubber().getProgress(), 150);

        scrubTo(8000);
        run(500);
        // The drag to 8000 plus 500 ms of play gives 8500.
        assertEquals(8500, scrubber().getProgress(), 150);

        // The side bars' button switches to the bottom bar, whose button shows another icon. That
        // choice holds when another game is opened.
        press("\ueac2\0");
        run(200);
        assertTrue(texts().contains("\ueac0\0"));
        // Two backs return to the home menu, where browse starts again.
        activity.onBackPressed();
        activity.onBackPressed();
        browse("Schedules", "Fall 2024 Schedule", "Tigers vs Bears");
        ready();
        assertTrue(texts().contains("\ueac0\0"));
    }

    /** A game added to the downloads from its row's action button; a pull on the downloads refreshes its data. */
    @Test
    public void aDownloadedGameSaysWhenItsDataIsRefreshing() {
        open("Videos", "2024 Season", "Games");
        waitFor(() -> rowOf("Tigers vs Bears") >= 0);
        ListView list = shownViews(shownFragment().getView(), ListView.class).get(0);
        // getChildAt takes the index on screen, so the adapter row is offset by the first visible
        // position; row 3 with row 1 first is child 2.
        PlaylistCell cell = (PlaylistCell) list.getChildAt(rowOf("Tigers vs Bears") - list.getFirstVisiblePosition());
        cell.actionBtn.performClick();
        // The row's button opens the fragment's context menu. Its first item is picked through the
        // activity as the system would, then the menu is closed.
        ContextMenu menu = ((ViewFragment) shownFragment()).contextMenu;
        assertEquals("Add To Downloads", menu.getItem(0).getTitle());
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
        activity.onContextMenuClosed(menu);
        // The row's file icon: the whole game is on the device.
        until(() -> rowOf("\uf016\0") >= 0);
        back();
        back();
        back();
        pressRow("Downloads");
        waitFor(() -> rowOf("Tigers vs Bears") >= 0);
        // The row is checked right after the pull, before the refresh's answers are idled through.
        pullToRefresh();
        assertTrue(rowOf("Refreshing Game Data") >= 0);
    }
}
