/*
 * Exercises the tools union the way the game does, through AppActivity's statics and
 * DALVADEXHelper.exec, with the local server answering. Two answer queues are used: GAME_CALLS
 * holds what reached the game through ShadowAppActivity, and got holds what exec callbacks
 * received. next and ok take answers off the front in order, so each check consumes one answer.
 * The tests cover phone binding, the binding dialog with its captcha, real-name and web pages
 * through their script interface, the network self-test and its WebSocket probe, and the self-test
 * a failed login opens. Each test starts logged out, and tearDown clears the login and the cached
 * network-check config.
 */
package com.dh.platform.channel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.channelsdk.ChannelSDKHelper;
import com.dh.DALVADEXHelper;
import com.dh.TestWait;
import com.dh.framework.app.DHApplication;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.ConfigManager;
import com.dh.platform.DHPlatform;
import com.dh.platform.NetworkChecker;
import com.dh.platform.channel.tools.binding.DHBindingPhoneDialog;
import com.dh.platform.channel.tools.network.SelfTest;
import com.dh.platform.channel.tools.network.SelfTester;
import com.dh.platform.channel.tools.network.ui.SelfTestDialog;
import com.dh.platform.channel.tools.ui.AntiAddictDialog;
import com.dh.platform.channel.tools.ui.js.DHDomesticJs;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.standin.DHServerStandIn;
import com.ixdenex.bbqq.mi.R;
import com.netease.nis.captcha.Captcha;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The tools union as the game reaches it: phone binding, real-name and web pages, the network self-test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class DHPlatform2toolsTest {
    private static final String MOBILE = "13800000005";
    /**
     * This is the shadow's own static list, so reset() in setUp and tearDown empties it between
     * tests.
     */
    private static final List<String> GAME_CALLS = ShadowAppActivity.calls;
    /**
     * exec callbacks may come from other threads, so a copy-on-write list is used.
     */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private DHServerStandIn server;
    private Activity game;

    @Before
    public void setUp() {
        server = DHServerStandIn.start(0);
        server.pointAppHere();
        // A plain Cocos2dxActivity stands as the game and is handed to ChannelSDKHelper, so the
        // union has an activity to show dialogs on.
        game = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        ChannelSDKHelper.getInstance().initAppActivity(game);
        DHPlatform.getInstance().getSDKCfg().setLoginResult(new DHPlatformLoginResult()); // logged out, whatever ran before
        ShadowAppActivity.reset();
    }

    @After
    public void tearDown() {
        DHPlatform.getInstance().getSDKCfg().setLoginResult(new DHPlatformLoginResult());
        // The network-check config cached by the last test is cleared, so another test's self-test
        // settings are not reused.
        CacheManager.put("networkCheck", null);
        CacheManager.put("netCheck", null);
        ShadowAppActivity.reset();
        server.stop();
    }

    private static void login(int uid) {
        // Builds a logged-in result without any server call: uid 5 gives token "tk5" and account
        // "ac5". userinfo marks the phone unbound and real name done.
        DHPlatformLoginResult login = new DHPlatformLoginResult();
        login.token = "tk" + uid;
        login.accountid = "ac" + uid;
        login.userinfo = "{\"indulge\":{\"bindPhone\":0,\"realName\":1}}";
        DHPlatform.getInstance().getSDKCfg().setLoginResult(login);
    }

    private void exec(String event) {
        // The request JSON names the tools plugin and the event. Each answer is recorded as "req
        // res data" in got.
        DALVADEXHelper.getInstance().exec(game, "{\"plugin_type\":\"tools\",\"event_type\":\"" + event + "\"}",
                (req, res, data) -> got.add(req + " " + res + " " + data));
    }

    private static String next(List<String> from) {
        TestWait.until(() -> !from.isEmpty());
        // Removing the head means the following call sees the following answer, so answers must be
        // checked in the order they come.
        return from.remove(0);
    }

    /** The next answer, which must be head + " 0 " + a JSON object. */
    private static JSONObject ok(List<String> from, String head) throws Exception {
        String answer = next(from);
        assertTrue(answer, answer.startsWith(head + " 0 {"));
        // The JSON is parsed from the first '{', which drops the "head 0 " prefix.
        return new JSONObject(answer.substring(answer.indexOf('{')));
    }

    private <T extends Fragment> T shown(Class<T> type) {
        TestWait.until(() -> find(type) != null);
        return find(type);
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : game.getFragmentManager().getFragments()) {
            // A fragment counts as shown only once it is added and has a view, so its views can be
            // read and clicked.
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
    }

    @Test
    public void bindingQuerySendBindAndSafePhoneThroughTheGame() throws Exception {
        // Before login the send-code request is refused with code 102, result 1 and "user not
        // logged in".
        AppActivity.getBindIdentify(MOBILE, 1);
        assertEquals("dalvaDexCallBack 102 1 用户未登录状态", next(GAME_CALLS));
        login(5);
        // An empty phone number and then an empty code are each refused before anything is sent.
        AppActivity.getBindIdentify("", 1);
        assertEquals("dalvaDexCallBack 102 1 手机号为空", next(GAME_CALLS));
        AppActivity.bindPhoneNumber(MOBILE, "", 1);
        assertEquals("dalvaDexCallBack 103 1 验证码为空", next(GAME_CALLS));
        // So these checks happen on the client, and no bind request reached the server.
        assertTrue(server.received("/Native/AjaxBindUserPhone.ashx").isEmpty());

        exec("queryBindPhone");
        // success "2" means no phone is bound yet.
        assertEquals("2", ok(got, "101").getString("success"));
        AppActivity.getBindIdentify(MOBILE, 1);
        assertEquals("1", ok(GAME_CALLS, "dalvaDexCallBack 102").getString("success"));
        // The server keeps the code it sent to each number, so the test can enter it.
        String code = server.lastSmsCode(MOBILE);
        // A code with an extra "x" is wrong, and binding answers success "2".
        AppActivity.bindPhoneNumber(MOBILE, "x" + code, 1);
        assertEquals("2", ok(GAME_CALLS, "dalvaDexCallBack 103").getString("success"));
        AppActivity.bindPhoneNumber(MOBILE, code, 1);
        JSONObject bound = ok(GAME_CALLS, "dalvaDexCallBack 103");
        assertEquals("1", bound.getString("success"));
        // The right code binds, and the answer echoes the bound phone, which later queries return.
        assertEquals(MOBILE, bound.getString("bindPhone"));
        exec("queryBindPhone");
        assertEquals(MOBILE, ok(got, "101").getString("bindPhone"));

        exec("queryBindSafePhone");
        // The safe phone goes from unbound ("2") to bound ("1") after bindSafePhone answers "1".
        assertEquals("2", ok(got, "107").getString("success"));
        exec("bindSafePhone");
        assertEquals("1", ok(got, "106").getString("success"));
        exec("queryBindSafePhone");
        assertEquals("1", ok(got, "107").getString("success"));
    }

    @Test
    public void bindingDialogPassesTheCaptchaBeforeSendingThenBinds() throws Exception {
        AppActivity.bind(1);
        assertEquals("dalvaDexCallBack 103 1 用户未登录状态", next(GAME_CALLS));
        login(6);
        AppActivity.bind(1);
        DHBindingPhoneDialog dialog = shown(DHBindingPhoneDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.dh_binding_mobile)).setText(MOBILE);
        // The captcha is set to close by user, so the first send fails with "please try again
        // later" and no SMS is sent.
        Captcha.getInstance().closeByUser(true);
        click(dialog, R.id.dh_binding_send);
        assertEquals("dalvaDexCallBack 102 1 请稍后再试", next(GAME_CALLS));
        assertNull(server.lastSmsCode(MOBILE));

        // The second press passes the captcha, and the code is sent after exactly one validation.
        click(dialog, R.id.dh_binding_send);
        assertEquals("1", ok(GAME_CALLS, "dalvaDexCallBack 102").getString("success"));
        assertEquals(1, server.received("/api/YDun/Validate").size());
        ((EditText) dialog.getView().findViewById(R.id.dh_binding_code)).setText(server.lastSmsCode(MOBILE));
        click(dialog, R.id.dh_binding_bind);
        assertEquals(MOBILE, ok(GAME_CALLS, "dalvaDexCallBack 103").getString("bindPhone"));
        // Binding through the dialog also dismisses it.
        TestWait.until(() -> !dialog.isAdded());
    }

    @Test
    public void realNameAndWebPagesTalkThroughTheirScriptBridge() throws Exception {
        AppActivity.checkRealNameAuth();
        // Before login the check answers code 31 with result 1.
        assertEquals("dalvaDexCallBack 31 1 用户未登录状态", next(GAME_CALLS));
        login(7);
        AppActivity.checkRealNameAuth();
        // When logged in, the check answers the "indulge" object from the login's userinfo.
        assertEquals("dalvaDexCallBack 31 0 {\"bindPhone\":0,\"realName\":1}", next(GAME_CALLS));

        AppActivity.realNameAuth();
        AntiAddictDialog page = shown(AntiAddictDialog.class);
        WebView web = page.getView().findViewById(R.id.dh_web_view);
        // The real-name page loads the server's "/realname" URL.
        assertEquals(server.url() + "/realname", shadowOf(web).getLastLoadedUrl());
        ((DHDomesticJs) shadowOf(web).getJavascriptInterface("DHDomesticJs")).realNameAuthResult("{\"realName\":1}");
        assertEquals("dalvaDexCallBack 1 0 {\"realName\":1}", next(GAME_CALLS));
        TestWait.until(() -> !page.isAdded());

        for (boolean back : new boolean[]{true, false}) {
            AppActivity.showWebPageWithURL(server.url() + "/realname", 300);
            AntiAddictDialog shown = shown(AntiAddictDialog.class);
            DHDomesticJs js = (DHDomesticJs) shadowOf((WebView) shown.getView().findViewById(R.id.dh_web_view))
                    .getJavascriptInterface("DHDomesticJs");
            // Both the page's back call and its close call dismiss the web dialog.
            if (back) js.onBack(); else js.webClose();
            TestWait.until(() -> !shown.isAdded());
        }
    }

    @Test
    public void selfTestRunsProbesLogsReportsAndSummarises() {
        DHApplication.initLog(game); // the "401" handler uploads to the stand-in
        String port = server.url().substring(server.url().lastIndexOf(':') + 1);
        SelfTester.start(game, "{\"TCP\":[\"127.0.0.1:" + port + "\"],\"DNS\":[\"127.0.0.1\"],\"HTTP\":[\"" + server.url() + "/config\"]}");
        SelfTestDialog page = shown(SelfTestDialog.class);
        // The message names the probe kinds in the config, here "TCP/DNS/HTTP".
        assertEquals(game.getString(R.string.dh_network_self_test_message, "TCP/DNS/HTTP"), text(page, R.id.dh_selftest_message));
        click(page, R.id.dh_selftest_button);
        String again = game.getString(R.string.dh_network_self_test_button_again);
        // The start button's text turns to "again" when the run ends, and that is waited for
        // before reading the summary.
        TestWait.until(() -> again.equals(text(page, R.id.dh_selftest_button)));
        assertEquals(game.getString(R.string.dh_network_self_test_summary_ok), text(page, R.id.dh_selftest_message));
        // The probes' results are logged to "401", and the HTTP probe's event shows up in an
        // upload to "/log/error".
        TestWait.until(() -> server.received("/log/error").toString().contains("SDK_CLIENT_NETWORK_HTTP"));
        // With no run in progress, a single close press dismisses the dialog.
        click(page, R.id.dh_selftest_close);
        TestWait.until(() -> !page.isAdded());

        // a WS probe the stand-in refuses fails the run; stop ends a run
        SelfTester.start(game, "{\"WS\":[\"ws://127.0.0.1:" + port + "/ws\"]}");
        SelfTestDialog ws = shown(SelfTestDialog.class);
        click(ws, R.id.dh_selftest_button);
        TestWait.until(() -> again.equals(text(ws, R.id.dh_selftest_button)));
        // The refused WS probe gives the "no" summary.
        assertEquals(game.getString(R.string.dh_network_self_test_summary_no), text(ws, R.id.dh_selftest_message));
        click(ws, R.id.dh_selftest_button);
        // A run is started and stopped at once, which leaves the "kill" summary.
        click(ws, R.id.dh_selftest_break);
        assertEquals(game.getString(R.string.dh_network_self_test_summary_kill), text(ws, R.id.dh_selftest_message));

        // closing while running takes a second press within 2 s
        click(ws, R.id.dh_selftest_button);
        click(ws, R.id.dh_selftest_close);
        // The first close press during a run only shows the alert toast and keeps the dialog.
        assertEquals(game.getString(R.string.dh_network_self_test_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(ws.isAdded());
        click(ws, R.id.dh_selftest_close);
        TestWait.until(() -> !ws.isAdded());

        SelfTester.start(game, "");
        SelfTestDialog empty = shown(SelfTestDialog.class);
        assertEquals(game.getString(R.string.dh_network_self_test_missing), text(empty, R.id.dh_selftest_message));
        // An empty config shows the "missing" message and disables the start button, so no run can
        // begin.
        assertFalse(empty.getView().findViewById(R.id.dh_selftest_button).isEnabled());
    }

    @Test
    public void wsProbeClosesTheSocketItOpened() throws Exception {
        MockWebServer ws = new MockWebServer();
        final BlockingQueue<Integer> closing = new LinkedBlockingQueue<>();
        // The mock server accepts the WebSocket upgrade, and its listener records the close code
        // it receives.
        ws.enqueue(new MockResponse().withWebSocketUpgrade(new okhttp3.ws.WebSocketListener() {
            @Override
            public void onOpen(okhttp3.ws.WebSocket socket, okhttp3.Response response) {
            }

            @Override
            public void onFailure(java.io.IOException error, okhttp3.Response response) {
            }

            @Override
            public void onMessage(okhttp3.ResponseBody message) {
                message.close();
            }

            @Override
            public void onPong(okio.Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) { // the server side answers the close frame by itself
                closing.add(code);
            }
        }));
        JSONObject status = new JSONObject();
        // The probe returns true and stores the handshake status, 101 Switching Protocols, in
        // status.
        assertTrue(SelfTest.WS.test(new JSONObject().put("host", "ws://127.0.0.1:" + ws.getPort() + "/ws"), status));
        assertEquals(101, status.getInt("code"));
        // Code 1000 is the WebSocket normal-close code. Receiving it within 5 s shows the probe
        // closed the socket it opened.
        assertEquals(Integer.valueOf(1000), closing.poll(5, TimeUnit.SECONDS));
        ws.shutdown();
    }

    @Test
    public void aFailedLoginCheckShowsTheFailureAndOpensTheSelfTestWhenTheConfigSaysSo() throws Exception {
        Field running = NetworkChecker.class.getDeclaredField("netCheckRunning"); // set by a check another test ran
        running.setAccessible(true);
        running.set(null, false);
        String port = server.url().substring(server.url().lastIndexOf(':') + 1);
        // networkCheck is itself a JSON string, escaped inside the config, holding one TCP probe
        // to this server's port. netCheck true lets a failed login open the self-test.
        server.setConfig("{\"netCheck\":true,\"networkCheck\":\"{\\\"TCP\\\":[\\\"127.0.0.1:" + port + "\\\"]}\"}");
        // The config is loaded from the server, and the wait below holds until networkCheck is
        // cached with the port.
        ConfigManager.initActivity(game);
        TestWait.until(() -> CacheManager.getString("networkCheck").contains(port));
        AppActivity.initSDK();
        TestWait.until(() -> ShadowAppActivity.last("dalvaDexCallBack 0 0") != null);
        // Starting and stopping a second server gives a URL where nothing listens, so login fails
        // to connect.
        DHServerStandIn down = DHServerStandIn.start(0);
        down.stop();
        CacheManager.putByNotSaveToSP("loginHost", down.url()); // the login host can't be reached
        AppActivity.login();
        // The failed login opens the self-test with the configured TCP probe. It also reports a
        // ConnectException to the game and shows a toast.
        SelfTestDialog page = shown(SelfTestDialog.class);
        assertEquals(game.getString(R.string.dh_network_self_test_message, "TCP"), text(page, R.id.dh_selftest_message));
        assertTrue(ShadowAppActivity.last("dalvaDexCallBack 1 1").contains("ConnectException"));
        assertTrue(ShadowToast.shownToastCount() > 0);
    }
}
