// Stand-in for the YouMe IM SDK's com.youme.im.IMEngine: only the members this app calls.
package com.youme.im;

import android.content.Context;
import android.util.Log;

/**
 * init keeps the application context the native IM engine would use. No messaging happens here.
 */
public class IMEngine {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
        Log.d("YouMeIM", "init " + mContext.getPackageName());
    }
}
