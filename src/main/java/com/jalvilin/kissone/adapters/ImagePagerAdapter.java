/*
 * Pages a fixed list of image views in a ViewPager. Each page object is the view itself.
 */
package com.jalvilin.kissone.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.jalvilin.kissone.customViews.extentions.WSImageView;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private List<WSImageView> mListViews;

    public ImagePagerAdapter(List<WSImageView> mListViews) {
        this.mListViews = mListViews;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The modulo maps the position into the list. Example: with 3 views, position 4 becomes 1.
        position = position % mListViews.size();
        container.removeView(mListViews.get(position));
    }


    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) { //这个方法用来实例化页卡
        position = position % mListViews.size();
        // Returning the view itself as the page key is what lets isViewFromObject compare by
        // identity.
        container.addView(mListViews.get(position), 0);//添加页卡
        return mListViews.get(position);

    }


    @Override
    public int getCount() {

        return mListViews.size();//返回页卡的数量
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
