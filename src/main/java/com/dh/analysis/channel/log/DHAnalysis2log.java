/*
 * Sends analytics events to the adjust, tiktok and Firebase channels, and writes events that carry
 * a "log" entry to DHLogger. A JSON asset, read once and cached, maps each event name to a
 * per-channel token. init must run first, because it sets the activity that loadConfig reads
 * assets through and resolves the adjust and tiktok singletons with DHHookUtils. trackEvent then
 * checks the name and forwards the event to each channel that has a token for it.
 */
package com.dh.analysis.channel.log;

import android.app.Activity;
import android.text.TextUtils;

import com.dh.analysis.DHAnalysisBase;
import com.dh.analysis.channel.firebase.DHAnalysis2firebase;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHHookUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.plugin.base.analysis.IDHAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DHAnalysis2log extends DHAnalysisBase {

    private static final String logTag = "DHUnion#analysis";
    private static final String VERSION = "1.34";
    /**
     * Created eagerly; the private constructor means getInstance is the only way to reach it.
     */
    private static DHAnalysis2log instance = new DHAnalysis2log();
    private Activity mActivity;

    private IDHAnalysis adjustAnalysis;
    private IDHAnalysis tiktokAnalysis;

    /**
     * Static and shared: null means not yet loaded. After the first load attempt it is never null
     * again, even if the asset failed to parse.
     */
    private static JSONObject cachedConfig;

    private DHAnalysis2log() {
    }

    public static DHAnalysis2log getInstance() {
        return instance;
    }

    @Override
    public String sdkVersion() {
        return VERSION;
    }

    @Override
    public void init(final Activity activity, IDHSDKCallback callback) {
        // Must be set before getChannelConfig, since loadConfig opens the asset through this
        // activity; a null activity makes the open throw, and the empty fallback config is then
        // cached for good.
        mActivity = activity;
        if (getChannelConfig("adjust") != null) {
            // The lookup is only repeated on a later init if the earlier one returned null.
            if (adjustAnalysis == null) {
                Object singleton = DHHookUtils.getClassSingleton("com.dh.analysis.channel.adjust.DHAnalysis2adjust");
                if (singleton != null) {
                    adjustAnalysis = (IDHAnalysis) singleton;
                }
            }
            if (adjustAnalysis != null) {
                // A null callback is passed, so the channel's own result is not reported; the
                // callback below gets success whatever the channels did.
                adjustAnalysis.init(activity, null);
            }
        }

        if (getChannelConfig("tiktok") != null) {
            if (tiktokAnalysis == null) {
                Object singleton = DHHookUtils.getClassSingleton("com.dh.analysis.channel.adjust.DHAnalysis2tiktok");
                if (singleton != null) {
                    tiktokAnalysis = (IDHAnalysis) singleton;
                }
            }
            if (tiktokAnalysis != null) {
                tiktokAnalysis.init(activity, null);
            }
        }
        if (callback != null) {
            callback.onDALVADEXResult(0, 0, "operation ok");
        }
    }

    @Override
    public void trackEvent(final Activity activity, String eventName, Map<String, Object> eventValue) {
        mActivity = activity;
        // An empty name or a null map is dropped with a warning.
        if (TextUtils.isEmpty(eventName) || eventValue == null) {
            Log.w("eventName or eventValue is null");
            return;
        }

        // "sdk_pay" goes to adjust under its raw name, without a token lookup. It skips tiktok,
        // Firebase and the log output.
        if (eventName.equals("sdk_pay")) {
            try {
                if(null != adjustAnalysis){
                    adjustAnalysis.trackEvent(mActivity, eventName, eventValue);
                }
            } catch (Throwable throwable) {
                Log.e(logTag, throwable.toString());
            }
            return;
        }


        // Only names that contain "::" are forwarded; any other name is just logged.
        if (!eventName.contains("::")) {
            Log.e(eventName + " 不符合规则");
        }else {
            // Each channel swaps the name for its own token. For example, the config
            // {"adjust":{"a::b":"xyz"}} sends "a::b" to adjust as "xyz". Channels with no entry
            // for the name are skipped.
            trackAdjustEvent(eventName, eventValue);
            trackTiktokEvent(eventName, eventValue);
            trackFirebaseEvent(eventName, eventValue);

            // The channels above still received the map with "log" and "log_level" in it. Those
            // keys are removed only here, and the removal changes the caller's map.
            if (eventValue.containsKey("log")) {
                String log = (String) eventValue.get("log");
                eventValue.remove("log");

                // Every value is turned into a string. "log_level" has not been removed yet, so it
                // ends up in this data copy too.
                Map<String, String> map = new HashMap<>();
                Set<String> set = eventValue.keySet();
                Iterator<String> iterator = set.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = String.valueOf(eventValue.get(key));
                    map.put(key, value);
                }

                String log_level = (String) eventValue.get("log_level");
                eventValue.remove("log_level");
                // Only the exact value "e" logs at error level; a missing or different level goes
                // to debug.
                if ("e".equals(log_level)) {
                    DHLogger.e(eventName, "401", DHLogJson.Json().data(map).log(log).toJson());
                } else {
                    DHLogger.d(eventName, "401", DHLogJson.Json().data(map).log(log).toJson());
                }
            }
        }
    }

    /**
     * Reads the whole asset in 1 KB chunks, decodes it as UTF-8 and parses it, caching the result
     * in cachedConfig.
     */
    private JSONObject loadConfig() {
        if (cachedConfig == null) {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    try (InputStream input = mActivity.getAssets().open("dh_analysis_config.json")) {
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    }
                    String json = output.toString("UTF-8");
                    Log.d(json);
                    cachedConfig = new JSONObject(json);
                } catch (Throwable e) {
                    Log.e(logTag, e.getMessage());
                }
            } catch (Throwable e) {
                Log.e(logTag, e.getMessage());
            }

            // Any read or parse failure leaves an empty object, so later calls neither retry nor
            // throw, and every channel lookup returns null.
            if (cachedConfig == null) {
                cachedConfig = new JSONObject();
            }
        }
        return cachedConfig;
    }

    /**
     * Returns null when the key is absent, is not a JSON object, or loading throws.
     */
    private JSONObject getChannelConfig(String name) {
        try {
            JSONObject root = loadConfig();
            if (root != null) {
                return root.optJSONObject(name);
            }
        } catch (Throwable e) {
            Log.e(logTag, e.getMessage());
        }
        return null;
    }

    private void trackAdjustEvent(String eventName, Map<String, Object> eventValue) {
        JSONObject channelConfig = getChannelConfig("adjust");
        if (channelConfig != null) {
            try {
                if (channelConfig.has(eventName)) {
                    String token = channelConfig.getString(eventName);
                    Log.w(logTag, token);
                    // The token is logged even when no adjust instance was resolved, in which case
                    // nothing is sent.
                    if (adjustAnalysis != null) {
                        adjustAnalysis.trackEvent(mActivity, token, eventValue);
                    }
                }
            } catch (Throwable throwable) {
                Log.e(logTag, throwable.toString());
            }
        }
    }

    private void trackTiktokEvent(String eventName, Map<String, Object> eventValue) {
        JSONObject channelConfig = getChannelConfig("tiktok");
        if (channelConfig != null) {
            try {
                if (channelConfig.has(eventName)) {
                    String token = channelConfig.getString(eventName);
                    Log.w(logTag, token);
                    // Same pattern as adjust: without a resolved tiktok instance the token is only
                    // logged.
                    if (tiktokAnalysis != null) {
                        tiktokAnalysis.trackEvent(mActivity, token, eventValue);
                    }
                }
            } catch (Throwable throwable) {
                Log.e(logTag, throwable.toString());
            }
        }
    }

    private void trackFirebaseEvent(String eventName, Map<String, Object> eventValue) {
        JSONObject channelConfig = getChannelConfig("firebase");
        if (channelConfig != null) {
            try {
                if (channelConfig.has(eventName)) {
                    String token = channelConfig.getString(eventName);
                    Log.w(logTag, token);
                    // Firebase is reached through its own getInstance rather than a field, so init
                    // does not need to resolve it.
                    DHAnalysis2firebase.getInstance().trackEvent(mActivity, token, eventValue);
                }
            } catch (Throwable throwable) {
                Log.e(logTag, throwable.toString());
            }
        }
    }
}
