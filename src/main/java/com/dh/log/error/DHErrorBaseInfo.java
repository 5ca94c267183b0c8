/*
 * Describes the device and app fields attached to error logs: getTags names the fields in a fixed
 * order, and valueFromTag turns one field name into its string value. The values come from device
 * helpers, manifest metadata, the session or constants. valueFromTag also answers record_id,
 * record_time, session_id, location and account names that are not in the list. Any unmatched
 * name, null lookup or thrown exception ends as an empty string, so callers never receive null.
 */
package com.dh.log.error;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.dh.log.DHBaseInfo;
import com.dh.log.DHLogInit;
import com.dh.log.DHLogger;
import com.dh.log.base.util.AndroidUtils;
import com.dh.log.base.util.DHDeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class DHErrorBaseInfo extends DHBaseInfo {

    @SuppressLint("NewApi")
    public DHErrorBaseInfo(Context context) {
        super(context);
    }

    //定义上报的字段
    double latitude = 0;
    /**
     * Both coordinates start at 0 and this class never changes them, so dev_lat and dev_lon report
     * "0.0" unless another class in the package sets these fields.
     */
    double longitude = 0;

    @Override
    public List<String> getTags() {
        // A new list is built on each call, so a caller may change it without affecting later
        // calls.
        List<String> listTag = new ArrayList<String>();
        listTag.add("dev_os");
        listTag.add("dev_osver");
        listTag.add("network_type");
        listTag.add("dev_brand");
        listTag.add("dev_model");
        listTag.add("android_id");
        listTag.add("source_name");
        listTag.add("sdk_name");

        listTag.add("product_id");
        listTag.add("pkg_name");

        listTag.add("from_ch");
        listTag.add("app_ver");
        listTag.add("dev_osver_orig");
        listTag.add("dh_eng");
        listTag.add("dev_serial");
        listTag.add("ram");
        listTag.add("ram_avail");

        listTag.add("LBCloudId");
        return listTag;
    }

    @Override
    public String valueFromTag(String tag) {
        // The empty default is returned for any name without a case, and also when a lookup throws
        // before the assignment completes.
        String value = "";
        try {
            // Switching on a null tag throws NullPointerException, which the catch below turns
            // into an empty result.
            switch (tag) {
                case "account_id":
                    value = "";
                    break;
                case "account_type":
                    value = "";
                    break;
                case "account_name":
                    value = "";
                    break;
                case "record_id":
                    // This record_id is 32 random characters, while DHErrorHandler fills a missing
                    // record_id with 64.
                    value = DHDeviceUtils.getStringRandom(32);
                    break;
                case "record_time":
                    value = DHDeviceUtils.getCurrentDate();
                    break;
                case "session_id":
                    value = DHLogInit.getSessionId();
                    break;
                case "channel_name":
                    value = DHDeviceUtils.getMateValue(context, "dh_channelName");
                    break;
                case "from_ch":
                    // Channel id, app id, dh_eng and LBCloudId all come from getMateValue, each
                    // under its own metadata key.
                    value = DHDeviceUtils.getMateValue(context, "dh_channelId");
                    break;
                case "dev_os":
                    value = "android";
                    break;
                case "dev_osver":
                    value = DHDeviceUtils.GetSystemVersionRelsase();
                    break;
                case "android_id":
                    value = DHDeviceUtils.getAndroidId(context);
                    break;
                case "dev_serial":
                    value = DHDeviceUtils.GetSerial();
                    break;
                case "dev_brand":
                    // Brand and model are lower-cased here without further screening. A null from
                    // the helper throws, and the field becomes empty.
                    value = DHDeviceUtils.GetBrand().toLowerCase();
                    break;
                case "dev_model":
                    value = DHDeviceUtils.GetPhoneModelName().toLowerCase();
                    break;
                case "network_type":
                    value = DHDeviceUtils.GetNetTypeName(context);
                    break;
                case "dev_res":
                    value = DHDeviceUtils.GetRatio(context);
                    break;
                case "dev_lat":
                    value = String.valueOf(latitude);
                    break;
                case "dev_lon":
                    value = String.valueOf(longitude);
                    break;
                case "dev_mac":
                    value = DHDeviceUtils.getMac(context);
                    break;

                case "dev_language":
                    value = DHDeviceUtils.getLanguage();
                    break;
                case "ram":
                    value = AndroidUtils.getRamTotal(context);
                    break;
                case "sdk_name":
                    value = "ods_dh";
                    break;
                case "sdk_ver":
                    value = "";
                    break;
                case "source_name":
                    value = "dh_ods";
                    break;
                case "product_id":
                    value = DHDeviceUtils.getMateValue(context, "dh_appId");
                    break;
                case "app_ver":
                    value = DHDeviceUtils.getVersionCode(context);
                    break;
                case "ram_avail":
                    value = AndroidUtils.getRamAvail(context);
                    break;
                case "pkg_name":
                    value = context.getPackageName();
                    break;

                case "dev_osver_orig":
                    // dev_osver carries the release string and dev_osver_orig the numeric API
                    // level, for example SDK_INT 30 becomes "30".
                    value = String.valueOf(Build.VERSION.SDK_INT);
                    break;
                case "dh_eng":
                    value = DHDeviceUtils.getMateValue(context, "dh_eng");
                    break;
                case "LBCloudId":
                    value = DHDeviceUtils.getMateValue(context, "LBCloudId");
                    break;
            }
        } catch (Exception e) {
            // Failures are logged under the 401 tag and then swallowed, so the field falls back to
            // the empty default.
            DHLogger.d("track_catch", "401", "logHandlerBase error " + " " + e.toString());
        }
        // A null returned by a helper is normalized to the empty string.
        return value == null ? "" : value;
    }
}
