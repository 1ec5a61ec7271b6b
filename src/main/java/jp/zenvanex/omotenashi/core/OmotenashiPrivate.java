/*
 * Lets code outside the http package read and set the ApiExecutor debug request timeout through
 * static methods; clearDebugInfo does nothing.
 */
package jp.zenvanex.omotenashi.core;

import jp.zenvanex.omotenashi.core.http.ApiExecutor;

/**
 * 主にテスト用のメソッドを定義しています。 本番環境では使わないのが推奨です。
 */
public final class OmotenashiPrivate {
    private OmotenashiPrivate() {

    }

    /**
     * 現在のリクエストタイムアウト時間を取得します。
     *
     * @return Request timeout
     */
    public static int getDebugRequestTimeoutMsec() {
        return ApiExecutor.getDebugTimeoutMsec();
    }

    /**
     * リクエストタイムアウト時間をデバッグ用に設定します。
     *
     * @param timeoutMsec Timeout
     */
    public static void setDebugRequestTimeoutMsec(int timeoutMsec) {
        // The value is passed through unchanged, with no range check here.
        ApiExecutor.setDebugTimeoutMsec(timeoutMsec);
    }

    /**
     * 何もしません。
     */
    public static void clearDebugInfo() {
    }
}
