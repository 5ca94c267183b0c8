/*
 * Reports login, register, pay and other events to advertising media. A request posts channel,
 * product, role and account fields to a judge URL, merges the JSON reply into the caller's object,
 * and then hands it to response, which picks the client or server callback from its reportType.
 * Static helpers read a bundled JSON asset once and derive from it the plugin platforms, their
 * names, the special names and the channel platform, caching each in a static field. getCallback
 * wraps an SDK callback so that each result goes to the base callback and then to every plugin's
 * callback, with pay results rewritten as an order payload.
 */
package com.dh.platform.common;

import android.content.Context;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformRegistry;
import com.dh.server.DHUrl;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AdvertKit {

    protected static final String logTag = "DHUnion#advert";

    /**
     * Set once under the class lock; if reading fails it holds an empty object, so the asset is
     * not read again.
     */
    private static volatile JSONObject cachedConfig;
    /**
     * mNames and mPlatforms share indices, so entry i of one names entry i of the other.
     */
    private static volatile String [] mNames;
    private static volatile String [] mSpecs;
    private static volatile IDHPlatformUnion [] mPlatforms;
    private static volatile IDHSDKCallback [] mCallbacks;

    protected final String mName;
    protected final String mTag;
    /**
     * Upper-cased; used in log event names and to leave out one zone from the pay and
     * role-creation upload logs.
     */
    protected final String mZone;
    /**
     * When this equals the literal checked in response, the pay amount is turned into an integer.
     */
    protected final String mUnit;

    /**
     * The media name also serves as the zone, e.g. name "xyz" gives zone "XYZ" and tag
     * "DHUnion#advert.xyz".
     */
    public AdvertKit(String name, String unit) {
        this(name, unit, name);
    }

    public AdvertKit(String name, String unit, String zone) {
        mName = name;
        mZone = zone.toUpperCase();
        mTag = "DHUnion#advert." + mZone.toLowerCase();
        mUnit = unit;
    }

    /**
     * Accepts a JSONObject or anything whose String.valueOf parses as JSON; on a parse failure it
     * only logs, and the callback is never called.
     */
    public void pay(Object data, Callback<JSONObject> callback) {
        JSONObject object;
        if (data instanceof JSONObject) {
            object = (JSONObject) data;
        } else {
            try {
                object = new JSONObject(String.valueOf(data));
            } catch (Throwable e) {
                Log.e(mTag, e.toString());
                return;
            }
        }
        request("pay", object, callback);
    }

    /**
     * Null input becomes an empty object here and in the other event methods, so request has an
     * object to merge the reply into.
     */
    public void pay(JSONObject object, Callback<JSONObject> callback) {
        if (object == null) {
            object = new JSONObject();
        }
        request("pay", object, callback);
    }

    public void login(JSONObject object, Callback<JSONObject> callback) {
        if (object == null) {
            object = new JSONObject();
        }
        request("login", object, callback);
    }

    public void logout(JSONObject object, Callback<JSONObject> callback) {
        if (object == null) {
            object = new JSONObject();
        }
        request("logout", object, callback);
    }

    public void upgrade(JSONObject object, Callback<JSONObject> callback) {
        if (object == null) {
            object = new JSONObject();
        }
        request("upgrade", object, callback);
    }

    public void register(JSONObject object, Callback<JSONObject> callback) {
        if (object == null) {
            object = new JSONObject();
        }
        request("register", object, callback);
    }

    /**
     * Every outcome ends in response: a reply, an HTTP failure, or an exception while building the
     * request. The caller's object is changed in place; pay adds data to it, and the reply's keys
     * are copied into it.
     */
    public void request(final String action,
                        final JSONObject object,
                        final Callback<JSONObject> callback) {
        Log.d(mTag, "request " + action);
        try {
            final Context context = DHFramework.getInstance().getContext();
            // ConcurrentHashMap rejects null values, so a null from CacheManager or getRoleId
            // would throw here and go straight to response without a request.
            final ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
            map.put("media", mName);
            map.put("devOs", "android");
            map.put("eventName", action);
            // currency_amount is read as an int in hundredths. For example, 999 becomes 9.99, and
            // a cached discount of "0.8" turns it into 7.992, which is stored as both data and
            // money.
            if ("pay".equals(action)) {
                BigDecimal money = BigDecimal.valueOf(object.optInt("currency_amount"));
                money = money.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                String discount = CacheManager.getString("dh_scale_price_discount");
                if (!TextUtils.isEmpty(discount)) {
                    money = money.multiply(new BigDecimal(discount));
                }
                String amount = money.toString();
                object.put("data", amount);
                map.put("money", amount);
            }
            map.put("channel", CacheManager.getString("dh_channelId"));
            map.put("productId", CacheManager.getString("dh_appId"));
            map.put("mainChannel", CacheManager.getString("dh_mainchannel"));
            map.put("secondChannel", CacheManager.getString("dh_secochannel"));
            map.put("roleId", DHPlatform.getGameUserInfo().getRoleId());
            map.put("accountId", CacheManager.getString("accountid"));
            Log.d(mTag, "params -> " + map);
            String url = DHUrl.queryUrl(context, "media_upload_judge", null);
            DHHttpUtils.postJson(context, url, map, new DHHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d(mTag, "request onSuccess: " + result);
                    // The raw reply is added to the map only for the success log.
                    map.put("result", result);
                    DHLogger.d("000000::SDK_CLIENT_MEDIA_REQUEST_SUC", "401",
                            DHLogJson.Json().log(new Gson().toJson(map)).toJson());
                    // Each reply key overwrites the same key in object, so the reply can replace
                    // data or set reportType; an unparsable reply leaves object as it was built.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            Iterator<String> it = json.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                try {
                                    object.put(key, json.opt(key));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(mTag, "request onError: " + e + ", " + result);
                        }
                    }
                    response(action, object, callback);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String errorMsg) {
                    Log.e(mTag, "request onFailure: " + errorNo + ", " + errorMsg);
                    map.put("code", errorNo + "");
                    map.put("msg", errorMsg);
                    DHLogger.e("000000::SDK_CLIENT_MEDIA_REQUEST_FAIL", "401",
                            DHLogJson.Json().log(new Gson().toJson(map)).toJson());
                    // With no reply merged, object has no reportType, so response treats it as a
                    // client report.
                    response(action, object, callback);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(mTag, e.toString());
            response(action, object, callback);
        }
    }

    /**
     * pay, login and register call onServer when reportType is "server" and onClient otherwise; a
     * missing reportType counts as "error".
     */
    public void response(final String action,
                         final JSONObject object,
                         final Callback<JSONObject> callback) {
        Log.d(mTag, "response " + action);
        try {
            String report = object.optString("reportType", "error");
            Log.w(mTag, action + " by " + report);
            switch (action) {
                case "pay": {
                    // data may be a string such as "7.992", which optDouble parses; a missing or
                    // unparsable value gives the fallback 0, which is discarded below.
                    Number number = object.optDouble("data", 0);
                    if ("分".equals(mUnit)) {
                        // This rounds to the nearest cent, e.g. 9.5 becomes 950 and 0.29 becomes 29.
                        number = (int) Math.round(number.doubleValue() * 100);
                    }
                    // Zero, negative and NaN amounts never reach the callback; unit and amount are
                    // added to object only when they do.
                    if (!Double.isNaN(number.doubleValue()) && !(number.doubleValue() <= 0)) {
                        object.put("unit", mUnit);
                        object.put("amount", number);
                        try {
                            if (report.equals("server")) {
                                callback.onServer(object);
                            } else {
                                callback.onClient(object);
                                // Client pay reports are logged with amount, unit, report type and
                                // orderid for every zone except the one compared here.
                                if (!"TOUTIAO".equals(mZone)) {
                                    DHLogger.d("000000::SDK_CLIENT_PAY_UPLOAD_" + mZone, "401",
                                            DHLogJson.Json().log(new JSONObject().put("amount", object.opt("amount")).put("unit", mUnit).put("report", report).toString()).data("sdk_server_order", object.optString("orderid")).toJson());
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Log.e(mTag, e.toString());
                        }
                    } else {
                        Log.e(mTag, action + " discard " + number);
                    }
                    break;
                } case "login":
                  case "register":
                try {
                    if (report.equals("server")) {
                        callback.onServer(object);
                    } else {
                        callback.onClient(object);
                        // Only client reports are logged; login logs for every zone, while
                        // register leaves out the same zone as pay.
                        switch (action) {
                            case "login":
                                DHLogger.d("000000::SDK_CLIENT_LOGIN_UPLOAD_" + mZone, "401",
                                        DHLogJson.Json().log(report).toJson());
                                break;
                            case "register":
                                if (!"TOUTIAO".equals(mZone)) {
                                    DHLogger.d("000000::SDK_CLIENT_CREATEROLE_UPLOAD_" + mZone, "401",
                                            DHLogJson.Json().log(report).toJson());
                                }
                                break;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(mTag, e.toString());
                }
                    break;
                // logout, upgrade and any other action skip the reportType check; an exception
                // from the callback here is caught by the outer handler.
                default:
                    callback.onClient(object);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(mTag, e.toString());
        }
    }

    /**
     * Callers share the one cached JSONObject instance.
     */
    public static JSONObject getAdvert() {
        return loadConfig();
    }

    /**
     * Double-checked locking on the volatile field: the first caller reads the asset in 256-byte
     * chunks and parses it as UTF-8, and later callers return the cached object without taking the
     * lock.
     */
    private static JSONObject loadConfig() {
        if (cachedConfig == null) {
            synchronized (AdvertKit.class) {
                if (cachedConfig == null) {
                    JSONObject object;
                    try {
                        Context context = DHFramework.getInstance().getContext();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        try (InputStream input = context.getAssets().open("dh_advert_config.json")) {
                            byte[] buffer = new byte[256];
                            int len;
                            while ((len = input.read(buffer)) > 0) {
                                output.write(buffer, 0, len);
                            }
                        }
                        object = new JSONObject(output.toString("UTF-8"));
                    } catch (Throwable e) {
                        Log.e(e.toString());
                        object = new JSONObject();
                    }
                    cachedConfig = object;
                }
            }
        }
        return cachedConfig;
    }

    /**
     * Cached after the first call; a missing plugins key yields an empty array, which is cached as
     * well.
     */
    public static String[] getNames() {
        String [] array = mNames;
        if (array == null) {
            array = getArray("plugins");
            mNames = array;
        }
        return array;
    }

    /**
     * getCallback matches these names against plugin names to keep results with what 2 from those
     * plugins.
     */
    public static String[] getSpecs() {
        String [] array = mSpecs;
        if (array == null) {
            array = getArray("specifics");
            mSpecs = array;
        }
        return array;
    }

    /**
     * Not cached itself; each item goes through optString, so non-string items become their string
     * form, e.g. 5 becomes "5".
     */
    public static String[] getArray(String key) {
        JSONArray array = loadConfig().optJSONArray(key);
        String [] result;
        if (array == null) {
            result = new String[0];
        } else {
            result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
        }
        return result;
    }

    /**
     * No pay info is attached here. If what is 2, reading from the null info throws inside a
     * caught block, so plugins receive data as it arrived.
     */
    public static IDHSDKCallback getCallback(IDHSDKCallback base) {
        return getCallback(base, null);
    }

    /**
     * The base callback gets the untouched data first; only then is a result with what 2
     * rewritten, and the plugins get the rewritten data.
     */
    public static IDHSDKCallback getCallback(final IDHSDKCallback base, final DHPlatformPayInfo info) {
        return new IDHSDKCallback() {
            @Override
            public void onDALVADEXResult(int what, int value, String data) {
                try {
                    if (base != null) {
                        Log.d("AdvertKit callback:" + what + "," + value + "," + data);
                        base.onDALVADEXResult(what, value, data);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The order id comes from data's orderId, else info.dhorder, else the client
                // order. For channel 1058, data is replaced only when data itself carried an order
                // id.
                if (what == 2){
                    String orderId = null;
                    try {
                        orderId = new JSONObject(data).optString("orderId");
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    try {
                        Log.e(logTag,"order is " + orderId);
                        String channelId = CacheManager.getString("dh_channelId");
                        if ("1058".equals(channelId)) {
                            if (!TextUtils.isEmpty(orderId)) {
                                data = new JSONObject()
                                        .put("content_name", info.getProName())
                                        .put("content_id", info.getProId())
                                        .put("content_type", info.getProName())
                                        .put("orderid", orderId)
                                        .put("currency_amount", info.getPrice())
                                        .toString();
                            }
                        } else {
                            if (TextUtils.isEmpty(orderId)){
                                Log.e("pay order use serverOrder");
                                orderId = info.dhorder;
                            }

                            if (TextUtils.isEmpty(orderId)) {
                                Log.e("pay order use clientOrder");
                                orderId = info.getSdkClientOrder();
                            }

                            data = new JSONObject()
                                    .put("content_name", info.getProName())
                                    .put("content_id", info.getProId())
                                    .put("content_type", info.getProName())
                                    .put("orderid", orderId)
                                    .put("currency_amount", info.getPrice())
                                    .toString();
                        }
                        Log.e(logTag,"pay data:"+data.toString());
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                // Entry i of plugins pairs with getNames()[i]. For what 2, plugins whose name is
                // in specifics are skipped, and a failure in one plugin does not stop the rest.
                IDHPlatformUnion [] plugins = getPlatforms();

                if (plugins != null) {
                    pluginLoop:
                    for (int i = 0; i < plugins.length; i++) {
                        try {
                            String name = getNames()[i];
                            if (what == 2) {
                                for (String spec : getSpecs()) {
                                    if (name.equals(spec)) {
                                        continue pluginLoop;
                                    }
                                }
                            }
                            IDHPlatformUnion plugin = plugins[i];
                            if (plugin != null) {
                                IDHSDKCallback callback = plugin.getDALVADEXCallback();
                                if (callback != null) {
                                    Log.w(logTag, name + " (" + what + ", " + value + ", " + data + ")");
                                    callback.onDALVADEXResult(what, value, data);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    /**
     * The cached array is reused when it is at least as long as the plugin list, and every slot is
     * refreshed. A slot holds null where its plugin or callback is missing, and callers receive
     * the shared array.
     */
    public static IDHSDKCallback[] getCallbacks() {
        IDHPlatformUnion [] plugins = getPlatforms();
        IDHSDKCallback [] result = mCallbacks;
        int len = plugins.length;
        if (result == null || result.length < len) {
            result = new IDHSDKCallback[len];
            mCallbacks = result;
        }
        for (int i = 0; i < result.length; i++) {
            IDHSDKCallback callback = null;
            if (i < len && plugins[i] != null) {
                callback = plugins[i].getDALVADEXCallback();
            }
            result[i] = callback;
        }
        return result;
    }

    /**
     * Loads one platform per configured name, in the same order, only once; getCallback and
     * getCallbacks skip null entries.
     */
    public static IDHPlatformUnion [] getPlatforms() {
        IDHPlatformUnion [] result = mPlatforms;
        if (result == null) {
            String [] names = getNames();
            result = new IDHPlatformUnion[names.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = PlatformRegistry.loadPlatform(names[i]);
            }
            mPlatforms = result;
            return result;
        }
        return result;
    }

    private static String mPName;

    /**
     * Taken from the config's channel key, with optString giving an empty string if it is absent,
     * and cached after the first read.
     */
    public static String getName() {
        String result = mPName;
        if (result == null) {
            result = loadConfig().optString("channel");
            mPName = result;
        }
        return result;
    }

    private static IDHPlatformUnion mPImpl;

    /**
     * A null result is not cached, so a later call loads the platform again.
     */
    public static IDHPlatformUnion getPlatform() {
        IDHPlatformUnion result = mPImpl;
        if (result == null) {
            String name = getName();
            result = PlatformRegistry.loadPlatform(name);
            mPImpl = result;
        }
        return result;
    }

    /**
     * response calls onServer when the merged reportType is "server" and onClient in every other
     * case.
     */
    public interface Callback<Result> {
        void onClient(Result result);
        void onServer(Result result);
    }

}
