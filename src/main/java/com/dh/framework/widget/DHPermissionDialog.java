/*
 * Requests a list of runtime permissions from a DialogFragment and reports full success through
 * IPermissionListener.onGranted before dismissing itself. The list comes in through the fragment
 * arguments and is read into a static field in onCreate, where the request and the result handling
 * both use it. When a permission is refused, an AlertDialog lists the missing groups and either
 * asks again or, once the rationale check fails for phone or storage, opens the app's settings
 * page and kills the process; its close button also ends the app. The UI language is reapplied on
 * attach, resume and configuration change.
 */
package com.dh.framework.widget;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dh.framework.utils.DHPermissionUtils;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHUIHelper;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.M)
public class DHPermissionDialog extends DialogFragment {
    /**
     * Keeps onActivityCreated from sending the request more than once for the same instance.
     */
    private boolean permissionRequested = false;
    private static final int PERMISSION_REQUEST_CODE = 0x000100;
    /**
     * Static, so all instances share it; the list of the instance created last is the one every
     * result handler reads.
     */
    private static ArrayList<String> permissionList;
    /**
     * Cleared in onDetach, so an onGranted after detach notifies nobody.
     */
    private IPermissionListener permissionListener;


    public static DHPermissionDialog newInstance(ArrayList<String> permissions) {
        Bundle args = new Bundle();
        args.putStringArrayList("permissionList", permissions);
        DHPermissionDialog permissionDialog = new DHPermissionDialog();
        permissionDialog.setArguments(args);
        return permissionDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        DHUIHelper.setLanguage(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through newInstance, since the arguments are read here
        // without a null check.
        permissionList = getArguments().getStringArrayList("permissionList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCanceledOnTouchOutside(false);
        // Both the outside-touch and back-button exits are turned off, so the user has to answer
        // the permission flow.
        setCancelable(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!permissionRequested) {
            permissionRequested = true;
            // The answer is matched to this request by PERMISSION_REQUEST_CODE in
            // onRequestPermissionsResult.
            DHPermissionUtils.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        DHUIHelper.setLanguage(getActivity());
        super.onResume();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DHUIHelper.setLanguage(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (permissionListener != null) {
            permissionListener = null;
        }
    }

    public void onGranted() {
        if (permissionListener != null) permissionListener.onGranted();
    }

    public void setPermissionListener(IPermissionListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    public void showDialog(FragmentManager fragmentManager, String tag) {
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Added without a container, and committed allowing state loss so a call made after
            // the host has saved its state does not throw.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    public void dismissDialog() {
        dismiss();
    }

    public interface IPermissionListener {
        void onShow();

        void onGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system can deliver empty result arrays when a request is interrupted; these are
        // ignored and the fragment stays in place.
        if (grantResults.length == 0) return;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Every entry must be granted; on success the listener is told before the fragment
                // is dismissed.
                if (DHPermissionUtils.verifyPermissions(grantResults)) {
                    onGranted();
                    dismissDialog();
                } else {
                    final Activity activity = getActivity();
                    String phoneContent = DHResourceUtils.getString("dh_permission_phone", activity);
                    String storageContent = DHResourceUtils.getString("dh_permission_storage", activity);
                    // The message starts with this string and gains the phone text, then the
                    // storage text, for each group that is still missing, e.g. both missing gives
                    // path text + phone text + storage text.
                    String content = DHResourceUtils.getString("dh_permission_path", activity);
                    boolean isPhonePermissionDenied = false;
                    boolean isStoragePermissionDenied = false;
                    final ArrayList<String> basicPermission = new ArrayList<String>();

                    if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)
                            && !DHPermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                        content += phoneContent;
                        basicPermission.add(Manifest.permission.READ_PHONE_STATE);
                        //已经选择过了，不再提示
                        if (!DHPermissionUtils.shouldShowPermissionRational(getActivity(), Manifest.permission.READ_PHONE_STATE)){
                            // This flag, like the storage one, switches the positive button from
                            // asking again to opening the settings page.
                            isPhonePermissionDenied = true;
                        }
                    }

                    // Storage, when asked for, counts as missing if either read or write is missing;
                    // both are then asked for again together.
                    if ((permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                            || permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            && (!DHPermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            || !DHPermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                        content += storageContent;
                        basicPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        basicPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        //已经选择过了，不再提示
                        if (!DHPermissionUtils.shouldShowPermissionRational(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                !DHPermissionUtils.shouldShowPermissionRational(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // A failed rationale check on either storage permission is enough to
                            // send the user to settings.
                            isStoragePermissionDenied = true;
                        }
                    }
                    // Any other requested permission that is still missing is asked for again too.
                    for (String permission : permissionList) {
                        // Skips permissions already queued by the phone and storage checks, so
                        // none is requested twice; these extra permissions add nothing to the
                        // message text.
                        if (!basicPermission.contains(permission) && !DHPermissionUtils.hasSelfPermission(activity, permission)) {
                            basicPermission.add(permission);
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(DHResourceUtils.getString("dh_permission_title", activity));
                    builder.setMessage(DHResourceUtils.getString("dh_permission_msg", activity) + content);
                    builder.setNegativeButton(DHResourceUtils.getString("dh_close", activity), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissDialog();
                            // Closing ends the app: the home screen is brought up first, then the
                            // process is killed.
                            exitApp(getActivity());
                        }
                    });

                    // When phone or storage can no longer be requested through the prompt, the
                    // positive button opens the app's details settings instead of requesting
                    // again.
                    if (isPhonePermissionDenied || isStoragePermissionDenied) {
                        builder.setPositiveButton(DHResourceUtils.getString("dh_setting", activity), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Goes home, opens this app's details page in system settings,
                                // then kills the process, so the app is not left running in the
                                // background.
                                goToHome(getActivity());
                                dialog.dismiss();
                                dismissDialog();
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                                killApp();
                            }
                        });
                    } else {
                        builder.setPositiveButton(DHResourceUtils.getString("dh_next",activity), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Requests again only the permissions still missing, under the
                                // same code, so the answer comes back to this method while the
                                // fragment stays attached.
                                DHPermissionUtils.requestPermissions(DHPermissionDialog.this, basicPermission.toArray(new String[basicPermission.size()]), PERMISSION_REQUEST_CODE);
                                dialog.dismiss();
                            }
                        });
                    }

                    AlertDialog alterDialog = builder.create();
                    alterDialog.setCancelable(false);
                    alterDialog.setCanceledOnTouchOutside(false);
                    alterDialog.show();
                }
                break;
            default:
                break;
        }
    }

    private void exitApp(Context context) {
        goToHome(context);
        killApp();
    }

    private void killApp() {
        try {
            // Runs pending finalizers before killProcess ends the current process.
            System.runFinalization();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            Log.e("killApp", e.getLocalizedMessage());
        }
    }

    private void goToHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Opens the home screen; NEW_TASK lets this start from a context that is not an Activity.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(home);
    }

}
