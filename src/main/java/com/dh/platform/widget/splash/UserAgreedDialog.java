package com.dh.platform.widget.splash;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;

/**
 * The user agreement dialog. The user agrees or refuses; the listener gets code 0 for agreed,
 * 1 for refused, with the text of the button pressed.
 */
public class UserAgreedDialog extends Dialog implements View.OnClickListener {
	private final MessageListener listener;
	private final int agreeId;

	public UserAgreedDialog(Activity activity, MessageListener listener) {
		super(activity);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(DHResourceUtils.getLayout("dh_user_agreed_dialog", activity));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		agreeId = DHResourceUtils.getId("dh_user_agreed_agree", activity);
		findViewById(agreeId).setOnClickListener(this);
		findViewById(DHResourceUtils.getId("dh_user_agreed_refuse", activity)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		listener.onBack(v.getId() == agreeId ? 0 : 1, ((TextView) v).getText().toString());
	}

	public interface MessageListener {
		void onBack(int code, String data);
	}
}
