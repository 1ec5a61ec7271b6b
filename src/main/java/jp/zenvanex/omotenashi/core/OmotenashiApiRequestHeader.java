/*
 * Builds the fixed set of HTTP header values sent with an API request, filling one map once in the
 * constructor from the shared Component config and preference, from device and build information,
 * and from the given event date and retry count. The one-argument and no-argument constructors
 * stamp the current time from ApiUtil.now() with a retry count of 0. The two-argument
 * date-and-count form includes the user id by default. After construction the map is only read, as
 * an int retry count, the event date string, or a read-only view of every entry.
 */
package jp.zenvanex.omotenashi.core;

import android.os.Build;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.http.ApiRequestHeader;

class OmotenashiApiRequestHeader implements ApiRequestHeader {
    private static final String APP_ID_KEY = "App-id";
    private static final String APP_SALT_KEY = "App-salt";
    private static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
    private static final String SDK_VERSION_KEY = "Sdk-version";
    private static final String APP_VERSION_KEY = "App-version";
    private static final String EVENT_DATE_KEY = "Event-date";
    private static final String INSTALL_ID_KEY = "Install-id";
    private static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    private static final String OS_KEY = "Os";
    private static final String RETRY_COUNT_KEY = "Retry-count";
    private static final String FCM_VERSION_KEY = "Fcm-version";
    private static final String OS_VERSION_KEY = "Os-version";
    private static final String APP_UUID = "Unique-id";
    private static final String PERSISTENT_ID = "Persistent-id";
    private static final String DEVICE_MODEL = "Device-model";
    private static final String DEVICE_ID = "Device-id";
    private static final String USER_ID = "User-id";
    private static final String SANDBOX_KEY = "Is-sandbox";

    private final Map<String, String> mHeaders = new HashMap<>();

    public OmotenashiApiRequestHeader() {
        this(ApiUtil.now(), 0, false);
    }

    public OmotenashiApiRequestHeader(boolean withUserId) {
        this(ApiUtil.now(), 0, withUserId);
    }

    public OmotenashiApiRequestHeader(String eventDate, int retryCount) {
        this(eventDate, retryCount, true);
    }

    public OmotenashiApiRequestHeader(String eventDate, int retryCount, boolean withUserId) {
        this.setCommonHeaders(eventDate, retryCount, withUserId);
    }

    @Override
    public int getRetryCount() {
        // The value is the string written by String.valueOf in setCommonHeaders, so it normally
        // parses. A non-numeric value, or null if the key were missing, makes parseInt throw
        // NumberFormatException, and the method then logs and returns 0.
        String value = mHeaders.get(RETRY_COUNT_KEY);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            OmoteLog.e("Invalid Number: %s", value);
            return 0;
        }
    }

    @Override
    public String getEventDate() {
        return mHeaders.get(EVENT_DATE_KEY);
    }

    @Override
    public Map<String, String> getParams() {
        // Callers get a view they cannot modify; nothing in this class changes the map after the
        // constructor, so the view stays fixed.
        return Collections.unmodifiableMap(mHeaders);
    }

    // 全パラメタ共通のヘッダーの生成
    private void setCommonHeaders(String eventDate, int retryCount, boolean withUserId) {
        Config conf = Component.getInstance().getConfig();
        Preference pref = Component.getInstance().getPreference();

        // getAppViewerId returns "" rather than null when no ID is stored, so length() cannot fail
        // here. An empty ID is only logged and is still sent as an empty header below.
        String appViewerId = pref.getAppViewerId();
        if (appViewerId.length() == 0) {
            OmoteLog.e("AppViewer ID が空です。インストール計測が行われていない可能性があります。");
        }

        mHeaders.put(APP_ID_KEY, conf.getAppId());
        mHeaders.put(APP_SALT_KEY, conf.getAppSalt());
        mHeaders.put(ENVIRONMENT_MODE_KEY, conf.getAppOption());
        mHeaders.put(INSTALL_ID_KEY, ApiUtil.STABLE_INSTALL_ID);

        mHeaders.put(APP_VERSION_KEY, ApiUtil.getAppVersion());
        mHeaders.put(EVENT_DATE_KEY, eventDate);

        mHeaders.put(SDK_VERSION_KEY, Omotenashi.getSdkVersion());

        mHeaders.put(APP_VIEWER_ID_KEY, appViewerId);
        mHeaders.put(OS_KEY, "Android");
        mHeaders.put(RETRY_COUNT_KEY, String.valueOf(retryCount));

        // getFcmVersion receives this object while it is still being filled, before the OS
        // version, ID, model, device, user and sandbox entries are put.
        mHeaders.put(FCM_VERSION_KEY, ApiUtil.getFcmVersion(this));
        mHeaders.put(OS_VERSION_KEY, String.valueOf(Build.VERSION.SDK_INT));
        // getOmotenashiId generates and stores a UUID on first use, so building a header can be
        // the call that first creates this id.
        mHeaders.put(APP_UUID, pref.getOmotenashiId());
        mHeaders.put(PERSISTENT_ID, Component.getInstance().getPersistentId());
        // A null or empty Build.MODEL becomes "", so the header always has a non-null value.
        mHeaders.put(DEVICE_MODEL, TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);

        String deviceId = Component.getInstance().getDeviceId();
        // Device-id is always present in the map; it is "" when no device id is available.
        if (!TextUtils.isEmpty(deviceId)) {
            mHeaders.put(DEVICE_ID, deviceId);
        } else {
            mHeaders.put(DEVICE_ID, "");
        }

        // withUserIdがTrueの場合だけUser-idをヘッダーに付ける
        String userId = Component.getInstance().getUserId();
        // The user id is sent only when both conditions hold. For example, the no-argument
        // constructor passes withUserId false, so User-id is "" even if a user id is stored.
        if (withUserId && !TextUtils.isEmpty(userId)) {
            mHeaders.put(USER_ID, userId);
        } else {
            mHeaders.put(USER_ID, "");
        }


        // Sandboxの場合だけIs-sandboxをヘッダーに付ける
        if (Omotenashi.isSandbox()) {
            mHeaders.put(SANDBOX_KEY, "1");
        }
    }


}
