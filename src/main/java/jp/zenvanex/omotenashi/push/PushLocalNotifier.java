/*
 * Builds and posts one local notification from a saved model. show derives an integer id from the
 * model and wraps the given intent in a PendingIntent keyed by that id. It then uses a
 * channel-aware builder on Oreo and later, and posts with auto-cancel so that a tap dismisses the
 * notification. Posting again with the same id replaces the earlier notification.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * ローカル通知を通知領域に表示します。タップすると渡された Intent の Activity が開きます。
 */
class PushLocalNotifier {
    /**
     * Channel id for every local notification on Oreo and later; the builder is bound to this id,
     * so a channel must exist under it before notify is called.
     */
    static final String CHANNEL_ID = "default";

    private final Context mContext;
    private final PushLocalDataModel mModel;
    private final Intent mIntent;

    PushLocalNotifier(Context context, PushLocalDataModel model, Intent intent) {
        mContext = context;
        mModel = model;
        mIntent = intent;
    }

    void show(ConfigModel config) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Parsing the hash string back gives the same int for the same model id. That int is used
        // as both the PendingIntent request code and the notify id, so each model id has its own
        // pending intent and its own notification slot.
        int notificationId = Integer.parseInt(mModel.getNotificationId());

        // S 以降は PendingIntent の可変性の指定が必須
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationId, mIntent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // initialize を経ずに受信した場合に備え、チャンネルを用意する
            PushInternal.getInstance().createNotificationChannel(mContext, config.getNotificationChannelName());
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }

        // アイコン未指定 (0) ならアプリのアイコン
        int smallIcon = mModel.getSmallIconResource();
        if (smallIcon == 0) {
            smallIcon = mContext.getApplicationInfo().icon;
        }

        Notification notification = builder
                .setContentTitle(mModel.getTitle())
                .setContentText(mModel.getText())
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        OmoteLog.d("Show Local Notification: id=%s, notificationId=%d", mModel.getId(), notificationId);
        manager.notify(notificationId, notification);
    }
}
