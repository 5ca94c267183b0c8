/*
 * Keeps one FloatWindow per Activity, created on first show through onApply and held in a
 * WeakHashMap, and shows or hides it under a static flag so that repeated show or hide calls are
 * skipped with a log line. Subclasses hook in through onShow, onHide and onClick.
 */
package com.dalvadex.widget;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dh.logsdk.log.Log;

import java.util.WeakHashMap;

public abstract class FloatDisplay<Window extends FloatWindow> {
    /**
     * Static, so one flag covers every FloatDisplay and every activity. show sets it, and hide
     * clears it only when a window exists for that activity.
     */
    public static boolean isShowVip=false;
    protected final WeakHashMap<Activity, Window> mWindows = new WeakHashMap<Activity, Window>();

    protected void onShow(@NonNull final Activity activity) {
    }

    protected void onHide(@NonNull final Activity activity) {
    }

    /**
     * A null result makes show return without storing a window or setting the flag.
     */
    protected Window onApply(@NonNull final Activity activity) {
        return null;
    }

    protected void onClick(@NonNull final FloatWindow window) {
    }

    public void hide(@NonNull final Activity activity) {
        synchronized (this) {
            if(isShowVip){
                @Nullable
                final Window window = mWindows.get(activity);
                if (window != null) {
                    window.hide();
                    onHide(activity);
                    isShowVip=false;
                }
            }else {
                Log.d("已经隐藏vip，无需重复调用");
            }
        }
    }

    public void show(@NonNull final Activity activity) {
        synchronized (this) {
            if(isShowVip){
                Log.d("已经显示vip，无需重复显示");
            }else {
                @Nullable
                Window window = mWindows.get(activity);
                if (window == null) {
                    window = onApply(activity);
                    if (window == null)
                        return;

                    mWindows.put(activity, window);
                }
                isShowVip=true;
                window.show();
                onShow(activity);
            }
        }
    }
}
