/*
 * Manages one BLE link to a device that exchanges fixed 12-byte frames. connectDevice posts a
 * connectGatt call to the main handler, and the GATT callback then discovers services, checks for
 * the write characteristic, reports the result through BleControlListener and enables
 * notifications one descriptor at a time. Outgoing commands are built in the shared ten-byte
 * sendBuffer, framed and encoded by EnDesCommand.sendBytes, and written to the write
 * characteristic of mBluetoothGatt. Incoming notifications are decoded with EnDesCommand.decrypt
 * and routed by their command byte to the listener. isConnecting blocks overlapping connect
 * attempts until a state is reported on the main handler, and bluetoothGatts keeps every handle
 * that reached the connected state so disConnectDevice can close them all.
 */
package com.jalvilin.kissone.blueUtils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.jalvilin.kissone.enums.DeviceControlType;
import com.jalvilin.kissone.tools.CustomTimer;
import com.jalvilin.kissone.tools.MainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleControl {

    // 主服务
    public static final UUID WRITE_SERVICE_UUID = UUID.fromString("6b4f0001-8356-4499-a5e4-2f9e90b2f8b9");

    /**
     * Characteristic inside WRITE_SERVICE_UUID that every outgoing command is written to;
     * initServiceAndChara treats its absence as a failed connection.
     */
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("6b4f0002-8356-4499-a5e4-2f9e90b2f8b9");

    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("6b4f0003-8356-4499-a5e4-2f9e90b2f8b9");

    // 通知开关描述符 (Client Characteristic Configuration)
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Handle from the latest connectGatt call, used for all writes, notification setup and
     * reconnect calls, even when a callback passes in a different gatt.
     */
    private BluetoothGatt mBluetoothGatt;

    private CustomTimer countTimer;

    private int retryCount;
    /**
     * Raw status of the last onConnectionStateChange, written from the GATT callback and read
     * through getBleConnectStatus.
     */
    private int bleConnectStatus;

    //建立列表类，存放连接过Gatt对象，发送设备关闭指令时，会把存放的设备全部关闭
    private List<BluetoothGatt> bluetoothGatts = new ArrayList<>();

    //待写的通知描述符：GATT 一次只处理一个写操作，上一个写完（onDescriptorWrite）再写下一个
    private List<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<>();

    /**
     * Receives connection results, ADC and battery readings; while it is null those events are
     * simply dropped.
     */
    public BleControlListener bleControlListener;

    /**
     * Set by connectDevice and cleared only by runUiConnectState or disConnectDevice; while it is
     * true, further connectDevice calls return without doing anything.
     */
    private boolean isConnecting = false;

    private void stopCountTimer() {
        if(countTimer != null) {
            countTimer.stopTimer();
        }
    }
    private void reStartCountTimer() {
        stopCountTimer();
        startCountTimer();
    }

    /**
     * Disconnects and closes every handle that ever connected, then the current one, and clears
     * isConnecting directly so a new connectDevice call is accepted; it does not call the
     * listener.
     */
    public void disConnectDevice() {
        Log.d("BleControl", "disConnectDevice");
        for (int i =0; i<bluetoothGatts.size(); i++) {
            BluetoothGatt mgt = bluetoothGatts.get(i);
            mgt.disconnect();
            mgt.close();
            mgt.discoverServices();
            Log.d("BleControl", "disConnectDevice11");
        }
        if (mBluetoothGatt != null) {
            Log.d("BleControl", "disConnectDevice12");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        isConnecting = false;
    }

    /**
     * A null device or an attempt already in progress returns at once. isConnecting is set before
     * connectGatt is posted with a 10 ms delay, so a second call arriving inside that delay is
     * already rejected.
     */
    public void connectDevice(final BluetoothDevice device, final Context context) {
        if (device == null) {
            return;
        }
        if (isConnecting) {
            return;
        }
        reStartCountTimer();

        retryCount = 0;
        isConnecting = true;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didConnectDevice(device, context);
            }
        }, 10);
    }

    /**
     * A previous handle that never reached STATE_CONNECTED is closed here because nothing else
     * will close it, while handles in bluetoothGatts are left for disConnectDevice. autoConnect
     * false asks for a direct attempt, and TRANSPORT_LE forces a BLE link on dual-mode devices.
     */
    private void didConnectDevice(BluetoothDevice device, Context context) {
        if (mBluetoothGatt != null && !bluetoothGatts.contains(mBluetoothGatt)) {//未连上过的旧Gatt不在列表里，这里关闭
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(context,false, mGattCallBack, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Connection results reach the listener only through updateConnectState, which posts to
     * MainHandler; ADC and battery readings are passed to the listener directly from inside these
     * callbacks.
     */
    private BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {
        // With GATT_SUCCESS, STATE_CONNECTED records the handle and starts discovery, leaving the
        // success report to onServicesDiscovered. STATE_DISCONNECTED retries with connect() and
        // reports false, and other states are ignored. Any other status reports false, and status
        // 19 or 8 with STATE_DISCONNECTED also retries first.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d("bluetooth", "onConnectionStateChange newstate:" + newState +" status:"+status);
            bleConnectStatus = status;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {//连接上
                    // Recorded so disConnectDevice closes it later and didConnectDevice leaves it
                    // open.
                    bluetoothGatts.add(gatt);
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {//设备端断开，尝试重连
                        if(mBluetoothGatt != null){
                            // connect() reuses the existing handle, so events keep arriving at
                            // mGattCallBack; the false report that follows clears isConnecting
                            // while that retry is still pending.
                            mBluetoothGatt.connect();
                        }
                        updateConnectState(false, status);
                    }
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                updateConnectState(false, status);
            } else if (status == 19 || status == 8) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED){
                    if(mBluetoothGatt != null) {
                        mBluetoothGatt.connect();
                    }
                }
                updateConnectState(false, status);
            } else {
                updateConnectState(false, status);
            }
        }



        // Reports success only when the write service and characteristic exist, then starts
        // notification setup whatever that result was; setNotify returns early on its own when the
        // service is missing.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d("bluetooth", "onServicesDiscovered(), status = " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                boolean ret = initServiceAndChara(gatt);
                Log.d("bluetooth", "initServiceAndChara(), ret = " + ret);
                updateConnectState(ret, status);
                setNotify();
            } else {
                updateConnectState(false, status);
            }
        }

        // Looks at the gatt passed to the callback, not mBluetoothGatt, and caches nothing;
        // getCharaWrite looks both up again on each send.
        private boolean initServiceAndChara(BluetoothGatt gatt) {
            BluetoothGattService rfService = gatt.getService(WRITE_SERVICE_UUID);
            if (rfService != null) {
                BluetoothGattCharacteristic rfChar = rfService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                if (rfChar != null) {
                    return true;
                } else {

                    return false;
                }
            }
            return false;
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("write", "onCharacteristicWrite");
        }

        // Advances the queue whatever the status, so a failed descriptor write is dropped rather
        // than retried; the chain stops once the list is empty.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            pendingDescriptors.remove(descriptor);
            writeNextDescriptor();
        }

        // Frames shorter than 12 bytes are ignored because decrypt reads indexes 0 to 11. After
        // decoding, byte 2 is the command and bytes 4 onward carry its values.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            if (value == null || value.length < 12) {
                return;
            }
            value = EnDesCommand.decrypt(value);
            int command = value[2];
            // Java bytes are signed, so 0xB3 arrives as -77, and 256 + -77 gives back 179.
            if (command < 0) {
                command = 256 + command;
            }
            if(command ==0xB3 ){// ADC
                int low = value[4];
                int height = value[5];
                // Low byte first: low 0x34 and height 0x12 give 0x1234 = 4660. The masks remove
                // sign extension, so height (byte)0x81 still contributes 0x8100 instead of a
                // negative number.
                int adc = ((height << 8) & 0xFF00) |((low) & 0xFF);
                Log.d("receive", adc+"");
                if(bleControlListener != null) {
                    bleControlListener.updateAdc(adc);
                }
            }
            else if(command == 0xB1){// 电池电量
                // Both are raw signed bytes from the decoded frame. They go to updateBattery and
                // then to updateBatteryAndHot, whose default does nothing.
                int battery = value[4];
                int level = value[6];
                if (bleControlListener != null) {
                    bleControlListener.updateBattery(battery);
                }
                if (bleControlListener != null) {
                    bleControlListener.updateBatteryAndHot(battery, level);
                }
            }
        }
    };

    /**
     * Returns null when there is no handle, the service was not discovered or the characteristic
     * is missing; sendDataToDevice then sends nothing.
     */
    private BluetoothGattCharacteristic getCharaWrite() {
        if (mBluetoothGatt == null) {
            return null;
        }

        BluetoothGattService rfService = mBluetoothGatt.getService(WRITE_SERVICE_UUID);
        if (rfService == null) {
            return null;
        }

        return rfService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
    }

    /**
     * Clearing first drops descriptors left from an earlier connection. Only characteristics with
     * the notify property whose local setCharacteristicNotification call returns true add their
     * configuration descriptor to the queue, which is then started.
     */
    private void setNotify() {
        if (mBluetoothGatt == null) {
            return;
        }

        BluetoothGattService rfService = mBluetoothGatt.getService(WRITE_SERVICE_UUID);
        if (rfService == null) {
            return;
        }

        pendingDescriptors.clear();
        for (BluetoothGattCharacteristic chara: rfService.getCharacteristics()) {
            if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                if (mBluetoothGatt.setCharacteristicNotification(chara, true)) {
                    List<BluetoothGattDescriptor> descriptors = chara.getDescriptors();
                    for (BluetoothGattDescriptor clientConfig : descriptors) {
                        if (clientConfig != null && CLIENT_CONFIG_UUID.equals(clientConfig.getUuid())) {
                            if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                // setValue only stages the bytes on the descriptor object; the
                                // write itself happens in writeNextDescriptor.
                                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((chara.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            pendingDescriptors.add(clientConfig);
                        }
                    }
                }
            }
        }
        writeNextDescriptor();
    }

    /**
     * Writes the head without removing it; onDescriptorWrite removes it once acknowledged, which
     * keeps only one descriptor write in flight.
     */
    private void writeNextDescriptor() {
        if (mBluetoothGatt != null && !pendingDescriptors.isEmpty()) {
            mBluetoothGatt.writeDescriptor(pendingDescriptors.get(0));
        }
    }




    /**
     * Moves the report off the GATT callback onto MainHandler with a fixed 10 ms delay, so
     * runUiConnectState and the listener run there.
     */
    private void updateConnectState(final boolean state, final int status) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                runUiConnectState(state, status);
            }
        }, 10);
    }

    /**
     * Ends the attempt for either outcome by stopping the timer and clearing isConnecting before
     * the listener runs, so the listener may call connectDevice again.
     */
    private void runUiConnectState(final boolean state, final int status) {
        stopCountTimer();
        isConnecting = false;
        if (this.bleControlListener != null ) {
            this.bleControlListener.updateConnectWithState(state, status);
        }
    }

    /**
     * The write is issued without waiting for an acknowledgement; onCharacteristicWrite only logs.
     */
    private void sendDataToDevice(byte[] bytes) {
        BluetoothGattCharacteristic chara = getCharaWrite();
        if (chara != null) {
            chara.setValue(bytes);
            mBluetoothGatt.writeCharacteristic(chara);
        }
    }

    /**
     * Shared command body reused by every builder. Each builder writes all ten bytes, and
     * sendBytes copies them into a new frame, so the buffer can be refilled once that call
     * returns. The layout here is 0x5A, 0, 0, 1, a command byte, then its values.
     */
    private byte[] sendBuffer = new byte[10];

    private void resetSendBytes() {
        for (int i = 0, len = sendBuffer.length; i < len; i++) {
            byte b = sendBuffer[i];
        }
    }

    /**
     * Single-motor form, command 0x31 with the intensity in byte 5; 50 gives 5A 00 00 01 31 32 00
     * 00 00 00 before framing. The cast keeps only the low eight bits.
     */
    private byte[] getIntensityBytes(int intensity) {
        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x31;
        sendBuffer[5] = (byte) intensity;// 强度范围0-100
        sendBuffer[6] = 0;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;

        return EnDesCommand.sendBytes(sendBuffer, 10);
    }

    // 双马达：按控制类型分别设置 A、B 两路强度
    private byte[] getIntensityBytes(int intensity, DeviceControlType type) {
        // Command 0x40 with byte 5 fixed at 3, byte 6 for motor A and byte 7 for motor B. The
        // unselected motor gets 0, so type B at 60 sets bytes 6 and 7 to 0 and 60, and any other
        // type leaves both at 0.
        resetSendBytes();
        byte lowIntensity = 0x00;
        byte highIntensity = 0x00;
        if (type == DeviceControlType.DeviceControlTypeA) { // A
            lowIntensity = (byte)intensity;
        } else if (type == DeviceControlType.DeviceControlTypeB){ // B
            highIntensity = (byte) intensity;
        }else if (type == DeviceControlType.DeviceControlTypeAB){ // AB
            lowIntensity = (byte) intensity;
            highIntensity = (byte) intensity;
        }

        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x40;
        sendBuffer[5] = 3;
        sendBuffer[6] = lowIntensity;// 强度范围0-100
        sendBuffer[7] = highIntensity;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;

        return EnDesCommand.sendBytes(sendBuffer, 10);
    }




    // 关闭所有 停止震动
    private byte[] getCloseDeviceBytes() {
        resetSendBytes();


        // Closing sends the single-motor 0x31 frame with intensity 0, whatever the motor count.
        return getIntensityBytes(0);
    }

    // 设定强度
    public void sendIntensity(int intensity, DeviceControlType type) {
        // 震动马达个数
        BluetoothControl.getInstance().getCurrentDeviceInfo();
        // Only counts 1 and 2 produce a frame. Any other count sends nothing, but currentIntensity
        // is still updated on the next line.
        int count = BluetoothControl.MADA_COUNT();
        currentIntensity = intensity;
        if (count == 1) {
            sendDataToDevice(getIntensityBytes(intensity));
        } else if (count == 2){
            sendDataToDevice(getIntensityBytes(intensity, type));
        }
    }

    /**
     * Number of repeats done by the tryStop chain; 0 means none yet.
     */
    private int stopCount = 0;
    // 震动停止
    public void stopOnce() {
        Log.d("control", "stopOnce");
        // Zeroes both channels through BluetoothControl first, then 50 ms later sends command 0x71
        // with 0 from the main handler.
        BluetoothControl.getInstance().sendControlBoth(0,0);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendChoucha(0);
            }
        }, 50);
    }

    public void sendCloseDevice() {
        Log.d("control", "sendCloseDevice");
        // Resetting stopCount right after tryStop still happens before tryStop's first delayed
        // task, so the chain starts from 0.
        tryStop();
        stopCount = 0;
    }

    /**
     * Each run zeroes both channels and 50 ms later sends 0x71 with 0, then repeats while
     * stopCount is below 3. Starting from 0 it runs four times, about 200 ms in all, and leaves
     * stopCount at 0.
     */
    private void tryStop() {
        BluetoothControl.getInstance().sendControlBoth(0,0);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendChoucha(0);

                if (stopCount < 3) {
                    stopCount++;
                    tryStop();
                } else {
                    stopCount = 0;
                }
            }
        }, 50);
    }

    /**
     * Last intensity given to sendIntensity; changeControlType(type) replays it when the channel
     * selection changes.
     */
    private int currentIntensity = 0;
    private void startCountTimer() {
    }

    private void timeCountReach() {

    }

    private byte[] getBengWithState(int state) {
        resetSendBytes();


        return EnDesCommand.sendBytes(new byte[]{}, 10);
    }

    public void sendBengWithState(int state) {
        sendDataToDevice(getBengWithState(state));
    }

    private byte[] getPumpAndIntensity(int number, int intensity) {
        resetSendBytes();


        return EnDesCommand.sendBytes(new byte[]{}, 10);
    }

    public void sendPumpAndIntenstiy(int number, int intensity) {
        sendDataToDevice(getPumpAndIntensity(number, intensity));
    }


    /**
     * sendIntensity stores the intensity back into currentIntensity, so the -1 does not outlast
     * this call.
     */
    public void changeControlType(DeviceControlType type) {
        int intensity = currentIntensity;
        currentIntensity = -1;
        sendIntensity(intensity, type);
    }

    /**
     * rate is a fraction scaled to 0 to 100 and clamped: 0.5 gives 50, 1.7 gives 100, -0.2 gives
     * 0.
     */
    public void changeControlType(DeviceControlType type, float rate) {
        currentIntensity = -1;
        int intensity = Math.max(0, Math.min(100, (int)(rate * 100)));
        sendIntensity(intensity, type);
    }

    /**
     * Same 0x31 frame as getIntensityBytes(int), but sent directly without the motor-count check
     * and without updating currentIntensity.
     */
    public void sendMada(int level) {
        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x31;
        sendBuffer[5] = (byte) level;
        sendBuffer[6] = 0;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;

        sendDataToDevice(EnDesCommand.sendBytes(sendBuffer, sendBuffer.length));
    }



    /**
     * Command 0x32 with the level in byte 5; sendXi builds an identical frame.
     */
    public void sendShake2(int level) {
        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x32;
        sendBuffer[5] = (byte) level;
        sendBuffer[6] = 0;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;

        sendDataToDevice(EnDesCommand.sendBytes(sendBuffer, sendBuffer.length));
    }







    /**
     * Command 0x71 with the level in byte 5; both stop paths send it with 0.
     */
    public void sendChoucha(int level) {

        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x71;
        sendBuffer[5] = (byte) level;
        sendBuffer[6] = 0;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;
        sendDataToDevice(EnDesCommand.sendBytes(sendBuffer, sendBuffer.length));
    }


    /**
     * Command 0x33 carrying two levels: level0 in byte 5 and level1 in byte 6.
     */
    public void sendXiAndShake(int level0, int level1) {

        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x33;
        sendBuffer[5] = (byte) level0;
        sendBuffer[6] = (byte) level1;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;
        sendDataToDevice(EnDesCommand.sendBytes(sendBuffer, sendBuffer.length));

    }
    public void sendXi(int level) {
        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        sendBuffer[4] = 0x32;
        sendBuffer[5] = (byte) level;
        sendBuffer[6] = 0;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;
        sendDataToDevice(EnDesCommand.sendBytes(sendBuffer, sendBuffer.length));

    }
    public void stopAB() {
    }

    private byte[] getHotBytes(int level) {
        resetSendBytes();
        sendBuffer[0] = 0x5A;
        sendBuffer[1] = 0;
        sendBuffer[2] = 0;
        sendBuffer[3] = 1;
        // The cast is needed because 0x80 is above the byte range; it is stored as -128 and framed
        // unchanged.
        sendBuffer[4] = (byte) 0x80;
        sendBuffer[5] = (byte) level;
        sendBuffer[6] = 0;
        sendBuffer[7] = 0;
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;

        return EnDesCommand.sendBytes(sendBuffer, sendBuffer.length);
    }

    public void sendHotLevel(int level) {
        sendDataToDevice(getHotBytes(level));
    }

    public int getBleConnectStatus() {
        return bleConnectStatus;
    }

    /**
     * updateConnectWithState runs on MainHandler, while updateAdc and the battery methods are
     * called from inside the GATT callback; updateBatteryAndHot can be left out thanks to its
     * empty default.
     */
    public interface BleControlListener {

        void updateAdc(int adc);

        void updateBattery(int battery);

        default void updateBatteryAndHot(int battery, int level) {}

        void updateConnectWithState(boolean state, int status);
    }


    /**
     * Returns the device saved by DeviceManager only when it is marked as BLE; it returns null
     * when nothing is saved.
     */
    private BluetoothDevice getConnectedDevice(Context context) {
        BTDeviceInfo deviceInfo = DeviceManager.getInstance().getCurrentDeviceInfo(context);
        if (deviceInfo != null && deviceInfo.isBleDevice) {
            String address = deviceInfo.address;
            return BluetoothControl.getInstance().getBluetoothDeviceByAddress(address);
        }
        return null;
    }
}
