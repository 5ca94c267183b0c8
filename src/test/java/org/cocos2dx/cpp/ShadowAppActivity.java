/*
 * Robolectric puts these methods in place of AppActivity's static native callbacks, so each call
 * lands in the static calls list as one space-separated line. Tests read that list through last
 * and clear it with reset between cases, since it outlives any single activity.
 */
package org.cocos2dx.cpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's native side, as tests and StartApp see it: every native callback of AppActivity is
 * recorded as "name arg1 arg2 ..." instead of going into the engine library. It extends
 * ShadowActivity, which Robolectric's activity controller expects of an activity's shadow.
 */
@Implements(value = AppActivity.class, isInAndroidSdk = false)
public class ShadowAppActivity extends ShadowActivity {

    /**
     * Static, so it is shared by every test in the JVM. The copy-on-write list lets callbacks
     * append from any thread while a test iterates it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        calls.clear();
    }

    /**
     * Scans the whole list and keeps overwriting found, so the newest match wins. After
     * "GameSirEvent 1" and "GameSirEvent 3", it gives "GameSirEvent 3"; with no match it gives
     * null.
     */
    public static String last(String name) {
        String found = null;
        for (String call : calls) {
            // The appended space stops a shorter name from matching a longer one that starts with
            // it.
            if (call.startsWith(name + " ")) found = call;
        }
        return found;
    }

    private static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        // Each argument is appended through its string form, and a null becomes "null". For
        // example, record("GameSirStick", 0.5f, -1.0f) gives "GameSirStick 0.5 -1.0".
        for (Object arg : args) line.append(' ').append(arg);
        calls.add(line.toString());
    }

    @Implementation
    protected static void GameSirButton(boolean upOrDown, int keycode, int deviceID) {
        record("GameSirButton", upOrDown, keycode, deviceID);
    }

    @Implementation
    protected static void GameSirStick(float lx, float ly) {
        record("GameSirStick", lx, ly);
    }

    @Implementation
    protected static void GameSirEvent(int event) {
        record("GameSirEvent", event);
    }

    @Implementation
    protected static void GetFromClipboardCallBack(String text) {
        record("GetFromClipboardCallBack", text);
    }

    @Implementation
    protected static void PingIPCallBack(String result) {
        record("PingIPCallBack", result);
    }

    @Implementation
    protected static void SingleSDKCallBack(int state, int errCode, String errMsg, String productId, int amount) {
        record("SingleSDKCallBack", state, errCode, errMsg, productId, amount);
    }

    @Implementation
    protected static void dalvaDexCallBack(int code, int type, String data) {
        record("dalvaDexCallBack", code, type, data);
    }

    @Implementation
    protected static void didReceiveMemoryWarning() {
        record("didReceiveMemoryWarning");
    }
}
