/*
 * Thin wrappers over the platform's runtime permission calls, plus a check of the results array
 * that comes back with a permission request.
 */
package com.dh.framework.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

/**
 * Runtime permission helpers.
 */
public final class DHPermissionUtils {

    public static boolean hasSelfPermission(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the framework Fragment, so the answer arrives in that fragment's
     * onRequestPermissionsResult with the same requestCode.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowPermissionRational(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** True when there is at least one result and every one is granted. */
    public static boolean verifyPermissions(int[] grantResults) {
        // A null or empty array counts as not granted, so an interrupted request never reads as
        // success.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
