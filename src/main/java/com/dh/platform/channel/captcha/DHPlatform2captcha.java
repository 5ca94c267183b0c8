/*
 * Adapts a captcha library to the platform-union interface. Login, pay and logout immediately
 * report "Not supported" with status 1, and setGameUserInfo only logs. Real work comes from init
 * and from an extended "validate" event, each of which rebuilds the captcha configuration through
 * onPrepare. The listener built there posts a non-empty validate token to the security host, and
 * the server's resultCode decides the outcome. The pending caller sits in mCaller and is taken
 * with getAndSet(null), so whichever of user close, HTTP success or HTTP failure fires first
 * answers it, and later events only log "No caller".
 */
package com.dh.platform.channel.captcha;

import android.app.Activity;
import android.text.TextUtils;

import com.dh.DALVADEXConst;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.server.DHUrl;
import com.netease.nis.captcha.Captcha;
import com.netease.nis.captcha.CaptchaConfiguration;
import com.netease.nis.captcha.CaptchaListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * DHPlatform2captcha
 * <p/>
 * SDK of 网易验证码
 */
public class DHPlatform2captcha extends IDHPlatformUnion {

    private static final String TAG = "DHUnion#captcha";


    // 单例模式
    private static final DHPlatform2captcha INSTANCE = new DHPlatform2captcha();

    // 状态
    private final AtomicBoolean mState = new AtomicBoolean();
    // 回调
    private final AtomicReference<IDHSDKCallback> mCaller = new AtomicReference<>();

    private DHPlatform2captcha() {


    }

    public static DHPlatform2captcha getInstance() {

        return INSTANCE;
    }


    /**
     * Last activity handed in by any entry point; onPrepare builds the configuration with it and
     * the server validate call posts through it, while onDestroy clears it.
     */
    private Activity mActivity;
    private IDHSDKCallback mCallback;

    @Override
    public String sdkVersion() {

        return "3.2.4";
    }

    @Override
    public IDHSDKCallback getDALVADEXCallback() {
        return mCallback;
    }

    @Override
    public void setDALVADEXCallback(IDHSDKCallback callback) {
        this.mCallback = callback;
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
    }

    /**
     * Stores the activity and callback, then, while mState is false, prepares the captcha and
     * reports request 0, status 0 "success"; a null callback throws NullPointerException at that
     * report.
     */
    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        if (!mState.get()) {
            Log.d(TAG, "start init");


            onPrepare();

            mCallback.onDALVADEXResult(0, 0, "success");
        }
    }

    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start login");
        mCallback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN, 1, "Not supported");
    }

    @Override
    public void pay(Activity activity, DHPlatformPayInfo form, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start pay");
        // Request code 2 is used for pay, the same literal the other channel uses.
        mCallback.onDALVADEXResult(2, 1, "Not supported");
    }

    @Override
    public void logout(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        Log.d(TAG, "start logout");
        mCallback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN_OUT, 1, "Not supported");
    }

    @Override
    public void exit(Activity activity, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        super.exit(activity, callback);
    }

    @Override
    public void onDestroy(Activity activity) {
        // mCaller is not cleared here, so a validation already in flight still reports to the
        // caller that started it.
        mActivity = null;
        mCallback = null;
    }

    /**
     * Parses data as JSON and acts only on event_type "validate"; other or missing types do
     * nothing and get no callback, and malformed JSON is caught and printed without any callback
     * either.
     */
    @Override
    public void execExtended(Activity activity, String data, final IDHSDKCallback callback) {
        try {
            String event_type = new JSONObject(data).optString("event_type");
            Log.d(TAG, event_type);
            if (event_type.equals("validate")) {
                // The caller must be stored before onValidate so the listener's close or HTTP
                // result can find it; a second validate before the first ends replaces it, and the
                // first caller is never answered.
                mCaller.set(callback);
                mActivity = activity;
                onValidate();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // 配置并初始化验证码
    protected void onPrepare() {
        Log.d(TAG, "onPrepare()");

        CaptchaConfiguration.Builder builder = new CaptchaConfiguration.Builder();

        // Only the cached string "true" turns on debug mode; any other value or an absent key
        // keeps the builder default.
        String eng = CacheManager.getString("dh_eng");
        if ("true".equals(eng)) { // 测试环境开启debug模式
            Log.d(TAG, "set debug mode");
            builder.debug(true);
        }
        builder.mode(CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE);

        builder.listener(new CaptchaListener() {

            // 加载完成
            @Override
            public void onReady() {
                Log.d(TAG, "onReady()");
            }

            // 关闭验证
            @Override
            public void onClose(Captcha.CloseType closeType) {
                Log.d(TAG, "onClose(" + closeType + ")");
                // 只有用户手动关闭时才回调错误
                if (closeType == Captcha.CloseType.USER_CLOSE) {
                    String msg = closeType.toString();
                    // 结束
                    DHLogger.e("000000::SDK_CLIENT_NETVERIFY_FAIL", "401"
                            , DHLogJson.Json().log(msg).toJson());
                    IDHSDKCallback caller = mCaller.getAndSet(null);
                    if (null == caller) {
                        Log.e(TAG, "No caller");
                    } else {
                        caller.onDALVADEXResult(DALVADEXConst.REQ_EXEC, 1, msg);
                    }
                }
            }

            // 错误
            @Override
            public void onError(int code, String msg) {
                // Errors are logged only; the caller stays pending until a close or validate
                // outcome.
                Log.e(TAG, "onError(" + code + ", " + msg + ")");
            }

            // 验证码验证
            @Override
            public void onValidate(String result, String validate, String message) {
                Log.d(TAG, "onValidate(" + result + ", " + validate + ", " + message + ")");
                // isEmpty covers both null and "", so a missing token sends no request and leaves
                // the caller unanswered.
                if (!TextUtils.isEmpty(validate)) {
                    DHLogger.d("432100::SDK_CLIENT_NETVERIFY_CALLBACK"
                            , "401", DHLogJson.Json().log("netVerify callback").toJson());
                    // 提交服务器验证
                    ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();
                    params.put("validate", validate);
                    String apiHost = DHUrl.queryUrl(mActivity, "security", null);
                    String url = apiHost + "/api/YDun/Validate";
                    DHHttpUtils.postJson(mActivity, url, params, new DHHttpCallBack<String>() {

                        @Override
                        public void onSuccess(String data) {
                            Log.d(TAG, "onSuccess(" + data + ")");
                            // Stays 0 when the body is not JSON or lacks resultCode, since optInt
                            // returns 0 then, so such replies count as failures.
                            int resultCode = 0;
                            try {
                                resultCode = new JSONObject(data).optInt("resultCode");
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // 回调一次后清除调用方
                            IDHSDKCallback caller = mCaller.getAndSet(null);
                            if (null == caller) {
                                Log.e(TAG, "No caller");
                            } else {
                                // Only 10000 counts as success; the raw response body goes to the
                                // caller with status 0 or 1 either way.
                                if (resultCode == 10000) {
                                    DHLogger.d("430044::SDK_CLIENT_SERVER_YIDUN_SUC"
                                            , "401", DHLogJson.Json().log("suc").toJson());
                                    caller.onDALVADEXResult(DALVADEXConst.REQ_EXEC, 0, data);
                                } else {
                                    DHLogger.e("430045::SDK_CLIENT_SERVER_YIDUN_FAIL"
                                            , "401", DHLogJson.Json().log("")
                                            .data("error_code",resultCode+"")
                                            .data("error_msg",data).toJson());
                                    caller.onDALVADEXResult(DALVADEXConst.REQ_EXEC, 1, data);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable, int errorCode, String errorMsg) {
                            Log.d(TAG, "onFailure(" + errorCode + ", " + errorMsg + ")");
                            DHLogger.e("000000::SDK_CLIENT_NETVERIFY_FAIL"
                                    , "401", DHLogJson.Json().log("")
                                    .data("error_code",errorCode+"")
                                    .data("error_msg",errorMsg).toJson());
                            IDHSDKCallback caller = mCaller.getAndSet(null);
                            if (null == caller) {
                                Log.e(TAG, "No caller");
                            } else {
                                // The HTTP layer's error message, not the response body, is what
                                // the caller receives here.
                                caller.onDALVADEXResult(DALVADEXConst.REQ_EXEC, 1, errorMsg);
                            }
                        }
                    });
                }
            }
        });


        builder.captchaId("YOUR_CAPTCHA_ID");
        CaptchaConfiguration configuration = builder.build(mActivity);
        // The configuration is rebuilt on every call, so the library singleton always holds one
        // built with the current mActivity.
        Captcha.getInstance().init(configuration);
    }

    // 重新初始化后弹出验证
    protected void onValidate() {
        DHLogger.d("432000::SDK_CLIENT_OPEN_NETVERIFY"
                , "401", DHLogJson.Json().log("open netVerify").toJson());
        onPrepare();
        Log.w(TAG, "onValidate()");
        Captcha.getInstance().validate();
    }
}
