/*
 * Drives the VIP floating icon and center through Robolectric: a test caches a login, calls
 * AppActivity.showSDKCustomWindow with a role, waits for VipDisplay to hold a FloatWindow for the
 * activity, then feeds the icon synthetic touches. A tap shows a VipLoadingDialog and fetches
 * /vip/data from the server. It then starts VipCenterActivity, which tap() builds by hand from the
 * recorded intent, because Robolectric only records started activities. The server, the cached
 * login and VipDisplay's static state are shared, so tearDown closes the center, hides the icon,
 * clears the login and stops the server unless a test already did. The main looper is paused, so
 * idle(ms) is what moves time, for example the 2500 ms after which the icon dims to 0.7 alpha.
 */
package com.dalvadex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.channelsdk.ChannelSDKHelper;
import com.dalvadex.widget.vip.VipCenter;
import com.dalvadex.widget.vip.VipCenterActivity;
import com.dalvadex.widget.vip.VipDisplay;
import com.dalvadex.widget.vip.VipLoadingDialog;
import com.dh.TestWait;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHSPUtils;
import com.dh.standin.DHServerStandIn;
import com.ixdenex.bbqq.mi.R;

import java.time.Duration;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The VIP center, from the game's showSDKCustomWindow to its pages, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class, qualifiers = "w800dp-h400dp-land")
public class VipCenterTest {
    /**
     * The areaId, roleId and roleName in this role come back in the /vip/data request body and in
     * the page link checked by linkOpensWithCodeOrElseTheBaseLink.
     */
    private static final String ROLE = "{\"areaId\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Ann\"}";
    private DHServerStandIn server;
    /**
     * Tests that stop the server themselves set this, so tearDown does not stop it again.
     */
    private boolean stopped;
    private Activity game;
    /**
     * The center a test opened through tap(), or null when it opened none.
     */
    private ActivityController<VipCenterActivity> center;

    @Before
    public void setUp() {
        server = DHServerStandIn.start(0);
        server.pointAppHere();
        login(7); // the stand-in gives account ac7 level 1 with 341 points of 0..999
        // A plain Activity is registered as the game activity, so open() looks up the FloatWindow
        // under this instance.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelSDKHelper.getInstance().initAppActivity(game);
    }

    @After
    public void tearDown() {
        if (center != null) center.pause().stop().destroy(); // VipDisplay.DIALOG is one shared fragment
        VipDisplay.get().hide(game);
        // Clears the cached login, so the next setUp's login(7) is the only one present.
        CacheManager.putByNotSaveToSP("loginResult", null);
        if (!stopped) server.stop();
    }

    /**
     * The first show fetches /vip/data with the cached token and account and the role. A second
     * show while the icon is up adds no request. Dragging from x 10 to x 700 and releasing puts
     * the icon on the RIGHT side at mMaxWidth and stores that x in the preferences.
     */
    @Test
    public void iconShowsAtDefaultPlaceIsRefusedTwiceAndDragsToAnEdge() {
        FloatWindow w = open();
        String sent = server.received("/vip/data").get(0);
        assertTrue(sent, sent.contains("token=tk7") && sent.contains("accountId=ac7") && sent.contains("roleId=r1"));
        assertTrue(w.getView().isAttachedToWindow());
        assertEquals(0, w.layoutParams.x);
        assertEquals(FloatWindow.LEFT, w.place);
        AppActivity.showSDKCustomWindow(ROLE);
        idle(200);
        assertEquals(1, server.received("/vip/data").size());

        View v = w.getView();
        // The 700 dp move crosses most of the 800 dp landscape width set in @Config, so on release
        // the icon ends on the right side, not the left.
        touch(v, MotionEvent.ACTION_DOWN, 10, 100);
        touch(v, MotionEvent.ACTION_MOVE, 700, 110);
        idle(400);
        touch(v, MotionEvent.ACTION_UP, 700, 110);
        idle(400);
        assertEquals(FloatWindow.RIGHT, w.place);
        assertEquals(w.mMaxWidth, w.layoutParams.x);
        // The -1 default makes a missing stored x fail the comparison, rather than match by
        // chance.
        assertEquals(w.mMaxWidth, prefs().getFloat("dalvadex_vip_center_icon_x", -1), 0);
        idle(2500);
        assertEquals(0.7f, v.getAlpha(), 0.001);

        // a drag across with no travel down is no tap
        touch(v, MotionEvent.ACTION_DOWN, 700, 110);
        touch(v, MotionEvent.ACTION_MOVE, 100, 110);
        idle(400);
        touch(v, MotionEvent.ACTION_UP, 100, 110);
        // tap() shows that a real tap shows a VipLoadingDialog, so no dialog at all means the drag
        // was not taken as a tap.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Windows are kept per activity in mWindows, so a second AppActivity gets its own attached
     * window after the first is destroyed. Destroying the second leaves FloatDisplay.isShowVip
     * false.
     */
    @Test
    public void iconShowsAgainInTheNextGameActivity() {
        ActivityController<AppActivity> first = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.showSDKCustomWindow(ROLE);
        // The window appears only after the data request returns off the main thread, so this
        // polls instead of idling once.
        TestWait.until(() -> VipDisplay.get().mWindows.get(first.get()) != null);
        first.pause().stop().destroy();
        ActivityController<AppActivity> next = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.showSDKCustomWindow(ROLE);
        TestWait.until(() -> VipDisplay.get().mWindows.get(next.get()) != null);
        assertTrue(VipDisplay.get().mWindows.get(next.get()).getView().isAttachedToWindow());
        next.pause().stop().destroy();
        assertFalse(FloatDisplay.isShowVip);
    }

    @Test
    public void tapOpensCenterWithTabsAndOutsideTouchCloses() {
        // A stored y of 5, with x 300 away from both sides, puts the icon on the TOP edge rather
        // than on a side.
        prefs().edit().putFloat("dalvadex_vip_center_icon_x", 300).putFloat("dalvadex_vip_center_icon_y", 5).commit();
        FloatWindow w = open();
        assertEquals(FloatWindow.TOP, w.place);
        center = tap(w);
        // open() sent the first /vip/data request and the tap sends a second one, so there are 2.
        assertEquals(2, server.received("/vip/data").size());
        VipCenterActivity act = center.get();
        GridView grid = act.findViewById(R.id.dalvadex_vip_icon);
        assertEquals(4, grid.getAdapter().getCount()); // home, redeem, gift, normalfaq
        assertEquals(act.getString(R.string.dalvadex_vip_title_home), title(act));
        assertNotNull(act.findViewById(R.id.dalvadex_vip_home_content));
        tab(act, 1);
        assertEquals(act.getString(R.string.dalvadex_vip_title_redeem), title(act));
        // Switching tabs replaces the home page, so its content id is no longer in the view tree.
        assertNull(act.findViewById(R.id.dalvadex_vip_home_content));
        assertNotNull(act.findViewById(R.id.dalvadex_vip_redeem_content));

        View root = act.findViewById(R.id.dalvadex_vip_activity_root_layout);
        // A down/up at x 790, at the right end of the 800 dp width, is the outside touch that must
        // finish the center.
        touch(root, MotionEvent.ACTION_DOWN, 790, 200);
        touch(root, MotionEvent.ACTION_UP, 790, 200);
        assertTrue(act.isFinishing());
        idle(2500);
        // Once the center is gone, the icon dims again after the same 2500 ms.
        assertEquals(0.7f, w.getView().getAlpha(), 0.001);
    }

    /**
     * Recreating the center must still leave exactly one child in its container. A new VipCenter
     * shown through the finishing activity's fragment manager must still be added and build its
     * view.
     */
    @Test
    public void centerKeepsOneViewWhenRecreatedAndAFreshOneShows() {
        center = tap(open());
        center.recreate();
        idle(0);
        VipCenterActivity act = center.get();
        assertEquals(1, ((ViewGroup) act.findViewById(R.id.dalvadex_vip_activity_container)).getChildCount());
        View root = act.findViewById(R.id.dalvadex_vip_activity_root_layout);
        touch(root, MotionEvent.ACTION_DOWN, 790, 200);
        touch(root, MotionEvent.ACTION_UP, 790, 200);
        assertTrue(act.isFinishing());

        // A new instance, not the one restored by recreate, checks that showing works again after
        // the old center is finishing.
        VipCenter fresh = new VipCenter();
        fresh.show(act.getSupportFragmentManager(), "dalvadex_vip_activity_container");
        idle(0);
        assertTrue(fresh.isAdded() && fresh.getView() != null);
    }

    @Test
    public void pagesShowHomeRedeemGiftAndFaq() {
        FloatWindow w = open();
        // VipDisplay.MARK drives both the mark on the icon and the mark on the gift tab. Opening
        // the gift tab clears the flag and hides both marks, as checked below.
        assertTrue(VipDisplay.MARK.get());
        assertEquals(View.VISIBLE, w.getView(R.id.dalvadex_vip_icon_mark).getVisibility());
        center = tap(w);
        VipCenterActivity act = center.get();
        assertTrue(text(act, R.id.dalvadex_vip_home_content).contains("ac7"));
        assertTrue(text(act, R.id.dalvadex_vip_home_summary).contains("659"));
        // 34 is 341 of 999 points as a whole percent (341 × 100 / 999 ≈ 34.1).
        assertEquals(34, ((ProgressBar) act.findViewById(R.id.dalvadex_vip_home_progress)).getProgress());
        assertEquals("341/999", text(act, R.id.dalvadex_vip_home_proportion));

        tab(act, 1);
        String points = text(act, R.id.dalvadex_vip_redeem_content);
        assertTrue(points, points.contains("34") && points.contains("明日过期"));
        assertTrue(text(act, R.id.dalvadex_vip_redeem_explain).length() > 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.dalvadex_vip_redeem_store).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.dalvadex_vip_redeem_lottery).getVisibility());

        assertEquals(View.VISIBLE, itemMark(act, 2).getVisibility());
        tab(act, 2);
        LinearLayout gifts = act.findViewById(R.id.dalvadex_vip_gift_list);
        assertEquals(1, gifts.getChildCount());
        assertTrue(((TextView) gifts.getChildAt(0)).getText().toString().contains("ac7"));
        assertFalse(VipDisplay.MARK.get());
        assertEquals(View.GONE, itemMark(act, 2).getVisibility());
        assertEquals(View.GONE, w.getView(R.id.dalvadex_vip_icon_mark).getVisibility());

        tab(act, 3);
        View faq = act.findViewById(R.id.dalvadex_vip_faq_layout);
        ImageView code = act.findViewById(R.id.dalvadex_vip_faq_code_img);
        // The FAQ page fills its code image asynchronously, so this waits for both the layout and
        // the drawable; the wait view is then gone.
        TestWait.until(() -> faq.getVisibility() == View.VISIBLE && code.getDrawable() != null);
        assertEquals(View.GONE, act.findViewById(R.id.dalvadex_vip_faq_wait).getVisibility());
    }

    @Test
    public void homeSaysTopLevel() {
        // The top-level account gets a fixed summary text, a full progress bar at 100, and no
        // proportion text.
        login(100); // level 3 of 3
        center = tap(open());
        VipCenterActivity act = center.get();
        assertEquals("当前已达最高等级", text(act, R.id.dalvadex_vip_home_summary));
        assertEquals(100, ((ProgressBar) act.findViewById(R.id.dalvadex_vip_home_progress)).getProgress());
        assertEquals(View.GONE, act.findViewById(R.id.dalvadex_vip_home_proportion).getVisibility());
    }

    /**
     * With the server up, the explain link is built from server.url(), sign=my, the three role
     * fields, a token starting "vc-" and the accountId. With the server down, the lottery link
     * falls back to the base link with only sign=points.
     */
    @Test
    public void linkOpensWithCodeOrElseTheBaseLink() {
        center = tap(open());
        VipCenterActivity act = center.get();
        act.findViewById(R.id.dalvadex_vip_home_explain).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipLoadingDialog);
        TestWait.until(() -> shadowOf(act).peekNextStartedActivity() != null);
        String link = shadowOf(act).getNextStartedActivity().getDataString();
        assertTrue(link, link.startsWith(server.url() + "/vip/page?sign=my&areaId=1&roleId=r1&roleName=Ann&token=vc-"));
        assertTrue(link, link.endsWith("&accountId=ac7"));

        // Stopping the server makes the token request fail, so the next link is expected without a
        // token or role fields.
        server.stop();
        stopped = true;
        tab(act, 1);
        act.findViewById(R.id.dalvadex_vip_redeem_lottery).performClick();
        TestWait.until(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(server.url() + "/vip/page?sign=points", shadowOf(act).getNextStartedActivity().getDataString());
    }

    /**
     * A login the server refuses ends in one toast and no icon. After a good login, a tap with the
     * server down gives a second toast, closes the loading dialog and starts nothing. The icon
     * still goes back from alpha 1 to 0.7.
     */
    @Test
    public void failedFetchShowsErrorAndDimsIcon() {
        // These token and account values do not follow the tk<uid>/ac<uid> pattern that login()
        // writes.
        CacheManager.putByNotSaveToSP("loginResult", "{\"token\":\"tk8\",\"accountid\":\"ac9\"}");
        AppActivity.showSDKCustomWindow(ROLE);
        TestWait.until(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(FloatDisplay.isShowVip);

        login(7);
        FloatWindow w = open();
        server.stop();
        stopped = true;
        touch(w.getView(), MotionEvent.ACTION_DOWN, 20, 20);
        touch(w.getView(), MotionEvent.ACTION_UP, 20, 20);
        TestWait.until(() -> ShadowToast.shownToastCount() == 2);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
        // The touch brings the icon to full alpha, even though the fetch fails.
        assertEquals(1f, w.getView().getAlpha(), 0.001);
        idle(2500);
        assertEquals(0.7f, w.getView().getAlpha(), 0.001);
    }

    /**
     * Caches the login without writing it to preferences. login(7) gives token tk7 and account
     * ac7, which the /vip/data request must carry.
     */
    private static void login(int uid) {
        CacheManager.putByNotSaveToSP("loginResult", "{\"token\":\"tk" + uid + "\",\"accountid\":\"ac" + uid + "\"}");
    }

    /**
     * The window exists only once the data fetch has returned, so the wait also means the request
     * finished.
     */
    private FloatWindow open() {
        AppActivity.showSDKCustomWindow(ROLE);
        TestWait.until(() -> VipDisplay.get().mWindows.get(game) != null);
        return VipDisplay.get().mWindows.get(game);
    }

    /**
     * A down/up at (20, 20) with no movement counts as a tap. The loading dialog must show at once
     * and be closed by the time the center's intent is recorded. The center is then built from
     * that intent, and idle(0) runs the work its setup posted without moving the clock.
     */
    private ActivityController<VipCenterActivity> tap(FloatWindow w) {
        touch(w.getView(), MotionEvent.ACTION_DOWN, 20, 20);
        touch(w.getView(), MotionEvent.ACTION_UP, 20, 20);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipLoadingDialog);
        TestWait.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ActivityController<VipCenterActivity> opened = Robolectric.buildActivity(VipCenterActivity.class, intent).setup();
        idle(0);
        return opened;
    }

    /**
     * The preferences where the icon's snapped x and y are stored under the
     * dalvadex_vip_center_icon_* keys.
     */
    private SharedPreferences prefs() {
        return DHSPUtils.getInstance(game).getSharedPreferences();
    }

    /**
     * Index 0 is home, 1 redeem, 2 gift and 3 the FAQ, in the grid's adapter order. idle(0) lets
     * the page switch run.
     */
    private static void tab(Activity act, int index) {
        ((GridView) act.findViewById(R.id.dalvadex_vip_icon)).getChildAt(index).performClick();
        idle(0);
    }

    private static View itemMark(Activity act, int index) {
        return ((GridView) act.findViewById(R.id.dalvadex_vip_icon)).getChildAt(index).findViewById(R.id.dalvadex_vip_item_mark);
    }

    private static String title(Activity act) {
        return text(act, R.id.dalvadex_vip_title);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Each event has downTime 0 and the current uptime. It is dispatched straight to the view, so
     * x and y are in that view's own frame, and it is recycled after use.
     */
    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Runs main-looper tasks that fall due while the clock moves ahead by ms; idle(0) runs only
     * what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
