package com.torsarix.playtogether;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torsarix.playtogether";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 476;
    public static final String VERSION_NAME = "3.74.0";
    public static final long _BUILDINFO_TIMESTAMP = 1779477114911L;
}
