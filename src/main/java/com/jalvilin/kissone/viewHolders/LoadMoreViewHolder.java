/*
 * Footer row for a paged list that either spins a loading icon beside a loading text, or stops it
 * and shows a no-more text. updateState is the one public entry and switches between the two.
 */
package com.jalvilin.kissone.viewHolders;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    public enum LoadMoreState {
        LoadMoreState_Loading,
        LoadMoreState_End
    }

    private ImageView loadingView;
    private TextView loadingTV;
    private LoadMoreState state;
    private ObjectAnimator animator;

    public LoadMoreViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    private void initViews(View parentView) {
        loadingView = parentView.findViewById(R.id.loading_view);
        loadingTV = parentView.findViewById(R.id.loading_tv);
    }

    /**
     * Cancels any previous animator first, so repeated Loading updates restart the spinner instead
     * of stacking animators; one turn takes 1500 ms.
     */
    private void showAnimating() {
        if (animator != null) {
            animator.cancel();
        }

        LinearInterpolator interpolator = new LinearInterpolator();
        ObjectAnimator anima = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
        anima.setDuration(1500);
        anima.setInterpolator(interpolator);

        anima.setRepeatCount(ObjectAnimator.INFINITE);

        anima.start();

        animator = anima;

        loadingView.setVisibility(View.VISIBLE);
    }

    private void stopAnimating() {
        if (animator != null) {
            animator.cancel();
        }

        loadingView.setVisibility(View.INVISIBLE);
    }

    public void updateState(LoadMoreState state) {
        this.state = state;

        Context context = itemView.getContext();

        String str = "";
        // Only LoadMoreState_Loading animates; End, and null too, stop the spinner and show the
        // no-more text.
        if (state == LoadMoreState.LoadMoreState_Loading) {
            showAnimating();
            str = context.getString(R.string.loading_more);
        } else {
            stopAnimating();
            str = context.getString(R.string.loading_no_more);
        }

        loadingTV.setText(str);
    }

}
