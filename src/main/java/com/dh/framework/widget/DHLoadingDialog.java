/*
 * Shows a non-cancelable, title-less loading dialog with a tinted spinner and an optional line of
 * text beneath it. The layout, text changes, showing and dismissing are all handed to
 * runOnUiThread, which uses the Activity when the context is one and DHFramework's main-loop
 * handler otherwise. Because the content view is built in a posted task, mTip and mBar stay null
 * until that task has run. Showing is skipped for a finishing or destroyed Activity and when the
 * dialog is already visible.
 */
package com.dh.framework.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.framework.DHFramework;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;

public class DHLoadingDialog extends Dialog {

    static final String TAG = "DHUnion#loading";

    protected ProgressBar mBar;

    /**
     * Null until the posted layout task runs; setTipsText does nothing while it is null.
     */
    protected TextView mTip;

    protected Context mCtx;

    public DHLoadingDialog(Context context) {
        this(context, null);
    }

    public DHLoadingDialog(final Context context, final String messageId) {
        super(context);
        mCtx = context;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // requestFeature must come before content is added, which holds because the content
            // view is added only later in the posted task.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The view tree is built on the UI thread, so the constructor itself may be called from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = mCtx;
                if(context != null) {
                    LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams tipsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Converts 36dp to pixels with rounding: at density 2.0 this is (int) 72.5 =
                    // 72 px, used as the spinner's width and height, and half of it, 36 px, as the
                    // gap above the text.
                    int padding = (int) (36 * context.getResources().getDisplayMetrics().density + 0.5f);
                    barLayoutParams.width = barLayoutParams.height = padding;
                    barLayoutParams.gravity = Gravity.CENTER;
                    linearLayoutParams.gravity = Gravity.CENTER;
                    tipsLayoutParams.setMargins(0, padding / 2, 0, 0);

                    LinearLayout ll = new LinearLayout(context);
                    mTip = new TextView(context);
                    mTip.setAlpha(0.96f);
                    mTip.setGravity(Gravity.CENTER);
                    mTip.setTextSize(14);
                    mTip.setTextColor(Color.WHITE);
                    String tip = null;
                    if (messageId != null) {
                        tip = DHResourceUtils.getString(messageId, context);
                    }
                    // A null id or an id that resolves to empty text hides the text line, leaving
                    // only the spinner.
                    if (TextUtils.isEmpty(tip)) {
                        mTip.setVisibility(View.GONE);
                    } else {
                        mTip.setText(tip);
                    }
                    mBar = new ProgressBar(context);
                    // Multiplies a fixed ARGB colour into the spinner's indeterminate drawable.
                    mBar.getIndeterminateDrawable().setColorFilter(0xff009688, android.graphics.PorterDuff.Mode.MULTIPLY);
                    ll.addView(mBar, barLayoutParams);
                    ll.addView(mTip, tipsLayoutParams);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setLayoutParams(linearLayoutParams);
                    addContentView(ll, linearLayoutParams);
                }
            }
        });
    }

    public void setTipsText(String tipId) {
        final TextView tip = mTip;
        Context context = mCtx;
        // Skips the update until the layout task has created mTip, and only logs when the id
        // resolves to empty text.
        if (tipId != null && tip != null && context != null) {
            final String tips = DHResourceUtils.getString(tipId, context);
            if(TextUtils.isEmpty(tips)){
                Log.e(TAG, "tip is empty");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tip.setText(tips);
                        // Made visible because the layout task hides the line when the dialog was
                        // built without a message.
                        tip.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public void runOnUiThread(Runnable runnable){
        // Activity.runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise.
        if(mCtx instanceof Activity){
            ((Activity) mCtx).runOnUiThread(runnable);
        } else {
            DHFramework.MAINLOOP_HANDLER.post(runnable);
        }
    }

    public void showDialog() {
        Log.d(TAG, "show");
        if (mCtx != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mCtx instanceof Activity){
                        // Dialogs cannot be shown on an Activity that is finishing or destroyed,
                        // so the request is dropped with a log.
                        if(((Activity)mCtx).isFinishing() || ((Activity)mCtx).isDestroyed()){
                            Log.e(TAG, "activity is close");
                            return;
                        }
                    }
                    // Repeated showDialog calls are ignored while the dialog is already visible.
                    if (isShowing()) {
                        Log.e(TAG, "dialog is showing");
                        return;
                    }
                    show();
                }
            });
        }
    }

    public void dismissDialog() {
        Log.d(TAG, "dismiss");
        // This is checked on the UI thread, after a show that showDialog queued before this call.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }
}
