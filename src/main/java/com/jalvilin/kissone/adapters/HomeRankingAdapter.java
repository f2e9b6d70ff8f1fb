/*
 * Backs a two-group ranking screen: group 0 shows the top players and group 1 shows a list of
 * notable users. updateData fills both lists from one JSON object, and updateDataAll later swaps
 * in only the second list. Nothing is shown until both lists are set.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.homePages.DarenCell;
import com.jalvilin.kissone.customViews.homePages.SuperManCell;
import com.jalvilin.kissone.dataModels.GiftInfo;
import com.jalvilin.kissone.dataModels.NiurenInfo;
import com.jalvilin.kissone.dataModels.RankingUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeRankingAdapter extends GroupedRecyclerViewAdapter {

    final static int VIEW_TYPE_DAREN        = 0;
    final static int VIEW_TYPE_SUPER        = 1;

    /**
     * Holds at most four records, because updateData truncates userPlayRecords.
     */
    private List<RankingUserInfo> darenInfos;
    private List<GiftInfo> giftInfos;
    private List<NiurenInfo> niurenInfos;
    private boolean isLongTouch;
    private Context mContext;

    public HomeRankingAdapter(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    public HomeRankingAdapter(@NonNull Context context, boolean hasFooter) {
        super(context, hasFooter);
        mContext = context;
    }


    @Override
    public int getGroupCount() {
        // darenInfos is set only by updateData, so calling updateDataAll first still yields 0
        // groups.
        if (darenInfos != null && niurenInfos != null) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // Only group 0 gets a header, while both groups get a footer; all of them use the same
        // empty layout.
        return groupPosition == 0;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return true;
    }

    @Override
    public int getFooterLayout(int groupPosition) {
        return R.layout.cell_empty_footer;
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
        // Group 0 binds a DarenCell and group 1 a SuperManCell, matching the layouts chosen
        // through getChildViewType.
        if (groupPosition == 0) {
            ((DarenCell)holder.itemView).updateItems(darenInfos);
        } else {
            ((SuperManCell)holder.itemView).setNiurenInfos(niurenInfos);
        }
    }

    /**
     * Parses gifts, notable users and play records into temporary lists, then assigns them
     * together. Any exception is swallowed and leaves the previous lists in place.
     */
    public void updateData(JSONObject data) {
        try {
            JSONArray giftJsonArr = data.getJSONArray("gifts");
            JSONArray niurenJsonArr = data.getJSONArray("powerfulUsers");
            JSONArray rankingJsonArr = data.getJSONArray("userPlayRecords");

            List<GiftInfo> giftInfosTemp = new ArrayList<GiftInfo>();
            for (int i = 0; i < giftJsonArr.length(); i++  ) {
                JSONObject giftJson = giftJsonArr.getJSONObject(i);
                GiftInfo giftInfo = new GiftInfo(giftJson);
                giftInfosTemp.add(giftInfo);
            }

            List<RankingUserInfo> rankingItemsTemp = new ArrayList<RankingUserInfo>();
            // Example: 10 records keep the first 4, while 2 records keep both.
            int rankingSize = Math.min(rankingJsonArr.length(), 4);
            for (int i = 0; i < rankingSize; i++  ) {
                JSONObject rankingJson = rankingJsonArr.getJSONObject(i);
                RankingUserInfo rankingInfo = new RankingUserInfo(rankingJson);
                rankingItemsTemp.add(rankingInfo);
            }

            List<NiurenInfo> niurenInfos = new ArrayList<NiurenInfo>();
            for (int i = 0; i < niurenJsonArr.length(); i++  ) {
                JSONObject niurenJson = niurenJsonArr.getJSONObject(i);
                NiurenInfo niurenInfo = new NiurenInfo(niurenJson);
                niurenInfos.add(niurenInfo);
            }

            this.darenInfos = rankingItemsTemp;
            this.giftInfos = giftInfosTemp;
            this.niurenInfos = niurenInfos;
            notifyDataChanged();
        } catch (Exception e) {

        }
    }

    /**
     * data must be a JSONArray; anything else throws ClassCastException, which is swallowed. Only
     * the second group's list is replaced.
     */
    public void updateDataAll(Object data) {
        try {
            JSONArray resultArr = (JSONArray)data;
            List<NiurenInfo> niurenInfos = new ArrayList<NiurenInfo>();
            for (int i = 0; i < resultArr.length(); i++  ) {
                JSONObject niurenJson = resultArr.getJSONObject(i);
                NiurenInfo niurenInfo = new NiurenInfo(niurenJson);
                niurenInfos.add(niurenInfo);
            }

            this.niurenInfos = niurenInfos;
            notifyDataChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the stored list itself, not a copy, so changes by the caller show up on the next
     * bind.
     */
    public List<RankingUserInfo> getDarenInfos() {
        return darenInfos;
    }

    public List<NiurenInfo> getNiurenInfos() {
        return niurenInfos;
    }

    private void didSelectedWithCellView(View cell) {

    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return VIEW_TYPE_DAREN;
        } else  {
            return VIEW_TYPE_SUPER;
        }
    }

    @Override
    public int getChildLayout(int viewType) {
        if (viewType == VIEW_TYPE_DAREN) {
            return R.layout.cell_daren;
        } else {
            return R.layout.cell_super_man;
        }
    }


    public interface HomeRankingAdapterListener{

    }


    public HomeRankingAdapterListener adapterListener;
}
