package jp.zenvanex.omotenashi.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.zenvanex.omotenashi.core";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.28.0";
  public static final int VERSION_CODE = 42800;
  public static final String SERVER_V2_URL = "https://api.sdk-service.example/api/v2";
  public static final String SERVER_URL = "https://api.sdk-service.example/api/v1";
}
