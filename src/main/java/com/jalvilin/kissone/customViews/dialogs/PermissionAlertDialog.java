/*
 * An overlay, not a platform dialog, shows a permission message over the whole activity as a black
 * view at 45 percent opacity beneath an inflated message layout. showWithTitle sets the text and
 * attaches the overlay to the activity's decor view. Any touch reaching the overlay detaches it
 * through hide().
 */
package com.jalvilin.kissone.customViews.dialogs;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;

public class PermissionAlertDialog extends FrameLayout implements View.OnTouchListener {

    private TextView permissionTv;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event, including the first down, removes the overlay, and returning true
        // keeps the touch from reaching the views underneath.
        hide();
        return true;
    }

    public PermissionAlertDialog(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PermissionAlertDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PermissionAlertDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = new View(context);
        // Match-parent in both directions makes the dim layer cover the whole overlay.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.setBackgroundColor(getContext().getColor(R.color.black));
        view.setLayoutParams(layoutParams);
        view.setAlpha(0.45f);

        // The dim layer is added before the inflated layout so it draws underneath the message.
        this.addView(view);

        View v = View.inflate(context, R.layout.view_permission_dialog, null);
        addView(v);

        permissionTv = v.findViewById(R.id.permissionTv);

        this.setOnTouchListener(this);
    }

    private void show() {
        ViewGroup mainView = getMainView();

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);

        // The overlay is added as a full-size child of the decor view, above the activity content,
        // so the context must be an Activity.
        mainView.addView(this);
    }

    private ViewGroup getMainView() {
        return (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
    }

    public void hide() {
        ViewGroup mainView = (ViewGroup)((Activity)getContext()).getWindow().getDecorView();
        mainView.removeView(PermissionAlertDialog.this);
    }

    /**
     * The message is set before attaching, so the first frame already shows it.
     */
    public void showWithTitle(String title) {
        permissionTv.setText(title);

        show();
    }
}
