/*
 * Bridges JavaScript in a WebView to native code: the page calls the annotated methods, which pass
 * a real-name result to the dialog's callback and hand back and close requests to the
 * WebInteraction. Bridge calls arrive off the UI thread, so each UI action is posted through the
 * Activity held in the inherited mContext, and nothing is posted when that context is not an
 * Activity.
 */
package com.dh.platform.channel.tools.ui.js;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.exception.DHException;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.web.WebInteraction;
import com.dh.platform.channel.tools.ui.AntiAddictDialog;

public class DHDomesticJs extends DHToolJSBase {

    protected WebView mWebView;
    protected WebInteraction mWebInteraction;
    /**
     * Set only by the four-argument constructor; while it is null, realNameAuthResult only logs.
     */
    private AntiAddictDialog mDialog;

    public DHDomesticJs(Context context, WebView webView, WebInteraction webInteraction) {
        Log.d("DHDomesticJs");
        mContext = context;
        mWebView = webView;
        mWebInteraction = webInteraction;
    }

    public DHDomesticJs(Context context, WebView webView, WebInteraction webInteraction, AntiAddictDialog dialog) {
        Log.d("DHDomesticJs");
        mContext = context;
        mWebView = webView;
        mWebInteraction = webInteraction;
        mDialog = dialog;
    }

    /**
     * The page's result goes to the callback with what 1 and value 0 before the dialog is
     * dismissed, and the dismissal is posted to the UI thread.
     */
    @JavascriptInterface
    public void realNameAuthResult(String result) {
        Log.d("realNameAuthResult:" + result);
        if (mDialog != null) {
            IDHSDKCallback callback = mDialog.getCallback();
            if (callback != null) {
                callback.onDALVADEXResult(1, 0, result);
            }
            if (mContext instanceof Activity) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismissDialog();
                    }
                });
            }
        }
    }

    /**
     * Not exposed to JavaScript; the url loads only when DHUIHelper.showNetFailed returns false,
     * and any exception is logged instead of thrown.
     */
    public void webViewLoad(final String url) {
        try {
            if (!DHUIHelper.showNetFailed(mContext)) {
                if (mWebView == null) {
                    return;
                }
                mWebView.loadUrl(url);
            }
        } catch (Exception e) {
            new DHException(e).log();
        }
    }

    /**
     * Like webClose, this drops the request when there is no WebInteraction or the context is not
     * an Activity.
     */
    @JavascriptInterface
    public void onBack() {
        Log.d("onBack");
        if (mWebInteraction != null && mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebInteraction.onBack();
                }
            });
        }
    }

    @JavascriptInterface
    public void webClose() {
        Log.d("webClose");
        if(mWebInteraction != null && mContext instanceof Activity){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebInteraction.webClose();
                }
            });
        }
    }

}
