package com.dalvadex.widget.vip.net;

import android.content.Context;
import android.os.Bundle;

import com.dh.framework.utils.DHUIHelper;

/**
 * Answer of a {@link Request}. Request fills mUser (its args, plus "$data" for getData) and
 * mContext before it calls back on the main looper.
 */
public abstract class Response<T> {
    protected Bundle mUser;
    protected Context mContext;

    public abstract void onSuccess(T data);

    public void onFailure(String error) {
        DHUIHelper.ShowToast(mContext, error);
    }
}
