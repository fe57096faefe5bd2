/*
 * Checks that fields appended with combByte, starting from null, read back at their offsets
 * through bytesToShort, bytesToInt and bytesToString.
 */
package com.alsabex.zdsinstall.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CommandBytesStreamTest {
    @Test
    public void fieldsBuiltWithCombByteReadBack() {
        byte[] msg = CommandBytesStream.combByte(null, MsgType.DOWN_APK);
        // The top bit is set, so this negative int checks that the sign survives the round trip.
        msg = CommandBytesStream.combByte(msg, 0x80ff8001);
        msg = CommandBytesStream.combByte(msg, "Parent phone");
        msg = CommandBytesStream.combByte(msg, new byte[] {1, (byte) 0xfe});

        // A String adds a 4-byte length before its 12 bytes, while a byte array goes in raw.
        assertEquals(2 + 4 + 4 + 12 + 2, msg.length);
        assertEquals(MsgType.DOWN_APK, CommandBytesStream.bytesToShort(msg, 0, 2));
        assertEquals(0x80ff8001, CommandBytesStream.bytesToInt(msg, 2, 4));
        assertEquals(12, CommandBytesStream.bytesToInt(msg, 6, 4));
        assertEquals("Parent phone", CommandBytesStream.bytesToString(msg, 10, 12));
        assertArrayEquals(new byte[] {1, (byte) 0xfe}, Arrays.copyOfRange(msg, 22, 24));
    }
}
