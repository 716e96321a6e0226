package com.taldazo.app.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldazo.app.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.1.26";
  public static final int VERSION_CODE = 124884;
  public static final boolean EnableSegmentInDebug = true;
}
