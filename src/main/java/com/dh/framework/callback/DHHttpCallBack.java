package com.dh.framework.callback;

import android.app.Activity;
import android.content.Context;

import com.dh.framework.utils.DHUIHelper;
import com.dh.framework.widget.DHLoadingDialog;
import com.dh.platform.NetworkChecker;

/**
 * Result of a DHHttpUtils request, delivered on the main looper. With showLoading a DHLoadingDialog
 * shows while the request runs; with showError a failure shows the connection toast and, for an
 * Activity, starts the network check.
 */
public abstract class DHHttpCallBack<T> {

    private final Context context;
    private final boolean showLoading;
    private final boolean showError;
    private DHLoadingDialog loading;

    public DHHttpCallBack() {
        this(null, false, false);
    }

    public DHHttpCallBack(Context context, boolean showLoading, boolean showError) {
        this.context = context;
        this.showLoading = showLoading;
        this.showError = showError;
    }

    public abstract void onSuccess(T t);

    public abstract void onFailure(Throwable error, int errorNo, String errorMsg);

    /** DHHttpUtils calls this on the main looper before the request. */
    public void onStart() {
        if (showLoading && context != null) {
            loading = new DHLoadingDialog(context);
            loading.showDialog();
        }
    }

    /** DHHttpUtils calls this on the main looper before onSuccess/onFailure; errorMsg is null on success. */
    public void onFinish(String errorMsg) {
        if (loading != null) {
            loading.dismissDialog();
            loading = null;
        }
        if (errorMsg != null && showError && context != null) {
            DHUIHelper.showConnectionFailed(context, errorMsg);
            if (context instanceof Activity) {
                NetworkChecker.checkNetwork((Activity) context);
            }
        }
    }
}
