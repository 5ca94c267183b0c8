/*
 * Shows the VIP side panel: a grid of tabs above a body area that holds the page of the selected
 * tab. The static setBundle parses the "$data" extra into one config shared by every instance.
 * onCreateView builds a CenterAdapter from that config, then sizes and places the adapter's root
 * view. onViewCreated opens the first tab. CenterAdapter turns the config's "switch.functions"
 * list into tabs that have resolved icon and text resources, and on a click it swaps the matching
 * page fragment into the body through the child fragment manager. setBundle must run before the
 * view is created, because the adapter reads the shared config at that point.
 */
package com.dalvadex.widget.vip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.framework.DHFramework;
import com.dh.framework.manager.CacheManager;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipCenter extends Fragment {
    /**
     * Shared by all instances and written only by setBundle. VipDataFragment pages that have no
     * arguments also read it.
     */
    protected static volatile JSONObject mConfig;
    private OnFragmentDismissListener dismissListener;
    private View mRootView;
    /**
     * Replaced by a new adapter on each onCreateView while an activity is attached. VipDisplay
     * reaches into it to clear the gift mark.
     */
    protected volatile CenterAdapter mAdapter;
    /**
     * In dp. It is used once as the top margin and subtracted twice from the panel height.
     */
    int verticalMargin = 15;

    /**
     * Called at the start of dismiss, before the hosting activity finishes.
     */
    interface OnFragmentDismissListener {
        void onFragmentDismiss();
    }

    /**
     * 设置配置
     *
     * @param bd
     */
    public static void setBundle(Bundle bd) {
        try {
            // Any failure is caught, including a missing bundle, a missing key or unparseable
            // text.
            mConfig = new JSONObject(bd.getString("$data"));
        } catch (Throwable error) {
            error.printStackTrace();
            // With an empty config the adapter finds no functions, shows a toast and builds zero
            // tabs.
            mConfig = new JSONObject();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 直至fragment被销毁前保持实例不被回收
        setRetainInstance(true);
    }

    public void setDismissListener(OnFragmentDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        if (getActivity() != null) {
            // Each new adapter inflates a new root, resets the current tab to none and starts with
            // an empty page cache.
            mAdapter = new CenterAdapter(getActivity(), mConfig, this);
        }
        mRootView = mAdapter.getRootView();
        initRootViewLayoutParams();
        return mRootView;
    }

    /**
     * Sets the root to 360dp wide and to the window height minus twice verticalMargin. The left
     * margin is 10dp, plus the status bar height in landscape, and the top margin is
     * verticalMargin. Example at density 3 on a 1080px-high window: height = 1080 - 15*2*3 =
     * 990px, top margin 45px, left margin 30px, or 30 + 72 = 102px with a 72px status bar in
     * landscape.
     */
    private void initRootViewLayoutParams() {
        if (mRootView != null && getActivity() != null) {
            Resources resources = getResources();
            android.util.DisplayMetrics metrics = resources.getDisplayMetrics();

            // 获取现有参数或创建新的
            ViewGroup.LayoutParams existingParams = mRootView.getLayoutParams();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

            int leftMargin = (int) (10 * metrics.density);
            int statusBarHeight = 0;
            // Looks up the platform dimension by name. An id of 0 means it was not found, and the
            // offset stays 0.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                Log.d("状态栏高度:" + statusBarHeight);
            }
            String isLandScape = CacheManager.getString("isLandScape");
            // The flag is cached as a string, so only the exact text "true" shifts the panel right
            // by the status bar height.
            if ("true".equals(isLandScape)) {
                leftMargin += statusBarHeight;
                Log.d("横屏模式，添加状态栏偏移：" + statusBarHeight);
            }

            // 确保有可用的LayoutParams
            ViewGroup.LayoutParams finalParams = existingParams != null
                    ? existingParams
                    : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // 设置宽度
            finalParams.width = (int) (360 * metrics.density);

            // getHeight is used on older releases. From Android 11 (R) the current window bounds
            // replace it.
            int screenHeight = wm.getDefaultDisplay().getHeight();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                screenHeight = wm.getCurrentWindowMetrics().getBounds().height();
            }
            finalParams.height = screenHeight - (int) (verticalMargin * 2 * metrics.density);

            // 设置边距
            if (finalParams instanceof ViewGroup.MarginLayoutParams) {
                // Margins apply only when the params are MarginLayoutParams. An existing plain
                // LayoutParams gets the new size but no margins.
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) finalParams;
                marginParams.leftMargin = leftMargin;
                marginParams.topMargin = (int) (verticalMargin * metrics.density);
            }

            // 应用参数
            mRootView.setLayoutParams(finalParams);
            mRootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mAdapter != null) {
            // Opens the first tab. When there are zero tabs, the range check in setPage makes this
            // do nothing.
            mAdapter.setPage(0, null);
        }
    }

    /**
     * 销毁当前页面
     */
    public void dismiss() {
        if (dismissListener != null) dismissListener.onFragmentDismiss();
        if (getActivity() != null) {
            getActivity().finish();
            // The listener runs before the finish, so the float window is updated even if no
            // activity is attached.
            getActivity().overridePendingTransition(0, 0); //界面跳转没动画
        }
    }

    public void show(final FragmentManager fragmentManager, final String containerId) {
        // Adding is skipped when the fragment is already added. commitAllowingStateLoss lets this
        // run after state is saved, but the transaction is then not restored with that state.
        // The container id is found with the application's context: this fragment has none
        // before it is added.
        if (fragmentManager != null && !isAdded()) {
            fragmentManager.beginTransaction()
                    .replace(DHResourceUtils.getId(containerId, DHFramework.getInstance().getContext()), this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Serves the tab grid as its adapter and also switches pages. It keeps the tab list, the item
     * views and the current page index.
     */
    public static class CenterAdapter extends BaseAdapter {
        protected final LayoutInflater mInflater;
        protected final Context mContent;
        protected final FragmentManager mManager;
        protected final TextView mTitle;
        protected final JSONObject mConfig;
        /**
         * Id of the body container that each page fragment is placed into.
         */
        protected final int mPlace;
        protected final View mRoot;
        /**
         * One Bundle per tab, with the keys id, on, no, name and title. Ids are unique, and only
         * tabs whose four resources all resolved are kept.
         */
        protected final Bundle[] mItems;
        /**
         * Position of the page now shown. It starts at Integer.MIN_VALUE, so the first setPage(0)
         * always differs from it and loads a page.
         */
        protected volatile int mIndex;
        /**
         * Item views by position, filled by getView and setPage. They let icons and the mark be
         * restyled without a grid refresh.
         */
        protected final View[] mViews;
        /**
         * Page fragments already created, cached by position so that returning to a tab reuses the
         * same instance.
         */
        protected final Fragment[] mPages;
        protected final Fragment mFragment;

        public CenterAdapter(final Context context, final JSONObject mConfig, final Fragment fragment) {
            // Uses the child manager, so the pages live inside the VipCenter fragment and not in
            // the activity.
            this.mManager = fragment.getChildFragmentManager();
            this.mConfig = mConfig;
            this.mFragment = fragment;
            this.mContent = context;
            this.mInflater = LayoutInflater.from(context);
            // Inflated with no parent, so the root has no layout params until
            // initRootViewLayoutParams sets them.
            this.mRoot = mInflater.inflate(DHResourceUtils.getLayout("dalvadex_vip_center", context), null, false);

            JSONArray functions = null;
            // 获取后台数据
            JSONObject pagesSwitch = mConfig.optJSONObject("switch");
            // 客服导航标签开关
            final int exclusive = mConfig.optInt("exclusive", 0);
            if (pagesSwitch != null) {
                functions = pagesSwitch.optJSONArray("functions");
            }
            // A missing or empty list becomes an empty array and shows a toast. The grid then has
            // zero tabs.
            if (functions == null || functions.length() == 0) {
                functions = new JSONArray();
                DHUIHelper.ShowToast(context,"稍后再试");
            }

            // Sized to the raw count. Skipped entries leave trailing nulls, which are trimmed
            // after the loop.
            Bundle[] items = new Bundle[functions.length()];
            int size = 0, length = items.length;
            for (int index = 0; index < length; index++) {
                String sign = functions.optString(index);
                // Maps server names to local ids: lotteryDraw becomes redeem, account becomes
                // home, and customerService becomes normalfaq, or faq when exclusive is non-zero.
                // Other names pass through unchanged. The id picks the resources
                // "dalvadex_vip_icon_<id>_on/_no", "dalvadex_vip_name_<id>" and "dalvadex_vip_title_<id>".
                switch (sign) {
                    case "lotteryDraw":
                        sign = "redeem";
                        break;
                    case "account":
                        sign = "home";
                        break;
                    case "customerService":
                        sign = "normalfaq";
                        // 特有导航
                        if (exclusive != 0) {
                            sign = "faq";
                        }
                        break;
                    default:
                        break;
                }
                // Scans the tabs filled so far. If a name repeats, or two names map to the same
                // id, only the first makes a tab and keeps its place.
                boolean exist = false;
                for (Bundle item : items) {
                    if (item == null) continue;
                    if (sign.equals(item.getString("id"))) {
                        exist = true;
                        break;
                    }
                }
                if (exist) continue;
                int on = DHResourceUtils.getDrawable("dalvadex_vip_icon_" + sign + "_on", context);
                int no = DHResourceUtils.getDrawable("dalvadex_vip_icon_" + sign + "_no", context);
                int name = DHResourceUtils.getStringId("dalvadex_vip_name_" + sign, context);
                int title = DHResourceUtils.getStringId("dalvadex_vip_title_" + sign, context);
                // If any of the four resources is missing, each missing one is logged and the tab
                // is dropped. For example, a name with no icons gets no tab.
                if (on == 0 || no == 0 || name == 0 || title == 0) {
                    if (on == 0) Log.e("get dalvadex_vip_icon_" + sign + "_on id is 0");
                    if (no == 0) Log.e("get dalvadex_vip_icon_" + sign + "_no id is 0");
                    if (name == 0) Log.e("get dalvadex_vip_name_" + sign + " id is 0");
                    if (title == 0) Log.e("get dalvadex_vip_title_" + sign + " id is 0");
                    continue;
                }
                Bundle item = new Bundle();
                item.putString("id", sign);
                item.putInt("on", on);
                item.putInt("no", no);
                item.putString("name", context.getResources().getString(name));
                item.putString("title", context.getResources().getString(title));
                items[size++] = item;
            }
            // Example: functions ["account","account","x"] with "x" unresolved gives size 1 and
            // length 3, so a copy of length 1 is kept.
            if (size < length) {
                Bundle[] copy = new Bundle[size];
                System.arraycopy(items, 0, copy, 0, size);
                items = copy;
            }
            this.mItems = items;
            this.mIndex = Integer.MIN_VALUE;
            this.mViews = new View[mItems.length];
            this.mPages = new Fragment[mItems.length];
            this.mPlace = DHResourceUtils.getId("dalvadex_vip_body", context);
            ((GridView) mRoot.findViewById(DHResourceUtils.getId("dalvadex_vip_icon", context))).setAdapter(this);
            this.mTitle = mRoot.findViewById(DHResourceUtils.getId("dalvadex_vip_title", context));
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Bundle getItem(final int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * First marks every known item view, giving the "on" icon to the chosen position and "no"
         * to the others. Then, if the position is new and in range, it takes the cached page or
         * builds one from the tab id, sets the title and replaces the body. For an id with no
         * page, mIndex and the title stay unchanged.
         */
        public void setPage(final int position, final View item) {
            for (int index = 0, length = mViews.length; index < length; index++) {
                // Passing null as the item clears the stored view for that position, as
                // onViewCreated does for position 0.
                if (index == position) mViews[index] = item;
                View view = mViews[index];
                if (view != null) {
                    ImageView icon = view.findViewById(DHResourceUtils.getId("dalvadex_vip_item_icon", mContent));
                    icon.setImageResource(getItem(index).getInt(index == position ? "on" : "no"));
                }
            }
            // Clicking the current tab again only refreshes the icons and makes no transaction.
            if (position != mIndex && position < getCount()) {
                final Bundle content = getItem(position);
                Fragment page = mPages[position];
                if (page == null) {
                    final String id = content.getString("id");
                    switch (id) {
                        case "redeem":
                            page = new VipRedeemFragment().setParent(mFragment, mConfig);
                            break;
                        case "home":
                            page = new VipHomeFragment().setParent(mFragment, mConfig);
                            break;
                        case "normalfaq":
                        // Both FAQ ids open the same page. They differ only in their icon and text
                        // resources.
                        case "faq":
                            page = new VipFaqFragment().setParent(mFragment, mConfig);
                            break;
                        case "gift":
                            page = new VipGiftFragment().setParent(mFragment, mConfig);
                            break;
                        default:
                            break;
                    }
                    if (page == null) return;// 页面创建失败，放弃切换操作
                    mPages[position] = page;
                }
                mIndex = position;
                mTitle.setText(content.getString("title"));
                // commitAllowingStateLoss lets a tab switch run after state is saved without
                // throwing.
                mManager.beginTransaction().replace(mPlace, page).commitAllowingStateLoss();
            }
        }

        /**
         * Inflates the item layout unless a recycled view is given. It then rebinds the click,
         * sets the icon from mIndex, shows the gift mark from VipDisplay.MARK and records the view
         * by position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Bundle item = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(DHResourceUtils.getLayout("dalvadex_vip_center_item", mContent), parent, false);
            }
            // The listener is set on every call, because a recycled view may now stand for another
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setPage(position, view);
                }
            });
            ImageView icon = convertView.findViewById(DHResourceUtils.getId("dalvadex_vip_item_icon", mContent));
            if (position == mIndex) {
                icon.setImageResource(item.getInt("on"));
            } else {
                icon.setImageResource(item.getInt("no"));
            }

            ImageView mark = convertView.findViewById(DHResourceUtils.getId("dalvadex_vip_item_mark", mContent));
            String sign = item.getString("id");
            // The mark shows only on the "gift" tab, and only while the shared flag is set.
            mark.setVisibility("gift".equals(sign) && VipDisplay.MARK.get() ? View.VISIBLE : View.GONE);
            mViews[position] = convertView;
            return convertView;
        }

        /**
         * Affects only the first "gift" tab. If that tab's view is not built yet, getView later
         * takes the mark from VipDisplay.MARK and not from this argument.
         */
        public void setMark(final boolean show) {
            for (int index = 0, length = mItems.length; index < length; index++) {
                String sign = mItems[index].getString("id");
                if ("gift".equals(sign)) {
                    View view = mViews[index];
                    if (view != null) {
                        ImageView mark = view.findViewById(DHResourceUtils.getId("dalvadex_vip_item_mark", mContent));
                        mark.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    break;
                }
            }
        }

        public View getRootView() {
            return mRoot;
        }
    }
}
