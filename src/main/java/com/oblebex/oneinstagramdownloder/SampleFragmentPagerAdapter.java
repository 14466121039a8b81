/*
 * Feeds the main ViewPager: the tab count and titles come from the SamplePagerItem list, and each
 * position gets a fresh page fragment (history, download, videos, photos for 0 to 3). The sliding
 * fragment handed in is passed on to each DownloadFragment it creates.
 */
package com.oblebex.oneinstagramdownloder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.oblebex.oneinstagramdownloder.down.DownloadFragment;
import com.oblebex.oneinstagramdownloder.histroy.HistoryFragment;
import com.oblebex.oneinstagramdownloder.photo.PhotosFragment;
import com.oblebex.oneinstagramdownloder.videos.VideosFragment;

import java.util.List;

class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    List<SamplePagerItem> mTabs;
    SlidingTabsColorsFragment slidingFragment;



    public SlidingTabsColorsFragment getSlidingFragment() {
        return slidingFragment;
    }

    public void setSlidingFragment(SlidingTabsColorsFragment slidingFragment) {
        this.slidingFragment = slidingFragment;
    }

    SampleFragmentPagerAdapter(FragmentManager fm, List<SamplePagerItem> mTabs, SlidingTabsColorsFragment slidingFragment) {
        super(fm);
        this.mTabs = mTabs;
        this.slidingFragment=slidingFragment;
    }

    /**
     * The positions match the order of tabs built in SlidingTabsColorsFragment. Any position above
     * 3 falls to the default and also gets a DownloadFragment, so a list longer than four tabs
     * would repeat that page.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 3:
                f = new PhotosFragment();

                break;
            case 2:

                f = new VideosFragment();

                break;
            case 1:

                f=DownloadFragment.newInstance(slidingFragment);


                break;
            case 0:

                f=new HistoryFragment();

                break;
            default:

                f=DownloadFragment.newInstance(slidingFragment);
                break;
        }

        return f;

    }

    @Override
    public int getCount() {
        // The count comes from the tab list, not the switch, so the two must stay the same length.
        return mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).getTitle();
    }

}
