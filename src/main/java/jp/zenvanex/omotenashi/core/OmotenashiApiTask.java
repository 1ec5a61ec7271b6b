/*
 * Adds timeout retries to ApiExecutor. When a request times out and retrying was enabled for this
 * task, the request is encoded into the shared RetryQueue singleton. sendRetryRequest later drains
 * that queue on a background thread, resending at most MAX_RETRY_COUNT entries per call. A resend
 * that times out again is queued once more and the drain stops; any other IOException also stops
 * it. A request whose header retry count has reached MAX_RETRY_COUNT is logged and dropped instead
 * of queued.
 */
package jp.zenvanex.omotenashi.core;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.core.http.ApiExecutor;
import jp.zenvanex.omotenashi.core.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.core.http.ReadTimeout;

class OmotenashiApiTask extends ApiExecutor {

    /**
     * Fixed at construction. It only decides whether a timed-out request is queued;
     * sendRetryRequest drains the queue whatever its value.
     */
    private final boolean mDoRetry;

    public OmotenashiApiTask(ApiTaskResponseListener listener, boolean doRetry, ReadTimeout timeout) {
        super(listener, timeout);
        mDoRetry = doRetry;
    }

    @Override
    protected void handleTimeoutException(AbstractApiRequest request) {
        OmoteLog.w("API問い合わせがタイムアウトしました。");

        if (mDoRetry) {
            // 失敗したリクエストをキューに登録する
            prepareForRetry(request);
        } else {
            OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
        }
    }

    @Override
    protected void sendRetryRequest() {
        // Each call creates a new single-thread executor, so the retries run off the caller's
        // thread. It is shut down once given the retries, so its thread ends when they do.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            RetryQueue queue = RetryQueue.getInstance();

            // 最大5回
            for (int i = 0; i < RetryQueue.MAX_RETRY_COUNT; ++i) {
                if (queue.count() == 0) {
                    // キューが空になったらリトライ終了
                    return;
                }

                // データ取り出し
                RetryData data = queue.dequeue();
                if (data == null) {
                    OmoteLog.w("Failed to dequeue data for retry.");
                    continue; // 失敗したけど次いってみる
                }

                // リクエスト復帰
                AbstractApiRequest request = data.restoreHttpRequest();
                if (request == null) {
                    OmoteLog.w("Failed to restore request #%d for retry.", data.getId());
                    continue; // 失敗したけど次いってみる
                }

                OmoteLog.d("Request(Retry: #%d)#%s %s", data.getId(), getTaskId(), request.toString());

                try {
                    super.sendRequest(request);
                } catch (SocketTimeoutException e) {
                    OmoteLog.w("Timeout. (Retry:#%d, Task:#%s) %s", data.getId(), getTaskId(), e.getMessage());

                    // 失敗したのでこのリクエストもキューに戻して再試行する
                    prepareForRetry(request);

                    // リトライを中断する
                    return;
                } catch (IOException e) {
                    // A failure other than a timeout ends the drain without queueing this request
                    // again. Entries still in the queue wait for a later sendRetryRequest call.
                    OmoteLog.printStackTrace(e);
                    return;
                }
            }
        });
        executor.shutdown();
    }

    private void prepareForRetry(AbstractApiRequest request) {
        // The check uses the Retry-count stored in the request's own header, not the number of
        // tries made by this task. A count equal to MAX_RETRY_COUNT is discarded, and one below it
        // is queued.
        if (request.getHeader().getRetryCount() < RetryQueue.MAX_RETRY_COUNT) {
            // エンコードしてキューに登録
            RetryQueue.getInstance().enqueue(RetryData.encodeRequest(request));
        } else {
            OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w(request.toString());
        }
    }
}
