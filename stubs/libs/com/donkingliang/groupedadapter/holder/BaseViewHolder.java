/*
 * Stand-in for com.donkingliang.groupedadapter.holder.BaseViewHolder (the library is not served by
 * Maven Central): the row holder of GroupedRecyclerViewAdapter. The app only reads itemView.
 */
package com.donkingliang.groupedadapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
