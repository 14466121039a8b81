/*
 * Feeds remote config JSON to AppController through a file named by the remoteconfig.file system
 * property. It then checks the preferences the fetch writes and the static showWebView flag it
 * sets from the app's version code and the one-time rule. With the flag set, launching
 * MainActivity starts MessageActivity. That screen loads the configured URL or the stored HTML,
 * labels and hides its Yes, No and Later buttons from the preferences by locale, and routes each
 * tap. The static flag, the property and the default locale are reset after each test because they
 * outlive it.
 */
package com.oblebex.oneinstagramdownloder.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.util.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Remote config into the preferences and showWebView; the message screen they drive. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigMessageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so that tearDown can restore the default after the Arabic test changes it.
     */
    private final Locale locale = Locale.getDefault();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The same preferences file the config fetch writes its values into.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty("remoteconfig.file");
        // showWebView is static and would otherwise carry into the next test.
        AppController.showWebView = false;
        Locale.setDefault(locale);
    }

    /** Serves the JSON as the config's source, fetches, and waits until showWebView turns to expected. */
    private void fetch(String json, boolean expected) throws Exception {
        File file = folder.newFile();
        // Single quotes let the tests write JSON inside Java strings; they become double quotes
        // here.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty("remoteconfig.file", file.getPath());
        // Set to the opposite first, so the wait can only pass once the fetch itself has set the
        // flag.
        AppController.showWebView = !expected;
        AppController.getInstance().setUpRemoteConfigFireBase();
        assertTrue(json, Loopback.await(() -> AppController.showWebView == expected));
    }

    private static Button button(MessageActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void fetchedConfigOpensMessageScreenWithItsLabelsAndLinks() throws Exception {
        fetch("{'TargetAppVersion':'1','TargetAppVersionCondition':'==','URL':'https://example.com/msg',"
                + "'EnYes':'Update','IsVisibleLater':'true','IsVisibleNo':'maybe',"
                + "'WebViewUrlYes':'https://example.com/yes','WebViewUrlLater':'https://example.com/later'}", true);
        // IsVisibleLater's "true" is stored as a boolean, while IsVisibleNo's "maybe" is not
        // stored at all. Keys missing from the JSON, such as EnNo, stay absent.
        assertEquals("Update", prefs.getString("EnYes", null));
        assertTrue(prefs.getBoolean("IsVisibleLater", false));
        assertFalse(prefs.contains("IsVisibleNo"));
        assertFalse(prefs.contains("EnNo"));

        Context context = RuntimeEnvironment.getApplication();
        // Started from the launcher intent; with showWebView true, it starts the message screen
        // next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        Intent message = shadowOf(main).getNextStartedActivity();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, message).setup().get();

        WebView web = activity.findViewById(R.id.message_webView);
        assertEquals("https://example.com/msg", shadowOf(web).getLastLoadedUrl());
        // Opening the message records that the user has seen it and clears the flag.
        assertTrue(prefs.getBoolean("IsUserViewMessageBefore", false));
        assertFalse(AppController.showWebView);
        Button yes = button(activity, R.id.message_btn_yes);
        Button no = button(activity, R.id.message_btn_no);
        Button later = button(activity, R.id.message_btn_later);
        assertEquals("Update", yes.getText().toString());
        // No and Later have no configured labels and fall back to these. No stays visible with no
        // IsVisibleNo stored.
        assertEquals("No, thanks", no.getText().toString());
        assertEquals("Later", later.getText().toString());
        assertEquals(View.VISIBLE, later.getVisibility());
        assertEquals(View.VISIBLE, no.getVisibility());

        // Yes and Later open their configured URLs in view intents; No returns to MainActivity and
        // finishes the message screen.
        yes.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://example.com/yes"), next.getData());
        later.performClick();
        assertEquals(Uri.parse("https://example.com/later"), shadowOf(activity).getNextStartedActivity().getData());
        no.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showWebViewFollowsTargetVersionConditionAndOneTimeRule() throws Exception {
        // this app is versionCode 1, on the left of the condition
        fetch("{'TargetAppVersion':'2','TargetAppVersionCondition':'<'}", true);
        // 1 < 2 sets the flag and 1 > 2 clears it. "=>" clears it even though the versions are
        // equal, and a missing condition clears it too.
        fetch("{'TargetAppVersion':'2','TargetAppVersionCondition':'>'}", false);
        fetch("{'TargetAppVersion':'1','TargetAppVersionCondition':'=>'}", false);
        fetch("{'TargetAppVersion':'1'}", false);
        // a one-time message: shown until the user has seen it
        prefs.edit().putBoolean("IsUserViewMessageBefore", false).commit();
        // With the one-time flag on, the message shows only while IsUserViewMessageBefore is
        // false; with it off, the seen mark does not stop it.
        fetch("{'TargetAppVersion':'1','TargetAppVersionCondition':'>=','IsMessageForOneTime':'true'}", true);
        prefs.edit().putBoolean("IsUserViewMessageBefore", true).commit();
        fetch("{'TargetAppVersion':'1','TargetAppVersionCondition':'>=','IsMessageForOneTime':'true'}", false);
        fetch("{'TargetAppVersion':'1','TargetAppVersionCondition':'>=','IsMessageForOneTime':'false'}", true);
    }

    @Test
    public void arabicDeviceGetsArabicLabelsAndStoredHtmlWithHiddenButtons() {
        // An Arabic default locale makes the screen take the Ar labels, so Yes shows ArYes rather
        // than EnYes.
        Locale.setDefault(new Locale("ar"));
        // IsUseUrl false makes the screen load the stored HTML instead of a URL.
        prefs.edit().putBoolean("IsUseUrl", false).putString("HTML", "<p>مرحبا</p>")
                .putString("ArYes", "نعم").putString("EnYes", "Yes").putString("ArLater", "لاحقا")
                .putBoolean("IsVisibleYes", false).putBoolean("IsVisibleNo", false).commit();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();

        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(R.id.message_webView)).getLastLoadDataWithBaseURL();
        assertEquals("<p>مرحبا</p>", data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("نعم", button(activity, R.id.message_btn_yes).getText().toString());
        assertEquals("لاحقا", button(activity, R.id.message_btn_later).getText().toString());
        // Yes and No hide by their false flags. Later is hidden too with IsVisibleLater absent,
        // unlike No, which stayed visible when its flag was absent.
        assertEquals(View.GONE, button(activity, R.id.message_btn_yes).getVisibility());
        assertEquals(View.GONE, button(activity, R.id.message_btn_no).getVisibility());
        assertEquals(View.GONE, button(activity, R.id.message_btn_later).getVisibility());
    }
}
