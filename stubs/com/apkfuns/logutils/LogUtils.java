// Stand-in for LogUtils (com.apkfuns.logutils), the logging library, which no registry serves:
// the members the app calls, logging through android.util.Log; silent when switched off.
package com.apkfuns.logutils;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "LogUtils";
    private static final LogConfig CONFIG = new LogConfig();

    private LogUtils() {
    }

    public static LogConfig getLogConfig() {
        return CONFIG;
    }

    public static void d(Object message) {
        // This stub logs every message under the fixed tag LogUtils as plain String.valueOf text,
        // where LogUtils names the caller.
        if (CONFIG.allowLog) Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        if (CONFIG.allowLog) Log.e(TAG, String.valueOf(message));
    }
}
