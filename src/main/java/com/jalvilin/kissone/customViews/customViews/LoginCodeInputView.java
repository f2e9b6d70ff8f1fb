/*
 * Provides a login input row with a logo, a text field, a floating placeholder label and a
 * send-code button with a countdown. When the field gains focus, the placeholder shrinks and rises
 * while the field moves down. On losing focus, that motion reverses only if the field is empty.
 * Tapping the button only notifies LoginCodeInputViewListener. The caller must then call
 * didGetCode, which sets a 60-step countdown and starts CustomTimer. Each tick runs timeReach,
 * which updates the disabled button's title until it re-enables the button with the resend text.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.enums.ButtonState;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.Dimen;

public class LoginCodeInputView extends FrameLayout
        implements View.OnFocusChangeListener, TouchButton.TouchButtonListener {

    private ImageView logoView;
    private EditText editText;
    private TextView placeHolderTV;
    private String placeHolder;
    private TouchButton codeButton;
    public LoginCodeInputViewListener listener;
    private CustomTimer mCustomTimer;
    private int times;

    public LoginCodeInputView(Context context) {
        super(context);
        initViews(context);
    }

    public LoginCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoginCodeInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context,R.layout.view_login_code_input_view, null);
        addView(rootView);

        logoView = rootView.findViewById(R.id.logo);
        editText = rootView.findViewById(R.id.edit_text);
        placeHolderTV = rootView.findViewById(R.id.place_holder);
        // With the pivot at the top-left corner, the 0.8 scale shrinks the placeholder toward its
        // left edge instead of its center, keeping it aligned with the field.
        placeHolderTV.setPivotX(0);
        placeHolderTV.setPivotY(0);


        codeButton = rootView.findViewById(R.id.code_btn);
        codeButton.setButtonTitle(context.getString(R.string.send_code));
        codeButton.setButtonState(ButtonState.STATE_NORMAL);
        codeButton.listener = this;

        editText.setOnFocusChangeListener(this);
    }

    public void setLogo(int resid, int width, int height) {
        // width and height are dp values, converted to pixels before being applied. The cast
        // requires the logo's parent to be a FrameLayout.
        int widthPixel = Dimen.dpToPixel(width);
        int heightPixel = Dimen.dpToPixel(height);

        FrameLayout.LayoutParams params = (LayoutParams) logoView.getLayoutParams();
        params.width = widthPixel;
        params.height = heightPixel;
        logoView.setLayoutParams(params);
        logoView.setImageResource(resid);
    }

    public void setPlaceHodler(String text) {
        this.placeHolder = text;
        placeHolderTV.setText(text);
    }

    public String getPlaceHolder() {
        return this.placeHolder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
            Log.d("focus", "获得焦点");
            gainFocus();

        } else {
            Log.d("focus", "失去焦点");
            loseFocus();
        }
    }

    public EditText getEditText() {
        return this.editText;
    }

    public void gainFocus() {
        int scaleHeight = Dimen.dpToPixel(10);
        int transLationHeight = Dimen.dpToPixel(15);

        // Start values are fixed, so each run begins from the resting position. The placeholder
        // goes from scale 1 to 0.8 and moves up by the pixel value of 10 dp. At the same time the
        // field moves down by 15 dp, all over 250 ms.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(placeHolderTV, "scaleX", 1, 0.8f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(placeHolderTV, "scaleY", 1, 0.8f);
        ObjectAnimator translate1 = ObjectAnimator.ofFloat(placeHolderTV, "translationY", 0, -scaleHeight);
        ObjectAnimator translate2 = ObjectAnimator.ofFloat(editText, "translationY", 0, transLationHeight);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(250);
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY, translate1, translate2);
        animatorSet.start();

    }

    public void loseFocus() {
        // When the field has text, the placeholder stays small and raised so it does not overlap
        // the input.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            int scaleHeight = Dimen.dpToPixel(10);
            int transLationHeight = Dimen.dpToPixel(15);

            ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(placeHolderTV, "scaleX", 0.8f, 1);
            ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(placeHolderTV, "scaleY", 0.8f, 1);
            ObjectAnimator translate1 = ObjectAnimator.ofFloat(placeHolderTV, "translationY", -scaleHeight, 0);
            ObjectAnimator translate2 = ObjectAnimator.ofFloat(editText, "translationY", transLationHeight, 0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.playTogether(objectAnimatorX, objectAnimatorY, translate1, translate2);
            animatorSet.start();
        }
    }

    @Override
    public void touchButtonClick(View view) {

        if (this.listener != null) {
            listener.codeButtonClicked();
        }
    }

    private void startTimer() {
        // Stopping first means a second didGetCode restarts the one running timer. The timer
        // object is created once and reused.
        stopTimer();
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(1000, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    // Ticks are acted on only when they come from the timer this view holds.
                    if (mCustomTimer == customTimer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    private void timeReach() {
        // times is decremented before the check, so starting from 60 it takes 60 ticks to reach 0.
        // Along the way the title shows the sending text with 59, then 58, and so on. At 0 the
        // timer stops and the button is enabled with the resend text.
        times--;
        if (times == 0) {
            stopTimer();
            codeButton.setButtonState(ButtonState.STATE_NORMAL);
            codeButton.setButtonTitle(getContext().getString(R.string.resend_code));
        }
        else {
            codeButton.setButtonState(ButtonState.STATE_DISABLE);
            String title = String.format("%s(%d)", getContext().getString(R.string.sending), times);
            codeButton.setButtonTitle(title);

        }
    }

    public void didGetCode() {
        // Setting times to 60 and updating the title right away shows the sending text with 60
        // before the first tick arrives.
        times = 60;
        startTimer();

        codeButton.setButtonState(ButtonState.STATE_DISABLE);
        String title = String.format("%s(%d)", getContext().getString(R.string.sending), times);
        codeButton.setButtonTitle(title);
    }

    public interface LoginCodeInputViewListener {
        void codeButtonClicked();
    }
}
