/*
 * Data holder that Push.buildBindInfo fills with the package name, the maker name and the map from
 * channel name to device token, then passes to OnBindInfoCallback.onResult. Each setter stores its
 * argument as given.
 */
package com.zalrevio.library_push_base.bean;

import java.util.Map;

/**
 * 绑定信息
 */
public class BindInfo {
    private String applicationId;
    private String manufacturer;
    private Map<String, String> pushChannel;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Map<String, String> getPushChannel() {
        return pushChannel;
    }

    public void setPushChannel(Map<String, String> pushChannel) {
        this.pushChannel = pushChannel;
    }
}
