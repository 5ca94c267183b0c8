/*
 * A static logging front end. The one- and two-argument d, w and e calls write straight to
 * Android's Log, with debug output gated by AndroidLog.isPrint. The other overloads route a
 * message or string array to the DHBaseHandler registered under a logger id in mHandlers, which
 * DHLogInit fills during build. They echo the call to Log.d and then post the handler call to
 * DHExecutorManager. The deprecated overloads ignore the additional flag and turn an int id into
 * its decimal string.
 */
package com.dh.log;

import android.util.Log;

import com.dh.log.base.info.DHBaseHandler;
import com.dh.log.base.util.AndroidLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class DHLogger {

    public static final String
            TAG = "DHLogger",
            SDK_NAME = "logger",
            SDK_VERSION = "20250716";

    /**
     * These level codes are passed through to DHBaseHandler.log with the message.
     */
    public static final class LoggerLevel {
        public static final char
                NOMAL = 'd',
                WRONG = 'w',
                ERROR = 'e';
    }

    public static class LoggerModel {
        public static final String
        UPSERVER_ECHO = "0"; // 服务器回显。
    }

    /**
     * The map is keyed by DHBaseHandler.tag(). An id must match a registered tag exactly, or the
     * message is only written to Log.
     */
    final static Map<String, DHBaseHandler>
            mHandlers = new HashMap<>();


    public static void d(String msg) {
        // Only debug output is gated; the w and e overloads below always write to Log.
        if (AndroidLog.isPrint()) {
            Log.d(TAG, msg);
        }
    }
    public static void d(String sdk, String msg) {
        if (AndroidLog.isPrint()) {
            Log.d(sdk, msg);
        }
    }

    public static void d(final String[] log,final String Id) {
        log(log,Id,LoggerLevel.NOMAL);
    }

    public static void d(final String sdk,final String logger_id,final String msg) {
       log(sdk,logger_id,msg,LoggerLevel.NOMAL);
    }

    @Deprecated
    public static void d(final String sdk,final int logger_id,final boolean additional,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.NOMAL);
    }

    @Deprecated
    public static void d(final String sdk,final String logger_id,final boolean additional,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.NOMAL);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String sdk,String msg) {
        Log.w(sdk, msg);
    }

    public static void w(final String[] log,final String Id) {
        log(log,Id,LoggerLevel.WRONG);
    }

    public static void w(final String sdk,final String logger_id,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.WRONG);
    }

    @Deprecated
    public static void w(final String sdk,final int logger_id,final boolean additional,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.WRONG);
    }

    @Deprecated
    public static void w(final String sdk,final String logger_id,final boolean additional,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.WRONG);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String sdk,String msg) {
        Log.e(sdk, msg);
    }

    public static void e(final String[] log,final String Id) {
        log(log,Id,LoggerLevel.ERROR);
    }

    public static void e(final String sdk,final String logger_id,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.ERROR);
    }

    @Deprecated
    public static void e(final String sdk,final int logger_id,final boolean additional,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.ERROR);
    }

    @Deprecated
    public static void e(final String sdk,final String logger_id,final boolean additional,final String msg) {
        log(sdk,logger_id,msg,LoggerLevel.ERROR);
    }

    /**
     * This passes the array to the handler without a level, unlike the three-argument variant
     * below.
     */
    private static void log(final String[] log,final String Id){
        try {
            // This echo goes to Log.d whatever AndroidLog.isPrint returns.
            Log.d(TAG, Id+" "+Arrays.toString(log));
            final DHBaseHandler handler = mHandlers.get(Id);
            // No handler is registered for this id, e.g. before DHLogInit's build, so only the id
            // is logged as an error and the message is dropped.
            if(handler == null){
                Log.e(TAG, Id);
            }else{
                DHExecutorManager.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.log(log);
                    }
                });
            }
        } catch (Throwable e) {
            // Any failure, including one thrown while posting, is printed and logged rather than
            // passed to the caller.
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * This level-less path is used by the deprecated int-id overload; the handler receives only
     * sdk and msg.
     */
    public static void log(final String sdk,final String logger_id,final String msg){
        try {
            Log.d(TAG, logger_id+" "+sdk+" "+msg);
            final DHBaseHandler handler = mHandlers.get(logger_id);
            if(handler == null){
                Log.e(TAG, logger_id);
            }else{
                DHExecutorManager.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.log(sdk,msg);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

    }

    private static void log(final String[] log,final String Id,final char level){

        try {
            Log.d(TAG, Id+" "+Arrays.toString(log));
            final DHBaseHandler handler = mHandlers.get(Id);
            if(handler == null){
                Log.e(TAG, Id);
            }else{
                // The handler call runs later through DHExecutorManager. The caller's array is
                // captured by reference, so changing it afterwards can change what the handler
                // receives.
                DHExecutorManager.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.log(log,level);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    @Deprecated
    public static void log(final String sdk,final int logger_id,final String msg){
        log(sdk,String.valueOf(logger_id),msg);
    }

    /**
     * This is the main path for the three-string d, w and e overloads; level is one of the
     * LoggerLevel codes.
     */
    public static void log(final String sdk,final String logger_id,final String msg,final char level){
        try {
            Log.d(TAG, logger_id+" "+sdk+" "+msg);
            final DHBaseHandler handler = mHandlers.get(logger_id);
            if(handler == null){
                Log.e(TAG, logger_id);
            }else{
                DHExecutorManager.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.log(sdk,msg,level);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    @Deprecated
    public static void log(final String sdk,final int logger_id,final String msg,final char level){
        log(sdk,String.valueOf(logger_id),msg,level);
        }

}
