/*
 * Bridges the platform-union interface to the MiCommplatform game SDK. init only sets isInit and
 * reports success; login and pay answer "Not initialized" until it has run. The first login
 * records user agreement and reads the mi_appId metadata, then each login runs the SDK login and
 * sends uid, appId and session to the platform's verifyLogin backend. pay attaches stored
 * game-user info, creates a server order through createOrder, and launches SDK payment with that
 * order id. Results go to the callback passed into each call, with REQ_LOGIN, 2 for pay and 3 for
 * exit, and status 0 for success, 1 for failure.
 */
package com.dh.platform.channel.mi;

import android.app.Activity;

import com.dh.DALVADEXConst;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.a.CreateOrderCallback;
import com.dh.platform.a.VerifyLoginCallback;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.ResultData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 小米SDK接口 <br/>
 * - 版本V3.4.6
 */
public class DHPlatform2mi extends IDHPlatformUnion {

    private static final String TAG = "DHUnion#mi";

    // 单例模式
    private static final DHPlatform2mi mINSTANCE = new DHPlatform2mi();

    private Activity mActivity;
    private IDHSDKCallback mCallback;
    private DHPlatformGameUserInfo mGameUserInfo;

    /**
     * Set by init and never reset, not even by onDestroy, so one init serves the singleton's
     * lifetime.
     */
    private volatile boolean isInit;
    /**
     * compareAndSet lets exactly one login record agreement and read the app id, even when logins
     * race.
     */
    private final AtomicBoolean mAgreed = new AtomicBoolean();
    /**
     * Filled on the first login and read later inside the login listener, so it is volatile for
     * cross-thread visibility.
     */
    private volatile String mAppId;

    private DHPlatform2mi() {


    }

    public static DHPlatform2mi getInstance() {

        return mINSTANCE;
    }


    @Override
    public String sdkVersion() {

        return "3.4.6";
    }

    @Override
    public IDHSDKCallback getDALVADEXCallback() {
        return mCallback;
    }

    @Override
    public void setDALVADEXCallback(IDHSDKCallback callback) {
        Log.d(TAG, "setup");
        mCallback = callback;
    }

    /**
     * 设置用户信息
     *
     * @param activity 宿主
     * @param from     用户信息来源
     * @param info     用户信息
     */
    @Override
    public void setGameUserInfo(Activity activity, String from, DHPlatformGameUserInfo info) {
        Log.d(TAG, from);
        // Kept for pay; a null here makes pay substitute an empty info object.
        mGameUserInfo = info;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start init");

        // A repeated init only warns, then reports success again.
        if (isInit) {
            Log.w(TAG, "already init");
        }
        isInit = true;
        mCallback.onDALVADEXResult(0, 0, "success");
    }

    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start login");
        if (isInit) {
            // 先用户协议
            if (mAgreed.compareAndSet(false, true)) {
                mAppId = DHMetaDataUtils.getString(activity, "mi_appId");
                MiCommplatform.getInstance().onUserAgreed(activity);
            }

            // 再登录
            MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {

                @Override
                public void finishLoginProcess(int code, MiAccountInfo data) {
                    if (code == 0) {
                        final JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("uid", data.getUid());
                        jsonObject.addProperty("appId", mAppId);
                        jsonObject.addProperty("session", data.getSessionId());
                        jsonObject.addProperty("signature", "");
                        Log.d(TAG, "check login: " + jsonObject);

                        // 登录后台
                        DHPlatform.getInstance().getSDKCfg().verifyLogin(mActivity, jsonObject, new VerifyLoginCallback() {
                            @Override
                            public void onResult(DHPlatformLoginResult loginResult) {
                                try {
                                    String result = new Gson().toJson(loginResult);
                                    Log.d(TAG, "finish login");
                                    // Replies go to the callback captured from this login call,
                                    // not mCallback, so later calls that replace mCallback do not
                                    // redirect this result.
                                    callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 0, result);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "failed login: " + e);
                                    // A serialization failure still answers the caller, with the
                                    // exception message as the description.
                                    callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1, new ResultData().desc(e.getMessage()).toString());
                                }
                            }

                            @Override
                            public void onFailed(int errorNo, String errorMsg) {
                                Log.e(TAG, "failed login: " + errorNo + ", " + errorMsg);
                                callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1, new ResultData().code(errorNo).desc(errorMsg).toString());
                            }
                        });
                    } else {
                        Log.e(TAG, "failed login: " + code + ", " + data);
                        switch (code) {
                            // For -18006 the caller receives no result for this attempt.
                            case -18006: {
                                // 不回调
                                break;
                            }
                            // -12 is reported with the cancel flag set, letting callers tell a
                            // user cancel apart from a failure.
                            case -12: {
                                callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1,
                                        new ResultData().code(code).desc("取消登录").cancel(true).toString());
                                break;
                            }

                            default: {
                                callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1,
                                        new ResultData().code(code).desc("登陆失败").toString());
                                break;
                            }
                        }
                    }
                }
            });
        } else {
            Log.d(TAG, "Not initialized");
            mCallback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1, "Not initialized");
        }
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo form, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start pay");
        if (isInit) {
            // The substituted object is stored, so later pays reuse it until setGameUserInfo
            // replaces it.
            if (null == mGameUserInfo) {
                Log.d(TAG, "No call setGameUserInfo");
                mGameUserInfo = new DHPlatformGameUserInfo();
            }
            form.setGameUserInfo(mGameUserInfo);
            DHPlatform.getInstance().getSDKCfg().createOrder(activity, form, new CreateOrderCallback() {
                @Override
                public void onResult(DHPlatformOrderResult orderResult) {

                    MiBuyInfo buyInfo = new MiBuyInfo();
                    // The order price is divided by 100 to form the SDK amount.
                    buyInfo.setAmount(orderResult.getPrice() / 100);
                    buyInfo.setCpOrderId(orderResult.getDh_order());

                    // The SDK user info comes from the cached "gameUserInfo" string, not from
                    // mGameUserInfo.
                    buyInfo.setCpUserInfo(CacheManager.getString("gameUserInfo"));
                    Log.d(TAG, "launch pay: " + buyInfo);
                    MiCommplatform.getInstance().miUniPay(mActivity, buyInfo, new OnPayProcessListener() {

                        @Override
                        public void finishPayProcess(int code) {
                            // 0 为支付成功，-12 和 -18004 视为取消支付
                            if (code == 0) {
                                Log.d(TAG, "finish pay");
                                callback.onDALVADEXResult(2, 0, "success");
                            } else {
                                Log.e(TAG, "failed pay: " + code);
                                // For example, -18004 yields cancel true, while -1 yields cancel
                                // false with the same status 1.
                                boolean isCancel = code == -12 || code == -18004;
                                callback.onDALVADEXResult(2, 1, new ResultData().code(code).cancel(isCancel).toString());
                            }
                        }
                    });
                }

                @Override
                public void onFailed(int errorNo, String errorMsg) {
                    Log.e(TAG, "failed pay: " + errorNo + ", " + errorMsg);
                    // Order creation failed, so no SDK payment is launched and the server's error
                    // number and message are returned.
                    callback.onDALVADEXResult(2, 1, new ResultData().code(errorNo).desc(errorMsg).toString());
                }
            });
        } else {
            Log.d(TAG, "Not initialized");
            mCallback.onDALVADEXResult(2, 1, "Not initialized");
        }
    }

    @Override
    public void exit(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start exit");
        // Exit does not check isInit and always goes to the SDK exit dialog.
        MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {

            @Override
            public void onExit(int code) {
                Log.d(TAG, "notify exit: " + code);
                switch (code) {
                    // 10001 means exit confirmed (status 0), -1 means the user cancelled; every
                    // other code is reported as "failed".
                    case 10001:
                        callback.onDALVADEXResult(3, 0, "finish");
                        break;
                    case -1:
                        callback.onDALVADEXResult(3, 1, "cancel");
                        break;
                    default:
                        callback.onDALVADEXResult(3, 1, "failed");
                }
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {
        // isInit, mAgreed and mAppId survive this, so a later login skips the agreement step and
        // reuses the stored app id.
        mActivity = null;
        mCallback = null;
    }
}
