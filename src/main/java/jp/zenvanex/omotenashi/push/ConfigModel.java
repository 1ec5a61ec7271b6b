/*
 * Reads the app's manifest meta-data once, in the constructor, and answers the notification
 * channel name and the sender ID from it, with a default for each missing key.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * AndroidManifest.xml の meta-data にあるプッシュ通知の設定。
 */
class ConfigModel {
    private static final String KEY_NOTIFICATION_CHANNEL_NAME = "OMOTENASHI_NOTIFICATION_CHANNEL_NAME";
    private static final String KEY_SENDER_ID = "OMOTENASHI_GCM_SENDER_ID";

    private static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Notification";

    /**
     * Never null, so the getters need no null check.
     */
    private final Bundle mMetaData;

    ConfigModel(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves metaData null; the failure is only logged.
            OmoteLog.printStackTrace(e);
        }
        // meta-data が無ければ既定値
        mMetaData = (metaData != null) ? metaData : new Bundle();
    }

    /** 通知チャンネル "default" の表示名 */
    String getNotificationChannelName() {
        // The default also applies when the key holds a value that is not a string.
        return mMetaData.getString(KEY_NOTIFICATION_CHANNEL_NAME, DEFAULT_NOTIFICATION_CHANNEL_NAME);
    }

    /**
     * GCM の送信者ID。数字だけの値は整数として読まれてしまうため、meta-data には文字列リソースで指定します。
     * 無ければ空文字列。
     */
    String getSenderId() {
        return mMetaData.getString(KEY_SENDER_ID, "");
    }
}
