/*
 * Lists saved WaveInfo entries, using cell_my_wave2 for three-line waves and cell_my_wave1
 * otherwise. Every holder gets this adapter as its WaveCellListener, so cell actions come back
 * here. Delete removes the wave from wave_table.db and from the list. Upload sends the wave's
 * shape database files and metadata through ApiWave, with a loading indicator until the reply.
 * Selection either sends the user to add a device or stores the list and index in SettingManager
 * and opens PlayWaveActivity. Several paths cast the Context to WSBaseActivity, so the adapter
 * must be created with one.
 */
package com.jalvilin.kissone.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.AddDeviceActivity;
import com.jalvilin.kissone.PlayWaveActivity;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.WSBaseActivity;
import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.ShapeDBHelper;
import com.jalvilin.kissone.dbHelper.WaveDBHelper;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.interfaces.WaveCellListener;
import com.jalvilin.kissone.managers.SettingManager;
import com.jalvilin.kissone.viewHolders.MyWaveViewHolder1;
import com.jalvilin.kissone.viewHolders.MyWaveViewHolder2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyWaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WaveCellListener {

    static final int VIEW_TYPE_WAVE1 = 1;
    static final int VIEW_TYPE_WAVE2 = 2;
    private Context mContext;
    private List<WaveInfo> items;
    private ApiWave apiWave;

    public MyWaveAdapter(Context context){
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The type comes from getItemViewType, and onBindViewHolder repeats the same lineCount
        // test to pick its cast. The two must stay in step, or the cast throws ClassCastException.
        if(viewType == VIEW_TYPE_WAVE1) {
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_my_wave1, parent, false);
            MyWaveViewHolder1 viewHolder = new MyWaveViewHolder1(contactView);
            viewHolder.waveCellListener = this;
            return viewHolder;
        }
        else{
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_my_wave2, parent, false);
            MyWaveViewHolder2 viewHolder = new MyWaveViewHolder2(contactView);
            viewHolder.waveCellListener = this;
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        WaveInfo item = items.get(position);
        if(item.lineCount == 3) {
            MyWaveViewHolder2 vh = (MyWaveViewHolder2) viewHolder;
            vh.setWaveInfo(item);
        }
        else {
            MyWaveViewHolder1 vh = (MyWaveViewHolder1) viewHolder;
            vh.setWaveInfo(item);
        }
    }

    @Override
    public int getItemCount() {
       if(items == null) {
           return 0;
       }
       return items.size();
    }

    /**
     * A wave with lineCount 3 gets the second layout; 1, 2 or any other count gets the first.
     */
    @Override
    public int getItemViewType(int position) {
        WaveInfo item = items.get(position);
        if(item.lineCount == 3){
            return VIEW_TYPE_WAVE2;
        }
        else{
            return VIEW_TYPE_WAVE1;
        }
    }

    public void updateItems(List<WaveInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<WaveInfo> getItems(){
        return items;
    }
    /**
     * Matches by waveId with equals, so a different WaveInfo object with the same id is found;
     * returns -1 when none matches.
     */
    private int indexOfWaveInfo(WaveInfo waveInfo){
        for(int i = 0; i < items.size(); i++){
            WaveInfo item = items.get(i);
            if(item.waveId.equals(waveInfo.waveId)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown waves are ignored. The row is removed from the database before the in-memory list,
     * and notifyItemRemoved updates only that row instead of redrawing all.
     */
    @Override
    public void willDeleteWave(WaveInfo waveInfo) {
        int idx = indexOfWaveInfo(waveInfo);
        if(idx != -1){
            WaveDBHelper waveDBHelper = new WaveDBHelper(mContext, "wave_table.db");
            waveDBHelper.deleteItem(waveInfo.waveId);
            items.remove(idx);
            notifyItemRemoved(idx);
        }
    }

    /**
     * The loading indicator shown here is hidden at the start of the response callback.
     */
    @Override
    public void willUploadWave(WaveInfo waveInfo) {
        final WSBaseActivity baseActivity = (WSBaseActivity) mContext;
        baseActivity.showLoading(mContext.getString(R.string.submiting));
        BluetoothControl btManager = BluetoothControl.getInstance();
        BTDeviceInfo deviceInfo = btManager.getCurrentDeviceInfo();

        // A raw map of form fields. modelLength is always sent as 0, and madaType is added only
        // when a current Bluetooth device is known, though its value comes from the wave.
        Map params = new HashMap();
        params.put("modelName",waveInfo.name);
        params.put("modelLength", 0);
        params.put("lineCount",waveInfo.lineCount);
        params.put("waveId",waveInfo.waveId);
        if(deviceInfo != null){
            params.put("madaType", waveInfo.madaType);
        }

        String dbName1 = waveInfo.getDBName1();
        String dbName2 = waveInfo.getDBName2();

        String dbPath1 = ShapeDBHelper.getDatabaseFilePath(mContext, dbName1);
        String dbPath2 = ShapeDBHelper.getDatabaseFilePath(mContext, dbName2);
        File dbFile1 = new File(dbPath1);
        File dbFile2 = new File(dbPath2);

        // fileKeys and files are parallel lists, each key naming the file at the same index.
        // lineCount 1 sends only the first database file, 2 only the second, and 3 both; any other
        // count sends none.
        List<String> fileKeys = new ArrayList<>();
        List<File> files = new ArrayList<>();
        if (waveInfo.lineCount == 1) {
            fileKeys.add("dbFile1");
            files.add(dbFile1);
        } else if (waveInfo.lineCount == 2) {
            fileKeys.add("dbFile2");
            files.add(dbFile2);

        } else if (waveInfo.lineCount == 3) {
            fileKeys.add("dbFile1");
            files.add(dbFile1);

            fileKeys.add("dbFile2");
            files.add(dbFile2);
        }
        // Loading is hidden first. A null response is reported as a network time-out, and a
        // non-success code shows the server message when there is one. Only a success reaches
        // waveAddResponse.
        getApiWave().waveAdd(fileKeys, files, params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                baseActivity.hideLoading();
                if(responseData == null){
                    baseActivity.showToast(R.string.network_time_out);
                    return;
                }
                if(responseData.code != ResponseData.successCode){
                    if(responseData.message != null){
                        baseActivity.showToast(responseData.message);
                    }
                    return;
                }
                waveAddResponse(responseData.data);
            }
        });
    }

    /**
     * When there is no connection, the user is sent to AddDeviceActivity instead. Otherwise the
     * wave's index and this adapter's list itself go into the SettingManager singleton before
     * PlayWaveActivity starts. The index is -1 if the wave is not in the list.
     */
    @Override
    public void didSelectedWithWave(WaveInfo waveInfo) {
        WSBaseActivity baseActivity = (WSBaseActivity)mContext;
        if(!baseActivity.checkConnect()){
            Intent intent = new Intent(baseActivity, AddDeviceActivity.class);
            baseActivity.startActivity(intent);
            return;
        }
        int idx = indexOfWaveInfo(waveInfo);
        SettingManager.getInstance().waveIndex = idx;
        SettingManager.getInstance().waveInfos = items;

        Intent intent = new Intent(mContext, PlayWaveActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Created on first use and reused for later uploads.
     */
    private ApiWave getApiWave() {
        if (apiWave == null) {
            apiWave = new ApiWave(mContext);
        }
        return apiWave;
    }

    /**
     * The response data is not read; success only shows a toast.
     */
    private void waveAddResponse(Object data) {
        WSBaseActivity baseActivity = (WSBaseActivity) mContext;
        baseActivity.showToast(mContext.getString(R.string.submit_success));
    }

}
