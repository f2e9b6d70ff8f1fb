/*
 * Shows a modal alert whose body scrolls, with a title, a plain message or clickable rich text,
 * and cancel and confirm buttons that call an optional AlertDialogListener and then dismiss the
 * dialog. onCreate sets the layout, turns off cancelling by touching outside and runs initViews.
 * initViews looks up the child views once and caps the scroll area's height. Each setter calls
 * initViews first, so the view fields are filled before use.
 */
package com.jalvilin.kissone.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

import org.apache.commons.lang3.StringUtils;

public class ScrollableAlertDialog extends Dialog implements View.OnClickListener {
    private TextView titleTV;
    private TextView contentTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private View vLine;
    private ConstraintLayout mainView;
    private ScrollView scrollView;

    public ScrollableAlertDialog(@NonNull Context context) {
        super(context);
    }

    public ScrollableAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ScrollableAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrollable_dialog_alert_view);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        // titleTV serves as the already-bound flag: once it is found, later calls skip the lookups
        // and do not apply the height cap again.
        if (titleTV == null) {
            titleTV = findViewById(R.id.dialog_title);
            contentTV = findViewById(R.id.dialo_content);
            cancelBtn = findViewById(R.id.btn_cancel);
            confirmBtn = findViewById(R.id.btn_agreed);
            vLine = findViewById(R.id.v_line_view);
            // Click listeners are attached only when the cancel button is found, and the confirm
            // button is expected alongside it.
            if (cancelBtn != null) {
                cancelBtn.setOnClickListener(this);
                confirmBtn.setOnClickListener(this);
            }
            mainView = findViewById(R.id.main_view);
            scrollView = findViewById(R.id.scrollView);

            // The body's max height is the screen height less the status bar and 250 dp. For
            // example, a 2340 px screen with an 80 px status bar, where dpToPixel(250) gives 750,
            // leaves 1510 px, beyond which the content scrolls.
            int contentHeight = Dimen.screenHeight() - Dimen.getStatusBarHeight(getContext()) - Dimen.dpToPixel(250);
            // The cap is applied by cloning the layout's current constraints, changing only the
            // scroll view's max height and writing them back, so every other constraint stays as
            // the layout defines it.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mainView);
            constraintSet.constrainMaxHeight(R.id.scrollView, contentHeight);
            constraintSet.applyTo(mainView);
        }
    }

    public void setTitle(String title){
        initViews();
        // StringUtils.isEmpty treats null and "" alike, so either one hides the title row; the
        // text is still set so that an earlier title does not remain.
        if (!StringUtils.isEmpty(title)){
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        }else{
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }
    }

    public void setMessage(String message){
        initViews();
        contentTV.setText(message);
    }

    public void setContent(SpannableStringBuilder content) {
        initViews();
        contentTV.setText(content);
        // LinkMovementMethod makes clickable spans in the builder respond to taps, which
        // setMessage does not enable.
        contentTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setCancelText(String text){
        initViews();
        // An empty or null text hides both the cancel button and the divider line beside it,
        // leaving the confirm button alone; the old label stays set but hidden.
        if (!StringUtils.isEmpty(text)){
            cancelBtn.setText(text);
            cancelBtn.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }else{
            cancelBtn.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String text){
        initViews();
        confirmBtn.setText(text);
    }

    public AlertDialogListener listener;
    @Override
    public void onClick(View view) {
        // The buttons are told apart by view id; the listener runs before dismiss, and the dialog
        // closes even when no listener is set.
        if (view.getId() == cancelBtn.getId()){
            if(listener != null){
                listener.cancelBtnClicked();
            }
            dismiss();
        }else if(view.getId() == confirmBtn.getId()){
            if(listener != null){
                listener.confirmBtnClicked();
            }
            dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public interface AlertDialogListener{
        void cancelBtnClicked();
        void confirmBtnClicked();
    }
}
