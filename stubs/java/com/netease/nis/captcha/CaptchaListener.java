package com.netease.nis.captcha;

/**
 * Stand-in for the NetEase (YiDun) captcha SDK's CaptchaListener: the events of one validation.
 */
public interface CaptchaListener {

    void onReady();

    void onClose(Captcha.CloseType closeType);

    void onError(int code, String msg);

    void onValidate(String result, String validate, String message);
}
