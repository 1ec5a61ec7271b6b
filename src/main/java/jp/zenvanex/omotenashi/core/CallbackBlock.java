package jp.zenvanex.omotenashi.core;

/**
 * ネットワーク通信の成功、もしくは失敗のレスポンスを受け取るコールバックです。
 *
 * @see Omotenashi#setCallbackBlock(CallbackBlock)
 */
public interface CallbackBlock {
    /**
     * リクエストごとに呼ばれます。
     *
     * @param response リクエストの結果
     */
    void onRequestResult(RequestResponse response);
}
