/*
 * Singleton that finds configured devices by legacy BLE scanning and then drives the selected one
 * in one of two ways, chosen by its isBleDevice flag: it either broadcasts an encoded 14-byte
 * command as manufacturer advertising data, or hands the command to a lazily created BleControl.
 * initBT obtains the adapter and advertiser and loads the device list from a JSON asset, and
 * startScan then runs a scan that a timer re-triggers. Each scan result whose name matches a
 * config entry is recorded once per (deviceId, name) pair and pushed to OnBTListener observers.
 * Once a caller sets currentDeviceInfo, its madaType decides which command, and which intensity
 * scaling, each control call uses, and BleControl callbacks are posted to the main handler for
 * weakly held listeners.
 */
package com.jalvilin.kissone.blueUtils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.example.nirjon.bledemo4_advertising.util.BLEUtil;
import com.jalvilin.kissone.R;
import com.jalvilin.kissone.enums.MadaType;
import com.jalvilin.kissone.tools.AndroidVersion;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.MainHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothControl implements BleControl.BleControlListener {

    /**
     * Volatile so that the double-checked locking in getInstance never publishes a half-built
     * instance to another thread.
     */
    private static volatile BluetoothControl singleton;
    private AdvertiseSettings advertiseSettings;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;

    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Four-byte address handed to BLEUtil.get_rf_payload with every advertised packet; its length
     * also counts toward the payload size in sendDataToDevice.
     */
    private final byte[] sendAddr = new byte[]{(byte) 0xcc, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc};
    /**
     * Device templates parsed once from device_item.json; scan results are matched to these by
     * localName and copied, never changed in place.
     */
    private List<BTDeviceInfo> deviceConfigs;
    /**
     * Period shared by the rescan timer and the advertising stop timer.
     */
    private static final int RESEARCH_TIME_INTERVAL = 3000;
    private CustomTimer timer;
    private CustomTimer countTimer;
    private boolean isAdded;
    private byte[] scanReceiveBuffer = new byte[10];
    /**
     * Shared command buffer: byte 0 is the device id, bytes 1 to 12 are command bytes that get
     * XOR-encoded, and byte 13 is the checksum; every builder below reuses it, so a returned array
     * is overwritten by the next build.
     */
    private byte[] sendBuffer = new byte[14];
    /**
     * Devices found during the current search, each unique by (deviceId, localName); initBT
     * empties it and the whole list is passed to listeners on each addition.
     */
    private List<BTDeviceInfo> deviceInfos = new ArrayList<>();
    private static final String blueTag = "blueTag";
    private CustomTimer controlTimer;
    /**
     * Device the user selected; null means not connected and makes every send method return early
     * or build an all-zero packet.
     */
    private BTDeviceInfo currentDeviceInfo;

    /**
     * Listeners are held weakly, so an observer that is garbage-collected simply yields null and
     * is skipped; cleared entries stay in the list.
     */
    private List<WeakReference<OnBTBatteryListener>> weakReferences = new ArrayList<>();
    private List<WeakReference<OnBTListener>> weakBTListners = new ArrayList<>();
    /**
     * Set to true when a new device is recorded and cleared only by stopScan; while true,
     * scanLeDevice does not restart the scan.
     */
    private boolean isScanning;
    private BleControl bleControl;

    public BluetoothControl() {

    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each creating one.
     */
    public static BluetoothControl getInstance() {
        if (singleton == null) {
            synchronized (BluetoothControl.class) {
                if (singleton == null) {
                    singleton = new BluetoothControl();
                }
            }
        }
        return singleton;
    }

    private static final int ENABLE_BLUETOOTH_REQ_CODE = 1234;

    /**
     * Casts without checking, so callers must pass an Activity whenever Bluetooth may need
     * enabling.
     */
    private Activity getBaseActivity(Context context) {
        return (Activity) context;
    }

    /**
     * Lazily fills each piece of Bluetooth state only if it is missing, so repeated calls are
     * cheap and keep existing objects; the one thing reset on every call is the search list.
     */
    public void initBT(Context context) {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (bluetoothManager != null) {
            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        // When Bluetooth is off this asks the user to enable it and returns before the advertiser
        // and configs are set up; receiveActivityResult then calls startScan, which runs initBT
        // again.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getBaseActivity(context)
                    .startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQ_CODE);
            return;
        }

        if (advertiser == null) {
            // Low latency, connectable, high-power advertising with timeout 0, which the platform
            // treats as no time limit; stopping is left to the count timer.
            advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }

        if (deviceConfigs == null) {
            deviceConfigs = getItems(context);
        }
        // Cleared on each init so that a new search starts with an empty result list and devices
        // found earlier are reported again.
        deviceInfos.clear();
        if (leScanCallback == null) {
            initScanner();
        }
        // Only logged; setup continues even when the adapter cannot advertise.
        if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
            Log.d(blueTag, "Device does not support BLE advertisement.");
        }
    }

    public boolean isBTEnable() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    private void initScanner() {
        // Legacy scan callback: names are matched against the configs, then the record is read by
        // fixed offsets, with byte 12 as the device id and byte 13 as the battery value.
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();
                LogUtils.d("scanLog", "deviceName:" + name);
                String address = device.getAddress();
                // Devices with no name cannot match a config entry and are ignored.
                if (name != null) {
                    Log.d("onLeScan", "deviceName:" + name);
                    int documentIndex = indexOfInterestName(name);
                    if (documentIndex >= 0) {
                        Log.d("rssi", "rssi:" + rssi);
                        Log.d("device", name + rssi);
                        BTDeviceInfo deviceInfo = deviceConfigs.get(documentIndex);
                        didFoundDevice(deviceInfo, address, scanRecord);
                        // Battery needs at least 14 bytes, but didFoundDevice needs only 13, so a
                        // 13-byte record still adds the device but reports no battery.
                        if (scanRecord.length >= 14) {
                            int deviceId = scanRecord[12];
                            // Java sign-extends the byte, so a raw value of 0xC8 arrives as -56
                            // rather than 200.
                            int battery = scanRecord[13];
                            // Battery is forwarded only when both the name and the device id match
                            // the selected device, so advertisements from other units of the same
                            // model are ignored.
                            if (currentDeviceInfo != null) {
                                if (currentDeviceInfo.localName.equals(name)) {
                                    if (currentDeviceInfo.deviceId == deviceId) {
                                        for (WeakReference<OnBTBatteryListener> weak : weakReferences) {
                                            OnBTBatteryListener listener = weak.get();
                                            if (listener != null) {
                                                listener.updateBattery(battery);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match or -1.
     */
    private int indexOfInterestName(String name) {
        for (int i = 0; i < deviceConfigs.size(); i++) {
            BTDeviceInfo deviceInfo = deviceConfigs.get(i);
            if (deviceInfo.localName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records a device the first time its (deviceId, localName) pair is seen. The config entry is
     * copied so that setting the id and address leaves the template untouched, and listeners get
     * the full list, not just the new entry.
     */
    private void didFoundDevice(BTDeviceInfo deviceInfo, String address, byte[] scanRecord) {
        if (scanRecord.length >= 13) {
            int deviceId = scanRecord[12];
            if (!isContainDevice(deviceId, deviceInfo.localName)) {
                // Marking the search as active here makes the next timer-driven scanLeDevice a
                // no-op until stopScan resets it.
                isScanning = true;
                String.format("(%d)", deviceId);
                BTDeviceInfo addDeviceInfo = deviceInfo.copyOne();
                addDeviceInfo.deviceId = deviceId;
                addDeviceInfo.address = address;
                deviceInfos.add(addDeviceInfo);
                for (WeakReference<OnBTListener> weak : weakBTListners) {
                    OnBTListener listener = weak.get();
                    if (listener != null) {
                        listener.updateSearchDevices(deviceInfos);
                    }
                }
            }
        }
    }

    /**
     * Pairs with the ENABLE_BLUETOOTH_REQ_CODE request in initBT; other request codes are ignored.
     */
    public void receiveActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == ENABLE_BLUETOOTH_REQ_CODE) {
            // Make sure the request was successful
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(
                        context,
                        context.getResources().getString(R.string.please_open_system_bluetooth),
                        Toast.LENGTH_SHORT)
                        .show();
                //如果不同意
            } else {
                startScan(context);
            }
        }
    }

    /**
     * Scanning goes ahead if fine location is granted or AndroidVersion.isAndroid12 is true;
     * otherwise any running scan is stopped. Listeners then get granted = adapter enabled AND
     * location granted, so on that Android 12 path without location permission the scan runs but
     * listeners are told false.
     */
    public void startScan(Context context) {
        boolean isAndroid12 = AndroidVersion.isAndroid12();
        boolean locationIsGranted = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationIsGranted || isAndroid12) {
            initBT(context);
            scanLeDevice();
        } else {
            stopScan();
        }
        for (WeakReference<OnBTListener> weak : weakBTListners) {
            OnBTListener listener = weak.get();
            // The null check on the adapter means no listener is told anything if initBT has never
            // obtained one.
            if (listener != null && bluetoothAdapter != null) {
                boolean granted = false;
                if (bluetoothAdapter.isEnabled() && locationIsGranted) {
                    granted = true;
                }
                listener.updateGranted(granted);
            }
        }
    }

    /**
     * Starts the legacy scan and arms the rescan timer. When the adapter is off or a device was
     * already recorded, it does nothing and the timer chain is not renewed.
     */
    private void scanLeDevice() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !isScanning) {
            bluetoothAdapter.startLeScan(leScanCallback);
            startTimer();
        }
    }

    /**
     * Builds settings for the ScanSettings-based scanner: a report delay of 1 asks for batched
     * delivery, and every matching advertisement is reported.
     */
    public ScanSettings createScanSetting() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);//设置高功耗模式
        builder.setReportDelay(1);
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        return builder.build();
    }

    /**
     * Clears isScanning and the rescan timer together so the next startScan can begin a fresh
     * cycle; nothing happens while the adapter is off.
     */
    public void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            isScanning = false;
            stopTimer();
        }
    }

    /**
     * Reuses the timer if one exists; each firing runs timeReach, which scans again and re-arms
     * this same timer, giving a retry every RESEARCH_TIME_INTERVAL until stopTimer nulls it.
     */
    private void startTimer() {
        if (this.timer == null) {
            this.timer = new CustomTimer(RESEARCH_TIME_INTERVAL, false);
            this.timer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }
        this.timer.startTimer(true);
    }

    private void timeReach() {
        scanLeDevice();
        startTimer();
    }

    /**
     * Nulling the field makes the next startTimer build a new timer with a fresh callback.
     */
    private void stopTimer() {
        if (this.timer != null) {
            this.timer.stopTimer();
            this.timer = null;
        }
    }

    /**
     * Copies length bytes with no bounds checks, so offsets beyond either array throw
     * ArrayIndexOutOfBoundsException.
     */
    private void copyByte(byte[] buffer, int offset, byte[] addr, int srcOffset, int length) {
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = addr[srcOffset + i];
        }
    }

    /**
     * Identity is the pair of id and name, so two models that share an id are both kept.
     */
    private boolean isContainDevice(int deviceId, String name) {
        for (int i = 0; i < deviceInfos.size(); i++) {
            BTDeviceInfo deviceInfo = deviceInfos.get(i);
            if (deviceInfo.deviceId == deviceId && deviceInfo.localName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file is read through the class loader at path assets/device_item.json, and its lines are
     * joined without newlines, which JSON parsing tolerates. The method returns null on any I/O or
     * JSON error, and each element of the "items" array becomes one BTDeviceInfo in file order.
     */
    private List<BTDeviceInfo> getItems(Context context) {
        try {
            InputStream inputStream = context.getClassLoader().getResourceAsStream("assets/" + "device_item.json");
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String str;
            while ((str = bf.readLine()) != null) {
                builder.append(str);
            }
            inputStream.close();
            bf.close();
            try {
                context.getString(R.string.local_name);
                JSONObject object = new JSONObject(builder.toString());
                JSONArray dataArray = object.getJSONArray("items");
                List<BTDeviceInfo> modelDataArray = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object1 = dataArray.getJSONObject(i);
                    BTDeviceInfo deviceInfo = new BTDeviceInfo(object1);
                    modelDataArray.add(deviceInfo);
                }
                return modelDataArray;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setControlTimer(CustomTimer controlTimer) {
        this.controlTimer = controlTimer;
    }

    public CustomTimer getControlTimer() {
        return controlTimer;
    }

    public void setCurrentDeviceInfo(BTDeviceInfo currentDeviceInfo) {
        this.currentDeviceInfo = currentDeviceInfo;
    }

    public BTDeviceInfo getCurrentDeviceInfo() {
        return currentDeviceInfo;
    }

    /**
     * Connection state here is just whether a device has been selected; it does not check the link
     * itself.
     */
    public boolean isDeviceConnected() {
        return currentDeviceInfo != null;
    }

    /**
     * Zeroes all 14 bytes so fields left unset by a builder are always 0 and not leftovers from an
     * earlier command.
     */
    private void resetSendBytes() {
        for (int i = 0; i < sendBuffer.length; i++) {
            sendBuffer[i] = 0;
        }
    }

    /**
     * Writes the same value into bytes 3 and 4. The int is truncated to a byte, so for example 300
     * becomes 44; with no selected device the zeroed buffer is returned.
     */
    private byte[] getIntensityBytes(int intensity) {
        resetSendBytes();
        if (currentDeviceInfo == null) {
            return sendBuffer;
        }
        byte deviceId = (byte) currentDeviceInfo.deviceId;
        byte value = (byte) intensity;
        sendBuffer[0] = deviceId;
        sendBuffer[1] = 0x01;
        sendBuffer[2] = 0x33;
        sendBuffer[3] = value;
        sendBuffer[4] = value;
        return sendBuffer;
    }

    /**
     * Devices whose madaCount is 2 are closed with an intensity-0 packet; others get the close
     * command in byte 2. The zero buffer is returned when nothing is selected.
     */
    private byte[] getCloseDeviceBytes() {
        resetSendBytes();
        int count = MADA_COUNT();
        if (count == 2) {
            return getIntensityBytes(0);
        }
        if (currentDeviceInfo == null) {
            return sendBuffer;
        }
        byte deviceId = (byte) currentDeviceInfo.deviceId;
        sendBuffer[0] = deviceId;
        sendBuffer[1] = 0x01;
        sendBuffer[2] = 0x21;
        return sendBuffer;
    }

    /**
     * Usually called with sendBuffer itself, so it encodes in place. Byte 0 stays clear and the
     * key is byte0 XOR 0x68; for example, device id 0x01 gives key 0x69, and a byte 0x33 becomes
     * 0x5A. Bytes 1 to 12 are XORed with the key, then the checksum is filled.
     */
    private byte[] secretRun(byte[] sourceData) {
        sendBuffer[0] = sourceData[0];
        byte key = (byte) (sendBuffer[0] ^ 0x68);
        for (int i = 1; i < 13; i++) {
            sendBuffer[i] = (byte) (sourceData[i] ^ key);
        }
        fillCheckSumSecret();
        return sendBuffer;
    }

    /**
     * Byte 13 is the 8-bit wrapping sum of encoded bytes 0 to 12; for example, bytes summing to
     * 300 give a checksum of 44.
     */
    private void fillCheckSumSecret() {
        byte result = 0x00;
        for (int i = 0; i < 13; i++) {
            result = (byte) (result + sendBuffer[i]);
        }
        sendBuffer[13] = result;
    }

    /**
     * Last intensity sent, used to skip repeats; every stop or close path resets it to 0.
     */
    private float currentSendIntensity;

    /**
     * Skips a send only when the same non-zero intensity is repeated; zero is always resent so a
     * stop cannot be swallowed. The float intensity controls the dedupe, while the int progress is
     * what gets encoded.
     */
    private void sendIntensitionNormal(float intensity, int progress) {
        if (currentSendIntensity != intensity) {
            currentSendIntensity = intensity;
        } else {
            if (intensity != 0) {
                return;
            }
        }
        byte[] data = getIntensityBytes(progress);
        Log.d("length", data.length + "");
        sendDataToDevice(data);
    }

    public void sendIntensity(float intensity) {

    }


    /**
     * BLE devices are closed through BleControl; others get a close packet advertised. Either way
     * the cached intensity returns to 0, so the next non-zero send is not deduplicated.
     */
    public void sendCloseDevice() {
        if (currentDeviceInfo == null) {
            return;
        }
        if (currentDeviceInfo.isBleDevice) {
            currentSendIntensity = 0;
            BleControl control = getBleControl();
            control.sendCloseDevice();
        } else {
            byte[] data = getCloseDeviceBytes();
            sendDataToDevice(data);
            currentSendIntensity = 0;
        }
    }

    /**
     * Acts only for BLE devices; advertising-only devices are left as they are.
     */
    public void stopOnce() {
        if (currentDeviceInfo == null) {
            return;
        }
        if (currentDeviceInfo.isBleDevice) {
            currentSendIntensity = 0;
            BleControl control = getBleControl();
            control.stopOnce();
        }
    }

    /**
     * The control timer is stopped after the device command so that no scheduled control step
     * follows the stop.
     */
    public void sendStop() {
        if (currentDeviceInfo == null) {
            return;
        }
        if (currentDeviceInfo.isBleDevice) {
            currentSendIntensity = 0;
            BleControl control = getBleControl();
            control.sendCloseDevice();
        } else {
            sendIntensity(0);
        }
        if (controlTimer != null) {
            controlTimer.stopTimer();
        }
    }

    /**
     * Nothing is sent until initBT has created the advertiser. The previous advertisement is
     * stopped first so only the newest command is broadcast, and then the count timer is restarted
     * to end this one.
     */
    private void sendDataToDevice(byte[] data) {
        if (advertiser == null) {
            return;
        }
        if (advertiseCallback == null) {
            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    Log.d("TAG", "Advertise start succeeds: " + settingsInEffect.toString());
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    Log.d("Tag", "Advertise start failed: " + errorCode);
                }
            };
        }
        advertiser.stopAdvertising(advertiseCallback);
        data = secretRun(data);
        // Payload size is address plus encoded command plus 5 extra bytes, 4 + 14 + 5 = 23;
        // realData must be this size before BLEUtil fills it.
        int dataLength = sendAddr.length + data.length + 5;
        byte[] realData = new byte[dataLength];
        BLEUtil.get_rf_payload(sendAddr, sendAddr.length, data, data.length, realData);
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(0xFFF0, realData)
                .build();
        advertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
        reStartCountTimer();
    }

    /**
     * Stopping before starting means each new send pushes the advertising cutoff back by a full
     * interval.
     */
    private void reStartCountTimer() {
        stopCountTimer();
        startCountTimer();
    }

    private void startCountTimer() {
        if (this.countTimer == null) {
            this.countTimer = new CustomTimer(RESEARCH_TIME_INTERVAL, false);
            this.countTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeCountReach();
                }
            };
        }
        this.countTimer.startTimer(true);
    }

    /**
     * Ends the current broadcast once an interval passes with no new send.
     */
    private void timeCountReach() {
        advertiser.stopAdvertising(advertiseCallback);
    }

    /**
     * Unlike stopTimer, this keeps the instance, so startCountTimer reuses the same timer and
     * callback.
     */
    private void stopCountTimer() {
        if (this.countTimer != null) {
            this.countTimer.stopTimer();
        }
    }


    public void addBatteryListener(OnBTBatteryListener listener) {
        WeakReference reference = new WeakReference(listener);
        weakReferences.add(reference);
    }

    /**
     * Compares by identity and removes only the first live match; cleared weak entries are left in
     * place.
     */
    public void removeBatteryListener(Object listener) {
        int index = -1;
        int count = weakReferences.size();
        for (int i = 0; i < count; i++) {
            OnBTBatteryListener visableListner = weakReferences.get(i).get();
            if (visableListner != null && visableListner == listener) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            weakReferences.remove(index);
        }
    }

    public void addBTListener(OnBTListener listener) {
        WeakReference reference = new WeakReference(listener);
        weakBTListners.add(reference);
    }

    /**
     * Same rule as removeBatteryListener: identity match, first occurrence only.
     */
    public void removeBTListener(Object listener) {
        int index = -1;
        int count = weakBTListners.size();
        for (int i = 0; i < count; i++) {
            OnBTListener visableListner = weakBTListners.get(i).get();
            if (visableListner != null && visableListner == listener) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            weakBTListners.remove(index);
        }
    }

    public float getCurrentIntensity() {
        return currentSendIntensity;
    }

    public boolean isMaleSelectedDevice() {
        BTDeviceInfo selectedDevice = getCurrentDeviceInfo();
        return selectedDevice != null && (selectedDevice.localName.equals("GS22") || selectedDevice.localName.equals("GS23"));
    }

    /**
     * Created on first use and wired back to this class, so BleControl connection and battery
     * events return through the BleControlListener methods below.
     */
    private BleControl getBleControl() {
        if (bleControl == null) {
            bleControl = new BleControl();
            bleControl.bleControlListener = this;
        }
        return bleControl;
    }

    /**
     * Returns null when initBT has not yet obtained an adapter.
     */
    public BluetoothDevice getBluetoothDeviceByAddress(String address) {
        BluetoothDevice device = null;
        if (bluetoothAdapter != null) {
            device = bluetoothAdapter.getRemoteDevice(address);
        }
        return device;
    }

    public void connectDevice(BluetoothDevice device, Context context) {
        BleControl control = getBleControl();
        control.connectDevice(device, context);
    }

    public void disConnectDevice() {
        BleControl control = getBleControl();
        control.disConnectDevice();
    }

    /**
     * Re-posted to the main handler after 10 so listeners run on that thread.
     */
    @Override
    public void updateConnectWithState(boolean connect, int state) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didUpdateConnectWithState(connect, state);
            }
        }, 10);
    }

    private void didUpdateConnectWithState(boolean connect, int state) {
        // Iterates a copy so a listener can add or remove listeners during its callback without
        // disturbing the loop.
        for (WeakReference<OnBTListener> weak : new ArrayList<>(weakBTListners)) {
            OnBTListener listener = weak.get();
            if (listener != null) {
                listener.connectedDeviceWithState(connect, state);
            }
        }
    }


    /**
     * Each live listener gets its own posted Runnable; the listener is captured strongly in it
     * until the post runs.
     */
    @Override
    public void updateBattery(int value) {
        for (WeakReference<OnBTBatteryListener> weak : weakReferences) {
            OnBTBatteryListener listener = weak.get();
            if (listener != null) {
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.updateBattery(value);
                    }
                }, 10);
            }
        }
    }

    /**
     * Stores the readings on the selected device before notifying, so listeners receive the
     * updated object; updates arriving with no device selected are dropped.
     */
    @Override
    public void updateBatteryAndHot(int battery, int hotLevel) {
        if (currentDeviceInfo != null) {
            currentDeviceInfo.battery = battery;
            currentDeviceInfo.hotLevel = hotLevel;
            for (WeakReference<OnBTBatteryListener> weak : weakReferences) {
                OnBTBatteryListener listener = weak.get();
                if (listener != null) {
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.updateDeviceInfo(currentDeviceInfo);
                        }
                    }, 10);
                }
            }
        }
    }

    /**
     * Same fan-out as updateBattery: one posted Runnable per live listener.
     */
    @Override
    public void updateAdc(int adc) {
        for (WeakReference<OnBTBatteryListener> weak : weakReferences) {
            OnBTBatteryListener listener = weak.get();
            if (listener != null) {
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.updateAdc(adc);
                    }
                }, 10);
            }
        }
    }

    public void sendBengWithState(int position) {
        BleControl control = getBleControl();
        control.sendBengWithState(position);
    }

    public void sendPumpAndIntenstiy(int pump, int intensity) {
        BleControl control = getBleControl();
        control.sendPumpAndIntenstiy(pump, intensity);
    }

    /**
     * For the Shake type a non-zero intensity is mapped onto 50 to 100, so 40 gives 0.4 * 50 + 50
     * = 70; zero stays 0 to mean off. Other types pass the value through.
     */
    private void sendMada(int intensity) {
        if (MADA_TYPE() == MadaType.MadaType_Shake.getCode()) {
            int value = 0;
            if (intensity != 0) {
                value = (int) (intensity * 0.01 * 50 + 50);
            }
            BleControl control = getBleControl();
            control.sendMada(value);
        } else {
            BleControl control = getBleControl();
            control.sendMada(intensity);
        }
        Log.d("intensity", "sendMada:" + intensity);
    }

    private void sendShake2(int intensity) {
        BleControl control = getBleControl();
        control.sendShake2(intensity);
    }


    /**
     * Same Shake-type mapping as sendMada: 10 gives 55 and 100 gives 100.
     */
    private void sendChoucha(int intensity) {
        if (MADA_TYPE() == MadaType.MadaType_Shake.getCode()) {
            int value = 0;
            if (intensity != 0) {
                value = (int) (intensity * 0.01 * 50 + 50);
            }
            BleControl control = getBleControl();
            control.sendChoucha(value);
        } else {
            BleControl control = getBleControl();
            control.sendChoucha(intensity);
        }
        Log.d("intensity", "sendChoucha:" + intensity);
    }

    /**
     * Maps a non-zero intensity onto 21 to 50 and truncates, so 40 gives 29 * 0.4 + 21 = 32.6,
     * which becomes 32, while 100 gives 50; 0 is sent as is.
     */
    private void sendTUTUChouCha(int intensity) {
        if (intensity == 0) {
            BleControl control = getBleControl();
            control.sendChoucha(0);
        } else {
            float range = 50 - 21;
            float minimum = 21;
            intensity = (int) (range * (float) (intensity * 0.01) + minimum);
            BleControl control = getBleControl();
            control.sendChoucha(intensity);
        }
    }

    private void sendXiAndShake(int intensity1, int intensity2) {
        BleControl control = getBleControl();
        control.sendXiAndShake(intensity1, intensity2);
    }

    /**
     * Only the XiAndShake type rescales non-zero values onto 20 to 100, so 50 gives 60; zero and
     * every other type are sent unchanged.
     */
    private void sendXi(int intensity) {
        if (MADA_TYPE() == MadaType.MadaType_XiAndShake.getCode()) {
            if (intensity == 0) {

            } else {
                intensity = (int) (intensity * 0.01 * 80 + 20);
            }
            BleControl control = getBleControl();
            control.sendXi(intensity);
        } else {
            BleControl control = getBleControl();
            control.sendXi(intensity);
        }
    }

    /**
     * Defaults to 1 channel when no device is selected.
     */
    public static int MADA_COUNT() {
        BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (deviceInfo == null) {
            return 1;
        }
        return deviceInfo.madaCount;
    }

    /**
     * Returns 0 with no selected device, so none of the dispatch branches below match unless some
     * MadaType code equals 0.
     */
    public static int MADA_TYPE() {
        BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (deviceInfo == null) {
            return 0;
        } else {
            return deviceInfo.madaType;
        }
    }

    /**
     * Routes the first channel to the command for the device type; a type not listed sends
     * nothing.
     */
    public void sendControl1(int intensity) {
        int madaType = MADA_TYPE();
        if (madaType == MadaType.MadaType_Shake.getCode()) {
            sendMada(intensity);
        } else if (madaType == MadaType.MadaType_XiAndChoucha.getCode()) {
            sendMada(intensity);
        } else if (madaType == MadaType.MadaType_Choucha.getCode()) {
            sendChoucha(intensity);
        } else if (madaType == MadaType.MadaType_XiAndShake.getCode()) {
            sendXi(intensity);
        } else if (madaType == MadaType.MadaType_Xi.getCode()) {
            sendXi(intensity);
        } else if (madaType == MadaType.MadaType_ShakeAndChoucha.getCode()) {
            sendMada(intensity);
        } else if (madaType == MadaType.MadaType_ShakeTWO.getCode()) {
            sendMada(intensity);
        }
    }

    /**
     * Second-channel routing; single-channel types (Shake, Choucha, Xi) have no branch and send
     * nothing.
     */
    public void sendControl2(int intensity) {
        int madaType = MADA_TYPE();
        if (madaType == MadaType.MadaType_XiAndChoucha.getCode()) {
            sendChoucha(intensity);
        } else if (madaType == MadaType.MadaType_XiAndShake.getCode()) {
            sendMada(intensity);
        } else if (madaType == MadaType.MadaType_ShakeAndChoucha.getCode()) {
            sendTUTUChouCha(intensity);
        } else if (madaType == MadaType.MadaType_ShakeTWO.getCode()) {
            sendShake2(intensity);
        }
    }

    /**
     * For two-channel types the first channel is sent at once and the second is posted 50 later
     * through sendControl2, which spaces the two commands apart. Single-channel types ignore
     * intensity2.
     */
    public void sendControlBoth(int intensity1, final int intensity2) {
        int madaType = MADA_TYPE();
        if (madaType == MadaType.MadaType_Shake.getCode()) {
            sendMada(intensity1);
        } else if (madaType == MadaType.MadaType_XiAndChoucha.getCode()) {
            sendMada(intensity1);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendControl2(intensity2);
                }
            }, 50);
        } else if (madaType == MadaType.MadaType_Choucha.getCode()) {
            sendChoucha(intensity1);
        } else if (madaType == MadaType.MadaType_XiAndShake.getCode()) {
            sendXi(intensity1);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendControl2(intensity2);
                }
            }, 50);
        } else if (madaType == MadaType.MadaType_Xi.getCode()) {
            sendXi(intensity1);
        } else if (madaType == MadaType.MadaType_ShakeAndChoucha.getCode()) {
            sendMada(intensity1);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendControl2(intensity2);
                }
            }, 50);
        } else if (madaType == MadaType.MadaType_ShakeTWO.getCode()) {
            sendMada(intensity1);
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendControl2(intensity2);
                }
            }, 50);
        }
    }

    /**
     * Only BLE devices support a hot level; for others the call does nothing.
     */
    public void sendHotLevel(int hotLevel) {
        if (currentDeviceInfo != null && currentDeviceInfo.isBleDevice) {
            BleControl control = getBleControl();
            control.sendHotLevel(hotLevel);
        }
    }

    /**
     * True only for a selected device of type Xi or XiAndShake whose name is not "QCPW".
     */
    public static boolean isNewAdc() {
        BTDeviceInfo deviceInfo = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (deviceInfo == null) {
            return false;
        }
        if (deviceInfo.localName.equals("QCPW")) {
            return false;
        }
        int type = MADA_TYPE();
        return type == MadaType.MadaType_Xi.getCode() || type == MadaType.MadaType_XiAndShake.getCode();
    }

    /**
     * Creates the BleControl on first call if needed, so this never returns from a null control.
     */
    public int getBleConnectStatus() {
        BleControl control = getBleControl();
        return control.getBleConnectStatus();
    }
}
