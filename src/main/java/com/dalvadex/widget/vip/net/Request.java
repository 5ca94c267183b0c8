/*
 * Sends the VIP requests: each one posts its args as form fields to the "vip" base URL plus a path
 * and turns the body into a Response callback. Building a Request with a Bundle makes that same
 * Bundle the shared sArgs, so later changes to it show up in later one-argument requests. getData
 * stores every keyed gift in VipDisplay and saves the raw body in the response's mUser under
 * "$data". getCode hands back the "code" string. With layer(true) a VipLoadingDialog is shown
 * before the post and dismissed on both outcomes.
 */
package com.dalvadex.widget.vip.net;

import android.content.Context;
import android.os.Bundle;

import com.dalvadex.widget.vip.VipDisplay;
import com.dalvadex.widget.vip.VipLoadingDialog;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Form POSTs of the args (role JSON plus token and accountId) to DHUrl "vip": /vip/data answers
 * the VIP config, /vip/code {"code": one-time code}. The one-argument form reuses the last args.
 */
public class Request {
    private static volatile Bundle sArgs = new Bundle();
    protected final Context mContext;
    protected final Bundle mArgs;
    protected boolean mLayer;

    public Request(Context context) {
        this(sArgs, context);
    }

    public Request(Bundle args, Context context) {
        mContext = context;
        // A null Bundle is replaced with an empty one, and that empty Bundle becomes the shared
        // sArgs.
        mArgs = args == null ? new Bundle() : args;
        sArgs = mArgs;
    }

    /** @param layer show a VipLoadingDialog while the request runs */
    public Request layer(boolean layer) {
        mLayer = layer;
        return this;
    }

    public void getData(final Response<String> response) {
        post("/vip/data", true, response);
    }

    public void getCode(final Response<String> response) {
        post("/vip/code", false, response);
    }

    private void post(String path, final boolean data, final Response<String> response) {
        response.mContext = mContext;
        // mUser is a copy, so putting "$data" into it leaves mArgs and sArgs unchanged.
        response.mUser = new Bundle(mArgs);
        final VipLoadingDialog loading = mLayer ? new VipLoadingDialog(mContext) : null;
        if (loading != null) loading.show();
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
        for (String key : mArgs.keySet()) {
            Object value = mArgs.get(key);
            // Null values are dropped, because ConcurrentHashMap rejects them, and every other
            // value is sent as its toString().
            if (value != null) params.put(key, value.toString());
        }
        DHHttpUtils.post(mContext, DHUrl.queryUrl(mContext, "vip", "") + path, params, new DHHttpCallBack<String>() {
            @Override
            public void onSuccess(String body) {
                if (loading != null) loading.dismiss();
                String result;
                // A body that is not a JSON object, or a code answer without "code", goes to
                // onFailure with the exception text instead of onSuccess.
                try {
                    JSONObject obj = new JSONObject(body);
                    if (data) {
                        // The marks are stored before onSuccess runs, so the callback already sees
                        // the updated badges.
                        marks(obj.optJSONArray("gift"));
                        response.mUser.putString("$data", body);
                        result = body;
                    } else {
                        result = obj.getString("code");
                    }
                } catch (Throwable error) {
                    Log.e(error.toString());
                    response.onFailure(error.toString());
                    return;
                }
                response.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String errorMsg) {
                if (loading != null) loading.dismiss();
                response.onFailure(errorMsg);
            }
        });
    }

    /** Every gift entry {key, title, content} counts as new content until the gift page shows it. */
    private static void marks(JSONArray gifts) {
        for (int index = 0, length = gifts == null ? 0 : gifts.length(); index < length; index++) {
            JSONObject gift = gifts.optJSONObject(index);
            // Non-object entries and entries with an empty or missing key are skipped.
            if (gift != null && gift.optString("key").length() > 0) VipDisplay.set(gift.optString("key"), gift);
        }
        // MARK follows whether REFS holds anything after these adds, not only this response's
        // gifts.
        VipDisplay.MARK.set(!VipDisplay.REFS.isEmpty());
    }
}
