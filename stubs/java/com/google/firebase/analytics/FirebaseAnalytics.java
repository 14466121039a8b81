/*
 * Stand-in for Firebase Analytics. Analytics is a hosted backend that is not served here, and the
 * served SDK crashes at getInstance under Robolectric. Events are written to the log instead of
 * being uploaded.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;


public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : params;
        StringBuilder text = new StringBuilder();
        for (String key : copy.keySet()) {
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=').append(copy.get(key));
        }
        Log.i(TAG, "Logged event: " + name + " {" + text + "}");
    }
}
