package com.example.nirjon.bledemo4_advertising.util;

/**
 * Stand-in for the outside BLEUtil library (a native libble.so that Maven Central does not serve),
 * written from its one caller, BluetoothControl.sendDataToDevice: it frames a 2.4G radio packet
 * that the app then puts into a BLE advertisement as manufacturer data.
 *
 * Layout before whitening (out must hold addrLen + dataLen + 5 bytes):
 *   3 preamble bytes 71 0F 55, the address bytes in reverse order, the data bytes, then the
 *   CRC-16/CCITT (poly 0x1021, init 0xFFFF) of address and data, high byte first.
 * Every byte is then bit-reversed (the 2.4G radio shifts MSB first, BLE sends LSB first) and
 * XORed with the 7-bit whitening sequence (x^7 + x^4 + 1) of BLE advertising channel 37.
 */
public class BLEUtil {

    private static final byte[] PREAMBLE = new byte[]{(byte) 0x71, (byte) 0x0F, (byte) 0x55};

    private static final int WHITENING_CHANNEL = 37;

    public static void get_rf_payload(byte[] addr, int addrLen, byte[] data, int dataLen, byte[] out) {
        int pos = 0;
        for (int i = 0; i < PREAMBLE.length; i++) {
            out[pos++] = PREAMBLE[i];
        }
        int start = pos;
        for (int i = addrLen - 1; i >= 0; i--) {
            out[pos++] = addr[i];
        }
        for (int i = 0; i < dataLen; i++) {
            out[pos++] = data[i];
        }
        int crc = crc16(out, start, pos - start);
        out[pos++] = (byte) (crc >> 8);
        out[pos++] = (byte) crc;
        for (int i = 0; i < pos; i++) {
            out[i] = (byte) (Integer.reverse(out[i] & 0xFF) >>> 24);
        }
        whiten(out, pos, WHITENING_CHANNEL);
    }

    private static int crc16(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * XORs the bytes, least significant bit first, with the LFSR sequence seeded with the channel;
     * applying it twice gives the input back.
     */
    private static void whiten(byte[] bytes, int length, int channel) {
        int lfsr = (channel & 0x3F) | 0x40;
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                int outBit = (lfsr >> 6) & 1;
                value ^= outBit << bit;
                int feedback = outBit ^ ((lfsr >> 3) & 1);
                lfsr = ((lfsr << 1) | feedback) & 0x7F;
            }
            bytes[i] = (byte) value;
        }
    }
}
