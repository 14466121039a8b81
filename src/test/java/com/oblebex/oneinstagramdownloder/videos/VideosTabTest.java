package com.oblebex.oneinstagramdownloder.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.TabsFixture;
import com.oblebex.oneinstagramdownloder.down.DownloadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Videos tab lists the saved videos and opens and shares them as video (delete: PhotosTabTest, same adapter). */
@RunWith(RobolectricTestRunner.class)
public class VideosTabTest {

    /**
     * Set once the tab is shown; row() reads its list.
     */
    private VideosFragment videos;

    @Test
    public void videosShowAndOpenAndShareAsVideo() throws Exception {
        MainActivity activity = TabsFixture.startMain().get();
        File dir = DownloadFragment.appVideoDir;
        TabsFixture.write(new File(dir, "clip"));
        // An image name, written so the test can check this tab leaves it out.
        TabsFixture.write(new File(dir, "one.jpg"));
        videos = TabsFixture.showTab(activity, 2, VideosFragment.class);
        assertNotNull(row("clip"));
        assertNull(row("one.jpg"));

        TabsFixture.write(new File(dir, "clip2"));
        // Switching to another tab and back makes the list pick up clip2.
        TabsFixture.showTab(activity, 1, DownloadFragment.class);
        TabsFixture.showTab(activity, 2, VideosFragment.class);
        assertNotNull(row("clip2"));

        row("clip").findViewById(R.id.videos_item_imageView1).performClick();
        // No app handles ACTION_VIEW for videos yet, so the click gives this toast.
        assertEquals(activity.getString(R.string.need_video_app), ShadowToast.getTextOfLatestToast());
        TabsFixture.install("player.app", Intent.ACTION_VIEW, "video/*");
        row("clip").findViewById(R.id.videos_item_imageView1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The type is video/mp4 even though the file name has no extension.
        assertEquals("video/mp4", open.getType());
        assertEquals("clip", open.getData().getLastPathSegment());

        // Registers a receiver for sending videos before the share click.
        TabsFixture.install("player.app", Intent.ACTION_SEND, "video/*");
        row("clip").findViewById(R.id.other_share_setting).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", share.getType());
        // The video goes as the EXTRA_STREAM URI, with the file name as its last segment.
        assertEquals("clip", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    private View row(String name) {
        return TabsFixture.row(videos.filesListView, R.id.videos_item_textView1, name);
    }
}
