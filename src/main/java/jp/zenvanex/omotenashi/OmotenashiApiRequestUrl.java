/*
 * Builds an SDK request URL and appends the standard query parameters identifying the app,
 * install, viewer, event date, retry count and SDK build. The endpoint constructor starts from the
 * server base URI with the current time and retry count zero; the other starts from a given URI
 * with caller-supplied values. Both read the install ID through Component, so setUp must have run.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.http.ApiRequestUrl;

/**
 * [Omotenashi] API経由のUrlを生成する役割を担うクラス
 */
class OmotenashiApiRequestUrl extends ApiRequestUrl {

    private static final String APP_ID_KEY = "APP_ID";
    private static final String INSTALL_ID_KEY = "INSTALL_ID";
    private static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";
    private static final String SDK_VERSION = "SDK_VERSION";
    private static final String SDK_EDITION = "SDK_EDITION";
    private final static String EVENT_DATE_KEY = "EVENT_DATE";
    private final static String RETRY_COUNT_KEY = "RETRY_COUNT";

    /**
     * Constructor
     *
     * @param endPoint APIエンドポイント
     */
    public OmotenashiApiRequestUrl(@NonNull String endPoint) {
        super(OmoteServerUrl.getUri(), endPoint);
        // Retry count 0 and the current time mark a first attempt.
        setStandardQueryParam(0, ApiDateFormatter.now());
    }

    /**
     * Constructor
     *
     * @param url        URI
     * @param retryCount リトライの回数
     * @param eventDate  イベント発生日時
     */
    public OmotenashiApiRequestUrl(@NonNull Uri url, int retryCount, @NonNull String eventDate) {
        super(url);
        // The values passed in become the RETRY_COUNT and EVENT_DATE parameters unchanged.
        setStandardQueryParam(retryCount, eventDate);
    }

    /**
     * setStandardQueryParam
     *
     * @param retryCount リトライの回数
     * @param eventDate  イベント発生日時
     */
    private void setStandardQueryParam(int retryCount, @NonNull String eventDate) {
        ConfigReader reader = new ConfigReader(ConfigManager.getDefaultConfig());
        String appId = reader.getAppId();
        // safeGet never returns null, so the parameter is present even when the viewer ID is
        // empty.
        String appViewerId = AppViewerIdPreference.safeGet();

        Context context = Component.getInstance().getContext();
        getBuilder().appendQueryParameter(APP_ID_KEY, appId);
        getBuilder().appendQueryParameter(INSTALL_ID_KEY, InstallIdPreferences.safeGetInstallId(context));
        getBuilder().appendQueryParameter(EVENT_DATE_KEY, eventDate);
        getBuilder().appendQueryParameter(RETRY_COUNT_KEY, String.valueOf(retryCount));
        getBuilder().appendQueryParameter(APP_VIEWER_ID_KEY, appViewerId);
        // Must match the version literal used in OmotenashiApiRequestHeader and Omotenashi.
        getBuilder().appendQueryParameter(SDK_VERSION, "4.6.0");
        getBuilder().appendQueryParameter(SDK_EDITION, "P");
    }
}
