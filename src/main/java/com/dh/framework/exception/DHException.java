package com.dh.framework.exception;

import com.dh.logsdk.log.Log;

/**
 * Wraps a caught error so it can be logged in one line.
 */
public class DHException extends Exception {

    public DHException(Throwable cause) {
        super(cause);
    }

    public void log() {
        Log.e("DHUnion", android.util.Log.getStackTraceString(getCause()));
    }
}
