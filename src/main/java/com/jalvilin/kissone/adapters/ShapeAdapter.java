/*
 * Shows a list of ShapeInfo entries in a RecyclerView, one cell_shape cell each, and passes a
 * cell's delete request up to this adapter's listener. Every update method stores the caller's
 * list and then signals RecyclerView, so the list must already hold the change.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.ShapeInfo;
import com.jalvilin.kissone.viewHolders.ShapeViewHolder;

import java.util.List;

public class ShapeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ShapeViewHolder.ShapeViewHolderListener {


    public interface ShapeAdapterListener {
        void onRemoveCell(ShapeInfo shapeInfo);
    }

    private List<ShapeInfo> items;

    private Context mContext;
    public boolean enableDelete;

    public ShapeAdapter(Context context) {
        this.enableDelete = true;
        this.mContext = context;
    }

    public ShapeAdapterListener listener;

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_shape, parent, false);
        ShapeViewHolder vh = new ShapeViewHolder(v);
        // Registers the adapter so the holder's willRemoveCell reaches it and then the outer
        // listener.
        vh.listener = this;
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShapeViewHolder shapeHolder = (ShapeViewHolder) holder;
        shapeHolder.updateShapeInfo(this.items.get(position));
        // The flag is applied on bind, so changing enableDelete affects cells only once they are
        // rebound.
        shapeHolder.setEnableDelete(this.enableDelete);
    }


    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return this.items.size();
        }
    }

    public void updateItems(List<ShapeInfo> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * updateItems must already lack the removed entry; with index 2, entries after it shift up
     * one.
     */
    public void removeAtIndex(List<ShapeInfo> updateItems, int index) {
        this.items = updateItems;
        this.notifyItemRemoved(index);
    }

    /**
     * The new entry must be at position 0, since only an insert at the top is signalled.
     */
    public void addNew(List<ShapeInfo> updateItems) {
        this.items = updateItems;
        this.notifyItemInserted(0);
    }

    public List<ShapeInfo> getItems() {
        return items;
    }

    @Override
    public void willRemoveCell(ShapeInfo shapeInfo) {
        // With no listener set, the remove request is dropped.
        if (this.listener != null) {
            this.listener.onRemoveCell(shapeInfo);
        }
    }
}
