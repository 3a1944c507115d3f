package com.quatalor.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.quatalor.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fillrEmbedded";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.1.5";
  // Fields from build type: release
  // Fields from product flavor: fillrEmbedded
  public static final boolean ENV_PROD = true;
}
