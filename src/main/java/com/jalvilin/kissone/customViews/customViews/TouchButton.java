/*
 * A text button that draws its own normal and pressed looks and reports a click through
 * TouchButtonListener. setButtonState picks the background drawable and text colour and attaches
 * or detaches the touch listener on the inflated root. Touches are only handled after STATE_NORMAL
 * has been set at least once, so a newly built button ignores touches until a caller sets that
 * state. onTouch switches to the highlight look on down and back to normal on cancel or up.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.enums.ButtonState;

public class TouchButton extends FrameLayout implements View.OnTouchListener {
    private TextView textView;
    private View rootView;

    private ButtonState buttonState;

    public interface TouchButtonListener
    {
        void touchButtonClick(View view);
    }

    public TouchButtonListener listener;

    public TouchButton(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public TouchButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TouchButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context)
    {
        View view = View.inflate(context, R.layout.view_touch_button,null);
        this.addView(view);
        rootView = view;
        textView = view.findViewById(R.id.text_view);
    }

    public void setButtonState(ButtonState state)
    {
        this.buttonState = state;
        if (state == ButtonState.STATE_NORMAL)
        {
            textView.setBackgroundResource(R.drawable.shape_code_btn_bk);
            textView.setTextColor(Color.parseColor("#FE92A9"));
            // The highlight branch leaves this listener in place, so a pressed button keeps
            // receiving the move and up events of its gesture.
            rootView.setOnTouchListener(this);
        }
        else if (state == ButtonState.STATE_HIGHT_LIGHT)
        {
            textView.setBackgroundResource(R.drawable.shape_code_btn_h_bk);
            textView.setTextColor(Color.WHITE);
        }
        else
        {
            // Any other state disables touch handling
            textView.setBackgroundResource(R.drawable.shape_code_btn_bk);
            textView.setTextColor(Color.parseColor("#FE92A9"));
            rootView.setOnTouchListener(null);
        }
    }

    public void setButtonTitle(String title)
    {
        textView.setText(title);
    }

    /**
     * This colour lasts only until the next setButtonState, which resets it to the state's own
     * colour.
     */
    public void setTextColor(int textColor)
    {
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        int w = this.getWidth();
        int h = this.getHeight();

        if (action == MotionEvent.ACTION_DOWN)
        {
            setButtonState(ButtonState.STATE_HIGHT_LIGHT);
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            setButtonState(ButtonState.STATE_NORMAL);
        }

        // This is a separate if rather than another else-if branch. Setting STATE_NORMAL here also
        // re-registers the listener.
        if (action == MotionEvent.ACTION_UP)
        {
            Log.d("touch","action up");
            setButtonState(ButtonState.STATE_NORMAL);
            // Only a release inside the button counts as a click
            if (x > 0 && x < w && y > 0 && y < h && this.listener != null)
            {
                this.listener.touchButtonClick(this);
            }
        }
        // Returning true claims the gesture even outside the button, so the up event always
        // arrives after a down.
        return true;
    }

}
