package com.galsario.m360;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsario.m360.tx.promethean";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "promethean";
  public static final int VERSION_CODE = 82479;
  public static final String VERSION_NAME = "1.0.0.5";
  public static final boolean LOG_TO_FILE = false;
}
