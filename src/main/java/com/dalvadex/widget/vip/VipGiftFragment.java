/*
 * Builds the VIP gift page from getConf()'s "gift" array: each object becomes a white TextView
 * with its title in gold and its content on the next line, added to the dalvadex_vip_gift_list
 * container. Building a line also calls VipDisplay.set with the gift's key and null, clearing the
 * entry that Request.marks stored for that key.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dh.framework.utils.DHResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gift page: one line per config "gift" entry {key, title, content}; showing an entry clears its
 * mark, and the last one cleared takes the badges away.
 */
public class VipGiftFragment extends VipDataFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View root = inflater.inflate(DHResourceUtils.getLayout("dalvadex_vip_fragment_gift", inflater.getContext()), null, false);
        LinearLayout list = root.findViewById(DHResourceUtils.getId("dalvadex_vip_gift_list", root.getContext()));
        JSONArray gifts = getConf().optJSONArray("gift");
        // A missing "gift" array gives length 0, so the page shows no lines.
        for (int index = 0, length = gifts == null ? 0 : gifts.length(); index < length; index++) {
            JSONObject gift = gifts.optJSONObject(index);
            // Entries that are not objects are skipped, so they get neither a line nor a
            // VipDisplay call.
            if (gift == null) continue;
            TextView item = new TextView(root.getContext());
            item.setTextColor(Color.WHITE);
            // The bottom padding is 8 dp in pixels: at density 2.0 that is 16 px.
            item.setPadding(0, 0, 0, (int) (8 * root.getResources().getDisplayMetrics().density));
            item.setText(new SpannableStringBuilder().append(gift.optString("title"), new ForegroundColorSpan(Color.parseColor("#E6B877")), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    .append("\n").append(gift.optString("content")));
            list.addView(item);
            // An entry without a key calls set with "", which marks never stores.
            VipDisplay.set(gift.optString("key"), null);
        }
        return root;
    }
}
