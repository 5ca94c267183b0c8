package com.dh.platform.channel.tools.ui.js;

import android.content.Context;

/**
 * Base of the tools plugin's JavaScript bridges: the context the page runs in.
 */
public class DHToolJSBase {

    protected Context mContext;
}
