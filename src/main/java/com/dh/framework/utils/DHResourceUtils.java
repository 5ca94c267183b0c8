/*
 * Looks resources up by name through Resources.getIdentifier, each public method fixing the
 * resource type and all of them searching the app's own package.
 */
package com.dh.framework.utils;

import android.content.Context;

/**
 * Finds resources of the app's package by name; 0 (or "") when there is none.
 */
public final class DHResourceUtils {

    public static int getLayout(String name, Context context) {
        return getIdentifier(name, "layout", context);
    }

    public static int getId(String name, Context context) {
        return getIdentifier(name, "id", context);
    }

    public static int getDrawable(String name, Context context) {
        return getIdentifier(name, "drawable", context);
    }

    public static int getStringId(String name, Context context) {
        return getIdentifier(name, "string", context);
    }

    public static String getString(String name, Context context) {
        int id = getStringId(name, context);
        // getIdentifier returns 0 for an unknown name; mapping that to "" keeps Context.getString
        // from throwing Resources.NotFoundException.
        return id == 0 ? "" : context.getString(id);
    }

    private static int getIdentifier(String name, String type, Context context) {
        // The lookup is limited to the app's package, so a resource of that name from another
        // package is not found here.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
