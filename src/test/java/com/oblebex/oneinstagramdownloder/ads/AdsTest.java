/*
 * Checks that each ad view starts loading and gets pause, resume and destroy calls that match the
 * lifecycle of the screen or dialog holding it. The AdViewCalls shadow replaces those three
 * methods on every PublisherAdView, appends the call's name to a list kept per view, and then
 * forwards to the real method through the Real reflector interface. The tests drive lifecycles
 * through ActivityController and read each view's list with calls(). The 404 server set up before
 * each test sends the history photo dialog down its fail path.
 */
package com.oblebex.oneinstagramdownloder.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.TabsFixture;
import com.oblebex.oneinstagramdownloder.down.PhotoDownloaderIONActivity;
import com.oblebex.oneinstagramdownloder.down.VideoDownloaderIONActivity;
import com.oblebex.oneinstagramdownloder.histroy.HistoryFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads load (the real SDK's isLoading()) and follow their screen. Pause, resume and
 * destroy leave no trace on the real view, so a shadow records them and passes them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.AdViewCalls.class)
public class AdsTest {

    /**
     * Applies to every PublisherAdView built while a test runs; extending ShadowViewGroup keeps
     * the usual view-group shadow behaviour for everything else.
     */
    @Implements(PublisherAdView.class)
    public static class AdViewCalls extends ShadowViewGroup {
        /**
         * The real view this shadow is attached to, injected by Robolectric and used as the target
         * when forwarding.
         */
        @RealObject
        PublisherAdView real;
        /**
         * Calls in the order they happened; the tests compare whole lists, so an extra or missing
         * call fails them.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void pause() {
            calls.add("pause");
            // Records before forwarding, so the call is logged even if the real method throws.
            reflector(Real.class, real).pause();
        }

        @Implementation
        protected void resume() {
            calls.add("resume");
            reflector(Real.class, real).resume();
        }

        @Implementation
        protected void destroy() {
            calls.add("destroy");
            reflector(Real.class, real).destroy();
        }
    }

    @ForType(PublisherAdView.class)
    interface Real {
        @Direct
        void pause();

        @Direct
        void resume();

        @Direct
        void destroy();
    }

    /**
     * Kept so tearDown can stop it; stop(0) closes at once without waiting for exchanges in
     * progress.
     */
    private HttpServer notFound;

    /** instagram.com (post pages, thumbnails) answers 404 here. */
    @Before
    public void setUp() throws Exception {
        notFound = Loopback.serve("instagram.com", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        notFound.stop(0);
    }

    @Test
    public void tabScreenBannerLoadsAndFollowsTheScreen() throws Exception {
        ActivityController<MainActivity> main = TabsFixture.startMain();
        PublisherAdView banner = main.get().findViewById(R.id.adFragmentFrameLayout).findViewById(R.id.adView);
        // isLoading() being true means the real SDK's load request was started during setup.
        assertTrue(banner.isLoading());
        // setup() already resumed the activity, so the list starts with "resume"; this chain adds
        // pause, resume, pause and destroy, and stop adds no entry.
        main.pause().resume().pause().stop().destroy();
        assertEquals(List.of("resume", "pause", "resume", "pause", "destroy"), calls(banner));
    }

    @Test
    public void historyDialogRectanglesLoadAndFollowTheirDialog() throws Exception {
        ActivityController<MainActivity> main = TabsFixture.startMain();
        HistoryFragment history = TabsFixture.showTab(main.get(), 0, HistoryFragment.class);
        // ItemType gets the video flag (false for the photo, true for the video) and ItemState the
        // ok flag, false for both rows.
        TabsFixture.insertRow("A1", "photo", false, false);
        TabsFixture.insertRow("A2", "video", true, false);

        // Photo dialog (RectangleBannerAdFragment): the page is not found, Skip closes it
        PublisherAdView photoAd = openDialog(history, "photo", RectangleBannerAdFragment.class);
        // One extra pause and resume of the screen after the opening resume gives the photo ad
        // resume, pause, resume before Skip closes it.
        main.pause().resume();
        View dialog = dialog(history).getView();
        // The dialog's page fetch gets a 404 here, so the test waits until the fail header shows
        // before tapping Skip.
        assertTrue(Loopback.await(() -> dialog.findViewById(R.id.fail_header).isShown()));
        dialog.findViewById(R.id.fail_header_skip_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skip dismisses the dialog, which adds the final pause and destroy while the activity
        // itself stays resumed.
        assertEquals(List.of("resume", "pause", "resume", "pause", "destroy"), calls(photoAd));

        // Video dialog (MyRectFragment): goes with the screen
        PublisherAdView videoAd = openDialog(history, "video", MyRectFragment.class);
        main.pause().stop().destroy();
        // Closing the activity while the video dialog is open gives its ad one pause and one
        // destroy after the opening resume.
        assertEquals(List.of("resume", "pause", "destroy"), calls(videoAd));
    }

    @Test
    public void downloaderRectanglesLoadAndFollowTheirScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Nothing listens on port 1 at loopback, so the downloaders' post fetch fails at once;
        // this test only needs their ad views.
        app.getSharedPreferences("AppSharedPrefences", 0).edit().putString("UrlStringStart", "http://127.0.0.1:1/p/").commit();
        ActivityController<PhotoDownloaderIONActivity> photo = Robolectric.buildActivity(PhotoDownloaderIONActivity.class,
                new Intent(app, PhotoDownloaderIONActivity.class).putExtra("uniquePhotoUrl", "D1")).setup();
        ActivityController<VideoDownloaderIONActivity> video = Robolectric.buildActivity(VideoDownloaderIONActivity.class,
                new Intent(app, VideoDownloaderIONActivity.class).putExtra("uniqueVideoUrl", "D1")).setup();
        PublisherAdView photoAd = photo.get().findViewById(R.id.rectangleAd);
        PublisherAdView videoAd = video.get().findViewById(R.id.rectangleAd);
        // Each view has its own shadow, so the two activities' lists stay separate even though
        // both are alive at once.
        assertTrue(photoAd.isLoading() && videoAd.isLoading());
        photo.pause().stop().destroy();
        video.pause().resume().pause().stop().destroy();
        assertEquals(List.of("resume", "pause", "destroy"), calls(photoAd));
        // The video screen goes through one more pause and resume than the photo screen, which
        // shows as two extra entries.
        assertEquals(List.of("resume", "pause", "resume", "pause", "destroy"), calls(videoAd));
    }

    private static PublisherAdView openDialog(HistoryFragment history, String name, Class<?> adFragment) {
        // Finds the history row by its description text and taps its reload button, which opens
        // the downloader dialog.
        TabsFixture.row(history.getView().findViewById(R.id.history_listView), R.id.descr_txt, name)
                .findViewById(R.id.reload_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the dialog's first child fragment as the ad fragment, and checks its type below.
        Fragment ad = dialog(history).getChildFragmentManager().getFragments().get(0);
        assertTrue(adFragment.isInstance(ad));
        PublisherAdView view = ad.getView().findViewById(R.id.rectangleAd);
        assertTrue(view.isLoading());
        return view;
    }

    private static DialogFragment dialog(HistoryFragment history) {
        // Returns null when no dialog is open under this tag.
        return (DialogFragment) history.getChildFragmentManager().findFragmentByTag("DownloaderDialogFragment");
    }

    private static List<String> calls(PublisherAdView view) {
        // Each PublisherAdView has its own shadow instance, so the returned list holds only that
        // view's calls.
        return ((AdViewCalls) Shadow.extract(view)).calls;
    }
}
