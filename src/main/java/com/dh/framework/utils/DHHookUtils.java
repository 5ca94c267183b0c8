package com.dh.framework.utils;

/**
 * Reaches optional modules by class name.
 */
public final class DHHookUtils {

    /** The class's getInstance() result; null when the class or the method is absent. */
    public static Object getClassSingleton(String className) {
        try {
            return Class.forName(className).getMethod("getInstance").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
