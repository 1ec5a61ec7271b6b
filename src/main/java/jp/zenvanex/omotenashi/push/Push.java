/*
 * Static entry point for the push feature with no state of its own: each method passes its
 * arguments unchanged to the PushInternal singleton and returns that call's result. initialize is
 * the only method here that takes the PushCallback, whose methods carry the registration token,
 * the success or failure of the country and enable updates, and launches from or receipts of
 * notifications. Local notifications are keyed by a string id: scheduleLocalNotification saves and
 * arms one, and the two cancel methods remove one or all of them.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;

import com.google.firebase.FirebaseOptions;

import java.util.Calendar;

/**
 * プッシュ通知の公開API。各メソッドは PushInternal へそのまま委譲します。
 *
 * @see PushInternal
 */
public final class Push {
    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private Push() {
    }

    /** Firebase・通知チャンネル・再登録レシーバを準備し、コールバックを登録します。 */
    public static void initialize(Context context, FirebaseOptions options, PushCallback callback) {
        PushInternal.getInstance().initialize(context, options, callback);
    }

    /** AppViewer ID の保存を待ってから、トークンと国をサーバーへ送信します。 */
    public static void startPush(Context context, String country) {
        PushInternal.getInstance().startPush(context, country);
    }

    /** 通知の可否を保存し、サーバーへ送信します。 */
    public static void setNotificationsEnabled(Context context, boolean isEnabled) {
        PushInternal.getInstance().setNotificationsEnabled(context, isEnabled);
    }

    /**
     * Passes the check to PushInternal and returns its answer as is.
     */
    public static boolean isRemoteNotificationEnabled(Context context) {
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    /** 通知の可否をサーバーへ送信します。保存はしません。 */
    public static void sendIsEnablePush(Context context, boolean isEnabled) {
        PushInternal.getInstance().sendIsEnablePush(context, isEnabled);
    }

    /** ローカル通知を保存し、指定時刻のアラームを設定します。同じ id の通知は置き換えます。 */
    public static void scheduleLocalNotification(Context context, String id, String title, Calendar cal, String text,
                                                 LocalNotificationPriority localNotificationPriority,
                                                 int smallIconResource, String largeImageURL, String jsonData) {
        // The id given here is the key that a later call with the same id replaces and that
        // cancelLocalNotification takes.
        PushInternal.getInstance().scheduleLocalNotification(context, id, title, cal, text,
                localNotificationPriority, smallIconResource, largeImageURL, jsonData);
    }

    /** @return アラームを取り消した場合 true */
    public static boolean cancelLocalNotification(Context context, String id) {
        return PushInternal.getInstance().cancelLocalNotification(context, id);
    }

    /**
     * Cancels every saved local notification through PushInternal; unlike cancelLocalNotification,
     * it returns nothing.
     */
    public static void cancelAllLocalNotification(Context context) {
        PushInternal.getInstance().cancelAllLocalNotification(context);
    }

    /** 通知から起動された場合、その内容をコールバックへ渡します。起動 Activity から呼び出してください。 */
    public static void processIntent(Context context) {
        PushInternal.getInstance().processIntent(context);
    }

    /** 正確なアラームを設定できるかどうかを返します。 */
    public static boolean canScheduleExactAlarms(Context context) {
        return PushInternal.getInstance().canScheduleExactAlarms(context);
    }
}
