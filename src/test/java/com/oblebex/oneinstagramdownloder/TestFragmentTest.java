/*
 * Hosts TestFragment in a bare FragmentActivity and checks that the first view in the content
 * frame shows the label_test_fragment string.
 */
package com.oblebex.oneinstagramdownloder;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TestFragment shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class TestFragmentTest {

    @Test
    public void showsItsLayout() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view is attached before the lookup
        // below without idling the looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TestFragment()).commitNow();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(activity.getString(R.string.label_test_fragment), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
