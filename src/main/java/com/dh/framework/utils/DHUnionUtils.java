package com.dh.framework.utils;

import com.dh.platform.utils.PlatformRegistry;

/**
 * Finds a channel/plugin union by name (PlatformRegistry holds them).
 */
public final class DHUnionUtils {

    /** The union's singleton, null when this build has none of that name. */
    public static Object getPlatformUnionImpl(String name) {
        return PlatformRegistry.getUnion(name);
    }
}
