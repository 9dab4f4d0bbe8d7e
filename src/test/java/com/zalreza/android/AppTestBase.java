/*
 * Base class for Robolectric tests that drive the real HomeScreenActivity against a stub HTTP
 * server. Before each test a fresh server starts and the app's singleton holders are cleared by
 * reflection. startApp then builds the activity and points the app at the server, and stopApp
 * destroys it and stops the session's background workers through private fields. The helpers act
 * as a user would: they find shown views by text or hint, fill in and press the login form, tap
 * root-list rows and switch connectivity. waitFor pumps the main looper until a condition holds.
 */
package com.zalreza.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.services.DownLoader;
import com.zalreza.android.core.services.Session;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub server and the real activity for each test; the app's singletons are cleared so every test starts
 * afresh.
 */
public abstract class AppTestBase {
    protected ActivityController<HomeScreenActivity> controller;
    protected HomeScreenActivity activity;
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // With both INSTANCE fields null, the next instance() call builds a new object, so no
        // session or graphics state carries over from an earlier test.
        clearHolder("com.zalreza.android.core.ZalreZa$SingletonHolder");
        clearHolder("com.zalreza.android.core.ui.elements.Gfx$SingletonHolder");
    }

    private static void clearHolder(String name) throws Exception {
        // Throws if the class or its INSTANCE field cannot be found, which fails the test setup.
        Field f = Class.forName(name).getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the activity, pointing the app (API and live updates) at the stub server as soon as the app exists. */
    protected HomeScreenActivity startApp() {
        // Only create() runs before the hosts are set. The start() that onCreate posts to the
        // toolbar has not run yet, so the session's first request goes to the stub server.
        controller = Robolectric.buildActivity(HomeScreenActivity.class).create();
        activity = controller.get();
        zalreza().setServerHost(server.host(), false, false, "prod");
        // The live-update client is pointed at the loopback address and the server's pusher port,
        // without encryption.
        zalreza().session.pusher.setServerHost("127.0.0.1", server.pusherPort(), false);
        controller.start().postCreate(null).resume().visible();
        // Idling the main looper runs the posted start(), which either resumes the session or
        // shows the login form.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @After
    public void stopApp() throws Exception {
        // The controller is null when the test never called startApp.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        // What the session started ends with the app's process on a device; in this JVM it would outlive the test:
        // the local file server on its fixed port (the next test's app needs it; the app never stops it), the
        // live-update client reconnecting for ever, the review-stats timer, the request queue's threads.
        Field holder = Class.forName("com.zalreza.android.core.ZalreZa$SingletonHolder").getDeclaredField("INSTANCE");
        holder.setAccessible(true);
        // Skipped when no app was built. Each resource is reached through its private field by
        // name, so renaming one of those fields breaks the teardown.
        if (holder.get(null) != null) {
            Session session = zalreza().session;
            Field fileServer = DownLoader.class.getDeclaredField("server");
            Field queue = Session.class.getDeclaredField("mQueue"), timer = Session.class.getDeclaredField("timer");
            fileServer.setAccessible(true);
            queue.setAccessible(true);
            timer.setAccessible(true);
            ((NanoHTTPD) fileServer.get(session.dloader)).stop();
            session.pusher.disconnect();
            ((RequestQueue) queue.get(session)).stop();
            // The timer field may still be null if it was never started.
            if (timer.get(session) != null)
                ((Timer) timer.get(session)).cancel();
        }
        server.stop();
    }

    protected ZalreZa zalreza() {
        // Called only after startApp, once the activity's onCreate has already called instance
        // with a context.
        return ZalreZa.instance(null);
    }

    /** Types into the login form and presses its button, as a user would, then waits for the answer. */
    protected void logIn(String user, String password) {
        View root = activity.getWindow().getDecorView();
        fieldWithHint(root, "User name").setText(user);
        fieldWithHint(root, "Password").setText(password);
        viewWithText(root, "Log In").performClick();
        // Waits until the progress message has gone and the session is not refreshing. A
        // successful login starts a refresh through sessionReady, so this covers both the login
        // and the refresh that follows.
        waitFor(() -> !shownTexts(root).contains("Logging in...") && !zalreza().session.isRefreshing());
    }

    /** Switches the device's network on or off and tells the app, as the system's broadcast does. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // With no active network, isOnline reads false; a connected Wi-Fi NetworkInfo makes it
        // true.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast reaches the activity's receiver when the looper idles on the next line.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private ListView rootList() {
        // When the root list is visible it is the first shown ListView, because the fragment
        // container is added to the layout after it.
        return shownViews(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    /** Taps the row of the root screen's list (home menu or teams) that shows text. */
    protected void pressRow(String text) {
        ListView list = rootList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view from the adapter to read its texts. The click is then
            // performed with that view and its position, which runs the activity's item listener.
            View row = list.getAdapter().getView(i, null, list);
            if (shownTexts(row).contains(text)) {
                list.performItemClick(row, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of the root screen's list rows, icons left out. */
    protected List<String> rows() {
        ListView list = rootList();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            for (String t : shownTexts(list.getAdapter().getView(i, null, list)))
                if (t.indexOf('\0') < 0)
                    texts.add(t);
        return texts;
    }

    protected Fragment shownFragment() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Takes the last fragment the manager holds as the shown one.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    protected String title() {
        return String.valueOf(activity.getToolBar().getTitle());
    }

    /** Runs the main looper (where Volley delivers) until done() holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is 10,000 ms. Each pass runs pending looper work, then sleeps 10 ms so
        // background threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown views of a type under root, in drawing order. */
    public static <T extends View> List<T> shownViews(View root, Class<T> type) {
        List<T> views = new ArrayList<>();
        collect(root, type, views);
        return views;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> views) {
        // A view that is not VISIBLE ends the walk, so nothing under a GONE or INVISIBLE parent is
        // collected.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (type.isInstance(v))
            views.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), type, views);
        }
    }

    private static String textOf(TextView v) {
        CharSequence t = v.getText();
        // Returns the text when there is any, otherwise the bracketed hint, otherwise an empty
        // string. For example, an empty field with hint "Password" gives "[Password]".
        return t != null && t.length() > 0 ? t.toString() : v.getHint() != null ? "[" + v.getHint() + "]" : "";
    }

    /** The texts of the shown views under root (a hint as "[hint]" where the field is empty). */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView v : shownViews(root, TextView.class))
            if (!textOf(v).isEmpty())
                texts.add(textOf(v));
        return texts;
    }

    /** The first shown view whose text is text. */
    public static TextView viewWithText(View root, String text) {
        for (TextView v : shownViews(root, TextView.class))
            if (textOf(v).equals(text))
                return v;
        throw new AssertionError("nothing shows " + text);
    }

    private static TextView fieldWithHint(View root, String hint) {
        for (TextView v : shownViews(root, TextView.class))
            if (hint.contentEquals(String.valueOf(v.getHint())))
                return v;
        throw new AssertionError("no field " + hint);
    }
}
