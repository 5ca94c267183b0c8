/*
 * Analysis plugin base that makes sdkVersion required on top of IDHAnalysis.
 */
package com.dh.plugin.base.analysis;

public abstract class DHBaseAnalysis implements IDHAnalysis {

    public abstract String sdkVersion();
}
