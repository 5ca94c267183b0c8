/*
 * Robolectric tests of AppActivity, the game activity. ShadowAppActivity records, as strings, the
 * calls AppActivity passes on, and ShadowUnion records lifecycle steps forwarded to DHBasePlatform
 * subclasses. The tests cover the startup permission prompts and when the unique ID gets set up,
 * the static device and app queries, clipboard, file copy, APK install and URL intents, ping,
 * alarm-driven notifications, and volume and gamepad input. setUp clears both recorders and
 * HelpUtils' cached unique ID, since all three are static and would otherwise carry over between
 * tests. Each test builds an activity before calling the static methods.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dh.TestWait;
import com.dh.plugin.base.platform.DHBasePlatform;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game activity as the app starts it, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppActivity.class, AppActivityTest.ShadowUnion.class})
public class AppActivityTest {

    /** Records the lifecycle steps the unions get. */
    @Implements(value = DHBasePlatform.class, isInAndroidSdk = false)
    public static class ShadowUnion {
        /**
         * Static so the test can read it without a shadow instance. Each entry joins the
         * platform's simple class name and the step, for example "DHPlatform2tools onResume".
         */
        static final List<String> steps = new CopyOnWriteArrayList<>();
        /**
         * Robolectric injects the shadowed object here, so step can name which subclass received
         * the call.
         */
        @RealObject DHBasePlatform real;

        private void step(String name) { steps.add(real.getClass().getSimpleName() + " " + name); }
        @Implementation protected void onCreate(Activity a) { step("onCreate"); }
        @Implementation protected void onStart(Activity a) { step("onStart"); }
        @Implementation protected void onRestart(Activity a) { step("onRestart"); }
        @Implementation protected void onResume(Activity a) { step("onResume"); }
        @Implementation protected void onPause(Activity a) { step("onPause"); }
        @Implementation protected void onStop(Activity a) { step("onStop"); }
        @Implementation protected void onDestroy(Activity a) { step("onDestroy"); }
        @Implementation protected void onBackPressed(Activity a) { step("onBackPressed"); }
        @Implementation protected void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) { step("onActivityResult"); }
        @Implementation protected void onNewIntent(Activity a, Intent i) { step("onNewIntent"); }
        @Implementation protected void onConfigurationChanged(Activity a, Configuration c) { step("onConfigurationChanged"); }
    }

    @Before
    public void setUp() {
        ShadowAppActivity.reset();
        ShadowUnion.steps.clear();
        // Empties the cached ID so each test can observe whether the ID gets set up during its own
        // run.
        ReflectionHelpers.setStaticField(HelpUtils.class, "sUniqueID", "");
    }

    private static String prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the text of the first list item of the latest alert dialog, or null when no
        // dialog exists or it is no longer showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getItems()[0]);
    }

    @Test
    public void startsOnEngineWithPromptsOneAtATimeAndForwardsLifecycle() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // Both flags must be set on the decor view, so navigation and status bars are hidden once
        // setup completes.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        // The engine's GL surface view must already be attached to a parent.
        assertTrue(Cocos2dxGLSurfaceView.getInstance().getParent() != null);

        // phone, then storage, then audio; refusing moves on; then no more prompts
        String[] expected = {"设备权限", "文件权限", "录音权限"};
        for (String kind : expected) {
            assertTrue(prompt(), prompt().startsWith(kind));
            // The positive button is the refusing path here. Idling the looper lets the next
            // prompt appear before the loop checks it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(prompt());
        // With phone and storage both refused, the unique ID stays empty.
        assertEquals("", HelpUtils.GetUniqueID());

        // Drives every forwarded callback: restart, new intent, configuration change, activity
        // result and back press, plus the regular lifecycle steps.
        controller.pause().stop().restart().start().resume();
        controller.newIntent(new Intent());
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        activity.onBackPressed();
        controller.pause().stop().destroy();
        for (String step : new String[]{"onCreate", "onStart", "onRestart", "onResume", "onPause", "onStop", "onDestroy",
                "onBackPressed", "onActivityResult", "onNewIntent", "onConfigurationChanged"}) {
            // Uses contains rather than order, so repeated steps such as the second onResume do
            // not matter.
            assertTrue(step, ShadowUnion.steps.contains("DHPlatform2tools " + step));
        }
    }

    @Test
    public void uniqueIdIsSetUpWhenPhoneAndStorageAreGranted() {
        Application app = RuntimeEnvironment.getApplication();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Before any grant, the MAC-address query returns "" and both the storage and microphone
        // checks are false.
        assertEquals("", AppActivity.GetMacAddress());
        assertFalse(AppActivity.IsStoragePermission() || AppActivity.IsMicroPhonePermission());
        // agreeing to the phone prompt asks the system; granted, the next prompt follows
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Grants phone and storage in the shadow app, even though the fed result names only the
        // phone permission. The later checks see both as granted, and the ID query returns 36
        // characters.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prompt().startsWith("录音权限"));
        assertEquals(36, AppActivity.GetMacAddress().length());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppActivity.IsStoragePermission() && AppActivity.IsMicroPhonePermission());

        // granted before the start: no phone or storage prompt, the ID is set up at once
        ReflectionHelpers.setStaticField(HelpUtils.class, "sUniqueID", "");
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(prompt().startsWith("录音权限"));
        assertTrue(AppActivity.IsStoragePermission() && !AppActivity.IsMicroPhonePermission());
        assertEquals(36, HelpUtils.GetUniqueID().length());
    }

    @Test
    public void deviceAndAppQueriesGiveThisDevicesValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("com.ixdenex.bbqq.mi", AppActivity.GetPackageName());
        assertEquals("1.0.0", AppActivity.GetVersionName());
        assertEquals("1", AppActivity.GetVersionCode());
        assertEquals(1, AppActivity.GetPackageVersionCode());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), AppActivity.GetDeviceId());
        assertEquals(Build.BRAND, AppActivity.GetPhoneBrand());
        assertEquals(Build.MODEL, AppActivity.GetPhoneModel());
        assertEquals(Build.VERSION.SDK_INT, AppActivity.GetBuildLevel());
        assertEquals(Build.VERSION.RELEASE, AppActivity.GetBuildVersion());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("CMCC");
        assertEquals("CMCC", AppActivity.GetSimOpertorName());

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi gives 1, mobile LTE gives 4, and no active network gives 0.
        assertEquals(1, AppActivity.getAPNType());
        int signal = AppActivity.GetSignalStrangth();
        // The test checks only that the level lies in the range 0 to 4 inclusive.
        assertTrue(signal >= 0 && signal <= 4);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals(4, AppActivity.getAPNType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, AppActivity.getAPNType());

        assertEquals("", AppActivity.GetGPSPosition());   // no location permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.5);
        here.setLongitude(121.25);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // Latitude and longitude are joined by a comma with no space, for example "31.5,121.25".
        assertEquals("31.5,121.25", AppActivity.GetGPSPosition());

        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // A capacity of 80 percent comes back as the fraction 0.8.
        assertEquals(0.8f, AppActivity.GetBatteryLevel(), 0.001f);
        // The arguments are path, total, free and available blocks. The sizes must equal available
        // blocks times BLOCK_SIZE (40 for data, 30 for external), so they use the available count
        // rather than free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 30);
        assertEquals(40f * ShadowStatFs.BLOCK_SIZE, AppActivity.GetDataSize(), 1f);
        assertEquals(30f * ShadowStatFs.BLOCK_SIZE, AppActivity.GetExternalFilesDirSize(), 1f);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), AppActivity.GetExternalFilesDir());
        assertEquals(app.getApplicationInfo().sourceDir, AppActivity.GetAPKPath());
        // The length must equal the byte count the asset stream reports; the offset is only
        // checked to be positive.
        try (InputStream in = app.getAssets().open(HelpUtils.RES_ASSET)) {
            assertEquals(in.available(), AppActivity.GetResLength());
        }
        assertTrue(AppActivity.GetResOffset() > 0);
        assertEquals(0, AppActivity.isTapTapInstalled());
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.taptap";
        // Installing a package with that name in the shadow package manager turns the result from
        // 0 to 1.
        shadowOf(app.getPackageManager()).installPackage(taptap);
        assertEquals(1, AppActivity.isTapTapInstalled());
    }

    @Test
    public void clipboardFilesInstallAndUrls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        // An empty clipboard returns "" at once. The callback arrives later, carrying the name, a
        // space, then the text, so the empty case ends in a trailing space.
        assertEquals("", AppActivity.getFromClipboard());
        TestWait.until(() -> ShadowAppActivity.last("GetFromClipboardCallBack") != null);
        assertEquals("GetFromClipboardCallBack ", ShadowAppActivity.last("GetFromClipboardCallBack"));
        AppActivity.CopyToClipboard("room 42");
        AppActivity.getFromClipboard();
        TestWait.until(() -> "GetFromClipboardCallBack room 42".equals(ShadowAppActivity.last("GetFromClipboardCallBack")));

        File from = new File(app.getFilesDir(), "a.txt");
        File to = new File(app.getFilesDir(), "b.txt");
        Files.write(from.toPath(), "copied".getBytes());
        AppActivity.CopyFile(from.getPath(), to.getPath());
        assertEquals("copied", new String(Files.readAllBytes(to.toPath())));

        // A missing APK path starts nothing. An existing file starts an ACTION_VIEW intent whose
        // URI uses the app's provider authority and the package-archive MIME type.
        AppActivity.PrepareGameResource(new File(app.getFilesDir(), "missing.apk").getPath());
        assertNull(shadowOf(app).getNextStartedActivity());
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        AppActivity.PrepareGameResource(apk.getPath());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.ixdenex.bbqq.mi.provider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // openUrl starts its view intent from the activity, not from the application.
        AppActivity.openUrl("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void pingDeliversAResultAlsoForBadAddresses() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The callback carries the address, replies over attempts (2/2 for a count of 2) and a
        // time in ms. A malformed address still gets a callback, containing " error ".
        AppActivity.PingIP("127.0.0.1", 2);
        AppActivity.PingIP("[not-an-address", 1);
        TestWait.until(() -> ShadowAppActivity.last("PingIPCallBack [not-an-address") != null
                && ShadowAppActivity.last("PingIPCallBack 127.0.0.1") != null);
        assertTrue(ShadowAppActivity.last("PingIPCallBack 127.0.0.1").matches("PingIPCallBack 127\\.0\\.0\\.1 2/2 \\d+ms"));
        assertTrue(ShadowAppActivity.last("PingIPCallBack [not-an-address").contains(" error "));
    }

    @Test
    public void notificationIsScheduledAndPostedWhenTheAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppActivity.class).setup();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // now is read before scheduling, with 5 s of slack. A delay argument of 60 maps to a
        // trigger 60000 ms ahead, 7 is the notification ID, and an interval of 0 means the alarm
        // fires once.
        long now = System.currentTimeMillis();
        AppActivity.addNoticfy("Energy is full", "Come back", 60, 7, 0);
        ShadowAlarmManager.ScheduledAlarm once = shadowOf(am).getNextScheduledAlarm();
        assertTrue(Math.abs(once.getTriggerAtMs() - now - 60000) < 5000);
        assertEquals(0, once.getIntervalMs());
        AppActivity.addNoticfy("Daily gift", "Open", 10, 8, 3600000);
        // getNextScheduledAlarm already removed the first alarm, so peek sees the second one,
        // which repeats every 3600000 ms.
        assertEquals(3600000, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());

        // Firing the first alarm's PendingIntent and idling posts notification 7. The first
        // argument becomes the text and the second the title, and tapping it opens AppActivity.
        once.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertNotNull(posted);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void volumeKeysInCommunicationModeAndGamepad() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The voice-call stream starts at 3 and music at 5.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));   // normal mode: left to the system
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // In communication mode the key is consumed, and voice call moves by one. Music is set to
        // voice call times the ratio of the two max volumes: after the press, music is (int)(4 *
        // rate); after the down key, (int)(3 * rate).
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        float rate = (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals((int) (4 * rate), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals((int) (3 * rate), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // An A-button press from a gamepad source with device ID 3. It is expected as
        // "GameSirButton true 96 3": pressed, key code 96, device 3.
        KeyEvent buttonA = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD);
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // A one-pointer joystick move with X at 0.5, expected as "GameSirStick 0.5 0.0".
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 3, 0, InputDevice.SOURCE_JOYSTICK, 0);
        AppActivity.GameSirInit();
        // Input before connect and after disconnect is dropped. The expected list holds only the
        // connect event, one button, one stick and the disconnect event.
        activity.dispatchKeyEvent(buttonA);   // not connected yet
        AppActivity.GameSirConnect();
        activity.dispatchKeyEvent(buttonA);
        activity.dispatchGenericMotionEvent(stick);
        AppActivity.GameSirDisconnect();
        activity.dispatchKeyEvent(buttonA);
        activity.dispatchGenericMotionEvent(stick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GameSirEvent 1", "GameSirButton true 96 3", "GameSirStick 0.5 0.0", "GameSirEvent 0"),
                ShadowAppActivity.calls);

        // the overseas package skips the controller calls
        ShadowAppActivity.reset();
        // Swaps Cocos2dxActivity's static context for one that reports the overseas package name.
        // With it, connect and input record nothing.
        ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.ixdenex.bbqqoversea";
            }
        });
        AppActivity.GameSirConnect();
        activity.dispatchKeyEvent(buttonA);
        shadowOf(Looper.getMainLooper()).idle();
        // The real activity is put back before asserting, so a failing assertion cannot leave the
        // swapped context in place.
        ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", activity);
        assertEquals(0, ShadowAppActivity.calls.size());
    }
}
