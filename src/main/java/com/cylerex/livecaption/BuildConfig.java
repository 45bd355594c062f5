package com.cylerex.livecaption;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cylerex.livecaption";
  public static final String BUILD_TYPE = "release";
}
