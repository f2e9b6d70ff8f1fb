/*
 * Draws a row of page indicator dots, where the current page's dot is stretched into a wider bar.
 * setNumberOfPage rebuilds one fixed-width slot per page, each holding a centered dot, and then
 * selects page 0. setCurrentPage walks those slots and resizes each dot's width, so it relies on
 * the child order that setNumberOfPage creates.
 */
package com.jalvilin.kissone.customViews.homePages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

public class KOPageControl extends LinearLayout {

    /**
     * Number of slots last built; setCurrentPage loops up to this count.
     */
    private int numberOfPage = 0;
    private int currentPage = 0;

    /**
     * Dot height and unselected width: 6dp converted to pixels once, when the class loads.
     */
    static final int POINT_SIZE = Dimen.dpToPixel(6);

    public KOPageControl(Context context) {
        super(context);
        initViews(context);
    }

    public KOPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KOPageControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews( Context context ){

    }

    /**
     * Removes the previous slots first, so calling it again replaces them rather than adding more.
     * Each slot is 20dp wide and POINT_SIZE tall, which is exactly the width a selected dot grows
     * to.
     */
    public void setNumberOfPage(int page ){
        numberOfPage = page;
        removeAllViews();

        Context context = getContext();
        int w = Dimen.dpToPixel(20);
        for(int i = 0; i < page; ++i ) {
            FrameLayout frameLayout = new FrameLayout(context);
            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(w, POINT_SIZE);
            frameLayout.setLayoutParams(frameLayoutParams);
            addView(frameLayout);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(POINT_SIZE, POINT_SIZE);
            View view = new View(context);
            layoutParams.gravity = Gravity.CENTER;
            view.setLayoutParams(layoutParams);
            view.setBackgroundResource(R.drawable.shape_hint_point);
            frameLayout.addView(view);
        }
        setCurrentPage(0);
    }

    /**
     * A page outside 0..numberOfPage-1 matches no slot, so every dot stays at POINT_SIZE.
     */
    public void setCurrentPage(int page ){
        currentPage = page;
        for(int i = 0; i < numberOfPage; ++i ) {
            FrameLayout frameLayout = (FrameLayout) getChildAt(i);
            if( frameLayout != null ) {
                View view = frameLayout.getChildAt(0);

                // the current page's point is drawn wider
                int w = POINT_SIZE;

                if (i == page) {
                    w = Dimen.dpToPixel(20);
                }

                // Reassigning the params requests a new layout, so the width change appears on
                // screen.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.width = w;
                view.setLayoutParams(layoutParams);
            }
        }
    }
}
