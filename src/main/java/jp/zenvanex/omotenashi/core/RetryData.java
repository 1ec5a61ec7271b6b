/*
 * Holds one retry-queue row and converts between it and a request. encodeRequest flattens a
 * request into URL, event date, encoded body and retry count for RetryQueue.enqueue.
 * restoreHttpRequest turns a row returned by RetryQueue.dequeue back into a RetryApiRequest.
 */
package jp.zenvanex.omotenashi.core;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;

/**
 * リトライキューに格納されるデータの操作を行う。
 * RetryQueue#enqueue メソッド実行時の登録パラメータと
 * RetryQueue#dequeue メソッドの返却値はこのクラスを通して行う。
 *
 */
class RetryData {
    private final long mId;
    private final String mUrl;
    private final String mEventDate;
    private final String mBody;
    private final int mRetryCount;

    public RetryData(long id, String url, String eventDate, String body, int retryCount) {
        mId = id;
        mUrl = url;
        mEventDate = eventDate;
        mBody = body;
        mRetryCount = retryCount;
    }

    public AbstractApiRequest restoreHttpRequest() {
        // Each restore counts as one more attempt: a row saved with count 2 yields a request whose
        // header carries 3.
        return new RetryApiRequest(mUrl, mEventDate, mRetryCount + 1, mBody);
    }

    public static RetryData encodeRequest(AbstractApiRequest request) {
        String url = request.getUrl().getUri().toString();
        String eventDate = request.getHeader().getEventDate();
        String body = request.getBody().getEncodedString();
        int retryCount = request.getHeader().getRetryCount();

        // The ID is 0 here because enqueue does not store it; the database assigns the real row
        // ID, which only rows read back by dequeue carry.
        return new RetryData(0, url, eventDate, body, retryCount);
    }

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getEventDate() {
        return mEventDate;
    }

    public String getBody() {
        return mBody;
    }

    public int getCount() {
        return mRetryCount;
    }
}
