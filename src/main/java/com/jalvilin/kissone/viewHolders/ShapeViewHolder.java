/*
 * Shows one of five shape images in a cell and lets the user swipe it sideways to remove it.
 * ACTION_DOWN records the touch origin. Moves that are mostly horizontal and more than 10dp away
 * drag the image under the finger and set isEnterControl. On release, a dragged image that is
 * still over 10dp from rest makes the cell ask its listener for removal; anything else animates
 * the image back to zero. setEnableDelete turns the whole touch handling on or off.
 */
package com.jalvilin.kissone.viewHolders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.ShapeInfo;
import com.jalvilin.kissone.tools.Dimen;

public class ShapeViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
    private ImageView imageView;
    private ShapeInfo shapeInfo;

    /**
     * Where the last ACTION_DOWN landed; each move measures its deltas from here.
     */
    private float touchX;
    private float touchY;

    /**
     * True only while the latest move was horizontal and past the 10dp threshold; ACTION_UP reads
     * it to choose between removing and springing back.
     */
    private boolean isEnterControl;

    public ShapeViewHolderListener listener;

    public ShapeViewHolder(View itemView) {
        super(itemView);
        this.initViews(itemView);
    }

    private void initViews(View itemView) {
        this.imageView = itemView.findViewById(R.id.image_view);
        // Swipe handling is on from the start; setEnableDelete can turn it off.
        itemView.setOnTouchListener(this);

        // cx is the item width minus half the image width, and it is written as the image's left
        // margin.
        int cx = (int) (itemView.getWidth() - this.imageView.getWidth() * 0.5);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.imageView.getLayoutParams();
        params.leftMargin = cx;
        this.imageView.setLayoutParams(params);
    }

    /**
     * Passing false removes the touch listener, so swipes are ignored entirely.
     */
    public void setEnableDelete(boolean yesOrNo) {
        if (yesOrNo)
            this.itemView.setOnTouchListener(this);
        else
            this.itemView.setOnTouchListener(null);
    }

    public void updateShapeInfo(ShapeInfo shapeInfo) {
        this.shapeInfo = shapeInfo;
        int resId = this.getResIDByIndex(shapeInfo.shapeIndex);
        this.imageView.setImageResource(resId);
        // The translation is reset because a recycled holder may still hold an earlier drag
        // offset.
        this.imageView.setTranslationX(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A shape with index 100 returns false, so its touches are not consumed and it is never
        // dragged.
        if (this.shapeInfo.shapeIndex == 100)
            return false;

        final int action = event.getAction();
        final float eX = event.getX();
        final float eY = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            this.touchX = eX;
            this.touchY = eY;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            float deltaX = eX - this.touchX;
            float deltaY = eY - this.touchY;
            // Only a move where horizontal travel beats vertical counts as a drag. A move of 15dp
            // across and 5dp down drags the image; 15dp across and 20dp down does not, and clears
            // the flag.
            if (Math.abs(deltaX) > Math.abs(deltaY)){
                if (Math.abs(deltaX) > Dimen.dpToPixel(10)) {
                    // The image follows the finger, and the flag arms the removal decision made on
                    // release.
                    this.moveShapeViewAtCenterX(eX);
                    this.isEnterControl = true;
                }
                else {
                    this.isEnterControl = false;
                }
            }
            else {
                this.isEnterControl = false;
            }
        }
        else if (action == MotionEvent.ACTION_UP) {
            // Removal needs both the flag from the last move and a current offset beyond 10dp;
            // otherwise the image springs back.
            if (this.isEnterControl) {
                if (Math.abs(this.imageView.getTranslationX()) > Dimen.dpToPixel(10)) {
                    if (this.listener != null)
                        this.listener.willRemoveCell(this.shapeInfo);
                }
                else {
                    this.backAnimation();
                }
            }
            else {
                this.backAnimation();
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            this.backAnimation();
        }

        // Every other event is consumed, so the later moves and the release keep reaching this
        // handler.
        return true;
    }

    private void moveShapeViewAtCenterX(float cx) {
        // The offset is the touch x minus half the item width, so a touch at the item's centre
        // gives 0. With a width of 600, a touch at 450 gives 150.
        float tx = (int) (cx - itemView.getWidth() * 0.5);
        this.imageView.setTranslationX(tx);
    }

    private void backAnimation() {
        AnimatorSet set = new AnimatorSet();
        // The image eases back to zero translation over 200 ms, while the flag is cleared at once
        // rather than when the animation ends.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this.imageView, "translationX", 0);
        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(animator1);
        set.start();

        this.isEnterControl = false;
    }

    /**
     * Indexes 0 to 4 map to shape1 to shape5, and any other index returns 0; for example, index 2
     * gives shape3.
     */
    private int getResIDByIndex(int index) {
        if (index == 0) {
            return R.mipmap.shape1;
        }
        else if (index == 1) {
            return R.mipmap.shape2;
        }
        else if (index == 2) {
            return R.mipmap.shape3;
        }
        else if (index == 3) {
            return R.mipmap.shape4;
        }
        else if (index == 4) {
            return R.mipmap.shape5;
        }
        else return 0;
    }

    /**
     * Implemented by the owner of the list, which is expected to remove the given shape's cell.
     */
    public interface ShapeViewHolderListener {
        void willRemoveCell(ShapeInfo shapeInfo);
    }
}
