/*
 * Shows a flat list of waves with one extra load-more row at the end. Each wave uses one of two
 * cell layouts, chosen by its lineCount. The adapter registers itself as every wave holder's
 * WaveCellListener, so deleting or tapping a cell calls back here. Deletion updates the database
 * and the list, and selection hands the list to SettingManager before opening playback.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.AddDeviceActivity;
import com.jalvilin.kissone.PlayWaveActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.WaveDBHelper;
import com.jalvilin.kissone.interfaces.WaveCellListener;
import com.jalvilin.kissone.managers.SettingManager;
import com.jalvilin.kissone.viewHolders.HomeWaveViewHolder1;
import com.jalvilin.kissone.viewHolders.HomeWaveViewHolder2;
import com.jalvilin.kissone.viewHolders.LoadMoreViewHolder;

import java.util.List;

public class HomeWaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WaveCellListener {

    /**
     * Two wave layouts plus the trailing load-more row; onCreateViewHolder and getItemViewType
     * must use the same values.
     */
    final static int VIEW_TYPE_WAVE1        = 1;
    final static int VIEW_TYPE_WAVE2        = 2;
    final static int VIEW_TYPE_LOAD_MORE    = 3;

    private List<WaveInfo> items;
    private Context mContext;
    /**
     * Starts as Loading and is shown on the footer row when it binds.
     */
    private LoadMoreViewHolder.LoadMoreState loadMoreState = LoadMoreViewHolder.LoadMoreState.LoadMoreState_Loading;
    private ApiWave apiWave;

    public HomeWaveAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Wave holders are given this adapter as their listener, so delete and select events come
        // back to willDeleteWave and didSelectedWithWave.
        if (viewType == VIEW_TYPE_WAVE1) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cell_home_wave1, parent, false);
            HomeWaveViewHolder1 viewHolder = new HomeWaveViewHolder1(view);
            viewHolder.waveCellListener = this;
            return viewHolder;
        } else  if (viewType == VIEW_TYPE_WAVE2) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cell_home_wave2, parent, false);
            HomeWaveViewHolder2 viewHolder = new HomeWaveViewHolder2(view);
            viewHolder.waveCellListener = this;
            return viewHolder;
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.view_load_more, parent, false);
            return new LoadMoreViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The index one past the last wave is the load-more row.
        if (position == items.size()) {
            ((LoadMoreViewHolder)holder).updateState(loadMoreState);
        } else {
            WaveInfo waveInfo = items.get(position);
            // lineCount 3 must map to the same holder class that getItemViewType picked, or the
            // cast fails.
            if (waveInfo.lineCount == 3) {
                HomeWaveViewHolder2 viewHolder2 = (HomeWaveViewHolder2)holder;
                viewHolder2.setWaveInfo(waveInfo);
            } else {
                HomeWaveViewHolder1 viewHolder1 = (HomeWaveViewHolder1) holder;
                viewHolder1.setWaveInfo(waveInfo);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }else {
            int size = items.size();
            // Example: 5 waves give 6 rows (5 waves plus the footer), while an empty list gives 0
            // with no footer.
            return size > 0 ? size + 1 : size;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reached only when getItemCount is above 0, so items is non-null here.
        if (position == items.size()) {
            return VIEW_TYPE_LOAD_MORE;
        }

        WaveInfo waveInfo = items.get(position);
        if (waveInfo.lineCount == 3) {
            return VIEW_TYPE_WAVE2;
        } else {
            return VIEW_TYPE_WAVE1;
        }
    }

    /**
     * Keeps the caller's list reference; later deletions remove entries from that same list.
     */
    public void updateItems(List<WaveInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateLoadMoreState(LoadMoreViewHolder.LoadMoreState state) {
        // The footer is the last row, at count - 1. With no rows the new state isn't stored at
        // all, so a later list still shows the old state.
        int count = getItemCount();
        if (count > 0) {
            loadMoreState = state;
            notifyItemChanged(count - 1);
        }
    }

    public List<WaveInfo> getItems() {
        return items;
    }

    /**
     * Matches by waveId using equals, so each stored wave needs a non-null waveId. Returns -1 for
     * a null argument or when there is no match.
     */
    private int indexOfWaveInfo(WaveInfo waveInfo) {
        if (waveInfo != null) {
            for( int i = 0; i < items.size(); i++) {
                if (items.get(i).waveId.equals(waveInfo.waveId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void willDeleteWave(WaveInfo waveInfo) {
        // Deletes from the database first, then from the list, then notifies the removal at the
        // same index.
        int index = indexOfWaveInfo(waveInfo);
        if (index != -1) {
            WaveDBHelper dbHelper = new WaveDBHelper(mContext, "wave_table.db");
            dbHelper.deleteItem(waveInfo.waveId);
            items.remove(index);
            notifyItemRemoved(index);
            // With the last wave gone, getItemCount drops the load-more row too.
            if (items.isEmpty()) {
                notifyItemRemoved(0);
            }
        }
    }

    @Override
    public void willUploadWave(WaveInfo waveInfo) {

    }

    @Override
    public void didSelectedWithWave(WaveInfo waveInfo) {
        // mContext must be a WSBaseActivity. When it isn't connected, the device-adding screen
        // opens instead of playback.
        WSBaseActivity activity = (WSBaseActivity)mContext;
        boolean isConnect = activity.checkConnect();
        if (!isConnect) {
            Intent intent = new Intent(activity, AddDeviceActivity.class);
            activity.startActivity(intent);
            return;
        }

        int index = indexOfWaveInfo(waveInfo);
        // Shares the selected index and the same list instance through the SettingManager
        // singleton before starting PlayWaveActivity. The index is -1 when the wave isn't found.
        SettingManager.getInstance().waveIndex = index;
        SettingManager.getInstance().waveInfos = items;
        Intent intent = new Intent(mContext, PlayWaveActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Created on first use and then reused.
     */
    private ApiWave getApiWave() {
        if (apiWave == null) {
            apiWave = new ApiWave(mContext);
        }
        return apiWave;
    }

}
