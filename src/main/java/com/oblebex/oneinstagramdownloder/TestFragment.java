/*
 * Fragment with no state or logic of its own; its view comes entirely from inflating the
 * test_fragment_lauoyrt layout.
 */
package com.oblebex.oneinstagramdownloder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class TestFragment extends Fragment {

    public TestFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v=inflater.inflate(R.layout.test_fragment_lauoyrt, container, false);
        return(v);
    }
}
