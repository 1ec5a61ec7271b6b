/*
 * Reads SDK settings once, at construction, from the <application> meta-data of the host app's
 * manifest. Every getter goes through getMetaDataValue, which consults an in-memory debug map
 * first, but only while debug mode is on, and otherwise reads the manifest Bundle with a default.
 * The server URL getters prefer developer override keys and fall back to the BuildConfig
 * constants.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

// SDK 内での各種設定を保持するクラスです。
// このような設定は AndroidManifest.xml の meta-data として設定されます。
class Config {

    private static final String KEY_APP_ID      = "OMOTENASHI_SDK_APP_ID";
    private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
    private static final String KEY_APP_SALT    = "OMOTENASHI_SDK_APP_SALT";

    // 開発用パラメータ
    private static final String KEY_DEV_SERVER_URL       = "DEV_OMOTENASHI_SDK_SERVER_URL";
    private static final String KEY_DEV_SERVER_V2_URL       = "DEV_OMOTENASHI_SDK_SERVER_V2_URL";

    private static final String PREFIX_APP_ID           = "appid_";
    private static final String PREFIX_APP_OPTION       = "opt_";

    private final Bundle mMetaData;
    private final Map<String, String> mDebugMetaData;
    /**
     * Defaults to false, so debug entries are ignored until setModeDebug(true) is called.
     */
    private boolean mIsModeDebug;

    Config(@NonNull final Context context) {
        // Read once, so later lookups by this instance always return these same manifest values.
        mMetaData = getAndroidManifestMetaData(context);
        mDebugMetaData = new HashMap<>();
    }

    // === ゲッター

    @NonNull
    private Bundle getAndroidManifestMetaData(@NonNull final Context context) {
        try {
            final ApplicationInfo ai
                    = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                // This exception is caught by the generic handler below. A manifest without
                // meta-data therefore also yields an empty Bundle, and every getter then returns
                // its default.
                throw new IllegalStateException("AndroidManifest.xml: <meta-data> is missing in <application>...</application>");
            }
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.e("Cannot get ApplicationInfo");
            // fall through to return empty object
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            OmoteLog.e("Cannot get PackageManager");
        }
        return new Bundle();
    }

    @Nullable
    String getAppId() {
        String appId = getMetaDataValue(KEY_APP_ID, "");
        if (TextUtils.isEmpty(appId)) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_ID);
        }
        // replace strips every occurrence of the prefix, e.g. "appid_123" becomes "123". A missing
        // key gives "" after the error log.
        return appId.replace(PREFIX_APP_ID, "");
    }

    @Nullable
    String getAppOption() {
        String appOption = getMetaDataValue(KEY_APP_OPTIONS, "");
        if (TextUtils.isEmpty(appOption)) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
        }
        return appOption.replace(PREFIX_APP_OPTION, "");
    }

    @Nullable
    String getAppSalt() {
        return getMetaDataValue(KEY_APP_SALT, "");
    }

    @NonNull
    String getServerUrlString() {
        // The null default makes absence detectable: the BuildConfig URL applies only when the
        // developer key is missing.
        String url = getMetaDataValue(KEY_DEV_SERVER_URL, null);       // 開発用パラメータ
        if (url != null) {
            return url;
        }
        return BuildConfig.SERVER_URL;
    }

    @NonNull
    String getServerV2UrlString() {
        String url = getMetaDataValue(KEY_DEV_SERVER_V2_URL, null);       // 開発用パラメータ
        if (url != null) {
            return url;
        }
        return BuildConfig.SERVER_V2_URL;
    }

    @Nullable
    private String getMetaDataValue(@NonNull final String key, final String defaultValue) {
        if (mIsModeDebug) {
            // A debug entry stored with a null value reads as absent and falls through to the
            // manifest.
            final String debugValue = mDebugMetaData.get(key);
            if (debugValue != null) {
                return debugValue;
            }
        }
        return mMetaData.getString(key, defaultValue);
    }

    // === setter

    public void setDebugMetaData(@NonNull final String key, final String value) {
        // Entries may be stored while debug mode is off. They take effect once it is switched on
        // and stay until resetDebugMetaData.
        mDebugMetaData.put(key, value);
    }

    public void resetDebugMetaData() {
        mDebugMetaData.clear();
    }

    public boolean isModeDebug() {
        return mIsModeDebug;
    }

    public void setModeDebug(boolean isModeDebug) {
        mIsModeDebug = isModeDebug;
    }
}
