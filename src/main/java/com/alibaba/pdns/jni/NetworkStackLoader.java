/*
 * Loads the alipdns native library once, when the class initializes, and asks it for the device's
 * network stack. If loading or the native call fails, queryNetworkStack returns 0.
 */
package com.alibaba.pdns.jni;

import com.alibaba.pdns.log.Logger;

/**
 * 获取终端网络栈
 */
public final class NetworkStackLoader {

    static {
        try {
            System.loadLibrary("alipdns");
        } catch (Throwable t) {
            if (Logger.IS_DEBUG) {
                t.printStackTrace();
            }
        }
    }

    public static int queryNetworkStack() {
        int r = 0;
        try {
            r = Jni.getNetworkStack();
        } catch (Throwable t) {
            if (Logger.IS_DEBUG) {
                t.printStackTrace();
            }
        }
        return r;
    }

}
