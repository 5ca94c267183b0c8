/*
 * Bridges a Cocos2d-x game to the SDK and keeps two pieces of shared state: the activity stored by
 * initAppActivity and the gamepad flag. initAppActivity must run before anything that posts work,
 * because ui, gl and every forwarded call go through that activity, and gl also needs it to be a
 * Cocos2dxActivity. Account, pay and tools calls are queued with ui and answered through toGame or
 * pay's own callback. Settings getters read manifest meta-data or platform state directly on the
 * caller's thread. GameSirConnect and GameSirDisconnect switch the gamepad flag, and the two
 * dispatch methods forward input to the game only while it is set.
 */
package com.channelsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalvadex.widget.vip.VipDisplay;
import com.dh.DALVADEXConst;
import com.dh.DALVADEXHelper;
import com.dh.analysis.channel.log.DHAnalysis2log;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.constant.DHConst;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.log.server.DHGameServerHandler;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.utils.PlatformRegistry;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The game's bridge to the DH SDK. Calls from the game go to DALVADEXHelper on the UI thread;
 * results reach the game on the GL thread: pay results through AppActivity.SingleSDKCallBack, all
 * others through AppActivity.dalvaDexCallBack(requestCode, resultCode, data).
 */
public class ChannelSDKHelper {

    private static final String TAG = "ChannelSDKHelper";
    /**
     * Eagerly created singleton, so every caller shares one mActivity and one gamepad flag.
     */
    private static final ChannelSDKHelper INSTANCE = new ChannelSDKHelper();
    /**
     * Null until initAppActivity runs; ui and gl dereference it, so they throw
     * NullPointerException until then.
     */
    private Activity mActivity;
    /**
     * Set by GameSirConnect, cleared by GameSirInit and GameSirDisconnect, and read by
     * dispatchKeyEvent and dispatchGenericMotionEvent.
     */
    private boolean mGamepadConnected;

    public static ChannelSDKHelper getInstance() {
        return INSTANCE;
    }

    public void initAppActivity(Activity activity) {
        mActivity = activity;
    }

    private void ui(Runnable runnable) {
        // runOnUiThread runs the runnable at once when already on the UI thread and posts it
        // otherwise, so the caller may return before the SDK call happens.
        mActivity.runOnUiThread(runnable);
    }

    private void gl(Runnable runnable) {
        ((Cocos2dxActivity) mActivity).runOnGLThread(runnable);
    }

    /** Hands a result to dalvaDexCallBack; a code of 0 or more replaces the result's request code. */
    private IDHSDKCallback toGame(final int code) {
        // toGame(-1) keeps the SDK's own requestCode. toGame(DALVADEXConst.REQ_SHARE) reports
        // REQ_SHARE even when DALVADEXHelper.exec answers with REQ_EXEC and "Not supported".
        return new IDHSDKCallback() {
            @Override
            public void onDALVADEXResult(final int requestCode, final int resultCode, final String data) {
                Log.d(TAG, "result " + requestCode + ", " + resultCode + ", " + data);
                gl(new Runnable() {
                    @Override
                    public void run() {
                        // code is captured when toGame is called, so every result from one
                        // callback object carries the same override.
                        AppActivity.dalvaDexCallBack(code >= 0 ? code : requestCode, resultCode, data);
                    }
                });
            }
        };
    }

    /** Calls a plugin through DALVADEXHelper.exec with {"plugin_type", "event_type", args...}. */
    private void exec(final String plugin, final String event, final int code, final Object... args) {
        try {
            // The JSON is built on the caller's thread, so a bad argument is caught here and
            // nothing is queued.
            final JSONObject json = new JSONObject().put("plugin_type", plugin).put("event_type", event);
            // args are read as key/value pairs, and a trailing key without a value is dropped:
            // ("mobile", "123", "type") puts only mobile. A non-String key throws
            // ClassCastException, which is caught below. A null value leaves its key out, because
            // org.json removes a mapping that is put with null.
            for (int i = 0; i + 1 < args.length; i += 2) {
                json.put((String) args[i], args[i + 1]);
            }
            ui(new Runnable() {
                @Override
                public void run() {
                    DALVADEXHelper.getInstance().exec(mActivity, json.toString(), toGame(code));
                }
            });
        } catch (Exception e) {
            // On failure the error is only logged, and the game receives no callback for this
            // request.
            Log.e(TAG, event + ": " + e);
        }
    }

    // ---- lifecycle ----

    public void onCreate() {
        // Each lifecycle hook is forwarded synchronously on the calling thread with the stored
        // activity, unlike the account calls below, which are posted through ui.
        DALVADEXHelper.getInstance().onCreate(mActivity);
    }

    public void onStart() {
        DALVADEXHelper.getInstance().onStart(mActivity);
    }

    public void onRestart() {
        DALVADEXHelper.getInstance().onRestart(mActivity);
    }

    public void onResume() {
        DALVADEXHelper.getInstance().onResume(mActivity);
    }

    public void onPause() {
        DALVADEXHelper.getInstance().onPause(mActivity);
    }

    public void onStop() {
        DALVADEXHelper.getInstance().onStop(mActivity);
    }

    public void onDestroy() {
        DALVADEXHelper.getInstance().onDestroy(mActivity);
    }

    public void onBackPressed() {
        DALVADEXHelper.getInstance().onBackPressed(mActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DALVADEXHelper.getInstance().onActivityResult(mActivity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        DALVADEXHelper.getInstance().onNewIntent(mActivity, intent);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        DALVADEXHelper.getInstance().onConfigurationChanged(mActivity, newConfig);
    }

    // ---- settings ----

    private static Context context() {
        // The settings read Cocos2dxActivity's static context rather than mActivity, so they do
        // not depend on initAppActivity.
        return Cocos2dxActivity.getContext();
    }

    public String getChannelName() {
        // Each getter reads one manifest meta-data key. What a missing key yields is decided by
        // DHMetaDataUtils.
        return DHMetaDataUtils.getString(context(), "dh_channelName");
    }

    public int getDHMode() {
        return DHMetaDataUtils.getInt(context(), "dh_mode");
    }

    public String getADName() {
        return DHMetaDataUtils.getString(context(), "dh_adName");
    }

    public String getADChannel() {
        return DHMetaDataUtils.getString(context(), "dh_mainchannel");
    }

    public int getSubChannelID() {
        return DHMetaDataUtils.getInt(context(), "dh_secochannel");
    }

    /** Meta-data dh_ggChannelId; -1 when the build has none. */
    public int getGGChannelID() {
        return DHMetaDataUtils.getInt(context(), "dh_ggChannelId");
    }

    public String getSDKVersion() {
        // The union is looked up by the channel name from meta-data, and the result is "" when no
        // union is registered under that name.
        IDHPlatformUnion union = PlatformRegistry.getUnion(getChannelName());
        return union == null ? "" : union.sdkVersion();
    }

    /** The ordinal of the DHConst.Language the SDK runs in; DEFAULT when no other matches. */
    public int getLocaleLanguage() {
        String language = DHUIHelper.getSDKLanguage(context());
        // The match ignores case, so an SDK language "EN" matches an item named "en" and yields
        // that item's ordinal. A null language never matches, because equalsIgnoreCase(null) is
        // false.
        for (DHConst.Language item : DHConst.Language.values()) {
            if (item.getName().equalsIgnoreCase(language)) {
                return item.ordinal();
            }
        }
        return DHConst.Language.DEFAULT.ordinal();
    }

    /** "loginType" of the current login's userinfo; 0 when not logged in or not given. */
    public int getLoginType() {
        // login is first dereferenced inside the try, so a null login result yields 0. So does a
        // userinfo that is null or not a JSON object.
        DHPlatformLoginResult login = DHPlatform.getInstance().getSDKCfg().getLoginResult();
        try {
            return login.isLogin() ? new JSONObject(login.userinfo).optInt("loginType") : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getSDKMemo(String product, String priceTxt) {
        // The memo is the price text as given; product has no effect on it.
        return priceTxt;
    }

    // ---- account and pay ----

    public void initSDK() {
        ui(new Runnable() {
            @Override
            public void run() {
                // toGame(-1) lets the SDK's own requestCode reach the game. login, logout, exit
                // and realNameAuth do the same.
                DALVADEXHelper.getInstance().init(mActivity, toGame(-1));
            }
        });
    }

    public void login() {
        ui(new Runnable() {
            @Override
            public void run() {
                DALVADEXHelper.getInstance().login(mActivity, toGame(-1));
            }
        });
    }

    public void logout() {
        ui(new Runnable() {
            @Override
            public void run() {
                DALVADEXHelper.getInstance().logout(mActivity, toGame(-1));
            }
        });
    }

    public void exit() {
        ui(new Runnable() {
            @Override
            public void run() {
                DALVADEXHelper.getInstance().exit(mActivity, toGame(-1));
            }
        });
    }

    /**
     * Pay results go to SingleSDKCallBack(state, errCode, errMsg, productId, amount): state 1 paid,
     * 0 failed, 2 cancelled; productId and amount (fen) come from the pay JSON ("price" or "amount").
     */
    public void pay(final String strPay) {
        // strPay is parsed here only for productId and price in the game callback, while the raw
        // string goes to the SDK. If it is not a JSON object, the callback gets productId "" and
        // amount 0.
        final JSONObject pay = json(strPay);
        ui(new Runnable() {
            @Override
            public void run() {
                DALVADEXHelper.getInstance().pay(mActivity, strPay, new IDHSDKCallback() {
                    @Override
                    public void onDALVADEXResult(int requestCode, int resultCode, String data) {
                        JSONObject result = json(data);
                        // resultCode 0 gives state 1 and errCode 0. resultCode 1 with
                        // {"cancel":true,"code":-2,"desc":"x"} gives state 2, errCode -2 and
                        // errMsg "x". A non-JSON answer "fail" gives state 0, errCode 1 and errMsg
                        // "fail".
                        final int state = resultCode == 0 ? 1 : result.optBoolean("cancel") ? 2 : 0;
                        final int errCode = resultCode == 0 ? 0 : result.optInt("code", resultCode);
                        final String errMsg = result.optString("desc", data);
                        gl(new Runnable() {
                            @Override
                            public void run() {
                                // optInt falls back when "price" is missing or not numeric:
                                // {"price":600} and {"amount":600} both give 600, and "600" as a
                                // string is coerced too.
                                AppActivity.SingleSDKCallBack(state, errCode, errMsg, pay.optString("productId"),
                                        pay.optInt("price", pay.optInt("amount")));
                            }
                        });
                    }
                });
            }
        });
    }

    /** The JSON object in text; an empty one when the text is not a JSON object (e.g. "success"). */
    private static JSONObject json(String text) {
        try {
            // Null or non-object text throws here, and the exception is turned into an empty
            // object, so callers can use the opt getters without checks.
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Passes the role to the SDK, keeps it as "gameUserInfo" (the channel's pay reads it) and, for
     * types 1 to 4 (DHGameServerHandler.OpType), writes an audit record to "201".
     */
    public void submitRoleInfo(int type, String roleName, String roleId, String roleLevel, String areaId, String areaName,
                               String vipLevel, String userGuild, String roleBalance, int roleCreateTime) {
        final String info;
        try {
            // A null String argument leaves its key out of the JSON, because org.json removes a
            // mapping put with null.
            info = new JSONObject().put("type", type).put("roleName", roleName).put("roleId", roleId)
                    .put("roleLevel", roleLevel).put("areaId", areaId).put("areaName", areaName)
                    .put("vipLevel", vipLevel).put("userGuild", userGuild).put("roleBalance", roleBalance)
                    .put("roleCreateTime", roleCreateTime).toString();
        } catch (Exception e) {
            Log.e(TAG, "submitRoleInfo: " + e);
            // When the JSON cannot be built, nothing is cached, sent or audited.
            return;
        }
        // The cache is written synchronously on the caller's thread, before the SDK call is
        // queued, so code that runs after this method returns reads the new role.
        CacheManager.put("gameUserInfo", info);
        ui(new Runnable() {
            @Override
            public void run() {
                DALVADEXHelper.getInstance().setGameUserInfo(mActivity, "submitRoleInfo", info);
            }
        });
        String[] ops = {DHGameServerHandler.OpType.LOGIN, DHGameServerHandler.OpType.LOGOUT,
                DHGameServerHandler.OpType.CHANGE, DHGameServerHandler.OpType.INTO};
        // type 1 maps to LOGIN, 2 to LOGOUT, 3 to CHANGE and 4 to INTO. Types 0 or 5 still reach
        // the SDK and the cache but write no record.
        if (type >= 1 && type <= ops.length) {
            DHLogger.log(ops[type - 1], DHGameServerHandler.TAG, DHLogJson.Json().log(info).data("op_type", ops[type - 1]).toJson());
        }
    }

    public void trackEvent(final String event, String jsonString) {
        final Map<String, Object> values = new HashMap<>();
        try {
            // A null or empty string becomes "{}", so the event is tracked with no values. Text
            // that is not a JSON object is logged and the event is not tracked.
            JSONObject json = new JSONObject(jsonString == null || jsonString.isEmpty() ? "{}" : jsonString);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values keep their JSON types, so nested objects stay JSONObject or JSONArray and
                // a JSON null stays JSONObject.NULL.
                values.put(key, json.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "trackEvent " + event + ": " + e);
            return;
        }
        ui(new Runnable() {
            @Override
            public void run() {
                // Events go only to the log analysis channel, never to the firebase one.
                DHAnalysis2log.getInstance().trackEvent(mActivity, event, values);
            }
        });
    }

    // ---- tools union ----

    public void realNameAuth() {
        ui(new Runnable() {
            @Override
            public void run() {
                DALVADEXHelper.getInstance().realNameAuth(mActivity, toGame(-1));
            }
        });
    }

    public void checkRealNameAuth() {
        // Tools requests pass -1, so the plugin's own requestCode reaches the game.
        exec("tools", "checkRealName", -1);
    }

    public void getBindIdentify(String phoneNumber, int channelType) {
        exec("tools", "sendSms", -1, "mobile", phoneNumber, "type", channelType);
    }

    public void bindPhoneNumber(String phoneNumber, String identity, int channelType) {
        exec("tools", "bindPhone", -1, "mobile", phoneNumber, "code", identity, "type", channelType);
    }

    public void bind(int bindType) {
        exec("tools", "bindPhoneDialog", -1, "type", bindType);
    }

    public void showWebPageWithURL(String url, int width) {
        exec("tools", "showWebPage", -1, "url", url, "width", width);
    }

    public void showSDKCustomWindow(final String window) {
        ui(new Runnable() {
            @Override
            public void run() {
                // Nothing is reported back to the game for this call.
                VipDisplay.get().show(mActivity, window);
            }
        });
    }

    // ---- no plugin of this build serves these: the game gets their code with "Not supported" ----

    public void shareLinks(String contentURL, String contentTitle, String imageURL, String contentDescription, int sendScene) {
        // Both share calls report REQ_SHARE, so the game cannot tell which one a result belongs to
        // from its code alone.
        exec("share", "shareLinks", DALVADEXConst.REQ_SHARE, "url", contentURL, "title", contentTitle,
                "image", imageURL, "description", contentDescription, "scene", sendScene);
    }

    public void sharePhoto(String url, int sendScene) {
        exec("share", "sharePhoto", DALVADEXConst.REQ_SHARE, "url", url, "scene", sendScene);
    }

    public void playAd(int callbackID) {
        exec("ad", "playAd", DALVADEXConst.REQ_AD, "callbackId", callbackID);
    }

    public void couldPlayAd(int callbackID) {
        exec("ad", "couldPlayAd", DALVADEXConst.REQ_AD_READY, "callbackId", callbackID);
    }

    public void inviteFriends(String title, String content, String url, int channelType, String openid, int areaid, int level) {
        exec("social", "inviteFriends", DALVADEXConst.REQ_INVITE, "title", title, "content", content, "url", url,
                "type", channelType, "openid", openid, "areaId", areaid, "level", level);
    }

    public void getThirdPartyProfile(int channelType) {
        // getThirdPartyProfile and getThirdPartyFriendList share REQ_LINK_INFO, so their results
        // are told apart only by their data.
        exec("social", "getThirdPartyProfile", DALVADEXConst.REQ_LINK_INFO, "type", channelType);
    }

    public void getThirdPartyFriendList(int channelType) {
        exec("social", "getThirdPartyFriendList", DALVADEXConst.REQ_LINK_INFO, "type", channelType);
    }

    public void touchService(String name) {
        // Both service calls report REQ_EXEC.
        exec("service", "touchService", DALVADEXConst.REQ_EXEC, "name", name);
    }

    public void touchZendeskChat(String userKey, String userId, String userTags, String userName) {
        exec("service", "touchZendeskChat", DALVADEXConst.REQ_EXEC, "userKey", userKey, "userId", userId,
                "userTags", userTags, "userName", userName);
    }

    // ---- gamepad, by Android's own KeyEvent/MotionEvent ----

    public void GameSirInit() {
        int pads = 0;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // A device counts only when its sources contain every bit of SOURCE_GAMEPAD.
            if (device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                pads++;
            }
        }
        // The count is used only for the log. The flag is cleared, so input passes through until
        // GameSirConnect.
        mGamepadConnected = false;
        Log.d(TAG, "gamepads attached: " + pads);
    }

    public void GameSirConnect() {
        // The flag is set before the game is told, so input that arrives from then on is
        // forwarded. Event 1 means connect and 0 means disconnect.
        mGamepadConnected = true;
        gameSirEvent(1);
    }

    public void GameSirDisconnect() {
        mGamepadConnected = false;
        gameSirEvent(0);
    }

    private void gameSirEvent(final int event) {
        gl(new Runnable() {
            @Override
            public void run() {
                AppActivity.GameSirEvent(event);
            }
        });
    }

    /** While connected, a gamepad key goes to GameSirButton(down, keyCode, deviceId); returns whether it went. */
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // A gamepad button key code from any source counts, as does any key from a source with the
        // gamepad bits.
        boolean pad = KeyEvent.isGamepadButton(event.getKeyCode())
                || (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        // Returning false leaves the event to the activity's normal handling. ACTION_MULTIPLE is
        // never forwarded.
        if (!mGamepadConnected || !pad || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return false;
        }
        // Only ACTION_DOWN counts as down, so ACTION_UP sends false.
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        final int keyCode = event.getKeyCode();
        final int deviceId = event.getDeviceId();
        gl(new Runnable() {
            @Override
            public void run() {
                AppActivity.GameSirButton(down, keyCode, deviceId);
            }
        });
        // true tells the caller the event was consumed.
        return true;
    }

    /** While connected, a joystick move sends the left stick's axes to GameSirStick; returns whether it went. */
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only ACTION_MOVE events from a joystick source are taken. Only AXIS_X and AXIS_Y, the
        // left stick, are read; the other axes are not forwarded.
        if (!mGamepadConnected || (event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        // The axes are copied before posting, because the framework may recycle the MotionEvent
        // once dispatch returns.
        final float x = event.getAxisValue(MotionEvent.AXIS_X);
        final float y = event.getAxisValue(MotionEvent.AXIS_Y);
        gl(new Runnable() {
            @Override
            public void run() {
                AppActivity.GameSirStick(x, y);
            }
        });
        return true;
    }
}
