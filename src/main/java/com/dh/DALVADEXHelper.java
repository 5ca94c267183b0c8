/*
 * Forwards the game's calls to the DHPlatform singleton. Lifecycle hooks pass straight through
 * with the given activity. Pay and role info arrive as JSON strings that Gson turns into
 * DHPlatformPayInfo and DHPlatformGameUserInfo. exec sends a request to the union registered under
 * its "plugin_type", or answers "Not supported" itself. All calls run on the caller's thread;
 * ChannelSDKHelper calls the account methods from the UI thread.
 */
package com.dh;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformRegistry;
import com.dh.plugin.StackPrintUtils;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * The SDK's facade for the game. Every callback given here is wrapped by StackPrintUtils.callFunc,
 * which logs the call and its result.
 */
public class DALVADEXHelper {

    private static final String TAG = "DHUnion#helper";

    /** Set when the splash screen has handed over to the game. */
    public static boolean splashFinished;

    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static final DALVADEXHelper INSTANCE = new DALVADEXHelper();

    private DALVADEXHelper() {
    }

    public static DALVADEXHelper getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, IDHSDKCallback callback) {
        DHPlatform.getInstance().init(activity, StackPrintUtils.callFunc(callback, activity));
    }

    public void login(Activity activity, IDHSDKCallback callback) {
        DHPlatform.getInstance().login(activity, StackPrintUtils.callFunc(callback, activity));
    }

    public void logout(Activity activity, IDHSDKCallback callback) {
        DHPlatform.getInstance().logout(activity, StackPrintUtils.callFunc(callback, activity));
    }

    public void exit(Activity activity, IDHSDKCallback callback) {
        DHPlatform.getInstance().exit(activity, StackPrintUtils.callFunc(callback, activity));
    }

    public void pay(Activity activity, String payJson, IDHSDKCallback callback) {
        // Gson throws on a payJson it cannot parse, before DHPlatform.pay runs, so no callback is
        // made. The raw payJson is also handed to callFunc together with the callback.
        DHPlatform.getInstance().pay(activity, new Gson().fromJson(payJson, DHPlatformPayInfo.class), StackPrintUtils.callFunc(callback, activity, payJson));
    }

    public void setGameUserInfo(Activity activity, String method, String userInfoJson) {
        // No callback is taken here, and method is passed through as given; ChannelSDKHelper
        // passes "submitRoleInfo".
        DHPlatform.getInstance().setGameUserInfo(activity, method, new Gson().fromJson(userInfoJson, DHPlatformGameUserInfo.class));
    }

    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        DHPlatform.getInstance().realNameAuth(activity, StackPrintUtils.callFunc(callback, activity));
    }

    /**
     * Hands the JSON to the union named by its "plugin_type"; without such a union the answer is
     * resultCode 1 "Not supported".
     */
    public void exec(Activity activity, String json, IDHSDKCallback callback) {
        // The proxy is made first, so both the "Not supported" answer and the union's answer go
        // through it.
        IDHSDKCallback proxy = StackPrintUtils.callFunc(callback, activity, json);
        IDHPlatformUnion union = null;
        try {
            // Unparsable JSON is logged and treated like a missing union.
            union = PlatformRegistry.getUnion(new JSONObject(json).optString("plugin_type"));
        } catch (Exception e) {
            Log.e(TAG, "exec: " + e);
        }
        if (union == null) {
            // The answer is sent synchronously with REQ_EXEC whatever was asked: an unregistered
            // plugin_type "share" gives (REQ_EXEC, 1, "Not supported"). ChannelSDKHelper's toGame
            // replaces REQ_EXEC when it holds a fixed code.
            proxy.onDALVADEXResult(DALVADEXConst.REQ_EXEC, 1, "Not supported");
        } else {
            // The union receives the whole JSON, including plugin_type and event_type.
            union.execExtended(activity, json, proxy);
        }
    }

    public void onCreate(Activity activity) {
        DHPlatform.getInstance().onCreate(activity);
    }

    public void onStart(Activity activity) {
        DHPlatform.getInstance().onStart(activity);
    }

    public void onRestart(Activity activity) {
        DHPlatform.getInstance().onRestart(activity);
    }

    public void onResume(Activity activity) {
        DHPlatform.getInstance().onResume(activity);
    }

    public void onPause(Activity activity) {
        DHPlatform.getInstance().onPause(activity);
    }

    public void onStop(Activity activity) {
        DHPlatform.getInstance().onStop(activity);
    }

    public void onDestroy(Activity activity) {
        DHPlatform.getInstance().onDestroy(activity);
    }

    public void onBackPressed(Activity activity) {
        DHPlatform.getInstance().onBackPressed(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        DHPlatform.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        DHPlatform.getInstance().onNewIntent(activity, intent);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        DHPlatform.getInstance().onConfigurationChanged(activity, newConfig);
    }
}
