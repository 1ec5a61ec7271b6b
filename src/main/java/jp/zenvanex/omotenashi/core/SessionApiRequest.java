/*
 * Sends the session request to the server. sendSession first checks whether requests are enabled.
 * The private constructor then stores the user and device IDs on the Component singleton, and
 * doSend sends the request. The URL joins the configured server address with the "session"
 * endpoint, and the body carries the common parameters plus the sandbox flag and notification
 * status. Each getter builds a fresh object on every call.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.core.http.ApiRequestBody;
import jp.zenvanex.omotenashi.core.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.core.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.core.http.ReadTimeout;

/**
 * Class for handling session API request
 *
 */
class SessionApiRequest extends AbstractApiRequest {
    /**
     * RequestResponse also matches this value to mark replies as SESSION.
     */
    static final String ENDPOINT = "session";

    /**
     * Construction replaces the stored user and device IDs, so building an instance changes shared
     * state even if it is never sent.
     */
    private SessionApiRequest(String userId, String deviceId) {
        Component.getInstance().setUserId(userId);
        Component.getInstance().setDeviceId(deviceId);
    }

    /**
     * Set user id and device id, then send the session request.
     *
     * @param userId   string user id to record
     * @param deviceId string device id to record
     */
    public static void sendSession(String userId, String deviceId) {
        // Checked before construction, so when requests are disabled the stored IDs are left
        // unchanged.
        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、起動計測を行いません。");
            return;
        }
        final SessionApiRequest apiRequest = new SessionApiRequest(userId, deviceId);

        apiRequest.doSend(
                new OmotenashiApiWaitTask(
                        apiRequest,
                        EnumSet.of(
                                OmotenashiApiWaitTask.WaitTarget.NONE
                        ),
                        true,
                        ReadTimeout.NORMAL
                ), false
            );

    }


    @Override
    public ApiRequestUrl getUrl() {
        return new ApiRequestUrl(Uri.parse(Component.getInstance().getConfig().getServerV2UrlString()), ENDPOINT);
    }

    @Override
    public ApiRequestBody getBody() {
        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();

        // The sandbox key is added only in sandbox mode; otherwise it is absent rather than sent
        // as "0".
        if (Omotenashi.isSandbox()) {
            builder.addParam(ApiUtil.REQUEST_KEY_IS_SANDBOX, "1");
        }
        // 通知許可状態（取得できない場合は -2）
        builder.addParam(ApiUtil.PARAM_NOTIFICATION_STATUS, String.valueOf(ApiUtil.getNotificationsStatusInt()), ApiUtil.PARAM_NOTIFICATION_DEFAULT);
        return builder.build();
    }

    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader(true);
    }

    /**
     * Goes through the same constructor, so it also overwrites the IDs on Component, but sends
     * nothing.
     */
    public static SessionApiRequest getInstanceForTest(String userId, String deviceId) {
        return new SessionApiRequest(userId, deviceId);
    }
}
