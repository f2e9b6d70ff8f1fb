/*
 * A modal share panel that adds itself full screen to the current activity's decor view and
 * reports which button was picked. show() attaches the view, and the first layout after that
 * starts showAnimation, which fades the black backdrop in to 0.65 alpha while scaling the inflated
 * container up from zero. A click records btnIndex and runs hideAnimation. When that animation
 * ends, animationFinished removes the view, clears isShow and isHiding, and calls the listener
 * unless the close button was pressed. Once removed, the same instance can be shown again.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.managers.AppManager;

public class SharePannelView extends FrameLayout implements View.OnClickListener,View.OnTouchListener {

    private View backgroundView;
    private View containerView;
    private View closeBtn;
    private View wechatBtn;
    private View otherBtn;
    private ViewGroup mainView;
    /**
     * Set by onClick and read in animationFinished: -1 for close, 0 for the wechat button, 1 for
     * the other button.
     */
    private int btnIndex;
    /**
     * True from the first layout after attaching until removal, so later layout passes don't
     * replay the entrance animation.
     */
    private boolean isShow;
    private boolean isHiding;

    public interface SharePannelViewListener
    {
        public void didSelectedAtButtonIndex(int index);
    }

    /**
     * Optional. It receives the chosen index only after the panel has been removed, and is never
     * called for close.
     */
    public SharePannelViewListener listener;


    public SharePannelView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public SharePannelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SharePannelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        backgroundView = new View(context);
        FrameLayout.LayoutParams  params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The colour itself is opaque black; the animations drive this view's alpha between 0 and
        // 0.65 to dim what lies below.
        backgroundView.setBackgroundColor(getContext().getColor(R.color.black));
        backgroundView.setLayoutParams(params);
        // Added before the inflated content, so it is drawn beneath the panel and fills the whole
        // frame.
        this.addView(backgroundView);
        // Swallow touches on the dimmed background
        backgroundView.setOnTouchListener(this);

        // Inflated with no parent, so the layout root's own layout params are dropped and addView
        // gives it default FrameLayout params.
        View view = View.inflate(context, R.layout.view_share_pannel,null);
        this.addView(view);

        containerView = view.findViewById(R.id.container_view);
        closeBtn = view.findViewById(R.id.close_btn);
        wechatBtn = view.findViewById(R.id.menu_btn_wechat);
        otherBtn = view.findViewById(R.id.menu_btn_other);

        closeBtn.setOnClickListener(this);
        wechatBtn.setOnClickListener(this);
        otherBtn.setOnClickListener(this);
    }



    public void show()
    {
        // Needs AppManager to return a live current activity. Call show only while the panel is
        // detached, because addView throws for a view that already has a parent.
        mainView = (ViewGroup) AppManager.getAppManager().currentActivity().getWindow().getDecorView();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);
        mainView.addView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The entrance animation runs on the first layout after attaching. isShow is reset when
        // the panel is removed, so showing this same instance again animates again.
        if (isShow == false)
        {
            isShow = true;
            showAnimation();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps while the panel closes are dropped, so only the first choice is reported.
        if (isHiding)
        {
            return;
        }
        // Matching is by id, so the three buttons need distinct ids in view_share_pannel.
        if (closeBtn.getId() == v.getId())
        {
            btnIndex = -1;
            hideAnimation();
        }
        else if (wechatBtn.getId() == v.getId())
        {
            btnIndex = 0;
            hideAnimation();
        }
        else if (otherBtn.getId() == v.getId())
        {
            btnIndex = 1;
            hideAnimation();
        }
    }

    private void showAnimation()
    {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(containerView,"scaleX",0.0f,1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(containerView,"scaleY",0.0f,1.0f);

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(backgroundView,"alpha",0.0f,0.65f);

        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorX,animatorY,animatorAlpha);
        animatorSet.start();
    }

    private void hideAnimation()
    {
        // Set before the animation starts, so onClick ignores further taps until animationFinished
        // clears it.
        isHiding = true;
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(containerView,"scaleX",1.0f,0.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(containerView,"scaleY",1.0f,0.0f);

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(backgroundView,"alpha",0.65f,0.0f);

        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorX,animatorY,animatorAlpha);
        animatorSet.start();

        // The only path that removes the panel; the choice is delivered from here rather than from
        // onClick.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void animationFinished()
    {
        // mainView was set in show(), so the panel can only be hidden after it has been shown.
        mainView.removeView(this);
        isShow = false;
        isHiding = false;
        // The btnIndex >= 0 test filters out the close button's -1.
        if (listener != null && btnIndex >= 0)
        {
            listener.didSelectedAtButtonIndex(btnIndex);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the backdrop, so views underneath never get it and tapping
        // outside does not close the panel.
        return true;
    }
}
