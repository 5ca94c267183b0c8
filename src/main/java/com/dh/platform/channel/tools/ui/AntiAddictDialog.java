/*
 * Dialog fragment that shows one URL in a WebView with JavaScript enabled and a DHDomesticJs
 * bridge registered under that same name. Load errors are logged and the failing URL is handed to
 * DHNetUtils.loadSpareUrl. The width given at construction is applied to the dialog window in
 * onStart. onBack steps back through the page history and closes the dialog when there is none,
 * while webClose and the close button close it at once.
 */
package com.dh.platform.channel.tools.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHNetUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.tools.ui.js.DHDomesticJs;
import com.dh.platform.web.WebInteraction;

/**
 * A web page in a dialog (real-name auth, showWebPageWithURL). The page talks back through
 * DHDomesticJs: realNameAuthResult goes to the callback, onBack and webClose come here.
 */
public class AntiAddictDialog extends DialogFragment implements WebInteraction {

    private static final String TAG = "DHUnion#web";

    private final String mUrl;
    private final int mWidth;
    private final IDHSDKCallback mCallback;
    /**
     * null until onCreateView runs, which is why onBack checks it.
     */
    private WebView mWebView;

    /**
     * @param width the dialog's width in dp; 0 or less fills the screen
     */
    public AntiAddictDialog(String url, int width, IDHSDKCallback callback) {
        mUrl = url;
        mWidth = width;
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The url and callback live only in this instance, so it is kept across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        final Activity activity = getActivity();
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_web_dialog", activity), group, false);
        mWebView = view.findViewById(DHResourceUtils.getId("dh_web_view", activity));
        view.findViewById(DHResourceUtils.getId("dh_web_close", activity)).setOnClickListener(v -> webClose());
        // The page can call the bridge only with JavaScript enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView web, int code, String description, String failingUrl) {
                Log.e(TAG, code + " " + description + " " + failingUrl);
                DHNetUtils.loadSpareUrl(web, failingUrl);
            }
        });
        DHDomesticJs js = new DHDomesticJs(activity, mWebView, this, this);
        // Added before the page loads, because a WebView injects JavaScript interfaces when a page
        // loads.
        mWebView.addJavascriptInterface(js, "DHDomesticJs");
        // mUrl is handed to the bridge's webViewLoad rather than loaded here.
        js.webViewLoad(mUrl);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width converts dp to pixels by density, e.g. 360 dp at density 3.0 gives 1080 px; 0 or
        // less falls back to MATCH_PARENT. The height always fills the screen, and this runs in
        // onStart because the dialog's window exists by then.
        params.width = mWidth > 0 ? (int) (mWidth * metrics.density) : WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    public IDHSDKCallback getCallback() {
        return mCallback;
    }

    public void dismissDialog() {
        // After the fragment is removed, a late close from the page or the back handler does
        // nothing; dismissAllowingStateLoss lets it close even after the activity has saved its
        // state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onBack() {
        // Goes back one page while history remains; only at the first page does back close the
        // dialog.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            dismissDialog();
        }
    }

    @Override
    public void webClose() {
        dismissDialog();
    }
}
