package io.fenteno.huawei;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.fenteno.huawei";
  public static final String BUILD_TYPE = "release";
  public static final String HUAWEI_VERSION_CODE = "45800";
  public static final String HUAWEI_VERSION_NAME = "4.5.8";
}
