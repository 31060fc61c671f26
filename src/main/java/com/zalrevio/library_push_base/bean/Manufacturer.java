/*
 * Device makers that Push recognizes; getReal returns the constant's name, or the stored raw
 * string for other.
 */
package com.zalrevio.library_push_base.bean;

/**
 * 厂商信息
 */
public enum Manufacturer {

    xiaomi,
    huawei,
    meizu,
    oppo,
    vivo,
    other;

    public String real;

    /**
     * 获取实际名称
     */
    public String getReal() {
        if (this == other) {
            return real;
        }

        return name();
    }
}
