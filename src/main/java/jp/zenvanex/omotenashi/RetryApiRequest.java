/*
 * Rebuilds a request from the strings that RetryData stored, so the queue can replay it through
 * ApiTask.
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;

/**
 * リトライ用のAPIリクエストを保持するクラスです。
 *
 */
public class RetryApiRequest extends AbstractApiRequest {
	private final @NonNull OmotenashiApiRequestHeader mHeader;
	private final @NonNull ApiRequestUrl mUrl;
	private final @NonNull ApiRequestBody mBody;


	/**
	 * The event date and retry count go into both the URL and the header, so a replay carries the
	 * new count in each; body is the already-encoded string taken from getEncodedString, wrapped
	 * again as a URL-encoded body.
	 */
	public RetryApiRequest(@NonNull String url, @NonNull String eventDate, int retryCount, @NonNull String body) {
		super();
		mUrl = new OmotenashiApiRequestUrl(Uri.parse(url), retryCount, eventDate);
		mHeader = new OmotenashiApiRequestHeader(eventDate, retryCount);
		mBody = new UrlEncodedApiRequestBody(body);
	}

	@Override
	public @NonNull ApiRequestHeader getHeader() {
		return mHeader;
	}

	@Override
	public @NonNull ApiRequestUrl getUrl() {
		return mUrl;
	}

	@Override
	public @NonNull ApiRequestBody getBody() {
		return mBody;
	}
}
