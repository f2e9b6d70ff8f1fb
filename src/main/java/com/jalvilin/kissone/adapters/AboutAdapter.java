/*
 * Lists plain title rows and handles touches itself instead of using click listeners.
 * onBindViewHolder stores each row's position as a String tag, and didSelectedWithCellView parses
 * it back when a touch ends inside the row. Rows reuse SettingAdapter.ViewHolder with only the
 * title and arrow visible. updateItems replaces the whole list.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.interfaces.CellSelectedListener;

import java.util.List;

/**
 * One cell_setting row per title, with the more icon; a tap that is lifted inside the row is
 * reported to cellSelectedListener with the row's position.
 */
public class AboutAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> implements View.OnTouchListener {

    private List<String> items;
    private Context mContext;

    public CellSelectedListener cellSelectedListener;

    public AboutAdapter(Context context) {
        mContext = context;
    }

    /**
     * Highlights the row on press and clears it on cancel or release. Returning true for
     * ACTION_DOWN keeps the later events coming to this listener. The bounds check is strict: on a
     * 300×60 row, a release at (150, 30) selects, while (0, 30) or (150, 60) does not.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(R.color.cell_tab_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(R.color.white);
        } else if (action == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(R.color.white);
            float x = event.getX();
            float y = event.getY();
            if (x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
                didSelectedWithCellView(v);
            }
        }
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // The tag holds the position string set at bind time, so this is the row's position as of
        // its last bind.
        int index = Integer.parseInt((String)view.getTag());
        if (cellSelectedListener != null) {
            cellSelectedListener.didSelectedAtIndex(index);
        }
    }

    @Override
    public SettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting, parent, false);
        return new SettingAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SettingAdapter.ViewHolder vh, int position) {
        vh.titleTV.setText(items.get(position));
        // The shared cell has more parts than this list uses. Each bind hides all of them except
        // the title and the arrow.
        vh.contentTV.setVisibility(View.GONE);
        vh.contentTV2.setVisibility(View.GONE);
        vh.aSwitch.setVisibility(View.GONE);
        vh.moreLogo.setVisibility(View.VISIBLE);
        vh.itemView.setOnTouchListener(this);
        // didSelectedWithCellView reads this position back.
        vh.itemView.setTag(position + "");
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the list is empty.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Keeps the caller's list, not a copy, and redraws every row.
     */
    public void updateItems(List<String> list) {
        this.items = list;
        notifyDataSetChanged();
    }
}
