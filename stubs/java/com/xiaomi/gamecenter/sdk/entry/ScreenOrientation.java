// Stand-in for the Xiaomi game center SDK: screen orientation of MiAppInfo.
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal, vertical
}
