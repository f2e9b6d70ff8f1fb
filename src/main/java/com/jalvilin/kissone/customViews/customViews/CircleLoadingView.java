/*
 * A loading overlay that shows an inflated spinner layout and swallows every touch, so views
 * beneath it can't be pressed while it is shown.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvilin.kissone.R;

import org.quanqi.circularprogress.CircularProgressView;

public class CircleLoadingView extends FrameLayout implements View.OnTouchListener{

    private CircularProgressView progressView;

    public CircleLoadingView(Context context) {
        super(context);
        initViews(context);
    }

    public CircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CircleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_circle_loading, null);
        this.addView(view);
        setOnTouchListener(this);   // 增加touch监听，防止触摸返回
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true for every event marks each touch as consumed, so none reach sibling views
        // drawn beneath this overlay.
        return true;
    }

}
