package com.dh.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.pdns.log.HttpDnsLog;
import com.dh.framework.manager.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DHServerTest {

    @Test
    public void urlsComeFromTheCacheThenTheManifestThenTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("http://127.0.0.1:18480", DHUrl.queryUrl(app, "logHost", null));
        CacheManager.putByNotSaveToSP("logHost", "http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", DHUrl.queryUrl(app, "logHost", null));
        CacheManager.putByNotSaveToSP("logHost", null);
        assertEquals("def", DHUrl.queryUrl(app, "noSuchHost", "def"));
    }

    @Test
    public void initAliyunDNSGivesHttpDnsLogASink() {
        DHServer.getInstance().initAliyunDNS(RuntimeEnvironment.getApplication());
        HttpDnsLog.w("resolve failed");
        boolean seen = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HttpDnsLog.TAG)) {
            seen |= item.msg.equals("[W]resolve failed");
        }
        assertTrue(seen);
        assertTrue(HttpDnsLog.isPrint());
    }
}
