/*
 * Rebuilds a request from the strings saved in the retry queue, so it can be sent again like any
 * other AbstractApiRequest. URL, header and body are built once in the constructor, and the
 * getters return those same objects on every call.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.core.http.ApiRequestBody;
import jp.zenvanex.omotenashi.core.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.core.http.ApiRequestUrl;

/**
 * 送信失敗リクエストの復元のためのAbstractApiRequest具象クラス。
 *
 */
public class RetryApiRequest extends AbstractApiRequest {

    private final ApiRequestUrl mUrl;
    private final OmotenashiApiRequestHeader mHeader;
    private final ApiRequestBody mBody;

    public RetryApiRequest(String url, String eventDate, int count, String body) {
        mUrl = new ApiRequestUrl(Uri.parse(url));
        mHeader = new OmotenashiApiRequestHeader(eventDate, count);
        // The stored body is already URL-encoded, so it is wrapped as is, keeping the body text
        // identical to the earlier attempt.
        mBody = new UrlEncodedApiRequestBody(body);
    }

    @Override
    public ApiRequestHeader getHeader() {
        return mHeader;
    }

    @Override
    public ApiRequestUrl getUrl() {
        return mUrl;
    }

    @Override
    public ApiRequestBody getBody() {
        return mBody;
    }
}
