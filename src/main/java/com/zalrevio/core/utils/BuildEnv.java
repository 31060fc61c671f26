package com.zalrevio.core.utils;

import com.zalrevio.core.MysoftMgr;

/**
 * The build environment, from the string resource build_env: release, remote or beta.
 */
public class BuildEnv {

    /**
     * 0 release, 1 remote, 2 beta, 3 anything else.
     */
    public static int index() {
        switch (ResFinder.string(MysoftMgr.getApplication(), "build_env")) {
            case "release":
                return 0;
            case "remote":
                return 1;
            case "beta":
                return 2;
            default:
                return 3;
        }
    }
}
