/*
 * Sends measurement events to the MeasurementEvent endpoint and reports the outcome to an optional
 * listener. Both static entry points return early when the API mode is off, then build a request
 * and send it through a wait task whose target is CONVERSION. sendEvent never sets the sandbox
 * flag and uses the normal read timeout, while sendSystemEvent passes its sandbox flag through and
 * uses the long timeout. The URL and body are built once in the constructor, so values such as the
 * advertising ID are read when the event is created, not when it is sent.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

class EventApiRequest extends AbstractApiRequest {
    static final String ENDPOINT = "MeasurementEvent";

    private static final String EVENT_PARAM_EVENT_ID = "EVENT_ID";
    private static final String EVENT_PARAM_ACTION = "ACTION";
    private static final String EVENT_PARAM_LABEL = "LABEL";
    private static final String EVENT_PARAM_ORDER_ID = "ORDER_ID";
    private static final String EVENT_PARAM_SKU = "SKU";
    private static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
    private static final String EVENT_PARAM_PRICE = "PRICE";
    private static final String EVENT_PARAM_QUANTITY = "QUANTITY";
    private static final String EVENT_PARAM_CURRENCY = "CURRENCY";
    private static final String EVENT_PARAM_IS_SANDBOX = "IS_SANDBOX";

    /**
     * Built once with EVENT_ID as a query parameter; getUrl returns this same instance on every
     * call.
     */
    @NonNull
    private final ApiRequestUrl mRequestUri;

    /**
     * Fixed at construction; getBody returns this instance unchanged.
     */
    @NonNull
    private final UrlEncodedApiRequestBody mRequestBody;

    /**
     * May be null, as in getInstanceForTest; each callback checks before use.
     */
    @Nullable
    private final EventApiListener mListener;

    @MainThread
    public static void sendEvent(
            int eventId,
            @Nullable String action,
            @Nullable String label,
            @Nullable String orderId,
            @Nullable String sku,
            @Nullable String itemName,
            double price,
            int quantity,
            @Nullable String currency,
            @Nullable EventApiListener listener
    ) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }

        EventApiRequest request = new EventApiRequest(
                eventId, action, label, orderId, sku, itemName, price, quantity, currency, false, listener
        );

        OmotenashiApiWaitTask waitTask = new OmotenashiApiWaitTask(
                request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                true,
                ReadTimeout.NORMAL);

        request.doSend(waitTask, false);
    }

    @MainThread
    public static void sendSystemEvent(
            int eventId,
            @Nullable String action,
            @Nullable String label,
            @Nullable String orderId,
            @Nullable String sku,
            @Nullable String itemName,
            double price,
            int quantity,
            @Nullable String currency,
            boolean isPushSandbox,
            @Nullable EventApiListener listener
    ) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }

        EventApiRequest request = new EventApiRequest(
                eventId, action, label, orderId, sku, itemName, price, quantity, currency, isPushSandbox, listener
        );

        OmotenashiApiWaitTask waitTask = new OmotenashiApiWaitTask(
                request,
                EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                true,
                ReadTimeout.LONG);

        request.doSend(waitTask, false);
    }

    private EventApiRequest(
            int eventId,
            @Nullable String action,
            @Nullable String label,
            @Nullable String orderId,
            @Nullable String sku,
            @Nullable String itemName,
            double price,
            int quantity,
            @Nullable String currency,
            boolean isPushSandbox,
            @Nullable EventApiListener listener
    ) {
        mRequestUri = new OmotenashiApiRequestUrl(ENDPOINT);
        // The event ID appears twice, in the query string here and as a body field below; eventId
        // 5 gives "5" in both.
        mRequestUri.addQueryParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId));

        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();

        // Nullable text fields go through the three-argument addParam with "" as the extra
        // argument, and currency uses "JPY".
        builder.addParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId), "");
        builder.addParam(EVENT_PARAM_ACTION, action, "");
        builder.addParam(EVENT_PARAM_LABEL, label, "");
        builder.addParam(EVENT_PARAM_ORDER_ID, orderId, "");
        builder.addParam(EVENT_PARAM_SKU, sku, "");
        builder.addParam(EVENT_PARAM_ITEM_NAME, itemName, "");
        // Numbers are converted with String.valueOf, so price 1200.0 is sent as "1200.0" and
        // quantity 3 as "3".
        builder.addParam(EVENT_PARAM_PRICE, String.valueOf(price));
        builder.addParam(EVENT_PARAM_QUANTITY, String.valueOf(quantity));
        builder.addParam(EVENT_PARAM_CURRENCY, currency, "JPY");
        // IS_SANDBOX is added only for sandbox system events; otherwise the field is absent rather
        // than "0".
        if (isPushSandbox) {
            builder.addParam(EVENT_PARAM_IS_SANDBOX, "1", "1");
        }
        // Advertising fields match those of the install request, with tracking sent as "1" or "0".
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        mRequestBody = builder.build();
        mListener = listener;
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return mRequestUri;
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        return mRequestBody;
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@NonNull String responseBody) {
        // The parent handler runs first, then the listener gets true; only this path reports
        // success.
        super.onRequestSuccess(responseBody);
        if (mListener != null) {
            mListener.onRequestResult(true);
        }
    }

    @Override
    public void onRequestError(@NonNull String errorResponse) {
        // Server errors and fatal exceptions both report false, so the listener cannot tell them
        // apart.
        super.onRequestError(errorResponse);
        if (mListener != null) {
            mListener.onRequestResult(false);
        }
    }

    @Override
    public void onRequestFatal(@NonNull Exception error) {
        super.onRequestFatal(error);
        if (mListener != null) {
            mListener.onRequestResult(false);
        }
    }

    /**
     * for test only
     */
    @NonNull
    public static EventApiRequest getInstanceForTest(
            int eventId,
            @Nullable String action,
            @Nullable String label,
            @Nullable String orderId,
            @Nullable String sku,
            @Nullable String itemName,
            double price,
            int quantity,
            @Nullable String currency,
            boolean isPushSandbox
    ) {
        // Builds a request with no listener and no wait task, so it can be inspected without being
        // sent.
        return new EventApiRequest(
                eventId, action, label, orderId, sku, itemName, price, quantity, currency, isPushSandbox, null
        );
    }
}
