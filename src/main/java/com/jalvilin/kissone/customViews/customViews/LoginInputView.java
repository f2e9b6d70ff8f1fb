/*
 * Provides a login input row with a logo, a text field and a floating placeholder label, without
 * the send-code button. Focus changes on the field call gainFocus or loseFocus. These animate the
 * placeholder and field, then notify an optional LoginInputViewListener, passing this view. A
 * screen holding several of these rows can use that argument to tell which one became active or
 * inactive.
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
import com.jalvilin.kissone.tools.Dimen;

public class LoginInputView extends FrameLayout
        implements View.OnFocusChangeListener {

    private ImageView logoView;
    private EditText editText;
    private TextView placeHolderTV;
    private String placeHolder;
    public LoginInputViewListener listener;

    public LoginInputView(Context context) {
        super(context);
        initViews(context);
    }

    public LoginInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoginInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_login_input_view, null);
        addView(rootView);

        logoView = rootView.findViewById(R.id.logo);
        editText = rootView.findViewById(R.id.edit_text);
        placeHolderTV = rootView.findViewById(R.id.place_holder);
        // A pivot at 0,0 keeps the scaled placeholder anchored at its top-left corner.
        placeHolderTV.setPivotX(0);
        placeHolderTV.setPivotY(0);

        // Focus changes on the field drive the animations. Without this listener the placeholder
        // would never move.
        editText.setOnFocusChangeListener(this);
    }

    public void setLogo(int resid, int width, int height) {
        // Sizes are dp values converted to pixels. The cast requires the logo's parent to be a
        // FrameLayout.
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

        // Start values are fixed: scale goes from 1 to 0.8, the placeholder moves up by 10 dp in
        // pixels, and the field moves down by 15 dp, all played together over 250 ms.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(placeHolderTV, "scaleX", 1, 0.8f);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(placeHolderTV, "scaleY", 1, 0.8f);
        ObjectAnimator translate1 = ObjectAnimator.ofFloat(placeHolderTV, "translationY", 0, -scaleHeight);
        ObjectAnimator translate2 = ObjectAnimator.ofFloat(editText, "translationY", 0, transLationHeight);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(250);
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY, translate1, translate2);
        animatorSet.start();

        // The listener is told about activation after the animation starts. This also happens when
        // gainFocus is called directly rather than from onFocusChange.
        if (this.listener != null) {
            this.listener.editTextBecomActive(this);
        }
    }

    public void loseFocus() {
        // Only an empty field returns the placeholder to full size and its original position.
        // Typed text keeps it raised.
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
        // This call sits outside the emptiness check, so the listener hears about deactivation
        // even when the field has text and no animation runs.
        if (this.listener != null) {
            this.listener.editTextBecomInActive(this);
        }
    }

    public interface LoginInputViewListener {
        void editTextBecomActive(LoginInputView view);
        void editTextBecomInActive(LoginInputView view);
    }
}
