/*
 * Stand-in for the Umeng share SDK's WeChat callback activity (com.umeng.socialize.weixin.view.WXCallbackActivity).
 * WeChat starts it with the result of a share or sign-in; this stand-in takes that intent and finishes.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        Log.d("WXCallbackActivity", "intent " + intent);
        finish();
    }
}
