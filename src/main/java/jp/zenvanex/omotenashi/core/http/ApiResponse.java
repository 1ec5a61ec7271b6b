package jp.zenvanex.omotenashi.core.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIレスポンスのデータクラス。
 */
public class ApiResponse {

	/**
	 * 接続失敗時のHTTPステータスコード。実際のレスポンスは返されません。
	 */
	private static final int HTTP_STATUS_CODE_CONNECTION_ERROR = -1;

	/**
	 * ステータス
	 */
	public enum Status {
		/**
		 * リクエストが成功し、レスポンスボディから値を取り出せる状態です。
		 */
		SUCCESS,
		/**
		 * リクエストが成功し、APIサーバからエラーレスポンスが返された状態です。 レスポンスの本文からエラーメッセージを取り出すことができます。
		 */
		ERROR,
		/**
		 * リクエストに失敗した状態です。
		 */
		FATAL;
	}

	/**
	 * エラーステータスのレスポンスを作成するためのファクトリメソッド
	 *
	 * @param httpStatusCode HTTP レスポンスコード
	 * @param errorBody APIサーバから返されたエラーレスポンスの本文
	 * @return リクエスト終了の結果の判定状態
	 */
	public static ApiResponse createOnStatusError(int httpStatusCode, String errorBody) {
		// レスポンスのステータスエラー
		return new ApiResponse(httpStatusCode, null, errorBody, null);
	}

	/**
	 * 正常なレスポンスを作成するためのファクトリメソッド
	 *
	 * @param httpStatusCode HTTP レスポンスコード。200 とか 404 とか
	 * @param body APIサーバから返されたレスポンスボディ
	 * @return リクエスト終了の結果の判定状態
	 */
	public static ApiResponse createOnSuccess(int httpStatusCode, String body) {
		// 正常終了
		return new ApiResponse(httpStatusCode, body, null, null);
	}

	/**
	 * 接続エラーのときのレスポンスを作成するためのファクトリメソッド
	 *
	 * @param e 例外
	 * @return リクエスト終了の結果の判定状態
	 */
	public static ApiResponse createOnException(Exception e) {
		// 例外発生
		return new ApiResponse(HTTP_STATUS_CODE_CONNECTION_ERROR, null, null, e);
	}

	/**
	 * レスポンスコード
	 */
	private final int mResponseCode;

	/**
	 * ボディ
	 */
	private final String mBody;

	/**
	 * APIサーバから返されたエラーメッセージ
	 */
	private final String mError;

	/**
	 * 例外
	 */
	private final Exception mException;

	/**
	 * 引数を設定し初期化する。
	 */
	private ApiResponse(int responseCode, String body, String error, Exception exception) {
		mResponseCode = responseCode;
		mBody = body;
		mError = error;
		mException = exception;
	}

	/**
	 * リクエストがいずれのステータスにあるかを判定します。
	 *
	 * @return ステータス
	 */
	public Status getStatus() {
		// An exception outranks an error body, and anything else counts as SUCCESS. A status error
		// created with a null body therefore reads as SUCCESS with a null body. For example,
		// createOnStatusError(500, "x") is ERROR, and createOnException is FATAL with code -1.
		if (mException != null) {
			return Status.FATAL;
		}

		if (mError != null) {
			return Status.ERROR;
		}

		return Status.SUCCESS;
	}

	/**
	 * HTTP ステータスコードを取得します。
	 *
	 * @return HTTP ステータスコード
	 */
	public int getResponseCode() {
		// Returns -1 for FATAL responses, which never received an HTTP status.
		return mResponseCode;
	}

	/**
	 * レスポンスボディを取得します。
	 *
	 * @return レスポンスボディ
	 */
	public String getBody() {
		return mBody;
	}

	/**
	 * エラーレスポンスの内容を取得します。
	 *
	 * @return エラーレスポンスの内容
	 */
	public String getErrorBody() {
		return mError;
	}

	/**
	 * 例外を取得します。
	 *
	 * @return 例外
	 */
	public Exception getException() {
		return mException;
	}

	@Override
	public String toString() {
		// org.json removes a key when put is given null, so unset fields are left out of the dump
		// instead of showing as null.
		try {
			JSONObject responseJson = new JSONObject();

			// 結果の判定状態
			responseJson.put("Status", getStatus());
			// HTTP ステータスコード
			responseJson.put("ResponseCode", mResponseCode);
			// ボディ
			responseJson.put("Body", mBody);
			// エラーメッセージ
			responseJson.put("Error", mError);
			// 例外
			responseJson.put("Exception", mException);

			return responseJson.toString(4);
		} catch (JSONException e) {
			return "[Invalid Response]";
		}
	}
}
