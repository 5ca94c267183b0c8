package com.dh.server;

import android.content.Context;

import com.alibaba.pdns.log.HttpDnsLog;
import com.alibaba.pdns.log.ILogger;
import com.alibaba.pdns.log.Logger;
import com.dh.logsdk.log.Log;

/**
 * Joins what this build has of the pdns resolver: its log level and its log sink.
 */
public final class DHServer {

    private static final DHServer INSTANCE = new DHServer();

    /** HttpDnsLog's sink: every pdns message goes to the SDK log under tag "pdns". */
    private final ILogger logger = new ILogger() {
        @Override
        public void log(String msg) {
            Log.d(HttpDnsLog.TAG, msg);
        }
    };

    public static DHServer getInstance() {
        return INSTANCE;
    }

    public void initAliyunDNS(Context context) {
        Logger.setLogLevel(Logger.INFO);
        HttpDnsLog.enable(true);
        HttpDnsLog.setLogger(logger);
        HttpDnsLog.i("initAliyunDNS " + context.getPackageName());
    }
}
