/*
 * Drives app launch from a splash activity. onCreate loads config, records deep-link launch
 * parameters and, when a subclass sets flag bit 1, goes full screen and calls onScreen. onScreen
 * lets the subclass build its view, then either runs the consent flow, whose success calls
 * onProcess and whose refusal kills the process, or calls onProcess directly. onProcess reports
 * launch telemetry through onPrepare and calls onSplash, and a subclass ends the splash with
 * onComplete, which starts the game activity and finishes. permissionsListener is shared state:
 * the consent paths store it, and the agreement dialog, the alert and the permission result call
 * it later.
 */
package com.dh.platform.widget.splash;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dh.DALVADEXConst;
import com.dh.DALVADEXHelper;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.manager.ConfigManager;
import com.dh.framework.utils.DHHookUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHPermissionUtils;
import com.dh.framework.utils.DHSPUtils;
import com.dh.framework.utils.DHUnionUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.utils.PlatformRegistry;
import com.dh.plugin.base.analysis.DHBaseAnalysis;
import com.dh.server.DHServer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseSpashActivity extends Activity {
	protected Activity mActivity = this;
	/**
	 * A subclass may set this. Otherwise onComplete loads the class named in the gameAcitivityName
	 * metadata.
	 */
	protected Class<?> mGame;
	protected Bundle configData;
	private PermissionsListener permissionsListener;
	/**
	 * Cache for optResources, filled on first use.
	 */
	protected Resources mResources = null;
	private String[] permissionName;

	public BaseSpashActivity() {
		this.permissionName = new String[] { Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configData = DHFramework.getInstance().getConf(this).DATA;
		saveLaunchParams(getIntent());
		// Only subclasses that return flag bit 1 get the splash path. With the base value 0 the
		// activity just loads config and launch data.
		if ((getFlags() & 1) == 1) {
			Log.w("onCreate");
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setFullScreen();
			// A second splash over a running task finishes at once, unless the intent carries
			// restartApp=true.
			if (isTaskRoot() || getIntent().getBooleanExtra("restartApp", false)) {
				onScreen();
			} else {
				Log.e("Repeat splash screen");
				finish();
			}
		}
	}

	protected void onScreen() {
		Log.w("onScreen");
		setScreen();
		// Consent runs only when isFristInstall returns true and the config does not set
		// close_permission_check. dh_mode picks the flow: 1 goes to the agreement dialog and any
		// other value goes to the alert.
		if (isFristInstall(this) && isCheck()) {
			hasBasicPermission(configData.getInt("dh_mode"), new PermissionsListener() {
				@Override
				public void onSuccess() {
					onProcess();
				}
				@Override
				public void onFail() {
					killProcess();
				}
			});
		} else {
			onProcess();
		}
	}

	protected void onPrepare() {
		Log.w("onPrepare");
		uploadLaunchAndSplashStart(); // 上报进入游戏
	}

	protected void onSplash() {
		Log.w("onSplash");
	}

	protected void onProcess() {
		Log.w("onProcess");
		onPrepare();
		onSplash();
	}
	
	protected void onComplete() {
		Log.w("onComplete");
		uploadSplashFinish();
		// A failed class lookup prints the error and returns before startActivity and finish, so
		// the splash stays on screen after the splash-finished flag has already been set.
		if (mGame == null) {
			try {
				mGame = Class.forName(DHMetaDataUtils.getString(this, "gameAcitivityName"));
			} catch (Throwable e) {
				e.printStackTrace(); return;
			}
		}
		Intent intent = new Intent(this, mGame);
		startActivity(intent);
		// Passing zero for both animations switches to the game with no transition.
		overridePendingTransition(0, 0);
		finish();
	}
	
	protected int getFlags() {
		return 0;
	}
	
	protected int getId(String type, String name) {
		String packageName = getPackageName();
		Resources resources = optResources();
		int identifier = 0, count = 0;
		// The name is looked up up to three times, stopping at the first nonzero id. A result of 0
		// means it was not found in any of the tries.
		while (identifier == 0 && count < 3) {
			identifier = resources.getIdentifier(name, type, packageName);
			count ++;
		}
		return identifier;
	}
	
	protected int getPeriod() {
		// Returns Integer.MIN_VALUE when open_splash is false. Otherwise it uses splash_time,
		// mapping 0 or a missing value to 3000 and capping anything from 8000 up at 8000: 12000
		// gives 8000 and 5000 stays 5000. Negative values pass through unchanged.
		int period = Integer.MIN_VALUE;
		if (configData.getBoolean("open_splash", true)) {
			period = configData.getInt("splash_time", 0);
			if (period == 0) {
				period = 3000;
			} else if (period >= 8000) {
				period = 8000;
			}
		}
		return period;
	}
	
	@SuppressWarnings("deprecation")
	protected Drawable optDrawable(String name) {
		// A name that resolves to id 0 makes getDrawable throw Resources.NotFoundException.
		return optResources().getDrawable(getId("drawable", name), null);
	}
	
	protected Resources optResources() {
		Resources resources = mResources;
		if (resources == null) {
			resources = getResources();
			try {
				Locale locale = resources.getConfiguration().locale;
				// Language zh with any country but CN, e.g. zh_TW, gets a separate Resources
				// object forced to zh_CN. All other locales use getResources() unchanged.
				if ("zh".equals(locale.getLanguage()) && !"CN".equals(locale.getCountry())) {
					resources = getPackageManager().getResourcesForApplication(getPackageName());
					Configuration configure = resources.getConfiguration();
					configure.locale = new Locale("zh", "CN");
					resources.updateConfiguration(configure, null);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The result is cached even when the locale switch failed and printed its error, so
			// the check runs once per activity.
			mResources = resources;
		}
		return resources;
	}

	protected void setScreen() {}

	protected void setFullScreen() {
		// Translucent bars need API 19. Transparent bar colors are set only from API 21 up to, but
		// not including, API 35.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
		}
		// SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so the else branch leaves it out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE 	//保持布局状态
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 	//状态栏覆盖到layout上
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 	//隐藏导航栏
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 	//隐藏导航栏
					| View.SYSTEM_UI_FLAG_FULLSCREEN 	//全屏
					| View.SYSTEM_UI_FLAG_IMMERSIVE 	//沉浸模式
					);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE 	//保持布局状态
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 	//状态栏覆盖到layout上
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 	//隐藏导航栏
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 	//隐藏导航栏
					| View.SYSTEM_UI_FLAG_FULLSCREEN 	//全屏
					);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to the running splash is parsed the same way as the launch
		// intent.
		saveLaunchParams(intent);
	}

	private void saveLaunchParams(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();

			JSONObject uriKeyAndValue = null;
			String uriName = "";
			JSONObject launchData = new JSONObject();

			// An intent whose fromPackage extra equals this fixed package name gets the key "dh"
			// plus the cached dh_appId, and a fromPackage entry is added.
			if("com.vivo.game".equals(intent.getStringExtra("fromPackage"))) {
				System.out.println("openGame Uri vivotequan");
				uriName = "dh" + CacheManager.getString("dh_appId");
				try {
					launchData.put("fromPackage", "com.vivo.game");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (uri != null) {
				System.out.println("openGame Uri:" + uri.toString());
				Set<String> paramKeys = uri.getQueryParameterNames();
				uriName = uri.getScheme();
				for (String key : paramKeys) {
					String value = uri.getQueryParameter(key);
					try {
						launchData.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Nothing is sent or stored when neither source produced a key.
			if(!TextUtils.isEmpty(uriName)){
				System.out.println("openGame Uri launch Param Name: " + uriName + ", Value: " + launchData.toString());
				uriKeyAndValue = new JSONObject();

				try {
					uriKeyAndValue.put("key",uriName);
					uriKeyAndValue.put("value",launchData);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// With a game activity and callback present, {"key","value"} is delivered at once
				// under REQ_OPEN_GAME_SCHEME with code 0. Otherwise only the value is cached, in
				// memory, under the key name itself.
				if(DHPlatform.getInstance().getGameCallback() != null && DHPlatform.getInstance().getGameActivity() != null) {
					DHPlatform.getInstance().notifyGameCallback(DHPlatform.getInstance().getGameActivity(),DHPlatform.getInstance().getGameCallback(), DALVADEXConst.REQ_OPEN_GAME_SCHEME,
							0, uriKeyAndValue.toString());
				}else {
					CacheManager.putByNotSaveToSP(uriName, launchData.toString());
				}

			}
		}
	}

    /**
     * Empty override, so Back does nothing while the splash is up.
     */
    public void onBackPressed() {
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
    		@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored. Denied permissions are only logged, and
        // onSuccess() is still called when a listener is set (a later start sets none). The index i
        // keeps grantResults in step with permissions.
        if (requestCode == UserAgreedUtils.REQUEST_CODE) {
        	int i = 0;

			for(String strPermission:permissions){
				// A permission counts as obtained only when it is granted and no rationale is due.
				// Otherwise it is logged as denied, with a named event for each of the three
				// listed permissions.
				if (!DHPermissionUtils.shouldShowPermissionRational(this, strPermission)
						&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					Log.d(strPermission+":已获取");
					i++;
					continue;
				}
				// Permission Denied
				if (strPermission.equals(Manifest.permission.READ_PHONE_STATE)) {
					DHLogger.d("211012::SDK_CLIENT_PERMISSION_READ_PHONE_STATE_DENIED", "401", DHLogJson.Json().log("用户未赋予 READ_PHONE_STATE 权限").toJson());
				} else if (strPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					DHLogger.d("211013::SDK_CLIENT_PERMISSION_READ_EXTERNAL_STORAGE_DENIED", "401", DHLogJson.Json().log("用户未赋予 READ_EXTERNAL_STORAGE 权限").toJson());
				} else if (strPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DHLogger.d("211014::SDK_CLIENT_PERMISSION_WRITE_EXTERNAL_STORAGE_DENIED", "401", DHLogJson.Json().log("用户未赋予 WRITE_EXTERNAL_STORAGE 权限").toJson());
				}
				Log.d(strPermission+":未获取");
				i++;
			}
        	if (this.permissionsListener != null) this.permissionsListener.onSuccess();
        }
    }

	/**
	 * Runs finish(), then pending finalizers, then kills the app's own process. An exception is
	 * only logged.
	 */
	public void killProcess() {
		Log.e("killProcess");
		try {
			finish();
			System.runFinalization();
			Process.killProcess(Process.myPid());
		} catch (Exception e) {
			Log.e("killApp", e.getLocalizedMessage());
		}
	}

	public boolean isCheck() {
		return !configData.getBoolean("close_permission_check", false);
	}
	
	/**
	 * Returns true when either isUserAgreedUpdataIndex or isFristInstall of UserAgreedUtils does.
	 * Otherwise it initialises ConfigManager, requests permissions unless dh_dont_update_agreement
	 * is "true", and returns false.
	 */
	public boolean isFristInstall(Activity activity) {
		boolean isInstall = true;
		if (!(UserAgreedUtils.getInstance(mActivity).isUserAgreedUpdataIndex(mActivity) || UserAgreedUtils.getInstance(mActivity).isFristInstall(mActivity))) {
			ConfigManager.initActivity(activity);
			if (!"true".equals(CacheManager.getString("dh_dont_update_agreement"))) {
				UserAgreedUtils.getInstance(mActivity).autoRequestPermissions(mActivity);
			}
			isInstall = false;
		}
		return isInstall;
	}

	public void callLebianPrivacyChecked(Activity activity) {
		Log.d("callLebianPrivacyChecked");
		UserAgreedUtils.getInstance(activity).setPrivacyChecked(activity.getApplication(),activity.getApplicationContext());
	}
	
	/**
	 * The listener is stored first because the dialog callback calls it later. If isFristInstall
	 * returns true the agreement dialog is shown, otherwise the listener succeeds at once.
	 */
	public void hasBasicPermission(PermissionsListener listener) {
		this.permissionsListener = listener;
		if (this.isFristInstall(mActivity)) {
			showDialog();
		} else {
			permissionsListener.onSuccess();
		}
	}
	
	/**
	 * dh_mode 1 takes the agreement-dialog path. Any other value takes the alert path.
	 */
	public void hasBasicPermission(int type, PermissionsListener listener) {
        if (type != 1) {
        	this.permissionsListener = listener;
        	showAlert();
        } else {
        	hasBasicPermission(listener);
        }
    }
	
	private void showAlert() {
        // The wrapper records user_perm_confirm="true" and, when the dh_eea_compliance metadata is
        // set, initialises ConfigManager before passing success on. Failure is passed on
        // unchanged.
        PermissionsListener listener = new PermissionsListener() {
        	@SuppressWarnings("deprecation")
			public void onSuccess() {
        		CacheManager.put("user_perm_confirm", "true");

				if (DHMetaDataUtils.getBoolean(mActivity, "dh_eea_compliance")) {
					ConfigManager.initActivity(mActivity);
				}
				permissionsListener.onSuccess();
        	}

        	public void onFail() {
        		permissionsListener.onFail();
	    	}
        };
		// The alert is shown only when the cached dh_eea_user is "1". Any other value counts as
		// acceptance immediately.
		if(CacheManager.getString("dh_eea_user").equals("1")) {
			UserAgreedAlert alert = new UserAgreedAlert(listener);
			alert.show(getFragmentManager(), "alert");
		} else {
			listener.onSuccess();
		}
	}
	
    private void showDialog() {
		Log.e(CacheManager.getString("dh_channelName"));
		//判断渠道是否已写入本地
		if (TextUtils.isEmpty(CacheManager.getString("user_agreed_channel"))) {
			CacheManager.put("user_agreed_channel", CacheManager.getString("dh_channelName"));
		}
		UserAgreedUtils userAgreedUtils = UserAgreedUtils.getInstance(mActivity);
		userAgreedUtils.showUserAgreedsDialog(mActivity, new UserAgreedDialog.MessageListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onBack(int code, String data) {
				Log.d(""+code);
				
				// Code 0 means accepted: consent is saved, config and privacy state are
				// initialised, and the flow continues. Any other code saves refusal and kills the
				// process.
				if (code == 0) {
					CacheManager.put("user_perm_confirm", "true");					

					ConfigManager.initActivity(mActivity);
					callLebianPrivacyChecked(mActivity);
					
					permissionsListener.onSuccess();
					return;
				} else {
					CacheManager.put("user_perm_confirm", "false");
					killProcess();
				}
			}
		});
	}
	
	protected void uploadLaunchAndSplashStart() {
		// 上报 应用版本信息
		String versionName = CacheManager.getString("dh_packtool_version_name");
		DHLogger.d("100100::SDK_CLIENT_LAUNCH", "401", DHLogJson.Json().log(versionName).toJson());

		// 上报 设备是热启动还是冷启动
		int start_type = DHSPUtils.getInstance(DHFramework.getInstance().getContext()).getInt("start_type", 1);
		DHLogJson dhLogJson = DHLogJson.Json()
				.data("start_type", String.valueOf(start_type));

		// 上报推广渠道信息
		try {
			// The channel is read by reflection through getChannel(Context) on an optional union
			// implementation. A failure is printed and an empty channel is skipped, and in both
			// cases the event is sent without extend_param_json.
			Object unionImpl = DHUnionUtils.getPlatformUnionImpl("advToutiao");
			if (unionImpl != null) {
				Method method = unionImpl.getClass().getMethod("getChannel", Context.class);
				Object toutiao = method.invoke(unionImpl, this);
				if (toutiao != null) {
					String toutiaoString = toutiao.toString();
					if (toutiaoString.length() > 0) {
						dhLogJson = dhLogJson.data("extend_param_json", new JSONObject().put("toutiaoChannel", toutiaoString).toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
 		DHLogger.log("appstart", "101", dhLogJson.toJson());

		if (start_type == 1) start_type ++;

		// 上报签名信息
		DHLogger.d("000000::SDK_CLIENT_SIGN_INFO", "401", DHLogJson.Json().log(PlatformRegistry.getSignInfo(this)).toJson());

		DHSPUtils.getInstance(DHFramework.getInstance().getContext()).setInt("start_type", start_type);// 保存下次启动类型

		// tiktok analysis
		try {
			// The optional analysis singleton is initialised only when it is a DHBaseAnalysis.
			// Errors are printed and ignored.
			Object analysis = DHHookUtils.getClassSingleton("com.dh.analysis.channel.tiktok.DHAnalysis2tiktok");
			if (analysis instanceof DHBaseAnalysis){
				((DHBaseAnalysis) analysis).init(this, null);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		//获取统一zid
        try {
			// The zid request is made only for one specific dh_appId value, with an empty
			// parameter map, and its result is only logged.
			if(CacheManager.getString("dh_appId").equals("APP_ID_PLACEHOLDER")) {
				ConcurrentHashMap<String,String> params = new ConcurrentHashMap<>();
				DHHttpUtils.post(mActivity, "https://location-service.example/getzid", params, new DHHttpCallBack<String>() {
					@Override
					public void onSuccess(String result) {
						Log.d("Getzid success: " + result);
						DHLogger.d("111103::SDK_CLIENT_ZID", "401", DHLogJson.Json().data("extend_param_json", result).toJson());
					}

					@Override
					public void onFailure(Throwable error, int errorNo, String errorMsg) {
						Log.d("Getzid failure: " + errorMsg);
					}
				});
			}
        } catch (Throwable e) {
			e.printStackTrace();
		}
		//初始化aliyunDNS
		DHServer.getInstance().initAliyunDNS(this);
		Log.d("DHPlatform set start_type finish");
	}
	
	protected void uploadSplashFinish() {
		// Only sets a shared static flag. onComplete calls it before the game activity class is
		// resolved.
		DALVADEXHelper.splashFinished = true;
	}

	public void setPermissionsListener(PermissionsListener listener) {
        this.permissionsListener = listener;
    }
	
	public interface PermissionsListener {
		void onSuccess();
		void onFail();
	}

	/**
	 * True on API 23 and up.
	 */
	public boolean isMNC() {
		return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
	}
}
