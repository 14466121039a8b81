/*
 * Robolectric tests drive the Photos tab of MainActivity against files written into
 * DownloadFragment.appVideoDir. setUp writes one .jpg and one extension-less file before showing
 * the tab, so each test starts with a photo row and can check that the other file is left out.
 * Rows are found by their file name through row(). Open and share are each checked twice: first
 * with no matching app, which gives a toast, then after TabsFixture.install registers one, which
 * gives a started intent, so every click before an install must come first.
 */
package com.oblebex.oneinstagramdownloder.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.TabsFixture;
import com.oblebex.oneinstagramdownloder.down.DownloadFragment;
import com.oblebex.oneinstagramdownloder.videos.VideosFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Photos tab lists the saved photos, opens, deletes and shares them. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTabTest {

    private MainActivity activity;
    private File dir;
    private PhotosFragment photos;

    @Before
    public void setUp() throws Exception {
        activity = TabsFixture.startMain().get();
        // Both the Videos and Photos tabs read this one directory, so the test controls what each
        // tab lists just by the file names it writes.
        dir = DownloadFragment.appVideoDir;
        TabsFixture.write(new File(dir, "one.jpg"));
        // Written next to the photo so the test can check that this tab leaves a file without an
        // image name out.
        TabsFixture.write(new File(dir, "clip"));
        photos = TabsFixture.showTab(activity, 3, PhotosFragment.class);
    }

    @Test
    public void photosShowWithThumbnailsOpenAndDelete() throws Exception {
        ImageView thumb = row("one.jpg").findViewById(R.id.videos_item_imageView1);
        // The thumbnail is set some time after the row appears, so the test waits for a drawable
        // instead of checking it at once.
        assertTrue(Loopback.await(() -> thumb.getDrawable() != null));
        assertNull(row("clip"));

        // A new download shows when the tab is shown again
        TabsFixture.write(new File(dir, "two.jpg"));
        // Switching to another tab and back makes the list show two.jpg, which was written after
        // the tab was first shown.
        TabsFixture.showTab(activity, 2, VideosFragment.class);
        TabsFixture.showTab(activity, 3, PhotosFragment.class);
        assertNotNull(row("two.jpg"));

        // Open: without a viewer the toast, with one image/jpeg through the FileProvider
        row("one.jpg").findViewById(R.id.videos_item_imageView1).performClick();
        // No app handles ACTION_VIEW for images yet, so the click ends in this toast and starts no
        // activity.
        assertEquals(activity.getString(R.string.need_image_app), ShadowToast.getTextOfLatestToast());
        TabsFixture.install("viewer.app", Intent.ACTION_VIEW, "image/*");
        row("one.jpg").findViewById(R.id.videos_item_imageView1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/jpeg", open.getType());
        // The URI is a content URI under this authority, and its last segment still carries the
        // file name.
        assertEquals("com.oblebex.oneinstagramdownloder.provider", open.getData().getAuthority());
        assertEquals("one.jpg", open.getData().getLastPathSegment());

        // Delete from the row's menu: the file and the row go
        row("one.jpg").findViewById(R.id.videos_item_button1).performClick();
        // Delete sits in the popup menu that the row's button opens, and the item is picked by its
        // title text.
        TabsFixture.clickPopupItem(activity, activity.getString(R.string.menu_delete));
        assertFalse(new File(dir, "one.jpg").exists());
        assertNull(row("one.jpg"));
        assertNotNull(row("two.jpg"));
    }

    @Test
    public void shareTargetsStartTheirAppOrSayItIsMissing() throws Exception {
        // The three arrays line up by index: for i = 0 the first button is clicked, the first
        // message is expected as a toast, and then the first package is installed and expected on
        // the share intent; they must keep the same length and order.
        int[] buttons = {R.id.facebook_share, R.id.twitter_share, R.id.whatsup_share, R.id.instagram_share};
        String[] apps = {"com.facebook.katana", "com.twitter.android", "com.whatsapp", "com.instagram.android"};
        int[] missing = {R.string.fb_not_install, R.string.tw_not_install, R.string.wh_not_install, R.string.in_not_install};
        for (int i = 0; i < buttons.length; i++) {
            row("one.jpg").findViewById(buttons[i]).performClick();
            assertEquals(activity.getString(missing[i]), ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity removes what it returns, so each later read only sees intents
            // started after it.
            assertNull(shadowOf(activity).getNextStartedActivity());
            TabsFixture.install(apps[i], Intent.ACTION_SEND, "image/*");
            row("one.jpg").findViewById(buttons[i]).performClick();
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(apps[i], share.getPackage());
            assertEquals("image/*", share.getType());
            // The photo travels as the EXTRA_STREAM URI, not as the intent's data.
            assertEquals("one.jpg", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        }
        row("one.jpg").findViewById(R.id.other_share_setting).performClick();
        Intent any = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, any.getAction());
        // The generic share names no package, so the system picks the receiver.
        assertNull(any.getPackage());
    }

    /**
     * Gives null when no row shows this name, which is how the tests check that a file is absent.
     */
    private View row(String name) {
        return TabsFixture.row(photos.filesListView, R.id.videos_item_textView1, name);
    }
}
