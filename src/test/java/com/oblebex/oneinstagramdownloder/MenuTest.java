/*
 * Robolectric tests of MainActivity's options menu. setUp starts the activity with showWebView off
 * and fills a PopupMenu's Menu through onCreateOptionsMenu, and pick fires one item and returns
 * the activity it started. The first test walks all seven items: share, rate, invite, how it
 * works, settings, privacy policy and terms. The second follows the settings item into
 * SettingsActivity, chooses the second download method there, and checks that restarting
 * MainActivity makes its DownloadFragment rebuild the photo intent and clear the isMethodChange
 * flag.
 */
package com.oblebex.oneinstagramdownloder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.oblebex.oneinstagramdownloder.down.DownloadFragment;
import com.oblebex.oneinstagramdownloder.privacy.PrivacyActivity;
import com.oblebex.oneinstagramdownloder.setting.SettingsActivity;
import com.oblebex.oneinstagramdownloder.util.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The options menu's seven items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.oblebex.oneinstagramdownloder";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Menu menu;

    @Before
    public void setUp() {
        AppController.showWebView = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A PopupMenu supplies a real Menu to inflate into without needing an action bar; the null
        // anchor is never used as nothing is shown.
        menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
    }

    /** Picks the item from the inflated menu and returns what it started. */
    private Intent pick(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        // getNextStartedActivity removes the intent it returns, so each pick sees only what its
        // own item started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachMenuItemStartsItsScreenOrDialog() {
        assertEquals(7, menu.size());
        Intent share = pick(R.id.action_share_app);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(STORE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));

        Intent rate = pick(R.id.action_rate_app);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(STORE_LINK), rate.getData());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_invite_app));
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        // The invite item starts a chooser for result with code 7000, wrapping an ACTION_SEND
        // whose text ends with a newline and the store link.
        assertEquals(7000, invite.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, invite.intent.getAction());
        Intent send = invite.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + STORE_LINK));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_how_it_work));
        // The dialog fragment is added in a pending transaction, so it is run before the lookup by
        // tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment how = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DownloaderDialogFragment");
        assertTrue(how.getDialog().isShowing());

        assertEquals(SettingsActivity.class.getName(), target(pick(R.id.action_settings)));

        Intent privacy = pick(R.id.action_privacy_policy);
        assertEquals(PrivacyActivity.class.getName(), target(privacy));
        // The openWeb extra picks the page: 0 for privacy, 1 for terms; -1 as default tells a
        // missing extra apart.
        assertEquals(0, privacy.getIntExtra("openWeb", -1));
        Intent terms = pick(R.id.action_t_c);
        assertEquals(PrivacyActivity.class.getName(), target(terms));
        assertEquals(1, terms.getIntExtra("openWeb", -1));
        // Opening PrivacyActivity with the terms intent confirms that 1 loads the bundled
        // terms.html into its WebView.
        Activity termsScreen = Robolectric.buildActivity(PrivacyActivity.class, terms).setup().get();
        assertEquals("file:///android_asset/terms.html",
                shadowOf((WebView) termsScreen.findViewById(R.id.privacy_webView)).getLastLoadedUrl());
    }

    @Test
    public void chosenMethodIsStoredAndDownloadFragmentRebuildsItsIntentsOnResume() {
        // DownloadFragment is one of the child fragments of the fragment in the container, so the
        // loop searches them for it.
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        DownloadFragment download = null;
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof DownloadFragment) {
                download = (DownloadFragment) page;
            }
        }
        // Read by reflection to compare identity after the restart.
        Intent before = ReflectionHelpers.getField(download, "downloadPhotoIntentActivity");

        Intent settingsIntent = pick(R.id.action_settings);
        // Paused and stopped as if covered by the settings screen, so the restart below drives a
        // fresh onResume.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView list = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .getView().findViewById(android.R.id.list);
        // Clicking the first preference row opens its choice dialog; the looper is idled so the
        // dialog is shown before it is read.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the item at index 1 is what stores 1 under "ChossedMethod" and sets
        // isMethodChange.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = activity.getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("ChossedMethod", -1));
        assertTrue(prefs.getBoolean("isMethodChange", false));

        // On resume the DownloadFragment sees isMethodChange, rebuilds its intents and clears the
        // flag; assertNotSame shows a new Intent object replaced the old one.
        controller.restart().start().resume();
        assertFalse(prefs.getBoolean("isMethodChange", true));
        assertNotSame(before, ReflectionHelpers.getField(download, "downloadPhotoIntentActivity"));
    }
}
