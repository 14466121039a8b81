/*
 * Drives MainActivity's Download tab with pasted links through the DownloadPosts rule. It checks
 * which post id each link yields and which downloader activity the tap starts with that id. When
 * the tap starts nothing, it checks what is stored instead. A tap returns the started intent, or
 * null when nothing starts. The tab's getUniqeUrl is also called directly, with its result read
 * from the uniqeUrl field. Empty, non-Instagram and offline links end in toasts, and a denied
 * storage permission ends in a permission request and then a toast.
 */
package com.oblebex.oneinstagramdownloder.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A pasted link gives the post id the downloaders are started with, or ends as the code says. */
@RunWith(RobolectricTestRunner.class)
public class LinkToIdTest {

    @Rule
    public final DownloadPosts posts = new DownloadPosts();

    /**
     * Long ids of 39 and 38 characters and short ones of 11 and 10. ID38 is ID39 without its last
     * letter, so a form that matched only 39 characters would fail below.
     */
    private static final String ID39 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLM";
    private static final String ID38 = ID39.substring(0, 38);
    private static final String ID11 = "AbCdEfGhIjK";
    private static final String ID10 = "AbCdEfGhIj";

    private MainActivity main;

    @Before
    public void setUp() {
        main = DownloadPosts.main();
    }

    @Test
    public void tabLinkStartsPhotoDownloaderWithIdWithoutSlash() {
        String link = "https://www.instagram.com/p/" + ID10 + "/";
        Intent intent = DownloadPosts.tap(main, link, R.id.download_photo_linearLayout);
        assertEquals(ID10, intent.getStringExtra("uniquePhotoUrl"));
        assertEquals(PhotoDownloaderIONActivity.class.getName(), intent.getComponent().getClassName());
        // The preference keeps the trailing slash that the intent extra drops, and the full link
        // is stored as pasted.
        assertEquals(ID10 + "/", posts.prefs.getString("uniqueUrl", null));
        assertEquals(link, posts.prefs.getString("fullUrl", null));
    }

    @Test
    public void acceptedFormsGiveTheirId() {
        // Each pair is a pasted text and the id it must give. Under a user name, the 39- and
        // 38-character ids keep their trailing slash while the short ones do not. Text before the
        // link and a query after the id are passed over.
        String[][] forms = {
                {"https://www.instagram.com/p/" + ID39 + "/", ID39},
                {"http://www.instagram.com/p/" + ID38 + "/", ID38},
                {"https://www.instagram.com/p/" + ID11 + "/?igshid=x", ID11},
                {"http://www.instagram.com/p/" + ID10, ID10},
                {"https://www.instagram.com/some.one/p/" + ID39 + "/", ID39 + "/"},
                {"http://www.instagram.com/some.one/p/" + ID38 + "/", ID38 + "/"},
                {"Look https://www.instagram.com/some.one/p/" + ID11, ID11},
                {"http://www.instagram.com/some.one/p/" + ID10, ID10},
                {"https://www.instagram.com/tv/" + ID11 + "/", ID11},
                {"http://www.instagram.com/tv/" + ID10, ID10},
                {"https://instagram.com/p/" + ID11 + "/", ID11},
                {"http://instagram.com/p/" + ID11 + "/", ID11},
        };
        DownloadFragment tab = DownloadPosts.tab(main);
        for (String[] form : forms) {
            assertTrue(form[0], tab.getUniqeUrl(form[0]));
            assertEquals(form[0], form[1], tab.uniqeUrl);
        }
        // A pattern stored under this key is used by the next call, so the reel link matches and
        // its second group, the eleven characters after /reel/, becomes the id.
        posts.prefs.edit().putString("PattrenFullUrl11TV", "(https://www.instagram.com/reel/)(.{11})").commit();
        assertTrue(tab.getUniqeUrl("https://www.instagram.com/reel/" + ID11));
        assertEquals(ID11, tab.uniqeUrl);
    }

    @Test
    public void emptyUnmatchedAndOfflineLinksEndAsTheCodeSays() {
        // An empty link starts nothing and only toasts.
        assertNull(DownloadPosts.tap(main, "", R.id.download_photo_linearLayout));
        assertEquals(main.getString(R.string.no_url_to_download), ShadowToast.getTextOfLatestToast());

        String bad = "https://example.com/p/" + ID11;
        assertNull(DownloadPosts.tap(main, bad, R.id.download_video_linearLayout));
        assertEquals(main.getString(R.string.please_check_link), ShadowToast.getTextOfLatestToast());
        // A link that matches no form is kept in UrlsFailed, read back through its url field
        // exactly as pasted.
        assertEquals(List.of(bad), DownloadPosts.stored("UrlsFailed", "url"));

        // With no active network the tap still leaves a row for the id before toasting. In these
        // tests the middle number of a row is 1 for the video button, and the last is 1 only after
        // a finished download.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(DownloadPosts.tap(main, "https://www.instagram.com/p/" + ID11, R.id.download_video_linearLayout));
        assertEquals(main.getString(R.string.please_check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(ID11 + " 1 0"), DownloadPosts.rows());
    }

    @Test
    public void withoutStoragePermissionAsksThenToastsDenial() {
        // With storage permission denied, the tap returns the system's permission request instead
        // of a downloader intent, and answering it with a denial toasts.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent asked = DownloadPosts.tap(main, "https://www.instagram.com/p/" + ID11, R.id.download_photo_linearLayout);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.sorry_you_can_not_dowload), ShadowToast.getTextOfLatestToast());
    }
}
