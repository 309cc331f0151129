package com.se.module.semodulemanager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Fields from default config.
  public static final String APPLICATION_ID = "com.se.module.semodulemanager";
  public static final String BUILD_TYPE = "release";
  public static final String MODULE_DISPLAY_NAME = "Android Module Manager";
  public static final String MODULE_NAME = "semodulemanager";
  public static final int VERSION_CODE = 2002;
  public static final String VERSION_NAME = "2.0.2";
  // Fields from product flavor: envprod
  public static final String FLAVOR = "envprod";
}
