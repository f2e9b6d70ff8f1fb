/*
 * Shows a swipeable guide. It inflates view_guide, builds three GuidePage views with indexes 1 to
 * 3, and hands them to a TabPagerAdapter on the ViewPager. A page-change listener forwards each
 * selected position to the KOPageControl indicator, whose page count comes from the list size. The
 * enter button is the only view wired to this class's click handler, which reports the tap to the
 * optional GuideViewListener.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.adapters.TabPagerAdapter;
import com.jalvilin.kissone.customViews.homePages.KOPageControl;

import java.util.ArrayList;
import java.util.List;

public class GuideView extends FrameLayout implements View.OnClickListener {

    private ViewPager mViewPager;
    private List<View> mListViews;
    private KOPageControl pageControl;
    private View enterButton;
    public GuideViewListener listener;

    public GuideView(Context context) {
        super(context);
        initViews(context);
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_guide, null);
        addView(view);

        mListViews = new ArrayList<View>();
        GuidePage view1 = new GuidePage(context, 1);
        GuidePage view2 = new GuidePage(context, 2);
        GuidePage view3 = new GuidePage(context, 3);

        mListViews.add(view1);
        mListViews.add(view2);
        mListViews.add(view3);

        // The pager and indicator are looked up in the inflated layout. If these ids are not
        // there, the calls below fail with a NullPointerException.
        mViewPager = view.findViewById(R.id.viewPager);
        TabPagerAdapter adapter = new TabPagerAdapter(mListViews);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedIndex(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pageControl = view.findViewById(R.id.page_control);
        pageControl.setNumberOfPage(mListViews.size());

        enterButton = view.findViewById(R.id.enter_btn);
        enterButton.setOnClickListener(this);

    }

    private void setSelectedIndex(int index) {
        pageControl.setCurrentPage(index);
    }


    @Override
    public void onClick(View view) {
        // The listener is a public field set by the caller. With none set, taps are ignored.
        if (this.listener != null) {
            this.listener.enterButtonClicked();
        }
    }

    public interface GuideViewListener {
        void enterButtonClicked();
    }
}
