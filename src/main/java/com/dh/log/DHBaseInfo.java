package com.dh.log;

import android.content.Context;

import java.util.List;

/**
 * The fields a handler's base JSON carries: getTags names them, valueFromTag gives each value.
 */
public abstract class DHBaseInfo {

    protected Context context;

    public DHBaseInfo(Context context) {
        this.context = context;
    }

    public abstract List<String> getTags();

    public abstract String valueFromTag(String tag);
}
