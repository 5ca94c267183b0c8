/*
 * Controls the floating VIP entry and opening the panel. It holds static singletons: the VipCenter
 * fragment used by VipCenterActivity, the display itself, a gift-mark flag, and a map of named
 * objects whose emptying clears the mark everywhere. show(activity, String) turns a JSON object's
 * top-level values into string extras. show(activity, Bundle) fills in token and account id from
 * the cached login, fetches data and then calls the inherited show(activity) on the UI thread. A
 * click on a float window fetches again behind a loading dialog, then opens VipCenterActivity.
 */
package com.dalvadex.widget.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dalvadex.widget.FloatDisplay;
import com.dalvadex.widget.FloatWindow;
import com.dalvadex.widget.vip.net.Request;
import com.dalvadex.widget.vip.net.Response;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class VipDisplay extends FloatDisplay<VipWindow> {
    /**
     * One fragment instance serves every launch of VipCenterActivity. This class sets its dismiss
     * listener and clears its mark.
     */
    public static final VipCenter DIALOG = new VipCenter();
    static final VipDisplay DISPLAY = new VipDisplay();
    /**
     * Read by CenterAdapter.getView for the gift mark, and by the fetch callback to start the
     * window.
     */
    public static final AtomicBoolean MARK = new AtomicBoolean();
    public static final ConcurrentHashMap<String, Object> REFS = new ConcurrentHashMap<>();

    public static VipDisplay get() {
        return DISPLAY;
    }

    /**
     * A null sign is ignored, and a non-null item is stored. A null item removes the entry, and
     * once the map is empty it resets MARK, calls onClear on every window and hides the panel's
     * gift mark. Any failure while clearing is caught and printed.
     */
    public static void set(final String sign, final Object item) {
        if (sign == null) return;
        if (item != null) {
            REFS.put(sign, item);
        } else {
            REFS.remove(sign);
            if (REFS.isEmpty()) {
                try {
                    MARK.set(false);
                    for (VipWindow window : get().mWindows.values()) {
                        window.onClear();
                    }
                    DIALOG.mAdapter.setMark(false);
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        }
    }

    public void show(final Activity activity, final String data) {
        try {
            Bundle bd = new Bundle();
            // Each value becomes a string extra, so nested objects and arrays are stored as their
            // JSON text. A parse failure is logged and nothing is shown.
            JSONObject obj = new JSONObject(data);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = obj.opt(key);
                if (val != null) bd.putString(key, val.toString());
            }
            this.show(activity, bd);
        } catch (Throwable error) {
            Log.e(error.toString());
            error.printStackTrace();
        }
    }

    /**
     * Sends the SHOWN action to the window of that activity, if one exists. It runs when the panel
     * is dismissed and when a click fetch fails.
     */
    private void autoHideFloatView(final Activity activity) {
        VipWindow window = mWindows.get(activity);
        if (window != null) {
            window.onAction(FloatWindow.SHOWN);
        }

    }

    public void show(final Activity activity, final Bundle args) {
        try {
            if (isShowVip) {
                Log.e("已经显示了vip，不需要重复调用");
                return;
            }
            // 设置一个dismiss callback监听
            DIALOG.setDismissListener(new VipCenter.OnFragmentDismissListener() {
                @Override
                public void onFragmentDismiss() {
                    autoHideFloatView(activity);
                }
            });
            // Each call starts with no references and no mark.
            REFS.clear();
            MARK.set(false);
            // Without a cached login, this throws. Token and account id are then left as given,
            // and the request below is still made.
            JSONObject accountData = new JSONObject(CacheManager.getString("loginResult"));
            String token = accountData.getString("token");
            String accountId = accountData.getString("accountid");
            if (TextUtils.isEmpty(args.getString("token"))) {
                args.putString("token", token);
            }
            if (TextUtils.isEmpty(args.getString("accountId"))) {
                args.putString("accountId", accountId);
            }
        } catch (Throwable error) {
            Log.e(error.toString());
            error.printStackTrace();
        }
        Request request = new Request(args,activity);
        request.getData(new Response<String>() {
            @Override
            public void onSuccess(final String data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VipDisplay.this.show(activity);
                        // If the mark flag is set when the data arrives, the window's onStart is
                        // called.
                        if (MARK.get()) {
                            VipWindow window = mWindows.get(activity);
                            if (window != null) {
                                window.onStart();// 有新消息，触发消息监听
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onShow(final Activity activity) {
        Log.d("show vip window");
    }

    @Override
    protected VipWindow onApply(final Activity activity) {
        return new VipWindow(activity, this);
    }

    @Override
    protected void onClick(final FloatWindow window) {
        // Shows a loading dialog and fetches again. On success it opens the panel with the user
        // extras. On failure it dismisses the dialog, shows the error as a toast and sends SHOWN
        // to the window's activity.
        final VipLoadingDialog loading = new VipLoadingDialog(window.getActivity());
        loading.show();
        Request request = new Request(window.getActivity());
        request.getData(new Response<String>() {
            @Override
            public void onSuccess(final String data) {
                showVipCenter(loading, window, mUser);
            }

            @Override
            public void onFailure(final String error) {
                loading.dismiss();
                DHUIHelper.ShowToast(mContext, error);
                if (window.getActivity() != null){
                    autoHideFloatView(window.getActivity());
                }
            }
        });
    }

    /**
     * The loading dialog is dismissed on the calling thread. The activity is then launched on the
     * UI thread with no transition animation.
     */
    private void showVipCenter(final VipLoadingDialog loading, final FloatWindow window, final Bundle user) {
        loading.dismiss();
        window.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(window.getActivity(), VipCenterActivity.class);
                intent.putExtras(user);
                window.getActivity().startActivity(intent);
                window.getActivity().overridePendingTransition(0, 0); //界面跳转没动画
            }
        });
    }
}
