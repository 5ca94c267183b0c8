package com.dalvadex.widget.vip;

import android.content.Context;

import com.dh.framework.widget.DHLoadingDialog;

/**
 * The spinner the VIP center shows while it fetches: the SDK's own loading dialog.
 */
public class VipLoadingDialog extends DHLoadingDialog {

    public VipLoadingDialog(Context context) {
        super(context);
    }
}
