/*
 * Shows a list footer with loading progress or an end-of-data message, driven by integer codes
 * from the LoadMoreStatus enum. setStatus stores the code and updates the footer's own visibility,
 * the spinner and the message. getStatus returns the last code set, starting at the normal status.
 * setWhiteTheme switches the message text between white and common_light_dark_color.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.enums.LoadMoreStatus;

public class LoadMoreView extends FrameLayout {

    int mStatus = LoadMoreStatus.LoadMoreStatusNormal.getCode();
    ProgressBar progressBar;
    TextView textView;
    boolean whiteTheme;

    public LoadMoreView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_more_footer, null);
        addView(rootView);

        progressBar = rootView.findViewById(R.id.progress_bar);
        textView = rootView.findViewById(R.id.tv_message);

    }


    public void setStatus(int status) {
        this.mStatus = status;

        // GONE hides only the whole footer. The spinner and message keep their last state, so a
        // later status must set them again.
        if (status == LoadMoreStatus.LoadMoreStatusGONE.getCode()) {
            setVisibility(View.GONE);
        }
        else if (status == LoadMoreStatus.LoadMoreStatusNormal.getCode()) {
            setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textView.setText(R.string.Loading);
        }
        else if (status == LoadMoreStatus.LoadMoreStatusLoading.getCode()) {
            setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            textView.setText(R.string.Loading);
        }
        else if (status == LoadMoreStatus.LoadMoreStatusEnd.getCode()) {
            setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            textView.setText(R.string.No_more_data);
        }
    }

    public int getStatus() {
        return this.mStatus;
    }

    public void setWhiteTheme(boolean white) {
        this.whiteTheme = white;
        if (whiteTheme) {
            textView.setTextColor(Color.WHITE);
        }
        else {
            // Context.getColor(int) needs API level 23 or higher.
            textView.setTextColor(getContext().getColor(R.color.common_light_dark_color));
        }
    }
}
