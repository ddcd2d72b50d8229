package com.solletia.mmessanger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solletia.appearcrew";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Crew";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "1.1.0.2";
  public static final String SMAP_name = "AppearCrew";
  public static final String APP_FAMILY = "Lite";
  public static final String app_name = "Appear Crew";
}
