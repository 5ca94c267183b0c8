/*
 * Posts game audit records to a remote URL, reusing the parent server handler but with its own tag
 * and field set. The two-argument log turns the content into a JSON object through the inherited
 * getData, stamps audit fields on it, wraps it in a one-element JSON array and submits it to the
 * URL held by entity. The three-argument log is overridden to do nothing, so this handler writes
 * no local file.
 */
package com.dh.log.server;

import com.dh.log.DHLogReport;
import com.dh.log.DHLogger;
import com.dh.log.base.util.AndroidLog;
import com.dh.log.base.util.DHDeviceUtils;

import org.json.JSONObject;

public class DHGameServerHandler extends DHServerHandler {

    /**
     * Returned by tag() and put at the front of the submit, delete and failed log lines.
     */
    public static final String TAG = "201";
    @Override
    public String tag() {
        return TAG;
    }

    /**
     * Replaces the parent's version, which echoes the content and writes it to a file, so
     * three-argument calls are dropped here.
     */
    @Override
    public void log(String type, String content, char prefix) {
    }

    @Override
    public void log(String type, String content) {
        JSONObject data = getData(content);
        // A null result from getData ends the call with nothing sent.
        if (data == null) {
            return;
        }

        try {
            data.put("source_name", "dh_ods");
            data.put("sdk_name", "ods_dh");
            data.put("log_type", "auditlog");
            data.put("sdk_ver", "1.0");
            data.put("sdk_type", "java");
            // A new session_id and record_id are generated on every call, with lengths 32 and 64
            // passed to getStringRandom.
            data.put("session_id", DHDeviceUtils.getStringRandom(32));
            data.put("record_id", DHDeviceUtils.getStringRandom(64));
            data.put("record_time", DHDeviceUtils.getCurrentDate());

            // The brackets make the body a JSON array holding one object, e.g.
            // [{"source_name":"dh_ods",...}].
            String webLog = "[" + data.toString() + "]";
            String url = ((entity == null) ? null : entity.getUrl());
            // A null entity or a null or empty URL stops here, before any request is built.
            if (url == null || "".equals(url)) {
                AndroidLog.d("未配置URL取消上传");
                return;
            }
            // Copied into finals so the anonymous callback can capture them for its log lines.
            final String key = getKey(data);
            final String event = type;
            DHLogger.d(tag() + " submit: " + key + ", " + event);
            DHLogReport.create()
                    .remote(url)
                    .limit(3)
                    .submit(webLog, new DHLogReport.Callback() {

                        @Override
                        public void onSuccess() {
                            DHLogger.d(tag() + " delete: " + key + ", " + event);
                        }

                        @Override
                        public void onFailure(int code, Throwable err) {
                            DHLogger.e(tag() + " failed: " + key + ", " + event + ", " + code);
                        }
                    });
        } catch (Throwable e) {
            // Any exception from the JSON puts or the submission is logged here, so log never
            // throws to its caller.
            DHLogger.e(e.toString());
        }
    }

    public class OpType {
        public static final String LOGIN = "1";
        public static final String LOGOUT = "2";
        public static final String CHANGE = "3";
        public static final String INTO = "4";
    }
}
