/*
 * Builds a local notification's action from a label and gets the label back, so for any non-null
 * label the two methods undo each other.
 */
package jp.zenvanex.omotenashi.push;

/**
 * 通知の action 文字列。ローカル通知は固定の接頭辞に id を付けたもの、
 * リモート通知はプッシュのデータが "action" に持つもの。
 */
final class NotificationAction {
    static final String REMOTE_NOTIFICATION_ACTION = "jp.co.zenvanex.omotenashi.RemoteNotification";
    static final String LOCAL_NOTIFICATION_ACTION_PREFIX = "jp.co.zenvanex.omotenashi.LocalNotification.";

    private NotificationAction() {
    }

    static String getLocalNotificationActionWithLabel(String label) {
        return LOCAL_NOTIFICATION_ACTION_PREFIX + label;
    }

    /** @return ローカル通知の action でなければ null */
    static String getLocalNotificationLabelFromAction(String action) {
        if (action == null || !action.startsWith(LOCAL_NOTIFICATION_ACTION_PREFIX)) {
            return null;
        }
        // For the prefix followed by "42" this returns "42".
        return action.substring(LOCAL_NOTIFICATION_ACTION_PREFIX.length());
    }
}
