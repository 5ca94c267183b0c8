/*
 * Builds a VIP FAQ page that shows a loading layout until the FAQ image, fetched from the "faq"
 * link through VipImageLoader, has loaded, and then swaps in the FAQ layout. The two-line colored
 * caption below the image has one wording when isNormalFaq() is true and another when it is false.
 */
package com.dalvadex.widget.vip;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;

public class VipFaqFragment extends VipDataFragment {

    private LinearLayout loadLayout;
    private LinearLayout faqLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View root = inflater.inflate(DHResourceUtils.getLayout("dalvadex_vip_fragment_faq", inflater.getContext()), null, false);
        loadLayout = root.findViewById(DHResourceUtils.getId("dalvadex_vip_faq_wait", root.getContext()));
        // The loading state starts visible and the FAQ content starts hidden. Only a successful
        // image load reverses this, so a failed load leaves the loading layout on screen.
        if (loadLayout != null) loadLayout.setVisibility(View.VISIBLE);
        faqLayout = root.findViewById(DHResourceUtils.getId("dalvadex_vip_faq_layout", root.getContext()));
        if (faqLayout != null) faqLayout.setVisibility(View.GONE);
        ImageView img = root.findViewById(DHResourceUtils.getId("dalvadex_vip_faq_code_img", root.getContext()));
        TextView tv = root.findViewById(DHResourceUtils.getId("dalvadex_faq_tip_tv", root.getContext()));

        Log.d("faqUrl:" + getLink("faq"));

        // On a memory-cache hit on the main thread, onSuccess runs at once, before the caption is
        // set. After a network load it runs on a background thread.
        VipImageLoader.loadWithCallback(getLink("faq"), img, new VipImageLoader.LoadImgCallback() {
            @Override
            public void onSuccess() {
                closeProcessAndShowFaq();

            }

            @Override
            public void onFail() {

            }
        });

        String firstLine = "  微信扫码添加客服\n";
        String secondLine = "更多活动福利早知道";
        if (!isNormalFaq()) {
            firstLine = "更多SVIP专属定制福利\n";
            secondLine = "添加专属SVIP客服领取";
        }
        tv.setText(new SpannableStringBuilder().
                append(firstLine, new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).
                append(secondLine, new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
        return root;
    }

    /**
     * Posts the visibility swap to the UI thread because the image callback can arrive off the
     * main thread. If the fragment is no longer attached, getActivity() returns null and nothing
     * changes.
     */
    private void closeProcessAndShowFaq() {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadLayout != null) loadLayout.setVisibility(View.GONE);
                        if (faqLayout != null) faqLayout.setVisibility(View.VISIBLE);
                    }
                });

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
