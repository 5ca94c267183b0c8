package com.dh.log.base.exception;

import android.util.Log;

import com.dh.log.DHExecutorManager;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs a crash to "401" (waiting up to 5 s for the log thread to handle it), then hands it to the
 * default handler.
 */
public class DHLogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        DHLogger.e("000000::SDK_CLIENT_CRASH", "401", DHLogJson.Json().log(Log.getStackTraceString(error)).toJson());
        CountDownLatch done = new CountDownLatch(1);
        DHExecutorManager.post(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
