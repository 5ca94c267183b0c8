/*
 * Checks three union behaviours through a shared callback that records each answer as "req res
 * data" in results. Exit needs a second press within two seconds of a toast hint before it reports
 * code 3. Logout on the mi union reports code 4. realNameAuth on the mi union opens the tools
 * union's AntiAddictDialog. idle runs the main-looper work that toasts and fragment transactions
 * are posted to, so it is called before checking them.
 */
package com.dh.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.channel.mi.DHPlatform2mi;
import com.dh.platform.channel.tools.ui.AntiAddictDialog;
import com.dh.platform.utils.PlatformRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDHPlatformUnionTest {

    private final List<String> results = new ArrayList<>();
    private final IDHSDKCallback callback = (req, res, data) -> results.add(req + " " + res + " " + data);
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitShowsTheHintFirstAndReportsThreeOnASecondCallWithinTwoSeconds() {
        IDHPlatformUnion union = PlatformRegistry.getUnion("tools");
        // The registry hands back the same union object each time, so its exit time and toast are
        // cleared first. That makes this call count as a first press.
        union.mExitTime = 0;
        union.mExitToast = null;
        union.exit(activity, callback);
        idle();
        // The first press only shows the "press again to exit" hint and reports nothing.
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        union.mExitTime -= 2500; // the first hint was 2.5 s ago: the window is over, so this is a first call again
        union.exit(activity, callback);
        idle();
        // Both presses so far were first presses, so no answer yet, and the hint was shown twice.
        assertTrue(results.isEmpty());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes right after the second hint, inside the two-second window, so exit
        // reports code 3 with "exit game".
        union.exit(activity, callback);
        idle();
        assertEquals(List.of("3 0 exit game"), results);
    }

    @Test
    public void logoutReportsFourAndTheMiUnionIsNamedMi() {
        DHPlatform2mi mi = DHPlatform2mi.getInstance();
        assertEquals("mi", mi.getPlatformName());
        // Logout answers code 4, result 0, "ok" at once, with no looper idling needed.
        mi.logout(activity, callback);
        assertEquals(List.of("4 0 ok"), results);
    }

    @Test
    public void realNameAuthGoesToTheToolsUnion() {
        DHPlatform2mi.getInstance().realNameAuth(activity, callback);
        idle();
        // The dialog is added to the activity's fragment manager under the tag "realName".
        assertTrue(activity.getFragmentManager().findFragmentByTag("realName") instanceof AntiAddictDialog);
    }
}
