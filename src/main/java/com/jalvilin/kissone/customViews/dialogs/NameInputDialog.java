/*
 * A name-entry dialog shows a live character counter, and its confirm button works only while the
 * field is non-empty. onCreate sets the layout, binds the views, stops the window from resizing
 * for the keyboard, and starts listening to the keyboard height. When the keyboard would cover the
 * card, the card is animated upward, and it slides back to rest when the keyboard closes. Cancel
 * and confirm call the listener, confirm passing the current text, and then both dismiss.
 */
package com.jalvilin.kissone.customViews.dialogs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.ContextVal;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.HeightProvider;

public class NameInputDialog extends Dialog implements View.OnClickListener {

    /**
     * These are the callbacks for the two buttons; confirm receives the field's text at the moment
     * of the click.
     */
    public interface NameInputDialogListener {
        void cancelBtnClicked();
        void confirmBtnClicked(String nameText);
    }

    private TextView titleTV;
    private EditText editText;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private TextView countTV;
    private View cardView;

    public NameInputDialogListener listener;

    private boolean isShowKeyboard;

    public NameInputDialog(Context context) {
        super(context);
    }

    public NameInputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NameInputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_name_input);
        this.setCanceledOnTouchOutside(false);

        initViews();

        // ADJUST_NOTHING keeps the window from shifting on its own, so the card moves only through
        // keyboardShow and keyboardHide.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        listenKeyboard();
    }

    private void initViews() {
        cardView = findViewById(R.id.card_view);
        titleTV = findViewById(R.id.dialog_title);
        editText = findViewById(R.id.edit_text);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);
        countTV = findViewById(R.id.count_tv);

        cancelBtn.setOnClickListener(this);

        // Confirm starts grey with no click listener; didTextChanged attaches the listener once
        // text exists.
        confirmBtn.setTextColor(getContext().getColor(R.color.button_disable_color));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                didTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void listenKeyboard() {
        // The keyboard height comes from a HeightProvider bound to the activity returned by
        // ContextVal, not to this dialog's own context. A positive height is treated as the
        // keyboard opening, and zero or less as it closing.
        Activity activity = (Activity)ContextVal.getContext();
        HeightProvider heightProvider = new HeightProvider(activity).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                if (height > 0) {
                    Log.d("focus", "键盘弹出");
                    keyboardShow(height);
                } else {
                    Log.d("focus", "键盘收起");
                    keyboardHide();
                }
            }
        });
    }

    private void keyboardShow(int keyboardHeight) {
        if (cardView != null) {
            int[] location = new int[2];
            cardView.getLocationInWindow(location);
            int absX = location[0];
            // The card's resting position: a card already lifted is measured without its lift.
            int absY = location[1] - (int) cardView.getTranslationY();
            // This is the overlap between the card's bottom and the keyboard's top edge, measured
            // against the full screen height. For a card top of 1200, a card height of 400, a
            // screen of 2000 and a keyboard of 800, the overlap is 1600 - 1200 = 400 pixels.
            int distance = absY + cardView.getHeight() - (Dimen.screenHeight() - keyboardHeight);
            if (distance > 0) {
                // The card lifts by the overlap plus a 20dp gap; a card that already clears the
                // keyboard stays put.
                float desHeight = -(distance + Dimen.dpToPixel(20));

                // Starts from the current offset, so a second show event moves on from the lift.
                ObjectAnimator animator = ObjectAnimator.ofFloat(cardView, "translationY", cardView.getTranslationY(), desHeight);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(250);
                animatorSet.playTogether(animator);
                animatorSet.start();
            }
        }
    }

    private void keyboardHide() {
        // The card animates from wherever it is, lifted or mid-animation, back to its resting
        // place.
        float translationY = cardView.getTranslationY();

        ObjectAnimator animator = ObjectAnimator.ofFloat(cardView, "translationY", translationY, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(250);
        animatorSet.playTogether(animator);
        animatorSet.start();
    }

    private void didTextChanged() {
        String text = editText.getText().toString();
        int length = text.length();

        // The 10 appears only in the label; this method does not cap the length.
        String showText = "" + length + "/10";
        countTV.setText(showText);

        // Attaching and removing the click listener is what makes confirm unreachable while the
        // field is empty; the color only signals that state.
        if (length > 0) {
            confirmBtn.setOnClickListener(this);
            confirmBtn.setTextColor(getContext().getColor(R.color.main_color));
        } else {
            confirmBtn.setOnClickListener(null);
            confirmBtn.setTextColor(getContext().getColor(R.color.button_disable_color));
        }
    }

    /**
     * This works only after onCreate has bound titleTV, so call it after show().
     */
    public void setTitle(String title) {
        titleTV.setText(title);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cancelBtn.getId()) {
            if (listener != null) listener.cancelBtnClicked();
            dismiss();
        } else if (v.getId() == confirmBtn.getId()) {
            if (listener != null) {
                String text = editText.getText().toString();
                listener.confirmBtnClicked(text);
            }
            dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false here without going through the base Dialog handling.
        return false;
    }
}
