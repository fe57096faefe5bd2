/*
 * Runs the app's launcher activity under Robolectric against a local server on port 8887, then
 * checks what it shows and what it writes under RECEIVE_DIR. Each test has ParentDevice or serve
 * send one framed message, then calls launch, which polls the activity's TextView until
 * DownApkRunnable's report arrives. removeReceived clears the written files after each test. The
 * server socket is bound before the activity starts, so the connection finds a listener.
 */
package com.alsabex.zdsinstall;

import static com.alsabex.zdsinstall.utils.CommandBytesStream.combByte;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsabex.zdsinstall.utils.MsgType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final File RECEIVE_DIR = new File("/mnt/sdcard/zdsInstall");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void removeReceived() {
        // listFiles gives null when the directory is absent, hence the guard; the files go first
        // because a non-empty directory can't be deleted.
        File[] files = RECEIVE_DIR.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        RECEIVE_DIR.delete();
        // This is the file that refusesFileNameOutsideReceiveDir must not create, removed in case
        // it was.
        new File(RECEIVE_DIR.getParentFile(), "x.apk").delete();
    }

    /** Starts the activity that the launcher intent resolves to and returns what it shows once DownApkRunnable reports. */
    static String launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Up to 100 rounds of 100 ms, about 10 s; idling the main looper delivers the handler's
        // message so setText runs. An empty string comes back if nothing arrived.
        for (int i = 0; i < 100 && text.length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    public void receivesApkFromParentDevice() throws Exception {
        byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        File apk = tmp.newFile("app.apk");
        Files.write(apk.toPath(), data);
        // ParentDevice binds port 8887 in its constructor, before launch connects.
        new Thread(new ParentDevice(apk, "Parent phone")).start();

        File saved = new File(RECEIVE_DIR, "app.apk");
        assertEquals(saved.getAbsolutePath(), launch());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertEquals("Parent phone", new String(Files.readAllBytes(new File(RECEIVE_DIR, "parentDevice.txt").toPath())));
    }

    /** Sends bytes from port 8887 in pieces of the given size, each one after a pause, as a slow network delivers them. */
    private static void serve(byte[] bytes, int piece) throws IOException {
        ServerSocket server = new ServerSocket(8887);
        new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                for (int i = 0; i < bytes.length; i += piece) {
                    // With piece 1 each byte goes alone, followed by a 10 ms pause; with
                    // Integer.MAX_VALUE the whole array goes in one write, since Math.min picks
                    // the remaining length.
                    client.getOutputStream().write(bytes, i, Math.min(piece, bytes.length - i));
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static byte[] message(short type, String fileName, int fileLength, byte[] data) {
        byte[] body = combByte(combByte(combByte(combByte(null, "Parent phone"), fileName), fileLength), data);
        // The frame is a 2-byte type and a 4-byte body length, then a body of name and file name,
        // each with a 4-byte length prefix, the 4-byte file length and the raw data. For app.apk
        // with 3 bytes the body is 16+11+4+3 = 34 bytes and the message 40.
        return combByte(combByte(combByte(null, type), body.length), body);
    }

    @Test
    public void receivesMessageArrivingInPieces() throws Exception {
        // The test passes only if the receiver assembles the 40-byte message from one-byte reads.
        serve(message(MsgType.DOWN_APK, "app.apk", 3, new byte[] {1, 2, 3}), 1);
        File saved = new File(RECEIVE_DIR, "app.apk");
        assertEquals(saved.getAbsolutePath(), launch());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void showsErrorWhenNothingListens() throws Exception {
        assertTrue(launch().contains("Connection refused"));
    }

    @Test
    public void showsErrorForOtherMessageType() throws Exception {
        serve(message((short) (MsgType.DOWN_APK + 1), "app.apk", 1, new byte[1]), Integer.MAX_VALUE);
        assertEquals("头信息中信息类型错误", launch());
    }

    @Test
    public void refusesFileNameOutsideReceiveDir() throws Exception {
        serve(message(MsgType.DOWN_APK, "../x.apk", 1, new byte[1]), Integer.MAX_VALUE);
        assertEquals("文件名无效", launch());
        // The name ../x.apk would land beside RECEIVE_DIR, so it must be refused before anything
        // is written there.
        assertFalse(new File(RECEIVE_DIR.getParentFile(), "x.apk").exists());
    }

    @Test
    public void keepsNoFileShorterThanItsLength() throws Exception {
        // The header claims 10 bytes, but only 4 follow before the stream closes, so the receive
        // must fail and leave no partial file.
        serve(message(MsgType.DOWN_APK, "short.apk", 10, new byte[4]), Integer.MAX_VALUE);
        assertEquals("文件接收失败", launch());
        assertFalse(new File(RECEIVE_DIR, "short.apk").exists());
    }
}
