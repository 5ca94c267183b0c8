/*
 * Analysis plugin contract: init with an activity and a callback, then trackEvent with named event
 * values.
 */
package com.dh.plugin.base.analysis;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;

import java.util.Map;

public interface IDHAnalysis {

    void init(Activity activity, IDHSDKCallback callback);

    void trackEvent(Activity activity, String eventName, Map<String, Object> eventValue);
}
