/*
 * Lets the user pick one of twelve bundled icons spread over two swipeable pages and hands the
 * choice back to the caller. initData builds the groups first, then initViews wraps each group in
 * a CustomIconList page inside a ViewPager, and page changes drive the page indicator. A tap on
 * any page clears the selection on every other page. The OK button returns the resource id and URI
 * of the first item found with its checked flag set.
 */
package com.jalvilin.kissone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalvilin.kissone.adapters.TabPagerAdapter;
import com.jalvilin.kissone.customViews.customViews.CustomIconList;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.homePages.KOPageControl;
import com.jalvilin.kissone.dataModels.CustomHeadInfo;
import com.jalvilin.kissone.dataModels.GroupCustomHeadInfo;

import java.util.ArrayList;
import java.util.List;

public class CustomIconsActivity extends WSBaseActivity implements CustomIconList.CustomIconListListener,View.OnClickListener {

    private ViewPager mViewPager;
    /**
     * One CustomIconList per group, in the same order as groupCustomHeadInfos, so a page index and
     * a group index match.
     */
    private List<View> mListViews;

    private KOPageControl pageControl;
    private View okBtn;

    /**
     * Filled by initData before any page is built, and scanned again by getSelectedInfo when OK is
     * pressed.
     */
    private List<GroupCustomHeadInfo> groupCustomHeadInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_icons);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.choose_icon));
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        // Must run before the loop below; without it groupCustomHeadInfos is still null when the
        // loop reads its size.
        initData();

        mListViews = new ArrayList<View>();
        for (int i = 0; i < groupCustomHeadInfos.size(); i++) {
            GroupCustomHeadInfo groupInfo = groupCustomHeadInfos.get(i);

            CustomIconList gridList = new CustomIconList(this);
            // The activity listens to every list so that didSelectedAtIndex can keep a single
            // selection across pages.
            gridList.listListener = this;
            mListViews.add(gridList);

            gridList.setGroupCustomHeadInfo(groupInfo);
        }

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new TabPagerAdapter(mListViews));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                didPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pageControl = findViewById(R.id.page_control);
        // The indicator's dot count equals the page count, which is two with the data built by
        // initData.
        pageControl.setNumberOfPage(mListViews.size());

        okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);
    }

    private void didPageScrolled(int page, float percent, int offset) {
    }

    /**
     * Builds two groups of six: group i takes item ids 6*i to 6*i+5, so group 0 holds ids 0-5 and
     * group 1 holds ids 6-11.
     */
    private void initData() {
        groupCustomHeadInfos = new ArrayList<GroupCustomHeadInfo>();
        for (int i = 0; i < 2; i++) {
            GroupCustomHeadInfo groupHeadInfo = new GroupCustomHeadInfo();

            for (int j = 6 * i; j < 6 + 6 * i; j++) {
                // Resource names are one-based, so item id 0 maps to custom_icon1 and id 11 to
                // custom_icon12, each looked up in the raw folder.
                String name = String.format("custom_icon%d", j + 1);
                int resId = getResources().getIdentifier(name, "raw", getPackageName());
                String url = "android.resource://" + getPackageName() + "/" + resId;

                CustomHeadInfo headInfo = new CustomHeadInfo();
                headInfo.itemId = j;
                headInfo.url = url;
                headInfo.resId = resId;
                // Only the very first item starts checked, which gives the picker a default choice
                // before any tap.
                if (j == 0) {
                    headInfo.checked = true;
                }

                groupHeadInfo.getItems().add(headInfo);
            }

            groupCustomHeadInfos.add(groupHeadInfo);
        }
    }

    private void setSelectedIndex(int index) {
        Log.d("tag","index:" + index);
        pageControl.setCurrentPage(index);
    }

    /**
     * Called by a page when one of its icons is tapped. The tapped list marks that index and every
     * other page clears its marks, so the selection never spans two pages.
     */
    @Override
    public void didSelectedAtIndex(int index, CustomIconList list) {
        for (int j = 0; j < mListViews.size(); j++) {
            CustomIconList itemList = (CustomIconList) mListViews.get(j);
            if (itemList == list) {
                itemList.setSelectedAtIndex(index);
            } else {
                itemList.clearupSelected();
            }
        }
    }

    /**
     * Scans groups and their items in page order and returns the first item whose checked flag is
     * set, or null when none is.
     */
    private CustomHeadInfo getSelectedInfo() {
        for (int i = 0; i < groupCustomHeadInfos.size(); i++) {
            GroupCustomHeadInfo headInfo = groupCustomHeadInfos.get(i);
            List<CustomHeadInfo> items = headInfo.getItems();

            for (int j = 0; j < items.size(); j++) {
                CustomHeadInfo itemHeadInfo = items.get(j);
                if (itemHeadInfo.checked) {
                    return itemHeadInfo;
                }
            }
        }

        return null;
    }

    /**
     * On OK, puts the chosen item's resource id and URI as extras on the launching intent, sets
     * RESULT_OK and closes. With no checked item, the tap is ignored and the screen stays open.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == okBtn.getId()) {
            CustomHeadInfo info = getSelectedInfo();
            if (info != null) {
                Intent intent = getIntent();
                intent.putExtra("resId", info.resId);
                intent.putExtra("url",info.url);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        }
    }
}
