/*
 * A loading bar whose fill width follows a two-stage progress: stage one fills the first 40% of
 * the bar and stage two the remaining 60%. Each stage method maps its 0-100 input to a fraction of
 * the whole bar and passes it to updateProgress, which sizes the fill view.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.tools.Dimen;

public class GameLoadingView extends FrameLayout {

    private ImageView logoView;
    private FrameLayout barBk;
    private View progressView;

    public GameLoadingView(Context context) {
        super(context);
        initViews(context);
    }

    public GameLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public GameLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_game_loading, null);
        this.addView(view);

        barBk = view.findViewById(R.id.bar_bk);
        progressView = view.findViewById(R.id.progress_bar);
    }

    public void updateProgress1(int progress) {
        // A progress of 50 gives 0.5 * 0.4 = 0.2 of the bar.
        float value = (float) ((float) (progress * 0.01) * 0.4);
        updateProgress(value);
    }

    public void updateProgress2(int progress) {
        // A progress of 50 gives 0.5 * 0.6 + 0.4 = 0.7; 0 starts at 0.4, where stage one ends.
        float value = (float) ((float) (progress * 0.01) * 0.6 + 0.4);
        updateProgress(value);
    }

    private void updateProgress(float progress) {

        // Needs barBk to be laid out first, since getWidth() is 0 before that. 12dp is taken off
        // the scaled width, and the result is kept at 0 or more.
        int width = (int) (barBk.getWidth() * progress);
        // For a 500px bar at 0.7, with 12dp at 24px, the width is 350 - 24 = 326px.
        width = Math.max(0, width - Dimen.dpToPixel(12));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressView.getLayoutParams();
        layoutParams.width = width;
        progressView.setLayoutParams(layoutParams);
    }

}
