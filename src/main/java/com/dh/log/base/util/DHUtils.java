package com.dh.log.base.util;

import android.content.Context;

import com.dh.log.DHBaseInfo;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.regex.Pattern;

public final class DHUtils {

    private static final Pattern EX_CHAR = Pattern.compile("[^A-Za-z0-9 \\-_.]");

    /** Puts every tag of a new baseInfo (made with context) and its value into the JSON. */
    public static void pushInfo(Class<?> baseInfo, JSONObject into, Object context) throws Exception {
        DHBaseInfo info = (DHBaseInfo) baseInfo.getConstructor(Context.class).newInstance(context);
        for (String tag : info.getTags()) {
            into.put(tag, info.valueFromTag(tag));
        }
    }

    /** True when text holds a character other than letters, digits, space, '-', '_' and '.'. */
    public static boolean compileExChar(String text) {
        return EX_CHAR.matcher(text).find();
    }

    /** The host's IP addresses; null when it does not resolve. */
    public static String[] hostDns(String host) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            String[] ips = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                ips[i] = addresses[i].getHostAddress();
            }
            return ips;
        } catch (Exception e) {
            return null;
        }
    }
}
