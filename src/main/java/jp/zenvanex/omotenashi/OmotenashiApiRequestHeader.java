/*
 * Builds the set of HTTP header values sent with SDK requests, all captured once in the
 * constructor from the default config, stored preferences and Component's context. The default
 * constructor uses the current time and a retry count of zero; the two-argument one takes both
 * from the caller. Event date and retry count are kept as strings in the same map and read back by
 * getEventDate and getRetryCount. getParams hands out that map as a read-only view.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.http.ApiRequestHeader;

/**
 * [Omotenashi] API経由のHeaderを生成する役割を担うクラス
 */
class OmotenashiApiRequestHeader implements ApiRequestHeader {

    private static final String APP_ID_KEY = "App-id";
    private static final String SERVER_URL_KEY = "Server-url";
    private static final String APP_SALT_KEY = "App-salt";
    private static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
    private static final String INSTALL_ID_KEY = "Install-id";
    private static final String APP_VERSION_KEY = "App-version";
    private static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    private final static String EVENT_DATE_KEY = "Event-date";
    private static final String SDK_VERSION_KEY = "Sdk-version";
    private static final String SDK_EDITION_KEY = "Sdk-edition";
    private static final String OS_KEY = "Os";
    private final static String RETRY_COUNT_KEY = "Retry-count";

    /**
     * Filled only by setCommonHeaders, so its contents never change after construction.
     */
    private final Map<String, String> mHeaders;

    /**
     * OmotenashiApiRequestHeader
     * default constructor
     */
    public OmotenashiApiRequestHeader() {
        this(ApiDateFormatter.now(), 0);
    }

    /**
     * OmotenashiApiRequestHeader
     *
     * @param eventDate  event date
     * @param retryCount retry count
     */
    public OmotenashiApiRequestHeader(@NonNull String eventDate, int retryCount) {
        mHeaders = new HashMap<>();
        setCommonHeaders(eventDate, retryCount);
    }

    /**
     * getRetryCount
     *
     * @return retryCount
     */
    @Override
    public int getRetryCount() {
        String retryCountStr = mHeaders.get(RETRY_COUNT_KEY);

        // convert
        int retryCount = 0;
        try {
            // The constructor always stores a decimal string, so parsing succeeds; a missing or
            // non-numeric value would throw NumberFormatException, get logged, and yield 0.
            retryCount = Integer.parseInt(retryCountStr);
        } catch (NumberFormatException e) {
            OmoteLog.e("Invalid Number: %s", retryCountStr);
        }
        return retryCount;
    }

    /**
     * getEventDate
     *
     * @return event date
     */
    @Override
    @NonNull
    public String getEventDate() {
        return mHeaders.get(EVENT_DATE_KEY);
    }

    /**
     * getParams
     *
     * @return headers
     */
    @Override
    @NonNull
    public Map<String, String> getParams() {
        // An unmodifiable view backed by mHeaders, not a copy.
        return Collections.unmodifiableMap(mHeaders);
    }

    /**
     * setCommonHeaders
     *
     * @param eventDate  event date
     * @param retryCount retry count
     */
    private void setCommonHeaders(@NonNull String eventDate, int retryCount) {
        Config config = ConfigManager.getDefaultConfig();
        ConfigReader reader = new ConfigReader(ConfigManager.getDefaultConfig());
        String appMode = reader.getAppOptions();
        String appId = reader.getAppId();
        String appViewerId = AppViewerIdPreference.safeGet();
        // An empty viewer ID is only logged; the header is still sent with an empty value.
        if (appViewerId.length() == 0) {
            OmoteLog.e("AppViewer ID が空です。インストール計測が行われていない可能性があります。");
        }

        // Component.getInstance needs a prior setUp, so headers cannot be built before it.
        Context context = Component.getInstance().getContext();
        mHeaders.put(APP_ID_KEY, appId);
        // Depends on debug mode at construction time, matching Omotenashi.getServerUrl.
        mHeaders.put(SERVER_URL_KEY, OmoteServerUrl.getUriString());
        mHeaders.put(APP_SALT_KEY, config.get("OMOTENASHI_SDK_APP_SALT"));
        mHeaders.put(ENVIRONMENT_MODE_KEY, appMode);
        mHeaders.put(INSTALL_ID_KEY, InstallIdPreferences.safeGetInstallId(context));
        mHeaders.put(APP_VERSION_KEY, AppInfo.getAppVersion());
        mHeaders.put(EVENT_DATE_KEY, eventDate);
        mHeaders.put(SDK_VERSION_KEY, "4.6.0");
        mHeaders.put(SDK_EDITION_KEY, "P");
        mHeaders.put(APP_VIEWER_ID_KEY, appViewerId);
        mHeaders.put(OS_KEY, "Android");
        mHeaders.put(RETRY_COUNT_KEY, String.valueOf(retryCount));
    }
}
