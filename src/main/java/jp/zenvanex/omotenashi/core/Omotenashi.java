package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * <h1>ユーザーにおもてなしをするクラスです。</h1>
 * <p>
 * <h3>setUpメソッドについて</h3>
 * {@link android.app.Application#onCreate()} などの初期化処理で呼び出してください。
 * </p>
 * <p>
 * <h3>sendConversionメソッドについて</h3>
 * AppViewer IDを保存するメソッドです。
 * 統計などのAPIを呼び出すにはAppViewer IDがあることが前提です。
 *
 * @see Omotenashi#setUp(Context)
 * @see Omotenashi#sendConversion(String)
 */
public final class Omotenashi {
    private Omotenashi() {
    }

    /**
     * オートマと通信をするために設定します。
     * 初期化済みの場合は何もしません。
     *
     * @param appContext Application Context
     */
    public static synchronized void setUp(Context appContext) {
        // The version is logged before the initialization check, so every call logs it, including
        // repeated ones.
        OmoteLog.i("Omotenashi SDK version: %s", Omotenashi.getSdkVersion());
        // A second setUp is logged and ignored instead of throwing, so repeated calls are
        // harmless. Because the method is synchronized, two threads cannot both pass this check.
        if (Component.isInitialized()) {
            OmoteLog.e("Omotenashi SDK は既に初期化済みです。");
            return;
        }

        Component.setUp(appContext);
    }

    /**
     * オートマと通信をするために設定をリセットします。
     */
    public static synchronized void tearDown() {
        // Unlike setUp, calling tearDown without an earlier setUp throws IllegalStateException.
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        Component.tearDown();
    }

    /**
     * AppViewer IDを保存します。
     * 値をセットすれば、おもてなしの通信が始まります。
     *
     * @param appViewerId AppViewer ID
     */
    public static void sendConversion(String appViewerId) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        // リクエストを送信しないモードなら処理しない
        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // setAppViewerId throws InvalidParameterException for a null or empty ID, and that
        // exception reaches the caller.
        // AppViewer IDを保存する
        Component.getInstance().getPreference().setAppViewerId(appViewerId);
    }

    /**
     * セッションイベントを送信します。
     *
     * @param userId   user id
     * @param deviceId device id
     */
    public static void sendSession(final String userId, final String deviceId) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        SessionApiRequest.sendSession(userId, deviceId);
    }

    /**
     * LaunchFromNotificationイベントを送信します。
     *
     * @param messageId message id
     * @param message   message
     * @param isSandbox sandbox data
     * @param extra     parameters of event
     */
    public static void sendLaunchFromNotification(
            String messageId, String message, boolean isSandbox, JSONObject extra) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        PushNotificationApi.sendLaunchFromNotification(messageId, message, isSandbox, extra);
    }

    /**
     * ユーザIDとデバイストークンを送信します。
     * いずれかが空の場合は送信しません。
     *
     * @param token   トークン
     * @param country 国コード
     * @param isSandbox サンドボックスのデータならtrue
     * @param listener 送信結果の通知を受け取るリスナー
     */
    public static void sendUidAndToken(final String token, final String country, boolean isSandbox,
                                       final EventApiListener listener) {
        // Unlike the other senders, this one logs and returns instead of throwing when setUp has
        // not run.
        if (!Component.isInitialized()) {
            OmoteLog.e("setUp が呼ばれていません。sendUidAndToken 呼び出しを中止しました。");
            return;
        }

        // Both values must be non-empty, and TextUtils.isEmpty treats null as empty.
        if ((TextUtils.isEmpty(token) || TextUtils.isEmpty(country))) {
            OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
            return;
        }

        PushNotificationApi.sendUidAndToken(token, country, isSandbox, listener);
    }

    /**
     * プッシュ通知の有効/無効のフラグをサーバーに送信します。
     *
     * @param pushEnabled プッシュ通知が有効ならtrue
     * @param isSandbox サンドボックスのデータならtrue
     * @param listener 送信結果の通知を受け取るリスナー
     */
    public static void sendIsEnablePush(boolean pushEnabled, final boolean isSandbox, final EventApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        PushNotificationApi.sendIsEnablePush(pushEnabled, isSandbox, listener);
    }

    /**
     * KONECTフレームワークと通信するかどうかの設定を行います。
     * 初期値はtrueです。
     * falseを設定した場合、通信は停止します。
     *
     * @param isRequestEnabled 通信する場合はtrue、しない場合はfalse
     */
    public static void setRequestEnabled(boolean isRequestEnabled) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        Component.getInstance().getPreference().setRequestEnabled(isRequestEnabled);
    }

    /**
     * KONECTフレームワークと通信するかどうかの設定値を返します。
     *
     * @return 設定値
     */
    public static boolean isRequestEnabled() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        return Component.getInstance().getPreference().isRequestEnabled();
    }

    /**
     * このtrueの場合、デバッグ用のログが吐き出されます。<br>
     * 評価版や公開版では「false」にしてください。
     *
     * @param isEnabled デバッグログ出力ON/OFF
     */
    public static void setDebugLogEnabled(boolean isEnabled) {
        // This only touches logging, so it can be called before setUp.
        OmoteLog.setDebugLogEnabled(isEnabled);
    }

    /**
     * AppViewer IDを取得します。
     *
     * @return AppViewer ID
     */
    public static String getAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        return Component.getInstance().getPreference().getAppViewerId();
    }

    /**
     * SDKが管理する保存済みAppViewerIdをデバイスから削除します。
     */
    public static void deleteAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        Component.getInstance().getPreference().deleteAppViewerId();
    }

    /**
     * SDKが管理する保存済みUserIdをデバイスから削除します。
     */
    public static void deleteUserId() {
        // Passing null makes Preference remove the stored key rather than store an empty value.
        Component.getInstance().getPreference().setUserId(null);
    }

    /**
     * SDKが管理する保存済みDeviceIdをデバイスから削除します。
     */
    public static void deleteDeviceId() {
        // Passing null makes Preference remove the stored key rather than store an empty value.
        Component.getInstance().getPreference().setDeviceId(null);
    }

    /**
     * 現在のオートマのサーバーURLを取得します。
     *
     * @return URL
     */
    public static String getServerUrl() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        return Component.getInstance().getConfig().getServerUrlString();
    }

    public static String getSdkVersion() {
        // This string is logged by setUp and sent as the Sdk-version header on every request.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * SDKにて、ネットワーク通信の成功、もしくは失敗のレスポンスを通知するコールバックを設定します。<br>
     * @param callbackBlock 通知を受け取るためのクラス
     */
    public static void setCallbackBlock(CallbackBlock callbackBlock) {
        // Before setUp the callback is dropped without any error, so set it after setUp.
        if (Component.isInitialized()) {
            Component.getInstance().setCallbackBlock(callbackBlock);
        }
    }

    /**
     * sandboxデータとして送信するかどうかを返します。
     * @return sandboxの場合true
     */
    public static boolean isSandbox() {
        // The sandbox flag is a field on Preference, not a SharedPreferences value, so it is not
        // kept across process restarts.
        return Component.getInstance().getPreference().isSandbox();
    }

    /**
     * sandboxデータとして送信するかどうかを設定します。
     * 本番環境では falseを設定してください。
     * @param sandbox sandboxとして送信する場合true
     */
    public static void setSandbox(boolean sandbox) {
        // Only headers built after this call carry the new value.
        Component.getInstance().getPreference().setSandbox(sandbox);
    }


}
