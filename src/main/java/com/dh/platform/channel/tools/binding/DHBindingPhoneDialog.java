/*
 * Dialog fragment that collects a mobile number and a code and drives DHBindingPhone with them.
 * The send button runs the captcha first and sends the SMS only when it passes; the bind button
 * binds and closes the dialog when the reply reports success. Each request body is built by form()
 * from the caller's user data plus the two trimmed fields, read at the moment of the request. The
 * close button reports a cancel under the bind-phone code.
 */
package com.dh.platform.channel.tools.binding;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The phone binding dialog: a mobile and a code field. "Send" passes the captcha and then asks
 * for a code, "bind" binds with it. Every result goes to the caller's callback; a successful bind
 * or the close button ends the dialog.
 */
public class DHBindingPhoneDialog extends DialogFragment {

    /**
     * Copied into every request body; the typed "mobile" and "code" are put afterwards and so
     * replace entries of the same names.
     */
    private final HashMap<String, Object> mUserData;
    private final IDHSDKCallback mCallback;
    /**
     * Both fields are set in onCreateView; form() is reached only from the view's buttons, so they
     * exist whenever it reads them.
     */
    private EditText mMobile;
    private EditText mCode;

    public DHBindingPhoneDialog(HashMap<String, Object> userData, IDHSDKCallback callback) {
        mUserData = userData;
        mCallback = callback;
        // Not cancelable, so back and outside taps do not close it; the close button and a
        // successful bind are the only ways out.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The user data and callback live only in this instance, so it is kept across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        final Activity activity = getActivity();
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_binding_phone_dialog", activity), group, false);
        mMobile = view.findViewById(DHResourceUtils.getId("dh_binding_mobile", activity));
        mCode = view.findViewById(DHResourceUtils.getId("dh_binding_code", activity));
        // form() runs only once the captcha succeeds, so edits made while it runs still count; a
        // captcha failure is reported under the send-SMS code with result 1.
        view.findViewById(DHResourceUtils.getId("dh_binding_send", activity)).setOnClickListener(v ->
                DHBindingPhone.captcha(activity, new DHBindingPhone.Callback() {
                    @Override
                    public void onSuccess() {
                        DHBindingPhone.send(activity, form(), mCallback);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        mCallback.onDALVADEXResult(DHBindingPhone.REQ_SEND_SMS, 1, errorMsg);
                    }
                }));
        view.findViewById(DHResourceUtils.getId("dh_binding_bind", activity)).setOnClickListener(v ->
                DHBindingPhone.bind(activity, form(), new IDHSDKCallback() {
                    @Override
                    public void onDALVADEXResult(int req, int res, String data) {
                        // The caller hears every bind result first, whether or not the dialog then
                        // closes.
                        mCallback.onDALVADEXResult(req, res, data);
                        try {
                            // Closes only when res is 0 and the reply's "success" reads as "1",
                            // e.g. {"success":"1"} or {"success":1}; a reply that is not JSON is
                            // only logged and the dialog stays open.
                            if (res == 0 && "1".equals(new JSONObject(data).optString("success"))) {
                                dismissAllowingStateLoss();
                            }
                        } catch (Throwable e) {
                            Log.e(e.toString());
                        }
                    }
                }));
        view.findViewById(DHResourceUtils.getId("dh_binding_close", activity)).setOnClickListener(v -> {
            // Dismissed first, then the cancel is reported with result 1 and the
            // "dh_binding_cancel" string as its message.
            dismissAllowingStateLoss();
            mCallback.onDALVADEXResult(DHBindingPhone.REQ_BIND_PHONE, 1, DHResourceUtils.getString("dh_binding_cancel", activity));
        });
        return view;
    }

    // The caller's data with what the user typed.
    private JSONObject form() {
        // A new object is built from mUserData on every call, so typed values never accumulate in
        // the caller's map.
        JSONObject json = new JSONObject(mUserData);
        try {
            json.put("mobile", mMobile.getText().toString().trim());
            json.put("code", mCode.getText().toString().trim());
        } catch (Throwable e) {
            Log.e(e.toString());
        }
        return json;
    }
}
