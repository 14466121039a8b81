package com.oblebex.oneinstagramdownloder.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.oblebex.oneinstagramdownloder.R;

import java.util.Map;

import timber.log.Timber;

/**
 * The application. It holds the app-wide Volley queue and image loader, the Firebase entry points,
 * and copies the fetched remote config into the app's shared preferences, where the screens read
 * it.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    /**
     * The application context, set in onCreate.
     */
    public static Context appContext;

    /**
     * Set by setUpRemoteConfigFireBase when the remote config targets this version with a message
     * the user has not already seen. MainActivity then opens MessageActivity, which clears it.
     */
    public static boolean showWebView = false;

    /**
     * The last link the user asked to download, as typed. DownloadFragment sets it, and failure
     * reports send it.
     */
    public static String LastUrl = "";

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        appContext = getApplicationContext();

        // Timber keeps its trees in a static list, so a second application instance in the same
        // process (tests) must not plant another tree and double every log line.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        FirebaseApp.initializeApp(this);

        // The defaults answer for every key the remote config has not fetched yet; they are never
        // copied into the preferences, where each screen's own fallback stays in force.
        getFirebaseRemoteConfig().setDefaultsAsync(R.xml.remote_config_defaults);
        setUpRemoteConfigFireBase();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        getRequestQueue();
        if (mImageLoader == null) {
            // A small in-memory cache of decoded thumbnails, counted in bitmaps, not bytes.
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * An empty tag falls back to the class tag, so every request can be cancelled by tag.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public FirebaseRemoteConfig getFirebaseRemoteConfig() {
        if (mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }
        return mFirebaseRemoteConfig;
    }

    public FirebaseDatabase getFirebaseDatabase() {
        if (mFirebaseDatabase == null) {
            mFirebaseDatabase = FirebaseDatabase.getInstance();
        }
        return mFirebaseDatabase;
    }

    public FirebaseAnalytics getmFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    /**
     * Fetches and activates the remote config. On success every value that came from the remote
     * side is copied into the app's shared preferences under its own key: keys starting with "Is"
     * as booleans, every other key as a string. Keys the config does not hold are left alone, so
     * the screens' own fallbacks stay in force. Then showWebView is set from the version target and
     * the one-time message flags. A failed fetch changes nothing.
     */
    public void setUpRemoteConfigFireBase() {
        Timber.d("setUpRemoteConfigFireBase > fetch");
        getFirebaseRemoteConfig().fetchAndActivate()
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean activated) {
                        Timber.d("setUpRemoteConfigFireBase > fetched, activated > " + activated);

                        SharedPreferences preferences = getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : getFirebaseRemoteConfig().getAll().entrySet()) {
                            FirebaseRemoteConfigValue value = entry.getValue();
                            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                                continue;
                            }

                            String key = entry.getKey();
                            try {
                                if (key.startsWith("Is")) {
                                    editor.putBoolean(key, value.asBoolean());
                                } else {
                                    editor.putString(key, value.asString());
                                }
                            } catch (IllegalArgumentException e) {
                                // An "Is" value that does not read as a boolean is skipped, and the
                                // screen's fallback stays in force for it.
                                Timber.d("setUpRemoteConfigFireBase > skip " + key + " > " + e.getMessage());
                            }
                        }
                        // apply() updates the in-memory preferences at once, so the reads below
                        // already see the copied values.
                        editor.apply();

                        boolean isTargetVersion = isTargetAppVersion(
                                getFirebaseRemoteConfig().getDouble("TargetAppVersion"),
                                getFirebaseRemoteConfig().getString("TargetAppVersionCondition"));

                        boolean isSeenOneTimeMessage = preferences.getBoolean("IsMessageForOneTime", false)
                                && preferences.getBoolean("IsUserViewMessageBefore", false);

                        showWebView = isTargetVersion && !isSeenOneTimeMessage;
                        Timber.d("setUpRemoteConfigFireBase > showWebView > " + showWebView);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Timber.d("setUpRemoteConfigFireBase > fetch failed > " + e.getMessage());
                    }
                });
    }

    /**
     * Compares this app's versionCode with the target version using the condition, which is one
     * of "==", "!=", "<", "<=", ">", ">=" (this version on the left). Any other condition, an
     * empty one included, targets no version.
     */
    private boolean isTargetAppVersion(double targetVersion, String condition) {
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen, the app's own package is always installed
            return false;
        }
        Timber.d("isTargetAppVersion > " + versionCode + " " + condition + " " + targetVersion);

        if (condition == null) {
            return false;
        }
        switch (condition.trim()) {
            case "==":
                return versionCode == targetVersion;
            case "!=":
                return versionCode != targetVersion;
            case "<":
                return versionCode < targetVersion;
            case "<=":
                return versionCode <= targetVersion;
            case ">":
                return versionCode > targetVersion;
            case ">=":
                return versionCode >= targetVersion;
            default:
                return false;
        }
    }
}
