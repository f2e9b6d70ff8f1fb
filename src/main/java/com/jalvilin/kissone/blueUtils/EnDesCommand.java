/*
 * Builds and reverses the 12-byte frames exchanged with the device. sendBytes adds a 0x23 header
 * and a one-byte sum around the command body and passes the frame to Encrypt, and decrypt undoes
 * Encrypt on incoming frames. Both chain byte by byte, taking each key from the KeyTab row picked
 * by the previous encoded byte.
 */
package com.jalvilin.kissone.blueUtils;

// 指令加密逻辑/key/加密
public class EnDesCommand {

    /**
     * Adds signed bytes in an int; callers keep only the low byte, which equals the unsigned sum
     * modulo 256.
     */
    public static int calcCheckSum(byte[] data, int len) {
        int res = 0;
        for (int i = 0; i < len; i++) {
            res = res + data[i];
        }
        return (res);
    }

    public static int getRandomNumber(int min, int max) {
        double x = min + Math.random() * (max - min + 1);
        return (int) x;
    }

    // 密钥表（占位值）
    public static byte[][] KeyTab = new byte[][]{
            {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            },
            {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            },
            {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            },
            {
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            },
    };
    /**
     * The low two bits of bPKH pick one of the four rows, and num must be below the row length of
     * 16; the callers pass 1 to 11.
     */
    public static byte GetTabKey(Byte bPKH, int num) {
        int t = bPKH.byteValue() & 0x03;
        return KeyTab[t][num];
    }
    /**
     * Byte 0 passes through, and each later byte becomes (key XOR byte 0 XOR input) plus the key,
     * modulo 256. in must hold at least 12 bytes, and the result is a new array.
     */
    public static byte[] Encrypt(byte[] in) {
        byte[] out = new byte[12];
        byte[] bEnCodeBuf = in;
        byte[] bDeCodeBuf = out;
        byte[] bExtract = in;

        bEnCodeBuf[0] = bDeCodeBuf[0] = bExtract[0];

        for (int i = 1; i < 12; i++) {
            int cc;
            byte bCC = GetTabKey(bDeCodeBuf[i - 1], i);
            byte[] a = new byte[1];
            a[0] = bCC;
            byte[] b = new byte[1];
            b[0] = bDeCodeBuf[0];
            byte[] c = new byte[1];
            c[0] = bExtract[i];
            a[0] = (byte) (a[0] ^ b[0] ^ c[0]);
            cc = bCC & 0xff;
            a[0] = (byte) (a[0] + cc);
            bDeCodeBuf[i] = a[0];
        }
        return (bDeCodeBuf);
    }

    /**
     * The key row comes from the previous received byte, which is the same encoded byte Encrypt
     * used, so subtracting the key and then XOR-ing with byte 0 and the key restores each input
     * byte.
     */
    public static byte[] decrypt(byte[] out) {

        byte[] in = new byte[12];
        byte[] bEnCodeBuf = out;
        byte[] bDeCodeBuf = in;
        byte[] bExtract = out;

        bEnCodeBuf[0] = bDeCodeBuf[0] = bExtract[0];

        for (int i = 1; i < 12 ; i++) {
            byte bCC = GetTabKey(bExtract[i-1], i);
            byte[] a = new byte[1];
            a[0] = bCC;
            byte[] b = new byte[1];
            b[0] = bDeCodeBuf[0];
            byte[] c = new byte[1];
            c[0] = bExtract[i];
            c[0] = (byte) (c[0] - a[0]);
            a[0] = (byte) (c[0] ^ b[0] ^ a[0]);
            bDeCodeBuf[i] = a[0];
        }
        return (bDeCodeBuf);
    }

    // 加密过程
    public static byte[] sendBytes(byte[] a, int length) {

        // length may be at most 10, and a must hold that many bytes, copied to indexes 1 to
        // length. For getIntensityBytes(50), 0x23 + 0x5A + 1 + 0x31 + 0x32 = 225, so the checksum
        // byte is 0xE1.
        byte[] data = new byte[12];
        data[0] =(byte) 0x23;
        int i = 0;
        while (i < length) {
            byte d = a[i];
            i++;
            data[i] = d;
        }

        // 校验位：前 11 字节之和
        data[11] = (byte) calcCheckSum(data, 11);
        for (byte da: data) {

        }

        return Encrypt(data);
    }
}
