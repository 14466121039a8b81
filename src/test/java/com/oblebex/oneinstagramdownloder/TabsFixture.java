package com.oblebex.oneinstagramdownloder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.oblebex.oneinstagramdownloder.db.dbItemNames;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Test support for the tab tests (History, Photos, Videos, ads). */
public final class TabsFixture {

    private TabsFixture() {
    }

    /** Starts MainActivity past the first-start dialog, with external storage mounted. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        clearFileProviderRoots();
        RuntimeEnvironment.getApplication().getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstTime", false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** FileProvider caches its roots statically, and each test has its own external storage. */
    public static void clearFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Taps the title of tab {@code index} (0 History, 1 Download, 2 Videos, 3 Photos) and returns its page. */
    public static <T extends Fragment> T showTab(MainActivity activity, int index, Class<T> type) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page.getClass() == type) {
                return type.cast(page);
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Lays the list out tall enough for all rows; the row whose text view {@code textId} shows {@code text}, or null. */
    public static View row(ListView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the item with this title in the pop-up menu shown last. */
    public static void clickPopupItem(Activity activity, String title) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> roots = windows.getViews();
        View popup = roots.get(roots.size() - 1);
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        ListView list = (ListView) popup;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose activity takes {@code action} for {@code type}. */
    public static void install(String pkg, String action, String type) throws Exception {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        packages.addIntentFilterForActivity(app, filter);
    }

    /** Inserts a history row through the provider. */
    public static void insertRow(String id, String name, boolean video, boolean ok) {
        ContentValues values = new ContentValues();
        values.put("ItemId", id);
        values.put("ItemName", name);
        values.put("ItemType", video);
        values.put("ItemState", ok);
        RuntimeEnvironment.getApplication().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provider's row with this ItemId, or null. */
    public static ContentValues historyRow(String id) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(dbItemNames.URI_DB_PROVIDER, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                if (id.equals(row.getAsString("ItemId"))) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Writes a file: a small real JPEG for *.jpg names, a few bytes otherwise. */
    public static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        if (file.getName().endsWith(".jpg")) {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            Files.write(file.toPath(), "mp4".getBytes());
        }
        return file;
    }
}
