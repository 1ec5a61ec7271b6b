/*
 * Builds and sends a POST to the Session endpoint carrying device, app-viewer and advertising
 * details. sendSession is the entry point: it returns early while the API request mode is
 * disabled, and otherwise pairs a new request with a wait task and hands both to doSend without
 * blocking. The task's send path in ApiTask then reads getUrl, getHeader and getBody from this
 * request on a worker thread.
 */
package jp.zenvanex.omotenashi;

import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ApiTask;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * Session エンドポイントへのリクエストを管理するクラスです。
 */
class SessionApiRequest extends AbstractApiRequest {
    /** API エンドポイント */
    static final String ENDPOINT = "Session";

    /** コンストラクタ */
    private SessionApiRequest() {}

    /**
     * Session エンドポイントへリクエストを送信します。このメソッドはメインスレッドから実行してください。
     */
    @MainThread
    public static void sendSession() {
        // 現在リクエストを送信できない場合はとばす
        if (!ApiRequestMode.isEnabled()) {
            // When the mode is off, no task is created, so nothing is sent and no response
            // callback runs.
            OmoteLog.i("API \u901a\u4fe1\u30e2\u30fc\u30c9\u304c\u505c\u6b62\u3055\u308c\u3066\u3044\u308b\u305f\u3081\u3001\u8d77\u52d5\u8a08\u6e2c\u3092\u884c\u3044\u307e\u305b\u3093\u3002");
            return;
        }

        // リクエストを送信
        SessionApiRequest request = new SessionApiRequest();
        // ReadTimeout.NORMAL gives this send a read timeout of 1000 ms when ApiTask opens the
        // connection.
        ApiTask task = new OmotenashiApiWaitTask(
                request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                true,
                ReadTimeout.NORMAL
        );
        // Passing false takes the non-blocking branch of doSend, so this main-thread call returns
        // at once and the result is handled later in the task's onPostExecute.
        request.doSend(task, false);
    }

    /**
     * {@inheritDoc}
     *
     * Session エンドポイントへの URL を生成します
     */
    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    /** {@inheritDoc} アプリや端末に関する情報を含むBodyを生成して返します。 */
    @NonNull
    @Override
    public ApiRequestBody getBody() {
        // リクエストパラメータの設定
        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        // 端末情報を取得する
        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        // アプリ内でのユーザーの識別に使用するID
        builder.addParam("APP_VIEWER_ID", AppViewerIdPreference.safeGet());
        // The builder keeps its parameters in a HashMap, so they are not encoded in the order
        // added here, and a repeated key would replace the earlier value.
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        // The flag is sent as the string "1" or "0".
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        return builder.build();
    }

    /** {@inheritDoc} Headerを生成して返します。 */
    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    /**
     * Lets tests obtain an instance despite the private constructor without sending anything.
     */
    @NonNull
    public static SessionApiRequest getInstanceForTest() {
        return new SessionApiRequest();
    }
}
