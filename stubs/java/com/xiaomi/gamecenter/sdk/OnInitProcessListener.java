// Stand-in for the Xiaomi game center SDK (MiCommplatform): init listener.
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {

    void finishInitProcess(List<String> loginMethod, int code);

    void onMiSplashEnd();
}
