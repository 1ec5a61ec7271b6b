package jp.zenvanex.omotenashi.core;

/**
 * イベント送信の結果を受け取るリスナーです。
 */
public interface EventApiListener {
    /**
     * @param isSuccess 送信に成功した場合true
     */
    void onRequestResult(boolean isSuccess);
}
