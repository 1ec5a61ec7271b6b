/*
 * Persists the install ID and a conversion-completed flag in the app's private SharedPreferences
 * file, named after the package. Each key has a debug and a production variant, chosen from the
 * default config's debug mode on every call, so switching modes reads and writes a separate pair.
 * setConversionCompleted writes both values together, clear resets them, and setInstallId changes
 * only the ID, leaving the flag as it was.
 */
package jp.zenvanex.omotenashi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class InstallIdPreferences {

    private static final String KEY_INSTALL_ID_DEV = "OMOTENASHI_INSTALL_ID_DEV";
    private static final String KEY_INSTALL_ID_PROD = "OMOTENASHI_INSTALL_ID";
    private static final String KEY_STATUS_FLAG_DEV = "OMOTENASHI_STATUS_FLG_DEV";
    private static final String KEY_STATUS_FLAG_PROD = "OMOTENASHI_STATUS_FLG";

    private InstallIdPreferences() {
    }

    @NonNull
    private static String getInstallIdKey() {
        return ConfigManager.getDefaultConfig().isDebugMode() ? KEY_INSTALL_ID_DEV : KEY_INSTALL_ID_PROD;
    }

    @NonNull
    private static String getStatusFlagKey() {
        return ConfigManager.getDefaultConfig().isDebugMode() ? KEY_STATUS_FLAG_DEV : KEY_STATUS_FLAG_PROD;
    }

    @Nullable
    public static String getInstallId(@NonNull Context context) {
        String localInstallId = getLocalSharedPreferences(context).getString(getInstallIdKey(), null);
        // Stored empty strings, as written by clear, are reported as null, the same as a missing
        // key.
        if (localInstallId == null || localInstallId.isEmpty()) {
            localInstallId = null;
        }

        return localInstallId;
    }

    @NonNull
    public static String safeGetInstallId(@NonNull Context context) {
        String installId = getInstallId(context);
        if (installId == null) {
            installId = "";
        }

        return installId;
    }

    public static void setConversionCompleted(@NonNull Context context, @NonNull String installId) {
        // Both values go in one edit, so the flag and ID are applied together; apply writes to
        // disk in the background.
        getLocalSharedPreferences(context)
                .edit()
                .putBoolean(getStatusFlagKey(), true)
                .putString(getInstallIdKey(), installId)
                .apply();
    }

    public static boolean isConversionCompleted(@NonNull Context context) {
        // Defaults to false when the flag has never been written.
        return getLocalSharedPreferences(context).getBoolean(getStatusFlagKey(), false);
    }

    @NonNull
    private static SharedPreferences getLocalSharedPreferences(@NonNull Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void clear(@NonNull Context context) {
        // Writes "" and false instead of removing the keys; getInstallId and isConversionCompleted
        // read these the same as absent values.
        getLocalSharedPreferences(context)
                .edit()
                .putString(getInstallIdKey(), "")
                .putBoolean(getStatusFlagKey(), false)
                .apply();
    }

    @SuppressLint("WorldReadableFiles")
    public static void setInstallId(@NonNull Context context, @NonNull String installId) {
        getLocalSharedPreferences(context)
                .edit()
                .putString(getInstallIdKey(), installId)
                .apply();
    }
}
