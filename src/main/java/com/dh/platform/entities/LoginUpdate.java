/*
 * Collects dotted-path changes and applies them to the SDK's current login result. action rebuilds
 * a JSON tree from token, accountid and the parsed userinfo, and writes each change into it,
 * creating any missing intermediate objects. It then copies the three fields back onto the login
 * and caches the login as JSON under "loginResult" and its accountid under "accountid".
 */
package com.dh.platform.entities;

import com.dh.framework.manager.CacheManager;
import com.dh.platform.DHPlatform;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Changes to the current login: set("token", ...), set("userinfo.indulge.bindPhone", 1); action()
 * writes them into the current login and the cached "loginResult".
 */
public class LoginUpdate {

    /**
     * LinkedHashMap keeps the order in which paths were first set, so changes apply in that order;
     * setting a path twice keeps its first position but the last value.
     */
    private final Map<String, Object> changes = new LinkedHashMap<>();

    public LoginUpdate set(String path, String value) {
        changes.put(path, value);
        return this;
    }

    public LoginUpdate set(String path, int value) {
        changes.put(path, value);
        return this;
    }

    public void action() {
        DHPlatformLoginResult login = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        try {
            JSONObject root = new JSONObject();
            root.put("token", login.token);
            root.put("accountid", login.accountid);
            root.put("userinfo", login.userinfo == null ? new JSONObject() : new JSONObject(login.userinfo));
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                // Example: "userinfo.indulge.bindPhone" splits into three keys; the loop walks or
                // creates userinfo and then indulge, and the last key is put on indulge.
                String[] keys = change.getKey().split("\\.");
                JSONObject node = root;
                for (int i = 0; i < keys.length - 1; i++) {
                    // optJSONObject gives null for an absent key or a non-object value, so a plain
                    // value in the middle of a path is replaced by an empty object.
                    JSONObject child = node.optJSONObject(keys[i]);
                    if (child == null) {
                        child = new JSONObject();
                        node.put(keys[i], child);
                    }
                    node = child;
                }
                node.put(keys[keys.length - 1], change.getValue());
            }
            login.token = root.optString("token");
            login.accountid = root.optString("accountid");
            login.userinfo = root.getJSONObject("userinfo").toString();
            CacheManager.put("loginResult", new Gson().toJson(login));
            CacheManager.put("accountid", login.accountid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
