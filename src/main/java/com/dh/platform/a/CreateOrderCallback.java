package com.dh.platform.a;

import com.dh.platform.entities.DHPlatformOrderResult;

/**
 * Answer of the server's order creation.
 */
public interface CreateOrderCallback {

    void onResult(DHPlatformOrderResult orderResult);

    void onFailed(int errorNo, String errorMsg);
}
