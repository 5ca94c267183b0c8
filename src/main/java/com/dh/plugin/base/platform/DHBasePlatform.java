/*
 * Defines what every union must supply: a version, a callback, and the init, login, logout, exit
 * and real-name flows. It also gives empty activity lifecycle hooks that a union may override to
 * follow its host activity.
 */
package com.dh.plugin.base.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.DALVADEXConst;
import com.dh.callback.IDHSDKCallback;

/**
 * Base of every union (channel or plugin). The lifecycle hooks do nothing unless a union needs
 * them.
 */
public abstract class DHBasePlatform {

    public abstract String sdkVersion();

    public abstract IDHSDKCallback getDALVADEXCallback();

    public abstract void init(Activity activity, IDHSDKCallback callback);

    public abstract void login(Activity activity, IDHSDKCallback callback);

    public abstract void logout(Activity activity, IDHSDKCallback callback);

    public abstract void exit(Activity activity, IDHSDKCallback callback);

    public abstract void realNameAuth(Activity activity, IDHSDKCallback callback);

    /** A union's own requests, by "event_type". This union serves none: resultCode 1 "Not supported". */
    public void execExtended(Activity activity, String data, IDHSDKCallback callback) {
        // Answers at once on the given callback with request REQ_EXEC and result code 1, so a
        // caller gets a reply even from a union that has no extended requests.
        callback.onDALVADEXResult(DALVADEXConst.REQ_EXEC, 1, "Not supported");
    }

    /**
     * The hooks are empty, so an override need not call super.
     */
    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onBackPressed(Activity activity) {
    }

    /**
     * Empty like the other hooks; a union sees activity results only by overriding this.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }
}
