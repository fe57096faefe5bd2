package com.alsabex.zdsinstall.utils;

import com.alsabex.zdsinstall.DataErrorException;

import java.io.DataInputStream;
import java.io.IOException;

public  class SocketUtil  {
    public static String readOneContent(DataInputStream dis) throws DataErrorException, IOException {
        int length;
        byte[] b = new byte[4];
        length = dis.read(b, 0, 4);
        if (length != 4) {
            throw new DataErrorException("未能读取完整的内容长度");
        }
        int contentLength = CommandBytesStream.bytesToInt(b);
        byte[] content_byte = new byte[contentLength];
        length = dis.read(content_byte, 0, contentLength);
        if (length != contentLength) {
            throw new DataErrorException("未能读取完整的内容");
        }
        String content = CommandBytesStream.bytesToString(content_byte);
        return content;
    }
}
