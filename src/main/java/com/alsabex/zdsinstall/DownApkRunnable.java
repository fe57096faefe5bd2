/*
 * Connects to a configured host on a fixed port, reads one framed message and, for the single
 * accepted type, saves a sender identifier and a named file under a receive directory, then
 * reports the result to a Handler. run() reads in this order: a 6-byte header, a type check, the
 * identifier string, the file name, a 4-byte body length, and then the file body, which
 * readToAndroid streams to disk. Strings and lengths come through SocketUtil, which decodes
 * big-endian integers with CommandBytesStream. Success posts RECEIVE_FILE_FINISHED, and each
 * caught failure posts ERROR_MSG.
 */
package com.alsabex.zdsinstall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alsabex.zdsinstall.utils.CommandBytesStream;
import com.alsabex.zdsinstall.utils.MsgType;
import com.alsabex.zdsinstall.utils.SocketUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class DownApkRunnable implements Runnable{
    /**
     * The zdsinstall.ip system property overrides the host; without it the built-in default is
     * used.
     */
    private static final String IP = System.getProperty("zdsinstall.ip", "192.168.43.1");
    private static final int PORT = 8887;

    /**
     * These are Message.what codes for the Handler: ERROR_MSG carries the exception text as obj,
     * and RECEIVE_FILE_FINISHED carries the absolute path of the saved file.
     */
    public static final int ERROR_MSG = 1;
    public static final int RECEIVE_FILE_FINISHED = 0;
    /**
     * The trailing slash is required because file names are joined to it by plain string
     * concatenation.
     */
    private static final String RECEIVE_DIR = "/mnt/sdcard/zdsInstall/";
    private static final String PARENT_DEVICE = "parentDevice.txt";


    private Handler handler = null;
    private Context context = null;

    public DownApkRunnable(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        Socket client = null;
        try {
            client = new Socket(IP, PORT);
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(
                    client.getInputStream()));

            int length;

            // Header: 2-byte message type followed by a 4-byte length
            byte[] msg_head = new byte[6];

            // readBytes keeps reading until it has all six bytes, so a shorter count means the
            // peer closed the stream in the middle of the header.
            length = SocketUtil.readBytes(dataInputStream, msg_head, 6);
            if (length != 6) {
                throw new DataErrorException("未能读取完整的头信息");
            }

            // The type is read big-endian from the first two bytes; for example 0x00 0x07 gives 7,
            // which is DOWN_APK.
            short msg_type = CommandBytesStream.bytesToShort(msg_head, 0, 2);

            String parentDevice;
            String fileName;

            switch (msg_type) {
                case MsgType.DOWN_APK:
                    // The identifier is written to disk before the file name is even read, so
                    // parentDevice.txt is replaced even when the later transfer fails.
                    parentDevice = SocketUtil.readOneContent(dataInputStream);
                    File pFile = new File(RECEIVE_DIR + PARENT_DEVICE);
                    writeParentDeviceToFile(pFile, parentDevice);

                    fileName = SocketUtil.readOneContent(dataInputStream);
                    byte[] length_Res = new byte[4];
                    length = SocketUtil.readBytes(dataInputStream, length_Res, 4);
                    if (length != 4) {
                        throw new DataErrorException("未能读取完整的内容长度");
                    }
                    // The body length is big-endian; for example 00 00 04 00 gives 1024.
                    int fileLength = CommandBytesStream.bytesToInt(length_Res);

                    File file = new File(RECEIVE_DIR + fileName);
                    // A name such as ../x.apk resolves outside the directory and is rejected
                    // before any file is opened.
                    if (!isInsideReceiveDir(file)) {
                        throw new DataErrorException("文件名无效");
                    }
                    if (!readToAndroid(dataInputStream, file, fileLength)) {
                        throw new DataErrorException("文件接收失败");
                    }

                    Message.obtain(handler,RECEIVE_FILE_FINISHED,file.getAbsolutePath()).sendToTarget();
                    break;
                default:
                    throw new DataErrorException("头信息中信息类型错误");
            }
        } catch (SocketTimeoutException e) {
            // Subclasses must be caught before IOException, as Java requires; every branch posts
            // the exception message with ERROR_MSG.
            Message.obtain(handler,ERROR_MSG,e.getMessage()).sendToTarget();
            e.printStackTrace();
        } catch (ConnectException e) {
            Message.obtain(handler,ERROR_MSG,e.getMessage()).sendToTarget();
            e.printStackTrace();
        } catch (SocketException e) {
            Message.obtain(handler,ERROR_MSG,e.getMessage()).sendToTarget();
            e.printStackTrace();
        } catch (UnknownHostException e) {
            Message.obtain(handler,ERROR_MSG,e.getMessage()).sendToTarget();
            e.printStackTrace();
        } catch (IOException e) {
            Message.obtain(handler,ERROR_MSG,e.getMessage()).sendToTarget();
            e.printStackTrace();
        } catch (DataErrorException e) {
            Message.obtain(handler,ERROR_MSG,e.getMessage()).sendToTarget();
            e.printStackTrace();
        } finally {
            // Closing the socket also closes the input stream taken from it.
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both paths are resolved canonically, so .. segments are removed before the comparison. The
     * separator appended to the base stops a sibling such as zdsInstallX from matching. An empty
     * file name resolves to the directory itself and also fails the check.
     */
    private static boolean isInsideReceiveDir(File file) throws IOException {
        String base = new File(RECEIVE_DIR).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Creates any missing directories, then overwrites the file with the identifier's bytes in the
     * platform default charset.
     */
    private void writeParentDeviceToFile(File parentDeviceFile, String parentDevice) throws IOException {

        if (!parentDeviceFile.getParentFile().exists()) {
            parentDeviceFile.getParentFile().mkdirs();
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(parentDeviceFile));
            byte[] parentBytes = parentDevice.getBytes();
            bos.write(parentBytes);
            bos.flush();
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Returns true only after exactly fileLength bytes are written. If the stream ends early, the
     * partial file is deleted and the method returns false. An I/O error also deletes the file and
     * then rethrows.
     */
    private boolean readToAndroid(DataInputStream dis, File file, int fileLength) throws IOException {
        if (file == null) {
            return false;
        }
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        DataOutputStream dos = null;

        // Incoming chunks are collected in a 256 KB block before being written to the file
        byte[] bytes = new byte[1024 * 256];
        // The read size starts at whatever is already buffered, is capped at both the file length
        // and the 256 KB block, and falls back to 8192 when the result is 0. With fileLength 0 the
        // loop never runs, so an empty file is created and true is returned.
        int bufferSize = dis.available();
        if (bufferSize > fileLength) {
            bufferSize = fileLength;
        }
        if (bufferSize > bytes.length) {
            bufferSize = bytes.length;
        }
        if (bufferSize == 0) {
            bufferSize = 8192;
        }
        byte[] buffer = new byte[bufferSize];

        int read;
        int bytesSize = 0;
        long totalSize = fileLength;

        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // totalSize is checked first, so once it reaches 0 no read is attempted with the
            // zero-length buffer.
            while (totalSize > 0 && (read = dis.read(buffer, 0, buffer.length)) != -1) {
                if (read > 0) {
                    // A chunk joins the block only while the total stays below 256 KB. Otherwise
                    // the block is written out and the chunk starts a new one. A chunk never
                    // exceeds the buffer, so it always fits into an emptied block.
                    if (bytesSize + read < bytes.length) {
                        System.arraycopy(buffer, 0, bytes, bytesSize, read);
                        bytesSize += read;
                    } else {
                        dos.write(bytes, 0, bytesSize);
                        dos.flush();
                        System.arraycopy(buffer, 0, bytes, 0, read);
                        bytesSize = read;
                    }
                    totalSize -= read;

                    // The buffer shrinks to the bytes still owed, so a read never takes data past
                    // the end of this file.
                    if (totalSize < buffer.length) {
                        buffer = new byte[(int) totalSize];
                    }
                }
            }
            if (bytesSize > 0) {
                dos.write(bytes, 0, bytesSize);
                dos.flush();
            }

            // A nonzero remainder means the peer closed the connection before sending the whole
            // body.
            if (totalSize != 0) {
                if (file != null && file.exists()) {
                    file.delete();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            // Catching Exception and rethrowing compiles with only IOException declared because
            // Java's precise rethrow passes on just the checked types the try block can throw.
            file.delete();
            throw e;
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
    }
}
