package com.zalrevio.annotation;

/**
 * The resource kinds a BindRes field can take; the names are the resource type names.
 */
public enum ResType {
    string,
    drawable,
    color
}
