/*
 * Initializes the Xiaomi game SDK once the application process is created. It reads the app id,
 * app key and a landscape flag from the framework's configuration bundle, builds an app info
 * object from them, and passes it to the SDK's init call; the init listener only writes a log line
 * when initialization finishes.
 */
package com.dh.platform.channel.mi;

import android.os.Bundle;

import com.dh.framework.DHFramework;
import com.dh.framework.app.DHApplication;
import com.dh.logsdk.log.Log;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.List;

public class Application extends DHApplication {

    private Bundle bundle;

    @Override
    public void onCreate() {
        super.onCreate();
        bundle = DHFramework.getInstance().getConf(this).DATA;
        // A missing key yields null from the bundle, and that null is passed on unchanged to the
        // app info.
        String appId = bundle.getString("mi_appId");
        String appKey = bundle.getString("mi_appKey");
        boolean isOnline = true;
        // Defaults to true when the key is absent, so the orientation is horizontal unless the
        // configuration sets the flag to false.
        boolean islandscape = bundle.getBoolean("isLandScape", true);
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        if (isOnline) {
            appInfo.setAppType(MiAppType.online);
        } else {
            appInfo.setAppType(MiAppType.offline);
        }

        ScreenOrientation orientation;
        if (islandscape) {
            orientation = ScreenOrientation.horizontal;
        } else {
            orientation = ScreenOrientation.vertical;
        }
        appInfo.setOrientation(orientation);
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void onMiSplashEnd() {
            }

            @Override
            public void finishInitProcess(List<String> loginMethod, int errcode) {
                Log.i("Init success");
            }
        });

    }
}
