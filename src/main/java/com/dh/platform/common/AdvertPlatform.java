/*
 * Forwards game-SDK calls to platform objects supplied by AdvertKit, so a subclass only overrides
 * what it needs. Lifecycle events, configuration changes and game user info go first to the single
 * platform from getPlatform and then, in array order, to each non-null entry of getPlatforms.
 * Account actions such as init, login, pay, logout, exit, link and the real-name checks go only to
 * the single platform. Login, logout and pay pass their callback through getCallback first, while
 * the rest pass it unchanged. When isParent is false both lookups return null, so every forwarding
 * method does nothing and getCallback hands back its argument.
 */
package com.dh.platform.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformGameUserInfo;
import com.dh.platform.entities.DHPlatformPayInfo;

/**
 * A subclass constructed with false receives no forwarding and must override the calls it wants
 * handled itself.
 */
public abstract class AdvertPlatform extends IDHPlatformUnion {

    /**
     * Starts null and holds only what setDALVADEXCallback stored; the forwarding methods use their
     * own callback parameters instead of this field.
     */
    protected IDHSDKCallback mCallback;
    /**
     * Fixed at construction; it decides in getPlatform, getPlatforms and both getCallback
     * overloads whether AdvertKit is consulted at all.
     */
    protected final boolean isParent;

    /**
     * The default constructor opts into forwarding by passing true.
     */
    protected AdvertPlatform() {
        this(true);
    }

    protected AdvertPlatform(boolean isParent) {
        this.isParent = isParent;
    }

    protected boolean hasPlatform() {
        return getPlatform() != null;
    }

    /**
     * Returns true as soon as one non-null element is found, so {null, p} gives true, while null,
     * an empty array or an all-null array give false.
     */
    protected boolean hasPlatforms() {
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (IDHPlatformUnion platform : platforms) {
                if (platform != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looked up afresh on every call, since nothing here caches the platform; with isParent false
     * the result is null and callers skip forwarding.
     */
    protected IDHPlatformUnion getPlatform() {
        return isParent ? AdvertKit.getPlatform() : null;
    }

    protected IDHPlatformUnion[] getPlatforms() {
        return isParent ? AdvertKit.getPlatforms() : null;
    }

    /**
     * With isParent true the callback is replaced by whatever AdvertKit returns for it; with false
     * the same object comes back, so login and logout then pass the caller's callback straight
     * through.
     */
    protected IDHSDKCallback getCallback(IDHSDKCallback callback) {
        return isParent ? AdvertKit.getCallback(callback) : callback;
    }

    /**
     * This is the public variant used by pay, and it lets AdvertKit see the order details when it
     * picks the callback.
     */
    public IDHSDKCallback getCallback(IDHSDKCallback callback, DHPlatformPayInfo platformPayInfo) {
        return isParent ? AdvertKit.getCallback(callback, platformPayInfo) : callback;
    }

    /**
     * The getter and setter only share mCallback; nothing is forwarded to the platforms here.
     */
    @Override
    public IDHSDKCallback getDALVADEXCallback() {
        return mCallback;
    }

    @Override
    public void setDALVADEXCallback(IDHSDKCallback callback) {
        mCallback = callback;
    }

    /**
     * The single platform is told before the array entries; if the same object sits in both places
     * it is called twice, because duplicates are not filtered.
     */
    @Override
    public void setGameUserInfo(Activity activity, String customId, String channel) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.setGameUserInfo(activity, customId, channel);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.setGameUserInfo(activity, customId, channel);
                }
            }
        }
    }

    @Override
    public void setGameUserInfo(Activity activity, String customId, DHPlatformGameUserInfo gameUserInfo) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.setGameUserInfo(activity, customId, gameUserInfo);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.setGameUserInfo(activity, customId, gameUserInfo);
                }
            }
        }
    }

    /**
     * Unlike login, the callback goes through unwrapped, and the entries of the platforms array
     * are not initialised here.
     */
    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.init(activity, callback);
        }
    }

    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.login(activity, getCallback(callback));
        }
    }


    /**
     * With isParent true the platform receives the callback AdvertKit builds from callback and
     * platformPayInfo rather than the caller's own; if there is no platform, nothing here invokes
     * any callback.
     */
    @Override
    public void pay(Activity activity, DHPlatformPayInfo platformPayInfo, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.pay(activity, platformPayInfo, getCallback(callback, platformPayInfo));
        }
    }

    @Override
    public void logout(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.logout(activity, getCallback(callback));
        }
    }

    /**
     * Like init, the methods exit, link, realNameAuth and checkRealName hand the caller's callback
     * over unchanged and reach only the single platform.
     */
    @Override
    public void exit(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.exit(activity, callback);
        }
    }

    @Override
    public void link(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.link(activity, callback);
        }
    }

    @Override
    public void link(Activity activity, String uid, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.link(activity, uid, callback);
        }
    }

    @Override
    public void realNameAuth(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.realNameAuth(activity, callback);
        }
    }

    @Override
    public void checkRealName(Activity activity, IDHSDKCallback callback) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.checkRealName(activity, callback);
        }
    }


    /**
     * This follows the same fan-out as setGameUserInfo: the single platform goes first, then each
     * non-null array element in index order, and the pattern repeats for every lifecycle method
     * below.
     */
    @Override
    public void onCreate(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onCreate(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onCreate(activity);
                }
            }
        }
    }

    @Override
    public void onRestart(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onRestart(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onRestart(activity);
                }
            }
        }
    }

    @Override
    public void onStart(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onStart(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onStart(activity);
                }
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onResume(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onResume(activity);
                }
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onPause(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onPause(activity);
                }
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onStop(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onStop(activity);
                }
            }
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onDestroy(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onDestroy(activity);
                }
            }
        }
    }

    /**
     * Every platform's onBackPressed runs; nothing here stops the chain or reports whether the
     * press was handled.
     */
    @Override
    public void onBackPressed(Activity activity) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onBackPressed(activity);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onBackPressed(activity);
                }
            }
        }
    }

    /**
     * requestCode and resultCode are not checked here, so every platform receives every result,
     * whichever one started the request.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onActivityResult(activity, requestCode, resultCode, data);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onActivityResult(activity, requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onNewIntent(activity, intent);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onNewIntent(activity, intent);
                }
            }
        }
    }

    /**
     * This callback takes no Activity, so the platforms get only the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        IDHPlatformUnion platform = getPlatform();
        if (platform != null) {
            platform.onConfigurationChanged(newConfig);
        }
        IDHPlatformUnion[] platforms = getPlatforms();
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                platform = platforms[i];
                if (platform != null) {
                    platform.onConfigurationChanged(newConfig);
                }
            }
        }
    }
}
