/*
 * Checks that changes made by another client of the stub server reach the screen already open:
 * comments in an open review, playlist renames and additions in an open folder, including after
 * going offline and after logging out and in. Each test drives the app through the shown list's
 * rows, waits until the stub reports the matching private channel as subscribed, then changes data
 * through `call` or `server.put` and polls the list texts until the change shows. The helpers read
 * rows by asking the adapter for fresh views, so a row counts even if the list has not laid it
 * out.
 */
package com.zalreza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.fragments.ReviewerViewFragment;
import com.zalreza.android.core.models.PlaylistFolder;
import com.zalreza.android.core.models.PlaylistGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Changes reach the open screens through the stub's live-update channels, with no reload. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest extends AppTestBase {

    /** Logs in and lets the session's refresh end, so that none of its requests outlives the test. */
    private void logInCoach() {
        logIn("coach", "secret");
        waitFor(() -> zalreza().session.isRefreshed());
    }

    private ListView list() {
        return shownViews(shownFragment().getView(), ListView.class).get(0);
    }

    /** The texts of the shown screen's list rows. */
    private List<String> listTexts() {
        ListView list = list();
        List<String> texts = new ArrayList<>();
        // Builds each row with a null convertView rather than reading the list's children, so rows
        // outside the laid-out area are still counted.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.addAll(shownTexts(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    private int rowOf(String text) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (shownTexts(list.getAdapter().getView(i, null, list)).contains(text))
                return i;
        // Failing with the current row texts shows what the list held when the lookup missed.
        throw new AssertionError("no row " + text + " in " + listTexts());
    }

    /** Taps the row of the shown screen's list that shows text, once it shows. */
    private void press(String text) {
        waitForRow(text, true);
        int row = rowOf(text);
        // The id argument is 0; idling the main looper then runs the work the click posts, such as
        // showing the next screen.
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, 0);
        ShadowLooper.idleMainLooper();
    }

    private void waitForRow(String text, boolean shown) {
        waitFor(() -> listTexts().contains(text) == shown);
    }

    /** An API call of another client of the stub server, as the app makes it; returns the answer's data. */
    private JSONObject call(String method, String data, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host() + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // URLEncoder writes spaces as "+"; replacing them with "%20" keeps a literal plus in
            // the data (encoded as "%2B") distinct from a space.
            out.write(("method=" + method + "&data=" + URLEncoder.encode(data, "UTF-8").replace("+", "%20")
                    + ((token != null) ? "&token=" + token : "")).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // An answer without success fails the test at once, with the whole answer as the message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /** Opens review "Week 2 Review" (9001) from the Reviews section, as the video screen's Comments item does. */
    private void openReview() {
        pressRow("Reviews");
        waitForRow("Week 2 Review", true);
        PlaylistGame game = (PlaylistGame) list().getAdapter().getItem(rowOf("Week 2 Review"));
        activity.pushFragment(new ReviewerViewFragment(zalreza(), activity, game));
        ShadowLooper.idleMainLooper();
        waitForRow("Watch the left tackle", true);
        // Waiting for the subscription ensures the comments the test makes next are sent after the
        // app listens on the review's channel.
        waitFor(() -> server.subscribed("private-501-comments-9001"));
    }

    @Test
    public void commentsSentAddedEditedAndDeletedShowInTheOpenReview() throws Exception {
        startApp();
        logInCoach();
        openReview();

        View screen = shownFragment().getView();
        shownViews(screen, EditText.class).get(0).setText("Run it again");
        viewWithText(screen, "Send").performClick();
        waitForRow("Run it again", true);

        // A second user logs in directly against the stub, so its comments arrive as changes from
        // another client.
        String token = call("user.account.authenticate", "{\"username\":\"athlete\",\"password\":\"run+fast 12\"}", null).getString("token");
        long id = call("user.comment.create", "{\"reviewId\":9001,\"text\":\"On+my+way\"}", token).getLong("id");
        waitForRow("On my way", true);
        call("user.comment.update", "{\"id\":" + id + ",\"text\":\"On+my+way+now\"}", token);
        waitForRow("On my way now", true);
        // An edit replaces the row's text rather than adding a row.
        assertFalse(listTexts().contains("On my way"));
        call("user.comment.delete", "{\"id\":" + id + "}", token);
        waitForRow("On my way now", false);
        // Deleting the other user's comment leaves the comment this app sent.
        assertTrue(listTexts().contains("Run it again"));
    }

    /** A copy of game 1001 "Tigers vs Bears" (season 2024, folder "game") as the store holds it, renamed. */
    private JSONObject game1001(String name) throws Exception {
        // The store is shared with the server's thread; reparsing its string gives a separate
        // copy, so renaming it leaves the stored game unchanged until `put`.
        synchronized (server) {
            return new JSONObject(server.store().getJSONArray("playlists").getJSONObject(0).toString()).put("name", name);
        }
    }

    /** Opens the games of season 2024 from Videos. */
    private void openVideos() {
        pressRow("Videos");
        press("2024 Season");
        press("Games");
        waitForRow("Tigers vs Bears", true);
        waitFor(() -> server.subscribed("private-501-season-2024-game"));
    }

    @Test
    public void playlistChangesRedrawTheOpenFolderAlsoAfterBeingOffLine() throws Exception {
        startApp();
        logInCoach();
        openVideos();
        server.put("playlists", game1001("Tigers vs Grizzlies"));
        waitForRow("Tigers vs Grizzlies", true);

        // Going offline drops the channel; the test waits for the stub to see the unsubscribe and
        // then the fresh subscribe, so the next change can only arrive through the restored
        // channel.
        setOnline(false);
        waitFor(() -> !server.subscribed("private-501-season-2024-game"));
        setOnline(true);
        waitFor(() -> server.subscribed("private-501-season-2024-game"));
        // With the new id 1010 the stub holds a second game, so the folder gains a row while the
        // earlier rename stays.
        server.put("playlists", game1001("Tigers vs Pumas").put("id", 1010));
        waitForRow("Tigers vs Pumas", true);
        assertTrue(listTexts().contains("Tigers vs Grizzlies"));
    }

    @Test
    public void anItemWithAHexIdIsUpdatedAndOneWithABadIdIsSkipped() throws Exception {
        PlaylistFolder folder = new PlaylistFolder();
        // org.json accepts unquoted keys and single quotes here; the child's id is the hex string
        // '3f2'.
        folder.readData(new JSONObject("{id: 1, name: 'Games', children: [{id: '3f2', name: 'Tigers vs Pumas', leaf: true,"
                + " applicationContext: 'playBasedPlayclip'}]}"));
        folder.itemUpdateEvent(new JSONObject("{id: '3f2', name: 'Tigers vs Lions', applicationContext: 'playBasedPlayclip'}"));
        assertEquals("Tigers vs Lions", folder.children.get(0).title);
        // An add event whose id is null is dropped, so the folder keeps its one child.
        folder.itemAddEvent(new JSONObject("{id: null, name: 'Tigers vs Owls', leaf: true, applicationContext: 'playBasedPlayclip'}"));
        assertEquals(1, folder.children.size());
    }

    @Test
    public void afterLoggingOutAndInTheEventsArriveAgain() throws Exception {
        startApp();
        logInCoach();
        openVideos();
        shadowOf(activity).clickMenuItem(HomeScreenActivity.LOG_OUT);
        // Waiting for the unsubscribe proves the logout released the channel, so the second login
        // must subscribe anew.
        waitFor(() -> !server.subscribed("private-501-season-2024-game"));

        logInCoach();
        openVideos();
        server.put("playlists", game1001("Tigers vs Grizzlies"));
        waitForRow("Tigers vs Grizzlies", true);
    }
}
