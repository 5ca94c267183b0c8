/*
 * Singleton facade between the game and the platform unions, which it looks up by name in
 * PlatformRegistry. init stores the game's activity and callback, sets up logging, the plugin
 * version check and analysis, initialises the plugin unions with log-only callbacks and then the
 * channel union. Account calls (login, logout, exit, pay, realNameAuth, setGameUserInfo) go to the
 * channel union alone, while each lifecycle call is fanned out to the channel union followed by
 * each plugin union found. Callbacks handed to unions are wrapped so results reach the game on the
 * UI thread, and a successful logout also resets the login kept in SDKCfg.
 */
package com.dh.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.analysis.channel.log.DHAnalysis2log;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.app.DHApplication;
import com.dh.logsdk.log.Log;
import com.dh.platform.a.SDKCfg;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformRegistry;
import com.dh.plugin.DHPluginVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's platform: the channel union (meta-data dh_channelName), the plugin unions (captcha,
 * tools) and the game's activity and callback.
 */
public class DHPlatform {

    private static final String TAG = "DHUnion#platform";

    /** Duration in ms of each request by URL; DHLogReport finds this map by reflection. */
    private static final ConcurrentHashMap<String, Long> REQUEST_DURATION = new ConcurrentHashMap<>();

    /**
     * The order here fixes the order in which plugins are initialised and receive lifecycle calls,
     * always after the channel union.
     */
    private static final String[] PLUGINS = {"captcha", "tools"};

    private static final DHPlatform INSTANCE = new DHPlatform();

    /**
     * One SDKCfg per process, shared through getSDKCfg; logout's callback replaces the login it
     * holds.
     */
    private final SDKCfg mSDKCfg = new SDKCfg();
    /**
     * volatile so values written by init on one thread are seen by other threads reading the
     * getters; both stay null until init runs.
     */
    private volatile Activity mGameActivity;
    private volatile IDHSDKCallback mGameCallback;

    private DHPlatform() {
    }

    public static DHPlatform getInstance() {
        return INSTANCE;
    }

    public SDKCfg getSDKCfg() {
        return mSDKCfg;
    }

    public IDHSDKCallback getGameCallback() {
        return mGameCallback;
    }

    public Activity getGameActivity() {
        return mGameActivity;
    }

    /** The channel union named by meta-data dh_channelName, null if there is none. */
    public IDHPlatformUnion getUnion() {
        // The channel name is read from the configuration on every call, so each account call
        // looks the union up afresh instead of caching it.
        return PlatformRegistry.getUnion(DHFramework.getInstance().getConf(DHFramework.getInstance().getContext()).DATA.getString("dh_channelName"));
    }

    /** Hands a result to the game on the UI thread. */
    public void notifyGameCallback(Activity activity, final IDHSDKCallback callback, final int requestCode, final int resultCode, final String data) {
        Log.d(TAG, "notify " + requestCode + " " + resultCode + " " + data);
        // A null callback is still logged above, but nothing is posted.
        if (callback == null) {
            return;
        }
        // runOnUiThread runs the callback at once when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onDALVADEXResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Routes a union's results through notifyGameCallback, so they are logged and delivered on the
     * UI thread of the activity given to that call, not of mGameActivity.
     */
    private IDHSDKCallback toGame(final Activity activity, final IDHSDKCallback callback) {
        return new IDHSDKCallback() {
            @Override
            public void onDALVADEXResult(int requestCode, int resultCode, String data) {
                notifyGameCallback(activity, callback, requestCode, resultCode, data);
            }
        };
    }

    /**
     * Built fresh on each lifecycle call: the channel union first, then captcha and tools in
     * PLUGINS order, skipping names with no registered union; an empty list makes the lifecycle
     * call do nothing.
     */
    private List<IDHPlatformUnion> unions() {
        List<IDHPlatformUnion> unions = new ArrayList<>();
        IDHPlatformUnion channel = getUnion();
        if (channel != null) {
            unions.add(channel);
        }
        for (String name : PLUGINS) {
            IDHPlatformUnion plugin = PlatformRegistry.getUnion(name);
            if (plugin != null) {
                unions.add(plugin);
            }
        }
        return unions;
    }

    public void init(Activity activity, IDHSDKCallback callback) {
        // Stored first, so getGameActivity and getGameCallback already return them while the steps
        // below run.
        mGameActivity = activity;
        mGameCallback = callback;
        DHApplication.initLog(activity);
        DHPluginVersion.checkVersion(activity);
        DHAnalysis2log.getInstance().init(activity, null);
        // name is final because the anonymous callback captures it to tag its log line.
        for (final String name : PLUGINS) {
            IDHPlatformUnion plugin = PlatformRegistry.getUnion(name);
            if (plugin != null) {
                plugin.init(activity, new IDHSDKCallback() {
                    @Override
                    public void onDALVADEXResult(int requestCode, int resultCode, String data) {
                        Log.d(TAG, name + " init " + resultCode + " " + data);
                    }
                });
            }
        }
        // Only the channel union's init result reaches the game; the plugins' results above are
        // just logged.
        getUnion().init(activity, toGame(activity, callback));
    }

    public void login(Activity activity, IDHSDKCallback callback) {
        getUnion().login(activity, toGame(activity, callback));
    }

    public void logout(Activity activity, final IDHSDKCallback callback) {
        final IDHSDKCallback game = toGame(activity, callback);
        getUnion().logout(activity, new IDHSDKCallback() {
            @Override
            public void onDALVADEXResult(int requestCode, int resultCode, String data) {
                // resultCode 0 counts as a successful logout; the stored login is replaced by an
                // empty one before the game's callback runs, so the game already sees the
                // logged-out state there.
                if (resultCode == 0) {
                    mSDKCfg.setLoginResult(new DHPlatformLoginResult());
                }
                game.onDALVADEXResult(requestCode, resultCode, data);
            }
        });
    }

    public void exit(Activity activity, IDHSDKCallback callback) {
        getUnion().exit(activity, toGame(activity, callback));
    }

    public void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback) {
        getUnion().pay(activity, payInfo, toGame(activity, callback));
    }

    public void setGameUserInfo(Activity activity, String method, DHPlatformGameUserInfo userInfo) {
        // No callback is passed, so nothing about this call is reported back to the game.
        getUnion().setGameUserInfo(activity, method, userInfo);
    }

    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        getUnion().realNameAuth(activity, toGame(activity, callback));
    }

    public void onCreate(Activity activity) {
        // Each lifecycle method follows the order of unions(); an exception thrown by one union
        // stops the calls to the ones after it.
        for (IDHPlatformUnion union : unions()) union.onCreate(activity);
    }

    public void onStart(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onStart(activity);
    }

    public void onRestart(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onRestart(activity);
    }

    public void onResume(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onResume(activity);
    }

    public void onPause(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onPause(activity);
    }

    public void onStop(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onDestroy(activity);
    }

    public void onBackPressed(Activity activity) {
        for (IDHPlatformUnion union : unions()) union.onBackPressed(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every union receives each activity result, whatever its request code.
        for (IDHPlatformUnion union : unions()) union.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (IDHPlatformUnion union : unions()) union.onNewIntent(activity, intent);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (IDHPlatformUnion union : unions()) union.onConfigurationChanged(activity, newConfig);
    }
}
