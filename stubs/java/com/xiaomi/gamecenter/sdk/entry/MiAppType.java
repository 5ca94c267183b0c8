// Stand-in for the Xiaomi game center SDK: app type of MiAppInfo.
package com.xiaomi.gamecenter.sdk.entry;

public enum MiAppType {
    online, offline
}
