package com.netease.nis.captcha;

import android.content.Context;

/**
 * Stand-in for the NetEase (YiDun) captcha SDK's CaptchaConfiguration: the settings one
 * Captcha.init takes.
 */
public class CaptchaConfiguration {

    public enum ModeType {
        MODE_INTELLIGENT_NO_SENSE
    }

    final String captchaId;
    final ModeType mode;
    final CaptchaListener listener;
    final boolean debug;

    CaptchaConfiguration(Builder builder) {
        this.captchaId = builder.captchaId;
        this.mode = builder.mode;
        this.listener = builder.listener;
        this.debug = builder.debug;
    }

    public static class Builder {
        String captchaId;
        ModeType mode;
        CaptchaListener listener;
        boolean debug;

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder mode(ModeType mode) {
            this.mode = mode;
            return this;
        }

        public Builder listener(CaptchaListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder captchaId(String captchaId) {
            this.captchaId = captchaId;
            return this;
        }

        public CaptchaConfiguration build(Context context) {
            return new CaptchaConfiguration(this);
        }
    }
}
