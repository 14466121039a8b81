package com.oblebex.oneinstagramdownloder.down;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.TabsFixture;
import com.oblebex.oneinstagramdownloder.db.dbItemNames;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import postserver.PostServer;

/**
 * Test support for the download jobs, as a rule: a photo post and a video post served on loopback,
 * the downloaders pointed at them, a cleared database stand-in, storage mounted and granted, and a
 * user past the how-it-works dialog.
 */
final class DownloadPosts extends ExternalResource {

    static final String PHOTO_ID = "PhotoPost01";
    static final String VIDEO_ID = "VideoPost01";
    static final String JPG = "\u00ff\u00d8\u00ff\u00d9jpg";
    static final String MP4 = "\u0000\u0000\u0000\u0008ftypmp4";

    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE);
    private final TemporaryFolder folder = new TemporaryFolder();
    private PostServer server;
    private HttpServer broken;

    @Override
    protected void before() throws IOException {
        folder.create();
        write(PHOTO_ID + "/a.jpg", JPG);
        write(PHOTO_ID + "/caption.txt", "Sunset");
        write(VIDEO_ID + "/b.mp4", MP4);
        server = new PostServer(folder.getRoot());
        server.start();
        Loopback.route("instagram.com", server.getPort()); // the downloaders' thumbnails
        pointAt(server.getBaseUrl());
        FirebaseDatabase.getInstance().getReference("").setValue(null);
        AppController.showWebView = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs.edit().putBoolean("isFirstTime", false).commit();
    }

    @Override
    protected void after() {
        server.stop();
        if (broken != null) {
            broken.stop(0);
        }
        folder.delete();
    }

    void write(String path, String bytes) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A loopback address where nothing listens. */
    static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Points the downloaders at a base URL. */
    void pointAt(String base) {
        prefs.edit().putString("UrlStringStart", base + "/p/").commit();
    }

    /** The base URL of a server whose pages link a photo and a video at an address where nothing listens. */
    String brokenMedia() throws IOException {
        String media = deadUrl() + "/media/x";
        return pages("<meta property=\"og:image\" content=\"" + media + ".jpg\" />\n<meta property=\"og:video\" content=\""
                + media + ".mp4\" />\n");
    }

    /** The base URL of a server that answers every post page with this html. */
    String pages(String html) throws IOException {
        byte[] page = html.getBytes(StandardCharsets.UTF_8);
        broken = Loopback.serve("broken.example", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        return "http://127.0.0.1:" + broken.getAddress().getPort();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static DownloadFragment tab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments()) {
            if (fragment instanceof DownloadFragment) {
                return (DownloadFragment) fragment;
            }
        }
        return null;
    }

    /** Types the link on the Download tab, taps the button and returns the intent it started. */
    static Intent tap(MainActivity main, String link, int button) {
        ((EditText) main.findViewById(R.id.url_editText)).setText(link);
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts a downloader for the post id and waits for its success or fail header. */
    <T extends Activity> T run(Class<T> type, String id) {
        String extra = type == PhotoDownloaderIONActivity.class ? "uniquePhotoUrl" : "uniqueVideoUrl";
        return run(type, new Intent(app, type).putExtra(extra, id));
    }

    static <T extends Activity> T run(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Loopback.await(() -> shown(activity, R.id.sucess_header) || shown(activity, R.id.fail_header));
        return activity;
    }

    /** Registers a viewer for the type, taps Open on the success header and returns the intent it started. */
    static Intent open(Activity activity, String type) throws Exception {
        TabsFixture.clearFileProviderRoots();
        TabsFixture.install("viewer.app", Intent.ACTION_VIEW, type);
        activity.findViewById(R.id.sucess_header_play_btn).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** History rows as "ItemId ItemType ItemState". */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(dbItemNames.URI_DB_PROVIDER, null, null, null, null)) { // _id, ItemId, ItemName, ItemType, ItemState
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(1) + " " + cursor.getString(3) + " " + cursor.getString(4));
            }
        }
        return rows;
    }

    /** One field of every entry stored under a database path, in order. */
    @SuppressWarnings("unchecked")
    static List<Object> stored(String path, String field) {
        List<Object> values = new ArrayList<>();
        Object node = FirebaseDatabase.getInstance().getReference(path).getValue();
        for (Object entry : node == null ? List.of() : ((Map<String, Object>) node).values()) {
            values.add(((Map<String, Object>) entry).get(field));
        }
        return values;
    }

    /** The bytes of every file in the download folder, as ISO-8859-1 text. */
    static List<String> downloads() throws IOException {
        List<String> files = new ArrayList<>();
        for (File file : DownloadFragment.appVideoDir.listFiles()) {
            files.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        }
        return files;
    }
}
