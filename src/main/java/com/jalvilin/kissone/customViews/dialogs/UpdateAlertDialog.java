/*
 * Shows a modal update prompt with a title, a message and cancel and confirm buttons; each button
 * calls the matching method of an optional AlertDialogListener from the interfaces package and
 * then dismisses the dialog. The child views are looked up only in onCreate, so the setters work
 * only after the dialog has been created, for example after show(); called earlier, they meet null
 * fields.
 */
package com.jalvilin.kissone.customViews.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.interfaces.AlertDialogListener;

import org.apache.commons.lang3.StringUtils;

public class UpdateAlertDialog extends Dialog implements View.OnClickListener {
    private TextView titleTV;
    private TextView contentTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private View vLine;

    public UpdateAlertDialog(@NonNull Context context) {
        super(context);
    }

    public UpdateAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected UpdateAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_dialog_alert);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    /**
     * Called only from onCreate and runs without a guard; there is no height cap here, and the
     * divider is looked up by its own id, v_line.
     */
    private void initViews() {
        titleTV = findViewById(R.id.dialog_title);
        contentTV = findViewById(R.id.dialo_content);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);
        vLine = findViewById(R.id.v_line);

        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    public void setTitle(String title){
        // A null or empty title hides the title view and clears its text.
        if (!StringUtils.isEmpty(title)){
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        }else{
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }
    }

    public void setMessage(String message){
        contentTV.setText(message);
        // Setting a message also makes the message view visible, whatever its state in the layout.
        contentTV.setVisibility(View.VISIBLE);
    }

    public void setCancelText(String text){
        // With no cancel text, the button is removed but the divider becomes INVISIBLE rather than
        // GONE, so it still takes up its space in the layout.
        if(TextUtils.isEmpty(text)) {
            cancelBtn.setText(text);
            cancelBtn.setVisibility(View.GONE);
            vLine.setVisibility(View.INVISIBLE);
        }else{
            cancelBtn.setText(text);
            cancelBtn.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }
    }

    public void setConfirmText(String text){
        confirmBtn.setText(text);
    }

    public AlertDialogListener listener;
    @Override
    public void onClick(View view) {
        // The listener fires before dismiss, and the dialog closes whether or not a listener is
        // set.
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
}
