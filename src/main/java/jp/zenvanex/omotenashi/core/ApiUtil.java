/*
 * Static helpers shared inside the SDK package. They produce a timestamp string, the host app's
 * version name, the Firebase Messaging version read from a bundled properties file, and the
 * push-notification permission state as text or as an integer code. Both notification mappers call
 * getNotificationsStatus, which first tries AndroidX's NotificationManagerCompat through
 * reflection and then falls back to the platform NotificationManager. The app-version and
 * notification helpers read the Context from Component, so Component.setUp must have run first or
 * they throw IllegalStateException.
 */
package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

/** SDK 内の API 関連ユーティリティです。 */
abstract class ApiUtil {

    // ========================================
    //
    // Public Fields.
    //
    // ----------------------------------------

    static final        String PARAM_ID                     = "ID";
    static final        String PARAM_NOTIFICATION_STATUS    = "notificationStatus";
    static final        String REQUEST_KEY_EVENT_ID         = "EVENT_ID";
    static final        String REQUEST_KEY_IS_SANDBOX       = "IS_SANDBOX";

    static final        String DEVICE_INFO_HASH             = "";
    static final        String STABLE_INSTALL_ID            = "AA0000000000";

    /**
     * Equals the code getNotificationsStatusInt returns for UNKNOWN.
     */
    static final        String PARAM_NOTIFICATION_DEFAULT   = "-2";		/* 未定義時のステータス */

    /** 現在時刻を日付フォーマット通りの文字列とする */
    static String now() {
        // Locale.US keeps ASCII digits whatever the device locale, and HH is the 24-hour clock, so
        // the text has a fixed 19-character shape formatted in the device's default time zone.
        final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        final Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    /**
     * AndroidManifestに設定されているアプリのバージョンを返す。
     *
     * @return versionName アプリのバージョン
     */
    static String getAppVersion() {
        // Component.getInstance sits outside the try, so calling this before setUp throws
        // IllegalStateException instead of returning an empty string.
        final Context context = Component.getInstance().getContext();
        final PackageManager pm = context.getPackageManager();
        try {
            // GET_ACTIVITIES only widens what PackageInfo carries; versionName is the only field
            // read.
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
        } catch (final Exception e) {
            OmoteLog.printStackTrace(e);
        }
        // Reached only when the lookup threw; both catch paths log and end here with an empty
        // string.
        return "";
    }

    /**
     * Firebase Cloud Messagingのバージョンを取得する。
     * 取得できなかった場合は空文字列を返す。
     *
     * @return version Firebase Cloud Messagingのバージョン
     */
    static String getFcmVersion(Object parent)
    {
        String version = "";

        Properties properties = new Properties();
        //FCMバージョンの取得 (the stream is closed on every path)
        try (InputStream in = parent.getClass().getClassLoader().getResourceAsStream("firebase-messaging.properties")) {
            properties.load(in);
            version = properties.get("version").toString();
        } catch (NullPointerException | IOException e) {
            OmoteLog.e("Property file load exception: ");
            // Printed by the exception itself, so this trace appears even when OmoteLog's debug
            // output is off.
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 通知設定のステータス
     */
    private enum NotificationStatus {
        UNKNOWN,
        NOT_DETERMINED,
        DENIED,
        AUTHORIZED,
        PROVISIONAL,
        EPHEMERAL
    }

    private static NotificationStatus getNotificationsStatusByAndroidX(final Context context) throws Exception {
        try {
            // Reflection lets the SDK run when the host app lacks AndroidX. A missing class raises
            // ClassNotFoundException, which is rethrown below so the caller can fall back.
            final Class<?> notificationManagerCompatClass = Class.forName("androidx.core.app.NotificationManagerCompat");
            // NotificationManagerCompat.from()
            final Method fromMethod = notificationManagerCompatClass.getMethod("from", Context.class);
            // from is a static method, hence the null receiver.
            final Object notificationManager = fromMethod.invoke(null, context);
            // NotificationManagerCompat.areNotificationsEnabled()
            final Method areEnabledMethod = notificationManagerCompatClass.getMethod("areNotificationsEnabled");
            final Object enabled = areEnabledMethod.invoke(notificationManager);

            OmoteLog.d("use AndroidX NotificationManagerCompat");
            // The cast relies on areNotificationsEnabled returning a boolean, which invoke boxes
            // as Boolean.
            if ((Boolean) enabled) {
                OmoteLog.d("Notification Authorized");
                return NotificationStatus.AUTHORIZED;
            }
            OmoteLog.d("Notification Denied");
            return NotificationStatus.DENIED;
        } catch (final Exception e) {
            OmoteLog.e("can not use NotificationManagerCompat");
            throw e;
        }
    }

    private static NotificationStatus getNotificationsStatusWithoutAndroidX(final Context context) throws Exception {
        // NotificationManager.areNotificationsEnabled exists only from API 24 (N), so older
        // systems throw here and the caller turns that into UNKNOWN.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            OmoteLog.e("OS version is less than 24");
            throw new Exception();
        }
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.areNotificationsEnabled()) {
            OmoteLog.d("Notification Authorized");
            return NotificationStatus.AUTHORIZED;
        }
        OmoteLog.d("Notification Denied");
        return NotificationStatus.DENIED;
    }

    private static NotificationStatus getNotificationsStatus() {
        // Below KitKat neither check is attempted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            OmoteLog.e("OS version is less than 19");
            return NotificationStatus.UNKNOWN;
        }
        final Context context = Component.getInstance().getContext();
        try {
            // AndroidX が利用可能であれば NotificationManagerCompat を使う
            return getNotificationsStatusByAndroidX(context);
        } catch (final Exception e) {
            // NotificationManager
            OmoteLog.d("use NotificationManager");
            // Outcome by case: with AndroidX the result is AUTHORIZED or DENIED. Without AndroidX,
            // API 24 or later gives the same two results. Without AndroidX on API 19 to 23 both
            // attempts throw and the result is UNKNOWN.
            try {
                return getNotificationsStatusWithoutAndroidX(context);
            } catch (final Exception e1) {
                return NotificationStatus.UNKNOWN;
            }
        }
    }

    /**
     * プッシュ通知の設定を文字列で返す。
     *
     * @return プッシュ通知の設定。以下のいずれかを返す。
     *     <ul>
     *       <li>NotDetermined
     *       <li>Denied
     *       <li>Authorized
     *       <li>Provisional
     *       <li>Ephemeral
     *       <li>Unknown
     *     </ul>
     *
     * #getNotificationsStatusInt
     */
    static String getNotificationsStatusString() {
        // Each call queries the system again; nothing is cached between calls.
        switch (getNotificationsStatus()) {
            case NOT_DETERMINED:
                return "NotDetermined";
            case DENIED:
                return "Denied";
            case AUTHORIZED:
                return "Authorized";
            case PROVISIONAL:
                return "Provisional";
            case EPHEMERAL:
                return "Ephemeral";
            case UNKNOWN:
            default:
                return "Unknown";
        }
    }

    /**
     * プッシュ通知の設定を整数で返す。
     *
     * <p>#getNotificationsStatusString
     *
     * @return プッシュ通知の設定。以下のいずれかを返す。
     *     <ul>
     *       <li>-1: Not Determined
     *       <li>0: Disabled
     *       <li>8: Enabled
     *       <li>2: Provisional
     *       <li>1: Ephemeral
     *       <li>-2: Unknown
     *     </ul>
     */
    static Integer getNotificationsStatusInt() {
        // For example, notifications switched off map to DENIED and so to 0, enabled maps to 8,
        // and any failure to check maps to -2.
        switch (getNotificationsStatus()) {
            case NOT_DETERMINED:
                return -1;
            case DENIED:
                return 0;
            case AUTHORIZED:
                return 8;
            case PROVISIONAL:
                return 2;
            case EPHEMERAL:
                return 1;
            case UNKNOWN:
            default:
                return -2;
        }
    }

}
