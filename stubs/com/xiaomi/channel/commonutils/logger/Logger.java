package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

/**
 * Stand-in for a third-party SDK's logger that no registry serves: writes to android.util.Log.
 */
public class Logger {

    private static final String TAG = "commonutils";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }
}
