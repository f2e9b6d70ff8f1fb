/*
 * A bottom action sheet attaches itself over the activity's decor view, stacks one ActionSheetCell
 * per item in a card with 1dp dividers, and slides up while dimming the background. showWithItems
 * attaches the sheet and builds the rows, and the first changed layout pass then starts the show
 * animation, because only then are the heights known. A row tap records its index, and a
 * background tap records -1 for cancel; either one starts the hide animation. When that animation
 * ends, the listener gets the index unless it is -1, and the sheet removes itself. The isHiding
 * flag keeps a second tap from restarting the hide.
 */
package com.jalvilin.kissone.customViews.customViews.actionsheet;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.TouchButton;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.tools.Dimen;

import java.util.List;

public class CustomActionSheet extends FrameLayout implements TouchButton.TouchButtonListener {

    private View backgroundView;
    private ConstraintLayout containerLayout;
    private CardView cardView;
    private View footerView;
    private TouchButton cancelButton;
    private List<ActionSheetItem> items;
    /**
     * Holds the index of the tapped row, or -1 after a background tap, and is read only once the
     * hide animation ends.
     */
    private int selectedIndex;

    /**
     * This is set on the first changed layout so the slide-in runs once per instance, even if
     * later layouts report a change.
     */
    private boolean isShow;
    private boolean isHiding;

    public CellSelectedListener listener;

    public CustomActionSheet(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public CustomActionSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomActionSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.view_action_sheet, null);
        addView(v);

        backgroundView = v.findViewById(R.id.background_view);
        backgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        containerLayout = v.findViewById(R.id.action_container);
        cardView = v.findViewById(R.id.card_view);
    }

    /**
     * The sheet must be built with an Activity context for this cast to succeed.
     */
    private ViewGroup getMainView() {
        return (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Heights are zero before layout, so the animation waits for the pass in which the sheet
        // first gets its full-window bounds.
        if (changed && !isShow) {
            isShow = true;
            showAnimation();
        }
    }

    public void showWithItems(List<ActionSheetItem> items) {
        ViewGroup mainView = getMainView();

        // Match-parent params make the sheet cover the whole decor view, which lets the background
        // view catch taps outside the card.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lp);

        mainView.addView(this);

        Context context = this.getContext();
        // Rows are placed by top margin inside the card: each cell is 54dp, followed by a 1dp
        // divider after every row but the last. With three items the cells start at 0, 55 and 110
        // dp and the dividers sit at 54 and 109 dp.
        int cellHeight = Dimen.dpToPixel(54);
        int lineHeight = Dimen.dpToPixel(1);
        int totalTop = 0;
        for (int i = 0; i < items.size(); i++) {
            ActionSheetItem item = items.get(i);

            ActionSheetCell cell = new ActionSheetCell(context);
            cell.setActionSheetItem(item);
            // The tag carries the row index as a decimal string; touchButtonClick parses it back
            // into selectedIndex.
            cell.setTag(i + "");
            // Each cell reports to this sheet rather than to the outside listener, so a selection
            // always passes through the hide animation first.
            cell.listener = this;
            cardView.addView(cell);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight);
            params.topMargin = totalTop;
            cell.setLayoutParams(params);

            if (i < items.size() - 1) {
                View lineView = new View(context);
                lineView.setBackgroundColor(context.getResources().getColor(R.color.light_line_color));
                cardView.addView(lineView);

                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, lineHeight);
                params2.topMargin = cellHeight + totalTop;
                lineView.setLayoutParams(params2);

                totalTop += lineHeight;
            }

            totalTop += cellHeight;
        }
    }

    private void showAnimation() {
        int height = containerLayout.getHeight();
        int wHeight = getHeight();

        AnimatorSet animatorSet = new AnimatorSet();
        // The container starts one window height down, off-screen, and rises until its bottom
        // meets the window's bottom, while the dim layer goes to 30 percent.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(containerLayout, "translationY", wHeight, wHeight - height);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", 0, 0.3f);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
    }

    private void hideAnimation() {
        isHiding = true;
        int height = containerLayout.getHeight();
        int wHeight = getHeight();
        // Fading from the current alpha keeps a hide that begins mid-show from jumping to full dim
        // first.
        float alpha = backgroundView.getAlpha();

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(containerLayout, "translationY", wHeight - height, wHeight);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", alpha, 0);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();

        // Removal and the selection callback wait for the slide-out to end.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The choice is reported before the sheet detaches from the decor view; a cancel leaves the
     * index at -1 and reports nothing.
     */
    private void animationFinished() {
        if (selectedIndex != -1) {
            if (listener != null) listener.didSelectedAtIndex(selectedIndex);
        }

        ViewGroup mainView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        mainView.removeView(CustomActionSheet.this);
    }

    @Override
    public void touchButtonClick(View v) {
        // Taps while the sheet slides out are dropped, so the first choice stands.
        if (isHiding) return;
        selectedIndex = Integer.parseInt((String) v.getTag());
        hideAnimation();
    }

    /**
     * Taps on the dimmed background land here; isHiding makes repeated taps during the slide-out
     * do nothing.
     */
    private void cancel() {
        if (isHiding) return;
        selectedIndex = -1;
        hideAnimation();
    }
}
