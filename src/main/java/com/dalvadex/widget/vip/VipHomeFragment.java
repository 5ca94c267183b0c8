/*
 * Shows the user's VIP status: account id, SVIP level, progress toward the next level and the
 * growth points still needed. It reads level and experience from getUser() and the level bands
 * from the "experience" array in mConfig. It then fills the text views and progress bar from that
 * single scan. A tap on the explain view opens the "my" link through VipURL, which appends user
 * parameters before opening.
 */
package com.dalvadex.widget.vip;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.logsdk.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipHomeFragment extends VipDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        int svipLevel = getUser().optInt("svipLevel");
        long pointsNeeded = 0;
        boolean isLast = false;
        long levelMin = 0;
        long levelMax = 0;
        long experience = getUser().optLong("experience");
        double percentage = 0;
        // A missing "experience" array leaves every value at zero. The page then shows 0 points
        // needed, an empty bar and "experience/0".
        JSONArray experienceConfig = mConfig.optJSONArray("experience");
        if (experienceConfig != null) {
            // The first pass finds the highest label. Entries that are not objects are skipped,
            // and optInt gives 0 for a missing label.
            int maxlevel = 0;
            for (int i = 0; i < experienceConfig.length(); i++) {
                JSONObject match = experienceConfig.optJSONObject(i);
                if (match == null) continue;

                int label = match.optInt("label");
                if (label > maxlevel) {
                    maxlevel = label;
                }
            }
            Log.d("maxlevel:" + maxlevel);
            // Entries are checked in array order. Reaching the entry whose label equals the
            // highest label ends the scan and marks the top level, whatever the experience is, so
            // only bands listed before it can match.
            for (int i = 0; i < experienceConfig.length(); i++) {
                JSONObject match = experienceConfig.optJSONObject(i);
                if (match == null) continue;
                int label = match.optInt("label");
                if (label == maxlevel) {
                    percentage = 1;
                    isLast = true;
                    break;
                }
                levelMin = match.optLong("min");
                levelMax = match.optLong("max");
                if (levelMin <= experience && experience <= levelMax) {
                    // With min 100, max 199 and experience 150, pointsNeeded = 50 and percentage = 50
                    // / 99 ≈ 0.505.
                    pointsNeeded = levelMax - experience + 1;
                    percentage = (double) (experience - levelMin) / (levelMax - levelMin);
                    break;
                }
            }
        }
        View root = inflater.inflate(DHResourceUtils.getLayout("dalvadex_vip_fragment_home", inflater.getContext()), null, false);
        TextView vipContent = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_content", root.getContext()));
        vipContent.setText(new SpannableStringBuilder().append("星云ID：").append(getUser().optString("accountId"), new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append("\nSVIP等级：").append("V" + svipLevel, new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));

        if (isLast) {
            TextView summary = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_summary", root.getContext()));
            summary.setText("当前已达最高等级");
        } else {
            TextView summary = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_summary", root.getContext()));
            // The next level shown is the user's own svipLevel plus one, not a label read from the
            // config.
            summary.setText(new SpannableStringBuilder().append("还需要").append(String.valueOf(pointsNeeded), new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    .append("点成长值升级").append("V" + (svipLevel + 1), new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
        }
        ProgressBar progressBar = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_progress", root.getContext()));
        // The fraction is scaled to 0..100 and truncated, so 0.505 becomes 50. At the top level it
        // is 100.
        progressBar.setProgress((int) (percentage * 100));

        if (!isLast) {
            TextView proportion = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_proportion", root.getContext()));
            // levelMax is the band that matched, or the last band examined when none matched; the
            // earlier example shows "150/199".
            proportion.setText(new SpannableStringBuilder(experience + "/" + levelMax));
        } else {
            TextView proportion = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_proportion", root.getContext()));
            proportion.setVisibility(View.GONE);
        }

        View explain = root.findViewById(DHResourceUtils.getId("dalvadex_vip_home_explain", root.getContext()));
        explain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new VipURL(getLink("my")).onClick(view);
            }
        });
        return root;
    }
}
