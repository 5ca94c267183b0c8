package com.dh.server;

import android.content.Context;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHTextUtils;

/**
 * Server addresses by name: the value under the name in CacheManager, else meta-data
 * "dh_url_<name>", else the default.
 */
public final class DHUrl {

    public static String queryUrl(Context context, String name, String def) {
        String url = CacheManager.getString(name);
        if (DHTextUtils.isEmpty(url)) {
            url = DHMetaDataUtils.getString(context, "dh_url_" + name);
        }
        return DHTextUtils.isEmpty(url) ? def : url;
    }
}
