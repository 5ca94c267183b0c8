/*
 * Singleton plugin union that offers tools instead of an account: login and pay answer "Not
 * supported" at once, and realNameAuth opens the "realName" URL in an AntiAddictDialog.
 * execExtended parses the request as JSON and dispatches on event_type to the network self-test,
 * DHBindingPhone's calls, a web page dialog, or a real-name check against the login kept in
 * DHPlatform's SDKCfg. Unknown events and data that does not parse fall back to the base class's
 * execExtended. init only stores the callback and reports success.
 */
package com.dh.platform.channel.tools;

import android.app.Activity;

import com.dh.DALVADEXConst;
import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.channel.tools.binding.DHBindingPhone;
import com.dh.platform.channel.tools.network.SelfTester;
import com.dh.platform.channel.tools.ui.AntiAddictDialog;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.server.DHUrl;

import org.json.JSONObject;

/**
 * DHPlatform2tools
 * <p/>
 * The tools plugin: network self-test, phone binding, real-name and web page dialogs. Reached
 * through DALVADEXHelper.exec with plugin_type "tools" and the realNameAuth of the channel union.
 */
public class DHPlatform2tools extends IDHPlatformUnion {

    private static final String TAG = "DHUnion#tools";

    private static final DHPlatform2tools INSTANCE = new DHPlatform2tools();

    /**
     * Set by init and returned by getDALVADEXCallback; null until init runs.
     */
    private IDHSDKCallback mCallback;

    private DHPlatform2tools() {
    }

    public static DHPlatform2tools getInstance() {
        return INSTANCE;
    }

    @Override
    public String sdkVersion() {
        return "1.0.0";
    }

    @Override
    public IDHSDKCallback getDALVADEXCallback() {
        return mCallback;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        mCallback = callback;
        Log.d(TAG, "init");
        // Success (0) is reported synchronously; DHPlatform.init only logs it.
        mCallback.onDALVADEXResult(0, 0, "success");
    }

    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        // This plugin only provides tools; login and pay fail at once with their action codes.
        callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1, "Not supported");
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
        callback.onDALVADEXResult(2, 1, "Not supported");
    }

    @Override
    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        String url = DHUrl.queryUrl(activity, "realName", null);
        Log.d(TAG, "realNameAuth " + url);
        // Width 0 makes the dialog fill the screen; the caller's callback goes to the dialog,
        // which is added under the tag "realName".
        new AntiAddictDialog(url, 0, callback).show(activity.getFragmentManager(), "realName");
    }

    @Override
    public void execExtended(Activity activity, String data, IDHSDKCallback callback) {
        JSONObject json;
        try {
            // Data that is not a JSON object is not treated as an error: it is logged and handed
            // unchanged to the base class.
            json = new JSONObject(data);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
            super.execExtended(activity, data, callback);
            return;
        }
        // optString gives "" when event_type is missing, which matches no case and falls through
        // to default.
        String event = json.optString("event_type");
        Log.d(TAG, event);
        switch (event) {
            case "networkCheck":
                // networkCheck takes no callback, so nothing is reported back from here.
                SelfTester.start(activity);
                break;
            case "queryBindPhone":
                DHBindingPhone.query(activity, json, callback);
                break;
            case "sendSms":
                DHBindingPhone.send(activity, json, callback);
                break;
            case "bindPhone":
                DHBindingPhone.bind(activity, json, callback);
                break;
            case "bindSafePhone":
                DHBindingPhone.bindSafe(activity, json, callback);
                break;
            case "queryBindSafePhone":
                DHBindingPhone.querySafe(activity, json, callback);
                break;
            case "bindPhoneDialog":
                DHBindingPhone.delegate(activity, json, callback);
                break;
            case "showWebPage":
                // A missing width gives 0 and a full-screen dialog, e.g.
                // {"event_type":"showWebPage","url":"...","width":360} shows a 360 dp wide one.
                new AntiAddictDialog(json.optString("url"), json.optInt("width"), callback)
                        .show(activity.getFragmentManager(), "webPage");
                break;
            case "checkRealName":
                checkRealName(callback);
                break;
            default:
                super.execExtended(activity, data, callback);
                break;
        }
    }

    // Answers 31 with the indulge object of the cached login (bindPhone, realName).
    private void checkRealName(IDHSDKCallback callback) {
        DHPlatformLoginResult login = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        // Without a login, it answers failure (1) before userinfo is read.
        if (!login.isLogin()) {
            callback.onDALVADEXResult(DALVADEXConst.REQ_ADDICT_CHEK_REAL, 1, "用户未登录状态");
            return;
        }
        try {
            // A userinfo that does not parse or has no "indulge" object, such as the "{}" stored
            // when the server sent none, lands in the catch and answers failure (1).
            JSONObject indulge = new JSONObject(login.userinfo).getJSONObject("indulge");
            callback.onDALVADEXResult(DALVADEXConst.REQ_ADDICT_CHEK_REAL, 0, indulge.toString());
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
            callback.onDALVADEXResult(DALVADEXConst.REQ_ADDICT_CHEK_REAL, 1, "解析结果数据异常");
        }
    }
}
