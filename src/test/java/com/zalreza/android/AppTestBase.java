package com.zalreza.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.ui.elements.Gfx;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the real activity for each test; the app's singletons are cleared so every test starts afresh. */
public abstract class AppTestBase {
    protected ActivityController<HomeScreenActivity> controller;
    protected HomeScreenActivity activity;

    @Before
    public void clearSingletons() throws Exception {
        clearHolder("com.zalreza.android.core.ZalreZa$SingletonHolder");
        clearHolder("com.zalreza.android.core.ui.elements.Gfx$SingletonHolder");
    }

    private static void clearHolder(String name) throws Exception {
        Field f = Class.forName(name).getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    protected HomeScreenActivity startApp() {
        controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @After
    public void stopApp() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected ZalreZa zalreza() {
        return ZalreZa.instance(null);
    }

    /** Types into the login form and presses its button, as a user would, then waits for the answer. */
    protected void logIn(String user, String password) {
        View root = activity.getWindow().getDecorView();
        ((TextView) viewWithText(root, "[User name]")).setText(user);
        ((TextView) viewWithText(root, "[Password]")).setText(password);
        viewWithText(root, "Log In").performClick();
        waitFor(() -> !shownTexts(root).contains("Logging in..."));
    }

    /** Runs the main looper (where Volley delivers) until done() holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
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

    /** The first shown view whose text (or "[hint]") is text. */
    public static View viewWithText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && shownTexts(v).contains(text))
            return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = viewWithText(g.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The texts of the shown views under root, in drawing order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            if (t != null && t.length() > 0)
                texts.add(t.toString());
            else if (h != null && h.length() > 0)
                texts.add("[" + h + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), texts);
        }
    }
}
