package com.renvevex.libballyhooj;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvevex.libballyhooj";
  public static final String BUILD_TYPE = "release";
  public static final String APP_VERSION = "sdk user";
  public static final String VERSION_NAME = "3.0.3";
}
