package com.dh.callback;

/**
 * Result of an SDK request: requestCode names the request (see DALVADEXConst), resultCode is 0 for
 * success and 1 for failure, data carries the answer.
 */
public interface IDHSDKCallback {

    void onDALVADEXResult(int requestCode, int resultCode, String data);
}
