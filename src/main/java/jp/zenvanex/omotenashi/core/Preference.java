/*
 * Gives typed getters and setters for SDK state kept in three SharedPreferences files. The
 * AppViewer ID, the request-enabled flag and the last exact-alarm permission live in the file
 * named after the app package. The device id, the user id and the generated UUID live in a
 * separate fixed-name file, and the notification flag lives in a third. The sandbox flag is held
 * only in memory. Writes use apply(), so they reach disk asynchronously, but later reads see them
 * at once.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.UUID;

import jp.zenvanex.omotenashi.push.Push;

public class Preference {
    private static final String APP_PERSISTENT_NAME = "omo";

    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";
    private static final String KEY_APP_VIEWER_ID = "OMOTENASHI_APP_VIEWER_ID";
    private static final String KEY_DEVICE_ID = "OMOTENASHI_DEVICE_ID";
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    private static final String KEY_USER_ID = "OMOTENASHI_USER_ID";

    private static final String KEY_LAST_CAN_EXACT_ALARM = "OMOTENASHI_LAST_CAN_EXACT_ALARM";
    private static final String PREFERENCES_NAME_FELLO = "com_unicon_ltd_konect_sdk_push";

    private static final String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";

    /**
     * Not persisted. It starts false for each new instance.
     */
    private boolean mIsSandbox;

    private final Context mContext;

    Preference(Context context) {
        mContext = context;
    }
    public void setSandbox(boolean isSandBox) {
        mIsSandbox = isSandBox;
    }

    public boolean isSandbox() {
        return mIsSandbox;
    }

    /**
     * 生成したUUIDを永続的に保持し、返します。未生成の場合は新たに生成して保存します。
     * @return UUID文字列
     */
    public String getOmotenashiId() {
        String uuid = getPersistentSharedPreferences().getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPersistentSharedPreferences().edit()
                    .putString(KEY_UUID, uuid)
                    .apply();
        }
        return uuid;
    }

    public String getAppViewerId() {
        // A missing value maps to "", so callers test isEmpty instead of null. For example, after
        // deleteAppViewerId this returns "".
        String appViewerId = getAppSharedPreferences().getString(KEY_APP_VIEWER_ID, null);
        if (appViewerId == null) {
            appViewerId = "";
        }

        return appViewerId;
    }

    public void setAppViewerId(String id) {
        // Null or empty input throws here, unlike setIdByKey, which treats empty input as a
        // delete.
        if (id == null || id.isEmpty()) {
            OmoteLog.e("AppViewerId が null または空なので SharedPreference に書き込みません。");
            throw new InvalidParameterException("AppViewerId が null または空なので SharedPreference に書き込みません。");
        }

        OmoteLog.i("AppViewerId[%s] を SharedPreference に書き込みます。", id);
        getAppSharedPreferences().edit()
                .putString(KEY_APP_VIEWER_ID, id)
                .apply();
    }

    public void deleteAppViewerId() {
        OmoteLog.i("AppViewerId を SharedPreference から削除します。");
        getAppSharedPreferences().edit()
                .remove(KEY_APP_VIEWER_ID)
                .apply();
    }

    private String getIdByKey(String key) {
        String id = getPersistentSharedPreferences().getString(key, null);
        // A missing key and a stored empty string both come back as "".
        if (TextUtils.isEmpty(id)) {
            id = "";
        }

        return id;
    }

    public String getDeviceId() {
        return getIdByKey(KEY_DEVICE_ID);
    }

    public String getUserId() {
        return getIdByKey(KEY_USER_ID);
    }

    private void setIdByKey(String key, String id) {
        // Null or empty input removes the key. Omotenashi.deleteUserId and deleteDeviceId rely on
        // this by passing null.
        if (TextUtils.isEmpty(id)) {
            OmoteLog.i("キー %s のデータを SharedPreference から削除します", key);
            getPersistentSharedPreferences().edit()
                    .remove(key)
                    .apply();
        } else {
            OmoteLog.i("[%s : %s] を SharedPreference に書き込みます。", key, id);
            getPersistentSharedPreferences().edit()
                    .putString(key, id)
                    .apply();
        }
    }

    public void setDeviceId(String id) {
        setIdByKey(KEY_DEVICE_ID, id);
    }

    public void setUserId(String id) {
        setIdByKey(KEY_USER_ID, id);
    }

    public boolean isRequestEnabled() {
        // Defaults to true when the flag has never been written.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    public void setRequestEnabled(boolean value) {
        getAppSharedPreferences().edit()
                .putBoolean(KEY_REQUEST_ENABLED, value)
                .apply();

        OmoteLog.i("Omotenashi 通信の設定を %s に切り替えました。", value ? "ON" : "OFF");
    }

    public boolean isNeedToReScheduleLocalNotification() {
        // Below API level S this always returns false, and nothing is rescheduled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        // Returns true only when the last recorded permission was false and exact alarms are
        // allowed now. Because the stored value defaults to true, this is false until something
        // records false. For example, stored false and currently allowed gives true.
        return !getLastCanExactAlarm() && Push.canScheduleExactAlarms(mContext);
    }

    private boolean getLastCanExactAlarm() {
        return getAppSharedPreferences().getBoolean(KEY_LAST_CAN_EXACT_ALARM, true);
    }

    public void setLastCanExactAlarm() {
        // Records the current permission, so the next isNeedToReScheduleLocalNotification call
        // compares against it.
        getAppSharedPreferences().edit()
                .putBoolean(KEY_LAST_CAN_EXACT_ALARM, Push.canScheduleExactAlarms(mContext))
                .apply();
    }

    public void deleteLastCanExactAlarm() {
        // This stores false rather than removing the key, so the next check returns true as soon
        // as exact alarms are allowed on API level S or higher.
        getAppSharedPreferences().edit()
                .putBoolean(KEY_LAST_CAN_EXACT_ALARM, false)
                .apply();
    }

    private SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }

    public void setNotificationsEnabled(boolean enabled){
        getFelloSharedPreferences().edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled)
                .apply();
    }

    public boolean isNotificationsEnabled() {
        // Defaults to true when the flag has never been written.
        return getFelloSharedPreferences().getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    private SharedPreferences getFelloSharedPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME_FELLO, Context.MODE_PRIVATE);
    }
}
