/*
 * Shows the self-test as a fixed-width, non-cancelable dialog fragment and forwards its three
 * controls and the back key to a SelfTestHandler. show(activity, handler) stores the handler
 * before the fragment is shown, and onCreateView binds the views, wires the clicks and then calls
 * the handler's onStart. After that, the handler drives the dialog through the SelfTestInterface
 * setters and state(). Every setter ignores null text and views that are not bound yet.
 */
package com.dh.platform.channel.tools.network.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;

public class SelfTestDialog extends DialogFragment implements SelfTestInterface {
    protected SelfTestHandler mHandler;
    protected TextView mTitle;
    protected ImageView mImage;
    protected ImageView mClose;
    protected TextView mBreak;
    protected Button mButton;
    protected TextView mMessage;
    protected AnimationDrawable mLoading;

    public SelfTestDialog() {
        super();
        // Non-cancelable, so back presses and outside touches do not dismiss the dialog; the back
        // key is routed to the handler's onClose instead.
        this.setCancelable(false);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Retained across configuration changes, so mHandler survives the rebuild; onCreateView
        // then runs again and calls onStart again.
        this.setRetainInstance(true);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        // Overrides back handling so closing goes through the handler, which may refuse while a
        // test runs.
        return new Dialog(this.getActivity()) {
            @Override
            public void onBackPressed() {
                if (SelfTestDialog.this.mHandler != null) {
                    SelfTestDialog.this.mHandler.onClose(SelfTestDialog.this);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        final Dialog dialog = this.getDialog();
        final Activity activity = this.getActivity();
        final View view = inflater.inflate(DHResourceUtils.getLayout("dalvadex_network_selftest_dialog", activity), null, false);
        Window window = dialog.getWindow();
        // Requested here because the fragment sets the dialog's content only after this method
        // returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(DHResourceUtils.getDrawable("dh_dialog_bg", activity));
        mTitle = view.findViewById(DHResourceUtils.getId("dh_selftest_title", activity));
        mBreak = view.findViewById(DHResourceUtils.getId("dh_selftest_break", activity));
        mImage = view.findViewById(DHResourceUtils.getId("dh_selftest_image", activity));
        mClose = view.findViewById(DHResourceUtils.getId("dh_selftest_close", activity));
        mButton = view.findViewById(DHResourceUtils.getId("dh_selftest_button", activity));
        mMessage = view.findViewById(DHResourceUtils.getId("dh_selftest_message", activity));
        mBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View sender) {
                if (mHandler != null) {
                    mHandler.onBreak(SelfTestDialog.this);
                }
            }
        });
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View sender) {
                if (mHandler != null) {
                    mHandler.onClose(SelfTestDialog.this);
                }
            }
        });
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View sender) {
                if (mHandler != null) {
                    mHandler.onClick(SelfTestDialog.this);
                }
            }
        });
        // The image's background in the layout must be an AnimationDrawable, or this cast throws.
        mLoading = (AnimationDrawable) mImage.getBackground();
        // Called last so that every view the handler writes to is already bound.
        if (mHandler != null) {
            mHandler.onStart(this);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = this.getDialog();
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        final WindowManager.LayoutParams params = window.getAttributes();
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // 330 dp converted to pixels, e.g. 660 px at density 2.0.
        params.width = (int) (330 * metrics.density);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void show(final Activity activity, final String tag) {
        FragmentManager manager = activity.getFragmentManager();
        this.show(manager, tag);
    }

    public void show(final Activity activity, final SelfTestHandler handler) {
        mHandler = handler;
        // The class name plus the identity hash gives each instance its own fragment tag.
        final String tag = this.getClass() + "@" + System.identityHashCode(this);
        this.show(activity, tag);
    }

    @Override
    public void close() {
        this.dismiss();
    }

    @Override
    public void state(final Boolean flag) {
        if (mBreak != null) {
            if ((flag != null) && flag) {
                if (mBreak.getText().length() > 0) {
                    mBreak.setVisibility(View.VISIBLE);
                }
            } else {
                mBreak.setVisibility(View.GONE);
            }
        }
        if (mButton != null) {
            mButton.setEnabled((flag != null) && !flag);
        }
        if (mLoading != null) {
            if ((flag != null) && flag) {
                mLoading.start();
            } else {
                mLoading.stop();
            }
        }
    }

    @Override
    public void setTitle(final CharSequence text) {
        if ((mTitle != null) && (text != null)) {
            mTitle.setText(text);
        }
    }

    @Override
    public void setBreak(final CharSequence text) {
        if ((mBreak != null) && (text != null)) {
            mBreak.setText(text);
        }
    }

    @Override
    public void setButton(final CharSequence text) {
        if ((mButton != null) && (text != null)) {
            mButton.setText(text);
        }
    }

    @Override
    public void setMessage(final CharSequence text) {
        if ((mMessage != null) && (text != null)) {
            mMessage.setText(text);
        }
    }

}
