package com.brivimex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.brivimex";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.7.3";
    // Fields from default config.
    public static final Boolean DEBUG_MODE = false;
    public static final int VERSION_CODE = 20210421;
}
