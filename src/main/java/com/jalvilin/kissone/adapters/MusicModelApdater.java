/*
 * Shows each MusicModelInfo as its own group in a grouped RecyclerView adapter. Each group has a
 * header inflated from cell_empty_footer and left unbound, then exactly one MusicModelCell child
 * bound to that group's model, and no footer. updateData swaps in a new list and triggers a full
 * rebuild.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.View;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.MusicModelCell;
import com.jalvilin.kissone.dataModels.MusicModelInfo;

import java.util.List;

public class MusicModelApdater extends GroupedRecyclerViewAdapter {
    static final int VIEW_TYPE_GAME = 0;
    private Context mContext;
    private List<MusicModelInfo> items;

    public MusicModelApdater(Context context) {
        super(context);
        mContext = context;
    }

    public MusicModelApdater(Context context, boolean isAlwaysShowHeaderFooter) {
        super(context, isAlwaysShowHeaderFooter);
        mContext = context;
    }

    /**
     * One group per model; zero while no list has been set.
     */
    @Override
    public int getGroupCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Every group's header uses this one layout, and onBindHeaderViewHolder leaves it as inflated.
     */
    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.cell_empty_footer;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    /**
     * Each group has exactly one child, the model cell.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.cell_music_model;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    /**
     * The child's root view must be a MusicModelCell. The group position indexes the model list
     * directly, since each group holds one model.
     */
    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        MusicModelCell modelCell = (MusicModelCell)holder.itemView;
        MusicModelInfo model = items.get(groupPosition);
        modelCell.setMusicModelInfo(model);
    }

    // 更新显示的 items
    public void updateData(List<MusicModelInfo> items) {
        // Keeps the caller's list reference; notifyDataChanged makes the grouped adapter recompute
        // its groups and redraw.
        this.items = items;

        notifyDataChanged();
    }


    private void didSelectedWithCellView(View view) {

    }
}
