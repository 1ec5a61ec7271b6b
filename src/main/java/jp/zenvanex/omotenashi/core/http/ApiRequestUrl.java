package jp.zenvanex.omotenashi.core.http;

import android.net.Uri;

/**
 * リクエストURLクラス。
 */
public class ApiRequestUrl {

	/**
	 * URIビルダー
	 */
	private final Uri.Builder mUriBuilder;

	/**
	 * コンストラクタ
	 *
	 * @param base ベースとなるURL
	 * @param path パス
	 */
	public ApiRequestUrl(Uri base, String path) {
		// Copies only the scheme, encoded authority and path; the query and fragment of base are
		// dropped. appendPath encodes path as one segment, so a "/" inside it becomes %2F.
		mUriBuilder = new Uri.Builder();

		// ベースURLのパラメータをセット
		mUriBuilder.scheme(base.getScheme());
		// Encoded setters copy the values as they are, without escaping them a second time.
		mUriBuilder.encodedAuthority(base.getEncodedAuthority());
		mUriBuilder.encodedPath(base.getEncodedPath());

		// 渡されたパスを追加
		mUriBuilder.appendPath(path);
	}

	/**
	 * コンストラクタ
	 *
	 * @param base ベースとなるURL
	 */
	public ApiRequestUrl(Uri base) {
		mUriBuilder = new Uri.Builder();

		// ベースURLのパラメータをセット
		mUriBuilder.scheme(base.getScheme());
		mUriBuilder.encodedAuthority(base.getEncodedAuthority());
		mUriBuilder.encodedPath(base.getEncodedPath());
		mUriBuilder.encodedQuery(base.getEncodedQuery());
		mUriBuilder.encodedFragment(base.getEncodedFragment());
	}

	/**
	 * URLにクエリパラメータを付け加えます。
	 *
	 * @param key クエリのキー
	 * @param value クエリの値
	 */
	public void addQueryParam(String key, String value) {
		mUriBuilder.appendQueryParameter(key, value);
	}

	/**
	 * URIを返します。
	 *
	 * @return URI
	 */
	public Uri getUri() {
		// Builds a new Uri on each call, so query params added later appear in later results.
		return mUriBuilder.build();
	}

	/**
	 * クラス外からもBuilderを利用できるように提供。
	 *
	 * @return URIビルダー
	 */
	protected Uri.Builder getBuilder() {
		return mUriBuilder;
	}
}
