/*
 * Drives FindContentActivity either against a local PostServer serving a temporary folder or
 * against an address where nothing listens. The first test writes two images and a video into one
 * post folder and checks that the grid, in two columns, shows the second image and the video,
 * reading each cell's url from NetworkImageView's private field. The second test checks that a
 * failed fetch leaves a history row marked as failed. start() writes the post base url to the
 * shared preferences before building the activity with the post id.
 */
package com.oblebex.oneinstagramdownloder.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.oblebex.oneinstagramdownloder.Loopback;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.TabsFixture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import postserver.PostServer;

/** FindContentActivity lists a post's images (the first dropped) and videos in a two-column grid. */
@RunWith(RobolectricTestRunner.class)
public class FindContentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts the activity with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void postPageGivesItsImagesAfterTheFirstAndItsVideosInTwoColumns() throws Exception {
        for (String name : new String[] {"a.jpg", "b.jpg", "c.mp4"}) {
            // TabsFixture.write gives the .jpg names a real 4x4 JPEG and the .mp4 a few bytes, so
            // the server has a file for each.
            TabsFixture.write(new File(tmp.getRoot(), "F1/" + name));
        }
        PostServer posts = new PostServer(tmp.getRoot());
        posts.start();
        try {
            String base = posts.getBaseUrl();
            RecyclerView grid = start(base + "/p/", "F1").findViewById(R.id.findContent_rv_list);
            // The adapter arrives after a background fetch, so the test polls until it holds two
            // items: a.jpg is dropped, b.jpg and c.mp4 are kept.
            assertTrue(Loopback.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2));
            assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            // A RecyclerView creates view holders only once it is laid out; without measure and
            // layout, findViewHolderForAdapterPosition returns null.
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            // Media urls are the base url, then /media/, then the file's path inside the served
            // folder.
            assertEquals(base + "/media/F1/b.jpg", cell(grid, 0));
            assertEquals(base + "/media/F1/c.mp4", cell(grid, 1));
        } finally {
            // Stops the server even when an assertion fails, so its port is freed.
            posts.stop();
        }
    }

    @Test
    public void failedFetchStoresAFailedHistoryRow() {
        // Nothing listens on port 1: the fetch fails at once
        start("http://127.0.0.1:1/p/", "F9");
        // The history row is written asynchronously, so the test polls for it before reading any
        // value.
        assertTrue(Loopback.await(() -> TabsFixture.historyRow("F9") != null));
        // ItemState 0 is the failed state; ItemType 1 is the value insertRow stores for a video.
        assertEquals(0, (int) TabsFixture.historyRow("F9").getAsInteger("ItemState"));
        assertEquals(1, (int) TabsFixture.historyRow("F9").getAsInteger("ItemType"));
    }

    private FindContentActivity start(String urlStringStart, String postId) {
        app.getSharedPreferences("AppSharedPrefences", 0).edit().putString("UrlStringStart", urlStringStart).commit();
        return Robolectric.buildActivity(FindContentActivity.class,
                FindContentActivity.Companion.getStartIntent(app, postId)).setup().get();
    }

    /** The url the cell's NetworkImageView was given (it keeps it in a private field). */
    private static Object cell(RecyclerView grid, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder,
        // which would throw here.
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // A missing mUrl field in the Volley class throws NoSuchFieldException here.
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        return url.get(cell.findViewById(R.id.content_item_image));
    }
}
