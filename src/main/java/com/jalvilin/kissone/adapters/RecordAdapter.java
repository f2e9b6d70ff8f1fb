/*
 * Shows a list of recordings between a fixed add-record cell at position 0 and an empty footer
 * view at the last position, so item i sits at position i+1. Each cell stores its position as a
 * string tag. onTouch turns a finger lift inside the cell into a selection callback, and
 * onLongClick opens a popup whose delete entry removes both the file and the list entry.
 * isLongPressed is set when the popup opens and cleared when it is dismissed, so the lift that
 * ends a long press is not also reported as a selection.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.R;
import com.jalvilin.kissone.dataModels.RecordInfo;
import com.jalvilin.kissone.tools.TimeUtil;
import com.william.widget.RoundImageView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, View.OnLongClickListener{

    static final int VIEW_TYPE_HEADER = 0;
    static final int VIEW_TYPE_NORMLA = 1;
    static final int VIEW_TYPE_FOOTER = 2;

    private Context mContext;

    /**
     * 0-based item index captured at long press; the popup's delete handler reads it after the
     * menu is shown.
     */
    private int mLongSelectedIndex;
    /**
     * True from popup open until dismissal; while it is set, didSelectedWithCellView ignores
     * finger lifts.
     */
    private boolean isLongPressed;
    public interface OnRecordAdapterListener {
        /**
         * Receives the 0-based item index, called before the item leaves the list.
         */
        void onDeleteAtCellIndex(int index);
        /**
         * Receives the cell's adapter position: 0 for the add-record cell, or the item index plus
         * 1 for a record.
         */
        void onSelectedAtCellIndex(int index);
    }

    public OnRecordAdapterListener listener;
    private List<RecordInfo> items;

    public RecordAdapter(Context context) {
        mContext=context;
    }

    @Override
    public  boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            // Only a lift inside the view's bounds counts; a finger that slid off the cell before
            // lifting selects nothing.
            if (x <= 0 || x >= width || y <= 0 || y >= height) {

            } else {
                didSelectedWithCellView(v);
            }

        }
        // Returning false leaves the event unconsumed, so the view's own long-click detection
        // still runs.
        return false;
    }

    private void didSelectedWithCellView(View view) {
        if (isLongPressed)
            return;
        // The tag is the position string set at creation or bind time, for example "3" for the
        // third record.
        int index = Integer.parseInt((String)view.getTag());
        if(listener != null) {
            listener.onSelectedAtCellIndex(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_add_record, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
            };

            // The header always carries tag "0", which onLongClick treats as not long-pressable.
            view.setTag("0");
            view.setOnTouchListener(this);
            view.setOnLongClickListener(this);

            return viewHolder;

        }else if (viewType == VIEW_TYPE_FOOTER) {
            // The footer gets no tag or listeners, so taps on it report nothing.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent
                    .getContext()).inflate(R.layout.view_empty, parent, false)) {};
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_record, parent, false);
            return new RecordAdapter.ViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders are not RecordAdapter.ViewHolder, so they must return before
        // the cast below; with an empty list every position is one of them.
        if (items == null||items.size() == 0)
            return;
        //等于0时，为头部view，所以要特别处理
        if (position <= 0 || position >= items.size() + 1)
            return;
        ViewHolder vh = (ViewHolder)holder;
        TextView nameTV = vh.nameTextView;
        TextView durationTV = vh.durationTextView;
        RoundImageView recordIMG = vh.thumImageView;

        // Shift past the header, so position 1 shows items.get(0).
        int index = position - 1;
        RecordInfo recordInfo = items.get(index);
        nameTV.setText(recordInfo.name);
        // The stored duration is divided by 1000 and truncated before formatting, so 65400 becomes
        // 65.
        durationTV.setText(TimeUtil.timeStringByDuration((int) (recordInfo.duration / 1000)));
        recordIMG.setImageBitmap(BitmapFactory.decodeFile(recordInfo.cover, new BitmapFactory.Options()));

        // Tag and listeners are set on every bind because a recycled view can come back at another
        // position.
        vh.itemView.setTag(position + "");
        vh.itemView.setOnTouchListener(this);
        vh.itemView.setOnLongClickListener(this);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        TextView durationTextView;
        RoundImageView thumImageView;

        public ViewHolder(View v) {
            super(v);
            nameTextView = v.findViewById(R.id.record_name);
            durationTextView = v.findViewById(R.id.durationTv);
            thumImageView = v.findViewById(R.id.recordImg);
        }
    }

    @Override
    public int getItemCount() {
        // Item count plus header and footer: 3 records give 5 positions, with 1 to 3 as records
        // and 4 as the footer.
        if (items != null)
            return items.size() + 2;
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        // With no records, position 1 is the footer.
        if (items == null||items.size() == 0)
            return VIEW_TYPE_FOOTER;
        if (position <= 0 || position >= items.size() + 1)
            return VIEW_TYPE_FOOTER;
        return VIEW_TYPE_NORMLA;
    }

    public void updateList(List<RecordInfo> _items) {
        // The list is kept by reference, so removeAtIndex also removes entries from the caller's
        // list.
        items = _items;
        notifyDataSetChanged();
    }

    public List<RecordInfo> getSongs() {
        return items;
    }

    @Override
    public boolean onLongClick(final View v) {
        int index = getIndexByView(v);
        // A long press on the header returns false, opening no popup and leaving the event
        // unconsumed.
        if (index == 0) {
            return false;
        }
        isLongPressed = true;
        // Tag 1 maps to item 0.
        mLongSelectedIndex = index - 1;
        PopupMenu popup = new PopupMenu(mContext, v);
        popup.getMenuInflater()
                .inflate(R.menu.cell_song_menu, popup.getMenu());
        setIconEnable(popup.getMenu(), true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.cell_menu_delete:
                        removeAtIndex(mLongSelectedIndex);
                        return false;
            }
                return false;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                // Cleared on any dismissal, whether or not delete was chosen, which re-enables
                // taps.
                isLongPressed = false;
            }
        });
        popup.show();
        return true;
    }

    private void setIconEnable(Menu menu, boolean enable) {
        try {
            // Calls MenuBuilder.setOptionalIconsVisible through reflection so the popup shows its
            // item icons; any failure is printed and the menu shows without icons.
            Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAtIndex(int index) {
        // The file is deleted first; the listener is then told while items still holds the entry,
        // and only after that is the entry removed and every row rebound.
        deleteFile(items.get(index).path);
        if(listener != null) {
            listener.onDeleteAtCellIndex(index);
        }
        items.remove(index);
        notifyDataSetChanged();
    }

    /**
     * 删除单个文件
     * @param   filePath    被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    private boolean deleteFile(String filePath) {
        File file = new File(filePath);
        try {
            // Gives true only when the path names an existing regular file that delete() removed;
            // directories, missing paths and exceptions all give false.
            if (file.isFile() && file.exists()) {
               return file.delete();
           }
        } catch (Exception e) {
        }
        return false;
    }

    private int getIndexByView(View view) {
        return Integer.parseInt((String)view.getTag());
    }
}
