package com.netease.nis.captcha;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the NetEase (YiDun) captcha SDK's Captcha. There is no puzzle to solve: validate()
 * passes at once on the main looper with the token "yd-" + captchaId + "-" + a running number
 * (the server stand-in's /api/YDun/Validate accepts exactly that form), then closes
 * with VERIFY_SUCCESS_CLOSE. Test code can make the next validate() a user close instead.
 */
public class Captcha {

    public enum CloseType {
        USER_CLOSE, VERIFY_SUCCESS_CLOSE
    }

    private static final Captcha INSTANCE = new Captcha();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final AtomicInteger mCount = new AtomicInteger();
    private volatile CaptchaConfiguration mConfig;
    private volatile boolean mUserClose;

    public static Captcha getInstance() {
        return INSTANCE;
    }

    public void init(CaptchaConfiguration configuration) {
        mConfig = configuration;
        if (configuration.debug) Log.d("Captcha", "init " + configuration.captchaId + " " + configuration.mode);
    }

    /** Test code only: the next validate() ends as if the user closed the captcha. */
    public void closeByUser(boolean close) {
        mUserClose = close;
    }

    public void validate() {
        final CaptchaConfiguration conf = mConfig;
        final boolean close = mUserClose;
        mUserClose = false;
        mMain.post(new Runnable() {
            @Override
            public void run() {
                CaptchaListener listener = conf.listener;
                listener.onReady();
                if (close) {
                    listener.onClose(CloseType.USER_CLOSE);
                    return;
                }
                listener.onValidate("true", "yd-" + conf.captchaId + "-" + mCount.incrementAndGet(), "");
                listener.onClose(CloseType.VERIFY_SUCCESS_CLOSE);
            }
        });
    }
}
