// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (libcocos2dx): only the members this app calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the current activity for getContext() and sets a Cocos2dxGLSurfaceView as content. There
 * is no engine here, so there is no GL thread: runOnGLThread posts the runnable to the main looper,
 * where it runs later, in order, on the main thread.
 */
public class Cocos2dxActivity extends Activity {

    private static Context sContext = null;
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(new Cocos2dxGLSurfaceView(this));
    }

    /** Stands in for queueing onto the GL thread: posted to the main looper. */
    public void runOnGLThread(final Runnable runnable) {
        mGLHandler.post(runnable);
    }
}
