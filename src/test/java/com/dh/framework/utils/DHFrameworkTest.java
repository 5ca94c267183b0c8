/*
 * Checks framework utilities against the server. It covers a request sent through the spare-host
 * map, the recorded request duration, an error answer that is retried and ends in a toast, the
 * meta-data reader's defaults, and DHUIHelper's toast and stored language. tearDown clears the
 * cached host keys and the static spare-host map, so no mapping carries into another test.
 */
package com.dh.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.TestWait;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.constant.DHConst;
import com.dh.framework.manager.CacheManager;
import com.dh.log.DHLogReport;
import com.dh.standin.DHServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class DHFrameworkTest {

    private DHServerStandIn server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = DHServerStandIn.start(0);
        server.pointAppHere();
    }

    @After
    public void tearDown() {
        server.stop();
        for (String key : new String[]{"loginHost", "security", "logHost", "vip", "dynamicConfig", "realName",
                "sparehosts"}) {
            CacheManager.put(key, null);
        }
        // mSpareHosts is static, so it would otherwise keep this test's mapping for later tests in
        // the same JVM.
        DHNetUtils.mSpareHosts = null;
    }

    /** Keeps what the request answered: the body, or "fail <errorNo>". */
    static class Result extends DHHttpCallBack<String> {
        /**
         * Volatile, so the polling loop in TestWait sees an answer written from any thread.
         */
        volatile String answer;

        Result() {
        }

        /**
         * This form, which takes the app, is used for the failing request after which the
         * no-connection toast is checked.
         */
        Result(Application app) {
            super(app, false, true);
        }

        @Override
        public void onSuccess(String body) {
            answer = body;
        }

        @Override
        public void onFailure(Throwable error, int errorNo, String errorMsg) {
            answer = "fail " + errorNo;
        }
    }

    @Test
    public void requestsGoToTheSpareHostRecordTheirDurationAndRetryOnErrorAnswers() {
        // Nulling the map before caching "sparehosts" makes the next request read the cached
        // mapping rather than an older one.
        DHNetUtils.mSpareHosts = null;
        CacheManager.putByNotSaveToSP("sparehosts", "{\"127.0.0.2\":\"127.0.0.1\"}");
        ConcurrentHashMap<String, String> json = new ConcurrentHashMap<>();
        json.put("validate", "yd-c1-1");
        Result checked = new Result();
        DHHttpUtils.postJson(app, server.url().replace("127.0.0.1", "127.0.0.2") + "/api/YDun/Validate", json, checked);
        TestWait.until(() -> checked.answer != null);
        assertTrue(checked.answer, checked.answer.contains("10000"));
        // DHLogReport reads DHPlatform's duration map
        assertTrue(DHLogReport.getRequestDuration().containsKey(server.url() + "/api/YDun/Validate"));

        Result missing = new Result(app);
        // A 404 ends in "fail 404" only after two requests reach /missing, the first try and one
        // retry.
        DHHttpUtils.get(app, server.url() + "/missing", new ConcurrentHashMap<>(), missing, 3, 1);
        TestWait.until(() -> missing.answer != null);
        assertEquals("fail 404", missing.answer);
        assertEquals(2, server.received("/missing").size());
        Toast toast = ShadowToast.getLatestToast();
        String shown = ((TextView) ((RelativeLayout) toast.getView()).getChildAt(0)).getText().toString();
        assertEquals(app.getString(DHResourceUtils.getStringId("dh_err_no_connection", app)), shown);
        assertTrue(shown.length() > 0);
    }

    @Test
    public void metaDataIsReadAndAMissingKeyGivesTheDefault() {
        // The values come from the manifest's meta-data; a missing key gives "" for a string and
        // -1 for an int.
        assertEquals("mi", DHMetaDataUtils.getString(app, "dh_channelName"));
        assertEquals(1001, DHMetaDataUtils.getInt(app, "dh_appId"));
        assertEquals("", DHMetaDataUtils.getString(app, "dh_no_such_key"));
        assertEquals(-1, DHMetaDataUtils.getInt(app, "dh_no_such_key"));
    }

    @Test
    public void uiHelperShowsItsToastAndStoresAndAppliesTheLanguage() {
        DHUIHelper.ShowToast(app, "hello");
        TestWait.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("hello", ((TextView) ((RelativeLayout) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText());

        // dh_mode is 1 in the manifest: the SDK language stored is always zh-cn
        DHUIHelper.setSDKLanguage(app, DHConst.Language.DEFAULT);
        assertEquals("zh-cn", DHSPUtils.getInstance(app).getString("dh_language", null));
        DHUIHelper.setLanguage(app);
        assertEquals(new Locale("zh", "CN"), app.getResources().getConfiguration().locale);

        // "default" follows a system locale that has no country
        Locale system = Locale.getDefault();
        // Locale.setDefault changes the whole JVM, so finally puts the old default back for the
        // other tests.
        Locale.setDefault(new Locale("en"));
        try {
            DHSPUtils.getInstance(app).setString("dh_language", DHConst.Language.DEFAULT.getName());
            DHUIHelper.setLanguage(app);
            assertEquals(new Locale("en"), app.getResources().getConfiguration().locale);
        } finally {
            Locale.setDefault(system);
        }
    }
}
