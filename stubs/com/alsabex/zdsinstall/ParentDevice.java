// Stand-in for the parent device, the phone that shares its hotspot: its sending side can't be had here.
// It listens on port 8887, accepts one connection and sends one DOWN_APK message with FILE and the sender's NAME.
// Run: java -cp target/classes stubs/com/alsabex/zdsinstall/ParentDevice.java FILE NAME
package com.alsabex.zdsinstall;

import com.alsabex.zdsinstall.utils.CommandBytesStream;
import com.alsabex.zdsinstall.utils.MsgType;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class ParentDevice implements Runnable {
    private final ServerSocket server;
    private final File file;
    private final String name;

    public ParentDevice(File file, String name) throws IOException {
        this.server = new ServerSocket(8887);
        this.file = file;
        this.name = name;
    }

    @Override
    public void run() {
        try (ServerSocket server = this.server; Socket client = server.accept()) {
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] body = CommandBytesStream.combByte(null, name);
            body = CommandBytesStream.combByte(body, file.getName());
            body = CommandBytesStream.combByte(body, data.length);
            body = CommandBytesStream.combByte(body, data);
            byte[] head = CommandBytesStream.combByte(CommandBytesStream.combByte(null, MsgType.DOWN_APK), body.length);
            client.getOutputStream().write(CommandBytesStream.combByte(head, body));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws IOException {
        new ParentDevice(new File(args[0]), args[1]).run();
    }
}
