/*
 * Runs the captcha union through DALVADEXHelper.exec with a "validate" event, and the local server
 * answers the validation request. A passing run reports code 99, result 0, with the server's JSON
 * body, and the server sees a validate token. After closeByUser(true), the next run ends as a user
 * close and reports exactly one answer, with no new server request.
 */
package com.dh.platform.channel.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dh.DALVADEXHelper;
import com.dh.TestWait;
import com.dh.standin.DHServerStandIn;
import com.netease.nis.captcha.Captcha;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The captcha union through DALVADEXHelper.exec, with the server stand-in deciding. */
@RunWith(RobolectricTestRunner.class)
public class DHPlatform2captchaTest {

    @Test
    public void validatePassesTheServerBodyAndAUserCloseReportsOnce() {
        // The server is stopped in finally, so a failed assert does not leave it running.
        DHServerStandIn server = DHServerStandIn.start(0);
        server.pointAppHere();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Answers may arrive off the test thread, so a copy-on-write list lets them be added and
        // read without locking.
        List<String> got = new CopyOnWriteArrayList<>();
        String validate = "{\"plugin_type\":\"captcha\",\"event_type\":\"validate\"}";
        try {
            DALVADEXHelper.getInstance().exec(activity, validate, (req, res, data) -> got.add(req + " " + res + " " + data));
            TestWait.until(() -> !got.isEmpty());
            assertTrue(got.get(0), got.get(0).startsWith("99 0 {") && got.get(0).contains("10000"));
            // The request sent to the validate endpoint carries a token starting with "yd-".
            assertTrue(server.received("/api/YDun/Validate").get(0).contains("\"validate\":\"yd-"));

            got.clear();
            Captcha.getInstance().closeByUser(true);
            DALVADEXHelper.getInstance().exec(activity, validate, (req, res, data) -> got.add(req + " " + res + " " + data));
            TestWait.until(() -> !got.isEmpty());
            // Idling the main looper runs any answer still posted there. A duplicate close answer
            // would then show up in the exact match below.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[99 1 USER_CLOSE]", got.toString());
            // Still one validate request, so a user close never reaches the server.
            assertEquals(1, server.received("/api/YDun/Validate").size());
        } finally {
            server.stop();
        }
    }
}
