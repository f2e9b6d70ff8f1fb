/*
 * Lists the waves stored for the connected Bluetooth device type, first from the local database
 * and then merged with the server list. Work only starts when BluetoothControl has a current
 * device. Server entries that are not already in the adapter's list are inserted into the database
 * and put at the top of the list, which is then refreshed.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.MyWaveAdapter;
import com.jalvilin.kissone.apis.ApiWave;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.dataModels.AccountManager;
import com.jalvilin.kissone.dataModels.UserInfo;
import com.jalvilin.kissone.dataModels.WaveInfo;
import com.jalvilin.kissone.dbHelper.WaveDBHelper;
import com.jalvilin.kissone.interfaces.HttpRequestListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyWaveActivity extends WSBaseActivity {
    private RecyclerView recyclerView;
    private MyWaveAdapter adapter;
    private WaveDBHelper waveDBHelper;
    private ApiWave apiWave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wave);
        setAndroidNativeLightStatusBar(false);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.my_wave), "#ffffff");
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        navigationBar.setLeftImageResId(R.mipmap.navi_back2);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        recyclerView = findViewById(R.id.recycle_view);
        adapter = new MyWaveAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void initData() {
        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        BTDeviceInfo deviceInfo = bluetoothControl.getCurrentDeviceInfo();
        if (deviceInfo != null) {
            // Local rows are shown first, so the list appears without waiting for the network.
            List<WaveInfo> localItems = getWaveDBHelper().getAllItems(deviceInfo.madaType);
            adapter.updateItems(localItems);
            getWaveList();
        }
    }

    private WaveDBHelper getWaveDBHelper() {
        if (waveDBHelper == null) {
            // Created on first use against "wave_table.db" and reused after that.
            waveDBHelper = new WaveDBHelper(this, "wave_table.db");
        }
        return waveDBHelper;
    }

    private ApiWave getApiWave() {
        if (apiWave == null) {
            apiWave = new ApiWave(this);
        }
        return apiWave;
    }

    /**
     * 获取互联网波形
     */
    private void getWaveList() {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageNum", 1);
        // A single page of up to 1000 entries is requested; anything beyond that is not fetched.
        params.put("pageSize", 1000);
        params.put("userId", userInfo.userId);

        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        BTDeviceInfo deviceInfo = bluetoothControl.getCurrentDeviceInfo();
        if (deviceInfo != null) {
            // madaType is only sent when a device is connected; without one the request has no
            // device filter.
            params.put("madaType", deviceInfo.madaType);
        }

        getApiWave().getWaveList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // A failed or missing response is ignored, and the local list stays as shown.
                if (responseData == null || responseData.code != ResponseData.successCode) {
                    return;
                }
                getWaveListResponse(responseData.data);
            }
        });
    }

    private void getWaveListResponse(Object object) {
        // Unchecked cast; relies on ApiWave having turned the data into WaveInfo objects.
        List<WaveInfo> newItems = (List<WaveInfo>) object;
        if (newItems == null) {
            return;
        }
        // The adapter's own list is changed in place and then handed back through updateItems.
        List<WaveInfo> localItems = adapter.getItems();
        if (localItems == null) {
            return;
        }
        boolean isLocalChange = false;
        WaveDBHelper waveDBHelper = getWaveDBHelper();
        for (int i = 0; i < newItems.size(); i++) {
            WaveInfo waveInfo = newItems.get(i);
            boolean isContain = isContainLocalWave(waveInfo);
            if (!isContain) {
                // Adding i gives each inserted wave a distinct timestamp, for example 1000, 1001
                // and 1002 for three new items. Because each one goes to index 0, the last new
                // item ends up first in the list.
                waveInfo.createdTime = new Date().getTime() + i;
                waveDBHelper.insert(waveInfo);
                localItems.add(0, waveInfo);
                isLocalChange = true;
            }
        }
        if (isLocalChange) {
            adapter.updateItems(localItems);
        }
    }

    private boolean isContainLocalWave(WaveInfo waveInfo) {
        BluetoothControl bluetoothControl = BluetoothControl.getInstance();
        BTDeviceInfo deviceInfo = bluetoothControl.getCurrentDeviceInfo();
        // -1 is used when no device is connected, so in that case no local item can match.
        int madaType = -1;
        if (deviceInfo != null) {
            madaType = deviceInfo.madaType;
        }

        List<WaveInfo> localItems = adapter.getItems();
        for (int i = 0; i < localItems.size(); i++) {
            WaveInfo local = localItems.get(i);
            //id相同， 并且设备类型相同
            if (local.waveId.equals(waveInfo.waveId) && local.madaType == madaType) {
                return true;
            }
        }
        return false;
    }
}
