/*
 * Supplies the device and app fields that DHLogInit merges into the logger's base JSON. getTags
 * names the keys and valueFromTag resolves each key to a string, mostly through DHDeviceUtils and
 * the Context held by the base class. A class like this is handed to DHLogInit.Builder.baseInfo,
 * and build passes it to DHUtils.pushInfo before the user's own values are applied on top.
 */
package com.dh.log;

import android.content.Context;

import com.dh.log.base.util.DHDeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class DHLogBaseInfo extends DHBaseInfo{


    public DHLogBaseInfo(Context context){
        super(context);
    }


    @Override
    public List<String> getTags() {
        // A fresh list is built on every call. A key with no matching case in valueFromTag, such
        // as dev_uuid, resolves to the empty string.
        List<String> tags = new ArrayList<>();
        tags.add("dev_uuid");
        tags.add("dev_os");
        tags.add("dev_osver");
        tags.add("dev_res");
        tags.add("pkg_name");
        tags.add("app_ver");
        tags.add("network_type");
        tags.add("dev_brand");
        tags.add("dev_model");
        tags.add("dev_imei");
        tags.add("dev_mac");
        tags.add("dev_language");
        tags.add("record_id");
        tags.add("record_time");
        tags.add("session_id");
        tags.add("source_name");
        tags.add("sdk_name");
        tags.add("sdk_ver");
        tags.add("product_id");
        tags.add("android_id");
        return tags;
    }



    @Override
    public String valueFromTag(String tag) {
        // Unknown tags fall through with this empty string rather than null, as does sdk_ver, so a
        // caller gets "" for any key that is not resolved.
        String value = "";
        switch (tag){
            case "dev_os":
                value = "android";
                break;
            case "dev_osver":
                value = DHDeviceUtils.GetSystemVersionRelsase();
                break;
            case "dev_res":
                value = DHDeviceUtils.GetRatio(context);
                break;
            case "pkg_name":
                value = context.getPackageName();
                break;
            case "app_ver":
                value = DHDeviceUtils.getVersionCode(context);
                break;
            case "network_type":
                value =DHDeviceUtils.GetNetTypeName(context);
                break;
            case "dev_brand":
                value =  DHDeviceUtils.GetBrand();
                break;
            case "dev_model":
                value =  DHDeviceUtils.GetPhoneModelName();
                break;
            case "dev_imei":
                value = DHDeviceUtils.GetPhoneIMEI(context);
                break;
            case "dev_mac":
                value = DHDeviceUtils.getMac(context);
                break;
            case "dev_language":
                value =  DHDeviceUtils.getLanguage();
                break;
            case "record_id":
                // A new 32-character random string is made on each call, so record_id differs
                // every time the value is read.
                value = DHDeviceUtils.getStringRandom(32);
                break;
            case "record_time":
                value = DHDeviceUtils.getCurrentDate();
                break;
            case "session_id":
                // This is shared with DHLogInit: the session id is generated on first use and then
                // reused, unlike record_id.
                value = DHLogInit.getSessionId();
                break;
            case "source_name":
                value = "dh_ods";
                break;
            case "sdk_name":
                value = "ods_dh";
                break;
            case "product_id":
                value = DHDeviceUtils.getMateValue(context,"dh_appId");
                break;
            case "sdk_ver":
                value = "";
                break;
            case "android_id":
                value = DHDeviceUtils.getAndroidId(context);
                break;
            default:break;

        }
        return value;
    }





}
