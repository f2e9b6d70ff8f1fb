/*
 * Fills HomeGameCell views with GameInfo entries. updateData keeps the given list by reference and
 * redraws every row.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.customViews.homePages.HomeGameCell;
import com.jalvilin.kissone.dataModels.GameInfo;

import java.util.List;

/**
 * One HomeGameCell per game (the same cell as the home list); tapping a cell opens its game.
 */
public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<GameInfo> items;
    private Context mContext;

    public GameListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.cell_home_game, parent, false);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the cell view
        // does all the binding.
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cell_home_game root is a HomeGameCell.
        ((HomeGameCell)holder.itemView).setGameInfo(items.get(position));
    }

    @Override
    public int getItemCount() {
        // With no list set yet, no cells are shown.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public void updateData(List<GameInfo> list) {
        this.items = list;
        notifyDataSetChanged();
    }
}
