/*
 * Checks that calls no plugin serves get resultCode 1 "Not supported". Nine AppActivity entry
 * points each reach the game as a dalvaDexCallBack line whose second word is the request code. A
 * direct exec with an unknown tools event answers its callback the same way, with code 99. reset()
 * at both ends keeps recorded calls from leaking between tests.
 */
package com.dh;

import static org.junit.Assert.assertEquals;

import com.dh.platform.channel.mi.MiChannelTest;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** exec: a plugin or event no union serves answers resultCode 1 "Not supported". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class DALVADEXHelperTest {

    @Test
    public void unservedCalls_answerNotSupported_withTheirCodes() {
        ShadowAppActivity.reset();
        MiChannelTest.startGame();
        AppActivity.shareLinks("https://example.org", "t", "", "d", 0);
        AppActivity.sharePhoto("/tmp/p.png", 1);
        AppActivity.playAd(7);
        AppActivity.couldPlayAd(7);
        AppActivity.inviteFriends("t", "c", "u", 1, "o", 1, 1);
        AppActivity.getThirdPartyProfile(1);
        AppActivity.getThirdPartyFriendList(1);
        AppActivity.touchService("help");
        AppActivity.touchZendeskChat("k", "u", "t", "n");
        TestWait.until(() -> ShadowAppActivity.calls.size() == 9);
        List<String> codes = new ArrayList<>();
        for (String call : ShadowAppActivity.calls) {
            // Each call reads "dalvaDexCallBack <code> <result> <message>": skipping past the code
            // leaves "1 Not supported", and word 1 of the split is the code.
            assertEquals(call, "1 Not supported", call.substring(call.indexOf(' ', "dalvaDexCallBack ".length()) + 1));
            codes.add(call.split(" ")[1]);
        }
        // The codes are compared in call order, so the answers must arrive in the order the nine
        // calls were made.
        assertEquals("[6, 6, 5, 25, 21, 24, 24, 99, 99]", codes.toString());

        List<String> results = new ArrayList<>();
        DALVADEXHelper.getInstance().exec(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                "{\"plugin_type\":\"tools\",\"event_type\":\"noSuchEvent\"}", (req, res, data) -> results.add(req + " " + res + " " + data));
        TestWait.until(() -> results.size() == 1);
        assertEquals("99 1 Not supported", results.get(0));
        ShadowAppActivity.reset();
    }
}
