/*
 * Opens MainActivity on its History tab over history rows inserted straight into the table, and
 * taps each row's delete and re-download buttons. A local PostServer serves post pages and media
 * from a temporary folder. A re-download opens a photo or video DownloaderDialogFragment, chosen
 * by the row's video flag. The dialog fetches the post page, saves the og:image or og:video file
 * into the download folder and marks the row, while the ad frame stays hidden. The checks cover
 * file names taken from captions, pages without the media, an offline device, an unanswered fetch
 * and an image link that needs TLS.
 */
package com.oblebex.oneinstagramdownloder.histroy;

import static com.oblebex.oneinstagramdownloder.TabsFixture.historyRow;
import static com.oblebex.oneinstagramdownloder.TabsFixture.insertRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.RequestQueue;
import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.TabsFixture;
import com.oblebex.oneinstagramdownloder.down.DownloadFragment;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import postserver.PostServer;

/** The History tab lists, deletes and re-downloads rows through the history dialogs. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PostServer posts;
    private MainActivity activity;
    private HistoryFragment history;
    private View adFrame;

    @Before
    public void setUp() throws Exception {
        // Each subfolder name is a post id: P1 holds a photo and a caption, V1 a video without a
        // caption.
        TabsFixture.write(new File(tmp.getRoot(), "P1/a.jpg"));
        Files.write(new File(tmp.getRoot(), "P1/caption.txt").toPath(), "Sea".getBytes());
        TabsFixture.write(new File(tmp.getRoot(), "V1/b.mp4"));
        posts = new PostServer(tmp.getRoot());
        posts.start();
        // The dialogs fetch https://instagram.com/p/<id>, the thumbnails .../p/<id>/media/?size=t
        Loopback.route("instagram.com", posts.getPort());
        activity = TabsFixture.startMain().get();
        // Tab 0 is History.
        history = TabsFixture.showTab(activity, 0, HistoryFragment.class);
        adFrame = activity.findViewById(R.id.adFragmentFrameLayout);
    }

    @After
    public void tearDown() {
        posts.stop();
    }

    @Test
    public void rowsShowDeleteAndRedownloadPhotoAndVideo() throws Exception {
        // The flags are video, then done: P1 is a failed photo, V1 a failed video, and X1 a
        // finished photo with no files behind it.
        insertRow("P1", "photo one", false, false);
        insertRow("V1", "video one", true, false);
        insertRow("X1", "old one", false, true);
        // A row's icon follows its done flag: error for failed rows, sucess for finished ones.
        assertEquals(R.drawable.error, stateIcon(row("photo one")));
        assertEquals(R.drawable.sucess, stateIcon(row("old one")));

        // Deleting removes both the list row and the table row; the list is polled until the row
        // is gone.
        row("old one").findViewById(R.id.delete_btn).performClick();
        assertTrue(Loopback.await(() -> row("old one") == null));
        assertNull(historyRow("X1"));

        // Photo: the page's og:image is saved as <caption>.jpg, the row is marked done
        View photoDialog = redownload("photo one");
        assertTrue(Loopback.await(() -> photoDialog.findViewById(R.id.sucess_header).isShown()));
        assertEquals(1, (int) historyRow("P1").getAsInteger("ItemState"));
        // The file name carries the caption Sea, and the size of more than 100 bytes shows that a
        // real image was saved.
        assertTrue(saved(true).getName().contains("S") && saved(true).length() > 100);
        // Skipping closes the dialog, and the ad frame, hidden while the dialog showed, is visible
        // again.
        photoDialog.findViewById(R.id.sucess_header_skip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, adFrame.getVisibility());

        // Video: og:video, saved without an extension
        View videoDialog = redownload("video one");
        assertTrue(Loopback.await(() -> videoDialog.findViewById(R.id.sucess_header).isShown()));
        assertEquals(1, (int) historyRow("V1").getAsInteger("ItemState"));
        assertEquals("mp4", new String(Files.readAllBytes(saved(false).toPath())));
        // The list follows: both rows (renamed after the posts' captions) show success
        row("");
        // Rows are checked by position because their descriptions no longer read photo one and
        // video one.
        assertEquals(2, history.historyListView.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(R.drawable.sucess, stateIcon(history.historyListView.getChildAt(i)));
        }
    }

    @Test
    public void offlineRedownloadToastsAndLeavesAFailedRow() {
        // V1 is marked done and then the network is removed. The tap toasts, turns the row back to
        // failed and opens no dialog.
        insertRow("V1", "video one", true, true);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row("video one").findViewById(R.id.reload_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.please_check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, (int) historyRow("V1").getAsInteger("ItemState"));
        assertNull(history.getChildFragmentManager().findFragmentByTag("DownloaderDialogFragment"));
    }

    @Test
    public void dialogsFailOnAPageWithoutTheirMedia() {
        // Each row's flag is the opposite of its post: V1, a video post, is re-downloaded as a
        // photo, and P1, a photo post, as a video.
        insertRow("V1", "no image", false, false);
        insertRow("P1", "no video", true, false);

        // Photo dialog, page without og:image: fail header, the row stays failed
        View noImage = redownload("no image");
        assertTrue(Loopback.await(() -> noImage.findViewById(R.id.fail_header).isShown()));
        assertEquals(0, (int) historyRow("V1").getAsInteger("ItemState"));
        noImage.findViewById(R.id.fail_header_skip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Video dialog, a photo post: the toast, the dialog closes, the ad frame is back
        redownload("no video");
        String toast = activity.getString(R.string.cant_download_photo_asvideo);
        assertTrue(Loopback.await(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idle();
        // The video dialog has dismissed itself, so no fragment is left under the tag.
        assertNull(history.getChildFragmentManager().findFragmentByTag("DownloaderDialogFragment"));
        assertEquals(View.VISIBLE, adFrame.getVisibility());
    }

    @Test
    public void photoDialogNamesPostsWithoutAUsableCaptionAndFetchesSecureLinksOverTls() throws Exception {
        // A caption with a bare percent sign: saved under the no-description name
        Files.write(new File(tmp.getRoot(), "P1/caption.txt").toPath(), "100% Sea".getBytes());
        // Q1 and Q2 have no folder; their pages come from the second server below.
        insertRow("P1", "percent", false, false);
        insertRow("Q1", "no caption", false, false);
        insertRow("Q2", "secure", false, false);
        View percent = redownload("percent");
        assertTrue(Loopback.await(() -> percent.findViewById(R.id.sucess_header).isShown()));
        percent.findViewById(R.id.sucess_header_skip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pages without a description: Q1 links its image in plain http, Q2 behind https
        StringBuffer received = new StringBuffer();
        String secure = "https://127.0.0.1:" + Loopback.record(received) + "/x.jpg";
        String plain = posts.getBaseUrl() + "/media/P1/a.jpg";
        // From here on instagram.com is answered by this handler. Q1's page links a plain http
        // image from PostServer, and every other page links the https recorder.
        HttpServer pages = Loopback.serve("instagram.com", exchange -> {
            byte[] page = ("<meta property=\"og:image\" content=\"" + (exchange.getRequestURI().getPath().contains("Q1") ? plain : secure)
                    + "\" />").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        View noCaption = redownload("no caption");
        assertTrue(Loopback.await(() -> noCaption.findViewById(R.id.sucess_header).isShown()));
        noCaption.findViewById(R.id.sucess_header_skip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View secureDialog = redownload("secure");
        // The https image gets no TLS answer, so this dialog fails. The recorder's first byte,
        // 0x16, the TLS handshake record type, shows that TLS was attempted.
        assertTrue(Loopback.await(() -> secureDialog.findViewById(R.id.fail_header).isShown()));
        // Stops at once, with no delay for open exchanges.
        pages.stop(0);
        assertEquals(0x16, received.charAt(0));
        // Only the percent and no-caption photos were saved, both named with the no-description
        // text plus an underscore; the failed secure fetch left no file.
        String[] names = DownloadFragment.appVideoDir.list();
        assertEquals(2, names.length);
        for (String name : names) {
            assertTrue(name, name.startsWith(activity.getString(R.string.no_photo_description) + "_"));
        }
    }

    @Test
    public void videoDialogKeepsSameCaptionVideosAndShowsAFailedFetch() throws Exception {
        // V1 and V2 share a caption with a slash: two files in the folder itself; V3's has a bare percent sign
        for (String id : new String[] {"V1", "V2", "V3"}) {
            TabsFixture.write(new File(tmp.getRoot(), id + "/b.mp4"));
            // V3's caption has the bare percent sign, and V1 and V2 share the same text with a
            // slash.
            Files.write(new File(tmp.getRoot(), id + "/caption.txt").toPath(), (id.equals("V3") ? "100% Sea" : "Sea 1/2").getBytes());
            insertRow(id, "video " + id, true, false);
        }
        for (String id : new String[] {"V1", "V2", "V3"}) {
            View dialog = redownload("video " + id);
            assertTrue(id, Loopback.await(() -> dialog.findViewById(R.id.sucess_header).isShown()));
            dialog.findViewById(R.id.sucess_header_skip_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Same-caption videos do not overwrite each other and V3 is kept, so there are three
        // files.
        assertEquals(3, DownloadFragment.appVideoDir.list().length);

        // A fetch that gets no response: the fail header and the connection toast
        insertRow("V4", "offline page", true, false);
        // Port 0 asks the system for a free port, and closing the socket at once leaves nothing
        // listening there, so the page fetch gets no response.
        try (ServerSocket dead = new ServerSocket(0)) {
            Loopback.route("instagram.com", dead.getLocalPort());
        }
        View failed = redownload("offline page");
        assertTrue(Loopback.await(() -> failed.findViewById(R.id.fail_header).isShown()));
        // A fetch that fails this way toasts the connection-error string.
        assertEquals(activity.getString(R.string.volley_connetion_error), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the row's re-download button: the ad frame hides and the dialog shows. */
    private View redownload(String name) {
        // The page waits until the dialog is drawn: the dialogs drop a page that comes earlier (isVisible())
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Stopping Volley's queue holds the page request back while the dialog is being shown.
        queue.stop();
        row(name).findViewById(R.id.reload_btn).performClick();
        // 100 ms of main-looper time runs the click's posted work and the dialog's show
        // transaction.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, adFrame.getVisibility());
        DialogFragment dialog = (DialogFragment) history.getChildFragmentManager().findFragmentByTag("DownloaderDialogFragment");
        assertTrue(dialog.getDialog().isShowing() && dialog.isVisible());
        // Restarting lets the held request go out now that the dialog is visible.
        queue.start();
        return dialog.getView();
    }

    private View row(String name) {
        // Finds the list row whose description text is name. The delete check relies on this being
        // null when no row matches.
        return TabsFixture.row(history.historyListView, R.id.descr_txt, name);
    }

    private static int stateIcon(View row) {
        // The resource id the state icon's drawable was created from, compared against R.drawable
        // ids.
        return shadowOf(((ImageView) row.findViewById(R.id.state_imageView1)).getDrawable()).getCreatedFromResId();
    }

    /** The saved photo (*.jpg) or video (no extension) in the download folder. */
    private static File saved(boolean photo) {
        // Returns the first match, so callers assume at most one photo and one video in the
        // folder.
        for (File file : DownloadFragment.appVideoDir.listFiles()) {
            if (file.getName().endsWith(".jpg") == photo) {
                return file;
            }
        }
        throw new AssertionError("nothing saved");
    }
}
