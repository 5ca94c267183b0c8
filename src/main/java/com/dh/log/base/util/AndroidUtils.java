/*
 * Reads memory figures from ActivityManager and processor facts from Build and the runtime,
 * returning each as decimal text for the log records.
 */
package com.dh.log.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Memory and processor values for the log records.
 */
public final class AndroidUtils {

    /** Total memory in bytes. */
    public static String getRamTotal(Context context) {
        return String.valueOf(memoryInfo(context).totalMem);
    }

    /** Available memory in bytes. */
    public static String getRamAvail(Context context) {
        return String.valueOf(memoryInfo(context).availMem);
    }

    public static String getCpuModel() {
        return Build.HARDWARE;
    }

    public static String getCpuCores() {
        // Counts the processors available to the VM right now, which can be fewer than the
        // physical cores.
        return String.valueOf(Runtime.getRuntime().availableProcessors());
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        // Each call fills a fresh MemoryInfo, so total and available memory come from separate
        // snapshots.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
