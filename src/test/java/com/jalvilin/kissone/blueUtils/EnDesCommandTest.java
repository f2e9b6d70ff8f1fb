/*
 * Encodes a four-byte command into a frame, decodes it again, and checks the header byte, the
 * command at bytes 1 to 4, and the checksum at byte 11.
 */
package com.jalvilin.kissone.blueUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnDesCommandTest {

    @Test
    public void aFrameSentToTheToyDecodesToHeaderCommandAndChecksum() {
        byte[] command = {(byte) 0xA1, 0x32, 0x64, 0x00};
        // decrypt works on a copy of the encoded frame.
        byte[] decoded = EnDesCommand.decrypt(EnDesCommand.sendBytes(command, command.length).clone());

        assertEquals((byte) 0x23, decoded[0]);
        assertArrayEquals(command, java.util.Arrays.copyOfRange(decoded, 1, 5));
        assertEquals((byte) EnDesCommand.calcCheckSum(decoded, 11), decoded[11]);
    }
}
