/*
 * Shows ProductInfo items as a flat list of cell_product cells with a single view type. Each
 * ProductItemViewHolder fills itself from its item through updateProductInfo. updateItems swaps in
 * a new list and redraws everything.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.ProductInfo;
import com.jalvilin.kissone.viewHolders.ProductItemViewHolder;

import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<ProductInfo> items;

    public ProductListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_product, parent, false);
        return new ProductItemViewHolder(contactView);
    }

    /**
     * items is non-null here, because getItemCount returns 0 while it is null.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ProductItemViewHolder vh = (ProductItemViewHolder)viewHolder;
        ProductInfo productInfo = items.get(position);
        vh.updateProductInfo(productInfo);
    }

    @Override
    public int getItemCount() {
        if(items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    // 更新显示的 items
    public void updateItems(List<ProductInfo> items){
        // Keeps the caller's list reference and redraws every row.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<ProductInfo> getItems(){
        return items;
    }

}
