// Stand-in for com.asksira.loopingviewpager.LoopingViewPager (not served by any registry): a
// ViewPager that wraps around: past the last page comes the first, before the first the last.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {
    // Longest a page change scrolls; a copy page still shown after it is swapped for its original.
    private static final long SETTLE_MILLIS = 600;

    private int mScrollState = SCROLL_STATE_IDLE;

    // On a copy page (same item as its original), jumps without animation to the original.
    private final Runnable mWrap = () -> {
        if (getAdapter() instanceof LoopingPagerAdapter) {
            int page = getCurrentItem();
            int real = ((LoopingPagerAdapter<?>) getAdapter()).realPage(page);
            if (real != page) setCurrentItem(real, false);
        }
    };

    public LoopingViewPager(Context context) { this(context, null); }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        // The library reads its own XML attributes, such as isInfinite, autoScroll and
        // scrollInterval, and can scroll by itself; this stub ignores them and never scrolls on
        // its own.
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                removeCallbacks(mWrap);
                postDelayed(mWrap, mScrollState == SCROLL_STATE_IDLE ? 0 : SETTLE_MILLIS);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
                if (state == SCROLL_STATE_IDLE) mWrap.run();
            }
        });
    }

    /** An infinite adapter starts on its first item, not on the copy before it. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) adapter).loops())
            setCurrentItem(1, false);
    }
}
