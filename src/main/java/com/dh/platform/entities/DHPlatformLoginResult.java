package com.dh.platform.entities;

/**
 * The login the server confirmed: token and accountid for later requests, userinfo the JSON text
 * of the account's details (e.g. indulge {bindPhone, realName}).
 */
public class DHPlatformLoginResult {

    public String token;
    public String accountid;
    public String userinfo;

    public boolean isLogin() {
        return token != null && !token.isEmpty();
    }
}
