/*
 * Loads images from URLs into ImageViews through one shared instance. That instance is an
 * in-memory LruCache of decoded bitmaps keyed by URL, and it also owns an HTTP client with a disk
 * cache, a main-thread Handler and a four-thread pool. The static entry points obtain the instance
 * lazily and call loadImage, which serves a cached bitmap directly or downloads, decodes and
 * caches it. Each view is tagged with the URL it last requested, and deferred updates check that
 * tag so a reused view does not receive an image for an older URL. Callers learn the outcome
 * through LoadImgCallback.
 */
package com.dalvadex.widget.vip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 图片加载
 */
@SuppressWarnings({"Convert2Diamond", "WeakerAccess", "unused", "RedundantSuppression"})
public class VipImageLoader extends LruCache<String, Bitmap> {

    static final String TAG = "vip";

    /**
     * INSTANCE
     */
    static volatile VipImageLoader INS = null;

    /**
     * Main Handler
     */
    private final Handler mHandler;

    /**
     * Http Client
     */
    private final OkHttpClient mClient;

    /**
     * Executor
     */
    private final ExecutorService mExecutor;

    /**
     * @param context Context
     */
    public VipImageLoader(Context context) {
        // Capacity is in kilobytes, one sixteenth of the maximum heap. A 256 MB heap gives 16384
        // KB, which matches the kilobyte units used by sizeOf.
        this(context, (int) (Runtime.getRuntime().maxMemory() / 1024 / 16));
    }

    public VipImageLoader(Context context, int memoryCacheSize) {
        super(memoryCacheSize);
        // HTTP responses are cached on disk, up to 16 MB, in a subfolder of the app cache
        // directory.
        Cache cache = new Cache(new File(context.getCacheDir(), "m3fk_caches"), 16 * 1024 * 1024);
        mClient = new OkHttpClient.Builder().cache(cache).build();
        mHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newFixedThreadPool(4);
    }

    // With a null view the memory cache is never used to skip the fetch. Each call therefore
    // downloads the image, or reads it from the disk cache, and stores the bitmap in memory.
    public static void onlyPreloadImg(String url, Context ctx, final LoadImgCallback callback) {
        try {
            getInstance(ctx).loadImage(url, null, callback);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * @param context Context
     * @return instance
     */
    private static VipImageLoader getInstance(Context context) {
        VipImageLoader l = VipImageLoader.INS;
        if (l == null) {
            synchronized (VipImageLoader.class) {
                if (VipImageLoader.INS == null) VipImageLoader.INS = new VipImageLoader(context);
            }
            l = VipImageLoader.INS;
        }
        return l;
    }

    /**
     * @param url  Url
     * @param view ImageView
     */
    public static void load(String url, ImageView view) {
        try {
            VipImageLoader.getInstance(view.getContext()).loadImage(url, view, null);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * @param url  Url
     * @param view ImageView
     */
    public static void loadWithCallback(String url, ImageView view, final LoadImgCallback callback) {
        try {
            VipImageLoader.getInstance(view.getContext()).loadImage(url, view, callback);

        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * @param key KEY
     * @param bmp BMP
     * @return SIZE
     */
    @Override
    public int sizeOf(String key, Bitmap bmp) {
        // Sizes bitmaps in kilobytes so the cache limit counts memory. A null value falls back to
        // LruCache's default size of 1.
        return bmp == null ? super.sizeOf(key, null) : (bmp.getByteCount() / 1024);
    }

    /**
     * @param bmp  Bitmap
     * @param view ImageView
     */
    private void showImageFromCache(Bitmap bmp, ImageView view, VipImageLoader.LoadImgCallback callback) {
        view.setImageBitmap(bmp);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * @param url  Url
     * @param view ImageView
     */
    public void loadImage(final String url, final ImageView view, final VipImageLoader.LoadImgCallback loadCallback) {
        // An empty or null URL returns without calling the callback.
        if (TextUtils.isEmpty(url)) return;
        final String key = url;
        final Bitmap bmp = get(key);
        if (view != null) {
            // Tagging before the lookup lets later posts and network results detect that the view
            // has since been given another URL.
            view.setTag(key);
            if (bmp != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // On the main thread a hit is applied at once, without the tag and isShown
                    // checks used when posting from another thread.
                    showImageFromCache(bmp, view, loadCallback);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((key.equals(view.getTag())) && view.isShown()) {
                                showImageFromCache(bmp, view, loadCallback);
                            }
                        }
                    });
                }
                return;
            }
        }
        // The pool thread only enqueues the call; the client's own threads deliver the result.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url).build();
                mClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (loadCallback != null) {
                            loadCallback.onFail();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // onSuccess fires, on an OkHttp thread, once a successful response decodes
                        // to an image. An error status or undecodable bytes fire onFail, as a
                        // transport failure does. body.bytes() closes the body; an error response
                        // is closed here.
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body == null) {
                                return;
                            }
                            byte[] bytes = body.bytes();
                            final Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (result == null) {
                                if (loadCallback != null) loadCallback.onFail();
                                return;
                            }
                            if (loadCallback != null) {
                                loadCallback.onSuccess();
                            }
                            put(key, result);
                            if (view != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The update is dropped when the view now carries a
                                        // different URL or is not shown, and the bitmap stays
                                        // cached.
                                        if ((key.equals(view.getTag())) && view.isShown()) {
                                            view.setImageBitmap(result);
                                        }
                                    }
                                });
                            }
                        } else {
                            response.close();
                            if (loadCallback != null) loadCallback.onFail();
                        }
                    }
                });
            }
        });
    }

    // These methods may run on the main thread for cache hits and on a network thread otherwise.
    public interface LoadImgCallback {
        void onSuccess();

        void onFail();
    }
}
