package com.zalreza.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalreza.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "1.7.0";
  public static final Boolean DEV_BUILD = false;
  public static final Boolean STORE_BUILD = true;
  public static final Boolean TESTFAIRY_BUILD = BuildConfig.DEV_BUILD;
}
