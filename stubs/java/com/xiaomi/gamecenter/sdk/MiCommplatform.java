// Stand-in for the Xiaomi game center SDK (com.xiaomi.gamecenter.sdk.MiCommplatform): sign-in,
// billing and exit, only the members this app calls. No Xiaomi UI or network: the signed-in account
// is kept in the app's preferences ("mi_gamecenter", made on first sign-in), its session follows the
// login rule of the server stand-in ("mi-session-" + uid). Answers come on the main looper, as after
// the user's action in the SDK's own screens.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiCommplatform {

    /** Code of the next sign-in; only test code changes it, e.g. to -12 (the user cancels). */
    public static int loginCode = 0;
    /** Billing answers unpaid (-18003) unless test code sets this (then 0, paid). */
    public static boolean paid = false;
    /** Every MiBuyInfo given to miUniPay, as its text, for test code to read. */
    public static final List<String> purchases = new CopyOnWriteArrayList<>();

    private static final MiCommplatform INSTANCE = new MiCommplatform();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MiAppInfo appInfo;
    private boolean agreed;

    public static void Init(Application application, MiAppInfo info, final OnInitProcessListener listener) {
        INSTANCE.appInfo = info;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onMiSplashEnd();
                listener.finishInitProcess(new ArrayList<String>(), 0);
            }
        });
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Activity activity) {
        agreed = true;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = agreed ? loginCode : -18006;
        final MiAccountInfo account;
        if (code == 0) {
            SharedPreferences sp = activity.getSharedPreferences("mi_gamecenter", 0);
            String uid = sp.getString("uid", null);
            if (uid == null) {
                uid = String.valueOf(1000000 + new Random().nextInt(9000000));
                sp.edit().putString("uid", uid).apply();
            }
            account = new MiAccountInfo(uid, "mi-session-" + uid);
        } else {
            account = null;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, account);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo info, final OnPayProcessListener listener) {
        purchases.add(info.toString());
        final int code = paid ? 0 : -18003;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(10001);
            }
        });
    }
}
