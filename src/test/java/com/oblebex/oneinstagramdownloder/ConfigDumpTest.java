/*
 * Checks, under Robolectric, that TestActivity writes a dump of the remote config into textView12:
 * one block after setup, whose "key > value" lines match the config values for 35 keys, then one
 * more block after a button1 click and another after a pause and resume.
 */
package com.oblebex.oneinstagramdownloder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.oblebex.oneinstagramdownloder.util.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** TestActivity dumps the remote config, once more on each press and each resume. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDumpTest {

    @Test
    public void dumpShowsTheKeysWithTheConfigValuesOncePerPressAndResume() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        TextView text = activity.findViewById(R.id.textView12);
        // The extra newline makes the last value end in "\n" like every other, so the startsWith
        // check below holds for it too.
        String dump = text.getText() + "\n";
        assertEquals(1, dumps(dump));

        FirebaseRemoteConfig config = AppController.getInstance().getFirebaseRemoteConfig();
        int shown = 0;
        for (String key : config.getAll().keySet()) {
            // The leading "\n" anchors the key at a line start, so a key that ends another key's
            // name is not matched there.
            int at = dump.indexOf("\n" + key + " > ");
            if (at >= 0) {
                shown++;
                // ChoosedMethod and TargetAppVersion are printed as doubles and keys starting with
                // "Is" as booleans; the rest print as strings.
                String value = key.equals("ChoosedMethod") || key.equals("TargetAppVersion") ? String.valueOf(config.getDouble(key))
                        : key.startsWith("Is") ? String.valueOf(config.getBoolean(key)) : config.getString(key);
                // The offset skips the newline, the key and the three characters of " > ": for
                // "ArLater" found at 10 the value starts at 10 + 7 + 4 = 21.
                assertTrue(key, dump.startsWith(value + "\n", at + key.length() + 4));
            }
        }
        // The screen names 35 keys; the config holds 8 more (EnLater, PattrenFullUrl10TV, ...)
        assertEquals(35, shown);

        activity.findViewById(R.id.button1).performClick();
        assertEquals(2, dumps(text.getText().toString()));
        controller.pause().resume();
        assertEquals(3, dumps(text.getText().toString()));
    }

    private static int dumps(String text) {
        // Counts blocks by their "ArLater" line; the limit -1 keeps trailing empty pieces, so n
        // markers always give n + 1 pieces.
        return text.split("\nArLater > ", -1).length - 1;
    }
}
