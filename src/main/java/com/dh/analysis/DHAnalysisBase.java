package com.dh.analysis;

import com.dh.plugin.base.analysis.DHBaseAnalysis;

/**
 * Base of the analysis channels of this SDK (log, firebase).
 */
public abstract class DHAnalysisBase extends DHBaseAnalysis {
}
