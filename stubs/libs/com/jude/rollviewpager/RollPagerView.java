/*
 * Stand-in for com.jude.rollviewpager.RollPagerView (the library is not served by Maven Central),
 * written from HomeBannerCell's calls: a ViewPager that moves its adapter to the next page every
 * play delay (back to the first after the last), pauses while touched, and reports the current
 * page to the hint-view delegate. Only the members the app calls.
 */
package com.jude.rollviewpager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class RollPagerView extends FrameLayout {

    public interface HintViewDelegate {
        void setCurrentPosition(int position, HintView hintView);

        void initView(int length, int gravity, HintView hintView);
    }

    private final ViewPager mViewPager;
    private HintView mHintView;
    private HintViewDelegate mDelegate;
    private int mPlayDelay;
    private int mAnimationDuration = 300;
    private boolean mTouching;

    private final Runnable mPlayTask = new Runnable() {
        @Override
        public void run() {
            playNext();
            startPlay();
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    /**
     * Reads no XML attributes, so the play delay and hint settings must be set in code. The
     * library reads them from attributes such as rollviewpager_play_delay.
     */
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mDelegate != null) {
                    mDelegate.setCurrentPosition(position, mHintView);
                }
            }
        });
    }

    /** Time each page stays, in ms; 0 or less stops the rolling. */
    public void setPlayDelay(int delay) {
        mPlayDelay = delay;
        startPlay();
    }

    /** Duration of the animated move to the next page, in ms. */
    public void setAnimationDurtion(int duration) {
        mAnimationDuration = duration;
    }

    /**
     * Only stores the hint view, which goes to the delegate but is never added to the layout, and
     * no default hint is shown. The library adds the hint view over the pages and shows its own
     * point hint when none is set.
     */
    public void setHintView(HintView hintView) {
        mHintView = hintView;
    }

    public void setHintViewDelegate(HintViewDelegate delegate) {
        mDelegate = delegate;
    }

    public void setAdapter(PagerAdapter adapter) {
        mViewPager.setAdapter(adapter);
        if (mDelegate != null) {
            mDelegate.initView(adapter.getCount(), Gravity.CENTER, mHintView);
            mDelegate.setCurrentPosition(mViewPager.getCurrentItem(), mHintView);
        }
        startPlay();
    }

    private void startPlay() {
        removeCallbacks(mPlayTask);
        PagerAdapter adapter = mViewPager.getAdapter();
        if (mPlayDelay > 0 && adapter != null && adapter.getCount() > 1) {
            postDelayed(mPlayTask, mPlayDelay);
        }
    }

    private void playNext() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (mTouching || adapter == null || adapter.getCount() < 2 || mViewPager.isFakeDragging()) {
            return;
        }
        int next = mViewPager.getCurrentItem() + 1;
        if (next >= adapter.getCount() || mViewPager.getWidth() == 0) {
            mViewPager.setCurrentItem(next % adapter.getCount(), true);
            return;
        }
        // A fake drag over one page width moves to the next page in the chosen duration.
        if (!mViewPager.beginFakeDrag()) {
            mViewPager.setCurrentItem(next, true);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(0, mViewPager.getWidth());
        animator.setDuration(mAnimationDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int mDone;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (mViewPager.isFakeDragging()) {
                    mViewPager.fakeDragBy(mDone - value);
                }
                mDone = value;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mViewPager.isFakeDragging()) {
                    mViewPager.endFakeDrag();
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            startPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mPlayTask);
        super.onDetachedFromWindow();
    }
}
