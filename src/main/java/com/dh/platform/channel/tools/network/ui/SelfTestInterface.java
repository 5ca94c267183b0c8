package com.dh.platform.channel.tools.network.ui;

import android.content.Context;

/**
 * The self-test page as its handler drives it. state: true running, false idle, null nothing to run.
 */
public interface SelfTestInterface {

    void close();

    Context getContext();

    void setTitle(CharSequence text);

    void setBreak(CharSequence text);

    void setButton(CharSequence text);

    void setMessage(CharSequence text);

    void state(Boolean flag);
}
