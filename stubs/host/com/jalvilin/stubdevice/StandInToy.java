// Stand-in for the toy (the Bluetooth device), not the device itself: a plain stand-in on
// Robolectric's Bluetooth shadows that lets the app's Bluetooth code run.
// - advertise(): its advertisement (its name; scan record byte 12 = device id, byte 13 = battery,
//   as BluetoothControl reads them) reaches the LE scans the app has started.
// - It accepts the GATT connection (after the connect call returns, as a radio would), offers the
//   write/notify service under BleControl's UUIDs, decodes every written frame with the app's own
//   EnDesCommand.decrypt and keeps them in frames.
// - notifyBattery/notifyAdc send the 0xB1/0xB3 notifications once the app has enabled them
//   (written ENABLE to the notify characteristic's client config descriptor). As a phone's GATT,
//   it takes one descriptor write at a time: a write while one is unanswered is refused.
// - offerMore(): the service also offers a second notifying characteristic, and the notify
//   characteristic a user description descriptor ahead of its client config.
// - drop(status)/comeBack() take it out of range and back.
// - For 2.4G toys, advertisedFrame() reads what the app advertises last.
// GATT callbacks reach the app later on the main looper, and none after the app closed the GATT.
package com.jalvilin.stubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jalvilin.kissone.blueUtils.BleControl;
import com.jalvilin.kissone.blueUtils.EnDesCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInToy {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID OTHER_NOTIFY = UUID.fromString("6b4f0004-8356-4499-a5e4-2f9e90b2f8b9");

    public final BluetoothDevice device;
    /** Every frame the app wrote, decoded (12 bytes: 23 5A 00 00 01 CMD A1 A2 A3 00 00 CK). */
    public final List<byte[]> frames = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final int deviceId;
    private final int battery;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChara;
    private boolean notifying;
    private boolean inRange = true;
    private boolean more;

    public StandInToy(BluetoothAdapter adapter, String name, String address, int deviceId, int battery) {
        this.adapter = adapter;
        this.deviceId = deviceId;
        this.battery = battery;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Flags, then manufacturer data 0xFFF0 whose bytes land at 12 (device id) and 13 (battery). */
    public byte[] scanRecord() {
        byte[] record = new byte[62];
        byte[] head = {2, 0x01, 0x06, 11, (byte) 0xFF, (byte) 0xF0, (byte) 0xFF, 0, 0, 0, 0, 0,
                (byte) deviceId, (byte) battery};
        System.arraycopy(head, 0, record, 0, head.length);
        return record;
    }

    /** From the next connection on, the service offers more characteristics and descriptors. */
    public void offerMore() {
        more = true;
    }

    /** One advertisement, heard by every LE scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, scanRecord());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(BleControl.WRITE_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleControl.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        if (more) {
            BluetoothGattCharacteristic other = new BluetoothGattCharacteristic(OTHER_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            other.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(other);
            shadowOf(newGatt).allowCharacteristicNotification(other);
        }
        notifyChara = new BluetoothGattCharacteristic(BleControl.READ_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        if (more) {
            notifyChara.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
        }
        notifyChara.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChara);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyChara);
        shadowOf(newGatt).setGattCallback(new Relay(newGatt, app));
        main.post(() -> {
            if (inRange) {
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        });
    }

    /** Passes the shadow's GATT events on to the app later, as the Bluetooth stack does. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt own;
        private final BluetoothGattCallback to;
        private boolean writing;

        Relay(BluetoothGatt own, BluetoothGattCallback to) {
            this.own = own;
            this.to = to;
        }

        private void later(Runnable event) {
            main.post(() -> {
                if (!shadowOf(own).isClosed()) {
                    event.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !inRange) {
                return;
            }
            later(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            frames.add(EnDesCommand.decrypt(c.getValue().clone()));
            later(() -> to.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (writing) {
                return;
            }
            writing = true;
            if (d.getCharacteristic() == notifyChara && CLIENT_CONFIG.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            later(() -> {
                writing = false;
                to.onDescriptorWrite(g, d, status);
            });
        }
    }

    /** 0xB1: battery at byte 4, heat level at byte 6. */
    public void notifyBattery(int batteryLevel, int hotLevel) {
        notifyFrame(0xB1, batteryLevel, 0, hotLevel);
    }

    /** 0xB3: ADC low byte at 4, high byte at 5. */
    public void notifyAdc(int adc) {
        notifyFrame(0xB3, adc & 0xFF, (adc >> 8) & 0xFF, 0);
    }

    private void notifyFrame(int command, int b4, int b5, int b6) {
        if (gatt == null || !notifying || !inRange) {
            return;
        }
        byte[] plain = {0x23, 0x5A, (byte) command, 0, (byte) b4, (byte) b5, (byte) b6, 0, 0, 0, 0, 0};
        plain[11] = (byte) EnDesCommand.calcCheckSum(plain, 11);
        byte[] value = EnDesCommand.Encrypt(plain);
        BluetoothGatt g = gatt;
        BluetoothGattCallback to = app;
        main.post(() -> {
            if (!shadowOf(g).isClosed()) {
                notifyChara.setValue(value);
                to.onCharacteristicChanged(g, notifyChara, value);
            }
        });
    }

    /** The toy goes out of range: the link drops with this status; reconnects wait for comeBack(). */
    public void drop(int status) {
        inRange = false;
        shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Back in range: a GATT the app still holds (and has not closed) connects again. */
    public void comeBack() {
        inRange = true;
        if (gatt != null && !shadowOf(gatt).isClosed()) {
            shadowOf(gatt).notifyConnection(device.getAddress());
        }
    }

    /**
     * 2.4G: the frame of the app's latest advertisement (manufacturer data 0xFFF0, framed by
     * BLEUtil), read the way the toy's radio would: de-whitened, bit order restored, preamble and
     * address skipped, bytes 1..12 un-XORed with byte0 ^ 0x68. Byte 13 stays the checksum.
     */
    public byte[] advertisedFrame() {
        android.bluetooth.le.AdvertiseData data =
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        if (data == null || data.getManufacturerSpecificData().get(0xFFF0) == null) {
            return null;
        }
        byte[] air = data.getManufacturerSpecificData().get(0xFFF0).clone();
        int lfsr = 37 | 0x40;
        for (int i = 0; i < air.length; i++) {
            int value = air[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                int out = (lfsr >> 6) & 1;
                value ^= out << bit;
                lfsr = ((lfsr << 1) | (out ^ ((lfsr >> 3) & 1))) & 0x7F;
            }
            air[i] = (byte) (Integer.reverse(value) >>> 24);
        }
        byte[] frame = Arrays.copyOfRange(air, 3 + 4, 3 + 4 + 14);
        for (int i = 1; i < 13; i++) {
            frame[i] ^= (byte) (frame[0] ^ 0x68);
        }
        return frame;
    }
}
