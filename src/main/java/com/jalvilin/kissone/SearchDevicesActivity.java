/*
 * Lists nearby Bluetooth devices, connects to the one the user picks, saves it and returns
 * RESULT_OK to the caller. Startup runs a permission chain: a location check (skipped when
 * AndroidVersion.isAndroid12() is true), then the Bluetooth permission check, and only then
 * initBT. initBT registers this activity with the shared BluetoothControl and starts scanning.
 * Picking a row first closes any saved device, waits 1000 ms and then connects, and
 * BluetoothControl reports back through the OnBTListener callbacks. selectedIndex is the state
 * shared between the pick and those callbacks: -1 means no pick is pending, so disconnect reports
 * skip the loading and error handling.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.PermissionUtils;
import com.jalvilin.kissone.adapters.SearchDevicesAdapter;
import com.jalvilin.kissone.blueUtils.BTDeviceInfo;
import com.jalvilin.kissone.blueUtils.BluetoothControl;
import com.jalvilin.kissone.blueUtils.DeviceManager;
import com.jalvilin.kissone.blueUtils.OnBTListener;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.customViews.dialogs.AlertDialog;
import com.jalvilin.kissone.interfaces.AlertDialogListener;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.managers.AppManager;
import com.jalvilin.kissone.tools.AndroidVersion;
import com.jalvilin.kissone.tools.CommonUtil;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.kissone.tools.PermissionHelper;

import java.util.List;

public class SearchDevicesActivity extends WSBaseActivity implements CellSelectedListener, OnBTListener {

    /**
     * Request code passed to requestPermissions in checkBluetoothPermission and matched again in
     * onRequestPermissionsResult.
     */
    private static final int ENABLE_BLUETOOTH_REQ = 1000;
    private RecyclerView mRecyclerView;
    private SearchDevicesAdapter mAdapter;
    /**
     * Row of the device being connected, or -1 when no pick is pending; connectedDeviceWithState
     * hides loading, shows the failure toast and completes the connection only when it is not -1.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);

        // Registers with AppManager, whose finishAllActivityExceptActivity is called once a device
        // is connected.
        AppManager.getAppManager().addActivity(this);

        // Views come first because the permission chain can reach initBT, and its callbacks write
        // to mAdapter.
        initViews();
        checkPermisson();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle("");
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
        // The left button closes the page; the right button does nothing.
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {

            @Override
            public void rightButtonClick(View v) {

            }

            @Override
            public void leftButtonClick(View v) {
                finish();
            }
        };

        mRecyclerView = findViewById(R.id.recycle_view);
        mAdapter = new SearchDevicesAdapter();
        mAdapter.setCellSelectedListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // Shows a count of 0 before any scan result arrives.
        mAdapter.setCountTitle("0");
    }

    private void checkPermisson() {

        boolean isAdr12 = AndroidVersion.isAndroid12();

        // Location is requested only when it is missing and isAndroid12() is false; otherwise the
        // chain goes straight to the Bluetooth check.
        if (!PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && !isAdr12) {

            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            PermissionHelper permissionHelper = new PermissionHelper(this);

            String alertMessage = "连接蓝牙可能会涉及到定位功能，故此须要您允许定位的权限，否则无法搜索到蓝牙的设备。";
            permissionHelper.requestPermissions(permissions, alertMessage, new PermissionHelper.PermissionCallbackListsner() {
                @Override
                public void onGranted() {
                    checkBluetoothPermission();
                }

                @Override
                public void onDenied() {
                    // A denial shows an alert and the chain stops there, so initBT is not called.
                    showPositionAlert();
                }
            });
        } else {
            checkBluetoothPermission();
        }
    }

    private void checkBluetoothPermission() {

        int btConnectPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        int scanConnectPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        int adverPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE);

        // All three of CONNECT, SCAN and ADVERTISE must be granted to skip the prompt; if any is
        // missing, the request asks for four, adding BLUETOOTH, and the scan then starts from
        // onRequestPermissionsResult.
        if ((btConnectPermission == PackageManager.PERMISSION_GRANTED)
                && (scanConnectPermission == PackageManager.PERMISSION_GRANTED) && (adverPermission == PackageManager.PERMISSION_GRANTED)) {
            initBT();
        } else {
            String[] permissions = {
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
            };

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this, permissions, ENABLE_BLUETOOTH_REQ);
        }
    }

    private void showPositionAlert() {
        AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.show();
        alertDialog.setMessage(getString(R.string.location_permission));

        SearchDevicesActivity weakSelf = this;
        // Cancel does nothing; confirm sends the user to the app's system settings through
        // CommonUtil.toSelfSetting.
        alertDialog.listener = new AlertDialogListener() {
            @Override
            public void cancelBtnClicked() {

            }

            @Override
            public void confirmBtnClicked() {
                CommonUtil.toSelfSetting(weakSelf);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("vince", "permission22");
        for (String permission : permissions) {
            Log.d("vince", "permissions" + permission);
        }
        // Results for other request codes are ignored.
        if (ENABLE_BLUETOOTH_REQ == requestCode) {
            // verifyPermissions returns true whenever isAndroid12() is false, and the second
            // operand is true otherwise, so every result for ENABLE_BLUETOOTH_REQ reaches initBT.
            if (verifyPermissions(grantResults) || AndroidVersion.isAndroid12()) {
                initBT();
            }
        }
    }

    private boolean verifyPermissions(int[] grantResults) {

        // Grant results are checked only when isAndroid12() is true, and any denial returns false;
        // otherwise, and also for an empty array, the result is true.
        if (AndroidVersion.isAndroid12()) {

            for (int grantResult : grantResults) {
                Log.d("vince", "grantResults" + grantResult);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK results are forwarded.
            BluetoothControl.getInstance().receiveActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void initBT() {

        // The listener is added and the scan started even when Bluetooth is off; only the
        // disconnect step waits for it to be on.
        BluetoothControl.getInstance().addBTListener(this);
        BluetoothControl.getInstance().startScan(this);

        if (!BluetoothControl.getInstance().isBTEnable()) {
            return;
        }

        tryToDisconnect();
    }

    private void tryToDisconnect() {

        // The saved device comes from DeviceManager, the store didConnectedAtIndex writes to, so
        // after one successful pick that device is found here on the next visit.
        BTDeviceInfo connectedInfo = DeviceManager.getInstance().getCurrentDeviceInfo(this);

        if (connectedInfo != null) {
            // A BLE device is closed and disconnected, then reported as failed through
            // connectedDeviceWithState, which clears BluetoothControl's current device; with
            // selectedIndex at -1 that report shows no toast.
            if (connectedInfo.isBleDevice) {
                BluetoothControl.getInstance().sendCloseDevice();
                BluetoothControl.getInstance().disConnectDevice();
                connectedDeviceWithState(false, 1000);
                return;
            }

            // For other devices the saved info is made current only around sendCloseDevice and
            // reset to null afterwards.
            BluetoothControl.getInstance().setCurrentDeviceInfo(connectedInfo);
            BluetoothControl.getInstance().sendCloseDevice();
            BluetoothControl.getInstance().setCurrentDeviceInfo(null);
        }
    }

    private void didConnectedAtIndex(int index) {
        // -1 arrives when a success report comes with no pick pending; an empty list leaves
        // nothing to mark.
        if (index == -1) {
            return;
        }

        List<BTDeviceInfo> deviceInfoList = mAdapter.getDeviceInfos();
        if (deviceInfoList.size() == 0) {
            return;
        }
        BTDeviceInfo deviceInfo = deviceInfoList.get(index);
        // The picked entry is marked connected, made current in BluetoothControl and saved to
        // DeviceManager, and the launching intent is returned with RESULT_OK.
        deviceInfo.isConnected = true;
        BluetoothControl.getInstance().setCurrentDeviceInfo(deviceInfo);

        Intent intent = getIntent();
        setResult(RESULT_OK, intent);

        DeviceManager.getInstance().saveDeviceInfo(this, deviceInfo);
        AppManager.getAppManager().finishAllActivityExceptActivity(MainActivity.mainActivity);
        // Scanning stops and the listener is removed here as well as in onDestroy, so no further
        // scan or connect reports reach this page.
        BluetoothControl.getInstance().stopScan();
        BluetoothControl.getInstance().removeBTListener(this);
    }

    @Override
    public void didSelectedAtIndex(final int index) {
        // Cleared before tryToDisconnect so its BLE failure report neither hides the loading view
        // nor shows a toast; the index is set again only when the delayed connect runs.
        selectedIndex = -1;
        showLoading(getString(R.string.call_is_connecting));

        tryToDisconnect();
        // The 1000 ms delay puts the close of the old device ahead of the new connection attempt.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                tryToConnectAtIndex(index);
            }
        }, 1000);
    }

    private void tryToConnectAtIndex(int index) {
        // Set before connecting so the connectedDeviceWithState report for this attempt is acted
        // on.
        selectedIndex = index;

        List<BTDeviceInfo> deviceInfoList = mAdapter.getDeviceInfos();
        BTDeviceInfo deviceInfo = deviceInfoList.get(index);

        // BLE devices connect asynchronously and finish in connectedDeviceWithState; other devices
        // count as connected at once.
        if (deviceInfo.isBleDevice) {
            setInterceptBack(false);
            BluetoothDevice bluetoothDevice = BluetoothControl.getInstance().getBluetoothDeviceByAddress(deviceInfo.address);
            if (bluetoothDevice != null) {
                BluetoothControl.getInstance().connectDevice(bluetoothDevice, this);
            } else {
                // A missing device object for the address is reported as a failed connection,
                // which, with selectedIndex set, hides loading and shows the failure toast.
                connectedDeviceWithState(false, 1000);
            }
        } else {
            didConnectedAtIndex(index);
        }
    }

    /**
     * These OnBTListener callbacks come from the registration made in initBT and are passed
     * straight to the adapter.
     */
    @Override
    public void updateGranted(boolean isGranted) {
        Log.d("isGranted", "" + isGranted);
        mAdapter.updateGranted(isGranted);
    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> list) {
        Log.d("isGranted", "" + list.size());
        mAdapter.updateList(list);
    }

    @Override
    public void connectedDeviceWithState(boolean isConnected, int status) {
        if (selectedIndex != -1) {
            hideLoading();
        }

        // Success completes the pick at selectedIndex; failure clears BluetoothControl's current
        // device and shows a toast only when a pick was pending.
        if (isConnected) {
            didConnectedAtIndex(selectedIndex);
        } else {
            BluetoothControl.getInstance().setCurrentDeviceInfo(null);
            if (selectedIndex != -1) {
                Toast.makeText(this, getString(R.string.connect_device_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting selectedIndex and unregistering stop the shared BluetoothControl from sending
        // late reports into the destroyed page.
        selectedIndex = -1;
        mAdapter.cancelAnimation();

        BluetoothControl.getInstance().removeBTListener(this);
        BluetoothControl.getInstance().stopScan();
    }
}
