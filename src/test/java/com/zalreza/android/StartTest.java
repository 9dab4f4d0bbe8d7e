package com.zalreza.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void startsToTheLoginScreen() {
        startApp();
        List<String> texts = shownTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Log In"));
        assertTrue(texts.toString(), texts.contains("[User name]"));
        assertTrue(texts.toString(), texts.contains("[Password]"));
    }
}
