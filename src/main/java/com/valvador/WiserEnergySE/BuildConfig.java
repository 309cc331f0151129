package com.valvador.WiserEnergySE;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Field from build type: release
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.valvador.WiserEnergySE";
  public static final String VERSION_NAME = "4.0.2";
  public static final int VERSION_CODE = 221206084;
}
