/*
 * Carries one queued request as plain values. encodeRequest flattens a live request into URL,
 * event date, encoded body and retry count for RetryQueue to store. restoreHttpRequest turns a row
 * read back from the queue into a RetryApiRequest.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;

/**
 * リトライリクエストを一意に特定するための情報です。
 *
 */
class RetryData {
	/**
	 * Only rows read back by RetryQueue have a real id; encodeRequest sets 0, and enqueue does not
	 * write it.
	 */
	private final long mId;
	private final @NonNull String mUrl;
	private final @NonNull String mEventDate;
	private final @NonNull String mBody;
	private final int mRetryCount;

	public RetryData(long id, @NonNull String url, @NonNull String eventDate, @NonNull String body, int retryCount) {
		mId = id;
		mUrl = url;
		mEventDate = eventDate;
		mBody = body;
		mRetryCount = retryCount;
	}

	/**
	 * リトライ回数を1つ増やしてリクエストを復元します。
	 *
	 * @return 復元されたリクエスト。
	 */
	@Nullable
	public AbstractApiRequest restoreHttpRequest() {
		// Adding one here is what advances the count: a stored 2 is replayed as 3, and if that
		// replay times out, 3 is what gets stored next.
		int newRetryCount = mRetryCount + 1;
		return new RetryApiRequest(mUrl, mEventDate, newRetryCount, mBody);
	}

	/**
	 * リクエストのURL・イベント時間・ボディ・リトライ回数からリトライデータを作成します。
	 *
	 * @param request エンコードするリクエスト。
	 * @return エンコードされたリクエスト。
	 */
	public static RetryData encodeRequest(@NonNull AbstractApiRequest request) {
		String url = request.getUrl().getUri().toString();
		String eventDate = request.getHeader().getEventDate();
		String body = request.getBody().getEncodedString();
		int retryCount = request.getHeader().getRetryCount();
		return new RetryData(0, url, eventDate, body, retryCount);
	}

	/**
	 * @return ID。
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @return URL文字列。
	 */
	public @NonNull String getUrl() {
		return mUrl;
	}

	/**
	 * @return イベント時間。
	 */
	public @NonNull String getEventDate() {
		return mEventDate;
	}
	/**
	 * @return ボディ部分。
	 */
	public @NonNull String getBody() {
		return mBody;
	}

	/**
	 * @return リトライ回数カウント。
	 */
	public int getCount() {
		return mRetryCount;
	}
}
