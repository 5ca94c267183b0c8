/*
 * Prints a walk through the app's start instead of asserting anything. Each step runs settle(),
 * then prints the visible text of the showing dialog, or else of the activity. The next started
 * intent is followed by building that activity, since Robolectric only records it. At the end it
 * lists the event names in each log body the server received and each callback the game got
 * through ShadowAppActivity.
 */
package com.dh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.dh.standin.DHServerStandIn;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as Android would, on Robolectric. It starts the server stand-in on the
 * port the manifest names, lets Robolectric create the Application from the manifest, starts the
 * launcher activity and prints what is on screen. It does the host's part only (a splash video
 * that reaches its end); a tap is the user's, given as -Dtap=TEXT (the text of the view to tap).
 * Run: mvn -q test -Dtest=StartApp [-Dtap=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The port comes from the dh_url_logHost meta-data, so the app's configured log host
        // reaches this server; Uri.getPort gives -1 for a URL without a port.
        int port = Uri.parse(info.metaData.getString("dh_url_logHost")).getPort();
        DHServerStandIn server = DHServerStandIn.start(port);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class is read from the manifest's launch intent, so the run follows
            // whatever activity the manifest names.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            settle();
            show(splash);
            String tap = System.getProperty("tap");
            if (tap != null && !tap.isEmpty()) {
                System.out.println("== the user taps \"" + tap + "\"");
                // Matches the whole text exactly through contentEquals. The first match in
                // depth-first order wins, searched in the showing dialog if there is one.
                View target = find(screen(splash), v -> v instanceof TextView && tap.contentEquals(((TextView) v).getText()));
                if (target == null) {
                    System.out.println("nothing on screen reads \"" + tap + "\"");
                } else {
                    target.performClick();
                    settle();
                    show(splash);
                }
            }
            // A finishing splash is skipped. Only a video with a completion listener is driven to
            // its end, and it gets null as the player.
            VideoView video = splash.isFinishing() ? null : (VideoView) find(splash.getWindow().getDecorView(), v -> v instanceof VideoView);
            if (video != null && shadowOf(video).getOnCompletionListener() != null) {
                System.out.println("== the splash video reaches its end");
                shadowOf(video).getOnCompletionListener().onCompletion(null);
                settle();
            }
            // getNextStartedActivity removes the intent it returns, so only the first activity
            // started from the application is followed.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                System.out.println("== started: " + next.getComponent().getClassName());
                Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
                show(game);
            }
            System.out.println("== the server stand-in received " + server.received("/log/").size() + " log uploads");
            for (String body : server.received("/log/")) {
                // Captures each "event_id" or "log_type" string value in order; for a body with
                // event_id "a" then log_type "b" it prints "records: a b".
                Matcher record = Pattern.compile("\"(event_id|log_type)\":\"([^\"]*)\"").matcher(body);
                StringBuilder names = new StringBuilder();
                while (record.find()) names.append(' ').append(record.group(2));
                System.out.println("  records:" + names);
            }
            for (String call : ShadowAppActivity.calls) {
                System.out.println("== the game got: " + call);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper and the app's network requests run for a while. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give background requests about 2 s of real time, and after each round
        // the main looper runs the callbacks they posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Picks the showing dialog's view tree over the activity's, so a tap goes to what the user
     * would see on top.
     */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    private static void show(Activity activity) {
        System.out.println("== on screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + dialog.getClass().getName());
            print(dialog.getWindow().getDecorView());
        } else {
            print(activity.getWindow().getDecorView());
        }
    }

    /**
     * A view that is not VISIBLE is skipped with all its children; non-empty TextViews print depth
     * first.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Pre-order depth-first search that returns the root itself when it matches, or null when
     * nothing does.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
