/*
 * These tests check ReportDialog against a local HttpServer. Its handler records each request as
 * method, path and body in posted, then answers with the current reply and status, which the tests
 * change partway through to produce failed answers. The first test reaches the dialog from a
 * download that fails. The second opens the dialog directly and walks through an empty name, an
 * answer that reports failure, and a server error. fill() drives whichever report dialog is
 * showing.
 */
package com.oblebex.oneinstagramdownloder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.chat.CrispChatActivity;
import com.oblebex.oneinstagramdownloder.down.PhotoDownloaderIONActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The report form a failed download offers, posted as JSON to the report endpoint on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReportDialogTest {

    /**
     * The server thread appends while the test thread reads, hence a thread-safe list.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * Written by the test and read by the server thread, so volatile makes a change take effect on
     * the next request.
     */
    private volatile String reply = "{\"success\":true}";
    private volatile int status = 200;
    private HttpServer reports;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        reports = Loopback.serve("reports.example", exchange -> {
            // The body goes last so that splitting on the first two spaces keeps JSON with spaces
            // in it whole.
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte length of the UTF-8 body, not the string's character
            // count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        reports.stop(0);
    }

    @Test
    public void reportFromFailedDownloadPostsJsonAndClosesWithThanks() throws Exception {
        // Marks storage as mounted so the activity goes ahead with the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The page request goes to this same server, so it is recorded in posted too; that is why
        // the report is read from the last entry.
        app.getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE).edit() // a page without og:image
                .putString("UrlStringStart", "http://127.0.0.1:" + reports.getAddress().getPort() + "/p/")
                .putString("fullUrl", "https://www.instagram.com/p/Gone1234567/").commit();
        Activity activity = Robolectric.buildActivity(PhotoDownloaderIONActivity.class,
                new Intent(app, PhotoDownloaderIONActivity.class).putExtra("uniquePhotoUrl", "Gone1234567")).setup().get();
        // The failure header only appears after the asynchronous page fetch fails, so the test
        // waits for it.
        assertTrue(Loopback.await(() -> activity.findViewById(R.id.fail_header).getVisibility() == View.VISIBLE));

        activity.findViewById(R.id.fail_header_report_btn).performClick();
        Dialog dialog = fill("Sam", "No photo");
        // The dialog only closes after a successful answer, so its closing shows the post went
        // through.
        assertTrue(Loopback.await(() -> !dialog.isShowing()));
        assertEquals(app.getString(R.string.report_send_success), ShadowToast.getTextOfLatestToast());

        String[] request = posted.get(posted.size() - 1).split(" ", 3);
        assertEquals("POST /report", request[0] + " " + request[1]);
        JSONObject json = new JSONObject(request[2]);
        assertEquals("Sam", json.getString("name"));
        assertEquals("No photo", json.getString("problemDescrption"));
        assertEquals("https://www.instagram.com/p/Gone1234567/", json.getString("fullUrl"));
        // The error text set by the failed download is sent along with what the user typed.
        assertEquals("(ION) catch error out from downloadPhotoFile", json.getString("errorMessage"));
    }

    @Test
    public void emptyNameToastsAndFailedAnswersKeepDialogWithRetryToast() {
        // Opened directly on an unrelated activity, with a given error text, so no download has to
        // fail first.
        ReportDialog.showReportDialog(Robolectric.buildActivity(CrispChatActivity.class).setup().get(), "boom");
        // With an empty name the form only shows a toast and sends nothing.
        Dialog dialog = fill("", "");
        assertEquals(app.getString(R.string.please_enter_your_name), ShadowToast.getTextOfLatestToast());

        // An answer with success false gives a toast but leaves the dialog open for another try.
        reply = "{\"success\":false}";
        fill("Sam", "");
        assertTrue(Loopback.await(() -> ShadowToast.shownToastCount() == 2));
        // A 500 status also ends in the retry toast.
        status = 500;
        fill("Sam", "");
        assertTrue(Loopback.await(() -> ShadowToast.shownToastCount() == 3));
        assertEquals(app.getString(R.string.error_happen_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Two posts: the submit with an empty name never reached the server.
        assertEquals(2, posted.size());
    }

    /** Fills the showing report form and taps send. */
    private static Dialog fill(String name, String description) {
        // The failed sends leave the dialog open, so each retry fills that same dialog again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.report_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.report_description)).setText(description);
        dialog.findViewById(R.id.send_report_linearLayout).performClick();
        return dialog;
    }
}
