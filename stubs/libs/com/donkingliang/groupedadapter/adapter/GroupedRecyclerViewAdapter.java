/*
 * Stand-in for com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter (the library is
 * not served by Maven Central), written from the app's subclasses. It lays the list out group by
 * group: each group's header (if hasHeader), its children, then its footer (if hasFooter), and
 * inflates the layout the subclass names for each row. Only the members the app uses.
 */
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    // Header and footer view types; children use the subclass's own types (small numbers).
    private static final int TYPE_HEADER = -1001;
    private static final int TYPE_FOOTER = -1002;

    private static final int ROW_HEADER = 0;
    private static final int ROW_CHILD = 1;
    private static final int ROW_FOOTER = 2;

    private final Context mContext;

    public GroupedRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    /** The flag is accepted for the callers' two-argument constructors; no caller passes it. */
    public GroupedRecyclerViewAdapter(Context context, boolean flag) {
        this(context);
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract int getChildViewType(int groupPosition, int childPosition);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    private int countGroupItems(int groupPosition) {
        int count = getChildrenCount(groupPosition);
        if (hasHeader(groupPosition)) {
            count++;
        }
        if (hasFooter(groupPosition)) {
            count++;
        }
        return count;
    }

    /** Returns {row kind, group, child} for an adapter position; child is -1 for header/footer. */
    private int[] locate(int position) {
        int groupCount = getGroupCount();
        int start = 0;
        for (int group = 0; group < groupCount; group++) {
            int size = countGroupItems(group);
            if (position < start + size) {
                int offset = position - start;
                if (hasHeader(group)) {
                    if (offset == 0) {
                        return new int[]{ROW_HEADER, group, -1};
                    }
                    offset--;
                }
                if (offset < getChildrenCount(group)) {
                    return new int[]{ROW_CHILD, group, offset};
                }
                return new int[]{ROW_FOOTER, group, -1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " beyond " + start);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int groupCount = getGroupCount();
        for (int group = 0; group < groupCount; group++) {
            count += countGroupItems(group);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] row = locate(position);
        if (row[0] == ROW_HEADER) {
            return TYPE_HEADER;
        } else if (row[0] == ROW_FOOTER) {
            return TYPE_FOOTER;
        }
        return getChildViewType(row[1], row[2]);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == TYPE_HEADER) {
            layout = getHeaderLayout(viewType);
        } else if (viewType == TYPE_FOOTER) {
            layout = getFooterLayout(viewType);
        } else {
            layout = getChildLayout(viewType);
        }
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int[] row = locate(position);
        if (row[0] == ROW_HEADER) {
            onBindHeaderViewHolder(holder, row[1]);
        } else if (row[0] == ROW_FOOTER) {
            onBindFooterViewHolder(holder, row[1]);
        } else {
            onBindChildViewHolder(holder, row[1], row[2]);
        }
    }
}
