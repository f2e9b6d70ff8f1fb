/*
 * Stand-in for com.baoyz.widget.PullRefreshLayout (the library is not served by Maven Central).
 * Written from the app's callers: a layout around one scrolling child that refreshes when the
 * child, already at its top, is pulled down past a threshold. A plain spinner shows the state.
 * Only the members the app calls.
 */
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private ProgressBar mSpinner;
    private View mTarget;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private final int mTouchSlop;
    private final int mSpinnerSize;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    /**
     * Only passes the attributes on to FrameLayout. The library's own XML attributes, such as
     * refreshType, are not read, so the look is always this stub's plain spinner.
     */
    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSpinnerSize = (int) (40 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the spinner from code; the listener is not called. */
    public void setRefreshing(boolean refreshing) {
        ensureTarget();
        mRefreshing = refreshing;
        if (mTarget == null) {
            return;
        }
        mSpinner.setVisibility(refreshing ? VISIBLE : GONE);
        mSpinner.setAlpha(1f);
        mTarget.animate().translationY(refreshing ? mSpinnerSize : 0).setDuration(200).start();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    private void ensureTarget() {
        if (mSpinner == null) {
            // The spinner is a plain indeterminate ProgressBar, added as a child the first time it
            // is needed. The library instead draws the refresh style it was given and has
            // setRefreshStyle and colour setters, which this stub lacks.
            mSpinner = new ProgressBar(getContext());
            mSpinner.setIndeterminate(true);
            mSpinner.setVisibility(GONE);
            addView(mSpinner, new LayoutParams(mSpinnerSize, mSpinnerSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mSpinner) {
                    mTarget = getChildAt(i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (!isEnabled() || mRefreshing || mTarget == null || mTarget.canScrollVertically(-1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (!isEnabled() || mRefreshing || mTarget == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            return true;
        }
        if (!mDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop) {
            mDragging = true;
        }
        if (!mDragging) {
            return true;
        }
        float offset = Math.max(0, (ev.getY() - mDownY) / 2);
        offset = Math.min(offset, mSpinnerSize * 3);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mTarget.setTranslationY(offset);
                mSpinner.setVisibility(VISIBLE);
                mSpinner.setAlpha(Math.min(1f, offset / (mSpinnerSize * 2)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= mSpinnerSize * 2) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    setRefreshing(false);
                }
                break;
        }
        return true;
    }
}
