/*
 * Shows a non-cancelable alert with an optional title, message and up to two buttons, set up
 * through chained setters before it is shown. The setters only store fields. onCreateView reads
 * those fields once to fill and reveal views in an inflated layout, and onStart then sizes the
 * window. Button clicks go to the stored DialogInterface.OnClickListener with the fragment itself
 * as the dialog, so a listener closes it by calling dismiss(), inherited from DialogFragment, or
 * cancel().
 */
package com.dh.platform.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;

@SuppressWarnings("deprecation")
public class AlertDialogFragment extends DialogFragment implements DialogInterface
{
	private CharSequence title, message;
	private CharSequence positiveText, negativeText;
	private DialogInterface.OnClickListener positiveListener, negativeListener;
	
	/**
	 * Back presses and outside touches do not close the dialog, so it goes away only through a
	 * button listener or code.
	 */
	public AlertDialogFragment() {
		super();
		setCancelable(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the plain fields, which are never written to a Bundle,
		// across configuration changes. setStyle must come before the dialog is created in
		// onCreateDialog.
		setRetainInstance(true);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		Activity activity = getActivity();
		View content = inflater.inflate(DHResourceUtils.getLayout("dh_dialog_alert", activity), null, false);
		Window window = dialog.getWindow();
		// requestFeature has to run before the window gets content, and DialogFragment sets that
		// content from the view returned here, so this call comes first.
		window.requestFeature(Window.FEATURE_NO_TITLE);	
		window.setBackgroundDrawableResource(DHResourceUtils.getDrawable("dh_dialog_bg", activity));
		// Each part is filled only when its field is non-null. A button is made visible only when
		// its text is set, otherwise the layout's own visibility stays.
		if (title != null) {
			TextView textView = content.findViewById(DHResourceUtils.getId("dh_dialog_alert_title", activity));
			textView.setText(title);
		}
		if (message != null) {
			TextView textView = content.findViewById(DHResourceUtils.getId("dh_dialog_alert_message", activity));
			// A String message is parsed as HTML and the field is replaced by the spanned result,
			// so a retained instance that rebuilds its view does not parse again. Other
			// CharSequences, such as prebuilt spans, are shown unchanged.
			if (message instanceof String) {
				message = new SpannableStringBuilder(Html.fromHtml((String) message));
			}
			textView.setText(message);
		}
		if (positiveText != null) {
			Button buttton = content.findViewById(DHResourceUtils.getId("dh_dialog_alert_positive", activity));
			buttton.setText(positiveText);
			buttton.setVisibility(View.VISIBLE);
			// The click does not dismiss the dialog. With a null listener the button does nothing
			// and the dialog stays up.
			buttton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveListener != null) {
						positiveListener.onClick(AlertDialogFragment.this, BUTTON_POSITIVE);
					}
				}
			});
		}
		// The separator view is shown only when both buttons are.
		if (positiveText != null && negativeText != null) {
			View view = content.findViewById(DHResourceUtils.getId("dh_dialog_alert_span", activity));
			view.setVisibility(View.VISIBLE);
		}
		if (negativeText != null) {
			Button buttton = content.findViewById(DHResourceUtils.getId("dh_dialog_alert_negative", activity));
			buttton.setText(negativeText);
			buttton.setVisibility(View.VISIBLE);
			buttton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeListener != null) {
						negativeListener.onClick(AlertDialogFragment.this, BUTTON_NEGATIVE);
					}
				}
			});
		}
		return content;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		// A fixed width of 330 dp is converted to pixels and truncated: density 2.0 gives 660 px
		// and 2.75 gives 907. The window exists only after show(), which is why this happens in
		// onStart.
		lp.width = (int)(330 * getResources().getDisplayMetrics().density);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}
	
	public void showInActivity(Activity activity) {
		// The tag joins the class text and the identity hash, e.g. "class
		// com.dh.platform.widget.AlertDialogFragment@123456", so separate instances get separate
		// tags unless their identity hashes collide.
		String tag = String.valueOf(getClass()) + "@" + System.identityHashCode(this);
		showWithTag(activity, tag);
	}
	
	public void showWithTag(Activity activity, String tag) {
		show(activity.getFragmentManager(), tag);
	}
	
	/**
	 * Required by DialogInterface. Before the dialog exists, or after it is gone, the call does
	 * nothing.
	 */
	@Override
	public void cancel() {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.cancel();
		}
	}
	
	/**
	 * Setters only store values and return this for chaining. Call them before the view is
	 * created, because later changes are not pushed to views already shown.
	 */
	public AlertDialogFragment setTitle(CharSequence title) {
		this.title = title;
		return this;
	}
	
	public AlertDialogFragment setMessage(CharSequence message) {
		this.message = message;
		return this;
	}
	
	public AlertDialogFragment setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		this.positiveText = text;
		this.positiveListener = listener;
		return this;
	}
	
	public AlertDialogFragment setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		this.negativeText = text;
		this.negativeListener = listener;
		return this;
	}
	
	public AlertDialogFragment setTitleAndMessage(CharSequence title, CharSequence message) {
		setTitle(title);
		setMessage(message);
		return this;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE argument. A null text leaves that button unset.
	 */
	public AlertDialogFragment setButtons(CharSequence positiveText, CharSequence negativeText, DialogInterface.OnClickListener listener) {
		setPositiveButton(positiveText, listener);
		setNegativeButton(negativeText, listener);
		return this;
	}
}
