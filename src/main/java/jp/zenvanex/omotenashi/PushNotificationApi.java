/*
 * Sends three push-notification events through EventApiRequest: launch from a notification, the
 * registration token with its country code, and whether push is on or off. The event id constants
 * are package-visible because RequestResponse maps them back to request types when it sees a
 * MeasurementEvent, so changing a value here also changes that classification.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * プッシュ通知計測APIのクライアントです。
 * <p>
 * プッシュ通知計測に使用するイベントを定義します。
 *
 */
class PushNotificationApi {
	/** プッシュ通知起動イベントID */
	static final int PUSH_NOTIFICATION_EVENT_ID = 10001;
	/** プッシュ通知用ID (登録ID)送信イベントID */
	static final int SEND_UUID_DEVICE_TOKEN_EVENT_ID = 10002;
	/** プッシュ通知の可不可送信イベントID */
	static final int IS_ENABLED_PUSH_EVENT_ID = 10003;

	/**
	 * Action names sent with each event id; the device id and the ON/OFF strings are fixed values
	 * that sendIsEnablePush passes as event arguments.
	 */
	private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";
	private static final String SEND_UUID_DEVICE_TOKEN_EVENT_ACTION = "PushDeviceTokenReceived";
	private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
	private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";
	private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";
	private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";

	/**
	 * プッシュ通知からの起動イベントを送信します。
	 * アプリがプッシュ通知によって起動された場合に使用します。
	 *
	 * @param messageId 通知ID
	 * @param message   メッセージ本文
	 * @param extra     追加情報
	 */
	@MainThread
	public static void sendLaunchFromNotification(@NonNull String messageId, @NonNull String message, @Nullable JSONObject extra) {
		OmoteLog.i("プッシュ通知からの起動計測をおこないます。");
		OmoteLog.i("メッセージ id = %s, message = %s, extra = %s", messageId, message, extra);

		// Uses sendEvent rather than sendSystemEvent and passes no listener and no sandbox flag; a
		// null extra is sent as an empty string, otherwise as its JSON text.
		EventApiRequest.sendEvent(
				PUSH_NOTIFICATION_EVENT_ID,
				PUSH_NOTIFICATION_ACTION,
				messageId,
				"",
				extra == null ? "" : extra.toString(),
				message,
				0,
				0,
				null,
				null);
	}

	/**
	 * プッシュ通知制御に必要な登録IDと国コードを送信します。
	 * 国コードが空の場合は送信しません。
	 *
	 * @param registrationId 登録ID。
	 * @param country        端末のISO国コード文字列
	 * @param isPushSandbox  sandboxサーバを使用する場合 {@code true}, そうでない場合 {@code false}。
	 * @param listener       リクエスト完了時のリスナー
	 */
	@MainThread
	public static void sendUidAndToken(@Nullable String registrationId, @NonNull String country, boolean isPushSandbox, @Nullable EventApiListener listener) {
		// A null registration id is only logged; it is still passed on when the country is
		// non-empty.
		if (registrationId == null) {
			OmoteLog.i("登録IDがnullです！");
		}
		// With an empty country nothing is sent, and this method never calls the listener.
		if (country.isEmpty()) {
			OmoteLog.w("Country code should not be empty. (Registration Token is not sent.)");
		} else {
			OmoteLog.i("プッシュ通知用IDを送信します");
			OmoteLog.i("登録ID = %s", registrationId);
			EventApiRequest.sendSystemEvent(
					SEND_UUID_DEVICE_TOKEN_EVENT_ID,
					SEND_UUID_DEVICE_TOKEN_EVENT_ACTION,
					"",
					country, "", registrationId,
					0,
					0,
					null,
					isPushSandbox,
					listener);
		}
	}

	/**
	 * プッシュ通知の可不可を送信します。
	 *
	 * @param isEnable      プッシュ通知が有効な場合 {@code true}, そうでない場合 {@code false}。
	 * @param isPushSandbox sandboxサーバを使用する場合 {@code true}, そうでない場合 {@code false}。
	 * @param listener      リクエスト完了時のリスナー
	 */
	@MainThread
	public static void sendIsEnablePush(boolean isEnable, boolean isPushSandbox, @Nullable EventApiListener listener) {
		String onOff = (isEnable) ? (IS_ENABLED_PUSH_EVENT_ON) : (IS_ENABLED_PUSH_EVENT_OFF);

		OmoteLog.i("プッシュ通知の可不可を送信します");
		OmoteLog.i("設定 = %s", onOff);

		// The device id "1" and the on/off string take the fifth and sixth string positions, the
		// same positions where sendUidAndToken puts an empty string and the registration id.
		EventApiRequest.sendSystemEvent(
				IS_ENABLED_PUSH_EVENT_ID,
				IS_ENABLED_PUSH_EVENT_ACTION,
				"",
				"",
				IS_ENABLED_PUSH_EVENT_DEVICE_ID, onOff,
				0,
				0,
				null,
				isPushSandbox,
				listener);
	}

}
