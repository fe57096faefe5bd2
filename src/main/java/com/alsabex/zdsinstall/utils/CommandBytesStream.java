/*
 * Converts between byte arrays and primitives or strings for the socket framing. Multi-byte
 * integers are packed big-endian, and combByte appends a value to a growing message. A string is
 * written as a 4-byte length followed by its default-charset bytes. Each combByte call allocates a
 * new array unless one argument is null.
 */
package com.alsabex.zdsinstall.utils;

public class CommandBytesStream {
    /**
     * Each numeric overload appends the value's big-endian bytes: 8 for long, 4 for int and 2 for
     * short. A null result returns just those bytes.
     */
    public static byte[] combByte(byte[] result, long a) {
        byte[] bytes = longToBytes(a);
        if (result != null) {
            byte[] combByte = new byte[result.length + bytes.length];
            System.arraycopy(result, 0, combByte, 0, result.length);
            System.arraycopy(bytes, 0, combByte, result.length, bytes.length);
            result = combByte;
        } else {
            result = bytes;
        }
        return result;
    }

    public static byte[] combByte(byte[] result, int a) {
        byte[] bytes = intToBytes(a);
        if (result != null) {
            byte[] combByte = new byte[result.length + bytes.length];
            System.arraycopy(result, 0, combByte, 0, result.length);
            System.arraycopy(bytes, 0, combByte, result.length, bytes.length);
            result = combByte;
        } else {
            result = bytes;
        }
        return result;
    }

    public static byte[] combByte(byte[] result, short a) {
        byte[] bytes = shortToBytes(a);
        if (result != null) {
            byte[] combByte = new byte[result.length + bytes.length];
            System.arraycopy(result, 0, combByte, 0, result.length);
            System.arraycopy(bytes, 0, combByte, result.length, bytes.length);
            result = combByte;
        } else {
            result = bytes;
        }
        return result;
    }

    /**
     * A null string appends a length of 0 with no content. Otherwise the byte count, not the
     * character count, is written: "ab" appends 00 00 00 02 61 62.
     */
    public static byte[] combByte(byte[] result, String a) {
        if (a == null) {
            return combByte(result, intToBytes(0));
        } else {
            byte[] strBytes = a.getBytes();
            int resultLength = 0;
            if (result != null)
                resultLength = result.length;
            byte[] resBytes = new byte[resultLength + 4 + strBytes.length];
            if (result != null)
                System.arraycopy(result, 0, resBytes, 0, result.length);
            byte[] length = intToBytes(strBytes.length);
            resBytes[resultLength] = length[0];
            resBytes[resultLength + 1] = length[1];
            resBytes[resultLength + 2] = length[2];
            resBytes[resultLength + 3] = length[3];
            System.arraycopy(strBytes, 0, resBytes, resultLength + 4, strBytes.length);
            return resBytes;
        }
    }

    /**
     * If either array is null, the other array object itself is returned without a copy, and two
     * nulls give null.
     */
    public static byte[] combByte(byte[] result, byte[] a) {
        if (result == null || a == null) {
            return result == null ? a : (a == null) ? result : null;
        } else {
            byte[] combByte = new byte[result.length + a.length];
            System.arraycopy(result, 0, combByte, 0, result.length);
            System.arraycopy(a, 0, combByte, result.length, a.length);
            return combByte;
        }

    }

    public static int bytesToInt(byte[] intByte) {
        return bytesToInt(intByte, 0, intByte.length);
    }

    /**
     * Adding 256 to negative bytes treats each byte as unsigned before it is shifted; for example
     * {0x01, 0xFF} gives 256 + 255 = 511.
     */
    public static int bytesToInt(byte[] intByte, int offset, int length) {
        int fromByte = 0;
        for (int i = 0; i < length; i++) {
            int n = (intByte[offset + i] < 0 ? intByte[offset + i] + 256 : intByte[offset + i]) << (8 * (length - i - 1));
            fromByte += n;
        }
        return fromByte;
    }

    /**
     * The same loop as bytesToInt, but the sum is narrowed to short at each step.
     */
    public static short bytesToShort(byte[] shortByte, int offset, int length) {
        short fromByte = 0;
        for (int i = 0; i < length; i++) {
            int n = (shortByte[offset + i] < 0 ? shortByte[offset + i] + 256 : shortByte[offset + i]) << (8 * (length - i - 1));
            fromByte += n;
        }
        return fromByte;
    }

    /**
     * Masking and then casting keeps only the low 8 bits of each shift, so sign extension from the
     * top mask has no effect.
     */
    public static byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (0xff & i);
        bytes[2] = (byte) ((0xff00 & i) >> 8);
        bytes[1] = (byte) ((0xff0000 & i) >> 16);
        bytes[0] = (byte) ((0xff000000 & i) >> 24);
        return bytes;
    }

    public static byte[] longToBytes(long l) {
        byte[] writeBuffer = new byte[8];
        writeBuffer[0] = (byte) (l >>> 56);
        writeBuffer[1] = (byte) (l >>> 48);
        writeBuffer[2] = (byte) (l >>> 40);
        writeBuffer[3] = (byte) (l >>> 32);
        writeBuffer[4] = (byte) (l >>> 24);
        writeBuffer[5] = (byte) (l >>> 16);
        writeBuffer[6] = (byte) (l >>> 8);
        writeBuffer[7] = (byte) (l >>> 0);
        return writeBuffer;
    }

    /**
     * Unlike the other decoders, the byte at offset ends up least significant: {0x01, 0x00} gives
     * 1. Only the first 8 bytes are read.
     */
    static public final long bytesToLong(byte[] byteArray, int offset, int len) {
        long val = 0;
        for (int i = Math.min(len, 8) - 1; i >= 0; i--) {
            val <<= 8;
            val |= byteArray[offset + i] & 0xff;
        }
        return val;
    }

    public static byte[] shortToBytes(short i) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (0xff & i);
        bytes[0] = (byte) ((0xff00 & i) >> 8);
        return bytes;
    }

    public static byte[] stringToBytes(String s) {
        return s.getBytes();
    }

    /**
     * Decodes with the platform default charset, matching stringToBytes and combByte.
     */
    public static String bytesToString(byte[] buff) {
        return buff != null ? new String(buff) : null;
    }

    public static String bytesToString(byte[] buff, int offset, int length) {
        return buff != null ? new String(buff, offset, length) : null;
    }
}
