/*
 * Sends push-notification events through EventApiRequest: launches from a notification, the device
 * token with its country code, and the device's ON/OFF notification setting. Each method logs what
 * it is about to send and then makes one call. The launch event goes through sendEvent, and the
 * other two go through sendSystemEvent with the listener passed on unchanged. The three event ID
 * constants are also read by RequestResponse to classify server replies, so changing one changes
 * how its responses are typed.
 */
package jp.zenvanex.omotenashi.core;

import org.json.JSONObject;

/**
 * プッシュ通知関連のAPIを提供。
 * ・通知からの起動計測
 * ・デバイスID+トークン計測
 * ・通知可否状態の送信
 *
 */
class PushNotificationApi {
    /**
     * RequestResponse reads this event ID back to mark a reply as LAUNCH_FROM_PUSH.
     */
    static final int PUSH_NOTIFICATION_EVENT_ID = 10001;
    private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";

    static final int SEND_UUID_DEVICE_TOKEN_EVENT_ID = 10002;
    private static final String SEND_UUID_DEVICE_TOKEN_EVENT_ACTION = "PushDeviceTokenReceived";

    static final int IS_ENABLED_PUSH_EVENT_ID = 10003;
    private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
    private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";
    private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";
    private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";

    /**
     * プッシュ通知からの起動計測を送信
     *
     * @param campaignId キャンペーンID
     * @param message    メッセージ
     * @param extra      プッシュ通知からの起動時点で登録されている追加パラメータ
     */
    public static void sendLaunchFromNotification(String campaignId, String message, boolean isSandbox, JSONObject extra) {
        OmoteLog.i("プッシュ通知からの起動計測をおこないます。");
        OmoteLog.i("メッセージ id = %s, message = %s, extra = %s", campaignId, message, extra);

        // A null extra is sent as an empty string rather than the text "null"; otherwise its JSON
        // text is sent.
        EventApiRequest.sendEvent(
                PUSH_NOTIFICATION_EVENT_ID, PUSH_NOTIFICATION_ACTION, campaignId, "", (extra == null) ? "" : extra.toString(), message, 0,0, null, isSandbox, null
        );
    }

    /**
     * Push通知用deviceTokenの送信
     *
     * @param deviceToken 登録ID
     * @param countryCode 国コード（ISO3166-1規格で定義されている2文字の国コード）
     */
    public static void sendUidAndToken(String deviceToken, String countryCode, boolean isSandbox, EventApiListener listener) {
        // A null token is only logged; it does not stop the send below.
        if (deviceToken == null) {
            OmoteLog.i("登録IDがnullです！");
        }

        // An empty country code ends the call before anything is sent, so the listener is never
        // handed on and gets no callback from this method.
        if (countryCode.isEmpty()) {
            OmoteLog.w("Country code should not be empty. (Registration Token is not sent.)");
            return;
        }

        //Push用IDを送信
        OmoteLog.i("プッシュ通知用IDを送信します");
        OmoteLog.i("登録ID = %s", deviceToken);

        EventApiRequest.sendSystemEvent(SEND_UUID_DEVICE_TOKEN_EVENT_ID, SEND_UUID_DEVICE_TOKEN_EVENT_ACTION, "", countryCode, "", deviceToken, 0,0, null, isSandbox, listener);
    }

    /**
     * プッシュ通知の可否をサーバーに送信する。
     *
     * @param isEnable 通知を受け付ける可否(デバイス側設定)
     */
    public static void sendIsEnablePush(boolean isEnable, boolean isSandbox, EventApiListener listener) {
        String onOff;
        // Maps true to "ON" and false to "OFF"; the fixed device ID "1" goes with every such
        // event.
        if (isEnable) {
            onOff = IS_ENABLED_PUSH_EVENT_ON;
        } else {
            onOff = IS_ENABLED_PUSH_EVENT_OFF;
        }
        OmoteLog.i("プッシュ通知の可不可を送信します");
        OmoteLog.i("設定 = %s", onOff);

        EventApiRequest.sendSystemEvent(
                IS_ENABLED_PUSH_EVENT_ID, IS_ENABLED_PUSH_EVENT_ACTION, "", "", IS_ENABLED_PUSH_EVENT_DEVICE_ID, onOff, 0,0,  null, isSandbox, listener
        );
    }
}
