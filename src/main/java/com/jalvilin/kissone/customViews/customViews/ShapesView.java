/*
 * Lays out a single row of equally spaced 22 dp shape icons. setContentWidth creates as many icon
 * views as fit the width and positions them through setupLayout. setShapeIndexs then shows one
 * image per given index and hides the rest. setContentWidth must run first, because imageViews is
 * null until then.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class ShapesView extends RelativeLayout {
    final private int kItemWidth = Dimen.dpToPixel(22); // item宽度
    private List<ImageView> imageViews;

    public ShapesView(Context context) {
        super(context);
        initViews(context);
    }

    public ShapesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ShapesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

    }

    // 获取最大的形状个数
    private int getMaxLineCount(int contentWidth) {
        final int kMinPadding = Dimen.dpToPixel(15);
        // With a density of 1, a width of 370 px gives 370 / (22 + 15) = 10 icons.
        return contentWidth / (kItemWidth + kMinPadding);
    }

    // 等间距排列形状视图
    public void setupLayout(int contentWidth) {
        int kTotalHeight = Dimen.dpToPixel(70);
        int maximunCount = imageViews.size();
        // The leftover width is split into count + 1 equal gaps, one before each icon and one at
        // the end. For example, (370 - 10 × 22) / 11 = 13 px, using integer division.
        int space = (contentWidth - maximunCount * kItemWidth) / (maximunCount + 1);

        // The icons are centred in a 70 dp tall band, so each gets a top margin of (70 - 22) / 2 =
        // 24 dp.
        int top = (kTotalHeight - kItemWidth) / 2;
        for (int i = 0; i < maximunCount; i++) {
            // Continuing the example, icon i starts at i × 35 + 13, so icon 0 is at 13 and icon 9
            // is at 328.
            int left = i * (kItemWidth + space) + space;

            ImageView view = imageViews.get(i);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            view.setLayoutParams(params);
        }
    }

    public void setContentWidth(int contentWidth) {
        Log.d("onLayout", "onLayout1");
        // The views are built only on the first call. Later calls with a different width change
        // nothing.
        if (imageViews == null) {
            imageViews = new ArrayList<>();

            int maximunCount = getMaxLineCount(contentWidth);
            for (int i = 0; i < maximunCount; i++) {
                ImageView view = new ImageView(this.getContext());
                RelativeLayout.LayoutParams params = new LayoutParams(kItemWidth, kItemWidth);
                view.setLayoutParams(params);
                view.setVisibility(INVISIBLE);
                this.addView(view);
                this.imageViews.add(view);
            }

            this.setupLayout(contentWidth);
        }
    }

    // 设置形状
    public void setShapeIndexs(int[] shapesIndex) {
        // Indices beyond the available icons are dropped, and any icons left without an index are
        // hidden.
        int count = Math.min(shapesIndex.length, this.imageViews.size());

        int total = this.imageViews.size();
        for (int i = 0; i < total; i++) {
            ImageView view = this.imageViews.get(i);
            if (i < count) {
                int shapeIndex = shapesIndex[i];
                int resID = getResIDByIndex(shapeIndex);
                view.setVisibility(VISIBLE);
                view.setImageResource(resID);
            }
            else {
                view.setVisibility(INVISIBLE);
            }
        }
    }

    // 根据index获取形状资源id
    private int getResIDByIndex(int shapeIndex) {
        if (shapeIndex == 0) {
            return R.mipmap.shape1;
        }
        else if (shapeIndex == 1) {
            return R.mipmap.shape2;
        }
        else if (shapeIndex == 2) {
            return R.mipmap.shape3;
        }
        else if (shapeIndex == 3) {
            return R.mipmap.shape4;
        }
        else if (shapeIndex == 4) {
            return R.mipmap.shape5;
        }

        // Any index outside 0 to 4 yields 0 instead of a shape resource.
        return 0;
    }
}
