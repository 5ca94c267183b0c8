/*
 * Builds form posts for the phone-binding endpoint and turns each reply into a JSON string for an
 * IDHSDKCallback. query, send and bind take a caller JSONObject, fill in token and accountid from
 * the current login when either is absent, and choose an action name from the stage field and, for
 * send and bind, the month flag. All four network operations post to the same ashx path on the
 * login host and treat resultCode 10000 as success "1". bindSafe and querySafe work only from the
 * logged-in account, and querySafe answers from the cached userinfo without any request. delegate
 * hands the caller data to a dialog, and captcha runs a validation plugin.
 */
package com.dh.platform.channel.tools.binding;

import android.app.Activity;
import android.content.Context;

import com.dh.DALVADEXHelper;
import com.dh.callback.IDHSDKCallback;
import com.dh.framework.DHFramework;
import com.dh.framework.callback.DHHttpCallBack;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHDeviceUtils;
import com.dh.framework.utils.DHHttpUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;
import com.dh.platform.entities.DHPlatformLoginResult;
import com.dh.platform.entities.LoginUpdate;
import com.dh.server.DHUrl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each operation reports through onDALVADEXResult with its own request code below. res is 0 when a
 * result object follows and 1 with a message otherwise.
 */
public class DHBindingPhone {
	/**
	 * Request codes are passed as the req argument of onDALVADEXResult so one callback can tell
	 * the operations apart; they are public and not final, so any code can reassign them.
	 */
	public static int REQ_QUERY_BIND=101;
	public static int REQ_SEND_SMS=102;
	public static int REQ_BIND_PHONE=103;
	public static int REQ_BIND_SAFE_PHONE=106;
	public static int REQ_QUERY_BIND_SAFE=107;
	
	/**
	 * Result hook for captcha: onSuccess when the plugin reports res 0, onFailure with a fixed
	 * retry message for any other res.
	 */
	interface Callback {
		void onSuccess();
		void onFailure(String errorMsg);
	}
	
	/**
	 * Runs the captcha plugin with a fixed validate request through DALVADEXHelper and reduces its
	 * three-argument result to the Callback; the plugin's req and json are only logged.
	 */
	static void captcha(final Activity activity,final Callback callback) {
		String data="{\"plugin_type\":\"captcha\",\"event_type\":\"validate\",\"unionsdk_type\":\"platform\"}";
		
		DALVADEXHelper.getInstance().exec(activity, data, new IDHSDKCallback(){
						@Override
						public void onDALVADEXResult(int req, int res, String json) {
							Log.d("check, "+req+", "+res+", "+json);
							if(res==0){
								callback.onSuccess();
							}
							else{
								callback.onFailure("请稍后再试");
							}
						}
				});
	}
	/**
	 * Every request goes to this one path on the host stored under loginHost, so query, send, bind
	 * and bindSafe differ only in their action and fields.
	 */
	private static String getAjaxUrl(Context context){
		String host=DHUrl.queryUrl(context, "loginHost", null);
		return host+"/Native/AjaxBindUserPhone.ashx";
	}
	/**
	 * Submits the SMS code to bind a phone. Validation failures are reported under REQ_BIND_PHONE
	 * with the exception message as text, and the code check runs before the mobile check, so an
	 * empty code fails even in month mode. Example: code "1234" with month "1" posts action
	 * bindmonth and no mobile field, while the same code with a mobile and no stage posts action
	 * bind.
	 */
	public static void bind(final Context context,final JSONObject object,final IDHSDKCallback dalvadexCallback){
		final String code;
		final String month;
		final String mobile;
		try {
			code=object.optString("code");
			// optString yields an empty string for a missing key, so this check covers both an
			// absent and a blank code.
			if(code.isEmpty()){
				throw new JSONException("验证码为空");
			}
			month=object.optString("month");
			mobile=object.optString("mobile");
			// Month mode is the only case in which an empty mobile is accepted.
			if(month.equals("1")){
				Log.d("action is month");
			}
			else{
				if(mobile.isEmpty()){
					throw new JSONException("手机号为空");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 1, e.getMessage());
			return;
		}
		// If either token or accountid is empty, both are replaced from the current login, so a
		// caller's own token is never paired with the stored accountid.
		String token=object.optString("token");
		String accountid=object.optString("accountid");
		if(token.isEmpty()||accountid.isEmpty()){
			DHPlatformLoginResult result=DHPlatform.getInstance().getSDKCfg().getLoginResult();
			if(!result.isLogin()){
				dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 1, "用户未登录状态");
				return;
			}
			token=result.token;
			accountid=result.accountid;
		}
		
		final int appid=DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId");
		final ConcurrentHashMap<String, String> postData=new ConcurrentHashMap<String, String>();
		// A stage value such as "x" gives action "x_bind" and also sets connectrole to "bind",
		// which the connect field below may overwrite.
		if(month.equals("1")){
			postData.put("action", "bindmonth");
		}
		else{
			String stage=object.optString("stage");
			if(stage.isEmpty()){
				postData.put("action", "bind");
			}
			else{
				postData.put("action", stage+"_bind");
				postData.put("connectrole", "bind");
			}
			postData.put("mobile", mobile);
		}
		postData.put("token", token);
		postData.put("appid", Integer.toString(appid));
		postData.put("code", code);
		postData.put("accountid",accountid);
		postData.put("mobileinfo",DHDeviceUtils.getDeviceMD5(context));
		// A connect value of "" or the literal text "null" counts as absent; any other value
		// replaces a connectrole set by the stage branch.
		String connectrole=object.optString("connect");
		if(!connectrole.isEmpty()&&!connectrole.equals("null")){
			postData.put("connectrole",connectrole);	
		}
		else{
			Log.d("connect is empty");
		}
		// only the keys are logged, the values include the token and the sms code
		Log.d("PostData="+postData.keySet());
		// The start event is logged with the mobile, which is empty in month mode.
		DHLogger.d("430055::SDK_CLIENT_PHONE_BIND_ROLE_START", "401",
				DHLogJson.Json().log(mobile).toJson()
				);
		DHHttpUtils.post(context, getAjaxUrl(context), postData, new DHHttpCallBack<String>() {
			@Override
			public void onSuccess(String data) {
				Log.d("onSuccess: "+data);
				JSONObject result;
				try {
					result=new JSONObject();
					// Any JSONException here, including a missing resultCode from getInt, goes to
					// the outer catch, which reports res 1 and logs a fail event carrying the raw
					// reply.
					JSONObject dataJson=new JSONObject(data);
					try {
						// Echoes the caller's own fields back in the result, except mobile, code,
						// token and accountid; a failure while copying is only printed, so the
						// reply is still reported.
						@SuppressWarnings("unchecked")
						Iterator<String> itKey=object.keys();
						while(itKey.hasNext()){
							String key=itKey.next();
							switch(key){
							case "mobile":
							case "code":
							case "token":
							case "accountid":
								break;
							default:
								result.put(key, object.opt(key));
								break;
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					String info=dataJson.optString("resultInfo");
					String success;
					int resultCode=dataJson.getInt("resultCode");
					// Only resultCode 10000 counts as success "1"; every other code becomes "2"
					// and is logged with that code, yet the callback still gets res 0 because the
					// request itself completed.
					switch(resultCode){
						case 10000:
							success="1";
							DHLogger.d(
									"430056::SDK_CLIENT_PHONE_BIND_ROLE_SUC", "401",
									DHLogJson.Json().log(mobile).toJson()
									);
							break;
						default:
							success="2";
							DHLogger.e(
									"430057::SDK_CLIENT_PHONE_BIND_ROLE_FAIL", "401",
									DHLogJson.Json().log(mobile)
										.data("error_code", resultCode+"")
										.toJson()
									);
							break;
					}
					result.put("info", info);
					result.put("success", success);
					
					// datum carries the bound phone; it is added as bindPhone only when non-empty
					// and not the text "null".
					String bindPhone=dataJson.optString("datum");
					if(!bindPhone.isEmpty()&&!bindPhone.equals("null")){
						result.put("bindPhone", bindPhone);	
					}
					else{
						Log.e("phone is empty");
					}
					
					// datum2 carries the account after binding. Its token and accountid are
					// compared with the values posted: an equal pair gives bindChange "0", and any
					// difference gives "1" and passes the new pair to LoginUpdate.
					JSONObject accountJson=dataJson.optJSONObject("datum2");
					if(accountJson!=null){
						String prevToken=String.valueOf(postData.get("token"));
						String prevAccountid=String.valueOf(postData.get("accountid"));
						Log.d("Bind Prev("+prevAccountid+")");
						String nextToken=accountJson.optString("token");
						String nextAccountid=accountJson.optString("accountid");
						Log.d("Bind Next("+nextAccountid+")");
						String change="1";
						if(prevToken.equals(nextToken)&&prevAccountid.equals(nextAccountid)){
							change="0";
						}
						else{
							LoginUpdate agent=new LoginUpdate();
							agent.set("token", nextToken);
							agent.set("accountid", nextAccountid);
							agent.action();
						}
						result.put("bindChange", change);
						result.put("bindAccount", accountJson);
						// Account replacement is tried only for a changed account on the plain
						// bind action, meaning no month and no stage. For the dianhunv2 channel
						// the result is sent from the plugin's callback, and the return skips the
						// final callback so the caller hears once.
						if(change.equals("1")&&"bind".equals(postData.get("action"))){
							Log.d("replaceAccount: prepare");
							try {
								String channelName=CacheManager.getString("dh_channelName");
								switch(channelName){
								case "dianhunv2":
									// The cast needs an Activity context; a ClassCastException or
									// a JSON error lands in the catch below, after which flow
									// falls through to the normal callback.
									DALVADEXHelper.getInstance().exec(
										(Activity) context,
										new JSONObject()
											.put("plugin_type",channelName)
											.put("unionsdk_type","platform")
											.put("event_type", "replaceAccount")
											.put("jsonstring",
													new JSONObject()
														.put("accountId", prevAccountid)
														.put("accountObj", accountJson)
														.toString()
													)
											.toString(),
										new IDHSDKCallback() {
											@Override
											public void onDALVADEXResult(int req, int res, String json) {
												// The plugin's own req, res and json are ignored;
												// the caller always gets res 0 with the bind result.
												dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 0, result.toString());
											}
										}
									);
									return;
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
							Log.d("replaceAccount: missing");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 1, "解析结果数据异常");
					DHLogger.e(
							"430057::SDK_CLIENT_PHONE_BIND_ROLE_FAIL", "401",
							DHLogJson.Json().log(mobile)
								.data("error_msg", data)
								.toJson()
							);
					return;
				}
				// Reached for every parsed reply except the dianhunv2 replacement path.
				dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 0, result.toString());
			}
			@Override
			public void onFailure(Throwable e, int errorNo, String errorMsg) {
				Log.d("errorNo: "+errorNo);
				Log.d("errorMsg: "+errorMsg);
				dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 1, errorMsg);
				DHLogger.e(
						"430057::SDK_CLIENT_PHONE_BIND_ROLE_FAIL", "401",
						DHLogJson.Json().log(mobile)
							.data("error_code", errorNo+"")
							.data("error_msg", errorMsg)
							.toJson()
						);
			}
		});
	}
	/**
	 * Requests the SMS code that bind later submits. Validation, login fallback and action naming
	 * follow bind, with action sendcode, sendcodemonth or stage_sendcode, but no code field and no
	 * device info are posted, and the reply holds only the echoed fields plus info and success.
	 */
	public static void send(final Context context,final JSONObject object,final IDHSDKCallback dalvadexCallback){
		final String month;
		final String mobile;
		try {
			month=object.optString("month");
			mobile=object.optString("mobile");
			if(month.equals("1")){
				Log.d("action is month");
			}
			else{
				if(mobile.isEmpty()){
					throw new JSONException("手机号为空");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			dalvadexCallback.onDALVADEXResult(REQ_SEND_SMS, 1, e.getMessage());
			return;
		}
		String token=object.optString("token");
		String accountid=object.optString("accountid");
		if(token.isEmpty()||accountid.isEmpty()){
			DHPlatformLoginResult result=DHPlatform.getInstance().getSDKCfg().getLoginResult();
			if(!result.isLogin()){
				dalvadexCallback.onDALVADEXResult(REQ_SEND_SMS, 1, "用户未登录状态");
				return;
			}
			token=result.token;
			accountid=result.accountid;
		}
		
		final int appid=DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId");
		final ConcurrentHashMap<String, String> postData=new ConcurrentHashMap<String, String>();
		if(month.equals("1")){
			postData.put("action", "sendcodemonth");
		}
		else{
			String stage=object.optString("stage");
			if(stage.isEmpty()){
				postData.put("action", "sendcode");
			}
			else{
				postData.put("action", stage+"_sendcode");
				postData.put("connectrole", "bind");
			}
			// The mobile is posted only outside month mode.
			postData.put("mobile", mobile);
		}
		postData.put("token", token);
		postData.put("appid", Integer.toString(appid));
		postData.put("accountid",accountid);
		String connectrole=object.optString("connect");
		if(!connectrole.isEmpty()&&!connectrole.equals("null")){
			postData.put("connectrole",connectrole);	
		}
		else{
			Log.d("connect is empty");
		}
		// only the keys are logged, the values include the token
		Log.d("PostData="+postData.keySet());
		DHLogger.d(
				"430040::SDK_CLIENT_SERVER_SEND_SMS", "401",
				DHLogJson.Json().log(mobile).toJson()
				);
		DHHttpUtils.post(context, getAjaxUrl(context), postData, new DHHttpCallBack<String>() {
			@Override
			public void onSuccess(String data) {
				Log.d("onSuccess: "+data);
				JSONObject result;
				try {
					result=new JSONObject();
					JSONObject dataJson=new JSONObject(data);
					
					try {
						@SuppressWarnings("unchecked")
						Iterator<String> itKey=object.keys();
						while(itKey.hasNext()){
							String key=itKey.next();
							switch(key){
							case "mobile":
							case "code":
							case "token":
							case "accountid":
								break;
							default:
								result.put(key, object.opt(key));
								break;
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					String info=dataJson.optString("resultInfo");
					String success;
					int resultCode=dataJson.getInt("resultCode");
					// As in bind, a code other than 10000 still reports res 0 with success "2";
					// only a transport or parse failure gives res 1.
					switch(resultCode){
					case 10000:
						success="1";
						DHLogger.d(
								"430041::SDK_CLIENT_SERVER_SEND_SMS_SUC", "401",
								DHLogJson.Json().log(mobile).toJson()
								);
						break;
					default:
						success="2";
						DHLogger.e(
								"430042::SDK_CLIENT_SERVER_SEND_SMS_FAIL", "401",
								DHLogJson.Json().log(mobile)
									.data("error_code", resultCode+"")
									.toJson()
								);
						break;
					}
					
					result.put("info", info);
					result.put("success", success);
				} catch (JSONException e) {
					e.printStackTrace();
					dalvadexCallback.onDALVADEXResult(REQ_SEND_SMS, 1, "解析结果数据异常");
					DHLogger.e(
							"430042::SDK_CLIENT_SERVER_SEND_SMS_FAIL", "401",
							DHLogJson.Json().log(mobile)
								.data("error_msg", data)
								.toJson()
							);
					return;
				}
				dalvadexCallback.onDALVADEXResult(REQ_SEND_SMS, 0, result.toString());
			}
			@Override
			public void onFailure(Throwable e, int errorNo, String errorMsg) {
				Log.d("errorNo: "+errorNo);
				Log.d("errorMsg: "+errorMsg);
				dalvadexCallback.onDALVADEXResult(REQ_SEND_SMS, 1, errorMsg);
				DHLogger.e(
						"430042::SDK_CLIENT_SERVER_SEND_SMS_FAIL", "401",
						DHLogJson.Json().log(mobile)
							.data("error_code", errorNo+"")
							.data("error_msg", errorMsg)
							.toJson()
						);
			}
		});
	}
	/**
	 * Asks the server whether the account has a phone bound. resultCode 10000 maps to success "1",
	 * 11052 to "2" and any other code to "3". Unlike send and bind, query logs no analytics
	 * events.
	 */
	public static void query(final Context context,final JSONObject object,final IDHSDKCallback dalvadexCallback) {
		String token=object.optString("token");
		String accountid=object.optString("accountid");
		if(token.isEmpty()||accountid.isEmpty()){
			DHPlatformLoginResult result=DHPlatform.getInstance().getSDKCfg().getLoginResult();
			if(!result.isLogin()){
				dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND, 1, "用户未登录状态");
				return;
			}
			token=result.token;
			accountid=result.accountid;
		}
				
		int appid=DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId");
		final ConcurrentHashMap<String, String> postData=new ConcurrentHashMap<String, String>();
		String stage=object.optString("stage");
		if(stage.isEmpty()){
			postData.put("action", "querybind");
		}
		else{
			// Unlike send and bind, a stage here changes only the action name and sets no
			// connectrole.
			postData.put("action", stage+"_querybind");
		}
		postData.put("token", token);
		postData.put("appid", Integer.toString(appid));
		postData.put("accountid",accountid);
		String connectrole=object.optString("connect");
		if(!connectrole.isEmpty()&&!connectrole.equals("null")){
			postData.put("connectrole",connectrole);	
		}
		else{
			Log.d("connect is empty");
		}
		// only the keys are logged, the values include the token
		Log.d("PostData="+postData.keySet());
			
		DHHttpUtils.post(context, getAjaxUrl(context), postData, new DHHttpCallBack<String>() {
			@Override
			public void onSuccess(String data) {
				Log.d("onSuccess: "+data);
				JSONObject result;
				try {
					result=new JSONObject();
					JSONObject dataJson=new JSONObject(data);
					
					try {
						@SuppressWarnings("unchecked")
						Iterator<String> itKey=object.keys();
						while(itKey.hasNext()){
							String key=itKey.next();
							switch(key){
							case "mobile":
							case "code":
							case "token":
							case "accountid":
								break;
							default:
								result.put(key, object.opt(key));
								break;
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					String info=dataJson.optString("resultInfo");
					String success;
					switch(dataJson.getInt("resultCode")){
					case 10000:
						success="1";
						break;
					case 11052:
						success="2";
						break;
					default:
						success="3";
						break;
					}
					result.put("info", info);
					result.put("success", success);
					// bindPhone is added whenever datum is non-empty and not "null", whatever the
					// success value.
					String bindPhone=dataJson.optString("datum");
					if(!bindPhone.isEmpty()&&!bindPhone.equals("null")){
						result.put("bindPhone", bindPhone);	
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures, including a missing resultCode, report a fixed message under
					// REQ_QUERY_BIND.
					dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND, 1, "传入的查询数据异常");
					return;
				}
				dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND, 0, result.toString());
			}
			@Override
			public void onFailure(Throwable e, int errorNo, String errorMsg) {
				Log.d("errorNo: "+errorNo);
				Log.d("errorMsg: "+errorMsg);
				dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND, 1, errorMsg);
			}
		});
	}
	/**
	 * Binds the logged-in account as a security phone. Token and accountid always come from the
	 * login result, and the caller object supplies only stage and connect. No mobile or code is
	 * posted, only the identity pair and the value from DHDeviceUtils.getDeviceMD5.
	 */
	public static void bindSafe(final Context context,final JSONObject object,final IDHSDKCallback dalvadexCallback){
		DHPlatformLoginResult result=DHPlatform.getInstance().getSDKCfg().getLoginResult();
		if(!result.isLogin()){
			dalvadexCallback.onDALVADEXResult(REQ_BIND_SAFE_PHONE, 1, "用户未登录状态");
			return;
		}
		String token=result.token;
		String accountid=result.accountid;
		
		final int appid=DHFramework.getInstance().getConf(context).DATA.getInt("dh_appId");
		final ConcurrentHashMap<String, String> postData=new ConcurrentHashMap<String, String>();
		String stage=object.optString("stage");
		if(stage.isEmpty()){
			postData.put("action", "bindphoneopr");
		}
		else{
			postData.put("action", stage+"_bindphoneopr");
			postData.put("connectrole", "bind");
		}
		postData.put("token", token);
		postData.put("appid", Integer.toString(appid));
		postData.put("accountid",accountid);
		postData.put("mobileinfo",DHDeviceUtils.getDeviceMD5(context));
		String connectrole=object.optString("connect");
		if(!connectrole.isEmpty()&&!connectrole.equals("null")){
			postData.put("connectrole",connectrole);	
		}
		else{
			Log.d("connect is empty");
		}
		// only the keys are logged, the values include the token
		Log.d("PostData="+postData.keySet());
		DHLogger.d(
				"430058::SDK_CLIENT_BIND_SECURITY_PHONE_START", "401",
				DHLogJson.Json().log("").toJson()
				);
		DHHttpUtils.post(context, getAjaxUrl(context), postData, new DHHttpCallBack<String>() {
			@Override
			public void onSuccess(String data) {
				Log.d("onSuccess: "+data);
				// This result is the reply object and shadows the login result of the enclosing
				// method.
				JSONObject result;
				try {
					result=new JSONObject();
					JSONObject dataJson=new JSONObject(data);
					String info=dataJson.optString("resultInfo");
					String success;
					int resultCode=dataJson.getInt("resultCode");
					// On 10000, LoginUpdate is given the key path userinfo.indulge.bindPhone with
					// value 1, the same path querySafe reads from the login result.
					switch(resultCode){
						case 10000:
							success="1";
							LoginUpdate agent=new LoginUpdate();
							agent.set("userinfo.indulge.bindPhone", 1);
							agent.action();
							DHLogger.d(
									"430059::SDK_CLIENT_BIND_SECURITY_PHONE_SUC", "401",
									DHLogJson.Json().log("").toJson()
									);
							break;
						default:
							success="2";
							DHLogger.e(
									"430060::SDK_CLIENT_BIND_SECURITY_PHONE_FAIL", "401",
									DHLogJson.Json().log("")
										.data("error_code", resultCode+"")
										.toJson()
									);
							break;
					}
					result.put("info", info);
					result.put("success", success);
					
				} catch (JSONException e) {
					e.printStackTrace();
					dalvadexCallback.onDALVADEXResult(REQ_BIND_SAFE_PHONE, 1, "解析结果数据异常");
					DHLogger.e(
							"430060::SDK_CLIENT_BIND_SECURITY_PHONE_FAIL", "401",
							DHLogJson.Json().log("")
							.data("error_msg", data)
							.toJson()
							);
					return;
				}
				dalvadexCallback.onDALVADEXResult(REQ_BIND_SAFE_PHONE, 0, result.toString());
			}
			@Override
			public void onFailure(Throwable e, int errorNo, String errorMsg) {
				Log.d("errorNo: "+errorNo);
				Log.d("errorMsg: "+errorMsg);
				dalvadexCallback.onDALVADEXResult(REQ_BIND_SAFE_PHONE, 1, errorMsg);
				DHLogger.e(
						"430060::SDK_CLIENT_BIND_SECURITY_PHONE_FAIL", "401",
						DHLogJson.Json().log("")
						.data("error_code", errorNo+"")
						.data("error_msg", errorMsg)
						.toJson()
						);
			}
		});
	}
	/**
	 * Answers from the cached login only, with no request. userinfo is parsed as JSON and
	 * indulge.bindPhone decides: "1" gives success "1", "0" gives "2", and anything else gives "3"
	 * with an empty info. A missing indulge object or bindPhone field throws JSONException and
	 * reports res 1.
	 */
	public static void querySafe(final Context context,final JSONObject object,final IDHSDKCallback dalvadexCallback){
		DHPlatformLoginResult result=DHPlatform.getInstance().getSDKCfg().getLoginResult();
		if(!result.isLogin()){
			dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND_SAFE, 1, "用户未登录状态");
			return;
		}
		JSONObject retObject=new JSONObject();
		try {
			JSONObject jsonObject=new JSONObject(result.userinfo);
			JSONObject indulgeObject=jsonObject.getJSONObject("indulge");
			String bindPhone=indulgeObject.getString("bindPhone");
			String info="";
			
			String success;
			switch(bindPhone){
			case "1":
				success="1";
				info="已绑定手机号码";
				break;
			case "0":
				success="2";
				info="没有绑定手机号码";
				break;
			default:
				success="3";
				break;
			}
			retObject.put("info", info);
			retObject.put("success", success);
		} catch (JSONException e) {
			e.printStackTrace();
			dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND_SAFE, 1, "解析结果数据异常");
			return;
		}
		dalvadexCallback.onDALVADEXResult(REQ_QUERY_BIND_SAFE, 0, retObject.toString());
	}
	/**
	 * Opens the binding dialog instead of calling the server directly. Every caller field is
	 * copied, then token and accountid are overwritten with the resolved pair, and the callback is
	 * handed to DHBindingPhoneDialog with that data. The not-logged-in case is reported under
	 * REQ_BIND_PHONE.
	 */
	public static void delegate(final Activity activity,final JSONObject object,final IDHSDKCallback dalvadexCallback){
		String token=object.optString("token");
		String accountid=object.optString("accountid");
		if(token.isEmpty()||accountid.isEmpty()){
			DHPlatformLoginResult result=DHPlatform.getInstance().getSDKCfg().getLoginResult();
			if(!result.isLogin()){
				dalvadexCallback.onDALVADEXResult(REQ_BIND_PHONE, 1, "用户未登录状态");
				return;
			}
			token=result.token;
			accountid=result.accountid;
		}
		
		@SuppressWarnings("unchecked")
		Iterator<String> itKey=object.keys();
		HashMap<String, Object> userData=new HashMap<String, Object>();
		while(itKey.hasNext()){
			String key=itKey.next();
			userData.put(key, object.opt(key));
		}
		userData.put("token", token);
		userData.put("accountid", accountid);
		// only the keys are logged, the values include the token
		Log.d("UserData="+userData.keySet());
		DHBindingPhoneDialog dialog=new DHBindingPhoneDialog(userData,dalvadexCallback);
		// Needs an Activity, since the dialog is shown through its fragment manager under the tag
		// "dialog".
		dialog.show(activity.getFragmentManager(), "dialog");
	}
}
