/*
 * Shows ShapeInfo rows in a RecyclerView with a fixed number of slots, where a shapeIndex of 100
 * marks a slot that getCount does not count. prepareToAdd puts a marked row at the top when none
 * of the first maxCount rows is marked, and cancelToAdd takes that row off again.
 * didAddWithFloatingView calls prepareToAdd and then, 250 ms later through MainHandler, writes the
 * given index into a marked slot and reports an intensity and the filled count to the listener.
 * setMaxCount has to run before the add methods, because findLastTempShapeInfo reads positions up
 * to maxCount - 1.
 */
package com.jalvilin.kissone.customViews.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.adapters.ShapeAdapter;
import com.jalvilin.kissone.dataModels.ShapeInfo;
import com.jalvilin.kissone.tools.Dimen;
import com.jalvilin.kissone.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;

public class PlayShapeListView extends FrameLayout implements ShapeAdapter.ShapeAdapterListener {
    static final int kCellHeight = Dimen.dpToPixel(60.0F);
    private int maxCount;
    private RecyclerView recyclerView;
    private ShapeAdapter shapeAdapter;
    private List<ShapeInfo> items = new ArrayList<>();
    /**
     * Set by prepareToAdd and cleared by cancelToAdd and addCompleted, so repeated prepare or
     * cancel calls do nothing.
     */
    private boolean isPreparing; // 准备添加事件

    public interface PlayShapeListViewListener {
        void addShapeFinished(PlayShapeListView listView, float intensity, int count);
    }

    public PlayShapeListViewListener listener;

    public PlayShapeListView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PlayShapeListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PlayShapeListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View contentView = View.inflate(context, R.layout.view_programing_list, null);
        addView(contentView);
        recyclerView = contentView.findViewById(R.id.recycle_view);
        shapeAdapter = new ShapeAdapter(context);
        shapeAdapter.listener = this;
        shapeAdapter.enableDelete = false;
        recyclerView.setAdapter(shapeAdapter);
    }

    /**
     * Replaces every row with count marked rows; a count of 0 leaves the list empty.
     */
    public void setMaxCount(int count) {
        items.clear();
        maxCount = count;
        for (int i=0; i < count; i++) {
            ShapeInfo shapeInfo = new ShapeInfo();
            shapeInfo.shapeIndex = 100;
            items.add(shapeInfo);
        }
        shapeAdapter.updateItems(items);
    }

    public void prepareToAdd() {
        int lastTempShapeIndex;

        if (isPreparing) {
            return;
        }

        isPreparing = true;

        // A new row is added only when no marked slot exists among the first maxCount rows;
        // otherwise addCompleted fills the slot that already exists.
        lastTempShapeIndex = findLastTempShapeInfo();
        if (lastTempShapeIndex == -1) {
            ShapeInfo shapeInfo = new ShapeInfo();
            shapeInfo.shapeIndex = 100;
            items.add(0, shapeInfo);
            shapeAdapter.addNew(items);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public void cancelToAdd() {
        if (!isPreparing) {
            return;
        }

        isPreparing = false;

        // Only the extra row that prepareToAdd inserted is removed: the list must be longer than
        // maxCount and its top row still marked, so 6 rows with maxCount 5 go back to 5.
        if (items.size() > maxCount && items.get(0).shapeIndex == 100) {
            items.remove(0);
            shapeAdapter.removeAtIndex(items, 0);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public void didAddWithFloatingView(final int index) {
        prepareToAdd();
        // Between this call and addCompleted, isPreparing stays true, so another prepareToAdd in
        // that time returns at once.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                addCompleted(index);
            }
        }, 250);
    }

    private void addCompleted(int index) {
        int lastTempShapeIndex;

        ShapeInfo shapeInfo;
        isPreparing = false;

        // With maxCount 3 and shapeIndex values [7, 100, 100], position 2 is filled; with no
        // marked slot, row 0 is filled if marked, or else a new row is inserted at the top.
        lastTempShapeIndex = findLastTempShapeInfo();
        if (lastTempShapeIndex == -1) {
            shapeInfo = items.get(0);
            if (shapeInfo.shapeIndex == 100) {
                shapeInfo.shapeIndex = index;
            } else {
                shapeInfo = new ShapeInfo();
                shapeInfo.shapeIndex = index;
                items.add(0, shapeInfo);
            }
        } else {
            shapeInfo = items.get(lastTempShapeIndex);
            shapeInfo.shapeIndex = index;
        }

        shapeAdapter.updateItems(items);

        float intensity = getIntensity(index);
        int count = getCount();

        if (listener != null) {
            listener.addShapeFinished(this, intensity, count);
        }
    }

    /**
     * Rebuilds the list with maxCount marked rows, dropping every filled shape and any extra rows.
     */
    public void resetTableView(){
        setMaxCount(maxCount);
    }

    /**
     * Scans from position maxCount - 1 down to 0 and returns the first marked position it finds,
     * which is the highest one; rows past maxCount are not checked, and -1 means none is marked.
     */
    private int findLastTempShapeInfo() {
        int result = -1;
        for (int i=maxCount-1; i>=0; i--) {
            ShapeInfo shapeInfo = items.get(i);
            if (shapeInfo.shapeIndex == 100) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public void onRemoveCell(ShapeInfo shapeInfo) {

    }

    /**
     * Counts the rows whose shapeIndex is not 100, across the whole list, including rows past
     * maxCount.
     */
    private int getCount() {
        int result = 0;
        for (int i = 0, cnt = items.size(); i<cnt; i++) {
            if (items.get(i).shapeIndex != 100) {
                result++;
            }
        }
        return result;
    }

    private int indexOfRemove(ShapeInfo shapeInfo) {
        int ret = -1;
        int i, cnt;
        ShapeInfo tmpShape;
        cnt = items.size();
        for (i = 0; i < cnt; i++){
            tmpShape = items.get(i);
            if(shapeInfo.shapeId == tmpShape.shapeId) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private float getIntensity(int index) {
        // Grows by 0.2 per index step: index 0 gives 0.2 and index 4 gives 1.0.
        return (float)((index + 1) * 0.2);
    }
}
