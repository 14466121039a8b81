/*
 * Exercises the Download tab's helper buttons in MainActivity: pasting a link from the clipboard,
 * opening Instagram in its app or in a browser, sending an idea from the bottom sheet, and opening
 * the chat screen. The DownloadPosts rule prepares the app before each test, and setUp builds the
 * activity with activity checking on, so starting an activity that nothing resolves throws instead
 * of passing silently. Sent ideas land in the Firebase database under "ideas" and are read back
 * with DownloadPosts.stored.
 */
package com.oblebex.oneinstagramdownloder.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.oblebex.oneinstagramdownloder.MainActivity;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.chat.CrispChatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import im.crisp.sdk.CrispChatView;

/** The Download tab's helpers, paste, open Instagram, send an idea, open the chat. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

    @Rule
    public final DownloadPosts posts = new DownloadPosts();

    private MainActivity main;

    @Before
    public void setUp() {
        main = DownloadPosts.main();
        // With checkActivities on, startActivity throws ActivityNotFoundException when no
        // registered activity matches the intent.
        shadowOf(main.getApplication()).checkActivities(true);
    }

    @Test
    public void pasteOpenInstagramSendIdeaAndOpenChat() {
        String link = "https://www.instagram.com/p/AbCdEfGhIjK/";
        // The clip holds plain text here; the second test covers an empty clipboard and a uri
        // clip.
        main.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", link));
        main.findViewById(R.id.coppy_btn).performClick();
        assertEquals(link, ((EditText) main.findViewById(R.id.url_editText)).getText().toString());

        // Registers an http viewer inside the Instagram package, so the started intent can name
        // that package.
        viewer(new ComponentName("com.instagram.android", "com.instagram.android.Main"));
        main.findViewById(R.id.instagram_btn).performClick();
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getPackage());

        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet));
        // The sheet starts collapsed; tapping its peek text asks it to expand.
        main.findViewById(R.id.bottom_sheet_peekTextView).performClick();
        // Lets the sheet's animation run so its state has settled before it is checked.
        settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        EditText idea = main.findViewById(R.id.idea_editText);
        idea.setText("Dark mode");
        main.findViewById(R.id.send_idea_btn_linearLayout).performClick();
        settle();
        // stored reads the "url" field of each entry under "ideas", so the idea text is kept in a
        // field with that name.
        assertEquals(List.of("Dark mode"), DownloadPosts.stored("ideas", "url"));
        // After a send, the text box is emptied, a thank-you toast shows and the sheet collapses
        // again.
        assertEquals("", idea.getText().toString());
        assertEquals(main.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        main.findViewById(R.id.buttonOpenChat).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        // Builds the started chat intent for real, to check that a CrispChatView becomes the first
        // child of the content frame.
        CrispChatActivity chatActivity = Robolectric.buildActivity(CrispChatActivity.class, chat).setup().get();
        assertTrue(((ViewGroup) chatActivity.findViewById(android.R.id.content)).getChildAt(0) instanceof CrispChatView);
    }

    @Test
    public void emptyOrUriClipboardEmptyIdeaAndInstagramInBrowser() {
        // The clipboard is empty at this point, so paste only shows the copy-link hint toast.
        main.findViewById(R.id.coppy_btn).performClick();
        assertEquals(main.getString(R.string.sure_you_are_copy_link), ShadowToast.getTextOfLatestToast());
        String link = "https://www.instagram.com/p/AbCdEfGhIjK/";
        // A raw uri clip is pasted as its uri string, the same as plain text.
        main.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("link", Uri.parse(link)));
        main.findViewById(R.id.coppy_btn).performClick();
        assertEquals(link, ((EditText) main.findViewById(R.id.url_editText)).getText().toString());

        // The idea box is empty, so the send shows a prompt toast and stores nothing.
        main.findViewById(R.id.send_idea_btn_linearLayout).performClick();
        assertEquals(main.getString(R.string.enter_message), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), DownloadPosts.stored("ideas", "url"));

        // With only a browser handling http, the started intent names no package and points at the
        // plain http site.
        viewer(new ComponentName("browser.app", "browser.app.Browser"));
        main.findViewById(R.id.instagram_btn).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertNull(browser.getPackage());
        assertEquals("http://instagram.com/", browser.getDataString());
    }

    /**
     * Matches VIEW intents with the http scheme and the default category, which implicit
     * startActivity calls carry.
     */
    private void viewer(ComponentName component) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void settle() {
        // Advances the main looper's clock by one second and runs the tasks that fall due, such as
        // the sheet's animation steps; a plain idle() would run only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
