/*
 * Supplies the device, hardware, channel and app fields sent with game logs. getTags lists the
 * field names, and valueFromTag maps one name to its string value using device helpers, manifest
 * metadata read through getMateValue, Build and constants. Names without a case, including
 * dev_os_custom and dev_osver_custom from the list, produce an empty string. Any exception also
 * produces an empty string and is swallowed with no log line. Compared with the error variant,
 * this adds chip, locale, location and advertising-channel fields, and it screens brand and model
 * through compileExChar.
 */
package com.dh.log.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.dh.log.DHBaseInfo;
import com.dh.log.DHLogInit;
import com.dh.log.base.util.AndroidUtils;
import com.dh.log.base.util.DHDeviceUtils;
import com.dh.log.base.util.DHUtils;

import java.util.ArrayList;
import java.util.List;

public class DHGameBaseInfo extends DHBaseInfo {

    @SuppressLint("NewApi")
    public DHGameBaseInfo(Context context) {
        super(context);
    }

    //定义上报的字段
    double latitude = 0;
    /**
     * Both coordinates start at 0 and this class never assigns them, so dev_lat and dev_lon report
     * "0.0" unless another class in the package sets these fields.
     */
    double longitude = 0;

    @Override
    public List<String> getTags() {
        // Tags are added in a fixed order. A tag added here needs a matching case in valueFromTag,
        // or it reports an empty value.
        List<String> listTag = new ArrayList<String>();
        listTag.add("dev_os");
        listTag.add("dev_osver");
        listTag.add("dev_res");
        listTag.add("network_type");
        listTag.add("dev_brand");
        listTag.add("dev_model");
        listTag.add("dev_os_custom");
        listTag.add("dev_osver_custom");
        listTag.add("dev_language");
        listTag.add("android_id");
        listTag.add("dev_lon");
        listTag.add("dev_lat");
        listTag.add("source_name");
        listTag.add("sdk_name");
        listTag.add("dev_name");
        //chip
        listTag.add("cpu_model");
        // cpu_frequency and gpu_model are listed here, but valueFromTag always returns an empty
        // string for both.
        listTag.add("cpu_cores");
        listTag.add("cpu_frequency");
        listTag.add("gpu_model");
        listTag.add("ram");
        listTag.add("ram_avail");


        listTag.add("product_id");
        listTag.add("pkg_name");

        listTag.add("channel_name");
        // ad_id and user_ip are listed here, but valueFromTag returns an empty string for each.
        listTag.add("ad_id");
        listTag.add("from_ch");
        listTag.add("user_ip");
        listTag.add("app_ver");

        listTag.add("ad_channel");
        listTag.add("ad_subchannel");
        listTag.add("dev_serial");
        listTag.add("LBCloudId");
        return listTag;
    }

    @Override
    public String valueFromTag(String tag) {
        // This empty default is returned for names without a case, such as dev_os_custom, and when
        // a lookup throws before assigning.
        String value = "";
        try {
            // A null tag makes the switch throw NullPointerException, which the silent catch turns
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
                    // record_id is 32 random characters, and record_time is the current date from
                    // the same helper class.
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
                case "ad_id":
                    value = "";
                    break;
                case "ad_channel":
                    // ad_channel and ad_subchannel read the dh_mainchannel and dh_secochannel
                    // metadata keys. ad_type reads dh_adName but is not in getTags.
                    value = DHDeviceUtils.getMateValue(context, "dh_mainchannel");
                    break;
                case "ad_subchannel":
                    value = DHDeviceUtils.getMateValue(context, "dh_secochannel");
                    break;
                case "ad_type":
                    value = DHDeviceUtils.getMateValue(context, "dh_adName");
                    break;
                case "from_ch":
                    value = DHDeviceUtils.getMateValue(context, "dh_channelId");
                    break;
                case "dev_os":
                    value = "android";
                    break;
                case "dev_osver":
                    value = DHDeviceUtils.GetSystemVersionRelsase();
                    break;
                case "user_ip":
                    value = "";
                    break;
                case "android_id":
                    value = DHDeviceUtils.getAndroidId(context);
                    break;
                case "dev_serial":
                    value = DHDeviceUtils.GetSerial();
                    break;
                case "dev_brand":
                    String tempBrand = DHDeviceUtils.GetBrand().toLowerCase();
                    // When compileExChar returns true for the lower-cased brand, an empty string
                    // is sent; otherwise the brand is sent unchanged. The model below follows the
                    // same rule.
                    value = DHUtils.compileExChar(tempBrand) ? "" : tempBrand;
                    break;
                case "dev_model":
                    String tempMode = DHDeviceUtils.GetPhoneModelName().toLowerCase();
                    value = DHUtils.compileExChar(tempMode) ? "" : tempMode;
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
                case "cpu_model":
                    value = AndroidUtils.getCpuModel();
                    break;
                case "cpu_cores":
                    value = AndroidUtils.getCpuCores();
                    break;
                case "gpu_model":
                    value = "";
                    break;
                case "cpu_frequency":
                    value = "";
                    break;
                case "dev_name":
                    // dev_name is Build.DEVICE, the device's code name, which is a different value
                    // from the model reported by dev_model.
                    value = Build.DEVICE;
                    break;
                case "sdk_name":
                    value = "ods_dh";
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
                case "LBCloudId":
                    // LBCloudId is read from metadata under the same key name as the tag.
                    value = DHDeviceUtils.getMateValue(context, "LBCloudId");
                    break;
            }
        } catch (Exception e) {

        }
        // Exceptions are dropped without logging, unlike the error variant, and a null from a
        // helper becomes the empty string.
        return value == null ? "" : value;
    }
}
