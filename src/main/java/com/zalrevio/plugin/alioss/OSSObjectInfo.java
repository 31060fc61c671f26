package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import org.json.JSONObject;

/**
 * One object to move: where the store is, its bucket and key, the local file, and for a resumed
 * download how much to fetch of how much.
 */
public class OSSObjectInfo {
    private String endPoint;
    private String federationAuthUrl;
    private String bucket;
    private String objectKey;
    private String objectLocalPath;
    private boolean enableCheckPoint;
    private long downloadLength;
    private long totalLength;

    public static OSSObjectInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSObjectInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return objectKey;
    }

    /**
     * The FileManager.getAbsolutePath form of the path the page gave.
     */
    public String getObjectLocalPath() {
        return FileManager.getAbsolutePath(objectLocalPath);
    }

    public boolean isEnableCheckPoint() {
        return enableCheckPoint;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
