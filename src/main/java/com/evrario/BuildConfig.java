package com.evrario;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evrario";
  public static final String BUILD_TYPE = "releaseWorking";
  public static final String FLAVOR = "old_design";
  public static final int VERSION_CODE = 301;
  public static final String VERSION_NAME = "3.3.1";
}
