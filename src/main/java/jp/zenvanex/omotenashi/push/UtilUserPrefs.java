/*
 * Reads and writes the push settings (registration id, notifications flag and sandbox flag) in one
 * private SharedPreferences file named by _prefix. Each call looks the file up again through the
 * stored context. Writes use apply, so the in-memory values change at once and reach disk
 * asynchronously. Changing the notifications flag also reports it, along with the stored sandbox
 * flag, through Omotenashi.sendIsEnablePush, and the result reaches the PushInternal callback if
 * one is set.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.core.EventApiListener;
import jp.zenvanex.omotenashi.core.Omotenashi;

class UtilUserPrefs {

    /**
     * Every preference lookup goes through this context, which is kept for the lifetime of the
     * object.
     */
    private Context _context;
    /**
     * This is the preferences file name, so changing it leaves values stored under the old name
     * unread.
     */
    private final String _prefix = "com_unicon_ltd_konect_sdk_push";
    private static final String PREFERENCE_KEY_REGISTRATIONID = "registrationId";
    private static final String PREFERENCE_KEY_NOTIFICATIONSENABLED = "notificationsEnabled";
    private static final String PREFERENCE_KEY_ISPUSHSANDBOX = "isPushSandbox";


    public UtilUserPrefs(@NonNull Context context) {
        _context = context;
    }

    public void setRegistrationId(@NonNull String registrationId) {
        SharedPreferences pref = _context
                .getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PREFERENCE_KEY_REGISTRATIONID, registrationId);
        edit.apply();
    }

    @NonNull
    public String getRegistrationId() {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        // Returns an empty string, never null, when no id has been stored.
        return pref.getString(PREFERENCE_KEY_REGISTRATIONID, "");
    }

    public void setNotificationsEnabled(boolean enabled) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, enabled);
        edit.apply();

        // The sandbox value sent is whatever is currently stored, and false if it was never set.
        boolean isPushSandbox = isPushSandbox();

        // The flag is saved locally before the request is made, so it stays saved even if the
        // request fails. The listener only forwards the outcome.
        Omotenashi.sendIsEnablePush(enabled, isPushSandbox, new EventApiListener() {
            @Override
            public void onRequestResult(boolean isSuccess) {
                PushCallback callback = PushInternal.getInstance().getCallback();
                if (callback != null) {
                    callback.onNotificationEnableChanged(PushCallback.Result.getResult(isSuccess));
                }
            }
        });
    }

    public boolean isNotificationsEnabled() {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        // Defaults to true, so notifications count as enabled until they are explicitly turned
        // off.
        return pref.getBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, true);
    }

    public void setIsPushSandbox(boolean isPushSandbox) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, isPushSandbox);
        edit.apply();
    }

    public boolean isPushSandbox() {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        return pref.getBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, false);
    }
}
