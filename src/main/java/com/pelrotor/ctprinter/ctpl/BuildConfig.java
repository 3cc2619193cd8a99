package com.pelrotor.ctprinter.ctpl;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.pelrotor.ctprinter.ctpl";
    public static final String BUILD_TYPE = "debug";
    public static final int VersionCode = 1000;
    public static final String VersionName = "1.0.0";
}
