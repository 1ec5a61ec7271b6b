/*
 * Maps an action string to Remote, Local or Unknown; both null and an unmatched string give
 * Unknown.
 */
package jp.zenvanex.omotenashi.push;

/**
 * action 文字列から通知の種類を判別します。
 */
final class NotificationType {
    enum Type {
        Remote,
        Local,
        Unknown
    }

    private NotificationType() {
    }

    static Type getNotificationTypeFromAction(String action) {
        if (action == null) {
            return Type.Unknown;
        }
        // This check runs first, so an action that starts with the local prefix counts as Local
        // even if it also equals the remote action.
        if (action.startsWith(NotificationAction.LOCAL_NOTIFICATION_ACTION_PREFIX)) {
            return Type.Local;
        }
        if (action.equals(NotificationAction.REMOTE_NOTIFICATION_ACTION)) {
            return Type.Remote;
        }
        return Type.Unknown;
    }
}
