package com.dh.log.base.util;

public final class DHLogUtils {

    /** True when the Android classes are present (on a device, or under an Android test runtime). */
    public static boolean isAndroid() {
        try {
            Class.forName("android.os.Build");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
