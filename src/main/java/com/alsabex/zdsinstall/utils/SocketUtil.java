/*
 * Reads length-prefixed fields from the socket stream, using readBytes so that fragmented network
 * reads are assembled into complete fields.
 */
package com.alsabex.zdsinstall.utils;

import com.alsabex.zdsinstall.DataErrorException;

import java.io.DataInputStream;
import java.io.IOException;

public  class SocketUtil  {
    /**
     * Reads a 4-byte big-endian length, then exactly that many bytes, and decodes them with the
     * default charset. Too few bytes for either part throws DataErrorException instead of
     * returning a truncated string.
     */
    public static String readOneContent(DataInputStream dis) throws DataErrorException, IOException {
        int length;
        byte[] b = new byte[4];
        length = readBytes(dis, b, 4);
        if (length != 4) {
            throw new DataErrorException("未能读取完整的内容长度");
        }
        int contentLength = CommandBytesStream.bytesToInt(b);
        byte[] content_byte = new byte[contentLength];
        length = readBytes(dis, content_byte, contentLength);
        if (length != contentLength) {
            throw new DataErrorException("未能读取完整的内容");
        }
        return CommandBytesStream.bytesToString(content_byte);
    }

    /** Reads until len bytes have come or the stream ends, as a network delivers them in pieces; returns how many came. */
    public static int readBytes(DataInputStream dis, byte[] b, int len) throws IOException {
        int total = 0;
        int read;
        while (total < len && (read = dis.read(b, total, len - total)) != -1) {
            total += read;
        }
        return total;
    }
}
