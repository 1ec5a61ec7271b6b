/*
 * Holds back sending when the wait set includes CONVERSION. Before the parent's normal background
 * send, it polls the stored AppViewer ID every 50 ms and goes on only once the ID is non-empty. If
 * the ID stays empty for 30 seconds, or the thread is interrupted, it returns an error response
 * built from an exception and sends nothing. Otherwise it sends, times out and retries as
 * OmotenashiApiTask does.
 */
package jp.zenvanex.omotenashi.core;

import java.io.IOException;
import java.util.EnumSet;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.core.http.ApiResponse;
import jp.zenvanex.omotenashi.core.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.core.http.ReadTimeout;

public class OmotenashiApiWaitTask extends OmotenashiApiTask {
    /**
     * 30 * 1000 = 30000 ms. With 50 ms steps, that allows about 600 sleeps before giving up.
     */
    private static final long IDS_TIMEOUT_TIME_MSEC = 30 * 1000;
    private static final long INTERVAL_TIME_MSEC = 50;

    /**
     * Only CONVERSION is checked. A set holding just NONE, or an empty set, means no waiting.
     */
    private final EnumSet<WaitTarget> mWaitTarget;

    public enum WaitTarget {
        CONVERSION, NONE,
    }

    public OmotenashiApiWaitTask(ApiTaskResponseListener listener, EnumSet<WaitTarget> waitTarget, boolean doRetry, ReadTimeout timeout) {
        super(listener, doRetry, timeout);
        mWaitTarget = waitTarget;
    }

    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... requests) {
        // IDがセットされるのを待つ
        if (mWaitTarget.contains(WaitTarget.CONVERSION)) {
            ApiResponse earlyReturnResponse = waitForIds();
            if (earlyReturnResponse != null) {
                return earlyReturnResponse;
            }
        }

        return super.doInBackground(requests);
    }

    private ApiResponse waitForIds() {
        OmoteLog.i("Waiting for AppViewerId... #%s", getTaskId());
        long elapsed = 0;
        // elapsed adds only the sleep intervals, so the real wait can run a little past 30
        // seconds.
        while (Component.getInstance().getPreference().getAppViewerId().isEmpty()) {
            // 規定時間を過ぎてしまった場合はAPI通信を行わない
            if (elapsed >= IDS_TIMEOUT_TIME_MSEC) {
                return ApiResponse.createOnException(new IOException("Omotenashi API Request has been cancelled. (AppViewerId should not be empty."));
            }

            // インターバル
            try {
                Thread.sleep(INTERVAL_TIME_MSEC);
            } catch (InterruptedException e) {
                OmoteLog.w("An error occurred while waiting AppViewerId: %s", e.getLocalizedMessage());
                // An interrupt ends the wait with the flag kept, and the request is not sent.
                Thread.currentThread().interrupt();
                return ApiResponse.createOnException(e);
            }
            elapsed += INTERVAL_TIME_MSEC;
        }

        // null tells doInBackground that the ID is present and the request should be sent.
        return null;
    }
}
