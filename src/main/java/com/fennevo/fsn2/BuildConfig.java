package com.fennevo.fsn2;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.fennevo.fsn2";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1903198407;
    public static final String VERSION_NAME = "2.2.97";
}
