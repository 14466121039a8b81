/*
 * Shows the app's four tabs in a ViewPager with a SlidingTabLayout strip. onCreate builds the tab
 * list of titles and colors, and onViewCreated attaches the pager adapter, opens the Download tab,
 * links the tab strip and colors each tab from that same list. Page changes go to
 * sendFragmentTracker unless isStateSave marks that instance state was saved, a flag set in
 * onSaveInstanceState and cleared in onResume.
 */
package com.oblebex.oneinstagramdownloder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.oblebex.oneinstagramdownloder.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SlidingTabsColorsFragment extends Fragment {

    static final String LOG_TAG = "SlidingTabsColorsFragment";

    private SlidingTabLayout mSlidingTabLayout;

    private ViewPager mViewPager;
    /**
     * Filled once in onCreate; its order must match the positions in
     * SampleFragmentPagerAdapter.getItem and is shared by the adapter and the colorizer below.
     */
    private List<SamplePagerItem> mTabs = new ArrayList<>();
    public  FrameLayout adFragment;

    private boolean adFragmentState =true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("SlidingTabsColorsFragment onCreate");

        // Each item takes a title, an indicator color and a divider color; each divider color is
        // the next tab's indicator color, wrapping from blue back to red.
        mTabs.add(new SamplePagerItem(getString(R.string.tab_history),getResources().getColor(R.color.inst_red) , getResources().getColor(R.color.inst_yellow)));
        mTabs.add(new SamplePagerItem(getString(R.string.tab_download),getResources().getColor(R.color.inst_yellow) , getResources().getColor(R.color.inst_green)));
        mTabs.add(new SamplePagerItem(getString(R.string.tab_videos),getResources().getColor(R.color.inst_green) , getResources().getColor(R.color.inst_blue)));
        mTabs.add(new SamplePagerItem(getString(R.string.tab_photo),getResources().getColor(R.color.inst_blue) , getResources().getColor(R.color.inst_red)));




    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
     // Public and null until this runs, since the frame only exists once the view is inflated.
     adFragment=(FrameLayout)view.findViewById(R.id.adFragmentFrameLayout);



        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Uses the child fragment manager because the pages live inside this fragment, not
        // directly in the activity.
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(getChildFragmentManager(), mTabs,this));
        // Opens on position 1, the Download tab, rather than the first tab.
        mViewPager.setCurrentItem(1);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);

        // Called by hand for the starting tab, because the page change listener is set only after
        // setCurrentItem(1) has run.
        sendFragmentTracker(1);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Timber.d("mSlidingTabLayout#" + position);

                // Page changes that arrive after onSaveInstanceState and before the next onResume
                // are not passed to the tracker.
                if (!isStateSave) {
                    sendFragmentTracker(position);
                }

                }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    });
    mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

        @Override
        public int getIndicatorColor(int position) {
            // Position indexes mTabs directly, so the strip must never hold more tabs than the
            // list.
            return mTabs.get(position).getIndicatorColor();
        }

        @Override
        public int getDividerColor(int position) {
            return mTabs.get(position).getDividerColor();
        }

    });
}
    void sendFragmentTracker(int position) {
    }
    boolean isStateSave =false;
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        // Set before the super call; it stays true until onResume clears it.
        isStateSave=true;

        super.onSaveInstanceState(outState);

    }
    @Override
    public void onResume()
    {

        isStateSave=false;
        super.onResume();
    }


}
