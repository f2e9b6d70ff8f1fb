/*
 * Shows a fixed number of rows of shapes in a RecyclerView and keeps its own list in step with a
 * ShapeAdapter. Rows whose shapeIndex is 100 act as empty placeholders. prepareToAdd may insert an
 * extra placeholder at the front. didAddWithFloatingView then animates a dragged image onto the
 * chosen row and fills that row when the animation ends. cancelToAdd drops the extra placeholder
 * again. The adapter's onRemoveCell callback removes a row and tops the list back up with a
 * placeholder. Each add or remove reports the number of real shapes to the listener.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.adapters.ShapeAdapter;
import com.jalvilin.kissone.dataModels.ShapeInfo;
import com.jalvilin.kissone.tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class ProgrammingListView extends FrameLayout implements ShapeAdapter.ShapeAdapterListener {
    /**
     * getInsertFrame multiplies this by a row index to get that row's vertical offset in pixels.
     */
    static final int kCellHeight = Dimen.dpToPixel(60);

    private RecyclerView recyclerView;
    private ShapeAdapter shapeAdapter;
    /**
     * This list is passed to the adapter after every change. It holds maxCount entries, plus one
     * extra placeholder at index 0 while an add is pending on a full list.
     */
    private List<ShapeInfo> items = new ArrayList<>();
    private int maxCount;  // 最多count个元素
    private boolean isPreparing; // 是否处理准备Add状态
    public  ProgrammingListViewListener listener;

    public ProgrammingListView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ProgrammingListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgrammingListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_programing_list, null);
        this.addView(view);

        this.recyclerView = view.findViewById(R.id.recycle_view);
        shapeAdapter = new ShapeAdapter(context);
        shapeAdapter.listener = this;
        recyclerView.setAdapter(shapeAdapter);
    }

    // 设置最多个数
    public void setMaxCount(int maxCount) {
        // Any shapes already shown are discarded, and every slot starts as a placeholder.
        items.clear();
        this.maxCount = maxCount;
        for (int i = 0; i < maxCount; i++) {
            ShapeInfo info = new ShapeInfo();
            info.shapeIndex = 100;
            items.add(info);
        }

        shapeAdapter.updateItems(items);
    }

    // 准备添加形状
    public void prepareToAdd() {
        // The flag makes repeated calls do nothing until cancelToAdd or addCompleted clears it.
        if (!isPreparing) {
            isPreparing = true;
            int index = this.findLastTempShapeInfo();
            // An extra row is only inserted when none of the first maxCount rows is empty, so the
            // list grows to maxCount + 1.
            if (index == -1) {
                ShapeInfo info = new ShapeInfo();
                info.shapeIndex = 100;
                items.add(0, info);
                shapeAdapter.addNew(items);
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }

    // 取消添加形状
    public void cancelToAdd() {
        if (isPreparing) {
            isPreparing = false;
            // Only the extra row added by prepareToAdd is removed, so a list of exactly maxCount
            // rows is left untouched.
            if (items.size() > this.maxCount) {
                if (items.get(0).shapeIndex == 100) {
                    items.remove(0);
                    shapeAdapter.removeAtIndex(items, 0);
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    // 拖动视图结束
    public void didAddWithFloatingView(ImageView view, ShapeInfo info) {
        // The target is computed before any list change, so the animation and addCompleted both
        // aim at the same placeholder row.
        Rect targetFrame = this.getInsertFrame();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The centres come from RelativeLayout margins, so the translation below only lands
        // correctly if the floating view and this view share the same parent coordinates.
        float centerX = (float) (params.leftMargin + params.width * 0.5);
        float centerY = (float) (params.topMargin + params.height * 0.5); // 当前中心点

        float targetCenterX = (float) (targetFrame.left + targetFrame.width() * 0.5);
        float targetCenterY = (float) (targetFrame.top + targetFrame.height() * 0.5); // 目标点

        float scaleX = view.getScaleX(); // 原始缩放
        float scaleY = view.getScaleY();

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animX2 = ObjectAnimator.ofFloat(view, "scaleX", scaleX, 1);
        ObjectAnimator animY2 = ObjectAnimator.ofFloat(view, "scaleY", scaleY, 1);
        // The offsets move the floating view's centre onto the centre of the insert frame while
        // its scale eases back to 1.
        ObjectAnimator tranX = ObjectAnimator.ofFloat(view, "translationX", targetCenterX - centerX);
        ObjectAnimator tranY = ObjectAnimator.ofFloat(view, "translationY", targetCenterY - centerY);

        set.setDuration(200);
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(animX2, animY2, tranX, tranY);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                // The list is only updated once the movement finishes. A cancelled animation never
                // adds the shape.
                addCompleted(view, info);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    // 添加动作结束
    private void addCompleted(ImageView view, ShapeInfo info) {
        isPreparing = false;
        view.setVisibility(View.INVISIBLE);

        // After prepareToAdd on a full list, the placeholder it inserted at 0 is the one found
        // here, so the new shape fills row 0.
        int lastTemp = this.findLastTempShapeInfo();
        if (lastTemp == -1) {
            ShapeInfo tempInfo = items.get(0);
            if (tempInfo.shapeIndex == 100) {
                tempInfo.shapeIndex = info.shapeIndex;
                tempInfo.shapeId = info.shapeId;
                tempInfo.timeStamp = info.timeStamp;
            }
            else {
                items.add(0, info);
            }
        }
        else {
            // The placeholder object is filled in place rather than replaced, so its position and
            // identity in the list stay the same.
            ShapeInfo originInfo = items.get(lastTemp);
            originInfo.shapeIndex = info.shapeIndex;
            originInfo.shapeId = info.shapeId;
            originInfo.timeStamp = info.timeStamp;
        }

        shapeAdapter.updateItems(items);

        // The intensity is taken from the added shape, while count is recomputed over the whole
        // list after the update.
        float intense = getIntensity(info.shapeIndex);
        int count = getCount();
        if (listener != null) listener.addShapeFinished(this, intense, count);
    }

    // 获取插入位置的frame
    private Rect getInsertFrame() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        int lastTemp = this.findLastTempShapeInfo();
        // For example, with the last placeholder at index 2 the target sits two cell heights, 120
        // dp, below this view's top margin.
        int height = lastTemp == -1 ? 0 : lastTemp * kCellHeight;

        int length = Dimen.dpToPixel(32);
        // This gives a 32 dp square centred horizontally across this view's layout width and
        // vertically within the row.
        int x = (int) (params.leftMargin + (params.width - length) * 0.5);
        int y = (int) (params.topMargin + height + (kCellHeight - length) * 0.5);

        return new Rect(x, y, x + length, y + length);
    }

    // 找到最后一个占位元素的位置
    private int findLastTempShapeInfo() {
        // Only the first maxCount rows are scanned, from the bottom up. After setMaxCount(5), the
        // first shape therefore goes to index 4.
        for (int i = maxCount - 1; i >= 0; i--) {
            ShapeInfo info = items.get(i);
            if (info.shapeIndex == 100)
                return i;
        }

        return -1;
    }

    // 获取shape个数
    private int getCount() {
        int count = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ShapeInfo data = items.get(i);
            if (data.shapeIndex != 100) {
                ++count;
            }
        }

        return count;
    }

    private int indexOfRemove(ShapeInfo info) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            ShapeInfo data = items.get(i);
            // Rows are matched by shapeId alone, and the first match is the one removed.
            if (info.shapeId == data.shapeId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onRemoveCell(ShapeInfo info) {
        int index = this.indexOfRemove(info);
        if (index != -1) {
            items.remove(index);
            shapeAdapter.removeAtIndex(items, index);
            // A fresh placeholder goes to the front, so the list returns to maxCount rows and the
            // real shapes shift down one row.
            if (items.size() < this.maxCount) {
                ShapeInfo temp = new ShapeInfo();
                temp.shapeIndex = 100;
                items.add(0, temp);
                shapeAdapter.addNew(items);
            }

            int count = getCount();
            if (listener != null) listener.removeShape(this, info, count);
        }
    }

    // 获取强度 0-1
    private float getIntensity(int index) {
        // For example, index 0 gives 0.2 and index 4 gives 1.0.
        return (float) ((index + 1) * 0.2);
    }

    // 代理
    public interface ProgrammingListViewListener {
        void addShapeFinished(ProgrammingListView view, float intense, int count);
        void removeShape(ProgrammingListView view, ShapeInfo shapeInfo, int count);
    }
}
