/*
 * Gson fills these fields by reflection, matching each field name to a JSON key, so renaming a
 * field breaks parsing. The classes have only getters, and nothing here checks that any value is
 * present.
 */
package com.zalrevio.fastlib.bean;

/**
 * The answer of the upload-credential service, read with Gson: whether it worked, its message and
 * where and with which temporary credentials to upload.
 */
public class OSSInfo {
    private boolean result;
    private String msg;
    /**
     * Null when the answer has no data object, so check it before reading getData().getEndpoint()
     * or the credentials.
     */
    private DataBean data;

    public boolean isResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String endpoint;
        private String bucket;
        private String path;
        private CredentialsBean credentials;

        public String getEndpoint() {
            return endpoint;
        }

        public String getBucket() {
            return bucket;
        }

        public String getPath() {
            return path;
        }

        public CredentialsBean getCredentials() {
            return credentials;
        }

        /**
         * Holds the temporary key pair, its session token and its expiry exactly as sent;
         * expiration stays a string and is not parsed here.
         */
        public static class CredentialsBean {
            private String accessKeyId;
            private String accessKeySecret;
            private String securityToken;
            /**
             * UTC, such as 2026-12-18T10:00:00Z.
             */
            private String expiration;

            public String getAccessKeyId() {
                return accessKeyId;
            }

            public String getAccessKeySecret() {
                return accessKeySecret;
            }

            public String getSecurityToken() {
                return securityToken;
            }

            public String getExpiration() {
                return expiration;
            }
        }
    }
}
