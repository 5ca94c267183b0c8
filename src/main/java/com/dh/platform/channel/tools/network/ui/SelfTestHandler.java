package com.dh.platform.channel.tools.network.ui;

/**
 * Receives the self-test page's events: shown, start pressed, stop pressed, close pressed.
 */
public interface SelfTestHandler {

    void onStart(SelfTestInterface sender);

    void onClick(SelfTestInterface sender);

    void onBreak(SelfTestInterface sender);

    void onClose(SelfTestInterface sender);
}
