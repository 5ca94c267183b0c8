package com.dh.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dh.framework.utils.DHMetaDataUtils;

/**
 * The framework's entry: the application context, the main-looper handler and the manifest meta-data.
 */
public final class DHFramework {

    public static final Handler MAINLOOP_HANDLER = new Handler(Looper.getMainLooper());

    private static final DHFramework INSTANCE = new DHFramework();

    private Context context;

    public static DHFramework getInstance() {
        return INSTANCE;
    }

    /** DHApplication.onCreate calls this with the application. */
    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Conf getConf(Context ctx) {
        return new Conf(DHMetaDataUtils.getMetaData(ctx));
    }

    public static final class Conf {
        /** The manifest's application meta-data. */
        public final Bundle DATA;

        Conf(Bundle data) {
            DATA = data;
        }
    }
}
