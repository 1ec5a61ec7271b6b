package jp.zenvanex.omotenashi.core.http;

/**
 * API リクエストの結果を受け取るリスナー。
 */
public interface ApiTaskResponseListener {

	/**
	 * @param response サーバーが成功を返した時のレスポンス
	 */
	void onRequestSuccess(String response);

	/**
	 * @param response サーバーがエラーを返した時のレスポンス
	 */
	void onRequestError(String response);

	/**
	 * @param e 通信できなかった時の例外
	 */
	void onRequestFatal(Exception e);
}
