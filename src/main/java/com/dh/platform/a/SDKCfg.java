/*
 * Talks to the SDK server for login verification and order creation and keeps the current login in
 * memory. Both requests go through post, which builds the URL from DHUrl's "loginHost", sends the
 * parameters as JSON and splits the reply into a datum for the Answer or a failure code and
 * message. verifyLogin stores the verified login in the volatile field and in CacheManager;
 * createOrder reads token and accountid from that field, so before a login it sends them empty.
 */
package com.dh.platform.a;

import android.app.Activity;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.server.DHUrl;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK's server side: login check and order creation on DHUrl "loginHost", and the current
 * login.
 */
public class SDKCfg {

    private static final String TAG = "DHUnion#cfg";

    /**
     * Starts as an empty login rather than null, so readers need no null check; volatile so a
     * replacement made on one thread is seen on others.
     */
    private volatile DHPlatformLoginResult mLogin = new DHPlatformLoginResult();

    /** The current login, never null; isLogin() is false before login and after logout. */
    public DHPlatformLoginResult getLoginResult() {
        return mLogin;
    }

    /** Replaces the current login (a new, empty one on logout). */
    public void setLoginResult(DHPlatformLoginResult login) {
        mLogin = login;
    }

    /** POSTs the channel's sign-in (uid, appId, session, signature) to /Native/VerifyLogin. */
    public void verifyLogin(Activity activity, JsonObject channelLogin, final VerifyLoginCallback callback) {
        post(activity, "/Native/VerifyLogin", toParams(channelLogin), new Answer() {
            @Override
            void onDatum(JSONObject datum) throws Exception {
                DHPlatformLoginResult login = new DHPlatformLoginResult();
                login.token = datum.optString("token");
                login.accountid = datum.optString("accountid");
                // userinfo keeps the server's userinfo as raw JSON text, or "{}" when the key is
                // absent, so a missing userinfo still parses as an empty object later.
                login.userinfo = datum.has("userinfo") ? datum.get("userinfo").toString() : "{}";
                // Set before caching and before the callback, so the callback already sees the new
                // login through getLoginResult; the cache holds it as Gson JSON under
                // "loginResult" and the id alone under "accountid".
                mLogin = login;
                CacheManager.put("loginResult", new Gson().toJson(login));
                CacheManager.put("accountid", login.accountid);
                callback.onResult(login);
            }

            @Override
            void onFailed(int errorNo, String errorMsg) {
                callback.onFailed(errorNo, errorMsg);
            }
        });
    }

    /** POSTs the pay info with the current login to /Native/CreateOrder. */
    public void createOrder(Activity activity, DHPlatformPayInfo payInfo, final CreateOrderCallback callback) {
        // Every non-null pay-info field becomes a string parameter; appId, token and accountid are
        // put afterwards, so they replace any pay-info fields of the same names.
        ConcurrentHashMap<String, String> params = toParams(new Gson().toJsonTree(payInfo).getAsJsonObject());
        // If DATA.get returns null, String.valueOf sends the text "null" as appId.
        params.put("appId", String.valueOf(DHFramework.getInstance().getConf(activity).DATA.get("dh_appId")));
        // ConcurrentHashMap rejects null values, so absent token and accountid are sent as empty
        // strings.
        params.put("token", mLogin.token == null ? "" : mLogin.token);
        params.put("accountid", mLogin.accountid == null ? "" : mLogin.accountid);
        post(activity, "/Native/CreateOrder", params, new Answer() {
            @Override
            void onDatum(JSONObject datum) {
                // The whole datum object is mapped by Gson onto DHPlatformOrderResult.
                callback.onResult(new Gson().fromJson(datum.toString(), DHPlatformOrderResult.class));
            }

            @Override
            void onFailed(int errorNo, String errorMsg) {
                callback.onFailed(errorNo, errorMsg);
            }
        });
    }

    /** The server's answer: its datum when resultCode is 10000, else the code and resultInfo. */
    private abstract static class Answer {
        abstract void onDatum(JSONObject datum) throws Exception;

        abstract void onFailed(int errorNo, String errorMsg);
    }

    /**
     * POSTs params as JSON to loginHost + path and hands the answer on. A failed request shows the
     * connection failure and starts the network check.
     */
    private static void post(Activity activity, final String path, ConcurrentHashMap<String, String> params, final Answer answer) {
        // path is appended to the loginHost base, e.g. base + "/Native/CreateOrder".
        String url = DHUrl.queryUrl(activity, "loginHost", null) + path;
        DHHttpUtils.postJson(activity, url, params, new DHHttpCallBack<String>(activity, true, true) {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // optInt yields 0 when resultCode is missing or not a number, so only an
                    // explicit 10000 succeeds; {"resultCode":10001,"resultInfo":"x"} gives
                    // onFailed(10001, "x"), and without resultInfo the message is the whole reply
                    // text.
                    int resultCode = json.optInt("resultCode");
                    if (resultCode != 10000) {
                        answer.onFailed(resultCode, json.optString("resultInfo", data));
                        return;
                    }
                    // getJSONObject throws when datum is missing or not an object; the catch turns
                    // that, a reply that is not JSON, and any exception out of onDatum (including
                    // from the caller's callback) into onFailed(-1, message).
                    answer.onDatum(json.getJSONObject("datum"));
                } catch (Exception e) {
                    Log.e(TAG, path + " answer: " + e);
                    // String.valueOf turns a null exception message into the text "null".
                    answer.onFailed(-1, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String errorMsg) {
                answer.onFailed(errorNo, errorMsg);
            }
        });
    }

    /**
     * JSON nulls are dropped, primitives go in as their text and arrays or objects as their JSON
     * text, e.g. {"a":1,"b":null,"c":[1]} gives a="1" and c="[1]".
     */
    private static ConcurrentHashMap<String, String> toParams(JsonObject json) {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (!value.isJsonNull()) {
                params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return params;
    }
}
