/*
 * A two-button confirm dialog on a custom layout: onCreate binds the views, the setters fill the
 * title, message and button labels, and either button notifies the listener and then dismisses.
 * The views exist only after onCreate, so the setters are meant to be called after show() has
 * created the dialog. Outside taps do not cancel it, and onKeyDown returns false for every key.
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

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.interfaces.AlertDialogListener;

import org.apache.commons.lang3.StringUtils;

public class AlertDialog extends Dialog implements View.OnClickListener {

    public AlertDialogListener listener;

    private TextView titleTV;
    private TextView contentTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private View vLine;

    public AlertDialog(Context context) {
        super(context);
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected AlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        this.setCanceledOnTouchOutside(false);

        initViews();
    }

    private void initViews() {
        titleTV = findViewById(R.id.dialog_title);
        contentTV = findViewById(R.id.dialo_content);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);
        vLine = findViewById(R.id.v_line);

        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
    }

    /**
     * A null or empty title hides the title view so the layout closes up.
     */
    public void setTitle(String title) {
        if (!StringUtils.isEmpty(title)) {
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        } else {
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }
    }

    public void setMessage(String message) {
        this.contentTV.setText(message);
        this.contentTV.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty label removes the cancel button and makes the divider invisible, which
     * leaves a single-button dialog; the invisible divider still keeps its space.
     */
    public void setCancelText(String title) {
        if (TextUtils.isEmpty(title)) {
            cancelBtn.setText(title);
            cancelBtn.setVisibility(View.GONE);
            vLine.setVisibility(View.INVISIBLE);
        } else {
            cancelBtn.setText(title);
            cancelBtn.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }
    }

    public void setConfirmText(String title) {
        confirmBtn.setText(title);
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by view id, and the listener hears of the click before the
        // dialog closes.
        if (v.getId() == cancelBtn.getId()) {
            if (listener != null) listener.cancelBtnClicked();
            dismiss();
        } else if (v.getId() == confirmBtn.getId()) {
            if (listener != null) listener.confirmBtnClicked();
            dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false here without going through the base Dialog handling.
        return false;
    }
}
