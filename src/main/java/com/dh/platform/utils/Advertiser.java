/*
 * Builds an AdvertKit configured with a name, unit and zone collected by the nested Builder. It
 * exposes pay, login, logout, upgrade and register calls that pass their JSON arguments and
 * callback straight to the superclass.
 */
package com.dh.platform.utils;

import com.dh.platform.common.AdvertKit;

import org.json.JSONObject;

public class Advertiser extends AdvertKit {

    public Advertiser(Builder builder) {
        super(builder.name, builder.unit, builder.zone);
    }

    /**
     * A JSONObject argument binds to the JSONObject overload at compile time, so only other
     * argument types reach this one.
     */
    public void pay(Object data, Callback<JSONObject> callback) {
        super.pay(data, callback);
    }

    public void pay(JSONObject payload, Callback<JSONObject> callback) {
        super.pay(payload, callback);
    }

    public void login(JSONObject body, Callback<JSONObject> callback) {
        super.login(body, callback);
    }

    public void logout(JSONObject body, Callback<JSONObject> callback) {
        super.logout(body, callback);
    }

    public void upgrade(JSONObject body, Callback<JSONObject> callback) {
        super.upgrade(body, callback);
    }

    public void register(JSONObject body, Callback<JSONObject> callback) {
        super.register(body, callback);
    }

    public static class Builder {

        private String name;
        private String unit;
        private String zone;

        public Builder zone(String zone) {
            this.zone = zone;
            return this;
        }

        /**
         * Each call overwrites zone. Known names map to fixed codes and any other name is
         * upper-cased, so "abc" gives "ABC". Call zone after name to override the result, and note
         * that a null name throws NullPointerException from the switch.
         */
        public Builder name(String name) {
            this.name = name;
            switch (name) {
                case "hotcloud":
                    zone = "REYUN";
                    break;
                case "douyin_dp":
                    zone = "SHUANGTONG";
                    break;
                case "gdt":
                    zone = "GUANGDIANTONG";
                    break;
                case "oceanengine":
                    zone = "TOUTIAO";
                    break;
                default:
                    zone = name.toUpperCase();
                    break;
            }
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Advertiser build() {
            return new Advertiser(this);
        }
    }

    /**
     * Redeclares onClient and onServer from AdvertKit.Callback, so callers can implement this
     * interface alone.
     */
    public interface Callback<Result> extends AdvertKit.Callback<Result> {
        @Override
        void onClient(Result result);

        @Override
        void onServer(Result result);
    }
}
