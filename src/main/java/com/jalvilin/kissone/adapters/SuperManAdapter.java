/*
 * Shows a list of NiurenInfo entries in a RecyclerView, one cell_niuren_item cell each, with a
 * single view type. The list is held as given to updateItems, which redraws every row; while it is
 * null, no rows appear.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.NiurenInfo;
import com.jalvilin.kissone.viewHolders.NiurenViewHolder;

import java.util.List;

public class SuperManAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<NiurenInfo> items;
    private Context mContext;

    public SuperManAdapter(Context context) {
        this.mContext = context;
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_niuren_item, parent, false);
        return new NiurenViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NiurenViewHolder niurenViewHolder = (NiurenViewHolder)holder;
        // RecyclerView only asks for positions below getItemCount, so get stays in bounds as long
        // as the list has not changed since the last notify.
        niurenViewHolder.setNiurenInfo(this.items.get(position));
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public void updateItems(List<NiurenInfo> updateItems) {
        this.items = updateItems;
        this.notifyDataSetChanged();
    }

    public List<NiurenInfo> getItems() {
        return items;
    }
}
