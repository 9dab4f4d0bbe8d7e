/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Analytics are not sent anywhere here: the screen name is written to the log. */
public class FirebaseAnalytics {
    private FirebaseAnalytics() { }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i("FirebaseAnalytics", "screen: " + screenName);
    }
}
