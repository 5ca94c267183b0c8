package com.dh.plugin;

import android.util.Log;

import com.dh.callback.IDHSDKCallback;

import org.json.JSONObject;

public class StackPrintUtils {

    final static String logTag = "HisokaAnd";

    /**
     * Wraps the callback in ProxyCallback unless the call came through an "exec" method whose
     * caller is in com.dh. or com.dalvadex.
     */
    public static IDHSDKCallback callFunc(final IDHSDKCallback callback, Object... params) {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Frame 3 is taken as the method that called callFunc, and frame 4 as its caller. A
            // shorter stack skips the check and wraps.
            if (elements.length > 3) {
                StackTraceElement element3 = elements[3];
                JSONObject json = new JSONObject();
                json.put("tag", logTag);
                json.put("class", element3.getClassName());
                json.put("method", element3.getMethodName());
                if (elements.length > 4) {
                    StackTraceElement element4 = elements[4];
                    json.put("frontClass", element4.getClassName());
                    json.put("frontMethod", element4.getMethodName());
                }
                json.put("line", element3.getLineNumber());
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        if (params[i] != null) {
                            json.put("param" + (i + 1), params[i].toString());
                        } else {
                            json.put("param" + (i + 1), "null");
                        }
                    }
                }
                Log.v(logTag, json.toString());
                // "method" is always set once this branch runs, so opt never returns null here.
                if (json.opt("method").equals("exec")) {
                    String frontClass = json.optString("frontClass");
                    if (frontClass.startsWith("com.dh.") || frontClass.startsWith("com.dalvadex.")) {
                        return callback;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(logTag, e.toString());
        }
        // Any failure while reading frames or building the JSON also falls through to wrapping.
        return new ProxyCallback(callback);
    }

    public static void callPrint(int requestCode, int resultCode, String data) {
        try {
            JSONObject json = new JSONObject();
            json.put("tag", logTag);
            json.put("requestCode", String.valueOf(requestCode));
            json.put("resultCode", String.valueOf(resultCode));
            json.put("data", String.valueOf(data));
            Log.v(logTag, json.toString());
        } catch (Throwable e) {
            Log.e(logTag, e.toString());
        }
    }

}
