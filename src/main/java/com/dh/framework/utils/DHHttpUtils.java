/*
 * Runs GET and POST requests asynchronously and reports each outcome to a DHHttpCallBack through
 * the main-looper handler: onStart is posted first, then onFinish followed by onSuccess or
 * onFailure. get and the private post check the URL, post onStart and hand the request to send,
 * whose OkHttp callback retries on failure and then falls back once to a spare URL. A URL that
 * cannot be parsed skips onStart and goes straight to fail.
 */
package com.dh.framework.utils;

import android.content.Context;

import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.log.DHLogReport;
import com.dh.logsdk.log.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP over OkHttp. Callbacks come on the main looper. A request that fails (no answer or a status
 * outside 2xx) is tried again as often as its retries allow, then once on DHNetUtils.getSpareUrl
 * when that names a spare host. Every answered attempt's duration is recorded under its URL in
 * DHPlatform's request-duration map (the map DHLogReport.getRequestDuration finds).
 */
public final class DHHttpUtils {

    static final String TAG = "DHUnion#http";

    /**
     * Base client for every request; get derives a per-call client from it through newBuilder,
     * which shares its connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * GET with params as the query.
     *
     * @param timeoutSeconds each attempt's connect, read and write time limit, in seconds
     * @param retries        how many more times a failed request is tried on the same URL
     */
    public static void get(Context context, String url, ConcurrentHashMap<String, String> params,
                           DHHttpCallBack<String> callBack, int timeoutSeconds, int retries) {
        // A null or unparsable URL fails with code -1 without calling onStart, so onFinish finds
        // no dialog to close.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            fail(callBack, new IOException("bad url " + url), -1);
            return;
        }
        HttpUrl.Builder builder = parsed.newBuilder();
        // Each entry is URL-encoded and appended after any query parameters already in the URL.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        OkHttpClient client = CLIENT.newBuilder().connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS).writeTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
        // onStart is posted before the request is enqueued, and the handler runs posts in order,
        // so it always runs before this request's onFinish.
        start(callBack);
        send(client, new Request.Builder().url(builder.build()).get().build(), callBack, retries, true);
    }

    /** POST of params as a form. */
    public static void post(Context context, String url, ConcurrentHashMap<String, String> params,
                            DHHttpCallBack<String> callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        post(url, form.build(), callBack);
    }

    /** POST of params as one JSON object. */
    public static void postJson(Context context, String url, ConcurrentHashMap<String, String> params,
                                DHHttpCallBack<String> callBack) {
        // JSONObject(Map) copies the entries, so the body is one flat object of string fields,
        // e.g. {"a":"1"}.
        post(url, RequestBody.create(JSON, new JSONObject(params).toString()), callBack);
    }

    private static void post(String url, RequestBody body, DHHttpCallBack<String> callBack) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            fail(callBack, new IOException("bad url " + url), -1);
            return;
        }
        start(callBack);
        // POSTs get no retries on the same URL, but send can still try the spare URL once.
        send(CLIENT, new Request.Builder().url(parsed).post(body).build(), callBack, 0, true);
    }

    private static void start(final DHHttpCallBack<String> callBack) {
        DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
    }

    private static void send(final OkHttpClient client, final Request request, final DHHttpCallBack<String> callBack,
                             final int retries, final boolean spare) {
        // The URL text is both the key in the duration map and the input to getSpareUrl.
        final String url = request.url().toString();
        // Taken before enqueue, so the recorded duration includes time spent waiting in the
        // dispatcher queue.
        final long start = System.currentTimeMillis();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No answer at all (connect error, timeout, cancellation) is reported with code
                // -1.
                retry(e, -1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Recorded for every answered attempt, non-2xx included; a later attempt on the
                // same URL overwrites the earlier value.
                DHLogReport.getRequestDuration().put(url, System.currentTimeMillis() - start);
                try {
                    // The body is read fully on the OkHttp thread because the response is closed
                    // in finally before the posted Runnable runs.
                    final String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        // A non-2xx status is retried like a network failure and, once attempts
                        // run out, reported with the HTTP status as errorNo.
                        retry(new IOException("HTTP " + response.code()), response.code());
                        return;
                    }
                    DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            // onFinish(null) dismisses the loading dialog before onSuccess runs.
                            callBack.onFinish(null);
                            callBack.onSuccess(body);
                        }
                    });
                } catch (IOException e) {
                    retry(e, -1);
                } finally {
                    response.close();
                }
            }

            // Resends the same request with one retry fewer; when none are left and spare is still
            // true, makes one attempt on the spare URL with spare false and no retries, so a spare
            // failure ends in fail. Example: get with retries 1 makes at most two attempts on the
            // URL plus one on a spare host.
            private void retry(IOException error, int code) {
                Log.w(TAG, url + " " + error);
                if (retries > 0) {
                    send(client, request, callBack, retries - 1, spare);
                    return;
                }
                String spareUrl = spare ? DHNetUtils.getSpareUrl(url) : null;
                if (spareUrl != null) {
                    send(client, request.newBuilder().url(spareUrl).build(), callBack, 0, false);
                } else {
                    fail(callBack, error, code);
                }
            }
        });
    }

    /**
     * The message is the Throwable's toString, e.g. "java.io.IOException: HTTP 404"; passing it to
     * onFinish lets a showError callback show the toast.
     */
    private static void fail(final DHHttpCallBack<String> callBack, final Throwable error, final int code) {
        DHFramework.MAINLOOP_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFinish(error.toString());
                callBack.onFailure(error, code, error.toString());
            }
        });
    }
}
