/*
 * Turns batches of raw error entries into one JSON array, stores that array in a local backup
 * under a key, and queues it for upload. setEntity must run first: it chooses the upload url and
 * snapshots the earlier backups into cache. log builds a batch and passes it to syncCurrent. When
 * that upload succeeds, its backup is deleted and syncHistory resends the snapshotted entries
 * once. A successful upload deletes its backup key; a failed one is only logged, and the stored
 * copy remains.
 */
package com.dh.log.error;

import android.text.TextUtils;
import android.util.Log;

import com.dh.framework.manager.CacheManager;
import com.dh.log.DHLogInit;
import com.dh.log.DHLogReport;
import com.dh.log.DHLogger;
import com.dh.log.base.info.DHBaseHandler;
import com.dh.log.base.info.DHInitEntity;
import com.dh.log.base.info.UploadRunnable;
import com.dh.log.base.util.DHDeviceUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DHErrorHandler extends DHBaseHandler {
    /**
     * Holds this handler's tag, which tag() returns and which prefixes its log lines.
     */
    public class GameType {
        public static final String ERROR_SERVER = "401";   //错误日志
    }

    @Override
    public String tag() {
        return GameType.ERROR_SERVER;
    }

    @Override
    public void log(String[] datas) {

    }

    @Override
    public void log(String[] infos, final char level) {
        // infos alternates event id and payload, so fewer than two elements means there is no
        // complete pair.
        if (infos == null || infos.length < 2) {
            return;
        }
        // The volatile field is read once, so the whole batch uses a single address even if
        // setEntity runs during the loop.
        final String url = this.url;
        if (TextUtils.isEmpty(url)) {
            DHLogger.e(tag() + " address is empty");
            return;
        }
        String firstKey = null;
        StringBuilder idsValue = new StringBuilder();
        JSONArray array = new JSONArray();
        // count = infos.length / 2 drops a trailing unpaired element. With 5 elements, pairs 0-1
        // and 2-3 are used and infos[4] is ignored.
        for (int i = 0, count = infos.length / 2; i < count; i++) {
            String eventId = infos[i * 2];
            String info = infos[i * 2 + 1];
            if (eventId == null || info == null) {
                continue;
            }
            final JSONObject json = getData(info);
            if (json == null) {
                DHLogger.d("DHErrorHandler data error " + info);
                continue;
            }
            // If any step below throws, the error is logged and the record is still added,
            // carrying only the fields set before the throw.
            try {
                // An empty dev_oaid in the record is filled from the cached value, and the same
                // key is also set on base.
                if (json.has("dev_oaid")) {
                    String dev_oaid = (String) json.get("dev_oaid");
                    String localOAID = CacheManager.getString("dev_oaid");
                    if (TextUtils.isEmpty(dev_oaid) && !TextUtils.isEmpty(localOAID)) {
                        json.put("dev_oaid", localOAID);

                        //替换base
                        base.put("dev_oaid", localOAID);

                        Log.d("DHUnion#OAID", "替换oaid成功：" + localOAID);
                    }
                }

                json.put("event_id", eventId);
                if (json.has("log")) {
                    // Newline characters are removed from the log text; all other characters are
                    // kept.
                    json.put("log", json.optString("log").replace("\n", ""));
                }
                json.put("log_type", "debug");
                json.put("log_level", String.valueOf(level));
                // Existing record_id and record_time values are kept. Only a missing field gets a
                // 64-character random id or the current date.
                if (json.has("record_id") == false) {
                    json.put("record_id", DHDeviceUtils.getStringRandom(64));
                }
                if (json.has("record_time") == false) {
                    json.put("record_time", DHDeviceUtils.getCurrentDate());
                }
            } catch (Throwable e) {
                DHLogger.e(e.toString());
            }

            array.put(json);
            if (firstKey == null) {
                // The key of the first kept record names the backup for the whole batch.
                firstKey = getKey(json);
            }
            // Event ids are joined with ", " for the log line, for example "e1, e2".
            if (idsValue.length() > 0) {
                idsValue.append(", ");
            }
            idsValue.append(eventId);
        }
        // A batch in which every pair was skipped is neither stored nor uploaded.
        if (array.length() > 0) {
            syncCurrent(url, firstKey, idsValue.toString(), array.toString());
        }
    }

    /**
     * Holds a snapshot of the local backup taken in setEntity. syncHistory clears it atomically,
     * so each snapshot is sent at most once.
     */
    private final AtomicReference<Map<String, ?>> cache =
            new AtomicReference<>();
    private volatile String url;

    @Override
    public void setEntity(DHInitEntity entity) {
        super.setEntity(entity);
        // The snapshot holds whatever the backup contains at this moment, before any new batch
        // from log is stored.
        cache.set(getLocalBackup().getAll());
        String localUrl = entity.getUrl();
        String config = entity.getConfig();
        DHLogger.d("DHErrorHandler " + " config " + config);
        // The "url" in config overrides the entity url. If parsing fails or the key is missing,
        // the entity url is used.
        if (TextUtils.isEmpty(config)) {
            url = localUrl;
        } else {
            try {
                JSONObject json = new JSONObject(config);
                url = json.getString("url");
            } catch (Throwable e) {
                DHLogger.e(e.toString());
                url = localUrl;
            }
        }
    }

    public void syncHistory(final String url) {
        // 先处理之前的数据
        Map<String, ?> maps = cache.getAndSet(null);
        if (maps != null) {
            for (Map.Entry<String, ?> entry : maps.entrySet()) {
                Object value = entry.getValue();
                // Only string values are uploaded; other entries are skipped and left in the
                // backup.
                if (!(value instanceof String)) {
                    continue;
                }
                final String key = entry.getKey();
                DHLogger.d(tag() + " submit: " + key);
                final String jsonContent = (String) value;
                // Each backed-up entry is queued as its own upload and is deleted under its
                // original key when that upload succeeds.
                UploadRunnable r = new UploadRunnable(url, jsonContent,
                        new DHLogReport.Callback() {
                            @Override
                            public void onSuccess() {
                                // 删除数据
                                delBackup(key);
                                DHLogger.d(tag() + " delete: " + key);
                            }

                            @Override
                            public void onFailure(int state, Throwable error) {
                                DHLogger.e(tag() + " failed: "
                                        + key + ", " + state);
                            }
                        });
                DHLogInit.getInstance().addUploadRunnable(r);
            }
        }
    }

    public void syncCurrent(final String url, final String key,
                             final String eventId, final String jsonContent) {
        DHLogger.d(tag() + " submit: " + key + ", " + eventId);
        // The batch is written to the backup before it is queued, so a failed upload leaves it
        // stored.
        setBackup(key, jsonContent);
        UploadRunnable r = new UploadRunnable(url, jsonContent,
                new DHLogReport.Callback() {
                    @Override
                    public void onSuccess() {
                        // 删除数据
                        delBackup(key);
                        DHLogger.d(tag() + " delete: " + key + ", " + eventId);
                        // The older snapshot is resent, to the same url, only after a current
                        // upload succeeds.
                        syncHistory(url);
                    }

                    @Override
                    public void onFailure(int state, Throwable error) {
                        // On failure the backup stays in place; nothing here retries the upload.
                        DHLogger.e(tag() + " failed: " + key + ", " + eventId + ", " + state);
                    }
                });
        DHLogInit.getInstance().addUploadRunnable(r);
    }
}
