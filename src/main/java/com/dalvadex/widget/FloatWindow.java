/*
 * Places an inflated layout as an application-panel window over an Activity, lets the user drag
 * it, snaps it to the nearest screen edge and saves that position in SharedPreferences. Touch
 * events go through onMotion(View, MotionEvent), which moves the window during a drag and on
 * release calls onAction(SHOW). onMotion(View, int) then picks the edge, and startMove animates
 * there and reports SHOWN or HIDED back to onAction. onAction sets the opacity and runs a 2000 ms
 * auto-hide: SHOWN sets full opacity and schedules HIDE, which snaps again and dims the window to
 * 0.7. show and hide add the view to the WindowManager or remove it.
 */
package com.dalvadex.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHSPUtils;
import com.dh.logsdk.log.Log;

public abstract class FloatWindow {
    /**
     * The custom action codes are negative so they stay clear of MotionEvent actions (ACTION_DOWN
     * 0, ACTION_UP 1, ACTION_MOVE 2, ACTION_CANCEL 3), because onAction handles both kinds in one
     * switch.
     */
    public static final int ADD = -1;
    public static final int DEL = -2;
    public static final int SHOW = -3;
    public static final int HIDE = -4;
    public static final int CLICK = -5;
    public static final int MOVED = -6;
    public static final int SHOWN = -7;
    public static final int HIDED = -8;
    /**
     * Edge codes that the snap logic stores in place and passes along with SHOWN or HIDED.
     */
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int TOP = 1;
    public static final int BOTTOM = 4;
    protected final SharedPreferences mStorage;
    protected final WindowManager mWindowManager;
    /**
     * The largest x and y the top-left corner can take while the whole view stays on screen:
     * screen size minus view size.
     */
    protected final int mMaxWidth;
    protected final int mMaxHeight;
    protected int place;
    protected final Activity mActivity;
    protected final FloatDisplay mDisplay;
    protected WindowManager.LayoutParams layoutParams;
    protected final View mView;
    protected final int mWidth;
    protected final int mHeight;
    /**
     * The window position when the current drag started; ACTION_MOVE adds the raw finger offset to
     * it.
     */
    protected volatile float  mX;
    protected volatile float  mY;
    protected volatile float  mDx;
    protected volatile float  mDy;
    protected volatile float  initialTouchX;
    protected volatile float  initialTouchY;
    /**
     * The target of the latest drag step; ACTION_UP copies it into mX and mY.
     */
    protected volatile float  moveToX;
    protected volatile float  moveToY;
    /**
     * The last MotionEvent action seen, or ACTION_UP after ADD. HIDE is ignored unless this is
     * ACTION_UP, so the auto-hide never snaps the window during a press or a drag.
     */
    protected volatile int    mState;
    /**
     * The time in ms of the last accepted click; taps within 400 ms of it are dropped.
     */
    protected volatile long   mClick;
    protected final Runnable  mAutoHide;
    protected final String mXKey;
    protected final String mYKey;

    public FloatWindow(@NonNull Activity activity, String name, FloatDisplay display) {
        mDisplay=display;
        mActivity = activity;
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;  //窗口的类型
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
         layoutParams.format = PixelFormat.RGBA_8888;//位图格式为每个像素4字节。
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;  //Gravity表示放置在什么位置
        mView = activity.getLayoutInflater().inflate(getRes(name, "layout"), null);  //加载所要显示的布局
        // Measuring with UNSPECIFIED specs gives the layout's natural size, which becomes the
        // fixed window width and height.
        final int WRAP = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mView.measure(WRAP, WRAP);
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw touch actions pass through onAction first. A press (ACTION_DOWN, 0) lands on
                // case ACTION_DOWN, which restores full opacity and stops a pending auto-hide.
                onAction(event.getAction());
                return onMotion(v, event);
            }
        });
        mWidth = mView.getMeasuredWidth();
        mHeight = mView.getMeasuredHeight();
        mAutoHide = new Runnable() {
            @Override
            public void run() {
                onAction(HIDE);
            }
        };
        Resources.getSystem();
        // Screen size comes from the default display and is replaced on API 30 and later by the
        // current window bounds.
        int w = mWindowManager.getDefaultDisplay().getWidth();
        int h = mWindowManager.getDefaultDisplay().getHeight();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w = mWindowManager.getCurrentWindowMetrics().getBounds().width();
            h = mWindowManager.getCurrentWindowMetrics().getBounds().height();
        }
        Log.d("mWidth:" + mWidth+",mHeight:"+mHeight+",screen-w:"+w+",screen-h:"+h);

        // Example: a 1080 x 2340 screen and a 120 x 120 view give mMaxWidth 960 and mMaxHeight
        // 2220.
        mMaxWidth = w - mWidth;
        mMaxHeight = h - mHeight;
        final SharedPreferences storage = DHSPUtils.getInstance(activity).getSharedPreferences();
        float defaultX = 0;
        // By default the window starts at the left edge, a quarter of the way down (y 555 when
        // mMaxHeight is 2220). Cached scale strings override this as fractions of the free range,
        // so a value of 0.5 gives x 480 when mMaxWidth is 960.
        float defaultY = mMaxHeight / 4f;
        String xScale = CacheManager.getString("svip_x_scale");
        String yScale = CacheManager.getString("svip_y_scale");
        // Parsing stops at the first bad string. A bad x leaves both defaults; a bad y keeps the
        // parsed x.
        try {
            if (!TextUtils.isEmpty(xScale)) defaultX = (mMaxWidth * Float.parseFloat(xScale));
            if (!TextUtils.isEmpty(yScale)) defaultY = (mMaxHeight * Float.parseFloat(yScale));
        } catch (Throwable throwable) {
            Log.e("dynamic to float exception:" + xScale + "," + yScale + "," + throwable);
        }
        this.mStorage = storage;
        this.mXKey = "dalvadex_vip_center_icon_x";
        // A position saved by an earlier SHOW snap takes priority over both defaults. It is
        // truncated to whole pixels for the layout params.
        this.mX = storage.getFloat(mXKey, defaultX);
        this.mYKey = "dalvadex_vip_center_icon_y";
        this.mY = storage.getFloat(mYKey, defaultY);
        Log.e("float default x:" + mX + ",y:" + mY);
        layoutParams.x = (int) mX;
        layoutParams.y = (int) mY;
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
    }

    @NonNull
    public final View getView() {
        return mView;
    }

    @NonNull
    public final Activity getActivity() {
        return mActivity;
    }

    @NonNull
    public final <T extends View> T getView(@IdRes final int id) {
        return mView.findViewById(id);
    }

    @NonNull
    public final <T extends View> T getView(@NonNull String name) {
        return mView.findViewById(getId(name));
    }

    /**
     * Removes the view through DEL, with no animation and no change to mState.
     */
    public void hide() {
        onAction(DEL);
    }

    /**
     * Adds the view through ADD, which then snaps it to the nearest edge without saving the
     * position.
     */
    public void show() {
        onAction(ADD);
    }

    @IdRes
    public int getId(final String name) {
        return getRes(name, "id");
    }

    /**
     * Looks the name up in the activity's own package. The loop repeats the lookup up to three
     * times while it returns 0, so an unknown name, or a null name or type, yields 0.
     */
    public int getRes(final String name, final String type) {
        int id = 0;
        if (type != null && name != null) {
            final String pkg = mActivity.getPackageName();
            final Resources res = mActivity.getResources();
            for (int i = 0; i < 3 && id == 0; ) {
                id = res.getIdentifier(name, type, pkg);
                i++;
            }
        }
        return id;
    }

    @CallSuper
    public void onAction(int action) {
        onAction(action, 0);
    }
    /**
     * One switch handles both the custom codes and raw MotionEvent actions. Overrides must call
     * super so that opacity and the auto-hide timer keep working.
     */
    @CallSuper
    public void onAction(int action, int place) {
        switch (action) {
            case ADD:
                if (mView != null) {
                    mWindowManager.addView(mView, layoutParams);
                    // Setting ACTION_UP lets the first auto-hide HIDE through before any touch has
                    // happened.
                    mState = MotionEvent.ACTION_UP;
                    onMotion(mView, ADD);
                }
                break;
            case DEL:
                if (mView != null)
                    mWindowManager.removeView(mView);
                break;
            case SHOW:
                if (mView != null)
                    onMotion(mView, SHOW);
                break;
            case HIDE:
                if (mView != null && mState == MotionEvent.ACTION_UP)
                    onMotion(mView, HIDE);
                break;
            case MotionEvent.ACTION_DOWN:
                if (mView != null) {
                    if (mView.getAlpha() != 1F)
                        mView.setAlpha(1.0f);
                    mView.removeCallbacks(mAutoHide);
                }
                break;
            case SHOWN:
                if (mView != null) {
                    if (mView.getAlpha() != 1F)
                        mView.setAlpha(1.0f);
                    mView.removeCallbacks(mAutoHide);
                    // Full opacity first. After 2000 ms mAutoHide runs HIDE, which snaps again and
                    // ends dimmed through HIDED.
                    mView.postOnAnimationDelayed(mAutoHide, 2000);
                }
                break;
            case HIDED:
                if (mView != null) {
                    // HIDED leaves the window at 70% opacity until the next press or the next
                    // SHOWN.
                    if (mView.getAlpha() != 0.7F) {
                        mView.setAlpha(0.7f);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Computes the snap target from the current layout position. It clamps the position into [0,
     * mMaxWidth] x [0, mMaxHeight], then moves it to the edge that is strictly closest. Example:
     * with mMaxWidth 960 and mMaxHeight 2220, the position (900, 1000) gives toRight 60, which is
     * below toLeft 900, toTop 1000 and toBottom 1220, so x becomes 960 and place becomes RIGHT.
     */
    protected void onMotion(final View view, final int action) {
        float x = layoutParams.x;
        float y = layoutParams.y;

        float ax = layoutParams.x;
        float ay = layoutParams.y;

        // The distances to the four edges are taken before clamping.
        final float toTop = Math.abs(ay);
        final float toLeft = Math.abs(ax);
        final float toRight = Math.abs(mMaxWidth - ax);
        final float toBottom = Math.abs(mMaxHeight - ay);

        if (ax < 0f) ax = 0f;
        else if (ax > mMaxWidth) ax = mMaxWidth;

        if (ay < 0f) ay = 0f;
        else if (ay > mMaxHeight) ay = mMaxHeight;

        // snap to the nearest screen edge
        if (toTop < toLeft && toTop < toRight && toTop < toBottom) {
            ay = 0f;
            place = TOP;
        } else if (toRight < toTop && toRight < toLeft && toRight < toBottom) {
            ax = mMaxWidth;
            place = RIGHT;
        } else if (toBottom < toTop && toBottom < toLeft && toBottom < toRight) {
            ay = mMaxHeight;
            place = BOTTOM;
        } else {
            ax = 0f;
            place = LEFT;
        }

        // Only SHOW saves the target; snaps from ADD and HIDE are not saved.
        if (action == SHOW) {
            SharedPreferences.Editor edit = mStorage.edit();
            edit.putFloat(mXKey, ax);
            edit.putFloat(mYKey, ay);
            edit.apply();
        }

        startMove(new PointF(x, y), new PointF(ax, ay), action);
    }

    /**
     * Returns true for the four handled actions so the view keeps getting the gesture.
     * previousState lets ACTION_UP and ACTION_CANCEL tell a drag apart from a tap.
     */
    protected boolean onMotion(final View view, final MotionEvent event) {
        boolean handled = false;
        int previousState = mState;
        mState = event.getAction();
        switch (mState) {
            case MotionEvent.ACTION_DOWN:
                // Anchors the drag at the current window and finger positions. moveToX and moveToY
                // start equal to the window position, so a tap with no moves leaves the target
                // unchanged.
                mX = layoutParams.x;
                mY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                moveToX = layoutParams.x;
                moveToY = layoutParams.y;
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                mX = moveToX;
                mY = moveToY;

                // Total finger travel since the press, measured in raw screen coordinates.
                float xd = Math.abs(event.getRawX() - initialTouchX);
                float yd = Math.abs(event.getRawY() - initialTouchY);

                // SHOW snaps to an edge and saves the result, for taps as well as drags.
                onAction(SHOW);
                handled = true;
                if (previousState == MotionEvent.ACTION_MOVE) {
                    onAction(MOVED);
                    // A drag counts as a click only when neither axis moved more than 2 px. 10 px
                    // across and 1 px down is a drag.
                    if (Math.abs(xd) > 2 || Math.abs(yd) > 2) {
                        break;
                    }
                }
                final long millis = System.currentTimeMillis();
                // A tap within 400 ms of the previous accepted click is ignored. Otherwise CLICK
                // goes to onAction and then to the display's onClick.
                if (millis - mClick > 400) {
                    mClick = millis;
                    onAction(CLICK);
                    mDisplay.onClick(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float ax = moveToX;
                float ay = moveToY;
                // The new target is the drag anchor plus the raw finger offset, truncated to whole
                // pixels. For example, an anchor of 100 with the finger 37.6 px to the right gives
                // 137. Each step animates from the previous target with SHOW and ends in SHOWN,
                // whose scheduled HIDE is ignored while mState is ACTION_MOVE.
                moveToX = (int) (mX + (event.getRawX() - initialTouchX));
                moveToY = (int) (mY + (event.getRawY() - initialTouchY));
                startMove(new PointF(ax, ay), new PointF(moveToX, moveToY), SHOW);
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag still snaps to an edge; a cancelled press does nothing.
                if (previousState == MotionEvent.ACTION_MOVE) {
                    onAction(SHOW);
                }
                handled = true;
                break;
        }
        return handled;
    }

    private ValueAnimator moveAnimator;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Animator.cancel also calls the old listener's onAnimationEnd, so an interrupted move still
     * reports SHOWN or HIDED before the new one starts.
     */
    private void cancelMoveAnimation() {
        if (moveAnimator != null && isRunning(moveAnimator)) {
            moveAnimator.cancel();
            moveAnimator = null;
        }
    }


    private boolean isRunning(ValueAnimator valueAnimator) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? valueAnimator.isRunning() : valueAnimator.isStarted();
    }



    /**
     * Animates layoutParams from startPoint to endPoint over 300 ms and posts each step's
     * updateViewLayout to the main looper. At the end it reports HIDED for HIDE and SHOWN for
     * every other event.
     */
    protected void startMove(PointF startPoint, PointF endPoint, int event) {
        // With nothing to animate, the end action fires at once: a SHOW that needs no snap, such
        // as a tap on the snapped window, still gets SHOWN and so restarts the auto-hide timer.
        if (startPoint.x == endPoint.x && startPoint.y == endPoint.y) {
            if(event==HIDE || event==ADD || event==SHOW){
                onAction(event==HIDE?HIDED:SHOWN,place);
            }
        } else {
            // The start time only tags the log lines from this animation's layout updates.
            final long moveId = System.currentTimeMillis();
            // 取消之前的动画
            cancelMoveAnimation();
            moveAnimator = ValueAnimator.ofFloat(0f, 1f);
            // 贴边动画时长
            moveAnimator.setDuration(event==SHOWN?0:300);
            // 贴边动画插值器
            moveAnimator.setInterpolator(new LinearInterpolator());
            moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Linear interpolation: at value 0.5, moving from x 900 to 960 gives 930.
                    int x = (int) (startPoint.x + (endPoint.x - startPoint.x) * value);
                    int y = (int) (startPoint.y + (endPoint.y - startPoint.y) * value);
                    layoutParams.x = x;
                    layoutParams.y = y;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 必须放在了主线程中
                            try {
                                mWindowManager.updateViewLayout(mView, layoutParams);
                            } catch (Throwable t) {
                                Log.e(moveId+" 动画出异常："+t.toString());
                            }
                        }
                    });
                }
            });
            moveAnimator.start();
            moveAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // place is read when the animation ends, so it holds whatever edge the latest
                    // onMotion snap chose by then.
                    onAction(event==HIDE?HIDED:SHOWN,place);
                    moveAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }
}
