package org.zalrovan.CharlieCharlie;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.zalrovan.CharlieCharlie";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12601;
  public static final String VERSION_NAME = "1.2.6";
}
