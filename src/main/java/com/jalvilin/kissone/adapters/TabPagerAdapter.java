package com.jalvilin.kissone.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages over the given views, one page per view, in list order.
 */
public class TabPagerAdapter extends PagerAdapter {

    private List<? extends View> mListViews;

    public TabPagerAdapter(List<? extends View> mListViews) {
        this.mListViews = mListViews;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(mListViews.get(position));
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page view itself is the key, so isViewFromObject compares by identity.
        container.addView(mListViews.get(position), 0);
        return mListViews.get(position);
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
