/*
 * Abstract base for channel platforms, giving default behavior that subclasses may override and
 * leaving pay abstract. logout reports success at once without contacting the channel. exit needs
 * two calls within 2000 ms: the first shows a hint toast and the second cancels it and reports
 * exit, with mExitTime and mExitToast carrying state between calls. getPlatformName derives a name
 * from the class name, and realNameAuth hands off to the union registered as "tools".
 */
package com.dh.platform;

import android.app.Activity;
import android.widget.Toast;

import com.dh.DALVADEXConst;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.utils.PlatformRegistry;
import com.dh.plugin.base.platform.DHBasePlatform;

/**
 * <p>
 * 文件描述：渠道接口
 */
public abstract class IDHPlatformUnion extends DHBasePlatform {

	/**
	 * Time in milliseconds of the latest exit call; starting at 0 makes the first call show the
	 * hint.
	 */
	protected long mExitTime;

	/**
	 * 退出提示的toast
	 */
	protected android.widget.Toast mExitToast;

	public void setDALVADEXCallback(IDHSDKCallback callback) {
		
	}
	
	/**
	 * <p>
	 * 描述：退出登录
	 * <p>
	 * @param activity
	 * @param callback
	 */
	@Override
	public void logout(Activity activity, IDHSDKCallback callback) {
	
		 Log.d("渠道无主动登出方法 , 默认回调登出成功");
		
		 // Reports REQ_LOGIN_OUT with code 0 and "ok" immediately.
		 callback.onDALVADEXResult(DALVADEXConst.REQ_LOGIN_OUT, 0,"ok");
	}

	/**
	 * <p>
	 * 描述：退出游戏
	 * <p>
	 * @param activity
	 * @param callback
	 */
	@Override
	public void exit(final Activity activity, IDHSDKCallback callback) {
		
		long currentTime = System.currentTimeMillis();
		
		// Calls at t=10000 and t=11500 differ by 1500, which is not above 2000, so the second one
		// exits; both branches reset mExitTime, so each call starts a new window.
		if(currentTime - mExitTime > 2000){
			mExitTime = currentTime;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The cached toast is reused through setText so repeated presses update
						// one toast; the first time it is created and stored in mExitToast.
						Toast toast = mExitToast;
						
						CharSequence msg = DHResourceUtils.getString("dh_exit_hint", activity);

						if (toast != null) {
							toast.setText(msg);
						} else {
							mExitToast = toast = Toast.makeText(activity, msg,  Toast.LENGTH_SHORT);
						}
						
						toast.show();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			mExitTime = currentTime;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = mExitToast;
						
						if (toast != null) {
							toast.cancel();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			
			// Reports code 3 right after posting the cancel, so the callback may run before the
			// toast is cancelled on the UI thread.
			callback.onDALVADEXResult(3, 0, "exit game");
		}
	}
	
	public  void initLogin(Activity activity, IDHSDKCallback callback) {

	}

	public void initPay(Activity activity, IDHSDKCallback callback) {
	}

	/**
	 * 设置游戏用户信息
	 */
	public void setGameUserInfo(Activity activity, String method , DHPlatformGameUserInfo userInfo){
		
	}

	/**
	 * <p>
	 * 支付
	 * <p>
	 * @param activity
	 * @param payInfo DHPlatformPayInfo
	 * @param callback
	 */
	public abstract void pay(Activity activity, DHPlatformPayInfo payInfo, IDHSDKCallback callback);

	/**
	 * <p>
	 * 描述：获得插件平台名称
	 * <p>
	 * @return
	 */
	public String getPlatformName() {
		// For a class named "com.dh.platform.Union2Foo" the text after the first '2' gives "Foo";
		// a name without '2' is returned whole, package included.
		String className = getClass().getName();
		if (className.contains("2")) {
			className = className.substring(className.indexOf("2") + 1);
		}
		return className;
	}

	/**
	 * <p>
	 * 描述：获得插件平台类型
	 * <p>
	 * @return
	 */
	public int getPlatformType() {
		return -2;
	}
	
	/**
	 * <p>
	 * 描述：平台更新
	 */
	public void updateUnion(IDHPlatformUnion platform) {
	
	}
	
	@Override
	public void realNameAuth(Activity activity, IDHSDKCallback callback) {
		// When no "tools" union is registered, the callback is never invoked.
		IDHPlatformUnion toolsUnion = PlatformRegistry.getUnion("tools");
		if (toolsUnion != null) {
			toolsUnion.realNameAuth(activity, callback);
		}
	}
}
