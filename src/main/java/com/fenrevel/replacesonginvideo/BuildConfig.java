package com.fenrevel.replacesonginvideo;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenrevel.replacesonginvideo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2006;
  public static final String VERSION_NAME = "1.27";
}
