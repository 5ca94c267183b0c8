/*
 * Drives the floating VIP icon window, which holds a red-dot mark view and an icon image; both
 * follow the action and edge reported to onAction. A hidden action swaps in the icon variant for
 * that edge and moves the dot by edge-specific margins. Any other action restores the normal icon
 * and puts the dot in the top-right corner. onStart and onClear only show or hide the dot.
 * Drawable ids are resolved once in the constructor by resource name.
 */
package com.dalvadex.widget.vip;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dh.framework.utils.DHResourceUtils;
import com.dalvadex.widget.FloatDisplay;
import com.dalvadex.widget.FloatWindow;

/**
 * 图标页面
 */
@SuppressWarnings("deprecation")
public class VipWindow extends FloatWindow {

    protected final float mDensity;
    protected final View mMark;
    protected ImageView mIcon;
    protected int normalIconId;
    protected int hideIconLeft;
    protected int hideIconRight;
    protected int hideIconTop;
    protected int hideIconBottom;


    public VipWindow(Activity activity, FloatDisplay display) {
        super(activity, "dalvadex_vip_center_icon", display);
        mDensity = activity.getResources().getDisplayMetrics().density;
        mMark = getView("dalvadex_vip_icon_mark");
        mIcon = getView("dalvadex_vip_icon_img");
        normalIconId = DHResourceUtils.getDrawable("dalvadex_vip_icon", activity);
        hideIconLeft = DHResourceUtils.getDrawable("dalvadex_vip_icon_left", activity);
        hideIconRight = DHResourceUtils.getDrawable("dalvadex_vip_icon_right", activity);
        hideIconTop = DHResourceUtils.getDrawable("dalvadex_vip_icon_top", activity);
        hideIconBottom = DHResourceUtils.getDrawable("dalvadex_vip_icon_bottom", activity);
    }

    /**
     * 启动提示
     */
    public void onStart() {
        View mark = mMark;
        if (mark != null && mark.getVisibility() != View.VISIBLE) {
            mark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 清除提示
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void onClear() {
        View mark = mMark;
        if (mark != null && mark.getVisibility() == View.VISIBLE) {
            mark.setVisibility(View.GONE);
        }
    }

    /**
     * 按默认位置显示红点
     *
     * @param isHide 是否是隐藏
     */
    private void resetRedDotPosition(boolean isHide) {
        // Nothing moves while the dot is hidden, so a dot shown later keeps its previous position.
        View mark = mMark;
        if (mark != null && mark.getVisibility() == View.VISIBLE) {
            // The cast requires the mark's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mark.getLayoutParams();
            switch (place) {
                case TOP:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.bottomMargin = mHeight / 2;
                    layoutParams.rightMargin = 0;
                    // With mWidth = mHeight = 100 and a 20x20 dot, case TOP gives bottom 50, top 30,
                    // left 80. getWidth/getHeight are 0 before first layout.
                    layoutParams.topMargin = mHeight / 2 - mark.getHeight();
                    layoutParams.leftMargin = mWidth - mark.getWidth();
                    break;
                // For LEFT, with a 100x100 window and a 20x20 dot, the margins are right 50, left
                // 30, top 0 and bottom 80.
                case LEFT:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = mWidth / 2;
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = mHeight - mark.getHeight();
                    layoutParams.leftMargin = mWidth / 2 - mark.getWidth();
                    break;
                // RIGHT mirrors LEFT: with the same sizes, left 50 and right 30.
                case RIGHT:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = mWidth / 2 - mark.getWidth();
                    layoutParams.topMargin = 0;
                    layoutParams.bottomMargin = mHeight - mark.getHeight();
                    layoutParams.leftMargin = mWidth / 2;
                    break;
                case BOTTOM:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.topMargin = mHeight / 2;
                    layoutParams.rightMargin = 0;
                    // BOTTOM aligns the dot to the parent top with a top margin of half the
                    // height. With the same sizes: top 50, left 80, bottom 30.
                    layoutParams.leftMargin = mWidth - mark.getWidth();
                    layoutParams.bottomMargin = mHeight / 2 - mark.getHeight();
                    break;

                default:

                    break;
            }
            // Outside the hidden state every margin is overwritten to put the dot in the top-right
            // corner; with the same sizes, left 80 and bottom 80.
            if (!isHide) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = mWidth - mark.getWidth();
                layoutParams.bottomMargin = mHeight - mark.getHeight();
            }

            mark.setLayoutParams(layoutParams);
        }
    }

    /**
     * 倾斜回调
     *
     * @param action  倾斜
     * @param place   位置
     */
    @Override
    public void onAction(int action, int place) {
        // Only HIDED swaps in an edge image. Any other value restores the normal icon and the
        // corner dot.
        switch (action) {
            case HIDED:
                View mark = mMark;
                // With no mark view the icon is not swapped and the dot is not moved, though
                // super.onAction still runs.
                if (mark != null) {
                    switch (place) {
                        case TOP:
                            mIcon.setImageResource(hideIconTop);
                            break;
                        case LEFT:
                            mIcon.setImageResource(hideIconLeft);
                            break;
                        case RIGHT:
                            mIcon.setImageResource(hideIconRight);
                            break;
                        case BOTTOM:
                            mIcon.setImageResource(hideIconBottom);
                            break;

                        default:
                            // An unknown edge returns before resetRedDotPosition and before
                            // super.onAction, so the parent never sees that call.
                            return;
                    }
                    resetRedDotPosition(true);
                }

                break;
            default:
                // The normal icon is set again for every action other than HIDED, even when it is
                // already showing.
                mIcon.setImageResource(normalIconId);
                resetRedDotPosition(false);
                break;
        }
        // Parent handling runs after the icon and dot have been updated.
        super.onAction(action, place);
    }

}
