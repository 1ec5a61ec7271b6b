/*
 * Names the two read timeouts a request can use, NORMAL at 1000 ms and LONG at 3000 ms, which
 * ApiTask.sendRequest passes to setReadTimeout.
 */
package jp.zenvanex.omotenashi.http;

import android.support.annotation.IntRange;

/**
 * API リクエストの読み込みタイムアウトの種類を指定するための列挙型です。
 */
public enum ReadTimeout {
    /** 通常のタイムアウト時間 */
    NORMAL(1000),
    /** 長めのタイムアウト時間 */
    LONG(3000);

    /** タイムアウト時間（msec） */
    @IntRange(from = 0)
    private final int mTimeout;

    ///////////////////////////////////////////////////////////////////////////
    // コンストラクタ
    ///////////////////////////////////////////////////////////////////////////

    ReadTimeout(@IntRange(from = 0) int timeoutMs) {
        // Each constant's value is fixed when the enum is initialized and never changes.
        mTimeout = timeoutMs;
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * タイムアウト時間を返します。
     * @return タイムアウト時間（msec）
     */
    @IntRange(from = 0)
    public int getTimeoutMsec() {
        // The value is in milliseconds, the unit setReadTimeout expects.
        return mTimeout;
    }
}
