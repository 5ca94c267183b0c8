/*
 * Drives the log pipeline end to end under Robolectric against a local server. Each test points
 * the app at that server and writes records through DHLogger. It then waits on drain until the log
 * thread has run what was posted, and reads back the JSON arrays the server received under a path
 * prefix. Failed uploads are checked through the SharedPreferences backup kept for each tag. setUp
 * has to point the app at the server before initLog runs, because the tests show the log URL is
 * taken when initLog is called. tearDown clears every cached host and config key a test may set,
 * plus the static spare-host map, so no test sees another's hosts.
 */
package com.dh.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dh.TestWait;
import com.dh.framework.app.DHApplication;
import com.dh.framework.manager.CacheManager;
import com.dh.log.base.util.DHLogJson;
import com.dh.log.error.DHErrorBaseInfo;
import com.dh.log.error.DHErrorHandler;
import com.dh.standin.DHServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DHLogPipelineTest {

    private DHServerStandIn server;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own server; its url() is read later to build hosts and to swap the
        // address for one where no server listens.
        server = DHServerStandIn.start(0);
        server.pointAppHere();
        DHApplication.initLog(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // These are the cache keys that setUp or the tests themselves fill, so each is reset to
        // null without touching SharedPreferences.
        for (String key : new String[]{"loginHost", "security", "logHost", "vip", "dynamicConfig", "realName",
                "ping_ip_list", "sparehosts"}) {
            CacheManager.putByNotSaveToSP(key, null);
        }
        // The spare-host map is held statically once parsed, so it is dropped here. Otherwise a
        // later "sparehosts" value would not be read; the chain test resets it for the same
        // reason.
        DHLogReport.mSpareHosts = null;
    }

    /** Waits until the log thread has run everything posted before. */
    private static void drain() throws InterruptedException {
        // The latch task is posted behind everything already queued, so its countdown means those
        // earlier tasks have run. The bounded await makes a stuck log thread fail the test instead
        // of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        DHExecutorManager.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Every record received on the path prefix, in order. */
    private List<JSONObject> records(String prefix) throws Exception {
        // Each body the server got is one upload, holding a JSON array of records. Flattening
        // keeps arrival order, so index 0 is the first record uploaded under the prefix.
        List<JSONObject> out = new ArrayList<>();
        for (String body : server.received(prefix)) {
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        }
        return out;
    }

    private SharedPreferences backup(String tag) {
        return app.getSharedPreferences("dh_log_backup_" + tag, Context.MODE_PRIVATE);
    }

    @Test
    public void errorRecordIsUploadedAndAFailedOneIsResentAfterTheNextSuccess() throws Exception {
        DHLogger.d("100100::SDK_CLIENT_LAUNCH", "401", DHLogJson.Json().log("1.0").toJson());
        drain();
        // The launch record is the only upload so far, so it is the first record under
        // "/log/error/".
        JSONObject launch = records("/log/error/").get(0);
        assertEquals("100100::SDK_CLIENT_LAUNCH", launch.getString("event_id"));
        assertEquals("1.0", launch.getString("log"));
        assertEquals("android", launch.getString("dev_os"));
        // product_id and from_ch come from the app's configuration as the server serves it, not
        // from the logged content.
        assertEquals("1001", launch.getString("product_id"));
        assertEquals("mi", launch.getString("from_ch"));
        assertEquals(DHLogInit.getSessionId(), launch.getString("session_id"));
        // A successful upload leaves nothing in the "401" backup.
        assertTrue(backup("401").getAll().isEmpty());

        // a log server nobody answers on: the record stays in the backup
        CacheManager.putByNotSaveToSP("logHost", server.url().replace("127.0.0.1", "127.0.0.2"));
        // initLog is called again so the unreachable logHost just cached takes effect.
        DHApplication.initLog(app);
        DHLogger.e("000000::FIRST", "401", DHLogJson.Json().log("a").toJson());
        drain();
        // The failed "FIRST" record is kept as exactly one backup entry.
        assertEquals(1, backup("401").getAll().size());

        // next start: the next successful upload sends it too
        server.pointAppHere();
        // Re-initialising with the working host gives the next upload a reachable URL, and that
        // success sends the backed-up record along.
        DHApplication.initLog(app);
        DHLogger.d("000000::SECOND", "401", DHLogJson.Json().log("b").toJson());
        drain();
        List<String> events = new ArrayList<>();
        for (JSONObject record : records("/log/error/")) events.add(record.getString("event_id"));
        // The received event ids are the failure message, so a missing FIRST or SECOND shows what
        // did arrive.
        assertTrue(events.toString(), events.contains("000000::FIRST") && events.contains("000000::SECOND"));
        // After the resend succeeds the backup is empty again.
        assertTrue(backup("401").getAll().isEmpty());
    }

    @Test
    public void gameRecordsCarryTheAccountCountPaysAndStartThePingLoop() throws Exception {
        // time_interval "0" and a single loopback target make the ping loop probe right away.
        CacheManager.putByNotSaveToSP("ping_ip_list", "{\"time_interval\":\"0\",\"iplist\":[{\"ip\":\"127.0.0.1\",\"alias\":\"lo\"}]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The log is initialised with an Activity as context here, which the game records and the
        // ping loop run with.
        DHApplication.initLog(activity);
        // The login record carries the account fields that later game records are expected to
        // repeat.
        DHLogger.log("login", "101", "{\"account_id\":\"ac7\",\"account_name\":\"n7\",\"account_type\":\"1\"}");
        DHLogger.log("appstart", "101", DHLogJson.Json().data("start_type", "1").toJson());
        DHLogger.log("pay", "101", "{\"amount\":\"600\"}");
        DHLogger.log("pay", "101", "{\"amount\":\"100\"}");
        DHLogger.log("appstart", "101", "not json");
        drain();
        drain(); // the "401" record the bad content gives is posted from the log thread
        List<JSONObject> game = new ArrayList<>();
        // Ping results are uploaded under "/log/game/ping_ip_list/", which also starts with
        // "/log/game/". Records with a "p_ip" field are therefore left out to keep only the logged
        // ones.
        for (JSONObject record : records("/log/game/")) if (!record.has("p_ip")) game.add(record);
        // Four records are expected: login, appstart and the two pays. The "not json" appstart
        // goes to "401" instead.
        assertEquals(4, game.size());
        // Index 1 is the appstart, logged right after login, and it carries the login's account
        // id.
        JSONObject start = game.get(1);
        assertEquals("appstart", start.getString("log_type"));
        assertEquals("ac7", start.getString("account_id"));
        assertEquals("mi", start.getString("channel_name"));
        assertEquals("android", start.getString("dev_os"));
        // pay_cnt_all counts the pays made so far: "1" after the 600 pay and "2" after the 100
        // pay.
        assertEquals("1", game.get(2).getString("pay_cnt_all"));
        assertEquals("2", game.get(3).getString("pay_cnt_all"));
        assertEquals("ac7", game.get(3).getString("account_id"));
        // content that is not JSON is reported to "401" instead
        boolean reported = false;
        for (JSONObject record : records("/log/error/")) {
            reported |= "000000::SDK_CLIENT_TRACK_POST".equals(record.optString("event_id"))
                    && "not json".equals(record.optString("log"));
        }
        assertTrue(reported);
        // The ping loop runs on its own schedule, not on the log thread, so this polls instead of
        // draining.
        TestWait.until(() -> !server.received("/log/game/ping_ip_list/").isEmpty());
        JSONObject ping = records("/log/game/ping_ip_list/").get(0);
        assertEquals("127.0.0.1", ping.getString("p_ip"));
        assertEquals("comm_delay", ping.getString("log_type"));
    }

    @Test
    public void auditRecordsAreUploadedAndServerRecordsWrittenAndUploaded() throws Exception {
        // Tag "201" goes to the audit path and gets log_type "auditlog".
        DHLogger.log("1", "201", DHLogJson.Json().log("role").data("op_type", "1").toJson());
        // With tag "301", d writes the record to a file, while log (next line) uploads it to
        // "/log/server/".
        DHLogger.d("5", "301", DHLogJson.Json().log("hello file").toJson());
        DHLogger.log("5", "301", DHLogJson.Json().log("hello server").toJson());
        drain();
        JSONObject audit = records("/log/audit/").get(0);
        assertEquals("auditlog", audit.getString("log_type"));
        assertEquals("role", audit.getString("log"));
        JSONObject uploaded = records("/log/server/").get(0);
        // Server records carry their log text Base64-encoded, so it is decoded before comparing.
        assertEquals("hello server", new String(Base64.decode(uploaded.getString("log"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // Only the d call wrote a file, so the "dh_log" folder holds exactly one file, and it
        // contains that text.
        File[] files = new File(app.getFilesDir(), "dh_log").listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("hello file"));
    }

    @Test
    public void reportTriesLimitPlusOneTimesAndFollowsTheSpareHostChain() {
        AtomicInteger failed = new AtomicInteger();
        // No path under "/nolog/" is served. With limit(2) the report tries 2 + 1 = 3 times and
        // then reports failure with the last HTTP code.
        DHLogReport.create().remote(server.url() + "/nolog/x").limit(2).submit("[]", new DHLogReport.Callback() {
            public void onSuccess() {
            }

            public void onFailure(int code, Throwable cause) {
                failed.set(code);
            }
        });
        // The asserts follow submit with no wait, so the tries and the callback are done by the
        // time submit returns.
        assertEquals(404, failed.get());
        assertEquals(3, server.received("/nolog/").size());

        DHLogReport.mSpareHosts = null;
        CacheManager.putByNotSaveToSP("sparehosts", "{\"127.0.0.2\":\"127.0.0.3\",\"127.0.0.3\":\"127.0.0.1\"}");
        AtomicInteger ok = new AtomicInteger();
        DHLogReport.create().remote(server.url().replace("127.0.0.1", "127.0.0.2") + "/log/chain/").limit(3)
                .submit("[{}]", new DHLogReport.Callback() {
                    public void onSuccess() {
                        ok.incrementAndGet();
                    }

                    public void onFailure(int code, Throwable cause) {
                    }
                });
        assertEquals(1, ok.get());
        // The body reaches the spare host unchanged.
        assertEquals("[{}]", server.received("/log/chain/").get(0));
    }

    @Test
    public void anUncaughtExceptionOnTheBuildingThreadIsLoggedTo401() throws Exception {
        // The log is built on this new thread and the exception is then thrown on it. The test
        // shows the registered DHErrorHandler catches the thread's uncaught exception and uploads
        // it.
        Thread thread = new Thread(() -> {
            DHLogInit.builder().context(app).tag("401").baseInfo(DHErrorBaseInfo.class)
                    .url(server.url() + "/log/crash/").register(new DHErrorHandler()).build();
            throw new IllegalStateException("boom");
        });
        thread.start();
        // The join is bounded, so a hang fails at the next step instead of blocking the run.
        thread.join(10000);
        JSONObject crash = records("/log/crash/").get(0);
        assertEquals("000000::SDK_CLIENT_CRASH", crash.getString("event_id"));
        // The crash record's log text holds the exception message.
        assertTrue(crash.getString("log").contains("boom"));
    }

    @Test
    public void aConfigWithoutAUrlKeepsTheGivenUrl() throws Exception {
        // The config "{}" names no URL, so records still go to the URL passed to url().
        DHLogInit.builder().context(app).tag("401").baseInfo(DHErrorBaseInfo.class).url(server.url() + "/log/conf/")
                .config("{}").register(new DHErrorHandler()).build();
        DHLogger.d("000000::CONF", "401", DHLogJson.Json().log("x").toJson());
        drain();
        assertEquals("000000::CONF", records("/log/conf/").get(0).getString("event_id"));
    }

    @Test
    public void withoutALogUrlNothingIsSentOrKept() throws Exception {
        // An empty URL gives the pipeline nowhere to send.
        DHLogInit.builder().context(app).tag("401").baseInfo(DHErrorBaseInfo.class).url("")
                .register(new DHErrorHandler()).build();
        DHLogger.d("000000::NO_URL", "401", DHLogJson.Json().log("x").toJson());
        drain();
        // Nothing reached any path on the server, and the backup stays empty too, so the record is
        // dropped rather than kept for later.
        assertTrue(server.received("/").isEmpty());
        assertTrue(backup("401").getAll().isEmpty());
    }
}
