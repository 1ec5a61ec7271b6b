package jp.zenvanex.omotenashi.core.http;

import java.util.Map;

/**
 * リクエストヘッダーを保持するインターフェイス。
 */
public interface ApiRequestHeader {

	/**
	 * @return リトライ回数
	 */
	int getRetryCount();

	/**
	 * @return イベント発生日時
	 */
	String getEventDate();

	/**
	 * @return ヘッダーの名前と値
	 */
	Map<String, String> getParams();
}
