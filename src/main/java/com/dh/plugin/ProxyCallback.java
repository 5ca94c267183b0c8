package com.dh.plugin;

import com.dh.callback.IDHSDKCallback;

public class ProxyCallback implements IDHSDKCallback {

    final IDHSDKCallback mCallback;

    public ProxyCallback(IDHSDKCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onDALVADEXResult(int requestCode, int resultCode, String data) {
        // Every result is logged, even when no callback is set.
        StackPrintUtils.callPrint(requestCode, resultCode, data);
        if (mCallback != null) {
            // Only data with resultCode 0 goes through the parser.
            if (resultCode == 0) {
                data = PluginInfoParser.parseResult(requestCode, data);
            }
            mCallback.onDALVADEXResult(requestCode, resultCode, data);
        }
    }
}
