// Stand-in for the Xiaomi game center SDK (MiCommplatform): billing listener.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

    void finishPayProcess(int code);
}
