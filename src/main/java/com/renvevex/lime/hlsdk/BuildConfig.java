package com.renvevex.lime.hlsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String HLSDK_VERSION_NAME = "3.0.3";
  public static final String LIBRARY_PACKAGE_NAME = "com.renvevex.lime.hlsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "light";
  public static final String APP_LINK_HOST = "app.videoassist.example";
  public static final String APP_LINK_HOST_EU1 = "app.eu1.videoassist.example";
  public static final String FIREBASE_LINK_HOST = "r.videoassist.example";
  public static final boolean THREE_PC_ALLOWED = false;
}
