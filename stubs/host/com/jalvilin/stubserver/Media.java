// Stand-in backend (the app's real server can't be had): files the stub server makes itself —
// solid-colour PNG placeholders (banners, gifts, song covers) and short WAV tones (the songs of
// its music catalogue). No real art or music is fetched.
package com.jalvilin.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    private Media() {
    }

    /** A w x h PNG of one RGB colour (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A mono 16-bit 8 kHz WAV: a sine tone of freq Hz lasting millis ms. */
    static byte[] wav(double freq, int millis) {
        int rate = 8000;
        int n = rate * millis / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n * 2);
        writeAscii(out, "RIFF");
        le32(out, 36 + n * 2);
        writeAscii(out, "WAVEfmt ");
        le32(out, 16);
        le16(out, 1);          // PCM
        le16(out, 1);          // mono
        le32(out, rate);
        le32(out, rate * 2);   // byte rate
        le16(out, 2);          // block align
        le16(out, 16);         // bits per sample
        writeAscii(out, "data");
        le32(out, n * 2);
        for (int i = 0; i < n; i++) {
            le16(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 12000));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >> 16);
    }
}
