/*
 * Starts the game through MiChannelTest and initSDK, and waits for the "dalvaDexCallBack 0 0"
 * answer before each test. Three trackEvent calls follow: a plain name, an unmapped "::" name and
 * a mapped one. Only the mapped one is recorded as a Firebase event under the name after "::",
 * with its parameters, and only its "log" text reaches the log upload.
 */
package com.dh.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.TestWait;
import com.dh.platform.channel.mi.MiChannelTest;
import com.dh.standin.DHServerStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** AppActivity.trackEvent: "::" events mapped in dh_analysis_config.json reach Firebase, their "log" reaches "401". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class TrackEventTest {
    private DHServerStandIn server;

    @Before
    public void setUp() {
        server = DHServerStandIn.start(0);
        server.pointAppHere();
        ShadowAppActivity.reset();
        MiChannelTest.startGame();
        AppActivity.initSDK();
        MiChannelTest.await("dalvaDexCallBack 0 0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mappedEvent_reachesFirebase_andLog_plainNameReachesNoChannel() {
        // The recording events list lives on the FirebaseAnalytics instance, so it is cleared to
        // count only this test's events.
        List<String> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
        events.clear();
        AppActivity.trackEvent("level_up", "{\"log\":\"no channel\"}");
        AppActivity.trackEvent("game::unmapped", "{}");
        AppActivity.trackEvent("game::level_up", "{\"level\":5,\"log\":\"level five\"}");
        // the log goes out in call order, so the plain name's would have come before this one
        TestWait.until(() -> server.received("/log/").stream().anyMatch(b -> b.contains("game::level_up") && b.contains("level five")));
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("level_up {") && events.get(0).contains("level=5"));
        // Since the uploads leave in call order, waiting for the last one is enough to show the
        // plain name's log never went out.
        assertTrue(server.received("/log/").stream().noneMatch(b -> b.contains("no channel")));
    }
}
