/*
 * Shows a dialog without a title, inflated from the dh_user_agreed_alert layout, with accept and
 * decline buttons looked up by resource name. A click on either button closes the dialog first and
 * only then tells the listener.
 */
package com.dh.platform.widget.splash;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.dh.framework.utils.DHResourceUtils;

/**
 * The EEA consent alert: accepting calls the listener's onSuccess, declining its onFail.
 */
public class UserAgreedAlert extends DialogFragment implements View.OnClickListener {
	private final BaseSpashActivity.PermissionsListener listener;
	/**
	 * Set in onCreateDialog so that onClick can tell the accept button from any other view.
	 */
	private int acceptId;

	public UserAgreedAlert(BaseSpashActivity.PermissionsListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		View view = LayoutInflater.from(activity).inflate(DHResourceUtils.getLayout("dh_user_agreed_alert", activity), null);
		acceptId = DHResourceUtils.getId("dh_user_agreed_alert_accept", activity);
		view.findViewById(acceptId).setOnClickListener(this);
		view.findViewById(DHResourceUtils.getId("dh_user_agreed_alert_decline", activity)).setOnClickListener(this);
		// With cancel turned off, back presses and taps outside the dialog do nothing, so the user
		// has to press one of the two buttons.
		setCancelable(false);
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == acceptId) {
			listener.onSuccess();
		} else {
			listener.onFail();
		}
	}
}
