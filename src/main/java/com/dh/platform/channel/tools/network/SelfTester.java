/*
 * Runs a configured set of network self-tests on a worker thread and reports each step to a dialog
 * and to the log. Either static start method builds the object from a JSON config, and the
 * Activity constructor shows a SelfTestDialog with this object as its handler. The dialog's
 * callbacks start, break or close a run, and run() executes on an executor. Progress, per-step
 * reports and the final result return to the main thread as messages 1, 2 and 3 for handleMessage.
 * The volatile mLive flag is shared by both threads and marks whether a run is in progress.
 */
package com.dh.platform.channel.tools.network;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;

import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.platform.channel.tools.network.ui.SelfTestDialog;
import com.dh.platform.channel.tools.network.ui.SelfTestHandler;
import com.dh.platform.channel.tools.network.ui.SelfTestInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfTester extends Handler implements SelfTestHandler, Runnable {
    private final List<SelfTest> mTest;
    private final ExecutorService mWork;
    private final JSONObject mConf;
    /**
     * Written on the main thread and read by the worker thread, so clearing it ends a run at the
     * next step boundary and makes handleMessage drop late step reports and the final result.
     */
    private volatile boolean mLive;
    private volatile Toast mTips;
    /**
     * Time of the last "still running" alert in onClose; it starts at 0, so the first close
     * attempt always shows the alert.
     */
    private volatile long mTime;
    private volatile Future<?> mTask;
    private volatile SelfTestInterface mPage;

    /**
     * Keeps only the config keys that exactly match a SelfTest constant name, in the order
     * conf.keys() yields them; other keys are ignored, and each key is added at most once.
     */
    public SelfTester(final JSONObject conf) {
        super(Looper.getMainLooper());
        this.mConf = conf;
        this.mTest = new ArrayList<>();
        this.mWork = Executors.newCachedThreadPool();
        for (final Iterator<String> iter = conf.keys(); iter.hasNext(); ) {
            final String name = iter.next();
            for (final SelfTest entry : SelfTest.values()) {
                if (entry.name().equals(name)) {
                    this.mTest.add(entry);
                }
            }
        }
    }

    /**
     * The dialog calls back into onStart when its view is created, which fills in the initial
     * texts.
     */
    public SelfTester(final Activity activity, final JSONObject conf) {
        this(conf);
        final SelfTestDialog page = new SelfTestDialog();
        page.show(activity, this);
    }

    @Override
    public void run() {
        boolean result = true;
        final StringBuilder store = new StringBuilder();
        final int total = this.mTest.size();
        // A step is counted before it runs, so messages carry 1-based positions, e.g. 2 of 3; the
        // loop also ends when mLive is cleared, which still stops it if an interrupt was swallowed
        // by the sleep below.
        for (int used = 0; (used < total) && this.mLive; ) {
            final SelfTest sample = this.mTest.get(used++);
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            final String name = sample.name();
            this.obtainMessage(1, used, total, name).sendToTarget();
            try {
                final long last = System.currentTimeMillis();
                // The report is reset per step, so each message 2 holds only the entries of one
                // test type.
                store.setLength(0);
                final JSONArray list = this.mConf.getJSONArray(name);
                for (int i = 0, l = list.length(); i < l; i++) {
                    boolean test = false;
                    final JSONObject resp = new JSONObject();
                    final long time = System.currentTimeMillis();
                    Throwable error = null;
                    JSONObject conf = list.optJSONObject(i);
                    try {
                        // A plain array element, such as a string, is wrapped as {"host": element}
                        // so every test receives an object.
                        if (conf == null) {
                            conf = new JSONObject();
                            conf.put("host", list.get(i));
                        }
                        test = sample.test(conf, resp);
                    } catch (final Throwable e) {
                        error = e;
                        // A JSONException from a test counts as passed, while any other throwable
                        // counts as failed and is appended to the report.
                        test = error instanceof JSONException;
                    }
                    if (store.length() > 0) {
                        store.append("\r\n").append("\r\n");
                    }
                    store.append("基础信息").append("\r\n");
                    store.append("类型：").append(name).append(" ").append(list.get(i)).append("\r\n");
                    store.append("状态：").append(test ? "正常" : "异常").append("\r\n");
                    store.append("耗时：").append(System.currentTimeMillis() - time).append("ms").append("\r\n");
                    if (resp.has("code")) {
                        store.append("响应码：").append(resp.opt("code")).append("\r\n");
                    }
                    store.append("\r\n").append("详细信息");
                    if (error != null) {
                        store.append("\r\n").append(error);
                    }
                    if (resp.has("result")) {
                        store.append("\r\n").append(resp.opt("result"));
                    }
                    result &= test;
                }
                final long miss = System.currentTimeMillis() - last;
                // A quick step still pauses so its progress stays visible
                if (miss < 600) {
                    // The full 600 ms is slept, not the remainder: a 200 ms step takes about 800
                    // ms in total.
                    try {
                        Thread.sleep(600);
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (final Throwable e) {
                e.printStackTrace();
                // Reached mainly when the config value for this name is not an array; that
                // JSONException leaves the overall result unchanged.
                result &= e instanceof JSONException;
            }
            final Pair<String, String> push = new Pair<>(name, store.toString());
            this.obtainMessage(2, used, total, push).sendToTarget();
        }
        // Sent even after a break; onBreak and onClose remove pending copies and clear mLive, so
        // handleMessage ignores it.
        this.obtainMessage(3, result).sendToTarget();
    }

    @Override
    public void handleMessage(final Message msg) {
        // Runs on the main looper, so view updates from the worker's messages happen here.
        switch (msg.what) {
            case 1: {
                this.mPage.setMessage(String.format(this.getString("dh_network_self_test_tips"), msg.arg1, msg.arg2, msg.obj));
                break;
            }
            case 2: {
                if (this.mLive) {
                    final Pair<String, String> data = ((Pair<String, String>) msg.obj);
                    final DHLogJson logJson = DHLogJson.Json().log(data.second);
                    DHLogger.e("000000::SDK_CLIENT_NETWORK_" + data.first, "401", logJson.toJson());
                }
                break;
            }
            case 3: {
                if (this.mLive) {
                    // Clears mLive and returns the dialog to its idle state, which re-enables the
                    // start button.
                    this.mPage.state(this.mLive = false);
                    this.mPage.setButton(this.getString("dh_network_self_test_button_again"));
                    final Boolean result = (Boolean) msg.obj;
                    if (result != null) {
                        this.mPage.setMessage(this.getString(result ? "dh_network_self_test_summary_ok" : "dh_network_self_test_summary_no"));
                    }
                }
                break;
            }
        }
    }

    public String getString(final String name) {
        return this.getString(name, "");
    }

    /**
     * Looks the string resource up by name in the framework context's package, trying up to three
     * times, and returns def when no identifier is found.
     */
    public String getString(final String name, final String def) {
        final Context context = DHFramework.getInstance().getContext();
        final String pkg = context.getPackageName();
        final Resources rs = context.getResources();
        int resId = 0;
        for (int c = 0; (resId == 0) && (c < 3); c++) {
            resId = rs.getIdentifier(name, "string", pkg);
        }
        return resId != 0 ? rs.getString(resId) : def;
    }

    @Override
    public void onStart(final SelfTestInterface sender) {
        this.mPage = sender;
        this.mPage.setTitle(this.getString("dh_network_self_test_title"));
        this.mPage.setBreak(this.getString("dh_network_self_test_button_kill"));
        this.mPage.setButton(this.getString("dh_network_self_test_button_start"));
        // With no recognised test, state(null) leaves the start button disabled.
        if (this.mTest.isEmpty()) {
            this.mPage.state(null);
            this.mPage.setMessage(this.getString("dh_network_self_test_missing"));
        } else {
            final StringBuilder store = new StringBuilder();
            for (final SelfTest entry : this.mTest) {
                if (store.length() > 0) {
                    store.append('/');
                }
                store.append(entry.name());
            }
            // Lists the test names separated by '/', e.g. "PING/HTTP", inside the localized
            // message.
            this.mPage.setMessage(String.format(this.getString("dh_network_self_test_message"), store));
        }
    }

    @Override
    public void onClick(final SelfTestInterface sender) {
        this.mPage = sender;
        // Marks the run live before submitting, so the first loop check in run() passes.
        this.mPage.state(this.mLive = true);
        sender.setButton(this.getString("dh_network_self_test_button_wait"));
        this.mTask = this.mWork.submit(this);
    }

    @Override
    public void onBreak(final SelfTestInterface sender) {
        this.mPage = sender;
        // mLive is cleared before cancelling, so the worker stops at the next step even if the
        // interrupt is lost; cancel(true) interrupts a sleeping or blocked step.
        this.mPage.state(this.mLive = false);
        this.removeMessages(3);
        if (this.mTask != null) {
            try {
                this.mTask.cancel(true);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
        this.mPage.setButton(this.getString("dh_network_self_test_button_again"));
        this.mPage.setMessage(this.getString("dh_network_self_test_summary_kill"));
    }

    @Override
    public void onClose(final SelfTestInterface sender) {
        this.mPage = sender;
        if (this.mLive) {
            final long time = System.currentTimeMillis();
            // While a run is live, a close request only shows an alert unless it comes within 2000
            // ms of the previous alert; e.g. presses at t and t+1500 close the dialog, while a
            // press at t+2500 shows the alert again.
            if ((time - this.mTime) >= 2000) {
                this.mTime = time;
                try {
                    final String text = this.getString("dh_network_self_test_alert");
                    if (this.mTips != null) {
                        this.mTips.setText(text);
                    } else {
                        this.mTips = Toast.makeText(sender.getContext(), text, Toast.LENGTH_SHORT);
                    }
                    this.mTips.show();
                    return;
                } catch (final Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Second request in time: stop the run as onBreak does, without updating the dialog
            // texts.
            this.mLive = false;
            this.removeMessages(3);
            if (this.mTask != null) {
                try {
                    this.mTask.cancel(true);
                } catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            this.mPage.close();
            // The executor is shut down, so this object cannot run again once closed.
            this.mWork.shutdown();
            if (this.mTips != null) {
                this.mTips.cancel();
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public static void start(final Activity activity) {
        final String conf = CacheManager.getString("networkCheck");
        SelfTester.start(activity, conf);
    }

    /**
     * A missing or empty config gives an empty object, and the dialog then shows the missing-tests
     * message; an unparseable config is caught and no dialog is shown.
     */
    public static void start(final Activity activity, final String conf) {
        try {
            if ((conf == null) || conf.isEmpty()) {
                new SelfTester(activity, new JSONObject());
            } else {
                new SelfTester(activity, new JSONObject(conf));
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

}
