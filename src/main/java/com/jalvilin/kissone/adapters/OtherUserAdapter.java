/*
 * Builds a two-group grouped list for another user's profile. Group 0 shows one UserGameCell per
 * recent GameInfo, and group 1 shows a single UserRankingCell with a ranking number. Each group
 * has a section_user header titled by its position and no footer. Both groups appear only after
 * updateData has supplied a non-null list, since the group count is zero before that.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.View;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.UserGameCell;
import com.jalvilin.kissone.customViews.customViews.UserRankingCell;
import com.jalvilin.kissone.customViews.customViews.UserSectionView;
import com.jalvilin.kissone.dataModels.GameInfo;

import java.util.List;

public class OtherUserAdapter extends GroupedRecyclerViewAdapter {
    static final int VIEW_TYPE_GAME = 0;
    static final int VIEW_TYPE_RANKING = 1;

    private Context mContext;
    private int indexNo;
    private List<GameInfo> gameItems;
    public OtherUserAdapterListener adapterListener;


    public OtherUserAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public OtherUserAdapter(Context context, boolean isAlwaysShowHeaderFooter) {
        super(context, isAlwaysShowHeaderFooter);
        mContext = context;
    }

    /**
     * Two groups once a list is set and zero before; an empty list still gives two groups, the
     * first with no children.
     */
    @Override
    public int getGroupCount() {
        if(gameItems != null) {
            return 2;
        }
        return 0;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.section_user;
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
     * Group 0 has one child per game. gameItems is non-null here, since there are no groups while
     * it is null.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if(groupPosition == 0) {
            return gameItems.size();
        }
        else {
            return 1;
        }
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    /**
     * The child view type from getChildViewType picks the layout: game children use cell_user_game
     * and the ranking group uses cell_user_ranking.
     */
    @Override
    public int getChildLayout(int viewType) {
        if(viewType == VIEW_TYPE_GAME) {
            return R.layout.cell_user_game;
        }
        return R.layout.cell_user_ranking;
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        if(groupPosition == 0) {
            return VIEW_TYPE_GAME;
        }
        else {
            return VIEW_TYPE_RANKING;
        }
    }

    /**
     * The header's root view must be a UserSectionView; its title is chosen by group position.
     */
    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        UserSectionView sectionView = (UserSectionView)holder.itemView;

        if (groupPosition == 0) {
            sectionView.setTitle(mContext.getString(R.string.recent_plays));
        }
        else if(groupPosition == 1){
            sectionView.setTitle(mContext.getString(R.string.her_ranking));
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    /**
     * In group 0 the child position indexes gameItems; the single child of group 1 shows the
     * stored indexNo.
     */
    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            UserGameCell gameCell = (UserGameCell)holder.itemView;
            gameCell.setGameInfo(gameItems.get(childPosition));
        }
        else if(groupPosition == 1){
            UserRankingCell rankingCell = (UserRankingCell)holder.itemView;
            rankingCell.setIndexNo(indexNo);
        }
    }

    // 更新显示的 items
    public void updateData(List<GameInfo> items, int indexNo){
        // Both values are stored before the single refresh, so the game list and the ranking cell
        // redraw together.
        gameItems = items;
        this.indexNo = indexNo;

        notifyDataChanged();
    }

    public List<GameInfo> getGameItems(){
        return gameItems;
    }

    public interface OtherUserAdapterListener {
    }

    private void didSelectedWithCellView(View view){

    }
}
