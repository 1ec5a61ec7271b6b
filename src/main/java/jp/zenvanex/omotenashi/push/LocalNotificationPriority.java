package jp.zenvanex.omotenashi.push;

/**
 * ローカル通知の優先度。HIGH は省電力 (Doze) 中でもアラームが鳴ります。
 */
public enum LocalNotificationPriority {
    PRIORITY_NORMAL,
    PRIORITY_HIGH
}
