/*
 * Records an app install with the server once per install. sendConversion returns early if the API
 * mode is off, then stores the app viewer ID. It returns again if a conversion is already flagged;
 * otherwise it wraps a new request in a wait task and sends it. getUrl, getHeader and getBody
 * supply the request's parts, and the body is read fresh from device data and stored preferences.
 * On success the response's INSTALL_ID is saved together with the completion flag, and that flag
 * is what makes later sendConversion calls return early.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

class ConversionApiRequest extends AbstractApiRequest {

    static final String ENDPOINT = "Install";

    private ConversionApiRequest() {
    }

    @MainThread
    public static void sendConversion(@NonNull final String appViewerId) {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // AppViewerIDを保存しておく
        AppViewerIdPreference.set(appViewerId);

        // すでにコンバージョンしていたら何もしない
        final Context context = Component.getInstance().getContext();
        // The app viewer ID is already stored above, so a repeated call still updates it even
        // though no second request is made.
        if (InstallIdPreferences.isConversionCompleted(context)) {
            OmoteLog.i("Conversion is already done (ID=%s)", InstallIdPreferences.getInstallId(context));
            return;
        }

        ConversionApiRequest request = new ConversionApiRequest();

        // WaitTask
        String raw = ConfigManager.getDefaultConfig().get("OMOTENASHI_WAIT_REFERRER");
        // Referrer waiting stays on unless the value is exactly "disabled": a missing value (null)
        // gives true, "disabled" gives false, and "Disabled" gives true because TextUtils.equals
        // is case-sensitive.
        final boolean useReferrer = (raw == null || !TextUtils.equals(raw, "disabled"));
        final EnumSet<OmotenashiApiWaitTask.WaitTarget> waitTarget;
        if (useReferrer) {
            waitTarget = EnumSet.of(OmotenashiApiWaitTask.WaitTarget.REFERRER);
        } else {
            waitTarget = EnumSet.of(OmotenashiApiWaitTask.WaitTarget.NONE);
        }

        // Wraps the request with the wait target chosen above and the normal read timeout, and
        // doSend is then called with this task.
        OmotenashiApiWaitTask waitTask = new OmotenashiApiWaitTask(
                request,
                waitTarget,
                false,
                ReadTimeout.NORMAL
        );

        request.doSend(waitTask, false);
    }

    @NonNull
    @Override
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @NonNull
    @Override
    public ApiRequestBody getBody() {
        UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        builder.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        builder.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());

        builder.addParam("APP_VIEWER_ID", AppViewerIdPreference.safeGet());
        builder.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        builder.addParam("AD_TRACKING_ENABLED", AdvertisingId.getInstance().isAdTrackingAvailable() ? "1" : "0");

        String referrer = ReferrerPreference.safeGet();
        // INSTALL_REFERRER is left out entirely when no referrer has been stored, instead of being
        // sent empty.
        if(!referrer.isEmpty()) {
            builder.addParam("INSTALL_REFERRER", referrer);
        }
        return builder.build();
    }

    @NonNull
    @Override
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    public void onRequestSuccess(@NonNull String responseBody) {
        OmoteLog.i(responseBody);
        try {
            JSONObject json = new JSONObject(responseBody);
            // getString throws JSONException if INSTALL_ID is absent, which lands in the catch
            // below.
            String installId = json.getString("INSTALL_ID");

            // Preferenceを更新する
            Context context = Component.getInstance().getContext();
            // Writes both the install ID and the completed flag; sendConversion checks this flag
            // on every later call.
            InstallIdPreferences.setConversionCompleted(context, installId);
        } catch (JSONException e) {
            // On a malformed response nothing is saved, so the flag stays false and the next
            // sendConversion call sends again.
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * for test only
     */
    @NonNull
    public static ConversionApiRequest getInstanceForTest() {
        return new ConversionApiRequest();
    }
}
