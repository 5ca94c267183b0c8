/*
 * Bridges the cocos2d-x native engine to Android and to a channel SDK, acting as both the game's
 * activity and a set of static entry points that native code calls. Each lifecycle and input
 * callback is forwarded to the ChannelSDKHelper singleton after or before the framework's own
 * handling, and most static methods delegate to ChannelSDKHelper, HelpUtils or plain Android
 * services. Results that need the UI thread or arrive later go back to the engine through native
 * callbacks posted to the GL thread. On startup it may walk the user through a fixed sequence of
 * permission dialogs, and it keeps static permission flags that the game reads. During voice
 * communication, the volume keys also drive the music stream in proportion.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.channelsdk.ChannelSDKHelper;
import com.dalvadex.widget.vip.VipDisplay;
import com.youme.im.IMEngine;
import com.youme.voiceengine.mgr.YouMeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.fmod.FMOD;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

    private static final int REQUEST_PERMISSIONS_CODE = 100;
    /**
     * Static so the static getters IsMicroPhonePermission and IsStoragePermission can read them
     * without an instance; only updateGrantedPermissions writes them, from onCreate and from each
     * permission result.
     */
    private static boolean IsStoragePermissions = false;
    private static boolean IsMicroPhonePermissions = false;
    private static boolean IsPhoneStatePermissions = false;
    private List<String> mNeedRequestPMSList = new ArrayList<String>();
    /**
     * Each flag marks that its permission dialog has already been shown once for this activity
     * instance, so checkAndRequestPermissions moves on to the next permission instead of asking
     * again.
     */
    private boolean hasPMS;
    private boolean hasExSd;
    private boolean hasAudio;
    private boolean hasLocation;
    /**
     * Obtained lazily by checkAndInitVolumeControl; stays null until the first key press or volume
     * change.
     */
    private AudioManager audioMgr;
    /**
     * Ratio of the music stream's maximum to the voice-call stream's maximum; stays 1.0 until
     * checkAndInitVolumeControl computes it.
     */
    float rate = 1.0f;

    //GameSir
    public static native void GameSirButton(boolean upOrDown, int keycode, int deviceID);

    /**
     * Native entry points implemented in the engine library; this class only declares them.
     */
    public static native void GameSirStick(float lx, float ly);

    public static native void GameSirEvent(int event);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These two engines are initialised before super.onCreate, so they are ready before the
        // engine's own activity setup runs.
        IMEngine.init(this);
        YouMeManager.Init(this);
        super.onCreate(savedInstanceState);
        hasPMS = false;
        hasExSd = false;
        hasAudio = false;
        hasLocation = false;
        hideStatusNavigationBar();
        // Re-applies the fullscreen flags whenever the system UI visibility changes, for example
        // after a swipe brings the bars back.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                hideStatusNavigationBar();
            }
        });
        //设置固定大小
        Log.e("ViewSize", "AppActivity onCreate:" + Cocos2dxGLSurfaceView.GLSurfaceView_Fix_Width + ", " + Cocos2dxGLSurfaceView.GLSurfaceView_Fix_Height);
        // Locks the GL render buffer to the engine's fixed width and height, so the surface
        // renders at that resolution and is scaled to the view instead of following the view's
        // real pixel size.
        Cocos2dxGLSurfaceView.getInstance().getHolder().setFixedSize(
                (int) Cocos2dxGLSurfaceView.GLSurfaceView_Fix_Width,
                (int) Cocos2dxGLSurfaceView.GLSurfaceView_Fix_Height);

        Battery_Optmiizations();
        //判断是否需要申请权限
        if (!ChannelSDKHelper.getInstance().getChannelName().equals("") && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            printStatusMsg("开始申请权限");
            checkAndRequestPermissions();
        }
        // Permission flags are refreshed after the prompt starts, so on first launch they reflect
        // what was already granted before any dialog was answered.
        FMOD.init(this);
        updateGrantedPermissions();
        // The unique ID is initialised only once phone-state and storage access are both granted;
        // otherwise onRequestPermissionsResult retries it after each grant.
        if(hasNecessaryPMSGranted()) {
            HelpUtils.InitUniqueID(getContext());
        }
        ChannelSDKHelper.getInstance().initAppActivity(this);
        ChannelSDKHelper.getInstance().onCreate();
        ImagePicker.getInstance().init(this);
    }

    /**
     * Hides both status and navigation bars and lets the layout extend under them; called on
     * create, on resume and on every visibility change.
     */
    private void hideStatusNavigationBar(){
        int uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Sticky immersive mode keeps the bars hidden after a swipe reveals them; older releases
        // only get the dimmed low-profile mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            uiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }else {
            uiFlag |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ChannelSDKHelper.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelSDKHelper.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelSDKHelper.getInstance().onResume();
        // Returning to the activity can bring the bars back, so they are hidden again here.
        hideStatusNavigationBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelSDKHelper.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelSDKHelper.getInstance().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChannelSDKHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        ImagePicker.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelSDKHelper.getInstance().onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChannelSDKHelper.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The SDK sees every key event first, but its result is ignored; super alone decides
        // whether the event is consumed.
        ChannelSDKHelper.getInstance().dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        ChannelSDKHelper.getInstance().dispatchGenericMotionEvent(event);
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ChannelSDKHelper.getInstance().onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are taken over only while audio is in communication mode; in every other
        // mode or for other keys the event falls through to super.
        boolean isProcess = false;
        //通话模式下音量键调节通话音量
        checkAndInitVolumeControl();
        if (audioMgr != null) {
            if (audioMgr.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        cutVolume();
                        isProcess = true;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        addVolume();
                        isProcess = true;
                        break;
                }
            }
        }
        // Returning true consumes the key, so the system does not also apply its own volume change
        // on top of addVolume or cutVolume.
        if (isProcess) {
            return isProcess;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FMOD.close();
        // Takes down the VIP icon this activity shows, which frees show() for the next one.
        VipDisplay.get().hide(this);
        ChannelSDKHelper.getInstance().onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The native memory-warning handler runs on the GL thread, where the engine's state lives,
        // rather than on the UI thread that delivers onLowMemory.
        final Cocos2dxActivity instance = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                didReceiveMemoryWarning();
            }
        });
    }

    /**
     * Hands the current activity context to native code as a plain Object.
     */
    public static Object getObj() {
        return getContext();
    }


    /**
     * The argument is treated as a local file path, not a URL; if the file is missing only an
     * error is logged.
     */
    public static void PrepareGameResource(String apkurl) {

        File file = new File(apkurl);
        if (file.exists()) {
            openFile(file, getContext());
        } else {
            Log.e("Update error", "Download failed!");
        }
    }

    public static void openFile(File file, Context context) {

        // Both the app's target SDK and the device must be at API 24 or higher to use a content
        // URI; otherwise a raw file URI is used.
        int targetSdkVersion = getContext().getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 7.0+以上版本
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for the app or getUriForFile throws.
            Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);//这里第二个参数为要与Manifest.xml中provider节点里面的android:authorities的值相同
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type comes from the content resolver for that URI, and the read-grant flag
            // lets the receiving app open it.
            intent.setDataAndType(uriForFile, context.getContentResolver().getType(uriForFile));

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Older path: a file URI with the APK package-archive MIME type, started from a new
            // task since the context may not be an activity.
            Intent GameIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            GameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(GameIntent);
        }
    }

    /**
     * Maps the text after the last dot to a MIME type through the platform's extension table;
     * unknown extensions yield null.
     */
    public static String getMIMEType(File file) {
        String fileName = file.getName();
        // When the name has no dot, lastIndexOf gives -1, so the whole name is used; "Game.APK"
        // becomes "apk".
        String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
    }

    /**
     * Free bytes on the internal data partition that are available to the app, as block size times
     * available blocks.
     */
    public static float GetDataSize() {

        File root = Environment.getDataDirectory();

        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();

        // Multiplying as float avoids long overflow but loses precision; 4096 bytes times
        // 1,000,000 blocks gives about 4.096e9.
        return (float) blockSize * availCount;
    }

    public static float GetExternalFilesDirSize() {

        File root = Environment.getExternalStorageDirectory();

        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();

        return (float) blockSize * availCount;
    }

    public static long GetResOffset() {
        // This and the following getters are static wrappers for native calls, passing the
        // activity context to HelpUtils or NetWorkUtils where those need one.
        return HelpUtils.GetResOffset(getContext());
    }

    public static long GetResLength() {
        return HelpUtils.GetResLength(getContext());
    }

    public static String GetAPKPath() {
        return HelpUtils.GetAPKPath(getContext());
    }

    public static String GetPackageName() {
        return HelpUtils.GetPackageName(getContext());
    }

    public static String GetVersionName() {
        return HelpUtils.GetVersionName(getContext());
    }

    public static String GetVersionCode() {
        return HelpUtils.GetVersionCode(getContext());
    }

    public static String GetDeviceId() {
        return HelpUtils.GetDeviceId(getContext());
    }

    public static String GetMacAddress() {
        // Despite its name, this returns the unique ID that HelpUtils.InitUniqueID sets up once
        // the required permissions are granted.
        return HelpUtils.GetUniqueID();
    }

    public static String GetPhoneBrand() {
        return HelpUtils.GetPhoneBrand();
    }

    public static String GetPhoneModel() {
        return HelpUtils.GetPhoneModel();
    }

    public static int GetBuildLevel() {
        return HelpUtils.GetBuildLevel();
    }

    public static String GetBuildVersion() {
        return HelpUtils.GetBuildVersion();
    }

    public static String GetSimOpertorName() {
        return HelpUtils.GetSimOpertorName(getContext());
    }

    public static int getAPNType() {
        return NetWorkUtils.getAPNType(getContext());
    }

    public static String GetGPSPosition() {
        return HelpUtils.GetGPSPosition(getContext());
    }

    public static int GetSignalStrangth() {
        return HelpUtils.GetSignalStrangth(getContext());
    }

    public static float GetBatteryLevel() {
        return HelpUtils.GetBatteryLevel(getContext());
    }

    public static String GetExternalFilesDir() {
        // 外部存储不可用时退回内部 files 目录
        return getContext().getExternalFilesDir(null) == null ? getContext().getFilesDir().getAbsolutePath() : getContext().getExternalFilesDir(null).getAbsolutePath();
    }

    public static int GetPackageVersionCode() {

        // Stays 0 if the package lookup throws.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Copies oldPath to newPath byte for byte; nothing is returned, and any failure is only
     * printed.
     */
    public static void CopyFile(String oldPath, String newPath) {

        Log.d("CopyFile", "oldPath:" + oldPath + " -> newPath:" + newPath);

        int bytesum = 0;
        int byteread = 0;
        try {
            File oldfile = new File(oldPath);
            // A missing source is skipped silently, and no destination file is created.
            if (oldfile.exists()) { //文件存在时
                // Both streams are closed by try-with-resources even if a read or write fails;
                // opening the output truncates any existing file at newPath.
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                     FileOutputStream fs = new FileOutputStream(newPath)) {
                    // Each read fills at most 1444 bytes, and only the byteread bytes actually
                    // read are written.
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void CopyToClipboard(final String text) {

        // The context is captured on the calling thread and then used inside the runnable posted
        // to the UI thread.
        final Context context = getContext();

        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HelpUtils.CopyToClipboard(context, text);
            }
        });
    }

    /**
     * The clipboard is read on the UI thread and the text is delivered later to native code
     * through GetFromClipboardCallBack on the GL thread; the value returned here is always an
     * empty string, so callers must wait for the callback.
     */
    public static String getFromClipboard() {

        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        sActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ClipboardManager cmb = (ClipboardManager) (Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE));
                // When the clipboard holds no text, the callback still fires, with an empty
                // string, so native code gets an answer either way.
                if (cmb.getText() != null) {

                    final String text = cmb.getText().toString();
                    Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                    sCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GetFromClipboardCallBack(text);
                        }
                    });
                } else {

                    Cocos2dxActivity sCocos2dxActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                    sCocos2dxActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            GetFromClipboardCallBack("");
                        }
                    });
                }
            }
        });

        return "";
    }

    public static native void GetFromClipboardCallBack(String text);

    /**
     * The ping is started on the UI thread with the host and count passed through unchanged.
     */
    public static void PingIP(final String IP, final int count) {
        final Cocos2dxActivity sActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Ping.RunHandler(IP, count);
            }
        });
    }

    /**
     * Native entry point declared for ping results.
     */
    public static native void PingIPCallBack(String result);

    /**
     * SDK
     */

    public static native void SingleSDKCallBack(int state, int errCode, String errMsg, String productId, int amount);

    /**
     * Native entry points through which SDK results reach the engine.
     */
    public static native void dalvaDexCallBack(int code, int type, String data);

    public static void initSDK() {
        // This and the following static methods are called from native code and delegate straight
        // to the ChannelSDKHelper singleton.
        ChannelSDKHelper.getInstance().initSDK();
    }

    public static void login() {
        ChannelSDKHelper.getInstance().login();
    }

    public static void logout() {
        ChannelSDKHelper.getInstance().logout();
    }

    public static void exit() {
        ChannelSDKHelper.getInstance().exit();
    }

    public static void bind(int bindType) {
        ChannelSDKHelper.getInstance().bind(bindType);
    }

    public static void pay(String strPay) {
        ChannelSDKHelper.getInstance().pay(strPay);
    }

    public static void submitRoleInfo(int type, String roleName, String roleId, String roleLevel, String areaId, String areaName, String vipLevel, String userGuild, String roleBalance, int roleCreateTime) {
        ChannelSDKHelper.getInstance().submitRoleInfo(type, roleName, roleId, roleLevel, areaId, areaName, vipLevel, userGuild, roleBalance, roleCreateTime);
    }

    public static int getLoginType() {
        return ChannelSDKHelper.getInstance().getLoginType();
    }

    public static int getSubChannelID() {
        return ChannelSDKHelper.getInstance().getSubChannelID();
    }

    public static int getGGChannelID() {
        return ChannelSDKHelper.getInstance().getGGChannelID();
    }

    //android调节音量
    public void addVolume() {
        // Raises the voice-call stream by one step with the system volume UI, then sets the music
        // stream to match it proportionally.
        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        int callVolume = audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        // Example: with a music maximum of 15 and a voice-call maximum of 7, rate is about 2.14,
        // so a call volume of 4 sets music to (int)8.57, which is 8.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (callVolume * rate), AudioManager.FLAG_PLAY_SOUND);
    }

    public void cutVolume() {
        checkAndInitVolumeControl();
        audioMgr.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        // Same scaling as addVolume, applied after lowering the voice-call stream one step.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * rate), AudioManager.FLAG_PLAY_SOUND);
    }

    private void checkAndInitVolumeControl() {
        // Runs only once per activity instance, so the rate is computed the first time a volume
        // key is handled.
        if (audioMgr == null) {
            audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Adding 0.0f forces float division; integer division would truncate, for example 15 /
            // 7 to 2.
            rate = (0.0f + audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / audioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            Log.d("volume", "rate:" + rate);
        }
    }

    public static void shareLinks(String contentURL, String contentTitle, String imageURL, String contentDescription, int sendScene) {
        ChannelSDKHelper.getInstance().shareLinks(contentURL, contentTitle, imageURL, contentDescription, sendScene);
    }

    public static void sharePhoto(String url, int sendScene) {
        ChannelSDKHelper.getInstance().sharePhoto(url, sendScene);
    }

    public static String getSDKVersion() {
        return ChannelSDKHelper.getInstance().getSDKVersion();
    }

    public static String getSDKMemo(String sProduct, String priceTxt) {
        return ChannelSDKHelper.getInstance().getSDKMemo(sProduct, priceTxt);
    }

    public static String getADName() {
        return ChannelSDKHelper.getInstance().getADName();
    }

    public static String getADChannel() {
        return ChannelSDKHelper.getInstance().getADChannel();
    }

    public static void playAd(int callbackID) {
        ChannelSDKHelper.getInstance().playAd(callbackID);
    }

    public static void couldPlayAd(int callbackID) {
        ChannelSDKHelper.getInstance().couldPlayAd(callbackID);
    }

    public static int getDHMode() {
        return ChannelSDKHelper.getInstance().getDHMode();
    }

    public static void trackEvent(String event, String jsonString) {
        ChannelSDKHelper.getInstance().trackEvent(event, jsonString);
    }

    public static int GetLocaleLanguage() {

        return ChannelSDKHelper.getInstance().getLocaleLanguage();
    }

    public static void showSDKCustomWindow(String window) {
        ChannelSDKHelper.getInstance().showSDKCustomWindow(window);
    }

    public static void inviteFriends(String title, String content, String url, int channelType, String openid, int areaid, int level) {
        ChannelSDKHelper.getInstance().inviteFriends(title, content, url, channelType, openid, areaid, level);
    }

    public static void getThirdPartyProfile(int channelType) {
        ChannelSDKHelper.getInstance().getThirdPartyProfile(channelType);
    }

    public static void getThirdPartyFriendList(int channelType) {
        ChannelSDKHelper.getInstance().getThirdPartyFriendList(channelType);
    }

    public static void getBindIdentify(String phoneNumber, int channelType) {
        ChannelSDKHelper.getInstance().getBindIdentify(phoneNumber, channelType);
    }

    public static void bindPhoneNumber(String phoneNumber, String identity, int channelType) {
        ChannelSDKHelper.getInstance().bindPhoneNumber(phoneNumber, identity, channelType);
    }

    public static void openUrl(String url) {

        try {
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setData(Uri.parse(url));
            getContext().startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void showWebPageWithURL(String url, int width) {
        ChannelSDKHelper.getInstance().showWebPageWithURL(url, width);
    }

    public static void addNoticfy(String pMsg, String title, int pTime, int pKey, int timeInterval) {
        // Builds a JSON description of a scheduled notification and hands it to
        // Cocos2dxAlarmManager.
        Log.d("notification", pMsg + ", " + title + ", " + pTime + ", " + pKey + ", " + timeInterval);

        JSONObject j = new JSONObject();

        try {
            j.put("ticker", title);
            // The notification shows the title argument as its title and pMsg as its text.
            j.put("title", title);
            j.put("text", pMsg);

            // A zero or negative interval marks the notification as one-shot; any positive value
            // is stored as a repeat interval instead, so the two keys never appear together.
            if (timeInterval <= 0){
                j.put("tag", "once");
            } else {
                j.put("intervalAtMillis", timeInterval);
            }

            // pTime is passed as the trigger offset and pKey as the notification id.
            j.put("triggerOffset", pTime);
            j.put("id", pKey);
            // The value is this activity's class name, not the app's package name.
            j.put("packageName", "org.cocos2dx.cpp.AppActivity");// 设置被调用方的Activity路径

            Cocos2dxAlarmManager.alarmNotify(getContext(), j.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean IsMicroPhonePermission() {
        return  IsMicroPhonePermissions;
    }

    public static boolean IsStoragePermission() {
        return  IsStoragePermissions;
    }

    public static void realNameAuth(){
        ChannelSDKHelper.getInstance().realNameAuth();
    }

    public static void checkRealNameAuth(){
        ChannelSDKHelper.getInstance().checkRealNameAuth();
    }

    public static void touchService(String name) {
        ChannelSDKHelper.getInstance().touchService(name);
    }

    public static void touchZendeskChat(String userKey, String userId, String userTags, String userName){
        ChannelSDKHelper.getInstance().touchZendeskChat(userKey,userId,userTags,userName);
    }

    public static native void didReceiveMemoryWarning();

    /**
     * Returns 1 when a fixed package is installed and 0 otherwise, as an int for native callers.
     */
    public static int isTapTapInstalled() {
        int TapTapInstalled = 0;

        PackageManager pm = getContext().getPackageManager();
        PackageInfo info = null;

        try {
            // getPackageInfo throws when the package is not installed, so the catch is the normal
            // "not installed" path and leaves the result at 0.
            info = pm.getPackageInfo("com.taptap", 0);
            TapTapInstalled = info != null ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TapTapInstalled;
    }

    private void Battery_Optmiizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
    }

    public static void GameSirInit() {

        // This and the next two methods skip the SDK call when the app's own package name equals
        // one hardcoded value; in every other case the call is forwarded.
        final String packageName = GetPackageName();
        Log.d("GameSirInit", packageName + ":" + packageName);
        if (packageName.equals("com.ixdenex.bbqqoversea")) {
            return;
        }

        ChannelSDKHelper.getInstance().GameSirInit();
    }

    public static void GameSirConnect() {

        final String packageName = GetPackageName();
        Log.d("GameSirConnect", packageName + ":" + packageName);
        if (packageName.equals("com.ixdenex.bbqqoversea")) {
            return;
        }

        ChannelSDKHelper.getInstance().GameSirConnect();
    }

    public static void GameSirDisconnect() {

        final String packageName = GetPackageName();
        Log.d("GameSirDisconnect", packageName + ":" + packageName);
        if (packageName.equals("com.ixdenex.bbqqoversea")) {
            return;
        }

        ChannelSDKHelper.getInstance().GameSirDisconnect();
    }

    /******************************************************************运行时检查权限********************************************************************************/
    private void checkAndRequestPermissions() {
        // Dialogs come in a fixed order, phone state, then storage, then audio; each step runs
        // only if its flag is unset and the permission is missing, and only one dialog is shown
        // per call.
        if (!hasPMS && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the dialog opens, so both buttons lead on to the next
            // permission instead of repeating this one.
            hasPMS = true;
            //弹框提醒需要设备权限
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限提醒");
            builder.setItems(new String[]{"设备权限：识别设备保障您账号数据的安全性和唯一性",
                    "为保证您的正常游戏体验，向您申请该权限。可通过手机系统的隐私设置关闭授权，但会影响账号数据安全和唯一性"}, null);
            builder.setCancelable(false);
            // Declining re-enters this method; with the flag now set, it skips straight to the
            // next missing permission.
            builder.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    checkAndRequestPermissions();
                }
            });
            //显示后执行动作
            builder.setNeutralButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    List<String> strList = new ArrayList<String>();
                    strList.add(Manifest.permission.READ_PHONE_STATE);
                    String[] temp = new String[strList.size()];
                    strList.toArray(temp);
                    // The system result comes back through onRequestPermissionsResult, which calls
                    // this method again to continue the sequence.
                    ActivityCompat.requestPermissions(AppActivity.this, temp, REQUEST_PERMISSIONS_CODE);
                }
            });

            builder.show();
        } else if (!hasExSd && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both read and write storage, while the check above tests only write access.
            hasExSd = true;
            //弹框提醒需要存储权限
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限提醒");
            builder.setItems(new String[]{"文件权限：允许存储图片、游戏更新文件和日志文件等。",
                    "为保证您的正常游戏体验，向您申请该权限。可通过手机系统的隐私设置关闭授权，但会影响部分功能"}, null); //设置显示的内容
            builder.setCancelable(false);
            builder.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    checkAndRequestPermissions();
                }
            });
            //显示后执行动作
            builder.setNeutralButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    List<String> strList = new ArrayList<String>();
                    strList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    strList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    String[] temp = new String[strList.size()];
                    strList.toArray(temp);

                    ActivityCompat.requestPermissions(AppActivity.this, temp, REQUEST_PERMISSIONS_CODE);

                }
            });
            builder.show();
        } else if (!hasAudio && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Last step of the sequence; after this, every flag is set and further calls show
            // nothing.
            hasAudio = true;
            //弹框提醒需要录音与语音权限
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限提醒");
            builder.setItems(new String[]{"录音权限: 允许使用语音，体验语音聊天，语音转文字等功能。",
                    "为保证您的正常游戏体验，向您申请该权限。", "可以通过手机系统设置关闭授权，但会影响账号数据的唯一性和安全性"}, null);
            builder.setCancelable(false);
            builder.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    checkAndRequestPermissions();
                }
            });

            //显示后执行动作
            builder.setNeutralButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    List<String> strList = new ArrayList<String>();
                    strList.add(Manifest.permission.RECORD_AUDIO);
                    String[] temp = new String[strList.size()];
                    strList.toArray(temp);
                    ActivityCompat.requestPermissions(AppActivity.this, temp, REQUEST_PERMISSIONS_CODE);
                }
            });
            builder.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Flags are refreshed before anything else, so the game's static getters reflect the
        // answer just given.
        updateGrantedPermissions();
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                if (hasNecessaryPMSGranted()) {
                    HelpUtils.InitUniqueID(getContext());
                }
                break;
        }
        // Called for every request code, which moves the dialog sequence on to the next ungranted
        // permission.
        checkAndRequestPermissions();
    }

    // What IsMicroPhonePermission and IsStoragePermission tell the game.
    private void updateGrantedPermissions() {
        IsMicroPhonePermissions = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        IsStoragePermissions = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNecessaryPMSGranted() {
        // Phone state and external-storage write are the two permissions both required before the
        // unique ID is initialised.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void printStatusMsg(String txt) {
        // A null message is skipped rather than logged.
        if (txt != null) {
            Log.d("AppActivity", txt);
        }
    }

    private void showSetting() {
        // Shows the dialog only while a required permission is missing, and it cannot be dismissed
        // by tapping outside.
        if (!hasNecessaryPMSGranted()) {
            /* alert请用户设置 */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("权限警告");
            builder.setItems(new String[]{"App需要以下权限来启动:",
                    "请您在系统设置->应用管理->您的App->权限设置里面设置;",
                    "电话权限: 保护您的账号安全;",
                    "存储权限: 存储游戏数据;"}, null); //设置显示的内容
            builder.setCancelable(false);
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Closing kills this process outright instead of finishing the activity.
                    int pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                    System.exit(0);
                }
            });
            //显示后执行动作
            builder.setNeutralButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Opens this app's details page in system settings and finishes the activity,
                    // so the user returns to a fresh start.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                }
            });

            builder.show();
        }
    }
}
