/*
 * Builds the points-redemption page from several parts: a colored points balance, an optional
 * smaller notice about points expiring tomorrow, an HTML explanation text, and entry views for the
 * functions enabled in the config. getContent and getExplain are protected, so subclasses can
 * replace the two texts. The content view gets a link movement method and the explanation view
 * scrolls. Each enabled entry is made visible and, when tapped, opens the "points" link through
 * VipURL.
 */
package com.dalvadex.widget.vip;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipRedeemFragment extends VipDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View root = inflater.inflate(DHResourceUtils.getLayout("dalvadex_vip_fragment_redeem", inflater.getContext()), null, false);

        TextView contentView = root.findViewById(DHResourceUtils.getId("dalvadex_vip_redeem_content", root.getContext()));
        // getContent also sets 1.5x line spacing on the view it is given, so it must receive the
        // content view itself.
        CharSequence content = getContent(contentView);

        contentView.setText(content);

        // LinkMovementMethod makes clickable spans in the content text respond to taps.
        TextView tv = root.findViewById(DHResourceUtils.getId("dalvadex_vip_redeem_content", root.getContext()));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv = root.findViewById(DHResourceUtils.getId("dalvadex_vip_redeem_explain", root.getContext()));
        tv.setText(getExplain());
        tv = root.findViewById(DHResourceUtils.getId("dalvadex_vip_redeem_explain", root.getContext()));
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        JSONArray functions = null;
        // Without a "switch" object or its "functions" array, both entry views keep the visibility
        // set in the layout.
        JSONObject pagesSwitch = mConfig.optJSONObject("switch");
        if (pagesSwitch != null) functions = pagesSwitch.optJSONArray("functions");
        if (functions != null) {
            for (int i = 0, m = functions.length(); i < m; ++i) {
                String key = functions.optString(i);
                // Only "redeem" and "lotteryDraw" map to the view ids "dalvadex_vip_redeem_store" /
                // "_lottery". In a switch, `continue` skips to the next array item.
                switch (key) {
                    case "redeem":
                        key = "store";
                        break;
                    case "lotteryDraw":
                        key = "lottery";
                        break;
                    default:
                        continue;
                }
                // Both entries open the same "points" link. A view id missing from the layout is
                // skipped.
                View item = root.findViewById(DHResourceUtils.getId("dalvadex_vip_redeem_" + key, root.getContext()));
                if (item != null) {
                    item.setVisibility(View.VISIBLE);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new VipURL(getLink("points")).onClick(view);
                        }
                    });
                }
            }
        }
        return root;
    }

    protected CharSequence getExplain() {
        // The text keyed "VA01" is parsed as HTML, so its tags become spans in the scrolling
        // explanation view.
        return Html.fromHtml(getText("VA01"));
    }

    protected CharSequence getContent(TextView view) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("当前积分：");
        int start;
        int end;
        // A missing "integral" shows as "0".
        String integral = getUser().optString("integral", "0");
        builder.append(integral, new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String expireTomorrowIntegral = getUser().optString("expireTomorrowIntegral", "0");
        // The notice appears for any value other than the exact string "0". A missing key gives
        // "0" and no notice, while "0.0" would show it.
        if (!"0".equals(expireTomorrowIntegral)) {
            // Each part records its start and end so that only its own range gets the 12 dp size
            // span. The amount also gets the balance color.
            start = builder.length();
            builder.append("\n您有 ");
            end = builder.length();
            builder.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = builder.length();
            builder.append(expireTomorrowIntegral);
            end = builder.length();
            builder.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E6B877")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = builder.length();
            builder.append(" 积分将于明日过期，请尽快使用！");
            end = builder.length();
            builder.setSpan(new AbsoluteSizeSpan(12, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {

            Log.d("过期积分：" + expireTomorrowIntegral);
        }

        view.setLineSpacing(0, 1.5f);
        return builder;
    }
}
