package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * checkAppUpgrade's config: the version service and the meta service to ask.
 */
public class UpdateConfig {
    private Version version;
    private MetaConfig meta;

    public Version getVersion() {
        return version;
    }

    public MetaConfig getMeta() {
        return meta;
    }

    /**
     * The version service's address and query parameters.
     */
    public static class Version {
        private String url;
        private LinkedTreeMap<String, String> params;

        public String getUrl() {
            return url;
        }

        public LinkedTreeMap<String, String> getParams() {
            if (params == null) {
                params = new LinkedTreeMap<>();
            }
            return params;
        }
    }
}
