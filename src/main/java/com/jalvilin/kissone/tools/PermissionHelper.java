/*
 * Shows a PermissionAlertDialog titled with the given message and asks for the permissions through
 * PermissionUtils. It hides the dialog before passing the result on to the caller's listener.
 */
package com.jalvilin.kissone.tools;

import android.app.Activity;

import com.blankj.utilcode.util.PermissionUtils;
import com.jalvilin.kissone.customViews.dialogs.PermissionAlertDialog;

/**
 * Requests runtime permissions while an overlay tells the user why they are needed; the overlay
 * goes away when the user answers.
 */
public class PermissionHelper {

    public interface PermissionCallbackListsner {
        void onGranted();

        void onDenied();
    }

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * listener must not be null, since both results call it. The dialog is shown before the
     * request so the explanation is on screen while the system prompt is up.
     */
    public void requestPermissions(String[] permissions, String message, final PermissionCallbackListsner listener) {
        final PermissionAlertDialog alertDialog = new PermissionAlertDialog(activity);
        alertDialog.showWithTitle(message);
        PermissionUtils.permission(permissions).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                alertDialog.hide();
                listener.onGranted();
            }

            @Override
            public void onDenied() {
                alertDialog.hide();
                listener.onDenied();
            }
        }).request();
    }
}
