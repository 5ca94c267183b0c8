/*
 * Fans log messages out to the registered ILogger sinks. Each level method adds a tag such as [E]
 * to the text and passes it to every sink, and the throwable variants then send the stack trace as
 * one more message. enable only sets the flag that isPrint returns; whether the level methods
 * write anything depends only on whether sinks are registered.
 */
package com.alibaba.pdns.log;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 日志
 */
public class HttpDnsLog {

    /**
     * Registered sinks. Every level method forwards to each sink, and nothing is built or written
     * while the set is empty. Sinks may be added or removed while another thread logs.
     */
    private static final Set<ILogger> loggers = new CopyOnWriteArraySet<ILogger>();

    private static boolean enabled = false;

    public static final String TAG = "pdns";

    /**
     * Turns the throwable into text once with Log.getStackTraceString and passes that same string
     * to each sink.
     */
    private static void notifyThrowable(Throwable e) {
        if (loggers.size() > 0) {
            String throwableStr = Log.getStackTraceString(e);
            for (ILogger logger : loggers) {
                logger.log(throwableStr);
            }
        }
    }

    public static void d(String msg) {
        if (loggers.size() > 0) {
            for (ILogger logger : loggers) {
                logger.log("[D]" + msg);
            }
        }
    }

    public static void enable(boolean enable) {
        enabled = enable;
    }

    public static void e(String msg) {
        if (loggers.size() > 0) {
            for (ILogger logger : loggers) {
                logger.log("[E]" + msg);
            }
        }
    }

    public static void e(String msg, Throwable ex) {
        if (loggers.size() > 0) {
            for (ILogger logger : loggers) {
                logger.log("[E]" + msg);
            }
            // Called after the loop, so every sink gets the tagged message before any sink gets
            // the trace.
            notifyThrowable(ex);
        }
    }

    public static void i(String msg) {
        if (loggers.size() > 0) {
            for (ILogger logger : loggers) {
                logger.log("[I]" + msg);
            }
        }
    }

    public static boolean isPrint() {
        return enabled;
    }

    public static void removeLogger(ILogger logger) {
        // A null sink is ignored, and removing a sink that was never added changes nothing.
        if (logger == null) {
            return;
        }

        loggers.remove(logger);
    }

    /**
     * Adds a sink rather than replacing one; adding the same sink again does nothing, because the
     * set holds no duplicates.
     */
    public static void setLogger(ILogger logger) {
        if (logger == null) {
            return;
        }

        loggers.add(logger);
    }

    public static void w(String msg) {
        if (loggers.size() > 0) {
            for (ILogger logger : loggers) {
                logger.log("[W]" + msg);
            }
        }
    }

    public static void w(String msg, Throwable ex) {
        if (loggers.size() > 0) {
            for (ILogger logger : loggers) {
                logger.log("[W]" + msg);
            }
            notifyThrowable(ex);
        }
    }

    /**
     * Joins the items with commas inside brackets: {"a","b"} gives [a,b], an empty array gives []
     * and a null item shows as null.
     */
    public static String wrap(String[] list) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < list.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(list[i]);
        }
        sb.append("]");

        return sb.toString();
    }
}
