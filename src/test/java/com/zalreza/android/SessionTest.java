package com.zalreza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.fragments.AccountViewFragment;
import com.zalreza.android.app.fragments.PlaylistViewFragment;
import com.zalreza.android.core.services.Session;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Log in, resume, team choice, refresh, home menu, account and log out, through the real activity. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestBase {
    private static final List<String> HOME_MENU = Arrays.asList(
            "Videos", "Schedules", "Reviews", "Team Highlights", "My Highlights", "Downloads", "Account");

    private Session session() {
        return zalreza().session;
    }

    private List<String> screen() {
        return shownTexts(activity.getWindow().getDecorView());
    }

    @Test
    public void logInShowsTheHomeMenuAndAWrongPasswordIsRefused() {
        startApp();
        logIn("coach", "wrong");
        assertTrue(screen().toString(), screen().contains("Check username/password and try again."));
        assertEquals("Log In", title());

        logIn("coach", "secret");
        assertEquals(HOME_MENU, rows());
        assertEquals("Home", title());

        // A user whose record has neither a type nor a role logs in too, with a '+' in the password.
        shadowOf(activity).clickMenuItem(HomeScreenActivity.LOG_OUT);
        synchronized (server) {
            server.store().optJSONArray("users").optJSONObject(1).remove("type");
            server.store().optJSONArray("users").optJSONObject(1).remove("role");
        }
        logIn("athlete", "run+fast 12");
        assertEquals(HOME_MENU, rows());
    }

    @Test
    public void aSavedSessionResumesAtStart() throws Exception {
        startApp();
        logIn("coach", "secret");
        waitFor(() -> session().isRefreshed());
        stopApp();
        startServer();

        startApp();
        waitFor(() -> session().isValid());
        assertEquals(501, session().user.uid);
        assertEquals(HOME_MENU, rows());
    }

    @Test
    public void offLineLoginUsesTheLoginCache() {
        startApp();
        logIn("coach", "secret");
        shadowOf(activity).clickMenuItem(HomeScreenActivity.LOG_OUT);
        setOnline(false);

        logIn("coach", "nope");
        assertFalse(session().isValid());
        logIn("coach", "secret");
        assertEquals(501, session().user.uid);
        assertEquals(HOME_MENU, rows());
    }

    @Test
    public void anAccountChoosesItsTeamOnLineAndOffLine() throws Exception {
        startApp();
        logIn("account", "club2024");
        assertEquals(Arrays.asList("Tigers", "Football", "admin", "Tiger Cubs", "Football", "admin"), rows());

        pressRow("Tigers");
        waitFor(() -> title().equals("Home - Tigers"));
        assertEquals(601, session().user.uid);
        pressRow("Team");
        pressRow("Tiger Cubs");
        waitFor(() -> title().equals("Home - Tiger Cubs"));

        setOnline(false);
        pressRow("Team");
        pressRow("Tigers");
        assertEquals("Home - Tigers", title());
        assertEquals(601, session().user.uid);

        // Without the remembered team's data an off-line login falls back to the account.
        shadowOf(activity).clickMenuItem(HomeScreenActivity.LOG_OUT);
        FileUtils.deleteDirectory(new File(zalreza().usersCacheFolder(), "va-601"));
        logIn("account", "club2024");
        assertEquals("Choose Team", title());
    }

    @Test
    public void aFailedTeamSwitchSaysSo() {
        startApp();
        logIn("account", "club2024");
        server.stop();
        pressRow("Tigers");
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertEquals("Choose Team", title());
    }

    @Test
    public void refreshLoadsTheTagData() {
        startApp();
        logIn("coach", "secret");
        waitFor(() -> session().isRefreshed());
        assertEquals(6, session().tagAttributes.count());
        assertEquals(3, session().tagAttributesForReviews.count());
        assertTrue(session().tagResources.tagResourceForUID(401) != null);
    }

    @Test
    public void eachHomeMenuEntryOpensItsScreen() {
        startApp();
        logIn("coach", "secret");
        for (String entry : HOME_MENU.subList(0, 6)) {
            pressRow(entry);
            assertTrue(entry, shownFragment() instanceof PlaylistViewFragment);
            assertTrue(title(), title().startsWith(entry));
            activity.onBackPressed();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertEquals("Home", title());
        }
    }

    @Test
    public void theAccountScreenShowsTheUserAndFollowsTheNetwork() {
        startApp();
        logIn("coach", "secret");
        pressRow("Account");
        assertTrue(shownFragment() instanceof AccountViewFragment);
        assertTrue(screen().toString(), screen().containsAll(Arrays.asList("Casey Coach", "Football", "V 1.7.0 (90)")));
        assertTrue(screen().toString(), screen().contains("Online"));
        setOnline(false);
        assertTrue(screen().toString(), screen().contains("Offline"));
    }

    @Test
    public void logOutReachesTheServer() throws Exception {
        startApp();
        logIn("coach", "secret");
        shadowOf(activity).clickMenuItem(HomeScreenActivity.LOG_OUT);
        waitFor(() -> {
            synchronized (server) {
                return server.store().optJSONArray("logouts").length() > 0;
            }
        });
        synchronized (server) {
            assertEquals(501, ((JSONArray) server.store().get("logouts")).getLong(0));
        }
        assertEquals("Log In", title());
        assertFalse(session().isValid());
    }
}
