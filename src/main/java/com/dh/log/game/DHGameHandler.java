/*
 * Turns game-server event JSON into analytics logs, uploads them with a stored backup per log, and
 * runs a once-a-minute network probe loop. log() checks the type, upload address and JSON, then
 * postLog() stamps account, session, timing and pay fields, strips fields by log type via
 * trackFilter(), and hands the result to syncCurrent(). syncCurrent() stores a backup under a key
 * and queues the upload. On success it deletes that backup and resends, through syncHistory(), the
 * older backups that setEntity() loaded. setEntity() must run before log(), because it sets the
 * upload address and reads the ping, DNS and download probe configs. The first accepted log starts
 * startFpsLoop(), whose scheduled task gathers timing results per item and posts them under
 * dynamicUrl subpaths.
 */
package com.dh.log.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.log.DHExecutorManager;
import com.dh.log.DHLogInit;
import com.dh.log.DHLogReport;
import com.dh.log.DHLogger;
import com.dh.log.base.info.DHBaseHandler;
import com.dh.log.base.info.DHInitEntity;
import com.dh.log.base.info.UploadRunnable;
import com.dh.log.base.util.DHDeviceUtils;
import com.dh.log.base.util.DHLogJson;
import com.dh.log.base.util.DHUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原游戏服事件
 */
public final class DHGameHandler extends DHBaseHandler {

    /**
     * 上次上传失败的数据
     */
    private final AtomicReference<Map<String, ?>> cache = new AtomicReference<>();
    /**
     * 账户ID（登录成功后记录）
     */
    private String account_id = "";
    /**
     * Together with account_id, these are overwritten by any log that carries account_id and
     * copied into logs that lack it. Before any such log they are empty strings. The probe reports
     * copy only account_id and account_name.
     */
    private String account_type = "";
    private String account_name = "";
    /**
     * 是否上传到测试地址
     */
    private boolean devTest = false;
    /**
     * 配置下发的上传地址
     */
    private String dynamicUrl = "";
    /**
     * 上次日志的记录时间
     */
    private long start_time = 0;
    /**
     * Set in setEntity() from the entity and replaced by the config "url" when one is present.
     * While it is null or empty, log() drops every log. It is volatile, so a log call on another
     * thread sees the value set there.
     */
    private volatile String url;

    /**
     * compareAndSet in log() flips this once, so the probe loop is scheduled at most once per
     * handler even when log() is called from several threads.
     */
    private final AtomicBoolean start = new AtomicBoolean();
    /**
     * The probe loop is scheduled only when this config has a non-empty iplist. dnsCheck and
     * downloadCheck run only inside that loop, so without a ping list they never run.
     */
    private Ping ping;
    private DNS dnsCheck;
    private Download downloadCheck;

    /**
     * Holds the type tag that identifies this handler.
     */
    public class GameType {
        public static final String GAME_SERVER = "101";
    }

    /**
     * TAG
     *
     * @return TAG
     */
    @Override
    public String tag() {
        // The same value prefixes this handler's debug lines, e.g. "101 submit: ...".
        return GameType.GAME_SERVER;
    }

    /**
     * 统一处理日志的方法
     */
    private void postLog(String log_type, JSONObject logJson) {
        // Base64.DEFAULT inserts line breaks and ends with a newline, so these are removed to keep
        // the value on one line. For example, "abc" encodes to "YWJj\n" and is sent as "YWJj". The
        // bytes come from the platform default charset.
        if (logJson.has("role_name")) {
            try {
                String roleName = logJson.getString("role_name");
                logJson.put("role_name", new String(Base64.encode(roleName.getBytes(), Base64.DEFAULT), "UTF-8").replace("\n", ""));
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        // A log carrying account_id replaces the remembered account. A missing account_name or
        // account_type becomes an empty string, so no old name or type stays with the new id.
        if (logJson.has("account_id")) {   //登录记录用户的账号信息
            try {
                account_id = logJson.getString("account_id");
                account_name = logJson.optString("account_name");
                account_type = logJson.optString("account_type");
            } catch (JSONException ignore) {
            }
        } else {    //其他用户赋予已有账号信息
            // Logs without account_id get the last remembered account. Before any such log, all
            // three fields are sent as empty strings.
            try {
                logJson.put("account_id", account_id);
                logJson.put("account_name", account_name);
                logJson.put("account_type", account_type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // All stamps share one try, so a failure in one put skips the stamps after it.
        try {
            logJson.put("client_time", DHDeviceUtils.getCurrentDate());
            logJson.put("log_type", log_type);
            logJson.put("timestamp", DHDeviceUtils.getCurrentTime());
            logJson.put("session_id", DHLogInit.getSessionId());
            logJson.put("record_id", DHDeviceUtils.getStringRandom(64));
            logJson.put("is_simulator", DHDeviceUtils.getIsSimulator());
            // The duration map is stored as a JSON string, not as a nested object.
            logJson.put("request_duration", new JSONObject(DHLogReport.getRequestDuration()).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        //充值统计
        if ("pay".equals(log_type)) {
            // The entity context must be an Activity or this cast throws. commit() writes
            // synchronously, so the new total is saved before the log is queued. For example, a
            // stored 4 becomes 5, and "5" is sent as pay_cnt_all.
            SharedPreferences sp = ((Activity) entity.getContext()).getSharedPreferences("dh_sdk_setting", Context.MODE_PRIVATE);
            long cnt = sp.getLong("pay_cnt_all", 0) + 1;
            sp.edit().putLong("pay_cnt_all", cnt).commit();
            //设置累计充值次数
            try {
                logJson.put("pay_cnt_all", String.valueOf(cnt));
                logJson.put("currency_unit", "100");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //距上次日志的时间间隔
        String time_delta;
        // start_time is shared by every log type. The first log after creation gets "0", and each
        // later one gets the milliseconds since the previous log, of any type. For example, logs
        // at 10000 and 12500 ms give "2500".
        if (start_time == 0) {
            time_delta = "0";
            start_time = System.currentTimeMillis();
        } else {
            long cur_time = System.currentTimeMillis();
            time_delta = String.valueOf(cur_time - start_time);
            start_time = cur_time;
        }
        try {
            logJson.put("time_delta", time_delta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //按日志类型过滤字段
        trackFilter(log_type, logJson);
        String uploadUrl = url;
        // With dev_test on, every log goes to dynamicUrl + "dev_test/" and url is ignored. If the
        // config had no "url", the target becomes plain "dev_test/".
        if (devTest) {
            uploadUrl = dynamicUrl + "dev_test/";
        }
        // The key identifies this log's backup entry, which is deleted on upload success. The body
        // is sent as a one-element JSON array.
        final String key = getKey(logJson);
        syncCurrent(uploadUrl, key, log_type, "[" + logJson.toString() + "]");
    }

    /**
     * Removes device, account and ad fields according to the log type. A null JSON, an empty type
     * or a type not listed leaves the log unchanged, so "pay" logs keep every field. Removing a
     * key that is absent does nothing.
     */
    private void trackFilter(String log_type, JSONObject logJson) {
        if (!TextUtils.isEmpty(log_type) && logJson != null) {
            switch (log_type) {
                // guidestep, gmoney, mall, map_pvp and map_pve remove the same 22 fields, covering
                // device details, location, account name and type, package, channel and ad data.
                case "guidestep":
                    logJson.remove("dev_osver");
                    logJson.remove("dev_res");
                    logJson.remove("network_type");
                    logJson.remove("dev_brand");
                    logJson.remove("dev_model");
                    logJson.remove("dev_imei");
                    logJson.remove("dev_mac");
                    logJson.remove("dev_language");
                    logJson.remove("android_id");
                    logJson.remove("dev_lon");
                    logJson.remove("dev_lat");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("pkg_name");
                    logJson.remove("channel_name");
                    logJson.remove("app_ver");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                // create_char, login, logout and pay_client remove only the six custom-OS,
                // third-party-account, ad_id and user_ip fields. They keep the device and account
                // details.
                case "create_char":
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "gmoney":
                    logJson.remove("dev_osver");
                    logJson.remove("dev_res");
                    logJson.remove("network_type");
                    logJson.remove("dev_brand");
                    logJson.remove("dev_model");
                    logJson.remove("dev_imei");
                    logJson.remove("dev_mac");
                    logJson.remove("dev_language");
                    logJson.remove("android_id");
                    logJson.remove("dev_lon");
                    logJson.remove("dev_lat");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("pkg_name");
                    logJson.remove("channel_name");
                    logJson.remove("app_ver");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "login":
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "logout":
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "mall":
                    logJson.remove("dev_osver");
                    logJson.remove("dev_res");
                    logJson.remove("network_type");
                    logJson.remove("dev_brand");
                    logJson.remove("dev_model");
                    logJson.remove("dev_imei");
                    logJson.remove("dev_mac");
                    logJson.remove("dev_language");
                    logJson.remove("android_id");
                    logJson.remove("dev_lon");
                    logJson.remove("dev_lat");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("pkg_name");
                    logJson.remove("channel_name");
                    logJson.remove("app_ver");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "map_pvp":
                    logJson.remove("dev_osver");
                    logJson.remove("dev_res");
                    logJson.remove("network_type");
                    logJson.remove("dev_brand");
                    logJson.remove("dev_model");
                    logJson.remove("dev_imei");
                    logJson.remove("dev_mac");
                    logJson.remove("dev_language");
                    logJson.remove("android_id");
                    logJson.remove("dev_lon");
                    logJson.remove("dev_lat");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("pkg_name");
                    logJson.remove("channel_name");
                    logJson.remove("app_ver");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "map_pve":
                    logJson.remove("dev_osver");
                    logJson.remove("dev_res");
                    logJson.remove("network_type");
                    logJson.remove("dev_brand");
                    logJson.remove("dev_model");
                    logJson.remove("dev_imei");
                    logJson.remove("dev_mac");
                    logJson.remove("dev_language");
                    logJson.remove("android_id");
                    logJson.remove("dev_lon");
                    logJson.remove("dev_lat");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("pkg_name");
                    logJson.remove("channel_name");
                    logJson.remove("app_ver");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                case "pay_client":
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("user_ip");
                    break;
                // ups_fps removes the same fields as ups_delay, plus dev_lon and dev_lat.
                case "ups_fps":
                    logJson.remove("android_id");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("dev_mac");
                    logJson.remove("ad_channel");
                    logJson.remove("ad_subchannel");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("dev_lon");
                    logJson.remove("dev_lat");
                    logJson.remove("ad_id");
                    logJson.remove("ad_type");
                    logJson.remove("channel_name");
                    logJson.remove("user_ip");
                    break;
                case "ups_delay":
                    logJson.remove("android_id");
                    logJson.remove("account_name");
                    logJson.remove("account_type");
                    logJson.remove("dev_mac");
                    logJson.remove("ad_channel");
                    logJson.remove("ad_subchannel");
                    logJson.remove("dev_os_custom");
                    logJson.remove("dev_osver_custom");
                    logJson.remove("third_account_id");
                    logJson.remove("third_account_name");
                    logJson.remove("ad_id");
                    logJson.remove("ad_type");
                    logJson.remove("channel_name");
                    logJson.remove("user_ip");
                    break;
            }
        }
    }


    /**
     * 补发旧文件
     */
    public void syncHistory(String url) {
        // getAndSet(null) hands the loaded backups to exactly one caller. Concurrent or later
        // successes find null and return. cache is filled only in setEntity(), so after one replay
        // nothing more is resent until setEntity() runs again.
        final Map<String, ?> backup = cache.getAndSet(null);
        if (backup == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : backup.entrySet()) {
            final String key = entry.getKey();
            Object value = entry.getValue();
            // Entries whose value is not a String are not resent.
            if (value instanceof String) {
                DHLogger.d(tag() + " submit: " + key);
                final String content = (String) value;
                // Each old entry is posted to the address of the log that just succeeded, not the
                // address it was first meant for. A failure here is only logged, and the entry is
                // not put back into cache for another try.
                DHLogInit.getInstance().addUploadRunnable(new UploadRunnable(url, content, new DHLogReport.Callback() {

                    @Override
                    public void onSuccess() {
                        delBackup(key);
                        DHLogger.d(tag() + " delete: " + key);
                    }

                    @Override
                    public void onFailure(int code, Throwable e) {
                        DHLogger.e(tag() + " failed: " + key + ", " + code);
                    }

                }));
            }
        }
    }

    /**
     * 处理当前事件的方法
     */
    public void syncCurrent(final String url, final String key, final String log_type, String content) {
        DHLogger.d(tag() + " submit: " + key + ", " + log_type);
        // The content is stored under key before the upload is queued. Only the success callback
        // deletes it, so a failed upload leaves it stored.
        setBackup(key, content);

        //当前数据发送成功后再补发旧文件
        DHLogInit.getInstance().addUploadRunnable(new UploadRunnable(url, content, new DHLogReport.Callback() {

            @Override
            public void onSuccess() {
                delBackup(key);
                DHLogger.d(tag() + " delete: " + key + ", " + log_type);
                // Old backups are resent only after a current upload succeeds, using the same
                // address.
                syncHistory(url);
            }

            @Override
            public void onFailure(int code, Throwable e) {
                // The backup stays in place. The failure is logged with the key, type and response
                // code.
                DHLogger.e(tag() + " failed: " + key + ", " + log_type + ", " + code);
                DHLogger.e("000000::SDK_CLIENT_TRACK_POST", "401", DHLogJson.Json().log(key + ", " + log_type + ", " + code).toJson());
            }
        }));
    }

    /**
     * 上报一条日志
     *
     * @param log_type  日志类型
     * @param jsonValue 日志内容（JSON）
     */
    @Override
    public void log(String log_type, String jsonValue) {
        //帧率、延迟日志不在此处上报
        if ("ups_delay".equals(log_type) || "ups_fps".equals(log_type)) {
            // Frame-rate and delay types return before any parsing or upload, so this path never
            // posts them.
            return;
        }

        if (TextUtils.isEmpty(url)) {
            DHLogger.e(tag() + " address is empty");    //没有上传地址，地址为空，不上传数据
            return;
        }

        // A null result means the string could not be used as a JSON object. That case is handled
        // after the OAID step.
        JSONObject logJson = getData(jsonValue);
        if (logJson != null && logJson.has("dev_oaid")) {
            try {
                String dev_oaid = (String) logJson.get("dev_oaid");
                String localOAID = CacheManager.getString("dev_oaid");
                // An empty incoming dev_oaid is filled from the cached value and also written into
                // the base object. A non-empty incoming value is kept as it is.
                if(TextUtils.isEmpty(dev_oaid) && !TextUtils.isEmpty(localOAID)){
                    logJson.put("dev_oaid", localOAID);
                    base.put("dev_oaid", localOAID);

                    Log.d("DHUnion#OAID", "替换oaid成功：" + localOAID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (logJson == null) {
            // The raw input is logged under this tag, and the event is dropped without starting
            // the probe loop.
            DHLogger.d("000000::SDK_CLIENT_TRACK_POST", "401", DHLogJson.Json().log(jsonValue).toJson());
            return;
        }

        //启动FPS定时任务
        if (start.compareAndSet(false, true)) {
            startFpsLoop();
        }

        //公用日志逻辑
        postLog(log_type, logJson);
    }

    @Override
    public void log(String log_type, String jsonValue, char flag) {
    }

    /**
     * Mapped from the "download_check" config. time_interval is the number of loop ticks (minutes)
     * between rounds, and count is the number of rounds left. download() uses both.
     */
    @SuppressWarnings("unused")
    public class Download {
        public int time_interval = 0;
        public int count = 0;
        public List<DownloadItem> download_list;
    }

    /**
     * time gathers one result per round, joined by dashes, such as "820-0-640", where 0 marks a
     * failed round.
     */
    public class DownloadItem {
        public String url;
        public String time;
    }

    /**
     * Mapped from the "dns_check" config, with the same interval and round-count rules as
     * Download.
     */
    @SuppressWarnings("unused")
    public class DNS {
        public int time_interval = 0;
        public int count = 0;
        public List<DNSItem> dns_list;
    }

    /**
     * value gathers the resolved address list of each round and time gathers the lookup
     * milliseconds, both dash-joined, such as "[a, b]-[a]" and "35-12".
     */
    public class DNSItem {
        public String host;
        public String value;
        public String time;
    }

    /**
     * Mapped from the "ping_ip_list" config. time_interval is a string that is parsed on every
     * tick, so a non-numeric value makes the scheduled task throw.
     */
    @SuppressWarnings("unused")
    public class Ping {
        public String time_interval = "0";
        public List<PingItem> iplist;
    }

    /**
     * pingValue gathers the average round-trip time of each ping run, dash-joined. It is cleared
     * after each report that included a value.
     */
    public class PingItem {
        public String alias;
        public String ip;
        public String pingValue;
    }


    @Override
    public void setEntity(DHInitEntity entity) {
        // super.setEntity() must come first so that entity and getLocalBackup() are available. The
        // stored backups are loaded into cache here, and later only syncHistory() consumes them.
        super.setEntity(entity);
        cache.set(getLocalBackup().getAll());
        url = entity.getUrl();
        final String config = entity.getConfig();
        DHLogger.d("DHGameHandler  config " + config);
        // One catch covers all config parsing, so a bad field stops the parsing of later fields
        // while the fields already set stay in effect.
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject obj = new JSONObject(config);
                // dynamicUrl becomes the base for the probe and dev_test paths and also replaces
                // url directly. Without "url" it stays empty, and probe posts go to bare paths
                // such as "ping_ip_list/".
                if (obj.has("url")) {
                    dynamicUrl = obj.getString("url");
                    url = dynamicUrl;
                }
                if (obj.has("ping_ip_list")) {
                    final String list = obj.getString("ping_ip_list");
                    if (!TextUtils.isEmpty(list)) {
                        ping = DHJsonUtils.fromJson(list, Ping.class);
                    }
                }
                if (obj.has("dns_check")) {
                    final String list = obj.getString("dns_check");
                    if (!TextUtils.isEmpty(list)) {
                        dnsCheck = DHJsonUtils.fromJson(list, DNS.class);
                    }
                }
                if (obj.has("download_check")) {
                    final String list = obj.getString("download_check");
                    if (!TextUtils.isEmpty(list)) {
                        downloadCheck = DHJsonUtils.fromJson(list, Download.class);
                    }
                }
                // getString turns a JSON boolean true into "true", so either form turns test mode
                // on. Nothing here ever turns it back off. A dev_test value that is not an object
                // throws and is caught below.
                if (obj.has("dev_test")) {
                    JSONObject devTestConfig = obj.getJSONObject("dev_test");
                    if (devTestConfig.has("status")) {
                        if ("true".equals(devTestConfig.getString("status"))) {
                            devTest = true;
                        }
                    }
                }
            } catch (Throwable e) {
                DHLogger.e(e.toString());
            }
        }
    }

    /**
     * Ticks since the last download round, the last DNS round and the last ping report. Each
     * advances once per loop tick.
     */
    int downloadConut = 0;
    int dnsCount = 0;
    int count = 0;

    /**
     * Each tick increments downloadConut. A round runs when it equals time_interval. For example,
     * interval 5 and count 3 give rounds at ticks 5, 10 and 15, with the report sent after the
     * third. An interval of 0 or less never matches, because the counter starts at 1. If count,
     * the list or its size fails the check on the matching tick, the counter is not reset, runs
     * past the interval and never matches again.
     */
    private void download() {
        if (downloadCheck != null) {
            downloadConut++;
            if (downloadCheck.time_interval == downloadConut) {
                if (downloadCheck.count > 0
                        && downloadCheck.download_list != null
                        && downloadCheck.download_list.size() > 0) {
                    for (DownloadItem item : downloadCheck.download_list) {
                        try {
                            URL urlDown = new URL(item.url);
                            BufferedInputStream bufferedInputStream = null;
                            BufferedOutputStream bufferedOutputStream = null;
                            DHLogger.d("startFpsLoop download start " + item.url);
                            try {
                                long startDown = System.currentTimeMillis();
                                HttpURLConnection connection;
                                HttpsURLConnection connectionHttps;
                                InputStream inputStream;
                                // The https and http branches set the same GET request and
                                // headers. Only the connection type differs.
                                if (item.url.startsWith("https")) {
                                    connectionHttps = (HttpsURLConnection) urlDown.openConnection();
                                    connectionHttps.setRequestMethod("GET");//以GET方式请求
                                    connectionHttps.setRequestProperty("Content-Type", "application/octet-stream");
                                    connectionHttps.setDoInput(true);
                                    connectionHttps.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                                    inputStream = connectionHttps.getInputStream();
                                } else {
                                    connection = (HttpURLConnection) urlDown.openConnection();
                                    connection.setRequestMethod("GET");//以GET方式请求
                                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                                    connection.setDoInput(true);
                                    connection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                                    inputStream = connection.getInputStream();
                                }
                                bufferedInputStream = new BufferedInputStream(inputStream);
                                // Every item writes to the same test.rar in the entity's file
                                // directory, replacing the previous download.
                                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(entity.getFileDirectory() + "/" + "test.rar"));

                                byte[] data = new byte[1024];
                                int len;
                                while ((len = bufferedInputStream.read(data)) != -1) {
                                    bufferedOutputStream.write(data, 0, len);
                                }
                                // The measured time covers connecting and reading the whole body.
                                long downloadEndTime = System.currentTimeMillis();
                                if (TextUtils.isEmpty(item.time)) {
                                    item.time = String.valueOf(downloadEndTime - startDown);
                                } else {
                                    item.time += ("-" + String.valueOf(downloadEndTime - startDown));
                                }
                                DHLogger.d("download time " + item.time);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (TextUtils.isEmpty(item.time)) {
                                    item.time = "0";
                                } else {
                                    item.time += ("-" + "0");
                                }
                            } finally {
                                try {
                                    if (bufferedInputStream != null) {
                                        bufferedInputStream.close();
                                    }
                                    if (bufferedOutputStream != null) {
                                        bufferedOutputStream.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            if (TextUtils.isEmpty(item.time)) {
                                item.time = "0";
                            } else {
                                item.time += ("-" + "0");
                            }
                        }
                    }
                    // count drops by one per completed round, and the interval counter restarts.
                    downloadCheck.count--;
                    downloadConut = 0;
                    // The report is built once, when the last round completes. After that, count
                    // is 0 and the count > 0 check blocks further rounds.
                    if (downloadCheck.count == 0) {
                        String baseJson = entity.getBaseJson();
                        JSONArray array = new JSONArray();
                        for (DownloadItem item : downloadCheck.download_list) {
                            JSONObject jsonData = null;
                            try {
                                jsonData = new JSONObject(baseJson);
                                jsonData.put("log_type", "comm_delay");
                                jsonData.put("account_id", account_id);
                                jsonData.put("account_name", account_name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                DHLogger.d("download host " + item.url + " " + item.time);
                                jsonData.put("url", item.url);
                                if (TextUtils.isEmpty(item.time)) {
                                    // The dashed zeros are sent in place of an empty time.
                                    jsonData.put("download_delay", "0-0-0-0-0");
                                } else {
                                    jsonData.put("download_delay", item.time);
                                }
                                array.put(jsonData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The local log copy holds only the url and timing, without the base
                        // fields.
                        JSONArray fpsArray = new JSONArray();//本地日志用的精简数组
                        for (DownloadItem item : downloadCheck.download_list) {
                            try {
                                JSONObject fpsItem = new JSONObject();
                                fpsItem.put("url", item.url);
                                if (TextUtils.isEmpty(item.time)) {
                                    fpsItem.put("download_delay", "0-0-0-0-0");
                                } else {
                                    fpsItem.put("download_delay", item.time);
                                }
                                fpsArray.put(fpsItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        DHLogger.d("000000::SDK_CLIENT_UPS_DOWNLOAD", "401", DHLogJson.Json().log(fpsArray.toString()).toJson());
                        final String data = array.toString();
                        // The report goes to dynamicUrl + "download_check/". Both callbacks only
                        // log, and the results are not resent.
                        DHLogReport.create().remote(dynamicUrl + "download_check/").limit(3).submit(data, new DHLogReport.Callback() {
                            @Override
                            public void onSuccess() {
                                DHLogger.d("DHGameHandler post success " + dynamicUrl + "download_check/ " + data);
                            }

                            @Override
                            public void onFailure(int code, Throwable t) {
                                DHLogger.d("DHGameHandler post fail " + dynamicUrl + "download_check/ " + data);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Uses the same schedule as download(): a round when dnsCount equals time_interval, rounds
     * limited by count, and a single report once count reaches 0.
     */
    private void dnsHost() {
        if (dnsCheck != null) {
            dnsCount++;
            if (dnsCheck.time_interval == dnsCount) {
                if (dnsCheck.count > 0
                        && dnsCheck.dns_list != null
                        && dnsCheck.dns_list.size() > 0) {
                    for (DNSItem item : dnsCheck.dns_list) {
                        long startDns = System.currentTimeMillis();
                        // The lookup is timed around DHUtils.hostDns. If it returns null,
                        // Arrays.toString records "null" for that round.
                        String[] strings = DHUtils.hostDns(item.host);
                        long endDns = System.currentTimeMillis();
                        if (TextUtils.isEmpty(item.value)) {
                            item.value = Arrays.toString(strings);
                        } else {
                            item.value += ("-" + Arrays.toString(strings));
                        }
                        if (TextUtils.isEmpty(item.time)) {
                            item.time = String.valueOf(endDns - startDns);
                        } else {
                            item.time += ("-" + String.valueOf(endDns - startDns));
                        }
                        DHLogger.d("startFpsLoop host " + item.value);
                    }
                    dnsCheck.count--;
                    dnsCount = 0;
                    if (dnsCheck.count == 0) {
                        String baseJson = entity.getBaseJson();
                        JSONArray array = new JSONArray();
                        for (DNSItem item : dnsCheck.dns_list) {
                            JSONObject jsonData = null;
                            try {
                                jsonData = new JSONObject(baseJson);
                                jsonData.put("log_type", "comm_delay");
                                jsonData.put("account_id", account_id);
                                jsonData.put("account_name", account_name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                DHLogger.d("dns host " + item.host + " " + item.value);
                                jsonData.put("host", item.host);
                                jsonData.put("host_ip", item.value);
                                // Each item sends its host, its dash-joined address lists and its
                                // dash-joined lookup times.
                                jsonData.put("nslookup_delay", item.time);
                                array.put(jsonData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        JSONArray fpsArray = new JSONArray();//本地日志用的精简数组
                        for (DNSItem item : dnsCheck.dns_list) {
                            try {
                                JSONObject fpsItem = new JSONObject();
                                fpsItem.put("host", item.host);
                                fpsItem.put("host_ip", item.value);
                                fpsItem.put("nslookup_delay", item.time);
                                fpsArray.put(fpsItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        DHLogger.d("000000::SDK_CLIENT_UPS_DNS", "401", DHLogJson.Json().log(fpsArray.toString()).toJson());
                        final String data = array.toString();
                        // Posted to dynamicUrl + "dns_check/". A failure is only logged.
                        DHLogReport.create().remote(dynamicUrl + "dns_check/").limit(3).submit(data, new DHLogReport.Callback() {
                            @Override
                            public void onSuccess() {
                                DHLogger.d("DHGameHandler post success " + dynamicUrl + "dns_check/ " + data);
                            }

                            @Override
                            public void onFailure(int code, Throwable t) {
                                DHLogger.d("DHGameHandler post fail " + dynamicUrl + "dns_check/ " + data);
                            }
                        });
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void startFpsLoop() {
        // baseJson is read once here, so probe reports carry the base fields as they were when the
        // loop started. account_id and account_name are read on each tick.
        if (ping != null && ping.iplist != null && ping.iplist.size() != 0) {
            String baseJson = entity.getBaseJson();
            DHLogger.d("startFpsLoop");
            // The task first runs at once and then one minute after each previous run ends. Each
            // tick runs the DNS step, the download step and the ping report check, then pings
            // every item and increments count. With time_interval "3", ticks 1 to 3 ping, and tick
            // 4 sees count 3, reports the three values, resets, and pings again.
            DHExecutorManager.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    dnsHost();
                    download();
                    // With time_interval "0", the first tick reports empty values and count then
                    // never returns to 0, so no further ping report is sent.
                    if (count == Integer.parseInt(ping.time_interval)) {
                        count = 0;
                        JSONArray array = new JSONArray();
                        for (PingItem item : ping.iplist) {
                            JSONObject jsonData = null;
                            try {
                                jsonData = new JSONObject(baseJson);
                                jsonData.put("log_type", "comm_delay");
                                jsonData.put("account_id", account_id);
                                jsonData.put("account_name", account_name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                DHLogger.d("pingList item  " + item.ip + " " + item.pingValue);
                                jsonData.put("p_ip", item.ip);
                                jsonData.put("p_alias", item.alias);
                                if (TextUtils.isEmpty(item.pingValue)) {
                                    jsonData.put("p_server", "0-0-0-0-0");
                                } else {
                                    jsonData.put("p_server", item.pingValue);
                                }
                                array.put(jsonData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        JSONArray fpsArray = new JSONArray();//本地日志用的精简数组
                        for (PingItem item : ping.iplist) {
                            try {
                                JSONObject fpsItem = new JSONObject();
                                fpsItem.put("p_ip", item.ip);
                                fpsItem.put("p_alias", item.alias);
                                if (TextUtils.isEmpty(item.pingValue)) {
                                    fpsItem.put("p_server", "0-0-0-0-0");
                                } else {
                                    fpsItem.put("p_server", item.pingValue);
                                    // pingValue is cleared only after both arrays are built, so
                                    // the remote and local reports hold the same values.
                                    item.pingValue = "";
                                }
                                fpsArray.put(fpsItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        DHLogger.d("000000::SDK_CLIENT_UPS_PING", "401", DHLogJson.Json().log(fpsArray.toString()).toJson());
                        final String data = array.toString();
                        // Posted to dynamicUrl + "ping_ip_list/". The callbacks only log, and the
                        // cleared values are not restored on failure.
                        DHLogReport.create().remote(dynamicUrl + "ping_ip_list/").limit(3).submit(data, new DHLogReport.Callback() {
                            @Override
                            public void onSuccess() {
                                DHLogger.d("DHGameHandler post success " + dynamicUrl + "ping_ip_list/ " + data);
                            }

                            @Override
                            public void onFailure(int code, Throwable t) {
                                DHLogger.d("DHGameHandler post fail " + dynamicUrl + "ping_ip_list/ " + data);
                            }
                        });
                    }
                    for (PingItem item : ping.iplist) {
                        try {
                            java.lang.Process p;  //p为进程对象
                            String target = item.ip == null ? "" : item.ip.trim();
                            File file = new File("/system/bin/ping");
                            // Ping runs only when the system ping binary exists and the target is
                            // non-empty and does not start with "-", so the target cannot be read
                            // as an option. The argument array is passed without a shell.
                            if (file.exists() && !TextUtils.isEmpty(target) && !target.startsWith("-")) {
                                p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "3", "-w", "1", target});//ping3次，等待1秒
                                InputStream input = p.getInputStream();
                                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                                String content;
                                while ((content = in.readLine()) != null) {
                                    // The summary line has the form "rtt min/avg/max/mdev =
                                    // 10.1/12.3/15.0/1.2 ms". The text after "=", with "ms"
                                    // removed and split on "/", gives ["10.1", "12.3", "15.0",
                                    // "1.2"], and the average "12.3" is appended. If no line
                                    // contains "min", nothing is appended for this tick.
                                    if (content.contains("min")) {
                                        int i = content.indexOf("=");
                                        String value = content.substring(i + 1);
                                        value = value.replace("ms", "");
                                        String[] values = value.trim().split("/");
                                        if (values != null && values.length > 2) {
                                            if (TextUtils.isEmpty(item.pingValue)) {
                                                item.pingValue = values[1];
                                            } else {
                                                item.pingValue += ("-" + values[1]);
                                            }
                                        } else {
                                            if (TextUtils.isEmpty(item.pingValue)) {
                                                item.pingValue = "0";
                                            } else {
                                                item.pingValue += ("-" + "0");
                                            }
                                        }
                                    }
                                }
                                in.close();
                                // The process is destroyed after its output has been read.
                                p.destroy();
                            } else {
                                // No ping binary or no usable target appends "0" for this tick.
                                if (TextUtils.isEmpty(item.pingValue)) {
                                    item.pingValue = "0";
                                } else {
                                    item.pingValue += ("-" + "0");
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (TextUtils.isEmpty(item.pingValue)) {
                                item.pingValue = "0";
                            } else {
                                item.pingValue += ("-" + "0");
                            }
                        }
                    }
                    // count advances after pinging, so a report includes the results of the tick
                    // that reset the counter.
                    count++;
                }
            }, 0, 1L, TimeUnit.MINUTES);
        } else {
            // Without a ping list the loop is not scheduled, and the DNS and download probes never
            // run.
            DHLogger.d("startFpsLoop zise == 0");
        }
    }
}
