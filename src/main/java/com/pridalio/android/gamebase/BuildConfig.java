package com.pridalio.android.gamebase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  
  public static final String APPLICATION_ID = "com.pridalio.android.gamebase";
  public static final String BUILD_TYPE = "release";
  
  public static final String SDK_VERSION = "1.12.1";
  public static final String SERVER_API_VERSION = "v1.1";
}
