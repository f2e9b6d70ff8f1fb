/*
 * Builds the home screen's grouped list from one server JSON object. updateData parses the game,
 * banner and ranking arrays into temporary lists and assigns them to the fields only after every
 * parse succeeds. handleGameItems then splits the games between a shared group cell and one group
 * per remaining enabled game. The group callbacks read those fields: getChildViewType and
 * onBindChildViewHolder must agree on the position-to-cell mapping, and getGroupCount and
 * hasFooter must agree on the count.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.homePages.HomeBannerCell;
import com.jalvilin.kissone.customViews.homePages.HomeGameCell;
import com.jalvilin.kissone.customViews.homePages.HomeGameGroupCell;
import com.jalvilin.kissone.customViews.homePages.HomeRankingCell;
import com.jalvilin.kissone.dataModels.GameInfo;
import com.jalvilin.kissone.dataModels.LunboInfo;
import com.jalvilin.kissone.dataModels.RankingItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fixed group order: 0 is the banner, 1 the ranking, 2 the game group cell, and each group from 3
 * on shows one entry of singleGameItems. Every group has exactly one child and an empty header. Only
 * the last group has a footer.
 */
public class HomeGameAdapter extends GroupedRecyclerViewAdapter {

    /**
     * The values getChildViewType returns and getChildLayout turns back into layouts; they must
     * stay distinct or two cell kinds would share a layout.
     */
    final static int VIEW_TYPE_BANNER     = 0;
    final static int VIEW_TYPE_RANKING    = 1;
    final static int VIEW_TYPE_GAME_GROUP = 2;
    final static  int VIEW_TYPE_GAME       = 3;

    private List<LunboInfo> lunboItems;
    /**
     * Created non-null so getGroupCount and hasFooter can call size() before updateData has run;
     * its size drives the whole group count.
     */
    private List<GameInfo> singleGameItems = new ArrayList<GameInfo>();
    private List<GameInfo> groupGameItems = new ArrayList<GameInfo>();
    private List<RankingItem> rankingItems;
    private boolean isLongTouch;
    private Context mContext;
    private int allPlayCount;

    public HomeGameAdapter(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public HomeGameAdapter(@NonNull Context context, boolean hasFooter) {
        super(context, hasFooter);
        mContext = context;
    }


    /**
     * Example: 4 single games give 7 groups (banner, ranking, group cell, then 4 game groups).
     * With no single games the count is 0, so the banner and ranking vanish as well.
     */
    @Override
    public int getGroupCount() {
        if (singleGameItems.size() > 0) {
            return singleGameItems.size() + 3;
        }
        return 0;
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        // Repeats the getGroupCount formula minus one, so the footer lands on the last group.
        // Example: 2 single games give 5 groups, so the footer is on group 4. With none the target
        // is -1, which no position matches.
        return  groupPosition == (singleGameItems.size() > 0 ? singleGameItems.size() + 3 : 0) - 1;
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return R.layout.cell_empty_footer_game;
    }

    @Override
    public int getHeaderLayout(int groupPosition) {
        return R.layout.cell_empty_footer;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        // Branch order must match getChildViewType or the casts fail. Group 3 maps to
        // singleGameItems[0], group 4 to singleGameItems[1], and so on.
        if (groupPosition == 0) {
            ((HomeBannerCell)holder.itemView).setLunboInfos(lunboItems);
        } else if (groupPosition == 1) {
            ((HomeRankingCell)holder.itemView).setRankingItems(rankingItems, allPlayCount);
        } else if (groupPosition == 2) {
            ((HomeGameGroupCell)holder.itemView).setGameInfos(groupGameItems);
        } else {
            ((HomeGameCell)holder.itemView).setGameInfo(singleGameItems.get(groupPosition - 3));
        }
    }

    /**
     * A missing key, a wrong type or a bad element throws, and the outer catch drops it silently.
     * Because the fields are assigned only after all parsing, the adapter then keeps its previous
     * data.
     */
    public void updateData(JSONObject data) {
        try {
            JSONArray gameJsonArr = data.getJSONArray("gameList");
            JSONArray lunboJsonArr = data.getJSONArray("imgList");
            JSONArray rankingJsonArr = data.getJSONArray("userPlayRecords");
            int allPlayCount = data.getInt("allPlayCount");

            List<GameInfo> gameItemsTemp = new ArrayList<GameInfo>();
            for (int i = 0; i < gameJsonArr.length(); i++  ) {
                JSONObject gameJson = gameJsonArr.getJSONObject(i);
                GameInfo gameInfo = new GameInfo(gameJson);
                gameItemsTemp.add(gameInfo);
            }

            // Appends two locally built entries with ids 100 and 7, which handleGameItems sends to
            // the group cell. If gameList already holds those ids, the group list gets both
            // copies. Errors here are swallowed separately, so the server lists still load.
            try {
                JSONObject gameJson1 = new JSONObject();
                gameJson1.put("gameId", 100);
                gameJson1.put("gameName", "");
                gameJson1.put("playCount", 10);
                GameInfo gameInfo1 = new GameInfo(gameJson1);
                gameItemsTemp.add(gameInfo1);

                JSONObject gameJson2 = new JSONObject();
                gameJson2.put("gameId", 7);
                gameJson2.put("gameName", "");
                gameJson2.put("playCount", 10);
                GameInfo gameInfo2 = new GameInfo(gameJson2);
                gameItemsTemp.add(gameInfo2);
            } catch (Exception e) {

            }

            List<RankingItem> rankingItemsTemp = new ArrayList<RankingItem>();
            for (int i = 0; i < rankingJsonArr.length(); i++  ) {
                JSONObject rankingJson = rankingJsonArr.getJSONObject(i);
                RankingItem rankingItem = new RankingItem(rankingJson);
                rankingItemsTemp.add(rankingItem);
            }

            List<LunboInfo> lunboItemsTemp = new ArrayList<LunboInfo>();
            for (int i = 0; i < lunboJsonArr.length(); i++  ) {
                JSONObject lunboJson = lunboJsonArr.getJSONObject(i);
                LunboInfo lunboItem = new LunboInfo(lunboJson);
                lunboItemsTemp.add(lunboItem);
            }

            // handleGameItems clears and refills the shared lists in place, and notifyDataChanged
            // then rebinds every group against the new state.
            this.allPlayCount = allPlayCount;
            handleGameItems(gameItemsTemp);
            this.lunboItems = lunboItemsTemp;
            this.rankingItems = rankingItemsTemp;
            notifyDataChanged();

        } catch (Exception e) {
        }

    }

    // Games 100 and 7 go into the group cell; every other enabled game gets its own cell.
    private void handleGameItems(List<GameInfo> allGameItems) {
        // Both lists are emptied first so repeated updates don't accumulate entries. The two
        // passes keep the input order within each list.
        singleGameItems.clear();
        groupGameItems.clear();

        for (int i = 0; i < allGameItems.size(); i++) {
            GameInfo gameInfo = allGameItems.get(i);
            if (gameInfo.gameId == 100 || gameInfo.gameId == 7) {
                groupGameItems.add(gameInfo);
            }
        }

        for (int i = 0; i < allGameItems.size(); i++) {
            GameInfo gameInfo = allGameItems.get(i);
            // Ids 100 and 7 go to the group list whether enabled or not; other games need
            // getGameIsEnable() true. Example: ids [5, 100, 9 (disabled), 7] give single [5] and
            // group [100, 7].
            if (gameInfo.gameId != 100 && gameInfo.gameId != 7 && gameInfo.getGameIsEnable()) {
                singleGameItems.add(gameInfo);
            }
        }
    }

    private void didSelectedWithCellView(View cell) {

    }

    /**
     * Groups 0 to 2 are fixed cells and every later group is a single game, mirroring
     * onBindChildViewHolder.
     */
    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return VIEW_TYPE_BANNER;
        } else if (groupPosition == 1) {
            return VIEW_TYPE_RANKING;
        } else if (groupPosition == 2) {
            return VIEW_TYPE_GAME_GROUP;
        } else {
            return VIEW_TYPE_GAME;
        }
    }

    @Override
    public int getChildLayout(int viewType) {
        // Any other value gets the single-game layout.
        if (viewType == VIEW_TYPE_BANNER) {
            return R.layout.cell_home_banner;
        } else if (viewType == VIEW_TYPE_RANKING) {
            return R.layout.cell_home_ranking;
        }  else if (viewType == VIEW_TYPE_GAME_GROUP) {
            return R.layout.cell_home_game_group;
        } else {
            return R.layout.cell_home_game;
        }
    }


    public interface HomeGameAdapterListener{

    }


    public HomeGameAdapterListener adapterListener;
}
