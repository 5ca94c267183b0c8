/*
 * On process start, sets up DHFramework with the application and registers four log handlers, for
 * error, game, server and audit records, through initLog. initLog derives each handler's upload
 * target from the "logHost" URL. The game handler gets a JSON config that may include a cached
 * ping list, and only the server handler gets a file directory.
 */
package com.dh.framework.app;

import android.app.Application;
import android.content.Context;

import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHTextUtils;
import com.dh.log.DHLogBaseInfo;
import com.dh.log.DHLogInit;
import com.dh.log.error.DHErrorBaseInfo;
import com.dh.log.error.DHErrorHandler;
import com.dh.log.game.DHGameBaseInfo;
import com.dh.log.game.DHGameHandler;
import com.dh.log.server.DHGameServerHandler;
import com.dh.log.server.DHServerHandler;
import com.dh.server.DHUrl;

import org.json.JSONObject;

import java.io.File;

/**
 * Starts the framework and registers the log handlers.
 */
public class DHApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DHFramework.getInstance().init(this);
        initLog(this);
    }

    /**
     * Builds DHLogInit once per handler with ctx (the application at start, the game activity at SDK init);
     * the upload URLs come from DHUrl "logHost" and stay empty when it is not configured.
     */
    public static void initLog(Context ctx) {
        // With no "logHost" configured, host is "", so every upload URL and the game config stay
        // "".
        String host = DHUrl.queryUrl(ctx, "logHost", "");
        String game = "";
        try {
            // A host "H" gives {"url":"H/log/game/"}, plus "ping_ip_list" when the cache holds
            // one.
            JSONObject config = new JSONObject().put("url", logUrl(host, "/log/game/"));
            String ping = CacheManager.getString("ping_ip_list");
            if (!DHTextUtils.isEmpty(ping)) {
                config.put("ping_ip_list", ping);
            }
            // An empty host makes the config "" even when a ping list is cached.
            game = DHTextUtils.isEmpty(host) ? "" : config.toString();
        } catch (Exception e) {
            // On a JSON error the game config stays "".
            e.printStackTrace();
        }
        // The two flags are combined by bitwise OR, and all four handlers share the same error
        // handling.
        int errorHandle = DHLogInit.ErrorHandle.SAVE_LOCAL | DHLogInit.ErrorHandle.SAVE_AUTO_SERVER;
        DHLogInit.builder().context(ctx).tag(DHErrorHandler.GameType.ERROR_SERVER).loggerType(DHLogInit.LoggerType.RELEASE)
                .errorHandle(errorHandle).baseInfo(DHErrorBaseInfo.class).url(logUrl(host, "/log/error/"))
                .register(new DHErrorHandler()).build();
        DHLogInit.builder().context(ctx).tag(DHGameHandler.GameType.GAME_SERVER).loggerType(DHLogInit.LoggerType.RELEASE)
                .errorHandle(errorHandle).baseInfo(DHGameBaseInfo.class).config(game)
                .register(new DHGameHandler()).build();
        DHLogInit.builder().context(ctx).tag(DHServerHandler.TAG).loggerType(DHLogInit.LoggerType.RELEASE)
                .errorHandle(errorHandle).baseInfo(DHLogBaseInfo.class).url(logUrl(host, "/log/server/"))
                .fileDirectory(new File(ctx.getFilesDir(), "dh_log").getPath())
                .register(new DHServerHandler()).build();
        DHLogInit.builder().context(ctx).tag(DHGameServerHandler.TAG).loggerType(DHLogInit.LoggerType.RELEASE)
                .errorHandle(errorHandle).baseInfo(DHLogBaseInfo.class).url(logUrl(host, "/log/audit/"))
                .register(new DHGameServerHandler()).build();
    }

    private static String logUrl(String host, String path) {
        // The host is joined as is: "H" and "/log/error/" give "H/log/error/".
        return DHTextUtils.isEmpty(host) ? "" : host + path;
    }
}
