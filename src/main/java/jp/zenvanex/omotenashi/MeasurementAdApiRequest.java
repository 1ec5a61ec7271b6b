/*
 * Sends an ad-measurement request for one ad ID and, when the server answers with a network URL
 * under "redirect", opens that URL in an external view activity. sendMeasurementAd builds a
 * one-off instance that holds the caller's context, ad ID and optional listener, then passes it to
 * doSend wrapped in an OmotenashiApiTask. The overrides supply the request parts: the SDK server
 * URL with the MeasurementAd endpoint, the shared SDK headers, and a form body of device details
 * read at the moment getBody runs. onRequestSuccess parses the response text and is the only place
 * the listener can be called.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

class MeasurementAdApiRequest extends AbstractApiRequest {
    /**
     * Path segment handed to OmotenashiApiRequestUrl, which appends it to the server base URI.
     */
    final static String ENDPOINT = "MeasurementAd";
    private final static String KEY_AD_ID = "AD_ID";

    @NonNull
    private final Context mContext;
    private final int mAdId;
    /**
     * May be null, and getInstanceForTest always passes null.
     */
    @Nullable
    private final MeasurementAdApiListener mListener;

    /**
     * Private constructor
     */
    private MeasurementAdApiRequest(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        mContext = context;
        mAdId = adId;
        mListener = listener;
    }

    @MainThread
    public static void sendMeasurementAd(@NonNull Context context,
                                         int adId,
                                         @Nullable MeasurementAdApiListener listener) {
        MeasurementAdApiRequest instance = new MeasurementAdApiRequest(context, adId, listener);
        // Each call builds a fresh instance, so no state is shared between measurements.
        instance.doSend(new OmotenashiApiTask(instance, true, ReadTimeout.NORMAL), true);
    }

    @Override
    @NonNull
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @Override
    @NonNull
    public ApiRequestBody getBody() {
        // body 作成
        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        // The ad ID goes out as a decimal string, for example 42 becomes "42".
        builder.addParam(KEY_AD_ID, String.valueOf(mAdId));
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        // The tracking flag is encoded as "1" or "0".
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");
        return builder.build();
    }

    @Override
    @NonNull
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@NonNull String response) {
        try {
            JSONObject json = new JSONObject(response);
            // getString throws JSONException when "redirect" is absent, which lands in the catch
            // below.
            String redirectUri = json.getString("redirect");
            // isNetworkUrl accepts only http and https URLs; anything else is logged and ignored.
            if(URLUtil.isNetworkUrl(redirectUri)) {
                OmoteLog.i("Redirect URI: %s", redirectUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(redirectUri));
                // NEW_TASK is required because mContext need not be an Activity, and starting an
                // activity from a non-Activity context without it throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                // Only reached after startActivity; an invalid URL or a JSON error gives the
                // listener no callback at all.
                if (mListener != null) mListener.onRequestSuccess();
            }else{
                OmoteLog.w("Redirect URI is invalid: %s", redirectUri);
            }
        } catch (JSONException e) {
            // Visible only when OmoteLog debug logging is on.
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * getInstanceForTest
     *
     * @return MeasurementAdApiRequest インスタンス
     */
    @NonNull
    public static MeasurementAdApiRequest getInstanceForTest(@NonNull Context context, int adId) {
        // Builds an instance without sending it and without a listener.
        return new MeasurementAdApiRequest(context, adId, null);
    }
}
