/*
 * Resolves a union by name through reflection and caches each instance found in a concurrent map,
 * so later lookups skip class loading. It also reports the MD5 of the app's signing certificate as
 * lowercase hex.
 */
package com.dh.platform.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the unions by name: "mi" is com.dh.platform.channel.mi.DHPlatform2mi, and so on.
 */
public class PlatformRegistry {

    /**
     * Only successful lookups are cached, so a missing union is tried again, and logged again, on
     * every call.
     */
    private static final Map<String, IDHPlatformUnion> UNIONS = new ConcurrentHashMap<>();

    /** The singleton of com.dh.platform.channel.&lt;name&gt;.DHPlatform2&lt;name&gt;, null if there is none. */
    public static IDHPlatformUnion getUnion(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        IDHPlatformUnion union = UNIONS.get(name);
        if (union == null) {
            try {
                // The class must have a static no-argument getInstance whose result is an
                // IDHPlatformUnion; otherwise the failure is logged and null is returned.
                Class<?> clazz = Class.forName("com.dh.platform.channel." + name + ".DHPlatform2" + name);
                union = (IDHPlatformUnion) clazz.getMethod("getInstance").invoke(null);
                UNIONS.put(name, union);
            } catch (Throwable e) {
                Log.w("DHUnion", "no union " + name + ": " + e);
            }
        }
        return union;
    }

    /** MD5 of the app's signing certificate as hex text, "" when it cannot be read. */
    public static String getSignInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed; the 16-byte digest gives 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x writes two digits per byte and reads a negative byte as unsigned, so a byte
                // of -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Throwable e) {
            Log.w("DHUnion", "sign info: " + e);
            return "";
        }
    }
}
