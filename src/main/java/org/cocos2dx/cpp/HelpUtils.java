package org.cocos2dx.cpp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dh.logsdk.log.Log;

import java.util.UUID;

/**
 * Device and app queries for the game's native side.
 */
public class HelpUtils {

    /** The game's resource pack, stored uncompressed in the APK so native code can read it in place. */
    static final String RES_ASSET = "game_res.dat";

    private static String sUniqueID = "";

    /**
     * The ID is derived from ANDROID_ID, brand and model, so it is the same on each start on one device.
     */
    public static void InitUniqueID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sUniqueID = UUID.nameUUIDFromBytes((androidId + Build.BRAND + Build.MODEL).getBytes()).toString();
    }

    /** "" until InitUniqueID has run. */
    public static String GetUniqueID() {
        return sUniqueID;
    }

    /** Where the resource pack starts inside the APK file; -1 when it cannot be opened in place. */
    public static long GetResOffset(Context context) {
        try (AssetFileDescriptor fd = context.getAssets().openFd(RES_ASSET)) {
            return fd.getStartOffset();
        } catch (Exception e) {
            Log.e("GetResOffset: " + e);
            return -1;
        }
    }

    /** The resource pack's length in bytes; -1 when it cannot be opened in place. */
    public static long GetResLength(Context context) {
        try (AssetFileDescriptor fd = context.getAssets().openFd(RES_ASSET)) {
            return fd.getLength();
        } catch (Exception e) {
            Log.e("GetResLength: " + e);
            return -1;
        }
    }

    public static String GetAPKPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    public static String GetPackageName(Context context) {
        return context.getPackageName();
    }

    public static String GetVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("GetVersionName: " + e);
            return "";
        }
    }

    public static String GetVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            Log.e("GetVersionCode: " + e);
            return "";
        }
    }

    /** ANDROID_ID: the device's own ID for this app's signing key. */
    public static String GetDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String GetPhoneBrand() {
        return Build.BRAND;
    }

    public static String GetPhoneModel() {
        return Build.MODEL;
    }

    public static int GetBuildLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String GetBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetSimOpertorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    /** "latitude,longitude" of the last known location of an enabled provider; "" when none or not permitted. */
    public static String GetGPSPosition(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLatitude() + "," + location.getLongitude();
                }
            }
        } catch (SecurityException e) {
            Log.e("GetGPSPosition: " + e);
        }
        return "";
    }

    /** Signal level 0 (none) to 4 (full): of the Wi-Fi link on Wi-Fi, else of the mobile network. */
    public static int GetSignalStrangth(Context context) {
        if (NetWorkUtils.getAPNType(context) == 1) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5);
        }
        SignalStrength strength = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
        return strength == null ? 0 : strength.getLevel();
    }

    /** Charge from 0 to 1. */
    public static float GetBatteryLevel(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100f;
    }

    public static void CopyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
