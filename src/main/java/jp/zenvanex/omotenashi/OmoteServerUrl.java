/*
 * Chooses the SDK server base URL from the default config: in debug mode a config override wins,
 * otherwise a fixed debug or release URL is used; getUri parses the same string.
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * [Omotenashi] Server URLの取り扱い
 */
final class OmoteServerUrl {

    private OmoteServerUrl() {
    }

    /**
     * サーバURIを取得
     *
     * @return サーバURI
     */
    @NonNull
    public static String getUriString() {
        String uri;
        Config config = ConfigManager.getDefaultConfig();
        boolean isDebugMode = config.isDebugMode();

        // Configに設定値がある場合、そちらを優先
        if (isDebugMode) {
            // A null value means no override, so debug mode falls back to the fixed debug URL
            // below.
            uri = config.get("DEV_OMOTENASHI_SDK_SERVER_URL");
            if (uri != null) return uri;
        }

        // デバッグモードか否かで分岐
        if (isDebugMode) {
            uri = "https://stg.sdk-server.example/api/v1";
        } else {
            uri = "https://sdk-server.example/api/v1";
        }

        return uri;
    }

    /**
     * サーバURIを取得
     *
     * @return サーバURI
     */
    @NonNull
    public static Uri getUri() {
        return Uri.parse(getUriString());
    }
}
