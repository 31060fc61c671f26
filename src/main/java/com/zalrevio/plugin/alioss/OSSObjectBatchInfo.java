/*
 * Gson-bound description of a batch transfer: an OSS endpoint, an auth URL for STS tokens and a
 * list of objects, each with bucket, key and local path. withJson fills it from JSON by field
 * name. Each object's local path is resolved to an absolute path when it is read.
 */
package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OSS 对象批量信息
 */
public class OSSObjectBatchInfo {
    private String endPoint;
    private String federationAuthUrl;
    /**
     * Gson leaves this null when the JSON has no data array.
     */
    private List<OSSObject> data;

    public static OSSObjectBatchInfo withJson(JSONObject args) {
        return GsonInit.fromJson(args, OSSObjectBatchInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public List<OSSObject> getData() {
        return data;
    }

    public static class OSSObject {
        private String bucket;
        private String objectKey;
        private String objectLocalPath;

        public String getBucket() {
            return bucket;
        }

        public String getObjectKey() {
            return objectKey;
        }

        public String getObjectLocalPath() {
            return FileManager.getAbsolutePath(objectLocalPath);
        }

        /**
         * Returns null instead of throwing when conversion raises JSONException.
         */
        public JSONObject toJson() {
            try {
                return GsonInit.toJSONObject(this);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
