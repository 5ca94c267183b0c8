// Stand-in for the Xiaomi game center SDK (MiCommplatform): exit listener (the SDK's spelling).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {

    void onExit(int code);
}
