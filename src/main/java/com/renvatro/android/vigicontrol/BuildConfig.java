package com.renvatro.android.vigicontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvatro.android.cleanapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "signatureCleanApp";
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "23.07.07";
  // Fields from product flavor: signatureCleanApp
  public static final String API_PORT = "";
  public static final String GOOGLE_API_TOKEN = "YOUR_GOOGLE_API_KEY";
  public static final String API_URL = "";
}
