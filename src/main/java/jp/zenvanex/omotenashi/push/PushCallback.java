/*
 * Callbacks from the push module to the app: a received token, the success or failure of the
 * country and enable updates, and launches from, or receipts of, remote and local notifications.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONObject;

/**
 * アプリが Push.initialize で渡すコールバック。
 */
public interface PushCallback {
    enum Result {
        success,
        failure;

        /**
         * Maps a boolean outcome to the enum: true gives success and false gives failure.
         */
        public static Result getResult(boolean isSuccess) {
            return isSuccess ? success : failure;
        }
    }

    void onRegistrationTokenReceived(String token);

    void onNotificationCountryChanged(Result result);

    void onNotificationEnableChanged(Result result);

    /** @param extra リモート通知の "extra" */
    void onLaunchFromRemotePushNotification(PushRemoteDataModel dataModel, JSONObject extra);

    void onLaunchFromLocalNotification(PushLocalDataModel dataModel);

    void onLocalNotificationReceivedInForeground(PushLocalDataModel dataModel);

    void onLocalNotificationReceivedInBackground(PushLocalDataModel dataModel);
}
