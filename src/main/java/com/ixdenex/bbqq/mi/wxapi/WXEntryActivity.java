/*
 * Declares an activity that inherits all its behaviour from the Umeng WeChat callback activity.
 */
package com.ixdenex.bbqq.mi.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
