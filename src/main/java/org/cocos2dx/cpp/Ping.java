package org.cocos2dx.cpp;

import com.dh.logsdk.log.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.net.InetAddress;

/**
 * Pings an address off the UI thread (Java's reachability check: ICMP echo where allowed, else a
 * TCP echo) and hands the summary to the game through AppActivity.PingIPCallBack, on the GL thread:
 * "&lt;ip&gt; &lt;received&gt;/&lt;count&gt; &lt;average ms&gt;ms", or "&lt;ip&gt; error &lt;reason&gt;".
 */
public class Ping {

    private static final int TIMEOUT_MS = 1000;

    public static void RunHandler(final String ip, final int count) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    InetAddress address = InetAddress.getByName(ip);
                    int received = 0;
                    long total = 0;
                    for (int i = 0; i < count; i++) {
                        long start = System.currentTimeMillis();
                        if (address.isReachable(TIMEOUT_MS)) {
                            received++;
                            total += System.currentTimeMillis() - start;
                        }
                    }
                    result = ip + " " + received + "/" + count + " " + (received == 0 ? -1 : total / received) + "ms";
                } catch (Exception e) {
                    result = ip + " error " + e;
                }
                Log.d("Ping", result);
                final String text = result;
                ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        AppActivity.PingIPCallBack(text);
                    }
                });
            }
        }, "Ping").start();
    }
}
