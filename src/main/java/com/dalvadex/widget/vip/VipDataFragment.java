package com.dalvadex.widget.vip;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for the tab pages. The config comes from setParent, or else from the "$data" argument,
 * or else from VipCenter's shared config.
 */
abstract public class VipDataFragment extends Fragment {
    protected volatile JSONObject mConfig;
    private volatile JSONObject mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are parsed only when setParent supplied no config, for example after the
        // system recreates the fragment with its fields reset. A page of VipCenter has no
        // arguments of its own, and then takes the center's shared config.
        if (mConfig == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                try {
                    mConfig = new JSONObject(arguments.getString("$data"));
                } catch (Throwable error) {
                    error.printStackTrace();
                    mConfig = new JSONObject();
                }
            } else {
                mConfig = VipCenter.mConfig;
            }
        }
    }

    public Fragment setParent(final Fragment parent, final JSONObject config) {
        mConfig = config;
        // The page shares the parent's arguments rather than holding its own.
        setArguments(parent.getArguments());
        return this;
    }

    public JSONObject getUser() {
        // Computed once and cached. A missing "user" gives an empty object, never null.
        if (mUser == null) {
            mUser = getConf().optJSONObject("user");
            if (mUser == null) mUser = new JSONObject();
        }
        return mUser;
    }

    public JSONObject getConf() {
        return mConfig;
    }

    public String getText(final String key) {
        // The first entry whose textId matches wins. Without a match, or without the array, the
        // result is "".
        JSONArray arr = getConf().optJSONArray("normalText");
        if (arr != null) {
            for (int index = 0, length = arr.length(); index < length; index++) {
                JSONObject obj = arr.optJSONObject(index);
                if (obj != null && obj.optString("textId").equals(key)) {
                    return obj.optString("content");
                }
            }
        }
        return "";
    }

    public String getLink(final String sign) {
        switch (sign) {
            case "my":
            case "points":
                // Appends the sign to jumpUrl, so a jumpUrl of "x/" gives "x/my" or "x/points".
                return getConf().optString("jumpUrl") + sign;
            case "faq":
                return getConf().optString("serviceUrl");
            default:
                return "";
        }
    }

    // 客服导航标签开关
    public boolean isNormalFaq() {
        return getConf().optInt("exclusive", 0) == 0;
    }
}
