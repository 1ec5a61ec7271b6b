package jp.zenvanex.omotenashi.core.http;

import org.json.JSONObject;

/**
 * リクエストボディを保持するインターフェイス。 デバッグ用に、JSONObject としても保持する。
 */
public interface ApiRequestBody {

	/**
	 * 文字列化したこのクラスの内容を返します。
	 *
	 * @return 文字列化したこのクラスの内容
	 */
	String getEncodedString();

	/**
	 * バイト配列化したこのクラスの内容を返します。
	 *
	 * @return バイト配列化したこのクラスの内容
	 */
	byte[] getBytes();

	/**
	 * JSON文字列から生成されたデバッグ用の {@link JSONObject}を返します。
	 *
	 * @return デバッグ用の {@link JSONObject}
	 */
	JSONObject getJSONObject();
}
