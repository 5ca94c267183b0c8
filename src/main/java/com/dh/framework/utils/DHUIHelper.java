/*
 * Shows short toasts on the main thread as a centred, rounded white card, maps connection results
 * to localized error toasts, finds views by id name, and stores and applies the SDK language.
 * Toast calls end in a Show runnable, which runs through the Activity's UI thread or through
 * DHFramework.MAINLOOP_HANDLER. For language, setSDKLanguage writes "dh_language" to shared
 * preferences and getSDKLanguage reads it back, using the system locale or manifest meta-data when
 * needed. setLanguage then passes that value to updateLanguage, which changes the application
 * Resources only when the value differs from the current locale.
 */
package com.dh.framework.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.framework.DHFramework;
import com.dh.framework.constant.DHConst;
import com.dh.framework.constant.DHConst.Language;

import java.util.Locale;

public class DHUIHelper {
    /**
     * 显示Toast
     *
     * @param ctx     上下文
     * @param msgRsId R文件中string的Id
     */
    public static void ShowToast(Context ctx, int msgRsId) {
        // A null context is ignored. The resource text becomes a String so that it goes through
        // the same thread dispatch as a plain message.
        if (ctx != null) {
            CharSequence text = ctx.getResources().getText(msgRsId);
            if (text != null) {
                ShowToast(ctx, text.toString());
            }
        }
    }

    /**
     * 显示Toast
     *
     * @param ctx 上下文
     * @param msg 显示的内容
     */
    public static void ShowToast(final Context ctx, final String msg) {
        if (ctx != null && msg != null) {
            // runOnUiThread runs at once when called on the UI thread and posts otherwise. Every
            // other context always posts to the main-loop handler, so a caller on a background
            // thread still gets its toast built on the main thread.
            if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                activity.runOnUiThread(new Show(activity, msg));
            } else {
                DHFramework.MAINLOOP_HANDLER.post(new Show(ctx, msg));
            }
        }
    }

    /**
     * 根据连接结果显示提示Toast
     */
    public static boolean showConnectionFailed(Context ctx, String connectionResult) {
        // Each branch except the timeout one shows dh_err_no_connection. For example, "read
        // timeout" shows dh_err_connection_timeout, and null or empty shows dh_err_no_connection.
        // The method always returns true.
        if (DHTextUtils.isEmpty(connectionResult)) {
            DHUIHelper.ShowToast(ctx, DHResourceUtils.getString("dh_err_no_connection", ctx));
        } else if (connectionResult.contains("timeout")) {
            DHUIHelper.ShowToast(ctx, DHResourceUtils.getString("dh_err_connection_timeout", ctx));
        } else if (connectionResult.contains("device has no active network")) {
            DHUIHelper.ShowToast(ctx, DHResourceUtils.getString("dh_err_no_connection", ctx));
        } else {
            DHUIHelper.ShowToast(ctx, DHResourceUtils.getString("dh_err_no_connection", ctx));
        }
        return true;
    }

    /**
     * 没有网络时,显示提示Toast
     */
    public synchronized static boolean showNetFailed(Context ctx) {
        // Uses the default no-connection string as the message.
        return showNetFailed(ctx, DHResourceUtils.getString("dh_err_no_connection", ctx));
    }

    /**
     * 没有网络时,显示提示Toast
     */
    public static boolean showNetFailed(Context ctx, String msg) {
        // Returns true only when a toast was shown, meaning the context is non-null and the
        // network is down. It returns false for a null context or a connected device.
        if (ctx != null) {
            if (!DHDeviceUtils.isNetConnected(ctx)) {
                ShowToast(ctx, msg);
                return true;
            }
        }
        return false;
    }

    /**
     * 根据 控件名称、 容器视图、 上下文 找控件
     *
     * @param idName   控件id的String字符串
     * @param context  {@link Context}
     * @return 控件View , 可以强转
     */
    public static View findViewById(View view, String idName, Context context) {
        // The id is resolved at run time from its name, so the name must exist as an id resource
        // in the app.
        return view.findViewById(DHResourceUtils.getId(idName, context));
    }

    /**
     * 根据 控件名称、 上下文 找控件
     *
     * @param idName   控件id的String字符串
     * @param activity {@link Activity}
     * @return 控件View , 可以强转
     */
    public static View findViewById(String idName, Activity activity) {
        return activity.findViewById(DHResourceUtils.getId(idName, activity));
    }

    public static void setSDKLanguage(Context context, Language language) {
        if (context != null) {
            // dh_mode comes from the app's manifest meta-data, not from preferences.
            int duohappy_mode = DHMetaDataUtils.getInt(context, "dh_mode");
            //仅在 dh_mode 为 0 时使用传入的语言
            if (duohappy_mode == 0) {
                String name = language.getName();
                // This key is the one that getSDKLanguage reads back first.
                DHSPUtils.getInstance(context).setString("dh_language", name);
            } else {
                DHSPUtils.getInstance(context).setString("dh_language", Language.ZH_CH.getName());
            }
        }
    }

    public static String getSDKLanguage(Context context) {
        // An empty default means no language has been saved yet.
        String language = DHSPUtils.getInstance(context).getString("dh_language", "");
        //已保存的语言为默认时,使用系统语言
        if (!TextUtils.isEmpty(language)) {
            if (Language.DEFAULT.getName().equals(language)) {
                Locale locale = Locale.getDefault();
                // The system locale is formatted as "language-region". For example, a system
                // locale of en_US gives "en-us".
                language = locale.getLanguage().toLowerCase(locale).trim();
                String region = locale.getCountry().toLowerCase(locale).trim();
                language = language + "-" + region;
            }
        } else {
            //从apk的meta-data中获取语言环境
            int duohappy_mode = DHMetaDataUtils.getInt(context, "dh_mode");
            if (duohappy_mode == 0) {
                // If the meta-data has no usable value, the result may be empty, and setLanguage
                // then leaves the locale unchanged.
                language = DHMetaDataUtils.getString(context, "dh_language");
            } else {
                language = Language.ZH_CH.getName();
            }
        }
        return language;
    }

    //设置语言
    public static void setLanguage(Context context) {
        if (context != null) {
            //获取SDK语言配置
            String language = getSDKLanguage(context);
            // Null or empty values are skipped, so updateLanguage always receives text.
            if (!TextUtils.isEmpty(language)) {
                updateLanguage(context, language);
            }
        }
    }

    /**
     * 更新语言
     *
     * @param context
     * @param language
     */
    private static void updateLanguage(Context context, String language) {
        Locale preLocale = context.getResources().getConfiguration().locale;
        // The current locale is put in the same lowercase "language-region" form so that it can be
        // compared with the stored value. For example, zh_CN gives "zh-cn", which matches "zh-cn"
        // and causes no update.
        String preLanguage = preLocale.getLanguage().toLowerCase(Locale.ENGLISH).trim();
        String preRegion = preLocale.getCountry().toLowerCase(Locale.ENGLISH).trim();
        preLanguage = preLanguage + "-" + preRegion;

        if (!preLanguage.equals(language)) {
            Log.d("DHUnion", "setLanguage:" + language + ", preLanguage:" + preLanguage);
            //不一样,需要设置一下
            Locale myLocale;
            // "zh-cn" becomes Locale("zh", "CN"); the region is uppercased to match Locale
            // conventions. A system locale without a country gives "en-", an empty region.
            if (language.contains("-")) {
                // The -1 limit keeps trailing empty parts, so "en-" splits into ["en", ""] and
                // locale[1] always exists.
                String[] locale = language.split("-", -1);
                myLocale = new Locale(locale[0], locale[1].toUpperCase(Locale.ENGLISH));
            } else {
                myLocale = new Locale(language);
            }

            // The application's Resources are changed, not those of the given context. The
            // Configuration is edited in place and then applied.
            Resources res = context.getApplicationContext().getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, null);
        }
    }

    static class Show implements Runnable {
        /**
         * 显示的信息
         */
        private CharSequence message;
        /**
         * Toast显示的上下文
         */
        private Context context;

        /**
         * These values are static and shared by every Show. Zero means they are not yet computed.
         * They are set once, from the density of the first context that runs. For example, a
         * density of 2.0 gives (int)(36.5) = 36 px for both values.
         */
        static int radius, padding;

        @SuppressLint("ShowToast")
        public Show(Context c, CharSequence msg) {
            this.context = c;
            this.message = msg;
        }

        @Override
        public void run() {
            if (radius == 0) {
                radius = (int) (18.0f * context.getResources().getDisplayMetrics().density + 0.5f);
                padding = radius;
            }

            // If the custom toast throws anything, the stock toast is shown with the same text and
            // the short duration.
            try {
                get().show();
            } catch (Throwable error) {
                error.printStackTrace();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("ShowToast")
        public Toast get() {
            Toast toast = new Toast(context);

            // The RelativeLayout centres the text inside the padded card.
            RelativeLayout view = new RelativeLayout(context);

            TextView text = new TextView(context);
            text.setText(message);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.addView(text, params);

            GradientDrawable drawable = new GradientDrawable();
            // The alpha 0xCC makes the background white and mostly opaque. The corner radius of 30
            // is in raw pixels and does not come from the density-based radius.
            drawable.setColor(0xCCFFFFFF);
            drawable.setCornerRadius(30f);

            view.setPadding(padding, padding, padding, padding);
            // The elevation scales with the density-based radius. For example, a radius of 36
            // gives 64.8 px.
            view.setElevation(radius * 1.8f);
            view.setBackground(drawable);

            toast.setView(view);
            // Centres the toast on the screen with no offset.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);

            return toast;
        }
    }
}
