package com.dh.log.base.util;

import android.util.Log;

import com.dh.log.DHLogger;

/**
 * The log's debug output, on when the tag DHLogger is loggable at DEBUG (setprop log.tag.DHLogger DEBUG).
 */
public final class AndroidLog {

    public static boolean isPrint() {
        return Log.isLoggable(DHLogger.TAG, Log.DEBUG);
    }

    public static void d(String msg) {
        if (isPrint()) {
            Log.d(DHLogger.TAG, msg);
        }
    }
}
