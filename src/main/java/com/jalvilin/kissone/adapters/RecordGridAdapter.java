/*
 * Binds one grid cell per record, with no header or footer, showing the record's name and a cover
 * decoded from the cover file path. Each cell's position is stored as a string tag. A click parses
 * the tag, records it as the selected index, rebinds every cell, then passes the same 0-based
 * index to the CellSelectedListener.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.tools.ContextVal;
import com.william.widget.RoundImageView;

import java.util.List;

public class RecordGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;

    public CellSelectedListener listener;


    private List<RecordInfo> items;
    /**
     * -1 until the first click or updateSelectedIndex call.
     */
    private int selectedIndex = -1;

    public RecordGridAdapter(Context context) {
        mContext=context;
    }

    public void setListener(CellSelectedListener _listener) {
        listener=_listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordGridAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.record_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder)holder;
        // Position equals the item index here because there is no header.
        RecordInfo recordInfo = items.get(position);
        TextView nameTV = vh.recordName;
        RoundImageView recordIMG = vh.recordImg;

        nameTV.setText(recordInfo.name);
        // Decoded on the calling thread at every bind, with default options.
        recordIMG.setImageBitmap(BitmapFactory.decodeFile(recordInfo.cover, new BitmapFactory.Options()));

        // Re-tagged on every bind so a recycled view reports its current position.
        holder.itemView.setTag(position+"");
        holder.itemView.setOnClickListener(this);
    }

    /**
     * Cycles through mipmaps "record1".."record12" by index. For example, 0 gives record1, 11
     * gives record12, 12 gives record1, 13 gives record2 and 23 gives record12. A result of 0
     * (index -1) is forced to 1.
     */
    public Drawable getDefaultBg(int index) {
        int number = index + 1;
        if (number > 12) {
            number = (number - 1) % 12 + 1;
        }
        if(number == 0) {
            number = 1;
        }

        // The resource id is looked up in ContextVal's package, but the drawable is loaded through
        // mContext's resources.
        Context con = ContextVal.getContext();
        return mContext.getResources().getDrawable(
                con.getResources().getIdentifier("record"+number,
                        "mipmap", con.getPackageName()));
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView recordName;
        RoundImageView recordImg;

        public ViewHolder(View v) {
            super(v);
            recordName = v.findViewById(R.id.recordName);
            recordImg = v.findViewById(R.id.recordImg);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty grid.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onClick(View view) {
        // Parses the tag set in onBindViewHolder, for example "4" for the fifth record.
        int index = Integer.parseInt((String)view.getTag());

        updateSelectedIndex(index);
        items.get(index);

        if(listener != null) {
            listener.didSelectedAtIndex(index);
        }
    }

    public void updateItems(List<RecordInfo> _items) {
        // Kept by reference; every cell rebinds.
        items = _items;
        notifyDataSetChanged();
    }

    public void updateSelectedIndex(int index) {
        // notifyDataSetChanged rebinds the whole grid, not just the old and new cells.
        selectedIndex = index;
        notifyDataSetChanged();
    }
}
