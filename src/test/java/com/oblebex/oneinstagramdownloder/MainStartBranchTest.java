/*
 * Checks that when AppController.showWebView is true, a launcher start of MainActivity starts
 * MessageActivity and finishes, without adding a fragment to R.id.container. The flag is reset
 * after the test so other tests get the normal start.
 */
package com.oblebex.oneinstagramdownloder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.oblebex.oneinstagramdownloder.message.MessageActivity;
import com.oblebex.oneinstagramdownloder.util.AppController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The showWebView branch of the launcher start: hands off to MessageActivity and finishes. */
@RunWith(RobolectricTestRunner.class)
public class MainStartBranchTest {

    @After
    public void reset() {
        // Runs whether or not the test passed, so the static flag never leaks into later tests.
        AppController.showWebView = false;
    }

    @Test
    public void launcherStartWithShowWebViewOpensMessageAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        AppController.showWebView = true;
        // The package's launch intent gives a launcher start, the path that checks the flag.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // An empty container shows the activity returned before adding its main fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
