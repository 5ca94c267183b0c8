/*
 * Hosts the VIP panel full screen. onCreate hides the system bars, lets content extend into the
 * display cutout and stretches the window. It then loads the intent extras into VipCenter's shared
 * config and places the shared VipDisplay.DIALOG fragment into the container. setBundle comes
 * before the transaction because the fragment reads the config when its view is created. A touch
 * listener on the root layout closes the panel when a press is released outside the panel's bounds
 * on screen.
 */
package com.dalvadex.widget.vip;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dh.framework.utils.DHResourceUtils;

public class VipCenterActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏展示，隐藏状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 沉浸式
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 允许内容延伸到刘海区域
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            // Below API 35 the short-edges cutout mode is used. From API 35 on, the always mode is
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            } else {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }
            getWindow().setAttributes(lp);
        }
        // The window is re-read after any cutout change and forced to fill the screen in both
        // directions.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        setContentView(DHResourceUtils.getLayout("dalvadex_vip_vipcenter_activity", this));

        Bundle bd = getIntent().getExtras();
        // getExtras is null when no extras were passed. setBundle catches that and leaves an empty
        // config.
        VipCenter.setBundle(bd);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The same static fragment instance is put in the container on every launch, tagged with
        // its class name. Replace, not add: after a recreation the container already holds the
        // restored (retained) instance, which then stays, or a restored copy, which gives way.
        transaction.replace(DHResourceUtils.getId("dalvadex_vip_activity_container", this),
                VipDisplay.DIALOG, VipDisplay.DIALOG.getClass().getName());
        // commit only schedules the transaction, so the fragment's view is created after onCreate
        // returns.
        transaction.commit();

        View rootLayout = findViewById(DHResourceUtils.getId("dalvadex_vip_activity_root_layout", this));
        // The root only sees touches that no child handled. A press outside the panel is consumed,
        // and a release outside dismisses the panel. Touches inside return false and are left
        // unhandled.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 判断点击位置是否在 VipCenter 的 View 范围内
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (VipDisplay.DIALOG != null) {
                        View vipView = VipDisplay.DIALOG.getView();
                        if (!isClickInsideVipView(vipView, event)) {
                            return true;
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (VipDisplay.DIALOG != null) {
                        View vipView = VipDisplay.DIALOG.getView();
                        if (!isClickInsideVipView(vipView, event)) {
                            // 点击范围在弹窗之外，关闭弹窗
                            VipDisplay.DIALOG.dismiss();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

    }

    /**
     * 判断点击的坐标是否在 VipCenter 的 View 范围内
     */
    private boolean isClickInsideVipView(View vipView, MotionEvent event) {
        boolean isInside = false;
        if (vipView != null) {
            int[] location = new int[2];
            vipView.getLocationOnScreen(location); // 获取 vipView 的屏幕位置

            int left = location[0];
            int top = location[1];
            int right = left + vipView.getWidth();
            int bottom = top + vipView.getHeight();

            float x = event.getRawX();
            float y = event.getRawY();

            // 判断点击坐标是否在 vipView 的范围内
            isInside = (x >= left && x <= right && y >= top && y <= bottom);
        }
        return isInside;
    }
}
