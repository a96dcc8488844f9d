package com.zalvorio.carposmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalvorio.carposmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "1.1.5";
  public static final String HTTP_API_DOMAIN = "https://api.host.example";
  public static final String WEB_DOMAIN = "https://web.host.example/m/login";
}
