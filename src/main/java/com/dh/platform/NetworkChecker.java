/*
 * Reads the dynamic-config URLs and, when a response has netCheck set, asks DALVADEXHelper to run
 * a tools-plugin networkCheck event. The static netCheckRunning flag blocks new checks while one
 * is running. It is set before any request starts and cleared in onFailure. Each URL in the
 * comma-separated list gets its own GET, and all of them share the same flag.
 */
package com.dh.platform;

import android.app.Activity;

import com.dh.DALVADEXHelper;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.logsdk.log.Log;
import com.dh.server.DHUrl;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NetworkChecker {

    static volatile boolean netCheckRunning;

    public static void checkNetwork(final Activity activity) {
        // Returns when a check is already running or when the activity is null or finishing.
        if (netCheckRunning || (activity == null || activity.isFinishing())) {
           return;
        }
        
        netCheckRunning = true;
        
        try {
        	ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
        	String urls = DHUrl.queryUrl(activity, "dynamicConfig", null);
			// A single URL in the list still yields one request; the parameter map stays empty.
			for (String url : urls.split(",")) {
				DHHttpUtils.get(activity, url, param, new DHHttpCallBack<String>(activity, false, false) {

					@Override
					public void onFailure(Throwable error, int errorNo, String errorMsg) {
						Log.e(errorMsg);
						netCheckRunning = false;
					}

					@Override
	                public void onSuccess(String res) {
						try {
	                        JSONObject resJson = new JSONObject(res);
	                        Object value = resJson.opt("netCheck");
	                        boolean netCheck = false;
	                        // Only the exact string "true" or Boolean true enables the check, so
	                        // "TRUE", a missing key or any other type leave it false.
	                        if (value instanceof String) {
	                            netCheck = "true".equals(value);
	                        } else if (value instanceof Boolean) {
	                            netCheck =Boolean.TRUE.equals(value);
	                        }

	                        if (netCheck) {
	                        	try {
			            	    	// Builds
			            	    	// {"event_type":"networkCheck","plugin_type":"tools","unionsdk_type":"platform"}
			            	    	// for DALVADEXHelper.exec.
			            	    	JSONObject exec = new JSONObject()
		                            .put("event_type", "networkCheck")
		                            .put("plugin_type", "tools")
		                            .put("unionsdk_type", "platform");
		            	    	DALVADEXHelper.getInstance().exec(activity, exec.toString(), null);
			            	} catch (Throwable e) {
								Log.e(e.toString());
							}
	                        }
	                    } catch (Throwable e) {
	                    	Log.e(e.toString());
	                    }
					}
				}, 3, 1);
			}
        } catch (Throwable e) {
        	// Errors raised while reading the URLs or starting requests are logged and not
        	// rethrown.
        	Log.e(e.toString());
        }
    }
}
