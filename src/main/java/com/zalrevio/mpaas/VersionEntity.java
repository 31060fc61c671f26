/*
 * Plain data holder for a version-check reply: a numeric status code, a message, and a DataBean
 * with per-platform release versions and download links, a web bundle version and zip link, a
 * channel and a string-to-string metadata map. Every member is a private field behind a bare
 * getter and setter, with no checks or defaults, so a field never set stays null, or 0 for code.
 */
package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

public class VersionEntity {
    private int code;
    private String msg;
    /**
     * Null until set, so callers of getData() must check it before reading any nested field.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Field names keep their underscores; if this class is filled by Gson with its default field
     * naming, each name must equal its JSON key, and renaming a field here would leave it
     * unfilled.
     */
    public static class DataBean {
        private String channel;
        private String app_url;
        private String ios_release_ver;
        private String ios_appstore_url;
        private String android_release_ver;
        private String android_apk_url;
        private String webapp_zip_url;
        private String webapp_version;
        /**
         * LinkedTreeMap is the insertion-ordered map Gson builds for JSON objects; because the
         * field and both accessors use this concrete internal type, changing it means changing
         * every caller of getMetadata_version and setMetadata_version.
         */
        private LinkedTreeMap<String, String> metadata_version;

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getApp_url() {
            return app_url;
        }

        public void setApp_url(String app_url) {
            this.app_url = app_url;
        }

        public String getIos_release_ver() {
            return ios_release_ver;
        }

        public void setIos_release_ver(String ios_release_ver) {
            this.ios_release_ver = ios_release_ver;
        }

        public String getIos_appstore_url() {
            return ios_appstore_url;
        }

        public void setIos_appstore_url(String ios_appstore_url) {
            this.ios_appstore_url = ios_appstore_url;
        }

        public String getAndroid_release_ver() {
            return android_release_ver;
        }

        public void setAndroid_release_ver(String android_release_ver) {
            this.android_release_ver = android_release_ver;
        }

        public String getAndroid_apk_url() {
            return android_apk_url;
        }

        public void setAndroid_apk_url(String android_apk_url) {
            this.android_apk_url = android_apk_url;
        }

        public String getWebapp_zip_url() {
            return webapp_zip_url;
        }

        public void setWebapp_zip_url(String webapp_zip_url) {
            this.webapp_zip_url = webapp_zip_url;
        }

        public String getWebapp_version() {
            return webapp_version;
        }

        public void setWebapp_version(String webapp_version) {
            this.webapp_version = webapp_version;
        }

        public LinkedTreeMap<String, String> getMetadata_version() {
            return metadata_version;
        }

        public void setMetadata_version(LinkedTreeMap<String, String> metadata_version) {
            this.metadata_version = metadata_version;
        }
    }
}
