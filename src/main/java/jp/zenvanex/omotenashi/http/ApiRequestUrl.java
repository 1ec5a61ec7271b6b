package jp.zenvanex.omotenashi.http;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * API リクエストの URL を管理するクラスです。
 *
 */
public class ApiRequestUrl {
    /** Uriを生成するためのビルダークラス */
    @NonNull
    private final Uri.Builder mUriBuilder;

    /**
     * コンストラクタ。
     * @param baseUri Uri のベースとなる部分
     * @param endPoint エンドポイント名
     */
    public ApiRequestUrl(@NonNull final Uri baseUri, @NonNull final String endPoint) {
        // Only scheme, authority and path are copied from the base, so its query and fragment are
        // dropped. appendPath adds one encoded segment, e.g. base path "/v1" becomes
        // "/v1/Session".
        mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(baseUri.getScheme());
        mUriBuilder.encodedAuthority(baseUri.getEncodedAuthority());
        mUriBuilder.encodedPath(baseUri.getEncodedPath());
        mUriBuilder.appendPath(endPoint);
    }

    /**
     * コンストラクタ。
     * @param url http あるいは https から始まるフルスキームの URL
     */
    protected ApiRequestUrl(@NonNull final Uri url) {
        // Unlike the other constructor, this keeps the fragment but still drops the query.
        mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(url.getScheme());
        mUriBuilder.encodedAuthority(url.getEncodedAuthority());
        mUriBuilder.encodedPath(url.getEncodedPath());
        mUriBuilder.encodedFragment(url.getEncodedFragment());
    }

    /**
     * クエリパラメータを追加します。
     * @param key   キー
     * @param value 値
     */
    public void addQueryParam(@NonNull final String key, @NonNull final String value) {
        mUriBuilder.appendQueryParameter(key, value);
    }

    /**
     * リクエストURLとしてのUriを返します。
     * @return Uri
     */
    @NonNull
    public Uri getUri() {
        return mUriBuilder.build();
    }

    /**
     * ビルダーを返します。サブクラスにとって必要な情報を取得するためにのみ使用してください。
     * @return ビルダー
     */
    @NonNull
    protected Uri.Builder getBuilder() {
        // This is the live builder, so changes made through it alter every later getUri result.
        return mUriBuilder;
    }
}
