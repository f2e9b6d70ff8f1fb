/*
 * Draws a horizontal slider from an inflated layout with a back track, a front fill whose width
 * shows progress, and a ball placed at the end of the fill. Touches turn the x coordinate into a
 * progress from 0 to 1, resize the fill, move the ball and report the value to the listener, with
 * the finished flag set on up or cancel. While a finger is down, calls to setProgress are ignored.
 * A value set before the view had its size is applied again by onLayout.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.interfaces.SliderValueChangeListener;

public class MusicSlider extends FrameLayout {

    private View mSliderBall;
    private View mSliderBkBack;
    private View mSliderBkFront;
    private float mProgress;

    /**
     * Progress last applied by a touch or by onLayout; onLayout compares it with mProgress to find
     * a value given through setProgress that has not yet been drawn at the new size.
     */
    private float mCurrentProgress;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, so calls to setProgress during a
     * drag cannot move the ball away from the finger.
     */
    private boolean mIsMoving;

    public MusicSlider(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public MusicSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MusicSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View contentView = View.inflate(context, R.layout.view_rejo_slider, null);
        addView(contentView);
        mSliderBkBack = findViewById(R.id.slider_bk_back);
        mSliderBkFront = findViewById(R.id.slider_bk_front);
        mSliderBall = findViewById(R.id.slider_ball);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();

        float px     = event.getX();
        float py     = event.getY();

        // DOWN and MOVE report isFinished false, while UP and CANCEL report the final position
        // with isFinished true.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                mIsMoving = true;
                handleTouch(px, py, false);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mIsMoving = false;
                handleTouch(px, py, true);
            }
            break;
            default: {

            }
        }
        // Returning true for every action, including ignored ones, makes this view keep receiving
        // the rest of a gesture that starts on it.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Widths read in didUpdateProgress are zero before layout, so a stored value is applied
        // again once the size changes.
        if (changed) {
            if (mCurrentProgress != mProgress) {
                mCurrentProgress = mProgress;
                setProgress(mCurrentProgress);
            }
        }
    }



    public void setProgress(float progress) {
        if (mIsMoving) {
            return;
        }
        mProgress = progress;
        didUpdateProgress(progress);
    }

    private void didUpdateProgress(float progress) {
        // Fill width is the track width times progress, never below 1 px; a 300 px track at 0.5
        // gives 150.
        int frontWidth = Math.max(1, (int)(mSliderBkBack.getWidth() * progress));
        ConstraintLayout.LayoutParams params = ( ConstraintLayout.LayoutParams ) mSliderBkFront.getLayoutParams();
        params.width = frontWidth;
        mSliderBkFront.setLayoutParams(params);

        // Centers the ball on the fill's end, offset by the fill's left margin; a 150 px fill, 20
        // px ball and 0 margin give 140.
        int ballLeft = (int)(frontWidth - mSliderBall.getWidth() * 0.5) + params.leftMargin;
        ConstraintLayout.LayoutParams ballParams = ( ConstraintLayout.LayoutParams )mSliderBall.getLayoutParams();
        ballParams.leftMargin = ballLeft;
        mSliderBall.setLayoutParams(ballParams);
    }


    public void setBufferingPercent(int percent) {
        // Sets the same front fill from a percentage and leaves the ball where it is; 40 on a 300
        // px track gives 120 px.
        int frontWidth = Math.max(1, (int)((float)mSliderBkBack.getWidth() * (float)(percent * 0.01)));
        ConstraintLayout.LayoutParams params = ( ConstraintLayout.LayoutParams )mSliderBkFront.getLayoutParams();
        params.width = frontWidth;
        mSliderBkFront.setLayoutParams(params);
    }

    private SliderValueChangeListener valueChangeListener;

    public float getProgress() {
        return mProgress;
    }

    public void setValueChangeListener(SliderValueChangeListener listener) {
        valueChangeListener = listener;
    }

    public SliderValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }

    /**
     * Setting both fields keeps onLayout from applying an older value after a touch.
     */
    private void updateProgress(float tempProgress) {
        mCurrentProgress = tempProgress;
        mProgress = tempProgress;
        didUpdateProgress(tempProgress);
    }

    private void handleTouch(float x, float y, boolean isFinished) {
        float startX = 0f;
        // x is measured from the view's left edge, then divided by the track width and clamped to
        // the range 0 to 1; on a 300 px track, x 450 gives 1 and x -10 gives 0.
        float newProgress = Math.max(Math.min((x - startX) / (float)mSliderBkBack.getWidth(), 1), 0);
        updateProgress(newProgress);

        if (valueChangeListener != null) {
            valueChangeListener.updateProgress(newProgress, isFinished);
        }
    }

    public void setBackColor(Drawable backColor, Drawable frontColor) {
        mSliderBkBack.setBackground(backColor);
        mSliderBkFront.setBackground(frontColor);
    }
}
