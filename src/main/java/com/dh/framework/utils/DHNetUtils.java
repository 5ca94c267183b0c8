/*
 * Rewrites a URL onto a backup host and can load the rewritten URL into a view. The host-to-backup
 * map is a JSON object parsed once from the cached "sparehosts" string and kept in a volatile
 * static field. getSpareUrl looks the URL's host up in that map, and loadSpareUrl hands the result
 * to a WebView or to any object with a public loadUrl(String).
 */
package com.dh.framework.utils;

import android.webkit.WebView;

import com.dh.framework.manager.CacheManager;
import com.dh.logsdk.log.Log;

import java.lang.reflect.Method;
import java.net.URL;

import org.json.JSONObject;

public class DHNetUtils {

    static final String TAG = "DHUnion#net";

    static volatile JSONObject mSpareHosts;

    /**
     * 生成备用域名路径
     */
    public static String getSpareUrl(String url) {
        try {
            if (url != null) {
                String host = new URL(url).getHost();
                String spareHost = getSpareHosts().optString(host);
                if (spareHost != null && spareHost.length() > 0) {
                    // String.replace swaps every occurrence of the host text in the whole URL, not
                    // only in the authority part.
                    String spareUrl = url.replace(host, spareHost);
                    Log.d(TAG, url + " as " + spareUrl);
                    return spareUrl;
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
            Log.e(TAG, err.toString());
        }
        // null means no backup is mapped or the URL could not be parsed, so callers must handle
        // it.
        return null;
    }

    /**
     * 加载备用域名
     */
    public static String loadSpareUrl(Object view, String url) {
        try {
            if (url != null) {
                String spareUrl = getSpareUrl(url);
                if (spareUrl != null) {
                    if (view instanceof WebView) {
                        ((WebView) view).loadUrl(spareUrl);
                    } else {
                        // getMethod finds only public methods; an object without a public
                        // loadUrl(String) throws here, which is caught and turns into a null
                        // result.
                        Method loadUrl = view.getClass().getMethod("loadUrl", String.class);
                        loadUrl.invoke(view, spareUrl);
                    }
                    return spareUrl;
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
            Log.e(TAG, err.toString());
        }
        return null;
    }

    public static JSONObject getSpareHosts() {
        // Parsed lazily; a missing or malformed cache value leaves an empty map, so lookups then
        // find no backup. Once set, the map is not re-read from the cache.
        if (mSpareHosts == null) {
            try {
                mSpareHosts = new JSONObject(CacheManager.getString("sparehosts"));
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
                mSpareHosts = new JSONObject();
            }
        }
        return mSpareHosts;
    }
}
