/*
 * Stores in the Room table sls_config the log project, log store, endpoint and temporary
 * credentials that the tracker uploads with. Room reads and writes each private field through its
 * getter and setter, using the ColumnInfo name where one is given and the field name otherwise.
 * Utils.getSLSConfig keeps using a stored row while its expiration is ahead and otherwise stores a
 * newly fetched one. Utils.getLOGClient builds the upload client from the endpoint and the three
 * credential fields.
 */
package com.zalrevio.plugin.white_screen_tracker.entity;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Where and with which temporary credentials the tracker uploads; kept in sls_config until it
 * expires.
 */
@Entity(tableName = "sls_config")
public class SLSConfig {
    /**
     * The key is not generated: each row is keyed by whatever id the object holds when it is
     * inserted, 0 if none was ever set.
     */
    @PrimaryKey
    public long id;
    private String project;
    @ColumnInfo(name = "log_store")
    private String logStore;
    /**
     * Utils.getLOGClient passes this as the endpoint of the LOGClient it builds.
     */
    private String endpoint;
    /**
     * The key id, this secret and the security token go together into the
     * StsTokenCredentialProvider in Utils.getLOGClient.
     */
    @ColumnInfo(name = "access_key_secret")
    private String accessKeySecret;
    @ColumnInfo(name = "access_key_id")
    private String accessKeyId;
    /**
     * ISO 8601 in UTC, such as 2026-12-18T10:00:00Z.
     */
    private String expiration;
    @ColumnInfo(name = "security_token")
    private String securityToken;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getLogStore() {
        return logStore;
    }

    public void setLogStore(String logStore) {
        this.logStore = logStore;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }
}
