/*
 * Public static entry point for the SDK. setUp creates the shared Component, and most other calls
 * first check Component.isInitialized, throw IllegalStateException when setUp has not run, then
 * delegate to a request class or helper. sendUidAndToken instead only logs and skips,
 * setCallbackBlock silently does nothing, and the debug, logging and version calls work without
 * setUp. setUp and tearDown are synchronized on the class so they cannot interleave with each
 * other; the other calls are not synchronized. Debug mode lives in the default config and also
 * switches OmoteLog output and a toast.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * [Omotenashi] 提供される全てのAPIのインターフェースとしての機能を担うクラス
 */
public final class Omotenashi {
    /**
     * Text of the long toast shown when debug mode is active.
     */
    private final static String DEBUG_MODE_TOAST_MESSAGE = "OmotenashiSDK は Debug Mode です。";

    private Omotenashi() {

    }

    /**
     * SDKの初期化処理を行う
     *
     * @param context Contextオブジェクト
     */
    @MainThread
    public static synchronized void setUp(@NonNull Context context) {
        // Printed only if debug logging was enabled before setUp, since OmoteLog starts with
        // logging off.
        OmoteLog.i("Omotenashi SDK version: %s", "4.6.0");
        // AdvertisingIdの収集を開始
        AdvertisingId.getInstance().fetchAdvertisingIdAsync(context);

        // The advertising-ID fetch above runs on every call, repeats included; only Component
        // creation is guarded, and a second setUp logs an error instead of throwing.
        if (Component.isInitialized()) {
            OmoteLog.e("Omotenashi SDK は既に初期化済みです。");
        } else {
            // Componentを生成
            Component.setUp(context);
            FingerprintUtil.initialize();
            // Must come after Component.setUp, because showDebugModeToast needs Component
            // initialized to get a context; it shows only if debug mode was already set.
            showDebugModeToast();
        }
    }

    /**
     * SDKを解放する
     */
    public static synchronized void tearDown() {
        // Unlike a repeated setUp, which only logs, tearDown before setUp throws.
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Component.tearDown();
    }

    /**
     * コンバージョン情報をサーバーに転送する
     *
     * @param appViewerId AppViewer ID
     */
    @MainThread
    public static void sendConversion(@NonNull String appViewerId) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        ConversionApiRequest.sendConversion(appViewerId);
    }

    /**
     * セッションを送信する
     */
    @MainThread
    public static void sendSession() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        SessionApiRequest.sendSession();
    }

    /**
     * イベント計測を行う
     *
     * @param eventId   イベントID
     * @param action    イベント操作
     * @param label     ラベル
     * @param orderId   注文ID
     * @param sku       SKU
     * @param itemName  商品名
     * @param price     価格
     * @param quantity  個数
     * @param currency  通貨単位
     * @param listener  結果通知リスナ
     */
    @MainThread
    public static void sendEvent(int eventId,
                                 @Nullable String action,
                                 @Nullable String label,
                                 @Nullable String orderId,
                                 @Nullable String sku,
                                 @Nullable String itemName,
                                 double price,
                                 int quantity,
                                 @Nullable String currency,
                                 @Nullable EventApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        EventApiRequest.sendEvent(
                eventId, action, label, orderId, sku, itemName, price, quantity, currency, listener);
    }

    /**
     * プッシュ通知からのアプリ起動であることを記録する
     *
     * @param messageId メッセージID
     * @param message   メッセージ
     * @param extra     追加情報
     */
    @MainThread
    public static void sendLaunchFromNotification(@NonNull String messageId,
                                                  @NonNull String message,
                                                  @Nullable JSONObject extra) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendLaunchFromNotification(messageId, message, extra);
    }

    /**
     * プッシュ通知の登録IDを送信する
     *
     * @param registrationId プッシュ通知登録時に取得したID
     * @param country        国
     * @param isPushSandbox  Push SandBox flag
     * @param listener       結果通知リスナ
     */
    @MainThread
    public static void sendUidAndToken(@NonNull String registrationId,
                                       @NonNull String country,
                                       boolean isPushSandbox,
                                       @Nullable EventApiListener listener) {
        // Logs and returns instead of throwing, so the listener is never called when setUp has not
        // run.
        if (!Component.isInitialized()) {
            OmoteLog.e("setUp が呼ばれていません。sendUidAndToken 呼び出しを中止しました。");
        } else {
            PushNotificationApi.sendUidAndToken(registrationId, country, isPushSandbox, listener);
        }
    }

    /**
     * ユーザーのプッシュ通知可否をサーバーに転送する
     *
     * @param isEnabled プッシュ通知の可否
     * @param isPushSandbox プッシュのサンドボックス判定フラグ
     * @param listener 結果通知リスナ
     */
    @MainThread
    public static void sendIsEnablePush(boolean isEnabled, boolean isPushSandbox, @Nullable EventApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        PushNotificationApi.sendIsEnablePush(isEnabled, isPushSandbox, listener);
    }

    /**
     * showAd
     *
     * @param type     広告種別
     * @param position 広告表示位置
     * @param showId   表示ID
     * @param listener 広告練り込みURL受け取りの結果通知リスナ
     */
    @MainThread
    public static void showAd(@NonNull String type,
                              @NonNull String position,
                              int showId,
                              @NonNull AdApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // The listener is required here, unlike the nullable listeners of the other send calls.
        AdLinkApiRequest.showAd(type, position, showId, listener);
    }

    /**
     * measurementAd
     *
     * @param context  Context
     * @param adId     広告ID
     * @param listener 結果通知リスナ
     */
    @MainThread
    public static void measurementAd(@NonNull Context context,
                                     int adId,
                                     @Nullable MeasurementAdApiListener listener) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // The context given here, not Component's, is the one used to start the redirect activity.
        MeasurementAdApiRequest.sendMeasurementAd(context, adId, listener);
    }

    /**
     * リクエスト送信を有効化するか否かを設定
     *
     * @param isEnabled 有効化フラグ
     */
    public static void setRequestEnabled(boolean isEnabled) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // The check means the flag cannot be changed before setUp.
        ApiRequestMode.setEnabled(isEnabled);
    }

    /**
     * リクエスト送信が有効化されているか否かを確認
     *
     * @return 有効か無効かフラグ
     */
    public static boolean isRequestEnabled() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return ApiRequestMode.isEnabled();
    }

    /**
     * density情報を取得
     *
     * @return density情報
     */
    public static float getDensity() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }

        // Needs setUp even though it only reads display values.
        return DisplayUtil.getDensity();
    }

    /**
     * 広告表示サイズを取得
     *
     * @param imageHeight 元の広告画像サイズにおける高さ
     * @return 算出された広告表示サイズの高さ
     */
    public static int getAdHeight(int imageHeight) {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        return DisplayUtil.getAdHeight(imageHeight);
    }


    /**
     * デバッグモードを設定
     *
     * @param isDebugMode デバッグモードフラグ
     */
    public static void setDebugMode(boolean isDebugMode) {
        // The config flag is set first because showDebugModeToast reads it through isDebugMode;
        // turning debug mode off also turns logging off, even if setDebugLogEnabled(true) was
        // called earlier.
        ConfigManager.getDefaultConfig().setDebugMode(isDebugMode);
        OmoteLog.setDebugLogEnabled(isDebugMode);
        // Shows nothing before setUp; setUp then shows it itself if debug mode is on.
        showDebugModeToast();
    }

    /**
     * デバッグモードが有効になっているかを取得
     */
    public static boolean isDebugMode() {
        // Reads the default config directly, so it works before setUp.
        return ConfigManager.getDefaultConfig().isDebugMode();
    }

    /**
     * デバッグログを出力するかを設定
     *
     * @param isEnabled デバッグログ出力フラグ
     */
    public static void setDebugLogEnabled(boolean isEnabled) {
        // Independent of debug mode: logs can be on while the release server URL stays in use.
        OmoteLog.setDebugLogEnabled(isEnabled);
    }

    /////////////////////////
    // Utility
    /////////////////////////

    /**
     * InstallIdを取得する
     *
     * @return InstallId インストール識別情報
     */
    @Nullable
    public static String getInstallId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Context context = Component.getInstance().getContext();
        // May return null, unlike the safeGetInstallId variant used when building headers and
        // URLs.
        return InstallIdPreferences.getInstallId(context);
    }

    /**
     * InstallIdを削除する
     */
    public static void deleteInstallId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        Context context = Component.getInstance().getContext();
        InstallIdPreferences.clear(context);
    }

    /**
     * AppviewerIdを取得する
     *
     * @return AppViewerId ユーザーに紐づく識別ID
     */
    @NonNull
    public static String getAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // Never null, but may be empty; the header code logs an error in that case.
        return AppViewerIdPreference.safeGet();
    }

    /**
     * AppviewerIdを削除する
     */
    public static void deleteAppViewerId() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        AppViewerIdPreference.delete();
    }

    /**
     * サーバーURLを取得する
     */
    @NonNull
    public static String getServerUrl() {
        if (!Component.isInitialized()) {
            throw new IllegalStateException("setUp が呼ばれていません。");
        }
        // Follows the current debug mode and config override, so it can change after setDebugMode.
        return OmoteServerUrl.getUriString();
    }

    /**
     * SdkVersionを取得する
     */
    @NonNull
    public static String getSdkVersion() {
        // A separate literal from the version in the setUp log, the request headers and the URL
        // query; all four must be kept equal.
        return "4.6.0";
    }

    /**
     * SdkEditionを取得する
     */
    @NonNull
    public static String getSdkEdition() {
        // Also repeated as a literal in the request headers and URL query.
        return "P";
    }


    /**
     * デリゲートの登録を行う
     *
     * @param listener デリゲートオブジェクト
     */
    public static void setCallbackBlock(@NonNull CallbackBlock listener) {
        // Before setUp the listener is dropped without error, so it must be registered afterwards.
        if (Component.isInitialized()) {
            Component.getInstance().setCallbackBlock(listener);
        }
    }

    /**
     * showDebugModeToast
     */
    private static void showDebugModeToast() {
        // Both checks are needed: the context comes from Component, and no toast is wanted outside
        // debug mode.
        if (Component.isInitialized() && isDebugMode()) {
            final Context context = Component.getInstance().getContext();
            // Posting to the main looper creates the toast on the UI thread even when setDebugMode
            // is called from another thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, DEBUG_MODE_TOAST_MESSAGE, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
