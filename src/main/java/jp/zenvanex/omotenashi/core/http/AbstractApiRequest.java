/*
 * Describes one API call by its URL, header and body, which subclasses supply, and sends it by
 * handing itself to an ApiExecutor. Its listener methods do nothing on success or error and log a
 * fatal failure. toString renders the URL, header and body as indented JSON for request logging.
 */
package jp.zenvanex.omotenashi.core.http;

import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リクエスト情報を保持し、送信するクラス。
 */
public abstract class AbstractApiRequest implements ApiTaskResponseListener {

	public abstract ApiRequestUrl getUrl();

	public abstract ApiRequestHeader getHeader();

	/**
	 * リクエストボディを取得します。
	 *
	 * @return リクエストボディ
	 */
	public abstract ApiRequestBody getBody();
	
	/**
	 * With sync true the executor blocks this thread until the reply has been passed to its
	 * listener.
	 */
	public void doSend(ApiExecutor executor, boolean sync) {
		executor.execute(sync, this);
	}

	public void onRequestSuccess(String responsebody) {
	}

	public void onRequestError(String responsebody) {
	}

	public void onRequestFatal(Exception exception) {
		String message = exception.getMessage();
		// getMessage can be null, so the exception's toString, which includes the class name, is
		// logged instead.
		OmoteLog.e(message != null ? message : exception.toString());
	}


	/**
	 * このクラスを文字列化する。リクエスト時のデバッグ用に利用されます。
	 *
	 * @return 文字列化されたこのクラス
	 */
	@Override
	public String toString() {
		try {
			// ヘッダ部の作成
			JSONObject headerJson = new JSONObject();
			for (Map.Entry<String, String> entry : getHeader().getParams().entrySet()) {
				headerJson.put(entry.getKey(), entry.getValue());
			}

			// リクエスト部の作成
			JSONObject requestJson = new JSONObject();
			requestJson.put("URL", getUrl().getUri().toString());
			requestJson.put("Header", headerJson);
			requestJson.put("Body", getBody().getJSONObject());

			// JSON文字列に変換し、返却値に。
			return requestJson.toString(4);
		} catch (JSONException e) {
			return "[Invalid API Request]";
		}
	}
}
