package com.dh.log.base.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dh.log.DHLogger;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A log handler registered under its tag. The log forms hand on to each other
 * (type/content/level -> pairs/level -> type/content/level); every handler overrides one side.
 */
public abstract class DHBaseHandler {

    protected DHInitEntity entity;

    /** The entity's base JSON (device and app fields). */
    protected JSONObject base = new JSONObject();

    public abstract String tag();

    public void setEntity(DHInitEntity entity) {
        this.entity = entity;
        try {
            base = new JSONObject(entity.getBaseJson());
        } catch (Throwable e) {
            DHLogger.e(e.toString());
            base = new JSONObject();
        }
    }

    /** The content's fields over a copy of base; null when content is not a JSON object. */
    public JSONObject getData(String content) {
        try {
            JSONObject json = new JSONObject(content);
            JSONObject data = new JSONObject(base.toString());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, json.get(key));
            }
            return data;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The record's backup key: its record_id. */
    public String getKey(JSONObject json) {
        return json.optString("record_id");
    }

    /** The batches kept until their upload succeeds, one file per tag. */
    public SharedPreferences getLocalBackup() {
        return ((Context) entity.getContext()).getSharedPreferences("dh_log_backup_" + tag(), Context.MODE_PRIVATE);
    }

    public void setBackup(String key, String content) {
        getLocalBackup().edit().putString(key, content).commit();
    }

    public void delBackup(String key) {
        getLocalBackup().edit().remove(key).commit();
    }

    /** Writes msg to the Android log at the level ('e', 'w', else debug). */
    public void log(String msg, char level) {
        String tag = DHLogger.TAG + "#" + tag();
        if (level == DHLogger.LoggerLevel.ERROR) {
            Log.e(tag, msg);
        } else if (level == DHLogger.LoggerLevel.WRONG) {
            Log.w(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public void log(String type, String content, char level) {
        log(new String[]{type, content}, level);
    }

    public void log(String type, String content) {
        log(type, content, DHLogger.LoggerLevel.NOMAL);
    }

    public void log(String[] infos) {
        log(infos, DHLogger.LoggerLevel.NOMAL);
    }

    /** infos holds pairs: type at an even index, content after it. */
    public void log(String[] infos, char level) {
        for (int i = 0; i + 1 < infos.length; i += 2) {
            log(infos[i], infos[i + 1], level);
        }
    }
}
