/*
 * Runs VideoDownloaderIONActivity through the DownloadPosts rule, as PhotoDownloadTest does for
 * photos. A tapped video post saves one mp4, records a success row and count, and opens as
 * video/mp4. A photo post, a dead page address and broken media each end on the fail header.
 */
package com.oblebex.oneinstagramdownloder.down;

import static com.oblebex.oneinstagramdownloder.down.DownloadPosts.MP4;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A video post downloaded from the Download tab, and the failures around it. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {

    @Rule
    public final DownloadPosts posts = new DownloadPosts();

    @Test
    public void videoFromTabLandsInFolderWithSuccessRowCountAndOpens() throws Exception {
        Intent intent = DownloadPosts.tap(DownloadPosts.main(), "https://www.instagram.com/p/" + VIDEO_ID + "/",
                R.id.download_video_linearLayout);
        // Video taps carry the id under uniqueVideoUrl, not under the photo key.
        assertEquals(VIDEO_ID, intent.getStringExtra("uniqueVideoUrl"));

        VideoDownloaderIONActivity activity = DownloadPosts.run(VideoDownloaderIONActivity.class, intent);
        assertTrue(shown(activity, R.id.sucess_header));
        assertEquals(List.of(MP4), DownloadPosts.downloads());
        // The middle 1 marks a video row, and the last 1 marks success.
        assertEquals(List.of(VIDEO_ID + " 1 1"), DownloadPosts.rows());
        assertEquals(1, posts.prefs.getInt("numberOfSuccessDownload", 0));
        Intent view = DownloadPosts.open(activity, "video/mp4");
        assertEquals("com.oblebex.oneinstagramdownloder.provider", view.getData().getAuthority());
    }

    @Test
    public void photoPostFailedFetchAndFailedDownloadShowFailRowAndStoreLink() throws Exception {
        // A photo post ends in failure with its own toast.
        assertTrue(shown(posts.run(VideoDownloaderIONActivity.class, PHOTO_ID), R.id.fail_header));
        assertEquals(posts.app.getString(R.string.cant_download_photo_asvideo), ShadowToast.getTextOfLatestToast());

        posts.pointAt(DownloadPosts.deadUrl());
        assertTrue(shown(posts.run(VideoDownloaderIONActivity.class, "Dead"), R.id.fail_header));
        posts.pointAt(posts.brokenMedia());
        VideoDownloaderIONActivity activity = posts.run(VideoDownloaderIONActivity.class, "Broken");
        assertTrue(shown(activity, R.id.fail_header));
        // A retry on broken media fails again in the same activity.
        activity.findViewById(R.id.fail_header_retry_btn).performClick();
        assertTrue(Loopback.await(() -> shown(activity, R.id.fail_header)));

        // Rows stay one per id, but the failed-id list gains an entry for every failed attempt,
        // hence Broken twice.
        assertEquals(List.of(PHOTO_ID + " 1 0", "Dead 1 0", "Broken 1 0"), DownloadPosts.rows());
        assertEquals(List.of(PHOTO_ID, "Dead", "Broken", "Broken"), DownloadPosts.stored("UrlsDownloadVideoFailed", "id"));
    }
}
