/*
 * Stand-in for Fabric Crashlytics. Crash reporting is a hosted backend and the Fabric SDK is not
 * served here. Keys are kept in memory; non-fatal exceptions are written to the log with them.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Map<String, String> keys = new LinkedHashMap<>();

    private Crashlytics() {
    }

    public static void setString(String key, String value) {
        if (key == null) {
            Log.w(TAG, "Ignored a value without key: " + value);
            return;
        }
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "Ignored a null exception");
            return;
        }
        String snapshot;
        synchronized (keys) {
            snapshot = keys.toString();
        }
        Log.e(TAG, "Non-fatal exception, keys " + snapshot, throwable);
    }
}
