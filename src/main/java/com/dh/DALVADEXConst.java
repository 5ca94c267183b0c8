/*
 * Request codes and string keys used by the SDK, added on top of the constants inherited from
 * DHConst. The int codes are not in numeric order and have gaps, but no two codes declared in this
 * class share a value. Check for a clash before adding a new code.
 */
package com.dh;

import com.dh.framework.constant.DHConst;

/*
    declares constant fields.
 */
public class DALVADEXConst extends DHConst {

    /**
     * Codes 1, 2, 5, 6 and 7 make the first block; 3 is not used in this class, and 4 is declared
     * further down as REQ_LOGIN_OUT.
     */
    public static final int REQ_LOGIN 					= 1;
    public static final int REQ_PAY 					= 2;
    public static final int REQ_AD 						= 5;
    public static final int REQ_SHARE 					= 6;
    public static final int REQ_PUSH 					= 7;
    public static final int REQ_INVITE 					= 21;
    /**
     * The five REQ_JAPAN codes run without a gap from 26 to 30.
     */
    public static final int REQ_JAPAN_CHECK_DEVICE 		= 26;
    public static final int REQ_JAPAN_BIND_DEVICE		= 27;
    public static final int REQ_JAPAN_SETTING_CODE 		= 28;
    public static final int REQ_JAPAN_QUICK_LOGIN 		= 29;
    public static final int REQ_JAPAN_REQUEST_CODE 		= 30;

    /**
     * Codes 8 through 20 form one unbroken run covering rooms, messages, translation, voice, likes
     * and SKUs.
     */
    public static final int REQ_ROOM_TEAM 				= 8;
    public static final int REQ_ROOM_NATIONAL 			= 9; 	// 此组请求用于国家队
    public static final int REQ_ROOM_QUIT 				= 10;
    public static final int REQ_ROOM_UPDATE 			= 11;
    public static final int REQ_ROOM_MEMBER 			= 12;
    public static final int REQ_MESSAGE 				= 13;
    public static final int REQ_TRANSLATION 			= 14;
    public static final int REQ_VOICE_UPLOAD 			= 15;
    public static final int REQ_VOICE_DOWNLOAD 			= 16;
    public static final int REQ_VOICE_PLAY 				= 17;
    public static final int REQ_VOICE_STT 				= 18;
    public static final int REQ_LIKE 					= 19;
    public static final int REQ_SKUS 					= 20;

    /**
     * 23, 24 and 25 close the gap between REQ_INVITE (21) and the REQ_JAPAN block (26); 22 is
     * REQ_ADDICT below.
     */
    public static final int REQ_LINK 					= 23;
    public static final int REQ_LINK_INFO 				= 24;
    public static final int REQ_AD_READY 				= 25;

    public static final int REQ_SCREEN_CHANGED                      = 105;
    public static final int REQ_LOGIN_OUT                      = 4;
    /**
     * REQ_ADDICT (22) and REQ_ADDICTED (32) are separate codes despite their similar names; keep
     * them distinct.
     */
    public static final int REQ_ADDICT = 22;

    public static final int REQ_ADDICTED = 32; //防沉迷

    public static final int REQ_BIND_PHONE = 103; //绑定手机号请求

    public static final int REQ_QUERY_BIND_PHONE = 101;

    public static final int REQ_MEDIA_UPLOAD_PAY = 108; //媒体支付请求（非支付渠道上报）

    public static final int REQ_BIND_SECURITY_PHONE = 106; //安全设置绑定手机号请求

    public static final int REQ_QUERY_BIND_SECURITY_PHONE = 107; //安全设置绑定手机号查询游戏端数接口

    public static final int REQ_EXEC = 99;

    /**
     * 125 and the 131 to 134 permission group sit apart from the 101 to 109 phone and update
     * block.
     */
    public static final int REQ_HTTP_RESULT = 125;
    public static final int REQ_OPEN_GAME_SCHEME                      = 131; //打开游戏 的 scheme

    public static final int REQ_PUSH_ACTIVE_PERMISSION                      = 132; //激活系统通知

    public static final int REQ_PUSH_QUERY_PERMISSION                      = 133; //查询系统通知

    public static final int REQ_PUSH_REVOKE_PERMISSION                      = 134; //撤销系统通知

    public static final int REQ_FORCE_UPDATE_GAME                      = 109; //强更游戏


    public static final int REQ_SEND_SMS                      = 102;
    public static final int REQ_ADDICT_CHEK_REAL = 31;//实名回调
    public static final int REQ_PLUGIN = 33;


    /**
     * String keys, kept separate from the int request codes above.
     */
    public static  final String CurrentDeviceCode = "currentDeviceCode";
    public static final String BindDeviceCode = "bindDeviceCode";
    public static final String DeviceCodeSetPwdWithDeviceCode = "deviceCodeSetPwdWithDeviceCode";
    public static final String DeviceCodeQuickLoginWithTarget = "deviceCodeQuickLoginWithTarget";
    public static final String CheckDeviceCodeBind = "checkDeviceCodeBind";


}
