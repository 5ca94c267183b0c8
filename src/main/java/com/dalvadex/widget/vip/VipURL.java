/*
 * A URLSpan whose click first requests a code token through Request. It then opens its base URL
 * with area, role, token and account parameters appended, or without them when the token request
 * fails. The built link is kept in mLink and returned by getURL, which URLSpan's own click handler
 * uses to open the link.
 */
package com.dalvadex.widget.vip;

import android.net.Uri;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import com.dalvadex.widget.vip.net.Request;
import com.dalvadex.widget.vip.net.Response;

@SuppressWarnings("WeakerAccess")
public class VipURL extends URLSpan {

    private volatile String mLink;

    /**
     * @param text Text
     */
    public VipURL(String text) {
        super(text);
    }

    @Override
    public String getURL() {
        String u = mLink;
        // Before the first successful token request this is the base URL. After a later failure it
        // stays whatever an earlier success built.
        return TextUtils.isEmpty(u) ? getBase() : mLink;
    }

    /**
     * @return Base
     */
    public String getBase() {
        return super.getURL();
    }

    /**
     * @param view View
     */
    public void onOpen(View view) {
        super.onClick(view);
    }

    @Override
    public void onClick(final View view) {
        final Request request = new Request(view.getContext());
        request.layer(true).getCode(new Response<String>() {
            @Override
            public void onSuccess(String codeToken) {
                StringBuilder builder = new StringBuilder(getBase());
                // Base "a/p" gives index 0 and gets "?". "a/p?x=1" gets "&". "a/p?" already ends
                // in "?" and gets nothing.
                int index = builder.indexOf("?") + 1;
                if (index <= 0) {
                    builder.append("?");
                } else if (index < builder.length()) {
                    builder.append("&");
                }

                builder.append("areaId").append("=").append(Uri.encode(mUser.getString("areaId")));
                builder.append("&roleId").append("=").append(Uri.encode(mUser.getString("roleId")));
                builder.append("&roleName").append("=").append(Uri.encode(mUser.getString("roleName")));
                builder.append("&token").append("=").append(Uri.encode(codeToken));
                builder.append("&accountId").append("=").append(Uri.encode(mUser.getString("accountId")));
                mLink = builder.toString();
                onOpen(view);
            }

            @Override
            public void onFailure(String message) {
                onOpen(view);
            }
        });
    }

}
