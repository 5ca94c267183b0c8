package com.dh.plugin;

import android.app.Activity;

import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DHPluginVersion {

    private static final String TAG = "DHUnion";

    /**
     * Set once per process and never cleared, so only the first checkVersion call runs, even if
     * that call fails.
     */
    private static final AtomicBoolean isCheck = new AtomicBoolean();

    public static void checkVersion(Activity activity) {
        if (!isCheck.compareAndSet(false, true)) {
            return;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = activity.getAssets().open("dh_version.json")) {
                byte[] buffer = new byte[512];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
            }
            String jsonString = baos.toString("UTF-8");

            // 先转成JSON
            JSONObject jsonObject = new JSONObject(jsonString);
            // 取出key值
            Iterator<String> iterator = jsonObject.keys();
            String[] logInfos = null;
            int index = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                // 取出key值对应的value值
                String value = jsonObject.optString(key);
                if (logInfos == null) {
                    logInfos = new String[4];
                }
                // Each key takes two slots, a log name and then its JSON value. For example, the
                // third key (index 2) writes slots 4 and 5.
                int base = index * 2;
                // The array doubles when the pair would not fit. For example, the third key grows
                // it from 4 to 8, leaving slots 6 and 7 null.
                if (logInfos.length <= base + 1) {
                    String[] newInfos = new String[logInfos.length * 2];
                    System.arraycopy(logInfos, 0, newInfos, 0, logInfos.length);
                    logInfos = newInfos;
                }
                logInfos[base + 0] = "000000::SDK_CLIENT_VERSION_" + key.toUpperCase(Locale.ENGLISH);
                logInfos[base + 1] = DHLogJson.Json().log(value).toJson();
                index++;
            }
            // logInfos stays null when the file has no keys.
            DHLogger.d(logInfos, "401");
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, t.getMessage());
        }
    }
}
