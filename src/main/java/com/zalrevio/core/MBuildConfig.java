package com.zalrevio.core;

import com.zalrevio.core.utils.BuildEnv;

/**
 * The build environment for the older plugins; the setting itself is BuildEnv's.
 */
public class MBuildConfig {

    public static boolean isRelease() {
        return BuildEnv.index() == 0;
    }

    public static boolean isRemote() {
        return BuildEnv.index() == 1;
    }

    public static boolean isBeta() {
        return BuildEnv.index() == 2;
    }
}
