/*
 * Builds and dispatches a single measurement-event request. Each static send method checks that
 * API communication is enabled in Preference, then constructs an instance holding the URL, the
 * URL-encoded body and an optional listener. It wraps that instance in an OmotenashiApiWaitTask
 * and calls doSend. getUrl, getBody and getHeader expose the built parts to the AbstractApiRequest
 * machinery, and each result hook runs the superclass behaviour before reporting true or false to
 * the listener. Both send paths need Component.setUp to have run, since Config and Preference come
 * from Component.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.core.http.ApiRequestBody;
import jp.zenvanex.omotenashi.core.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.core.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.core.http.ReadTimeout;

/** 1回分のイベントAPIリクエストを構築するクラスです。 */
class EventApiRequest extends AbstractApiRequest {
    static final String ENDPOINT =
            "MeasurementEvent";

    private static final String EVENT_PARAM_EVENT_ID  = ApiUtil.REQUEST_KEY_EVENT_ID;
    private static final String EVENT_PARAM_ACTION    = "ACTION";
    private static final String EVENT_PARAM_LABEL     = "LABEL";
    private static final String EVENT_PARAM_ORDER_ID  = "ORDER_ID";
    private static final String EVENT_PARAM_SKU       = "SKU";
    private static final String EVENT_PARAM_ITEM_NAME = "ITEM_NAME";
    private static final String EVENT_PARAM_PRICE     = "PRICE";
    private static final String EVENT_PARAM_QUANTITY  = "QUANTITY";
    private static final String EVENT_PARAM_CURRENCY  = "CURRENCY";
    private static final String EVENT_PARAM_IS_SANDBOX  = ApiUtil.REQUEST_KEY_IS_SANDBOX;

    private final ApiRequestUrl mRequestUri;
    private final UrlEncodedApiRequestBody mRequestBody;

    @Nullable private final EventApiListener mListener;

    /**
     * イベント計測 API を送信します。
     *
     * @param eventId イベントID
     * @param action アクション名
     * @param label 対象名
     * @param orderId 注文ID
     * @param itemName 商品名
     * @param price 商品の値段
     * @param currency 商品の通貨
     */
    public static void sendEvent(final int eventId,
                          @Nullable final String action,
                          @Nullable final String label,
                          @Nullable final String orderId,
                          @Nullable final String sku,
                          @Nullable final String itemName,
                          final double price,
                          final int quantity,
                          @Nullable final String currency,
                          final boolean isSandbox,
                          @Nullable final EventApiListener listener) {
        // When sending is disabled this returns without building a request or calling the
        // listener, so a caller waiting for onRequestResult gets no answer.
        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }
        final EventApiRequest request = new EventApiRequest(eventId,
                                                            action,
                                                            label,
                                                            orderId,
                                                            sku,
                                                            itemName,
                                                            price,
                                                            quantity,
                                                            currency,
                                                            isSandbox,
                                                            listener);

        // Waits on the CONVERSION target with the normal read timeout; sendSystemEvent differs
        // only in using ReadTimeout.LONG.
        final OmotenashiApiWaitTask task =
                new OmotenashiApiWaitTask(
                        request,
                        EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                        true,
                        ReadTimeout.NORMAL);

        request.doSend(task, false);
    }

    /**
     * システムイベントの計測 API を長めの読み込みタイムアウトで送信します。
     *
     * @param eventId イベントID
     * @param action アクション名
     * @param label 対象名
     * @param orderId 注文ID
     * @param itemName 商品名
     * @param price 商品の値段
     * @param currency 商品の通貨
     * @param isSandbox サンドボックス計測フラグ
     */
    public static void sendSystemEvent(final int eventId,
                                @Nullable final String action,
                                @Nullable final String label,
                                @Nullable final String orderId,
                                @Nullable final String sku,
                                @Nullable final String itemName,
                                final double price,
                                final int quantity,
                                @Nullable final String currency,
                                final boolean isSandbox,
                                @Nullable final EventApiListener listener) {
        // Same gate as sendEvent: a disabled state drops the system event without notifying the
        // listener.
        if (!Component.getInstance().getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、イベント計測を行いません。");
            return;
        }

        final EventApiRequest request = new EventApiRequest(eventId,
                                                            action,
                                                            label,
                                                            orderId,
                                                            sku,
                                                            itemName,
                                                            price,
                                                            quantity,
                                                            currency,
                                                            isSandbox,
                                                            listener);

        final OmotenashiApiWaitTask
                task =
                new OmotenashiApiWaitTask(
                        request,
                        EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                        true,
                        ReadTimeout.LONG);

        request.doSend(task, false);
    }

    @Override
    public ApiRequestUrl getUrl() {
        return mRequestUri;
    }

    @Override
    public ApiRequestBody getBody() {
        return mRequestBody;
    }

    @Override
    public ApiRequestHeader getHeader() {
        // A fresh header object is built on every call rather than kept in a field.
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@Nullable final String data) {
        // The superclass hook runs first, then the listener learns the outcome. The error and
        // fatal paths both report false, so the listener cannot tell them apart.
        super.onRequestSuccess(data);

        if (mListener != null) {
            mListener.onRequestResult(true);
        }
    }

    @Override
    public void onRequestError(@Nullable final String data) {
        super.onRequestError(data);

        if (mListener != null) {
            mListener.onRequestResult(false);
        }
    }

    @Override
    public void onRequestFatal(@NonNull final Exception e) {
        super.onRequestFatal(e);

        if (mListener != null) {
            mListener.onRequestResult(false);
        }
    }

    private EventApiRequest(final int eventId,
                            @Nullable final String action,
                            @Nullable final String label,
                            @Nullable final String orderId,
                            @Nullable final String sku,
                            @Nullable final String itemName,
                            final double price,
                            final int quantity,
                            @Nullable final String currency,
                            final boolean isSandbox,
                            @Nullable final EventApiListener listener) {

        // getInstance throws IllegalStateException if setUp has not run, so even
        // getInstanceForTest needs an initialized Component.
        final Component component = Component.getInstance();

        // == URL / URL パラメータの設定

        mRequestUri =
                new ApiRequestUrl(Uri.parse(component.getConfig().getServerUrlString()), ENDPOINT);
        // The event ID is sent both in the query string and in the body.
        mRequestUri.addQueryParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId));

        // == Body パラメータの設定

        final UrlEncodedApiRequestBody.Builder bodyBuilder =
                new UrlEncodedApiRequestBody.Builder();
        // The string parameters pass a third argument next to a possibly null value: "" for most
        // of them and "JPY" for currency.
        bodyBuilder.addParam(EVENT_PARAM_EVENT_ID, String.valueOf(eventId), "");
        bodyBuilder.addParam(EVENT_PARAM_ACTION, action, "");
        bodyBuilder.addParam(EVENT_PARAM_LABEL, label, "");
        bodyBuilder.addParam(EVENT_PARAM_ORDER_ID, orderId, "");
        bodyBuilder.addParam(EVENT_PARAM_SKU, sku, "");
        bodyBuilder.addParam(EVENT_PARAM_ITEM_NAME, itemName, "");
        // price and quantity are primitives turned into text by String.valueOf, so they are never
        // null. A price of 1200 is sent as "1200.0" and a quantity of 3 as "3".
        bodyBuilder.addParam(EVENT_PARAM_PRICE, String.valueOf(price));
        bodyBuilder.addParam(EVENT_PARAM_QUANTITY, String.valueOf(quantity));
        bodyBuilder.addParam(EVENT_PARAM_CURRENCY, currency, "JPY");
        // The sandbox flag is sent only when true; a normal event carries no IS_SANDBOX parameter
        // at all.
        if (isSandbox){
            bodyBuilder.addParam(EVENT_PARAM_IS_SANDBOX, "1", "1");
        }

        // The body is built once here, so the request content is fixed after construction.
        mRequestBody = bodyBuilder.build();

        // == コールバックの設定

        mListener = listener;
    }

    @VisibleForTesting
    public static EventApiRequest getInstanceForTest(final int eventId,
                                              @Nullable final String action,
                                              @Nullable final String label,
                                              @Nullable final String orderId,
                                              @Nullable final String sku,
                                              @Nullable final String itemName,
                                              final double price,
                                              final int quantity,
                                              @Nullable final String currency,
                                              final boolean isSandbox){
        // Builds a request with no listener and does not send it, so tests can inspect the URL and
        // body; it still reads Config through Component.
        return new EventApiRequest(eventId,
                                   action,
                                   label,
                                   orderId,
                                   sku,
                                   itemName,
                                   price,
                                   quantity,
                                   currency,
                                   isSandbox,
                                   null);
    }
}
