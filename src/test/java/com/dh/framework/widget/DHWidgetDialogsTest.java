/*
 * Covers DHLoadingDialog and DHPermissionDialog on Robolectric activities. The loading dialog
 * shows once however often it is asked, stays hidden after a show and dismiss from a worker
 * thread, and never shows on a finishing activity. The permission dialog asks through a request
 * that Robolectric records as a started-for-result intent. onRequestPermissionsResult then either
 * calls onGranted and removes the fragment, or shows an AlertDialog that asks again or leads to
 * settings. Its negative button goes home and kills the process.
 */
package com.dh.framework.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DHWidgetDialogsTest {

    /**
     * Runs all tasks already due on the paused main looper, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadingShowsOnceWithTipOrSpinnerAloneAndDismisses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // "dh_next" names the string shown as the tip; the one-argument constructor below hides
        // the tip and shows only the spinner.
        DHLoadingDialog dialog = new DHLoadingDialog(activity, "dh_next");
        dialog.showDialog();
        dialog.showDialog();
        idle();
        assertTrue(dialog.isShowing());
        // One shown dialog after two showDialog calls means the second call did not show another.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("下一步", dialog.mTip.getText().toString());
        assertEquals(View.VISIBLE, dialog.mTip.getVisibility());
        dialog.dismissDialog();
        idle();
        assertFalse(dialog.isShowing());

        // shown and dismissed at once from a background thread: it does not stay on screen
        Thread worker = new Thread(() -> {
            dialog.showDialog();
            dialog.dismissDialog();
        });
        // Joining first makes both calls return before the looper runs, so the check is on the
        // state they leave behind.
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        assertFalse(dialog.isShowing());

        DHLoadingDialog plain = new DHLoadingDialog(activity);
        assertEquals(View.GONE, plain.mTip.getVisibility());
        assertEquals(View.VISIBLE, plain.mBar.getVisibility());
    }

    @Test
    public void loadingNeverShowsOnFinishingActivity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Finishing before the dialog is built makes isFinishing true when showDialog runs.
        activity.finish();
        DHLoadingDialog dialog = new DHLoadingDialog(activity, "dh_next");
        dialog.showDialog();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Counts onGranted calls; JUnit makes a new instance for each test, so it starts at 0 every
     * time.
     */
    private int granted;

    /**
     * Shows the dialog under the tag "perm", and idle() lets the fragment commit and issue its
     * permission request.
     */
    private DHPermissionDialog ask(Activity activity, String... permissions) {
        DHPermissionDialog dialog = DHPermissionDialog.newInstance(new ArrayList<>(Arrays.asList(permissions)));
        dialog.setPermissionListener(new DHPermissionDialog.IPermissionListener() {
            public void onShow() {
            }

            public void onGranted() {
                granted++;
            }
        });
        dialog.showDialog(activity.getFragmentManager(), "perm");
        idle();
        return dialog;
    }

    @Test
    public void permissionsGrantedCallOnGrantedAndClose() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DHPermissionDialog dialog = ask(activity, Manifest.permission.READ_PHONE_STATE);
        // Robolectric records the request with the names in EXTRA_REQUEST_PERMISSIONS_NAMES. The
        // null on the next read shows exactly one request was made.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The permission is granted before the result arrives, so a check of its current state
        // also finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        dialog.onRequestPermissionsResult(0x100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, granted);
        // After the grant the fragment removes itself, so its tag is no longer found.
        assertNull(activity.getFragmentManager().findFragmentByTag("perm"));
    }

    @Test
    public void deniedShowsNextThatAsksAgainForTheMissingOnes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DHPermissionDialog dialog = ask(activity, Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity).getNextStartedActivityForResult();
        // Storage is granted and only the phone permission is denied with a rationale, so the
        // message is checked to contain one text and lack the other.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        dialog.onRequestPermissionsResult(0x100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        assertTrue(message, message.contains("电话") && !message.contains("存储"));
        // The positive button shows the same text as the dh_next tip above, and clicking it asks
        // again.
        assertEquals("下一步", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new request holds only the still-denied READ_PHONE_STATE.
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(again.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        assertEquals(0, granted);
    }

    @Test
    public void anotherDeniedPermissionIsAskedForAgainAlone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DHPermissionDialog dialog = ask(activity, Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        dialog.onRequestPermissionsResult(0x100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // phone and storage were never asked for: no settings screen for them
        assertEquals("下一步", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(again.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
    }

    @Test
    public void deniedForGoodShowsSettingsAndCloseLeavesTheApp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DHPermissionDialog dialog = ask(activity, Manifest.permission.READ_PHONE_STATE);
        // No rationale is set and nothing is granted, so the denial is taken as final and the
        // positive button shows a different text from the one in the two tests above.
        dialog.onRequestPermissionsResult(0x100, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("去设置", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clearing first makes wasKilled below reflect only this test's close button.
        ShadowProcess.clearKilledProcesses();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(0, granted);
    }
}
