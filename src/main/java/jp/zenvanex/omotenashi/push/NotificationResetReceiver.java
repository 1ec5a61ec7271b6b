/*
 * Broadcast receiver that, for any intent it receives, logs the intent's action and then has the
 * PushInternal singleton re-arm every saved local notification for the given context.
 */
package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * PushInternal.initialize で登録されるレシーバ。
 * 受信すると保存済みのローカル通知をすべて設定し直します。
 */
class NotificationResetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OmoteLog.d("Reset Local Notification: %s", intent.getAction());
        PushInternal.getInstance().rescheduleLocalNotification(context);
    }
}
