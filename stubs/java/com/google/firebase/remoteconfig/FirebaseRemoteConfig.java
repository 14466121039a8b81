/*
 * Stand-in for Firebase Remote Config. The config server is a hosted backend that is not served
 * here (the served client SDK needs a Firebase project and fetches over the network). Defaults come
 * from the app's XML resource; fetchAndActivate reads the local JSON object file named by the System
 * property "remoteconfig.file" (key -> value) off the main thread, and activated values win over
 * the defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds two maps that are each replaced whole and never edited: defaults from an XML resource and
 * activated values from a local JSON file. Every getter resolves a key through layers, which puts
 * the activated value before the default and falls back to an empty static value, so getBoolean
 * and getDouble move on to the default when the activated text does not parse.
 */
public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String SOURCE_PROPERTY = "remoteconfig.file";

    private static final Executor FETCH_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "remote-config-fetch");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private volatile Map<String, String> defaults = Collections.emptyMap();
    private volatile Map<String, String> activated = Collections.emptyMap();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** One config per FirebaseApp. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Replaces the defaults with the entries of an XML resource in the defaultsMap format. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        try {
            defaults = Collections.unmodifiableMap(
                    readDefaults(app.getApplicationContext().getResources().getXml(xmlResId)));
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults resource " + xmlResId, e);
            return Tasks.forException(e);
        }
    }

    /** Fetches the local source and activates its values; a missing property or file fails the task. */
    public Task<Boolean> fetchAndActivate() {
        // Unlike the library, which gives false when the fetched values were already active, this
        // task gives true on every success, and it reads a local file instead of contacting the
        // config server.
        return Tasks.call(FETCH_EXECUTOR, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Map<String, String> fetched = fetch();
                activated = Collections.unmodifiableMap(fetched);
                Log.d(TAG, "Activated " + fetched.size() + " fetched values");
                return true;
            }
        });
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        TreeSet<String> keys = new TreeSet<>(defaults.keySet());
        keys.addAll(activated.keySet());
        Map<String, FirebaseRemoteConfigValue> all = new TreeMap<>();
        for (String key : keys) {
            all.put(key, layers(key).get(0));
        }
        return all;
    }

    public String getString(String key) {
        List<FirebaseRemoteConfigValue> values = layers(key);
        return values.isEmpty() ? "" : values.get(0).asString();
    }

    public boolean getBoolean(String key) {
        for (FirebaseRemoteConfigValue value : layers(key)) {
            try {
                return value.asBoolean();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, key + ": " + e.getMessage());
            }
        }
        return false;
    }

    public double getDouble(String key) {
        for (FirebaseRemoteConfigValue value : layers(key)) {
            try {
                return value.asDouble();
            } catch (IllegalArgumentException e) {
                Log.w(TAG, key + ": " + e.getMessage());
            }
        }
        return 0;
    }

    /** The activated value, then the default, whichever exist, in that order. */
    private List<FirebaseRemoteConfigValue> layers(String key) {
        List<FirebaseRemoteConfigValue> values = new ArrayList<>(2);
        String remote = activated.get(key);
        if (remote != null) {
            values.add(new FirebaseRemoteConfigValue(remote, VALUE_SOURCE_REMOTE));
        }
        String byDefault = defaults.get(key);
        if (byDefault != null) {
            values.add(new FirebaseRemoteConfigValue(byDefault, VALUE_SOURCE_DEFAULT));
        }
        if (values.isEmpty()) {
            values.add(new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC));
        }
        return values;
    }

    private static Map<String, String> readDefaults(XmlResourceParser parser) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        String key = null;
        String value = null;
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null && value != null) {
                    entries.put(key, value);
                }
            }
        } finally {
            parser.close();
        }
        return entries;
    }

    private static Map<String, String> fetch() throws Exception {
        String name = System.getProperty(SOURCE_PROPERTY);
        if (name == null || name.isEmpty()) {
            throw new FileNotFoundException("System property " + SOURCE_PROPERTY + " names no config file");
        }
        Path file = Paths.get(name);
        if (!Files.isRegularFile(file)) {
            throw new FileNotFoundException("No config file at " + file);
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        Map<String, String> values = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value != JSONObject.NULL) {
                values.put(key, String.valueOf(value));
            }
        }
        return values;
    }
}
