/*
 * Holds one request's header, body, endpoint, raw response and HTTP code, and works out two values
 * once, in the constructor. The RequestType comes from the endpoint name, and for MeasurementEvent
 * from the body's EVENT_ID matched against PushNotificationApi's ids. The success flag comes from
 * the response's Status field. The getters only return what the constructor stored.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RequestResponseは、リクエストとそのレスポンスの内容を保持するクラスです。
 */
public class RequestResponse {
	@NonNull private final JSONObject _header;
	@NonNull private final JSONObject _body;
	@NonNull private final String _endpoint;
	@NonNull private final String _response;
	private final int _responseCode;
	/**
	 * These two fields are not final because they are set inside the try block; if a JSONException
	 * is thrown before they are assigned, they keep their defaults, null and false.
	 */
	private RequestType _requestType;
	private boolean _isSuccess;

	/** レスポンスのステータスキー */
	private static final String STATUS = "Status";
	/** ステータス成功時 */
	private static final String SUCCESS = "SUCCESS";

	/**
	 * リクエストの種類を表します。
	 *
	 */
	public enum RequestType {
		/** インストールリクエスト */
		INSTALL,

		/** セッションリクエスト */
		SESSION,

		/** イメージURL要求リクエスト */
		AD_IMAGE_URL,

		/** 広告イベント計測/クリックリクエスト */
		AD,

		/** PUSH通知からの起動 */
		LAUNCH_FROM_PUSH,

		/** PUSH通知用Token送信 */
		DEVICE_TOKEN_RECEIVED,

		/** PUSH通知するかの可不可 */
		IS_ENABLED_PUSH,

		/** イベントリクエスト */
		EVENT,

		/** 未定義のリクエスト */
		UNDEFINED
	}

	/**
	 * リクエストとレスポンスの関係（ヘッダー、ボディ、本文、戻り値、リクエストの種類）を保持するインスタンスを構築します。
	 *
	 * @param header       リクエストのヘッダ部JSONObject
	 * @param body         リクエストのボディ部JSONObject
	 * @param endpoint     設定されているエンドポイント
	 * @param response     サーバーから返却されたresponse value
	 * @param responseCode サーバーから返却されたレスポンスコード
	 */
	public RequestResponse(@NonNull JSONObject header, @NonNull JSONObject body, @NonNull String endpoint, @NonNull String response, int responseCode) {
		_header = header;
		_body = body;
		_endpoint = endpoint;
		_response = response;
		_responseCode = responseCode;

		try {
			switch (endpoint) {
				case "Install":
					_requestType = RequestType.INSTALL;
					break;
				case "Session":
					_requestType = RequestType.SESSION;
					break;
				case "Ad":
					_requestType = RequestType.AD_IMAGE_URL;
					break;
				case "MeasurementAd":
					_requestType = RequestType.AD;
					break;
				case "MeasurementEvent":
					// EVENT_ID is read as a string and then parsed; for example "10002" gives
					// DEVICE_TOKEN_RECEIVED and "42" gives EVENT. Only JSONException is caught
					// below, so a non-numeric id throws NumberFormatException out of the
					// constructor.
					int eventId = Integer.parseInt(body.getString("EVENT_ID"));
					switch (eventId) {
						case PushNotificationApi.PUSH_NOTIFICATION_EVENT_ID:
							_requestType = RequestType.LAUNCH_FROM_PUSH;
							break;
						case PushNotificationApi.SEND_UUID_DEVICE_TOKEN_EVENT_ID:
							_requestType = RequestType.DEVICE_TOKEN_RECEIVED;
							break;
						case PushNotificationApi.IS_ENABLED_PUSH_EVENT_ID:
							_requestType = RequestType.IS_ENABLED_PUSH;
							break;
						default:
							_requestType = RequestType.EVENT;
							break;
					}
					break;
				// Endpoint matching is exact and case-sensitive, so any other name, such as
				// "install", becomes UNDEFINED.
				default:
					_requestType = RequestType.UNDEFINED;
			}

			// The type is already set by this point, so a bad response still keeps it. Success
			// requires the response to parse as a JSON object whose Status is exactly "SUCCESS":
			// {"Status":"SUCCESS"} gives true, while a missing Status or a non-JSON response
			// leaves false.
			_isSuccess = new JSONObject(response)
					.getString(STATUS)
					.equals(SUCCESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * リクエストのヘッダ部JSONObjectを取得します。
	 *
	 * @return リクエストのヘッダ部JSONObject
	 */
	@NonNull
	public JSONObject getHeader() {
		return _header;
	}

	/**
	 * リクエストのボディ部JSONObjectを取得します。
	 *
	 * @return リクエストのボディ部JSONObject
	 */
	@NonNull
	public JSONObject getBody() {
		return _body;
	}

	/**
	 * 設定されているエンドポイントを取得します。
	 *
	 * @return エンドポイント
	 */
	@NonNull
	public String getEndpoint() {
		return _endpoint;
	}

	/**
	 * サーバーから返却されたレスポンスの内容を取得します。
	 *
	 * @return サーバーから返却されたレスポンス文字列
	 */
	@NonNull
	public String getResponse() {
		return _response;
	}

	/**
	 * サーバーから返却されたレスポンスコードを取得します。
	 *
	 * @return サーバーから返却されたレスポンスコード。
	 */
	public int getResponseCode() {return _responseCode;}

	/**
	 * このリクエストのタイプを取得します。
	 *
	 * @return リクエストのタイプ
	 */
	@NonNull
	public RequestType getRequestType() {
		return _requestType;
	}

	/**
	 * リクエストの送信結果を取得します。サーバから SUCCESS ステータスが返ってきた場合は true, そうでない場合は false を返します。
	 *
	 * @return リクエストの送信結果（成功した場合は true, 失敗した場合は false）
	 */
	@NonNull
	public boolean getIsSuceess() {
		return _isSuccess;
	}
}
