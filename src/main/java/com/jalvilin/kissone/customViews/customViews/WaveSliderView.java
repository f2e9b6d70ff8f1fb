/*
 * A vertical slider with a bar, an image thumb dragged along it, and a fill view (hView) that
 * grows from the bar's bottom up to the thumb. On the first layout that reports a change, onLayout
 * sizes the bar, parks the thumb at the bar's bottom and builds validRect, the touch area. A drag
 * starts only if the down event falls inside validRect. From then on, each down, move and up
 * clamps y to the bar, moves the thumb, resizes the fill, scales the thumb between 1 and 2 and
 * passes a progress value from 0 to 1 to the listener.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

public class WaveSliderView extends FrameLayout implements View.OnTouchListener {

    private ImageView sliderIV;
    private TextView sliderTV;
    private FrameLayout barBK;
    private View hView;
    /**
     * Null until the first layout, so taps before then are ignored by isContainPoint.
     */
    private Rect validRect;
    private boolean isTouchDown;
    /**
     * Makes the bar geometry run only once, even if the view is laid out again at a new size.
     */
    private boolean isShow;

    public interface WaveSliderViewListner
    {
        void updateProgress(WaveSliderView view,float progress);
    }

    public WaveSliderViewListner listner;


    public WaveSliderView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public WaveSliderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WaveSliderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        View view = View.inflate(context,R.layout.view_wave_slider,null);
        this.addView(view);
        barBK = view.findViewById(R.id.slider_bar);
        hView = view.findViewById(R.id.slider_h);
        sliderIV = view.findViewById(R.id.slider_iv);
        sliderTV = view.findViewById(R.id.slider_tv);
        this.setOnTouchListener(this);
    }

    /**
     * id is a drawable resource; w and h are pixels. The cast requires slider_iv's parent to be a
     * RelativeLayout. Color.parseColor throws IllegalArgumentException for a colour string it
     * cannot read.
     */
    public void setSlider(int id,int w,int h,String title,String color)
    {
        sliderIV.setImageResource(id);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sliderIV.getLayoutParams();
        params.width = w;
        params.height = h;
        sliderIV.setLayoutParams(params);
        sliderTV.setText(title);
        hView.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed == true && isShow == false)
        {
            isShow = true;
            // The bar takes 45% of the height, centred and shifted up by 50dp
            int height = bottom - top;
            // Example: with height 1000 and 50dp equal to 100px, sh = 450 and ty = 550 * 0.5 - 100
            // = 175, so the bar runs from 175 to 625.
            int sh = (int) (height * 0.45f);
            int ty = (int) (((height - sh) * 0.5) - Dimen.dpToPixel(50.0f));
            RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) barBK.getLayoutParams();
            barLayoutParams.topMargin = ty;
            barLayoutParams.height = sh;
            barBK.setLayoutParams(barLayoutParams);

            // The thumb's centre starts on the bar's bottom edge, which is progress 0. It uses the
            // thumb's measured height from this layout pass.
            int sy = (int) (ty + sh - sliderIV.getHeight() * 0.5);
            RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) sliderIV.getLayoutParams();
            sliderParams.topMargin = sy;
            sliderIV.setLayoutParams(sliderParams);

            int ry = (int) (ty - sliderIV.getHeight() * 0.5);
            int rh = sh + sliderIV.getHeight();
            // Spans the full width and reaches half a thumb beyond each end of the bar; with an
            // 80px thumb in the example above, the rectangle runs from 135 to 665.
            validRect = new Rect(0,ry,right - left,ry + rh);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN)
        {
            if (isContainPoint(x,y) == true)
            {
                isTouchDown = true;
                sliderMoveAtCenterY(y);
            }

        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            if (isTouchDown == true)
            {
                sliderMoveAtCenterY(y);
            }
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            if (isTouchDown == true)
            {
                isTouchDown = false;
                sliderMoveAtCenterY(y);
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            // Cancel ends the drag without moving the thumb or reporting progress.
            isTouchDown = false;
        }
        // Always consumes the event, so move and up events keep arriving even after the finger
        // leaves validRect.
        return true;
    }

    private boolean isContainPoint(float x, float y)
    {
        if (validRect == null) {
            return false;
        }

        if (x >= validRect.left && x <= validRect.right && y >= validRect.top && y <= validRect.bottom)
        {
            return true;
        }

        return false;
    }

    private void sliderMoveAtCenterY(float y)
    {
        RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) barBK.getLayoutParams();
        int by = barLayoutParams.topMargin;
        float bh = barLayoutParams.height;
        float fy = by + bh;
        // Clamps y to [by, by + bh]; in the example, y = 100 becomes 175 and y = 900 becomes 625.
        y = Math.min(Math.max(by,y),fy);

        RelativeLayout.LayoutParams sliderLayoutParams = (RelativeLayout.LayoutParams) sliderIV.getLayoutParams();
        // Centres the thumb on y using the layout-param height, which setSlider sets explicitly.
        sliderLayoutParams.topMargin = (int) (y - sliderLayoutParams.height * 0.5);
        sliderIV.setLayoutParams(sliderLayoutParams);

        // Progress from the bottom of the bar (0) to its top (1)
        float p = (fy - y) / barBK.getHeight();

        FrameLayout.LayoutParams hLayoutParams = (FrameLayout.LayoutParams) hView.getLayoutParams();
        // With p = 0.5 and a 450px bar, m = 225 and the top margin is 225, so the fill covers the
        // lower half of the bar it sits in.
        int m = (int) (barBK.getHeight() * p);
        hLayoutParams.topMargin = barBK.getHeight() - m;
        hLayoutParams.height = m;
        hView.setLayoutParams(hLayoutParams);

        // The scale grows linearly from 1 at the bottom of the bar to 2 at the top.
        float s = 1 + p * 1;
        sliderIV.setScaleX(s);
        sliderIV.setScaleY(s);

        if (listner != null)
        {
            // Reported on every down, move and up inside a drag, even when p has not changed.
            listner.updateProgress(this,p);
        }

    }


}
