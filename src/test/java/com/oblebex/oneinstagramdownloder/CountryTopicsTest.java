/*
 * Robolectric tests of MainActivity's country lookup and FCM topic subscription. A loopback
 * HttpServer answers requests for ip-api.com with the status and body each test sets, counting
 * every request in hits. The tests then read the country from the static MainActivity.countryCode
 * and the "AppSharedPrefences" preferences, and the topics from FirebaseMessaging, waiting with
 * Loopback.await because the answer arrives asynchronously.
 */
package com.oblebex.oneinstagramdownloder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.oblebex.oneinstagramdownloder.FCM.RegistrationIntentService;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Country lookup (answered on loopback) and FCM topics, with and without Play services. */
@RunWith(RobolectricTestRunner.class)
public class CountryTopicsTest {

    /** Play services available. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Reporting success lets MainActivity go on to the lookup; the test without this shadow
         * sees the Play services error dialog instead.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Static and volatile because the server's handler reads them on its own thread; each test
     * sets both before anything is requested.
     */
    private static volatile int status;
    private static volatile String body;
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    /**
     * Captured at construction so tearDown can put back the default that a test changes.
     */
    private final Locale locale = Locale.getDefault();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Cleared first so a country left by another test cannot satisfy the awaits below.
        MainActivity.countryCode = "";
        // With showWebView true the launcher start hands off to MessageActivity and never looks up
        // the country.
        AppController.showWebView = false;
        server = Loopback.serve("ip-api.com", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // The length given is the byte count of the UTF-8 body, which the client uses to know
            // where the body ends.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
        Locale.setDefault(locale);
        MainActivity.countryCode = "";
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE);
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    private MainActivity launch() {
        // The package's launch intent gives MainActivity a launcher start, the path that runs the
        // lookup.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void launcherStartLooksUpCountrySavesItAndSubscribesTopics() {
        status = 200;
        body = "{\"status\":\"success\",\"countryCode\":\"EG\"}";
        launch();

        // Five topics: global, the country, the three-letter language of the default locale, then
        // "35" and "1"; the list compares them in the order the set yields.
        assertTrue(Loopback.await(() -> topics().size() == 5));
        assertEquals("EG", MainActivity.countryCode);
        assertEquals("EG", prefs().getString("countryCode", null));
        assertEquals(List.of("/topics/global", "/topics/EG", "/topics/eng", "/topics/35", "/topics/1"),
                new ArrayList<>(topics()));
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void failedStatusAndErrorAnswerFallBackToLocaleCountry() {
        // With Locale.GERMANY the fallback country is "DE" and the language topic "deu".
        Locale.setDefault(Locale.GERMANY);
        // an answer without status "success": the locale's country, saved
        status = 200;
        // Status 200 but no "success" status: the country comes from the locale and is still
        // saved.
        body = "{\"status\":\"fail\",\"countryCode\":\"EG\"}";
        MainActivity activity = launch();
        assertTrue(Loopback.await(() -> "DE".equals(MainActivity.countryCode)));
        assertEquals("DE", prefs().getString("countryCode", null));

        // an error answer: the locale's country, not saved, topics still subscribed
        prefs().edit().putString("countryCode", "XX").commit();
        MainActivity.countryCode = "";
        status = 500;
        body = "{}";
        // Runs the lookup again on the same activity, without a new launch.
        activity.getCountryOfUserThenRegisterInGCM();
        assertTrue(Loopback.await(() -> "DE".equals(MainActivity.countryCode)));
        assertEquals("XX", prefs().getString("countryCode", null));
        assertTrue(topics().containsAll(List.of("/topics/global", "/topics/DE", "/topics/deu")));
    }

    @Test
    public void withoutPlayServicesItsDialogShowsAndNoLookupRuns() {
        status = 200;
        body = "{\"status\":\"success\",\"countryCode\":\"EG\"}";
        launch();

        // the error dialog of GoogleApiAvailability (the how-it-works dialog is no AlertDialog)
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()));
        List<String> queued = new ArrayList<>();
        // The filter records each queued URL and returns false, so it lists the queue without
        // cancelling anything.
        AppController.getInstance().getRequestQueue().cancelAll(request -> queued.add(request.getUrl()) && false);
        assertTrue(queued.toString(), !queued.contains("http://ip-api.com/json"));
        assertEquals("", MainActivity.countryCode);
        // Zero hits shows no request reached the server at all.
        assertEquals(0, hits.get());
        assertTrue(topics().isEmpty());
    }

    @Test
    public void registrationIntentServiceSubscribesTheSameTopics() {
        MainActivity.countryCode = "EG";
        // The country is already set, so the service only subscribes the topics.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(context, RegistrationIntentService.class)).create().startCommand(0, 1);

        assertTrue(Loopback.await(() -> topics().size() == 5));
        assertEquals(List.of("/topics/global", "/topics/EG", "/topics/eng", "/topics/35", "/topics/1"),
                new ArrayList<>(topics()));
    }
}
