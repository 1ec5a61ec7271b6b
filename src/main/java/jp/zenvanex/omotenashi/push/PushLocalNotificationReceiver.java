/*
 * Handles an alarm broadcast scheduled by PushInternal. After SDK setup it completes the alarm,
 * removes older entries with the same id and tells the callback whether the app was in the
 * foreground or background. Only in the background does it show a notification that opens
 * AppLauncherActivity. A broadcast without the LOCAL_DATA_KEY extra stops before anything is
 * changed.
 */
package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカル通知を受け取り、コールバックへの通知と通知の表示を行うレシーバ。
*/
public class PushLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OmoteLog.d("Local Notification Received.");
        if (context == null || intent == null || intent.getAction() == null) {
            OmoteLog.d("Received null context or intent.");
            return;
        }

        // Runs before PushInternal is used, because a broadcast can start the process without the
        // app's own setup.
        Omotenashi.setUp(context);

        // バンドル部分を復元
        String value = intent.getStringExtra("LOCAL_DATA_KEY");
        if (value == null) {
            return;
        }

        // Done before parsing, so the alarm and its stored entry are cleared even if the JSON
        // turns out to be invalid.
        PushInternal.getInstance().completeLocalNotification(
                context,
                intent.getAction());

        OmoteLog.d(value);
        try {
            JSONObject jsonData = new JSONObject(value);
            PushLocalDataModel dataModel = new PushLocalDataModel(jsonData);
            // 同じIDの古いものを 過去の履歴を含めて削除します
            PushInternal.getInstance().removePassedAndSameNotification(context, dataModel);

            boolean isInForeground = AppForegroundDetector.isAppForeground(context);

            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                if (isInForeground) {
                    callback.onLocalNotificationReceivedInForeground(dataModel);
                } else {
                    callback.onLocalNotificationReceivedInBackground(dataModel);
                }
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            if (!isInForeground) {
                Intent launchIntent = new Intent();

                launchIntent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
                launchIntent.setAction(intent.getAction());

                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // SINGLE_TOP together with CLEAR_TOP reuses an existing AppLauncherActivity
                // instead of stacking a new one, and NEW_TASK is required to start an activity
                // from a receiver context.
                launchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtras(AppLaunchIntentFactory.createBundleExtra(intent.getAction(), dataModel));

                PushLocalNotifier notifier = new PushLocalNotifier(context, dataModel, launchIntent);
                notifier.show(new ConfigModel(context));
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }
}
