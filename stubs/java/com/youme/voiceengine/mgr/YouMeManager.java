// Stand-in for the YouMe voice SDK's com.youme.voiceengine.mgr.YouMeManager: only the members this app calls.
package com.youme.voiceengine.mgr;

import android.content.Context;
import android.util.Log;

/**
 * Init keeps the application context the native voice engine would use. No voice is handled here.
 */
public class YouMeManager {

    private static Context mContext;

    public static void Init(Context context) {
        mContext = context.getApplicationContext();
        Log.d("YouMeVoice", "Init " + mContext.getPackageName());
    }
}
