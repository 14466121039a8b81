/*
 * Launches the app the way the launcher would and checks its first screen: the tab pager opens on
 * the Download page, the tab strip shows four titles in order, the how-it-works dialog is showing,
 * and the first-start preferences have been written. The launch intent goes through MainActivity's
 * full setup, then the main looper is idled so posted work, such as showing the dialog, has run
 * before anything is asserted. saveScreen then paints the activity and the dialog into one bitmap
 * and writes it as a PNG that can be looked at outside the test.
 */
package com.oblebex.oneinstagramdownloder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.oblebex.oneinstagramdownloder.util.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The launcher starts MainActivity; the screen it shows is saved as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherStartShowsTabsOnDownloadWithFirstStartDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Confirms that the manifest's application class is the one in use, so whatever it sets up
        // at start has run.
        assertTrue(context instanceof AppController);
        // Uses the package manager's launch intent rather than a bare component intent, so the
        // activity starts through the manifest's launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs posted main-thread work, such as committing the dialog fragment, before any view is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page index 1 is the second title, "Download", in the list checked below.
        assertEquals(1, pager.getCurrentItem());
        List<String> titles = new ArrayList<>();
        // Titles are gathered depth-first from the strip's view tree, so the list follows the
        // left-to-right order of the tabs.
        collectTexts(activity.findViewById(R.id.sliding_tabs), titles);
        assertEquals(List.of("History", "Download", "Videos", "Photos"), titles);
        assertTrue(activity.findViewById(R.id.url_editText).isShown());

        // The dialog is a child of the fragment in R.id.container, so it is looked up through that
        // fragment's child manager and not the activity's.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        DialogFragment howItWorks = (DialogFragment) tabs.getChildFragmentManager()
                .findFragmentByTag("HowAppWorkFragmentDialog");
        assertTrue(howItWorks.getDialog().isShowing());
        SharedPreferences preferences = context.getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE);
        // The defaults of true and -1 make these asserts fail if the keys were never written;
        // false here means the first start has been recorded.
        assertFalse(preferences.getBoolean("isFirstTime", true));
        assertEquals(0, preferences.getInt("numberOfSuccessDownload", -1));
        assertEquals(3, preferences.getInt("numberDownloadToAsk", -1));

        // The dialog lives in its own window, so it is passed separately to be drawn over the
        // activity's decor.
        saveScreen(activity.getWindow().getDecorView(), howItWorks.getDialog(), new File("target/start.png"));
    }

    /**
     * Pre-order walk: views that are neither a TextView nor a ViewGroup add nothing.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity and, centred over it, the dialog, as a person would see them. */
    static void saveScreen(View decor, Dialog dialog, File png) throws Exception {
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // Sizes the dialog against the screen: exactly 90% of its width and at most its full
            // height, so a 480-pixel-wide screen gives a 432-pixel-wide dialog.
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            // Centres the dialog: with a 480-pixel screen and a 432-pixel dialog the x shift is
            // 24; the y shift halves the leftover height the same way.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // Creates the target folder if it is absent; the result is ignored because the folder may
        // already exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
