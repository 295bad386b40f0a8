// Stand-in for com.asksira.loopingviewpager.LoopingPagerAdapter (not served by any registry): pages
// for a list of items; an infinite one adds a copy of the last item before the first and of the
// first after the last, so that LoopingViewPager can wrap around.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {
    private final Context mContext;
    private final ArrayList<T> mItemList;
    private final boolean mIsInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        mContext = context;
        mItemList = itemList;
        mIsInfinite = isInfinite;
    }

    /** A new, empty page for the item at listPosition. */
    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    /** Fills a page with the item at listPosition. */
    protected abstract void bindView(View convertView, int listPosition, int viewType);

    public Context getContext() { return mContext; }

    public ArrayList<T> getItemList() { return mItemList; }

    /** Wraps only with two items or more. */
    boolean loops() { return mIsInfinite && mItemList.size() > 1; }

    /** The page that shows the same item as the given page, if that one is a copy; else the page itself. */
    int realPage(int page) {
        if (!loops()) return page;
        if (page == 0) return mItemList.size();
        if (page == mItemList.size() + 1) return 1;
        return page;
    }

    private int listPosition(int page) {
        if (!loops()) return page;
        return realPage(page) - 1;
    }

    @Override
    public int getCount() {
        return loops() ? mItemList.size() + 2 : mItemList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int listPosition = listPosition(position);
        // This stub inflates and binds a new page each time, always with view type 0, whereas the
        // library takes the type from getItemViewType and reuses views that destroyItem kept.
        View view = inflateView(0, container, listPosition);
        bindView(view, listPosition, 0);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
