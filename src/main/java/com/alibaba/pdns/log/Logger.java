package com.alibaba.pdns.log;

/**
 * Logger
 */
public class Logger {

    /**
     * 严重错误
     */
    public static int ERROR = 1;

    /**
     * 警告
     */
    public static int WARN = 2;

    /**
     * 一般信息
     */
    public static int INFO = 3;

    /**
     * 调试信息
     */
    public static int DEBUG = 4;

    /**
     * 详细信息
     */
    public static int VERBOS = 5;

    /**
     * 日志输出等级
     */
    public static int LOG_LEVEL;

    /**
     * 是否调试模式
     */
    public static boolean IS_DEBUG = false;

    /**
     * debug级别的日志（不输出）
     *
     * @param TAG
     * @param msg
     */
    public static void d(String TAG, String msg) {
    }

    /**
     * error级别的日志（不输出）
     *
     * @param TAG
     * @param msg
     */
    public static void e(String TAG, String msg) {
    }

    /**
     * 获取当前日志输出的级别
     *
     * @return 当前日志输出的级别
     */
    public static int getLogLevel() {
        // Stays 0 until setLogLevel is called.
        return LOG_LEVEL;
    }

    /**
     * info级别的日志（不输出）
     *
     * @param TAG
     * @param msg
     */
    public static void i(String TAG, String msg) {
    }

    /**
     * 输出日志 是否输出日志由LOG_LEVEL 参数控制，LOG_LEVEL 大于INFO则有问题输出。
     *
     * @param msg msg
     */
    public static void print(String msg) {
        // Prints only above INFO, which with the default constants means DEBUG (4) or VERBOS (5).
        // The initial level 0 prints nothing.
        if (LOG_LEVEL > INFO) {
            System.out.println(msg);
        }
    }

    /**
     * 设置日志的输出等级，等级越高输出的信息越详细。
     *
     * @param level level
     */
    public static void setLogLevel(int level) {
        // Any int is accepted without a range check. The level constants are public and non-final,
        // so print compares against their current values.
        LOG_LEVEL = level;
    }

    /**
     * verbose级别的日志（不输出）
     *
     * @param TAG
     * @param msg
     */
    public static void v(String TAG, String msg) {
    }

    /**
     * warn级别的日志（不输出）
     *
     * @param TAG
     * @param msg
     */
    public static void w(String TAG, String msg) {
    }
}
