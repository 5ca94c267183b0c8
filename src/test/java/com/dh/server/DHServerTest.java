/*
 * Checks that initAliyunDNS connects HttpDnsLog to Android logging. A warning logged after the
 * call must appear under HttpDnsLog.TAG as the message with a "[W]" prefix, and isPrint must
 * report true.
 */
package com.dh.server;

import static org.junit.Assert.assertTrue;

import com.alibaba.pdns.log.HttpDnsLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DHServerTest {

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
