package com.dh.platform.a;

import com.dh.platform.entities.DHPlatformLoginResult;

/**
 * Answer of the server's login check.
 */
public interface VerifyLoginCallback {

    void onResult(DHPlatformLoginResult loginResult);

    void onFailed(int errorNo, String errorMsg);
}
