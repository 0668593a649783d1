package com.alnolia.theranch;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alnolia.theranch";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "31";
    public static final int VERSION_CODE = 31;
}
