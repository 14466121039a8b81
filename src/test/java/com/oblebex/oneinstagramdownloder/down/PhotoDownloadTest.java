/*
 * Runs PhotoDownloaderIONActivity against the post pages and media that the DownloadPosts rule
 * serves, started either from a tap on the tab or straight from a post id. It checks the header
 * the activity ends on, the saved files, the history rows, the success count and the stored failed
 * ids. Retry reruns the download in the same activity. pointAt swaps in a dead address or broken
 * media for the runs after it.
 */
package com.oblebex.oneinstagramdownloder.down;

import static com.oblebex.oneinstagramdownloder.down.DownloadPosts.JPG;
import static com.oblebex.oneinstagramdownloder.down.DownloadPosts.PHOTO_ID;
import static com.oblebex.oneinstagramdownloder.down.DownloadPosts.VIDEO_ID;
import static com.oblebex.oneinstagramdownloder.down.DownloadPosts.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A photo post downloaded from the Download tab, and the rules and failures around it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDownloadTest {

    @Rule
    public final DownloadPosts posts = new DownloadPosts();

    @Test
    public void photoFromTabLandsInFolderWithSuccessRowCountAndOpens() throws Exception {
        Intent intent = DownloadPosts.tap(DownloadPosts.main(), "https://www.instagram.com/p/" + PHOTO_ID + "/",
                R.id.download_photo_linearLayout);
        assertEquals(PHOTO_ID, intent.getStringExtra("uniquePhotoUrl"));

        PhotoDownloaderIONActivity activity = DownloadPosts.run(PhotoDownloaderIONActivity.class, intent);
        assertTrue(shown(activity, R.id.sucess_header));
        assertEquals(List.of(JPG), DownloadPosts.downloads());
        // One row for the post, 0 for a photo and 1 for success, and the success counter goes from
        // its default to 1.
        assertEquals(List.of(PHOTO_ID + " 0 1"), DownloadPosts.rows());
        assertEquals(1, posts.prefs.getInt("numberOfSuccessDownload", 0));

        // The saved file is opened through a content URI under the app's provider authority, with
        // read permission granted to the viewer.
        Intent view = DownloadPosts.open(activity, "image/jpeg");
        assertEquals("com.oblebex.oneinstagramdownloder.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void noImageFailedFetchAndFailedDownloadShowFailRowAndStoreLink() throws Exception {
        // A video post gives this downloader no image, so it fails and records a failed row.
        PhotoDownloaderIONActivity activity = posts.run(PhotoDownloaderIONActivity.class, VIDEO_ID);
        assertTrue(shown(activity, R.id.fail_header));
        assertEquals(List.of(VIDEO_ID + " 0 0"), DownloadPosts.rows());
        // Giving the post an image and retrying in the same activity turns that same row to
        // success instead of adding another.
        posts.write(VIDEO_ID + "/c.jpg", JPG);
        activity.findViewById(R.id.fail_header_retry_btn).performClick();
        assertTrue(Loopback.await(() -> shown(activity, R.id.sucess_header)));
        assertEquals(List.of(VIDEO_ID + " 0 1"), DownloadPosts.rows());

        // A dead address fails the page fetch and broken media fails the file download; each
        // leaves its own failed row.
        posts.pointAt(DownloadPosts.deadUrl());
        assertTrue(shown(posts.run(PhotoDownloaderIONActivity.class, "Dead"), R.id.fail_header));
        posts.pointAt(posts.brokenMedia());
        assertTrue(shown(posts.run(PhotoDownloaderIONActivity.class, "Broken"), R.id.fail_header));
        assertEquals(List.of(VIDEO_ID + " 0 1", "Dead 0 0", "Broken 0 0"), DownloadPosts.rows());
        // Every failure appends its id, so VIDEO_ID stays listed although its retry later
        // succeeded.
        assertEquals(List.of(VIDEO_ID, "Dead", "Broken"), DownloadPosts.stored("UrlsDownloadImageFailed", "id"));
    }

    @Test
    public void secureImageLinkIsFetchedOverTls() throws Exception {
        StringBuffer received = new StringBuffer();
        // The og:image link is https to a local socket that only records bytes, so the download
        // fails. The first byte being 0x16, the TLS handshake record type, shows that TLS was
        // attempted rather than plain HTTP.
        posts.pointAt(posts.pages("<meta property=\"og:image\" content=\"https://127.0.0.1:" + Loopback.record(received) + "/x.jpg\" />"));
        assertTrue(shown(posts.run(PhotoDownloaderIONActivity.class, "Secure"), R.id.fail_header));
        assertEquals(0x16, received.charAt(0));
    }
}
