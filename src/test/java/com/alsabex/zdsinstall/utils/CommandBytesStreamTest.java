package com.alsabex.zdsinstall.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandBytesStreamTest {
    @Test
    public void fieldsBuiltWithCombByteReadBack() {
        byte[] msg = CommandBytesStream.combByte(null, MsgType.DOWN_APK);
        msg = CommandBytesStream.combByte(msg, 0x80ff8001);
        msg = CommandBytesStream.combByte(msg, "父设备");
        msg = CommandBytesStream.combByte(msg, new byte[] {1, (byte) 0xfe});

        int nameLength = "父设备".getBytes().length;
        assertEquals(2 + 4 + 4 + nameLength + 2, msg.length);
        assertEquals(MsgType.DOWN_APK, CommandBytesStream.bytesToShort(msg, 0, 2));
        assertEquals(0x80ff8001, CommandBytesStream.bytesToInt(msg, 2, 4));
        assertEquals(nameLength, CommandBytesStream.bytesToInt(msg, 6, 4));
        assertEquals("父设备", CommandBytesStream.bytesToString(msg, 10, nameLength));
        assertArrayEquals(new byte[] {1, (byte) 0xfe}, java.util.Arrays.copyOfRange(msg, 10 + nameLength, msg.length));
    }
}
