/*
 * Firebase analytics channel as a singleton. init obtains the FirebaseAnalytics instance and
 * reports success synchronously. trackEvent copies each value into a Bundle as text with
 * String.valueOf, so a null value arrives as "null".
 */
package com.dh.analysis.channel.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.dh.analysis.DHAnalysisBase;
import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Firebase analytics channel: events go to FirebaseAnalytics.logEvent with their values as text.
 */
public class DHAnalysis2firebase extends DHAnalysisBase {

    private static final String TAG = "DHUnion#firebase";

    private static final DHAnalysis2firebase INSTANCE = new DHAnalysis2firebase();

    private DHAnalysis2firebase() {
    }

    public static DHAnalysis2firebase getInstance() {
        return INSTANCE;
    }

    @Override
    public String sdkVersion() {
        // The version is a constant string, not read from the library at runtime.
        return "21.5.0";
    }

    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        FirebaseAnalytics.getInstance(activity);
        // A null callback is skipped. Otherwise (0, 0) signals success whatever happens inside
        // Firebase.
        if (callback != null) {
            callback.onDALVADEXResult(0, 0, "operation ok");
        }
    }

    @Override
    public void trackEvent(Activity activity, String eventName, Map<String, Object> eventValue) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : eventValue.entrySet()) {
            // {"level": 5} is logged as "5", and nested JSON values are logged as their JSON text.
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        Log.d(TAG, "logEvent " + eventName);
        FirebaseAnalytics.getInstance(activity).logEvent(eventName, bundle);
    }
}
