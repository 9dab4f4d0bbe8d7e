/*
 * Runs the game screens' extras end to end under Robolectric: stats sheets, review comments,
 * review statistics and telestrations. Each scenario logs in, walks the menu rows down to a game
 * or review, and then works the real fragments. Afterwards it checks what the server's store holds
 * and what the WebView was given. Helpers read the store under the server's lock, tap toolbar
 * action views, answer the latest dialog, and make the WebView callbacks a real page would make.
 * Several scenarios hold the server's lock while the user leaves, so the answer arrives after the
 * screen is gone, and answered() then waits for the request queue to empty. The last test checks
 * the nearest-time lookup on a clip's telestrations directly.
 */
package com.zalreza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalreza.android.app.fragments.PlaysViewFragment;
import com.zalreza.android.app.fragments.ReviewerViewFragment;
import com.zalreza.android.app.fragments.StatsViewFragment;
import com.zalreza.android.core.models.ClipTelestrations;
import com.zalreza.android.core.models.Telestration;
import com.zalreza.android.core.ui.elements.Marker;
import com.zalreza.android.core.ui.elements.ScrubBarControl;
import com.zalreza.android.core.ui.elements.VidButton;
import com.zalreza.android.core.ui.video.FullscreenControls;
import com.zalreza.android.core.ui.video.VideoController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Stats, review comments and telestrations on the game screens, through the real fragments and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class GameExtrasTest extends AppTestBase {

    /** Logs in and taps the rows of path in turn, from the home menu down to a game's plays. */
    private PlaysViewFragment openGame(String user, String password, String... path) {
        startApp();
        logIn(user, password);
        // The first row is on the home menu and goes through pressRow; each later row is searched
        // for in the shown fragment's first ListView.
        pressRow(path[0]);
        for (int p = 1; p < path.length; p++) {
            String text = path[p];
            // Each later folder arrives from the server, so the search is polled until a row with
            // that text exists. Rows are built straight from the adapter, so a row scrolled out of
            // view is still found and clicked.
            waitFor(() -> {
                ListView list = shownViews(shownFragment().getView(), ListView.class).get(0);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    if (shownTexts(row).contains(text)) {
                        // Idling the main looper runs the fragment change the click posts before
                        // the next path entry is looked for.
                        list.performItemClick(row, i, 0);
                        ShadowLooper.idleMainLooper();
                        return true;
                    }
                }
                return false;
            });
        }
        // The last tap may open the game later, so the cast below only holds once a
        // PlaysViewFragment is shown.
        waitFor(() -> shownFragment() instanceof PlaysViewFragment);
        return (PlaysViewFragment) shownFragment();
    }

    /** Taps a toolbar item's action view, as the items of the game menu are reached. */
    private void tapAction(int id) {
        // Visibility is asserted first, since performClick on a hidden item's action view would
        // still run its listener and pass a step the user could not take.
        MenuItem item = activity.getToolBar().getMenu().findItem(id);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        item.getActionView().performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects one key of every object in the store's named array, as strings. The named array
     * must exist in the store. The lock keeps the server from changing the store mid-read.
     */
    private List<String> storedTexts(String list, String key) {
        synchronized (server) {
            List<String> texts = new ArrayList<>();
            JSONArray items = server.store().optJSONArray(list);
            for (int i = 0; i < items.length(); i++)
                texts.add(items.optJSONObject(i).optString(key));
            return texts;
        }
    }

    /**
     * The latest dialog must be an AlertDialog. Idling the looper lets the button's work run
     * before the caller checks its effect.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    // ------------------------------------------------------------------------------------------------------------
    // stats

    /** What the WebView reports once it has rendered the page it was given. */
    private static void pageLoaded(WebView page) {
        // Robolectric renders nothing, so the client the app set on the WebView is called
        // directly. The app's handler for this call is what makes the page visible again.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
    }

    @Test
    public void statsPageIsShownAndASecondSheetIsPicked() {
        openGame("coach", "secret", "Videos", "2024 Season", "Games", "Tigers vs Bears");
        // The stats item is polled until visible before it is tapped, since tapAction fails on a
        // hidden item.
        waitFor(() -> activity.getToolBar().getMenu().findItem(R.id.action_stats).isVisible());
        // The user leaves the app while the first request runs; back in it, the page is asked for again.
        synchronized (server) {
            // With the lock held, the stats request cannot be answered before the activity is
            // paused and stopped. The page must then be asked for again after the restart.
            tapAction(R.id.action_stats);
            controller.pause().stop();
        }
        // The activity comes back through onRestart and onResume with the stats fragment still
        // shown.
        controller.restart().resume();
        assertTrue(shownFragment() instanceof StatsViewFragment);
        View screen = shownFragment().getView();
        WebView page = screen.findViewById(R.id.webView);
        // getLastLoadDataWithBaseURL stays null until the app hands the page's HTML to
        // loadDataWithBaseURL.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Offense</h2><h3>Tigers vs Bears</h3>"));
        // The page is invisible here and visible after pageLoaded, so the app shows the sheet only
        // once the client reports it finished.
        assertEquals(View.INVISIBLE, page.getVisibility());
        pageLoaded(page);
        assertEquals(View.VISIBLE, page.getVisibility());

        Spinner sheets = screen.findViewById(R.id.stats_spinner);
        // Picking the spinner's second entry makes the app fetch and load that sheet, here the
        // Team one.
        sheets.setSelection(1);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Team</h2>"));
        // Finishing this load leaves the page visible, so recalc below is seen to hide it.
        pageLoaded(page);

        MenuItem recalc = activity.getToolBar().getMenu().findItem(R.id.action_recalc);
        assertEquals("Recalc", ((TextView) recalc.getActionView().findViewById(R.id.action_text_id)).getText().toString());
        // Kept by reference, so the wait below ends when a new load object replaces this one.
        Object shownPage = shadowOf(page).getLastLoadDataWithBaseURL();
        tapAction(R.id.action_recalc);
        // Recalc hides the page at once, before the recomputed sheet has come back.
        assertEquals(View.INVISIBLE, page.getVisibility());
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != shownPage);
    }

    // ------------------------------------------------------------------------------------------------------------
    // review comments

    private ReviewerViewFragment openComments() {
        // The comments item shows only after the review's game is open, so it is polled before the
        // tap.
        openGame("coach", "secret", "Reviews", "Week 2 Review");
        waitFor(() -> activity.getToolBar().getMenu().findItem(R.id.action_comments).isVisible());
        tapAction(R.id.action_comments);
        assertTrue(shownFragment() instanceof ReviewerViewFragment);
        return (ReviewerViewFragment) shownFragment();
    }

    /** Long-presses the comment row showing text and picks the context menu's item. */
    private void commentMenu(ListView list, String text, String item) {
        // Only rows laid out as children are searched, unlike openGame, so the comment must be on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shownTexts(row).contains(text)) {
                // The long press opens a context menu as an AlertDialog whose list holds the item
                // titles, matched below by their string value.
                row.performLongClick();
                ShadowLooper.idleMainLooper();
                AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue("a menu opens on " + text, menu != null && menu.isShowing());
                ListView items = menu.getListView();
                for (int k = 0; k < items.getAdapter().getCount(); k++)
                    if (String.valueOf(items.getAdapter().getItem(k)).equals(item)) {
                        // The item is chosen by its position k; no row view is passed.
                        items.performItemClick(null, k, 0);
                        ShadowLooper.idleMainLooper();
                        return;
                    }
                throw new AssertionError("no menu item " + item);
            }
        }
        throw new AssertionError("no comment " + text);
    }

    @Test
    public void aCommentIsSentEditedAndDeleted() throws Exception {
        openComments();
        View screen = shownFragment().getView();
        ListView list = shownViews(screen, ListView.class).get(0);
        // The review comes from the server with two comments.
        waitFor(() -> list.getChildCount() == 2);
        // The server's time is parsed as UTC and formatted in the default zone with the shorter
        // pattern, so the expected text follows the zone the test runs in. In UTC it stays
        // 09-16-24 10:30 AM.
        SimpleDateFormat sent = new SimpleDateFormat("MM-dd-y hh:mm:ss a", Locale.US);
        sent.setTimeZone(TimeZone.getTimeZone("UTC"));
        String when = new SimpleDateFormat("MM-dd-yy hh:mm a").format(sent.parse("09-16-2024 10:30:00 AM"));
        // The first row shows author, time and text, in that order.
        assertEquals(List.of("Casey Coach", when, "Watch the left tackle"), shownTexts(list.getChildAt(0)));

        EditText input = shownViews(screen, EditText.class).get(0);
        input.setText("Nice block");
        viewWithText(screen, "Send").performClick();
        // The field is emptied once the comment has gone, which is the cue to look in the store.
        waitFor(() -> input.getText().length() == 0);
        assertTrue(storedTexts("comments", "text").contains("Nice block"));

        // Edit puts the comment's text back in the field, and the next Send saves the changed
        // text.
        commentMenu(list, "Watch the left tackle", "Edit");
        assertEquals("Watch the left tackle", input.getText().toString());
        input.setText("Watch the left tackle & the end");
        viewWithText(screen, "Send").performClick();
        waitFor(() -> input.getText().length() == 0);
        assertTrue(storedTexts("comments", "text").contains("Watch the left tackle & the end"));
        // The store and the shown row change separately, so the row is waited for too.
        waitFor(() -> shownTexts(list).contains("Watch the left tackle & the end"));

        commentMenu(list, "Watch the left tackle & the end", "Delete");
        // Delete asks for confirmation, and the positive button sends it; the stored id 9501 is
        // then gone.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !storedTexts("comments", "id").contains("9501"));

        // Off-line, the screen says so and drops its input field.
        setOnline(false);
        assertTrue(shownTexts(screen).contains("Off-line"));
        assertTrue(shownViews(screen, EditText.class).isEmpty());

        // The user leaves while a comment is being sent; its answer comes after the screen is gone.
        setOnline(true);
        // The lock is held through Send and back, so the request's answer can only reach the app
        // after the review screen is gone. answered() then waits for that request to end.
        synchronized (server) {
            input.setText("Last word");
            viewWithText(screen, "Send").performClick();
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        answered();
    }

    @Test
    public void reviewStatsReachTheServer() throws Exception {
        openComments();
        // Opening the comments stores one stats record with a view count of 1.
        waitFor(() -> storedTexts("reviewStats", "viewCount").equals(List.of("1")));
        // More than a second is spent on the screen, so the record sent on leaving has a time
        // spent of at least 1. The first record's time spent is 0.
        Thread.sleep(1100);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Leaving adds a second record with a view count of 0.
        waitFor(() -> storedTexts("reviewStats", "viewCount").equals(List.of("1", "0")));
        List<String> spent = storedTexts("reviewStats", "timeSpent");
        assertEquals("0", spent.get(0));
        assertTrue(spent.toString(), Integer.parseInt(spent.get(1)) >= 1);
        // Both records carry the same review and user ids.
        assertEquals(List.of("9001", "9001"), storedTexts("reviewStats", "reviewId"));
        assertEquals(List.of("501", "501"), storedTexts("reviewStats", "userId"));
    }

    // ------------------------------------------------------------------------------------------------------------
    // telestrations

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Walks from the object's class up through its superclasses and reads the first field with
        // that name, private or not. A name no class declares ends in a NullPointerException once
        // the walk passes Object.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
    }

    private static void tap(VidButton button) {
        // The button is pressed through its view's touch events, a down then an up at (0, 0),
        // followed by a looper idle so the press takes effect.
        button.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the player's clock run, with the controls' update tick every 20 ms, until done() holds. */
    private static void playUntil(VideoController video, BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 s of real time and reports where the player stood.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out at " + video.currentPlayPosition());
            // Each round moves the looper clock 20 ms and calls doUpdate by hand.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            ((FullscreenControls) video.controls()).doUpdate();
            // The short real sleep lets the player's own thread keep pace with the clock.
            Thread.sleep(5);
        }
    }

    /** The page's own call into TelestrationView's AppFunction, as the page's buttons make it. */
    private static void pageCalls(WebView page, String method, Object... args) throws ReflectiveOperationException {
        // Takes the object the app registered under the name appFunction and invokes every public
        // method of that name by reflection. args must match the method's parameter types.
        Object appFunction = shadowOf(page).getJavascriptInterface("appFunction");
        for (Method m : appFunction.getClass().getMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(appFunction, args);
            }
        ShadowLooper.idleMainLooper();
    }

    private static String drawing(String doc, String svg) throws Exception {
        // Builds the JSON the page hands to the app: the document under ZwData and its SVG under
        // ZwSVGData.
        return new JSONObject().put("ZwData", doc).put("ZwSVGData", svg).toString();
    }

    /**
     * Gives the scrub bar's marker values in seconds, in view order.
     */
    private static List<Float> markers(View screen) {
        List<Float> times = new ArrayList<>();
        for (Marker m : shownViews(screen, Marker.class))
            times.add(m.value);
        return times;
    }

    /**
     * Returns the stored telestration with that id, or null once none has it, read under the
     * server's lock.
     */
    private JSONObject storedTelestration(long id) {
        synchronized (server) {
            JSONArray all = server.store().optJSONArray("telestrations");
            for (int i = 0; i < all.length(); i++)
                if (all.optJSONObject(i).optLong("id") == id)
                    return all.optJSONObject(i);
            return null;
        }
    }

    @Test
    public void aTelestrationIsCreatedShownAtItsTimeUpdatedAndDeleted() throws Exception {
        PlaysViewFragment game = openGame("coach", "secret", "Videos", "2024 Season", "Games", "Tigers vs Bears");
        // The controller is a private field of the fragment, read through field().
        VideoController video = (VideoController) field(game, "videoController");
        View screen = game.getView();
        ScrubBarControl bar = shownViews(screen, ScrubBarControl.class).get(0);
        WebView page = shownViews(screen, WebView.class).get(0);
        // Before anything is drawn, the first play has one marker, at 2.5 s.
        playUntil(video, () -> video.isPlaying() && video.currentPlayPosition() >= 1);
        assertEquals(List.of(2.5f), markers(screen));

        // Pausing at about 1 s fixes the time the new telestration is made at.
        tap(bar.playPause);
        float at = video.currentPlayPosition();
        waitFor(() -> activity.getToolBar().getMenu().findItem(R.id.action_telestrations).isVisible());
        tapAction(R.id.action_telestrations);
        // Opening the editor calls the page's startEdit through a javascript: URL.
        assertEquals("javascript:startEdit()", shadowOf(page).getLastLoadedUrl());
        String doc = "{\"strokes\":[[0.1,0.2,0.3,0.4]]}", svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M1 2 L3 4\"/></svg>";
        // The page's exit call with this drawing and true makes the app store telestration 100001,
        // and a second marker appears.
        pageCalls(page, "exit", drawing(doc, svg), true);
        waitFor(() -> markers(screen).size() == 2);
        JSONObject made = storedTelestration(100001);
        assertEquals(doc, made.getString("data"));
        assertEquals(svg, made.getString("svgData"));
        // The new telestration is tied to play clip 5001, angle 3, playlist 1001 and creator 501.
        assertEquals("[5001, 3, 1001, 501]", List.of(made.getLong("playclipId"), made.getLong("angleId"),
                made.getLong("playlistId"), made.getLong("creatorUserId")).toString());
        assertEquals(at, made.getDouble("time"), 0.001);
        // The marker at the paused time holds a Telestration with the SVG the page gave.
        Telestration shown = (Telestration) shownViews(screen, Marker.class).get(markers(screen).indexOf(at)).object;
        assertEquals(svg, shown.zwSVGData);
        assertEquals("javascript:endEdit()", shadowOf(page).getLastLoadedUrl());

        // Played on, the video stops by itself at the stored telestration at 2.5 s, and that
        // telestration's document reaches the page through newData.
        tap(bar.playPause);
        playUntil(video, () -> !video.isPlaying());
        assertEquals(2.5f, video.currentPlayPosition(), 0.001);
        assertEquals("javascript:newData('{\\\"strokes\\\":[[0.375,0.5,0.5,0.28,0.625,0.5,0.5,0.72,0.375,0.5]]}')",
                shadowOf(page).getLastLoadedUrl());

        // Reopening the editor at 2.5 s edits stored telestration 8001. saveData stores the new
        // document, and the app answers the page with commitChanges.
        tapAction(R.id.action_telestrations);
        String doc2 = "{\"strokes\":[]}", svg2 = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>";
        pageCalls(page, "saveData", drawing(doc2, svg2));
        waitFor(() -> "javascript:commitChanges()".equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals(doc2, storedTelestration(8001).getString("data"));
        assertEquals(svg2, storedTelestration(8001).getString("svgData"));

        // delete asks for confirmation before anything is sent.
        pageCalls(page, "delete");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> storedTelestration(8001) == null);
        // The server's answer reaches the app after the store changes; the page is then cleared.
        waitFor(() -> "javascript:clear()".equals(shadowOf(page).getLastLoadedUrl()));
        // Leaving the editor with false after the delete leaves only the marker made earlier.
        pageCalls(page, "exit", drawing(doc2, svg2), false);
        assertEquals(List.of(at), markers(screen));

        // The user leaves the game while a save runs; its answer comes after the screen is gone.
        tapAction(R.id.action_telestrations);
        synchronized (server) {
            pageCalls(page, "saveData", drawing(doc, svg));
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        answered();
    }

    /** Waits until the app's requests have had their answers, delivered or dropped. */
    private void answered() throws ReflectiveOperationException {
        // The session's queue keeps a set of its current requests. It is read by reflection, and
        // waitFor polls it until it is empty.
        Set<?> inFlight = (Set<?>) field(field(zalreza().session, "mQueue"), "mCurrentRequests");
        waitFor(inFlight::isEmpty);
    }

    @Test
    public void theScrubBarMarksTheTelestrationsOfThePlayingPlayAndAngle() {
        PlaysViewFragment game = openGame("athlete", "run+fast 12", "Videos", "2024 Season", "Games", "Tigers vs Bears");
        View screen = game.getView();
        ScrubBarControl bar = shownViews(screen, ScrubBarControl.class).get(0);
        waitFor(() -> !markers(screen).isEmpty());
        assertEquals(List.of(2.5f), markers(screen));
        // The other angle has its own telestration at 4 s, and the next play's is at 1 s; each
        // shows alone on the bar.
        tap(bar.switchAngle);
        waitFor(() -> markers(screen).equals(List.of(4.0f)));
        tap(bar.nextClip);
        waitFor(() -> markers(screen).equals(List.of(1.0f)));
    }

    @Test
    public void theNearestTelestrationWithinTheToleranceIsFound() {
        ClipTelestrations clip = new ClipTelestrations("sideline");
        // Six telestrations on one clip, near 10 s. With a tolerance of 0.05, 10.0 lies 0.01 from
        // 9.99 and 0.03 from 10.03, so 9.99 is found.
        float[] times = {9.0f, 9.96f, 9.99f, 10.03f, 10.04f, 12.0f};
        for (int i = 0; i < times.length; i++) {
            Telestration t = new Telestration();
            t.uid = i + 1;
            t.playlistId = 1001;
            t.playclipId = 5001;
            t.time = times[i];
            clip.add(t);
        }
        assertEquals(9.99f, clip.nearestTelestrationFromTime(10.0f, 0.05f).time, 0);
        // 10.015 lies 0.025 from 9.99 and 0.015 from 10.03, so 10.03 wins.
        assertEquals(10.03f, clip.nearestTelestrationFromTime(10.015f, 0.05f).time, 0);
        // 9.95 lies 0.01 from 9.96, nearer than 9.99 or 9.0.
        assertEquals(9.96f, clip.nearestTelestrationFromTime(9.95f, 0.05f).time, 0);
        // With 0.025, 10.05 lies 0.01 from 10.04 and 0.02 from 10.03, so 10.04 wins.
        assertEquals(10.04f, clip.nearestTelestrationFromTime(10.05f, 0.025f).time, 0);
        // From 11.0 the nearest are 10.04 at 0.96 and 12.0 at 1.0, both beyond 0.5, so none is
        // found.
        assertNull(clip.nearestTelestrationFromTime(11.0f, 0.5f));
    }
}
