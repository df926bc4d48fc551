package org.zenvaria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "org.zenvaria.app";
  public static final String VERSION_NAME = "3.6.8";
  public static final int VERSION_CODE = 17;
  public static final String API_BASE_URL = "https://api.example";
  public static final String CERT_PINS = "";
}
