/*
 * Holds fixed build settings as compile-time constants: the debug switch, production and staging
 * server base URLs, application id, build type, flavor, version code and name, and an edition tag.
 */
package jp.zenvanex.omotenashi;

public final class BuildConfigBridge {
    /**
     * As a static final constant, this value is inlined into callers at compile time, so they must
     * be recompiled after a change.
     */
    public static final boolean DEBUG = false;

    public static final String SERVER_URL_PROD = "https://service.example/api/v1";
    public static final String SERVER_URL_STG = "https://stg-service.example/api/v1";

    public static final String APPLICATION_ID = "jp.zenvanex.omotenashi.unity";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "push";
    public static final int VERSION_CODE = 41301;
    public static final String VERSION_NAME = "4.13.1";

    public static final String EDITION_NAME = "P";
}
