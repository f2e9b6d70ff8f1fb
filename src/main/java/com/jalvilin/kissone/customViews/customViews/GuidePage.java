/*
 * Wraps one of three guide-page layouts in a FrameLayout, choosing it from the index given at
 * construction: 1, 2 or 3 select view_guide_page1, view_guide_page2 or view_guide_page3.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvilin.kissone.R;

public class GuidePage extends FrameLayout {

    private int pageIndex;

    public GuidePage(Context context, int index) {
        super(context);
        this.pageIndex = index;
        initViews(context);
    }

    private void initViews(Context context) {
        View view = null;
        // Indexes are 1-based, and GuideView builds pages 1 to 3.
        if (pageIndex == 1) {
            view = View.inflate(context, R.layout.view_guide_page1, null);
        }
        else if (pageIndex == 2) {
            view = View.inflate(context, R.layout.view_guide_page2, null);
        }
        else if (pageIndex == 3) {
            view = View.inflate(context, R.layout.view_guide_page3, null);
        }
        addView(view);
    }

}
