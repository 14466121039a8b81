package com.oblebex.oneinstagramdownloder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import timber.log.Timber;

/**
 * A row of tab titles for a ViewPager. The titles come from the pager adapter's getPageTitle, a tap
 * on a title selects that page, and the selected tab is underlined in the colorizer's indicator
 * colour while thin dividers between the tabs use its divider colour. The tabs share the width
 * equally.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colours the strip draws for each position. Positions run from 0 to the adapter's
     * count minus one.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final SlidingTabStrip mTabStrip;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No scroll bar, and the strip is stretched to the full width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The strip draws nothing until a colorizer is set.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mTabColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * The listener gets every page event of the pager set with setViewPager, after the strip has
     * followed it. It may be set before or after the pager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds one title per page of the pager's current adapter, so the adapter must be set first.
     * The tab of the pager's current item starts selected.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mPageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setSingleLine(true);
            tabView.setPadding(0, padding, 0, padding);
            tabView.setText(adapter.getPageTitle(i));

            // The loop index is copied per tab, so each title selects its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.d("SlidingTabLayout tab click > " + position);
                    mViewPager.setCurrentItem(position);
                }
            });

            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }

        mTabStrip.select(viewPager.getCurrentItem());
    }

    /**
     * Moves the underline to the selected page, then hands each event on to the listener set with
     * setOnPageChangeListener.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mTabStrip.select(position);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    };

    /**
     * The row that holds the title views. It draws the underline under the selected tab and a
     * divider after every tab but the last.
     */
    private static class SlidingTabStrip extends LinearLayout {

        private final int mIndicatorThickness;
        private final Paint mPaint = new Paint();

        private int mSelectedPosition;
        private TabColorizer mTabColorizer;

        SlidingTabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw unless told otherwise.
            setWillNotDraw(false);

            float density = getResources().getDisplayMetrics().density;
            mIndicatorThickness = (int) (3 * density);
            mPaint.setStrokeWidth((int) density);
        }

        void select(int position) {
            mSelectedPosition = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            if (mTabColorizer == null || mSelectedPosition >= getChildCount()) {
                return;
            }

            // Underline of the selected tab
            View selectedTitle = getChildAt(mSelectedPosition);
            mPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
            canvas.drawRect(selectedTitle.getLeft(), height - mIndicatorThickness, selectedTitle.getRight(), height, mPaint);

            // Dividers, half the strip's height and centred
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                mPaint.setColor(mTabColorizer.getDividerColor(i));
                canvas.drawLine(child.getRight(), height / 4f, child.getRight(), height * 3 / 4f, mPaint);
            }
        }
    }
}
