/*
 * Collects analytics event fields for SDK screens and buttons through one shared instance. Each
 * getInstance overload overwrites the static pageId, btnId and fromPage and then returns the same
 * object, so a track call reads whatever context the most recent getInstance set. The track
 * helpers choose a fixed first_catalog and delegate to track, which gathers the event fields into
 * a map and adds the context fields and extend_info only when they are non-empty. trackInit waits
 * in one-second steps while the first-install check holds. The nested interfaces hold the string
 * and int codes passed as event names and results.
 */
package com.dh.platform.utils;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.dh.platform.widget.splash.UserAgreedUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe：页面页面点击统计所有页面id，按钮id，code名，登录方式，等的定义
 */

public class AnalysisUtils {

    /**
     * Created when the singleton is constructed. The no-argument Handler binds to the Looper of
     * the thread that first loads this class and throws if that thread has none.
     */
    private Handler handler;

    /**
     * These are static and shared by every caller; an empty string means absent, because track
     * skips empty values.
     */
    private static String pageId = "", btnId = "", fromPage = "";
    /**
     * Built eagerly at class load, which is when initHandler runs.
     */
    private static AnalysisUtils mInstance = new AnalysisUtils();;

    private AnalysisUtils() {
        initHandler();
    }

    /**
     * Sets all three context fields; track treats a null value like an empty one, because
     * TextUtils.isEmpty returns true for null.
     */
    public static AnalysisUtils getInstance(String pageId, String btnId, String fromPage) {
        AnalysisUtils.pageId = pageId;
        AnalysisUtils.btnId = btnId;
        AnalysisUtils.fromPage = fromPage;
        return mInstance;
    }

    /**
     * Clears page and source so a button event is not tagged with an earlier page; for example,
     * getInstance("btn_qq").trackButton(a) yields button_id btn_qq and no page_id.
     */
    public static AnalysisUtils getInstance(String btnId) {

        pageId = "";
        AnalysisUtils.btnId = btnId;
        fromPage = "";
        return mInstance;
    }

    /**
     * Clears btnId so a page view carries no stale button.
     */
    public static AnalysisUtils getInstance(String pageId, String fromPage) {
        AnalysisUtils.pageId = pageId;
        btnId = "";
        AnalysisUtils.fromPage = fromPage;
        return mInstance;
    }

    /**
     * Resets all context, for events that carry only their own name and extend_info.
     */
    public static AnalysisUtils getInstance() {

        pageId = "";
        btnId = "";
        fromPage = "";
        return mInstance;
    }

    //region 详情

    private void initHandler() {
        handler = new Handler();
    }

    /**
     * While the first-install check returns true, this re-posts itself every 1000 ms with no
     * limit; once the check returns false the event is recorded under "init". The delayed run
     * reads the static context at that moment, so a getInstance call in between changes what the
     * init event carries.
     */
    public void trackInit(final Activity activity, final String event_name, final int event_result, final String extend_info) {
        if (UserAgreedUtils.getInstance(activity).isFristInstall(activity)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackInit(activity, event_name, event_result, extend_info);
                }
            }, 1000);
        } else {
            track(activity, "init", event_name, event_result, extend_info);
        }
    }

    /**
     * Uses QUICK as the event name with an empty extend_info, which track then omits.
     */
    public void trackLogin(final Activity activity) {
        track(activity, "login", Login.QUICK, Result.OK, "");
    }

    /**
     * Records the chosen method, for example Login.TYPE_QQ, as extend_info under the fixed event
     * name Login.TYPE.
     */
    public void trackLogin(final Activity activity, String loginType) {
        track(activity, "login", Login.TYPE, Result.OK, loginType);
    }

    public void trackCode(final Activity activity, final String event_name, final int event_result, final String extend_info) {
        track(activity, "code", event_name, event_result, extend_info);
    }

    /**
     * Uses the current pageId as the event name, so call getInstance with a page first; with an
     * empty pageId the event name is empty.
     */
    public void trackPage(final Activity activity) {
        track(activity, "page", pageId, Result.OK, "");
    }

    /**
     * Works like trackPage but uses btnId as the event name.
     */
    public void trackButton(final Activity activity) {
        track(activity, "button", btnId, Result.OK, "");

    }

    public void trackClose(Activity activity, String event_name, int event_result, String extend_info) {
        track(activity, "close", event_name, event_result, extend_info);
    }

    /**
     * event_result is always stored. For example, after getInstance(Page.MAIN, ""), trackPage
     * yields track_platform, first_catalog "page", event_name "pg_main", event_result 0 and
     * page_id "pg_main", with button_id, from_page and extend_info omitted.
     */
    public void track(final Activity activity, final String first_catalog, final String event_name, final int event_result, final String extend_info) {
        Map<String, Object> data = new HashMap<>();
        data.put("track_platform", "dianhun");
        data.put("first_catalog", first_catalog);
        data.put("event_name", event_name);
        data.put("event_result", event_result);
        if (!TextUtils.isEmpty(pageId)) {
            data.put("page_id", pageId);
        }
        if (!TextUtils.isEmpty(btnId)) {
            data.put("button_id", btnId);
        }
        if (!TextUtils.isEmpty(fromPage)) {
            data.put("from_page", fromPage);
        }
        if (!TextUtils.isEmpty(extend_info)) {
            data.put("extend_info", extend_info);
        }
    }
    //endregion

    public interface Init {               //event_name 初始化事件
        String LAUNCH = "init_launch";                      //游戏启动
        String LOAD_SDK_VIEW = "init_load_sdk_view";        //打开sdk页面
    }

    public interface Login {              //登录方式
        String QUICK = "login_quick";                       //快速登录
        String TYPE = "login_type";                         //登录类型  ----extend_info里的最后一个参数
        String TYPE_TAPTAP = "taptap";                      //taptap登录
        String TYPE_DIANHUN = "account";                    //账号登录
        String TYPE_PHONE = "phone";                        //手机号登录
        String TYPE_WECHAT = "wechat";                      //微信登录
        String TYPE_QQ = "qq";                              //QQ登录
        String TYPE_GUEST = "guest";                        //游客登录
        String TYPE_FLASHLOGIN = "flashlogin";              //一键登录（号码认证）
    }

    public interface CODE {               //验证码

        String SEND_LOGIN = "code_send_login";              //登录验证码
        String SEND_MODIFY = "code_send_modify";            //修改手机号验证码
    }

    public interface Page {               //页面

        String MAIN = "pg_main";                            //主界面
        String ACTIVATION = "pg_activation";                //激活码页面
        String MSGCODE = "pg_msgcode";                      //短信验证码登录
        String REGISTER = "pg_register";                    //注册
        String BIND = "pg_bind";                            //自动注册
        String BIND_ACCOUNT = "pg_bind_account";            //自建账号
        String ACCOUNT = "pg_account";                      //账号成功
        String FORGET1 = "pg_forget1";                      //忘记密码步骤1
        String FORGET2 = "pg_forget2";                      //忘记密码步骤2
        String HISTORICAL = "pg_historical";                //历史账号
        String OPERATORS = "pg_operators";                  //一键登录
        String SWITCH = "pg_switch";                        //切换账号
        String NAME = "pg_name";                            //实名认证
        String HEALTHTIPS = "pg_healthtips";                //健康防沉迷
        String PRIVATE = "pg_private";                      //隐私政策
        String PRIVATEDIALOG = "pg_private_dialog";         //隐私政策弹窗
    }

    public interface Button {                       //按钮

        String TAPTAP = "btn_taptap";                       //taptap登录
        String FB = "btn_fb";                               //facebook登录
        String PHONE = "btn_phone";                         //验证码登录
        String PRIVATE_Y = "btn_private_y";                 //勾选隐私协议
        String PRIVATE_N = "btn_private_n";                 //不勾选隐私协议
        String QQ = "btn_qq";                               //QQ登录
        String NAME = "btn_name";                           //校验
        String NAME_SWITCH = "btn_name_switch";             //切账号
        String WECHAT = "btn_wechat";                       //微信登录
        String NAVER = "btn_naver";
        String QUICK = "btn_quick";                         //快速登录
        String SWITCH = "btn_switch";                       //其他登陆
        String SWITCH_OTHER = "btn_switch_other";           //其他账号
        String OPERATORS = "btn_operators";                 //本机一键登录
        String BAND = "btn_band";                           //换绑手机号
        String ACCOUNT = "btn_account";                     //账号登录
        String GG = "btn_gg";
        String BIND_QQ = "btn_bind_qq";                     //bind-QQ登录
        String BIND_FB = "btn_bind_fb";                     //bind-facebook登录
        String BIND_WECHAT = "btn_bind_wechat";             //bind-微信登录
        String BIND_PHONE = "btn_bind_phone";               //bind-手机号登录
        String BIND_TAPTAP = "btn_bind_taptap";             //bind-TapTap登录
        String BIND_GC = "btn_bind_gc";                     //bind-+游客账号
        String BIND_GG = "btn_bind_gg";                     //bind-谷歌登录
        String BIND_NAVER = "btn_bind_naver";
        String BIND_APPLE = "btn_bind_apple";               //bind-苹果登录
        String BIND_ACCOUNT = "btn_bind_account";           //bind-自创建账号
        String REGISTER = "btn_register";                   //下一步
        String REGISTER_CONFIRM = "btn_register_confirm";   //立即注册
        String BIND_FORGET = "btn_bind_forget";             //bind-忘记密码
        String BIND_FORGET_NEXT = "btn_bind_forget_next";   //bind-忘记密码-下一步
        String BIND_NEWPASSWORD = "btn_bind_newpassword";   //bind-忘记密码-修改密码
        String ACTIVATION = "btn_activation";               //bind-激活码完成激活
        String FORGET_NEXT = "btn_forget_next";             //下一步
        String FORGET = "btn_forget";                       //忘记密码
        String NEWPASSWORD = "btn_newpassword";             //修改密码
        String MORE_LOGIN = "btn_more_login";               //更多登录

    }

    /**
     * These values are passed as event_result; trackLogin, trackPage and trackButton always use
     * OK.
     */
    public interface Result {
        int OK = 0;
        int FAIL = 1;
        int UNKNOW = 2;
    }
}
