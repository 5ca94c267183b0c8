package com.channelsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dh.TestWait;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHSPUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bridge's own answers and its error paths, called as the game calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class ChannelSDKHelperTest {

    @Test
    public void settingsComeFromTheManifestAndTheSdk() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ChannelSDKHelper helper = ChannelSDKHelper.getInstance();
        assertEquals("mi", helper.getChannelName());
        assertEquals(1, AppActivity.getDHMode());
        assertEquals("xiaomi", AppActivity.getADChannel());
        assertEquals("", AppActivity.getADName());
        assertEquals(1, AppActivity.getSubChannelID());
        assertEquals(-1, AppActivity.getGGChannelID());
        assertEquals("3.4.6", AppActivity.getSDKVersion());
        assertEquals("6.00", AppActivity.getSDKMemo("gem60", "6.00"));
        assertEquals(0, AppActivity.getLoginType());   // nobody logged in
        assertEquals(1, AppActivity.GetLocaleLanguage());   // dh_mode 1: zh-cn
        DHSPUtils.getInstance(activity).setString("dh_language", "default");   // the system's en-us is no SDK language
        assertEquals(0, AppActivity.GetLocaleLanguage());
        DHSPUtils.getInstance(activity).setString("dh_language", "");
    }

    @Test
    public void badInputFromTheGame() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowAppActivity.reset();
        AppActivity.pay("not json");
        TestWait.until(() -> ShadowAppActivity.last("SingleSDKCallBack") != null);
        assertEquals("SingleSDKCallBack 0 1 pay info error  0", ShadowAppActivity.last("SingleSDKCallBack"));

        int events = FirebaseAnalytics.getInstance(activity).events.size();
        AppActivity.trackEvent("game::login", "{not json");
        TestWait.until(() -> true);
        assertEquals(events, FirebaseAnalytics.getInstance(activity).events.size());

        AppActivity.submitRoleInfo(9, "Hero", "r9", "1", "s1", "S1", "0", "", "0", 0);   // no audit type, still kept
        assertTrue(CacheManager.getString("gameUserInfo").contains("\"roleId\":\"r9\""));
        CacheManager.put("gameUserInfo", null);
        ShadowAppActivity.reset();
    }
}
