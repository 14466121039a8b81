package com.oblebex.oneinstagramdownloder;

/**
 * One tab of the pager: the title the tab strip shows, the colour of the line under the tab while
 * it is selected, and the colour of the divider drawn after it.
 */
class SamplePagerItem {
    private final CharSequence mTitle;
    private final int mIndicatorColor;
    private final int mDividerColor;

    SamplePagerItem(CharSequence title, int indicatorColor, int dividerColor) {
        mTitle = title;
        mIndicatorColor = indicatorColor;
        mDividerColor = dividerColor;
    }

    CharSequence getTitle() {
        return mTitle;
    }

    int getIndicatorColor() {
        return mIndicatorColor;
    }

    int getDividerColor() {
        return mDividerColor;
    }
}
