/*
 * Shows the ranking list in DarenItemViewHolder cells and reports taps as positions. Each holder
 * gets this adapter as its listener when it is created. On a tap the holder hands back the
 * RankingUserInfo it shows, and the adapter turns that into a position with indexOf before calling
 * cellSelectedListener.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.RankingUserInfo;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.viewHolders.DarenItemViewHolder;

import java.util.List;

/**
 * Ranking rows, one DarenItemViewHolder per user. A row tap is reported to cellSelectedListener
 * with the row's position.
 */
public class DarenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DarenItemViewHolder.DarenItemViewHolderListener {

    private List<RankingUserInfo> items;
    private Context mContext;

    public CellSelectedListener cellSelectedListener;

    public DarenAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_daren_item, parent, false);
        DarenItemViewHolder vh = new DarenItemViewHolder(v);
        // Set once when the holder is created, so the holder stays wired to this adapter when
        // RecyclerView reuses it for other rows.
        vh.listener = this;
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DarenItemViewHolder)holder).setDarenInfo(this.items.get(position));
    }

    @Override
    public int getItemCount() {
        // With no list set yet, no rows are shown.
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public void updateItems(List<RankingUserInfo> updateItems) {
        this.items = updateItems;
        this.notifyDataSetChanged();
    }

    @Override
    public void didSelectedWithUserInfo(RankingUserInfo userInfo) {
        if (cellSelectedListener != null && items != null) {
            // indexOf matches by equals, so equal entries all map to the first one's index, and a
            // user no longer in the list is passed on as -1.
            cellSelectedListener.didSelectedAtIndex(items.indexOf(userInfo));
        }
    }
}
