/*
 * Stand-in for com.xiasuhuei321.loadingdialog.view.LoadingDialog (the library is not served by
 * Maven Central), written from WSBaseActivity's calls: a small dialog with a spinner and a text.
 * loadSuccess/loadFailed swap the spinner for a mark and the success/failure text, and close the
 * dialog after the show time. Only the members the app calls; its views are built in code.
 */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoadingDialog {

    /** How fast the spinner turns (degrees per frame). */
    public enum Speed {
        SPEED_TWO(12);

        final int step;

        Speed(int step) {
            this.step = step;
        }
    }

    private final Context mContext;
    private final Dialog mDialog;
    private final Spinner mSpinner;
    private final TextView mMark;
    private final TextView mText;
    private String mSuccessText = "";
    private String mFailedText = "";
    private long mShowTime = 1000;
    private boolean mSuccessAnim = true;
    private boolean mFailedAnim = true;

    public LoadingDialog(Context context) {
        mContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        int size = (int) (40 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (120 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);

        mSpinner = new Spinner(context, density);
        box.addView(mSpinner, new LinearLayout.LayoutParams(size, size));
        mMark = new TextView(context);
        mMark.setTextColor(Color.WHITE);
        mMark.setTextSize(32);
        mMark.setGravity(Gravity.CENTER);
        mMark.setVisibility(View.GONE);
        box.addView(mMark, new LinearLayout.LayoutParams(size, size));
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setGravity(Gravity.CENTER);
        mText.setPadding(0, pad / 2, 0, 0);
        box.addView(mText);

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(box);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new GradientDrawable());
            mDialog.getWindow().setDimAmount(0f);
        }
        mDialog.setCanceledOnTouchOutside(false);
        setInterceptBack(true);
    }

    public void setLoadingText(String text) {
        mText.setText(text);
    }

    public void setSuccessText(String text) {
        mSuccessText = text;
    }

    public void setFailedText(String text) {
        mFailedText = text;
    }

    /** How long the success or failure state stays before the dialog closes itself (ms). */
    public void setShowTime(long time) {
        mShowTime = time;
    }

    /** While true, Back does not close the dialog. */
    public void setInterceptBack(boolean intercept) {
        mDialog.setCancelable(!intercept);
    }

    public void setLoadSpeed(Speed speed) {
        mSpinner.step = speed.step;
    }

    /** The success mark then appears at once instead of fading in. */
    public void closeSuccessAnim() {
        mSuccessAnim = false;
    }

    public void closeFailedAnim() {
        mFailedAnim = false;
    }

    public void show() {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        mDialog.show();
    }

    public void close() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void loadSuccess() {
        finish("\u2713", mSuccessText, mSuccessAnim);
    }

    public void loadFailed() {
        finish("\u2717", mFailedText, mFailedAnim);
    }

    private void finish(String mark, String text, boolean anim) {
        mSpinner.setVisibility(View.GONE);
        mMark.setText(mark);
        mMark.setVisibility(View.VISIBLE);
        mText.setText(text);
        if (anim) {
            mMark.setAlpha(0f);
            mMark.animate().alpha(1f).setDuration(300).start();
        }
        mMark.postDelayed(new Runnable() {
            @Override
            public void run() {
                close();
            }
        }, mShowTime);
    }

    private static class Spinner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private float angle;
        int step = 6;

        Spinner(Context context, float density) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * density);
            paint.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float inset = paint.getStrokeWidth();
            oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(oval, angle, 270, false, paint);
            if (isShown()) {
                angle = (angle + step) % 360;
                postInvalidateOnAnimation();
            }
        }
    }
}
