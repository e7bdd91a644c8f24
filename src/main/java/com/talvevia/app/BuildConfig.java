package com.talvevia.app;

/**
 * Automatic build configuration.
 */
public final class BuildConfig {
  public static final String API_BASE_URL = "https://backend.example";
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvevia.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.0";
  public static final boolean FULL_CALL_LOG = true;

}
