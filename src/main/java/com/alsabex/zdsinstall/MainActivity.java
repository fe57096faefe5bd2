/*
 * Shows in one TextView the text that a background DownApkRunnable posts back, either its finished
 * message or an error, each carried as a String in msg.obj.
 */
package com.alsabex.zdsinstall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

public class MainActivity extends Activity {
    private TextView textView = null;

    /**
     * Bound to the main looper so setText runs on the UI thread even though messages come from the
     * worker thread; other message codes are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownApkRunnable.RECEIVE_FILE_FINISHED:
                case DownApkRunnable.ERROR_MSG:
                    textView.setText((String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        setContentView(textView);
        // Started only after textView is set, because the handler dereferences it.
        new Thread(new DownApkRunnable(handler, this)).start();
    }
}
