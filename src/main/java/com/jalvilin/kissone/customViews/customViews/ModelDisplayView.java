/*
 * Draws a row of thin vertical bars that works as a scrolling level meter. The first layout pass
 * with a changed size fixes the bar count, the spacing and the container box, and then setupLines
 * builds the hidden bars. Each addValue call sizes one bar to a 0–1 fraction of the usable height,
 * centred vertically. Bars are revealed from left to right; once the row is full, the leftmost bar
 * is recycled to the end so the row scrolls left. addValue does nothing until layout has built the
 * bars.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class ModelDisplayView extends FrameLayout {

    private RelativeLayout mContainer;
    /**
     * Bars in on-screen order from left to right; the list is reordered when the row scrolls, so
     * index 0 stays the leftmost bar.
     */
    List<View> mLineItems;
    /**
     * Number of bars revealed so far; once it passes the last index, addValue switches into
     * scrolling mode.
     */
    int mCurrentIndex;
    /**
     * Count of gaps between bars, so the row holds mCount + 1 bars.
     */
    int mCount;
    int mMaxHeight;
    int mPaddingX;

    final int kLineWidth = Dimen.dpToPixel(4);
    final int kPaddingX = Dimen.dpToPixel(6);
    final int kMinHeight = Dimen.dpToPixel(4);

    /**
     * Set on the first changed layout and never cleared, so later size changes neither recompute
     * the geometry nor rebuild the bars.
     */
    private boolean lockLayout;

    public ModelDisplayView(Context context) {
        super(context);
        initViews(context);
    }

    public ModelDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ModelDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.model_display_view, null);
        mContainer = view.findViewById(R.id.lines_container);
        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!lockLayout && changed) {
            lockLayout = true;

            int width = right - left;
            int height = bottom - top;
            // The container is inset 15 dp on each side horizontally and 30 dp above and below.
            int totalXPadding = Dimen.dpToPixel(15) * 2;
            int totalYPadding = Dimen.dpToPixel(30) * 2;
            int _width = width - totalXPadding;
            // Fits as many bar-plus-gap slots as the width allows, minus one. For example, with 8
            // px bars, 12 px gaps and a 600 px width, mCount is 600 / 20 - 1 = 29 and mPaddingX is
            // (600 - 29 * 8) / 28 = 13 px.
            mCount = (_width) / (kLineWidth + kPaddingX) - 1;
            mPaddingX = (_width - mCount * kLineWidth) / (mCount - 1);

            // w is the width of mCount bars with their gaps, and the leftMargin below centres that
            // span in the view.
            int w = mCount * kLineWidth + (mCount - 1) * mPaddingX;
            // Usable bar height; addValue scales its 0–1 input against this.
            mMaxHeight = height = height - totalYPadding;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = height;
            layoutParams.leftMargin = (int) (0.5 * (width - w));
            layoutParams.topMargin = Dimen.dpToPixel(30);
            mContainer.setLayoutParams(layoutParams);

            setupLines();
        }
    }

    private void setupLines() {

        int height = mMaxHeight;
        int count = mCount + 1;
        // Bars are rebuilt only when none exist yet or when the wanted count differs from the
        // current list.
        if (mLineItems == null || (count != mLineItems.size())) {
            mContainer.removeAllViews();
            if (mLineItems == null) {
                mLineItems = new ArrayList<>();
            }
            mLineItems.clear();

            int minHeight = kMinHeight;
            // New bars start kMinHeight tall and centred in the container.
            int topMargin = (int) ((height - minHeight) * 0.5);
            int lineWidth = kLineWidth;
            int startColor = this.getContext().getColor(R.color.white);
            int endColor = this.getContext().getColor(R.color.white);

            Context context = mContainer.getContext();
            int contentLeft = 0;

            for (int i = 0; i < count; i++) {
                GradientLine line = new GradientLine(context);
                line.setColors(startColor, endColor);
                // Bars start hidden, and addValue reveals them one at a time.
                line.setVisibility(View.GONE);
                mContainer.addView(line);
                mLineItems.add(line);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lineWidth, minHeight);
                lp.leftMargin = contentLeft;
                lp.topMargin = topMargin;
                line.setLayoutParams(lp);
                contentLeft += lineWidth + mPaddingX;
            }
        }
    }

    public void addValue(float value) {

        // Before the first layout there are no bars, so values are dropped.
        if (mContainer == null || mLineItems == null) {
            return;
        }
        if (mLineItems.size() == 0) {
            return;
        }

        // Converts the fraction to pixels, with kMinHeight as a floor; with mMaxHeight 200, a
        // value of 0.5 gives a 100 px bar with a 50 px top margin, which keeps it centred.
        value = Math.max(this.kMinHeight, value * mMaxHeight);
        float topMargin = (float) ((mMaxHeight - value) * 0.5);

        // Fill phase: each call reveals the next hidden bar, up to but not including the last one.
        if (mCurrentIndex < mLineItems.size() - 1) {
            View line = mLineItems.get(mCurrentIndex);
            ViewGroup.LayoutParams layoutParams = line.getLayoutParams();
            ((RelativeLayout.LayoutParams) layoutParams).topMargin = (int) topMargin;
            ((RelativeLayout.LayoutParams) layoutParams).height = (int) value;
            line.setLayoutParams(layoutParams);
            line.setVisibility(View.VISIBLE);
            mCurrentIndex++;
            return;
        }

        // All lines are in use: update the last one, move the first line to the end and shift everything left
        int lastPosition = mLineItems.size() - 1;
        View currentLine = mLineItems.get(lastPosition);
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentLine.getLayoutParams();
            layoutParams.topMargin = (int) topMargin;
            layoutParams.height = (int) value;
            currentLine.setLayoutParams(layoutParams);
        }
        // The first call to reach this branch also reveals the last bar and moves mCurrentIndex
        // past it, so every later call scrolls.
        if (mCurrentIndex == lastPosition) {
            currentLine.setVisibility(View.VISIBLE);
            mCurrentIndex++;
        }

        View logoutLine = mLineItems.get(0);
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) currentLine.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) logoutLine.getLayoutParams();

            // The leftmost bar is placed after the last bar and then moved to the end of the list.
            layoutParams2.leftMargin = layoutParams.leftMargin + layoutParams.width + mPaddingX;

            logoutLine.setLayoutParams(layoutParams2);

            mLineItems.remove(0);
            mLineItems.add(logoutLine);
        }
        {
            // Lays the bars out again from x = 0 in list order, each one after the previous bar's
            // width plus mPaddingX, which shifts the whole row left by one slot.
            int count = mLineItems.size();
            int nextLeft = 0;
            for (int i = 0; i < count; i++) {
                View line = mLineItems.get(i);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) line.getLayoutParams();
                lp.leftMargin = nextLeft;
                line.setLayoutParams(lp);
                nextLeft = lp.leftMargin + lp.width + mPaddingX;
            }
        }
    }
}
