/*
 * Compile-time constants for the bridge build: application ID, build type, version name and code,
 * API base URL and debug switch.
 */
package jp.zenvanex.omotenashi.core;

public final class BuildConfigBridge {
  public static final String APPLICATION_ID = "jp.zenvanex.omotenashi.unity";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.28.0";
  public static final int VERSION_CODE = 42800;
  public static final String SERVER_URL = "https://api.sdk-service.example/api/v1";
  public static final boolean DEBUG = false;
}
