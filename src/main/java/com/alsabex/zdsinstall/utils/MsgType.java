/*
 * Holds the message type code that DownApkRunnable accepts in the header.
 */
package com.alsabex.zdsinstall.utils;

public class MsgType {
    public static final short DOWN_APK = 7;
}
