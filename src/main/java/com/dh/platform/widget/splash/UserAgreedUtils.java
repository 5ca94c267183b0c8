package com.dh.platform.widget.splash;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHPermissionUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.logsdk.log.Log;

import java.util.ArrayList;

/**
 * The user agreement state: whether the user has agreed ("user_perm_confirm"), whether the
 * agreement shipped with the app (string dh_user_agreed_index) is newer than the one agreed to,
 * the agreement dialog and the permission request that follows agreement.
 */
public class UserAgreedUtils {
	/** BaseSpashActivity.onRequestPermissionsResult handles this request code. */
	static final int REQUEST_CODE = 65670;
	private static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static UserAgreedUtils mInstance;

	/** Holds no context: every call takes the caller's own. */
	public static synchronized UserAgreedUtils getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new UserAgreedUtils();
		}
		return mInstance;
	}

	/** True until the user has agreed (BaseSpashActivity saves "user_perm_confirm" as "true"). */
	public boolean isFristInstall(Activity activity) {
		return !"true".equals(CacheManager.getString("user_perm_confirm"));
	}

	/** True when the user agreed to an older agreement than the one this build ships. */
	public boolean isUserAgreedUpdataIndex(Activity activity) {
		String agreed = DHSPUtils.getInstance(activity).getString("user_agreed_index", "");
		return !TextUtils.isEmpty(agreed) && !agreed.equals(DHResourceUtils.getString("dh_user_agreed_index", activity));
	}

	/** Asks, with request code 65670, for those basic permissions not yet granted. */
	public void autoRequestPermissions(Activity activity) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (!DHPermissionUtils.hasSelfPermission(activity, permission)) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
		}
	}

	/** Records the agreement index the user has just agreed to. */
	public void setPrivacyChecked(Application application, Context context) {
		String index = DHResourceUtils.getString("dh_user_agreed_index", context);
		Log.d("setPrivacyChecked " + index);
		DHSPUtils.getInstance(application).setString("user_agreed_index", index);
	}

	public void showUserAgreedsDialog(Activity activity, UserAgreedDialog.MessageListener listener) {
		new UserAgreedDialog(activity, listener).show();
	}
}
