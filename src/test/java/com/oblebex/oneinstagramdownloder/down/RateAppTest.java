/*
 * Checks the AskUserRateApp prompt. A photo download made when the success count is 2 opens it,
 * and each of its three buttons writes the preferences that decide later prompts. The answer
 * helper drains the main looper around a tap, so the dialog is up before the click and its
 * handlers have run after it.
 */
package com.oblebex.oneinstagramdownloder.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.chat.CrispChatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rating prompt a download at the threshold opens, and what each answer stores. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    @Rule
    public final DownloadPosts posts = new DownloadPosts();

    @Test
    public void downloadAtThresholdAsksInsteadOfCountingAndYesOpensStore() throws Exception {
        // With 2 stored successes, the next success opens the prompt and leaves the count at 2
        // instead of raising it.
        posts.prefs.edit().putInt("numberOfSuccessDownload", 2).commit();
        PhotoDownloaderIONActivity activity = posts.run(PhotoDownloaderIONActivity.class, DownloadPosts.PHOTO_ID);
        assertEquals(2, posts.prefs.getInt("numberOfSuccessDownload", 0));

        // Yes stops future prompts and opens the app's Play Store page.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(posts.prefs.getBoolean("askUserToRateApp", true));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.oblebex.oneinstagramdownloder",
                store.getDataString());
    }

    @Test
    public void noStopsAskingAndLaterAsksAgainAfterFive() {
        SharedPreferences prefs = posts.prefs;
        // The prompt is shown by hand on an unrelated AppCompatActivity, so no download runs in
        // this test.
        AppCompatActivity host = Robolectric.buildActivity(CrispChatActivity.class).setup().get();
        new AskUserRateApp().show(host.getSupportFragmentManager(), "AskUserRateApp");
        // No stops the prompts and starts no activity.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("askUserToRateApp", true));
        assertNull(shadowOf(host).getNextStartedActivity());

        // Later, even with a count of 3 stored, turns prompting back on, zeroes the count and sets
        // 5 downloads before the next prompt.
        prefs.edit().putInt("numberOfSuccessDownload", 3).commit();
        new AskUserRateApp().show(host.getSupportFragmentManager(), "AskUserRateApp");
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("askUserToRateApp", false));
        assertEquals(0, prefs.getInt("numberOfSuccessDownload", -1));
        assertEquals(5, prefs.getInt("numberDownloadToAsk", -1));
    }

    /** Taps a button of the rating prompt that is showing. */
    private static void answer(int button) {
        // Runs the pending fragment transaction so the dialog is showing before its button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(prompt.getContext().getString(R.string.rate_message), shadowOf(prompt).getMessage());
        prompt.getButton(button).performClick();
        // Lets work posted by the click run before the caller checks preferences or started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
