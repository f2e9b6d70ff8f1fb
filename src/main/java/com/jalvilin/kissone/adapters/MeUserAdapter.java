/*
 * Drives a two-section profile list: recent games with one row per game, then one ranking row.
 * updateData sets the game list and rank number together, and the group callbacks read them. Both
 * groups have a titled header and no footer.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.customViews.UserGameCell;
import com.jalvilin.kissone.customViews.customViews.UserRankingCell;
import com.jalvilin.kissone.customViews.customViews.UserSectionView;
import com.jalvilin.kissone.dataModels.GameInfo;

import java.util.List;

public class MeUserAdapter extends GroupedRecyclerViewAdapter {

    final static int VIEW_TYPE_GAME        = 0;
    final static int VIEW_TYPE_RANKING     = 1;
    private int indexNo;
    private List<GameInfo> gameItems;
    private Context mContext;

    public MeUserAdapter(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public MeUserAdapter(@NonNull Context context, boolean hasFooter) {
        super(context, hasFooter);
        mContext = context;
    }


    @Override
    public int getGroupCount() {
        // gameItems is set only through updateData; until then the list is empty.
        if (gameItems != null) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return 0;
    }

    @Override
    public int getHeaderLayout(int groupPosition) {
        return R.layout.section_user;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An empty game list leaves group 0 with just its header.
        if (groupPosition == 0) {
            return gameItems.size();
        } else {
            return 1;
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        // Every header uses section_user, so the cast assumes that layout's root is a
        // UserSectionView.
        UserSectionView sectionView = (UserSectionView)holder.itemView;
        if (groupPosition == 0) {
            sectionView.setTitle(mContext.getString(R.string.recent_plays));
        } else if (groupPosition == 1) {
            sectionView.setTitle(mContext.getString(R.string.my_ranking));
        }
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        // childPosition indexes gameItems directly, because group 0 has one child per game.
        if (groupPosition == 0) {
            GameInfo gameInfo = gameItems.get(childPosition);
            ((UserGameCell)holder.itemView).setGameInfo(gameInfo);
        } else if (groupPosition == 1) {
            ((UserRankingCell)holder.itemView).setIndexNo(indexNo);
        }
    }

    /**
     * Stores the caller's list reference rather than a copy; a null list makes getGroupCount
     * return 0.
     */
    public void updateData(List<GameInfo> gameItems, int indexNo) {
        this.gameItems = gameItems;
        this.indexNo = indexNo;
        notifyDataChanged();
    }

    public List<GameInfo> getGameItems() {
        return gameItems;
    }

    private void didSelectedWithCellView(View cell) {

    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return VIEW_TYPE_GAME;
        } else  {
            return VIEW_TYPE_RANKING;
        }
    }

    @Override
    public int getChildLayout(int viewType) {
        if (viewType == VIEW_TYPE_GAME) {
            return R.layout.cell_user_game;
        } else {
            return R.layout.cell_user_ranking;
        }
    }


    public interface MeUserAdapterListener{

    }


    public MeUserAdapterListener adapterListener;
}
