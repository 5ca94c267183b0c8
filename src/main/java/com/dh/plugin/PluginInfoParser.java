/*
 * Only for request code 0, reads dh_version.json from assets and adds it as "plugins" to the
 * result JSON. Any other code, or a failure to read or parse, returns data unchanged.
 */
package com.dh.plugin;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Adds the plugin versions (assets dh_version.json) to the init result the game gets.
 */
public class PluginInfoParser {

    public static String parseResult(int requestCode, String data) {
        if (requestCode != 0) {
            return data;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 512-byte chunks until the end of the stream; try-with-resources closes the
            // asset even when a read fails.
            try (InputStream in = DHFramework.getInstance().getContext().getAssets().open("dh_version.json")) {
                byte[] buffer = new byte[512];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            JSONObject result;
            try {
                result = new JSONObject(data);
            } catch (Exception notJson) {
                // Data that is not JSON, such as "ok", becomes {"msg":"ok"} before plugins is
                // added.
                result = new JSONObject().put("msg", data);
            }
            result.put("plugins", new JSONObject(out.toString("UTF-8")));
            return result.toString();
        } catch (Throwable e) {
            Log.e("DHUnion", "plugin info: " + e);
            return data;
        }
    }
}
