/*
 * Sends log payloads over HTTP: create an instance, set a retry limit and a target URL, then
 * submit. submit gzips the body once and POSTs it up to limit+1 times, stopping at the first 200.
 * After any other result it may swap the URL's host for a spare one read from the cached
 * sparehosts JSON. The duration of each answered request is stored per URL in a map that is
 * shared, when it can be found by reflection, with a static map in DHPlatform. The optional
 * callback reports success, or the last status code and error.
 */
package com.dh.log;

import com.dh.framework.manager.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * A class implementing the process of sending logs.
 * */
public class DHLogReport {

    public interface Callback {

        void onSuccess();

        void onFailure(int code, Throwable cause);
    }

    /**
     * This is loaded once from CacheManager. If the stored text cannot be parsed, an empty object
     * is cached instead and no spare hosts are used for the rest of the process.
     */
    volatile
    static JSONObject mSpareHosts;

    public static JSONObject getSpareHosts() {
        if (mSpareHosts == null) {
            try {
                mSpareHosts = new JSONObject(CacheManager.getString("sparehosts"));
            } catch (Throwable error) {
                DHLogger.e(error.toString());
                mSpareHosts = new JSONObject();
            }
        }
        return mSpareHosts;
    }

    volatile
    static Map<String, Long> mRequestDuration;

    public static Map<String, Long> getRequestDuration() {
        if (mRequestDuration == null) {
            synchronized (DHLogReport.class) {
                try {
                    // The code looks for a static field declared exactly as
                    // ConcurrentHashMap<String, Long> in DHPlatform and then writes durations into
                    // that same map; if several fields match, the last one wins.
                    Class<?> clazz = Class.forName("com.dh.platform.DHPlatform");
                    Field[] fields = clazz.getDeclaredFields();
                    for (Field field : fields) {
                        int modifiers = field.getModifiers();
                        Class<?> type = field.getType();
                        if (type == ConcurrentHashMap.class && Modifier.isStatic(modifiers)) {
                            Type genericType = field.getGenericType();
                            if (genericType instanceof ParameterizedType) {
                                Type[] arguments = ((ParameterizedType) genericType).getActualTypeArguments();
                                if (arguments[1] == Long.class && arguments[0] == String.class) {
                                    field.setAccessible(true);
                                    mRequestDuration = (Map<String, Long>) field.get(null);
                                }
                            }
                        }
                    }
                } catch (Throwable error) {
                    DHLogger.e(error.toString());
                }
                // It falls back to its own map when the class or a matching field is absent, so
                // callers never get null.
                if (mRequestDuration == null) {
                    mRequestDuration = new ConcurrentHashMap<>();
                }
            }
        }
        return mRequestDuration;
    }

    /**
     * This is the number of retries after the first attempt. The default 0 means one attempt, and
     * a negative value means none, which reports onFailure(-1, null).
     */
    protected int mLimit;
    /**
     * This is the full URL to POST to. A null or malformed value fails in submit before any
     * request is made, with code -1.
     */
    protected String mRemote;

    public static DHLogReport create() {
        return new DHLogReport();
    }

    public DHLogReport limit(int limit) {
        mLimit = limit;
        return this;
    }

    public DHLogReport remote(String remote) {
        mRemote = remote;
        return this;
    }

    public DHLogReport submit(String data, Callback callback) {
        // The text is encoded as UTF-8 to match the charset declared in the request headers.
        return submit(data.getBytes(StandardCharsets.UTF_8), callback);
    }

    public DHLogReport submit(byte[] data, Callback callback) {
        HttpURLConnection conn = null;
        int code = -1;
        Throwable cause = null;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(stream)) {

            gzip.write(data);
            // finish writes the gzip trailer; reading the buffer before it would send a truncated
            // stream.
            gzip.finish();

            // The body is compressed once and reused for every attempt, so the Content-Length
            // below is the compressed size.
            byte[] body = stream.toByteArray();
            String remote = mRemote;
            URL url = new URL(remote);
            for (int tries = 0; tries <= mLimit; tries++) {
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept-Encoding", "gzip");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(body.length));
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
                    // Reads time out after 6 s and connects after 60 s.
                    conn.setReadTimeout(6000);
                    conn.setConnectTimeout(1000 * 60);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);

                    // The timing covers connecting, writing the body and waiting for the status
                    // line, since getOutputStream opens the connection.
                    long startTime = System.currentTimeMillis();

                    try (OutputStream httpos = conn.getOutputStream()) {
                        httpos.write(body);
                        httpos.flush();
                    }

                    code = conn.getResponseCode();

                    long finishTime = System.currentTimeMillis();

                    // The duration is recorded for any status code, not just 200, keyed by the URL
                    // used on this attempt.
                    getRequestDuration().put(remote, finishTime - startTime);
                } catch (Throwable error) {
                    // On an exception, code keeps the previous attempt's value. The callback can
                    // then see an earlier status with this later error, e.g. a 500 followed by a
                    // timeout gives onFailure(500, timeout).
                    cause = error;
                    DHLogger.e(error.toString());
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Throwable error) {
                            error.printStackTrace();
                        }
                    }
                }

                if (code == HttpURLConnection.HTTP_OK) {
                    break;
                }

                // The current host is looked up in the spare-host map. With host h1 and
                // {"h1":"h2"}, the next attempt uses the same URL with every occurrence of h1
                // replaced by h2, and h2 may be mapped again after that. With no entry, optString
                // gives an empty string and the same URL is retried.
                try {
                    String key = url.getHost();
                    String dispatch = getSpareHosts().optString(key);
                    if (!dispatch.isEmpty()) {
                        String newRemote = remote.replace(key, dispatch);
                        try {
                            url = new URL(newRemote);
                            remote = newRemote;
                        } catch (Throwable error) {
                            DHLogger.e(error.toString());
                        }
                    }
                } catch (Throwable error) {
                    cause = error;
                    DHLogger.e(error.toString());
                    // A failure during the host swap ends the retries early.
                    break;
                }
            }
        } catch (Throwable error) {
            cause = error;
            DHLogger.e(error.toString());
        }
        // Callback exceptions are logged and swallowed, so this method returns this even when the
        // callback throws.
        if (callback != null) {
            try {
                if (code == HttpURLConnection.HTTP_OK) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(code, cause);
                }
            } catch (Throwable error) {
                error.printStackTrace();
                DHLogger.e(error.toString());
            }
        }
        return this;
    }
}
