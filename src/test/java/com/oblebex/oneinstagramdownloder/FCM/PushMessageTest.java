/*
 * Robolectric tests of MyFirebaseMessagingService. Each push is built as a MESSAGING_EVENT intent
 * aimed at the service, with the push data as extras; the service is started and the notifications
 * then held by the NotificationManager are checked for title, text and the intent a tap would
 * send. Covered are the photo, update, newApp and updateGTM types, pushes lacking a type or a url,
 * and an Arabic default locale.
 */
package com.oblebex.oneinstagramdownloder.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.util.AppController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** A push, delivered as Android delivers it, per message type. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Captured at construction so tearDown can restore the default after the Arabic test.
     */
    private final Locale locale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // Cleared so later tests do not read the temporary config file.
        System.clearProperty("remoteconfig.file");
    }

    /** Delivers a push with the given data (key, value, ...) and returns the notifications then showing. */
    private List<Notification> push(String... data) {
        // Cancelling first leaves only this push's notifications in the returned list.
        manager.cancelAll();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, MyFirebaseMessagingService.class);
        // Data comes as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent opened(Notification notification) {
        // The intent saved in the notification's PendingIntent is what a tap would send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void photoPushNotifiesAndOpensMainActivity() {
        // Messages are URL-encoded; the assertion below shows "+" decoded to a space and "%21" to
        // "!".
        List<Notification> shown = push("from", "/topics/global", "type", "photo",
                "enMessage", "New+photos%21", "arMessage", "%D8%B5%D9%88%D8%B1");
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // The title is the fixed app name, not taken from the message.
        assertEquals("Post Downloader", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New photos!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), opened(notification).getComponent().getClassName());
    }

    @Test
    public void updateAndNewAppOpenTheirLinksAndOthersShowNothing() {
        Notification update = push("type", "update", "enMessage", "Update", "arMessage", "x").get(0);
        // An update push opens the app's store page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened(update).getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.oblebex.oneinstagramdownloder"),
                opened(update).getData());

        Notification newApp = push("type", "newApp", "enMessage", "Try", "arMessage", "x",
                "url", "https://example.com/app").get(0);
        assertEquals(Uri.parse("https://example.com/app"), opened(newApp).getData());
        assertEquals("Try", newApp.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // No notification for a push without a type, nor for a newApp push without a url.
        assertTrue(push("enMessage", "no type").isEmpty());
        assertTrue(push("type", "newApp", "enMessage", "Try", "arMessage", "x").isEmpty());
    }

    @Test
    public void arabicDeviceGetsTheArabicText() {
        // With an Arabic default locale the decoded arMessage is shown instead of enMessage.
        Locale.setDefault(new Locale("ar", "EG"));
        Notification notification = push("type", "photo", "enMessage", "Hi", "arMessage", "%D9%85%D8%B1%D8%AD%D8%A8%D8%A7").get(0);
        assertEquals("مرحبا", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void updateGtmPushFetchesTheRemoteConfigAgain() throws Exception {
        File config = folder.newFile();
        Files.write(config.toPath(), "{\"EnYes\":\"From push\"}".getBytes("UTF-8"));
        // The system property points the config fetch at the temporary JSON file written above.
        System.setProperty("remoteconfig.file", config.getPath());

        // An updateGTM push shows nothing; its effect is the EnYes value reaching the preferences
        // once the fetch completes.
        assertTrue(push("type", "updateGTM").isEmpty());
        assertTrue(Loopback.await(() -> "From push".equals(context.getSharedPreferences("AppSharedPrefences",
                Context.MODE_PRIVATE).getString("EnYes", null))));
        // Set back to false for the tests that run afterwards, whatever the fetched config left
        // there.
        AppController.showWebView = false;
    }
}
