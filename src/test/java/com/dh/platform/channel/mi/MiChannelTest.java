/*
 * Exercises the Xiaomi build's SDK jobs by calling AppActivity's static methods as the game does.
 * ShadowAppActivity records each call back to the game as a string such as "dalvaDexCallBack 1 0
 * {...}", and await polls for the latest one with a given prefix. Each test starts a local server
 * and the game activity. tearDown resets the MiCommplatform flags tests set, the recorded calls
 * and the server, so login outcome and payment state never leak between tests. Most tests first
 * wait for initSDK's "0 0" answer, because the login and pay steps follow it.
 */
package com.dh.platform.channel.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dh.TestWait;
import com.dh.framework.manager.CacheManager;
import com.dh.platform.DHPlatform;
import com.dh.platform.utils.PlatformRegistry;
import com.dh.plugin.DHPluginVersion;
import com.dh.standin.DHServerStandIn;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/** The SDK jobs of the Xiaomi build, driven through AppActivity's static methods as the game calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class MiChannelTest {
    private DHServerStandIn server;

    @Before
    public void setUp() {
        server = DHServerStandIn.start(0);
        server.pointAppHere();
        ShadowAppActivity.reset();
        startGame();
    }

    @After
    public void tearDown() {
        // loginCode and paid are static switches the tests flip to choose the Mi login and payment
        // outcomes, so they are set back here.
        MiCommplatform.loginCode = 0;
        MiCommplatform.paid = false;
        ShadowAppActivity.reset();
        server.stop();
    }

    /** Starts the game activity; it hands itself to the bridge as the app does. */
    public static void startGame() {
        // setup takes the activity through create, start and resume, and the game activity then
        // hands itself to the bridge.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * Returns the latest recorded call starting with the prefix once one exists. It waits inside
     * TestWait.until and fails there if none comes.
     */
    public static String await(String prefix) {
        TestWait.until(() -> ShadowAppActivity.last(prefix) != null);
        return ShadowAppActivity.last(prefix);
    }

    private boolean logged(String text) {
        // True if any upload under "/log/" contains the text.
        return server.received("/log/").stream().anyMatch(body -> body.contains(text));
    }

    private void initSDK() {
        AppActivity.initSDK();
        await("dalvaDexCallBack 0 0");
    }

    private JSONObject login() throws Exception {
        initSDK();
        AppActivity.login();
        // The login answer is the prefix followed by a JSON object, so the prefix length is cut
        // off before parsing.
        return new JSONObject(await("dalvaDexCallBack 1 0").substring("dalvaDexCallBack 1 0 ".length()));
    }

    @Test
    public void initSDK_initsUnions_answers00WithVersions_logsVersionsTo401() throws Exception {
        ((AtomicBoolean) field(DHPluginVersion.class, "isCheck").get(null)).set(false);
        for (String name : new String[]{"mi", "captcha", "tools"}) {
            // Each union's callback is nulled first, so the non-null check below proves initSDK
            // sets it again.
            field(PlatformRegistry.getUnion(name).getClass(), "mCallback").set(PlatformRegistry.getUnion(name), null);
        }
        initSDK();
        assertTrue(ShadowAppActivity.last("dalvaDexCallBack 0 0").contains("\"mi\":\"3.4.6\""));
        for (String name : new String[]{"mi", "captcha", "tools"}) assertNotNull(name, PlatformRegistry.getUnion(name).getDALVADEXCallback());
        // The version log is uploaded asynchronously, so this polls for it.
        TestWait.until(() -> logged("SDK_CLIENT_VERSION_MI"));
    }

    @Test
    public void login_verifiesMiSessionOnServer_andCachesLogin() throws Exception {
        JSONObject result = login();
        String accountid = result.getString("accountid");
        // The token is "tk" followed by the account id after its first two characters: accountid
        // "ac5" gives token "tk5".
        assertEquals("tk" + accountid.substring(2), result.getString("token"));
        assertEquals(1, new JSONObject(result.getString("userinfo")).getJSONObject("indulge").getInt("realName"));
        // A successful login is cached by account id and full result, and the SDK config reports
        // the user as logged in.
        assertEquals(accountid, CacheManager.getString("accountid"));
        assertTrue(CacheManager.getString("loginResult").contains(result.getString("token")));
        assertTrue(DHPlatform.getInstance().getSDKCfg().getLoginResult().isLogin());
    }

    @Test
    public void login_errors_cancelAndNotInitialized() throws Exception {
        initSDK();
        // Login code -12 makes the Mi login report a cancel, which reaches the game as result 1
        // with "cancel":true.
        MiCommplatform.loginCode = -12;
        AppActivity.login();
        assertTrue(await("dalvaDexCallBack 1 1").contains("\"cancel\":true"));

        // The recorded calls are cleared so the next await cannot match the cancel answer.
        ShadowAppActivity.reset();
        // With isInit false the mi union refuses login with result 1 and "Not initialized".
        field(DHPlatform2mi.class, "isInit").set(DHPlatform2mi.getInstance(), false);
        AppActivity.login();
        assertEquals("dalvaDexCallBack 1 1 Not initialized", await("dalvaDexCallBack 1"));
    }

    @Test
    public void submitRoleInfo_thenPay_unpaidFails_paidSucceeds() throws Exception {
        login();
        // The role id "r42" is then expected in the audit upload, the cached game user info and
        // the created order.
        AppActivity.submitRoleInfo(1, "Hero", "r42", "10", "s1", "Server1", "0", "", "0", 0);
        TestWait.until(() -> logged("auditlog") && logged("r42"));
        assertTrue(CacheManager.getString("gameUserInfo").contains("r42"));

        AppActivity.pay("{\"productId\":\"gem60\",\"productName\":\"60 gems\",\"amount\":600}");
        // Without payment the pay answer starts with SingleSDKCallBack 0 -18003.
        assertTrue(await("SingleSDKCallBack").startsWith("SingleSDKCallBack 0 -18003"));
        String buy = MiCommplatform.purchases.get(MiCommplatform.purchases.size() - 1);
        // The amount 600 becomes amount=6 in MiBuyInfo, 600 divided by 100. The order id starts
        // with "DH" and the buy info carries the role id.
        assertTrue(buy, buy.startsWith("MiBuyInfo{amount=6, cpOrderId=DH") && buy.contains("r42"));
        assertTrue(server.received("/Native/CreateOrder").get(0).contains("r42"));

        ShadowAppActivity.reset();
        MiCommplatform.paid = true;
        // Once paid is true, the same purchase answers the game with result 1, code 0 and
        // "success", the product id and the amount.
        AppActivity.pay("{\"productId\":\"gem60\",\"productName\":\"60 gems\",\"amount\":600}");
        assertEquals("SingleSDKCallBack 1 0 success gem60 600", await("SingleSDKCallBack"));
    }

    @Test
    public void logout_code4_clearsLogin_and_exit_code3() throws Exception {
        login();
        AppActivity.logout();
        await("dalvaDexCallBack 4 0");
        // Logout answers code 4 and clears the login held in the SDK config.
        assertFalse(DHPlatform.getInstance().getSDKCfg().getLoginResult().isLogin());
        AppActivity.exit();
        assertEquals("dalvaDexCallBack 3 0 finish", await("dalvaDexCallBack 3"));
    }

    @Test
    public void loginAndExit_pendingWhenTheGameIsDestroyed_stillAnswerTheGame() throws Exception {
        initSDK();
        // A second game activity is started so login and exit can be pending when it is destroyed.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.login();
        AppActivity.exit();
        game.destroy();
        await("dalvaDexCallBack 1 0");
        // Both pending jobs still answer the game after the destroy.
        assertEquals("dalvaDexCallBack 3 0 finish", await("dalvaDexCallBack 3"));
    }

    static Field field(Class<?> type, String name) throws Exception {
        // Reflection lets the tests reset private state such as the init and check flags.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
