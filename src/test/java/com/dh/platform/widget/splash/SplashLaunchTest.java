/*
 * Robolectric tests of the app launch through VideoSplashActivity. They cover the user-agreement
 * prompts, config loading and launch logging against a local HTTP server, splash-video playback,
 * and the hand-off to AppActivity. setUp starts a fresh server for each test and directs the app's
 * requests to it; tearDown stops it and clears the cache entries the tests leave behind. launch
 * stores the agreement answer before building the activity, because that answer decides whether a
 * prompt appears. Effects that depend on the network are awaited with TestWait.until, and logged
 * scans the bodies the server received on /log.
 */
package com.dh.platform.widget.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.widget.VideoView;

import com.dh.TestWait;
import com.dh.framework.app.DHApplication;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.platform.DHPlatform;
import com.dh.platform.widget.VideoSplashActivity;
import com.dh.standin.DHServerStandIn;
import com.ixdenex.bbqq.mi.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launch as Android runs it: the manifest's Application, then the launcher VideoSplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {
    private DHServerStandIn server;

    @Before
    public void setUp() {
        server = DHServerStandIn.start(0);
        server.pointAppHere();
        DHApplication.initLog(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the memory-only entries by name, then the two stored ones. This keeps one test's
        // agreement answer or probe value from carrying into the next test.
        for (String name : new String[] {"loginHost", "security", "logHost", "vip", "dynamicConfig", "realName"}) {
            CacheManager.putByNotSaveToSP(name, null);
        }
        CacheManager.put("user_perm_confirm", null);
        CacheManager.put("splash_probe", null);
    }

    /**
     * An empty agreed value gives a first start, where the agreement dialog or alert appears. The
     * value "true" skips straight to playback, as laterStartGoesStraightOn shows.
     */
    private static VideoSplashActivity launch(String agreed, Intent intent) {
        CacheManager.put("user_perm_confirm", agreed);
        return Robolectric.buildActivity(VideoSplashActivity.class, intent).setup().get();
    }

    private static ShadowVideoView video(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.dh_video_view));
    }

    /** Started, possibly resumed since (onResume resumes the view). */
    private static boolean playing(ShadowVideoView v) {
        // Also checks the previous state, so a video that reached START and then changed state
        // still counts as playing.
        return v.getCurrentVideoState() == ShadowVideoView.START || v.getPrevVideoState() == ShadowVideoView.START;
    }

    private static void assertHandedToGame(Activity a) {
        // Robolectric's getNextStartedActivity removes the intent it returns from the queue. The
        // hand-off requires that intent to target AppActivity and the splash to be finishing.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private boolean logged(String event) {
        for (String body : server.received("/log")) {
            if (body.contains(event)) return true;
        }
        return false;
    }

    @Test
    public void firstStartAgreeLoadsConfigLogsLaunchPlaysAndHandsOff() {
        // The served config carries splash_probe, so seeing "loaded" in the cache later proves
        // this config was fetched and applied.
        server.setConfig("{\"netCheck\":false,\"sparehosts\":\"\",\"splash_probe\":\"loaded\"}");
        VideoSplashActivity a = launch("", null);
        ShadowVideoView video = video(a);
        // The video path ends in the raw resource ID of dh_video.
        assertTrue(video.getVideoPath().endsWith("/" + R.raw.dh_video));
        assertFalse(playing(video));
        assertNull(video.getOnPreparedListener()); // a clip prepared before the user answers does not start

        // Agreeing stores "true" and clears the first-install state. Only after that do the config
        // load, the three launch logs and playback follow.
        ShadowDialog.getLatestDialog().findViewById(R.id.dh_user_agreed_agree).performClick();
        assertEquals("true", CacheManager.getString("user_perm_confirm"));
        assertFalse(UserAgreedUtils.getInstance(a).isFristInstall(a));
        TestWait.until(() -> "loaded".equals(CacheManager.getString("splash_probe")));
        TestWait.until(() -> logged("100100::SDK_CLIENT_LAUNCH") && logged("appstart") && logged("SDK_CLIENT_SIGN_INFO"));
        assertTrue(playing(video));

        // Ends the clip by calling the completion listener directly.
        video.getOnCompletionListener().onCompletion(null);
        assertHandedToGame(a);
    }

    @Test
    public void refusingKillsTheProcess() {
        VideoSplashActivity a = launch("", null);
        // Refusing stores "false", kills this process and finishes the splash without starting
        // another activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dh_user_agreed_refuse).performClick();
        assertEquals("false", CacheManager.getString("user_perm_confirm"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void laterStartGoesStraightOnAndAVideoErrorStillHandsOff() {
        // With the agreement already stored, no dialog is shown and playback starts during setup.
        VideoSplashActivity a = launch("true", null);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(playing(video(a)));
        // the system answers the permission request (denied): the denial is reported, the splash goes on
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The splash requests permissions with code 65670. The result is fed back with that same
        // code and every requested permission denied.
        assertEquals(65670, request.requestCode);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(65670, request.requestedPermissions, denied);
        // Waits for the launch log and for any log body containing "_DENIED".
        TestWait.until(() -> logged("100100::SDK_CLIENT_LAUNCH") && logged("_DENIED"));

        // A playback error leads to the same hand-off as normal completion.
        video(a).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertHandedToGame(a);
    }

    @Test
    public void aSplashThatIsNotTaskRootFinishesUnlessRestarting() {
        CacheManager.put("user_perm_confirm", "true");
        ActivityController<VideoSplashActivity> repeat = Robolectric.buildActivity(VideoSplashActivity.class);
        // A plain launch that is not the task root finishes during setup before any video view
        // exists.
        shadowOf(repeat.get()).setIsTaskRoot(false);
        assertTrue(repeat.setup().get().isFinishing());
        assertNull(repeat.get().findViewById(R.id.dh_video_view));

        ActivityController<VideoSplashActivity> restart = Robolectric.buildActivity(VideoSplashActivity.class,
                new Intent().putExtra("restartApp", true));
        shadowOf(restart.get()).setIsTaskRoot(false);
        assertTrue(playing(video(restart.setup().get())));
    }

    @Test
    public void eeaUserAcceptsOrDeclinesTheAlert() {
        // With dh_mode 2 and dh_eea_user "1", the splash shows a fragment tagged "alert". The
        // finally block restores mode 1 and clears the flag so other tests get the default flow.
        DHMetaDataUtils.putInt(RuntimeEnvironment.getApplication(), "dh_mode", 2);
        CacheManager.putByNotSaveToSP("dh_eea_user", "1");
        try {
            VideoSplashActivity a = launch("", null);
            DialogFragment alert = (DialogFragment) a.getFragmentManager().findFragmentByTag("alert");
            alert.getDialog().findViewById(R.id.dh_user_agreed_alert_accept).performClick();
            assertEquals("true", CacheManager.getString("user_perm_confirm"));
            assertTrue(playing(video(a)));

            // A second launch with the answer reset to "" shows the alert again. Declining kills
            // the process and starts nothing.
            VideoSplashActivity b = launch("", null);
            Dialog dialog = ((DialogFragment) b.getFragmentManager().findFragmentByTag("alert")).getDialog();
            dialog.findViewById(R.id.dh_user_agreed_alert_decline).performClick();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertNull(shadowOf(b).getNextStartedActivity());
        } finally {
            DHMetaDataUtils.putInt(RuntimeEnvironment.getApplication(), "dh_mode", 1);
            CacheManager.putByNotSaveToSP("dh_eea_user", null);
        }
    }

    @Test
    public void deepLinkIsCachedOrSentToTheRunningGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // With no callback registered, a view intent's deep link has its query stored as JSON
        // under the "dhgame" cache key. For example, room=7 is stored as {"room":"7"}.
        DHPlatform.getInstance().init(game, null);
        launch("true", new Intent(Intent.ACTION_VIEW, Uri.parse("dhgame://open?room=7")));
        assertEquals("{\"room\":\"7\"}", CacheManager.getString("dhgame"));

        List<String> results = new ArrayList<>();
        // With a callback registered, a fromPackage extra reaches it asynchronously as request
        // code 131 with the JSON shown. The callback records each result as requestCode, a space,
        // then data.
        DHPlatform.getInstance().init(game, (requestCode, resultCode, data) -> results.add(requestCode + " " + data));
        launch("true", new Intent().putExtra("fromPackage", "com.vivo.game"));
        TestWait.until(() -> results.contains("131 {\"key\":\"dh1001\",\"value\":{\"fromPackage\":\"com.vivo.game\"}}"));
        // Drops the callback and the cached link so later tests do not see them.
        DHPlatform.getInstance().init(game, null);
        CacheManager.putByNotSaveToSP("dhgame", null);
    }
}
