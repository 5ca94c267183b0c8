/*
 * Sends log records to a remote URL and, for three-argument calls, echoes them and appends them to
 * local files. The three-argument log first hands content and prefix to the inherited log(String,
 * char), then logHandler prefixes a date and the type and writes the line through FileUtils into
 * entity's file directory. The two-argument log turns content into JSON via getData, adds
 * debug-record fields, Base64-encodes the "log" field and submits the record as a one-element JSON
 * array. DHGameServerHandler extends this class and overrides tag and both log methods.
 */
package com.dh.log.server;

import android.util.Base64;

import com.dh.log.DHLogReport;
import com.dh.log.DHLogger;
import com.dh.log.base.info.DHBaseHandler;
import com.dh.log.base.util.AndroidLog;
import com.dh.log.base.util.DHDeviceUtils;
import com.dh.log.server.util.FileUtils;

import org.json.JSONObject;

public class DHServerHandler extends DHBaseHandler {

    public class ServerType {
        public static final String LOCAL = "301";
    }

    /**
     * tag() returns this "301" value.
     */
    public static final String TAG = ServerType.LOCAL;

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public void log(String type, String content, char prefix) {
        // The inherited echo runs before the file write.
        log(content, prefix);
        logHandler(type, content, prefix);
    }

    private void logHandler(String type, String content, char prefix) {
        // For type "E" and content "boom" the written line is "<current date> : E: boom".
        content = DHDeviceUtils.getCurrentDate() + " : " + type + ": " + content;
        FileUtils.writeLog(entity.getFileDirectory(), content, type, prefix);
    }

    @Override
    public void log(String type, String content) {
        JSONObject data = getData(content);
        if (data == null) {
            return;
        }

        try {
            data.put("source_name", "dh_ods");
            data.put("sdk_name", "ods_dh");
            data.put("session_id", DHDeviceUtils.getStringRandom(32));
            data.put("record_id", DHDeviceUtils.getStringRandom(64));
            // timestamp holds epoch milliseconds as a string, while client_time holds the
            // formatted date.
            data.put("timestamp", System.currentTimeMillis() + "");
            data.put("client_time", DHDeviceUtils.getCurrentDate());
            data.put("log_id", DHDeviceUtils.getStringRandom(64));
            data.put("subevent_id", "0");
            data.put("log_type", "debug");
            // The type argument becomes event_id, tying the uploaded record to its event.
            data.put("event_id", type);

            // getString throws if the record has no "log" key; the catch below then logs the error
            // and nothing is sent.
            String dataStr = data.getString("log");
            data.remove("log");
            // Android's Base64.DEFAULT adds line breaks, so "hi" (bytes 0x68 0x69) becomes
            // "aGk=\n".
            data.put("log", Base64.encodeToString(dataStr.getBytes("UTF-8"), Base64.DEFAULT));

            String webLog = "[" + data.toString() + "]";
            String url = ((entity == null) ? null : entity.getUrl());
            // Nothing is submitted without a non-empty URL.
            if (url == null || "".equals(url)) {
                AndroidLog.d("未配置URL取消上传");
                return;
            }
            final String key = getKey(data);
            final String event = type;
            DHLogger.d(tag() + " submit: " + key + ", " + event);
            // The callbacks only write log lines; the submit is passed a limit of 3.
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
            DHLogger.e(e.toString());
        }
    }
}
