/*
 * Manages push and local notifications through one process-wide instance. initialize stores the
 * callback, sets up a FirebaseApp, creates the notification channel and registers a reset
 * receiver. startPush waits until an app viewer id exists, then updateCountry fetches the FCM
 * token and hands token and country to sendUidAndTokenWithListener, which records both so that a
 * later send with unchanged values is skipped. Local notifications are stored in a
 * NotificationPool and handed to AlarmManager as broadcasts to PushLocalNotificationReceiver.
 * Because the request code is always 1, the action built from the notification id is what tells
 * one alarm from another. processIntent needs a callback set by initialize; it takes the launch
 * intent and routes it to the remote or local launch callback.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;

import jp.zenvanex.omotenashi.core.Component;
import jp.zenvanex.omotenashi.core.EventApiListener;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

class PushInternal {
    /**
     * Name under which a separately configured FirebaseApp is registered when initialize receives
     * options; without options the default app is used instead.
     */
    private static final String FIREBASE_INSTANCE_NAME = "omo-fcm";
    /**
     * Set by the first successful initialize and kept afterwards, even if a later call passes
     * different options; updateCountry only logs an error while it is null.
     */
    private FirebaseApp firebaseApp; //Firebaseのインスタンス取得に利用
    /**
     * Adapts the instance-id task: on success the token is handed to onTokenReceived on the main
     * looper, and on failure only an error is logged, so the subclass is never called.
     */
    abstract class OnCompleteInstanceIdListener implements OnCompleteListener<InstanceIdResult> {
        @Override
        public void onComplete(Task<InstanceIdResult> task) {
            if (task.isSuccessful()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    onTokenReceived(task.getResult().getToken());
                });
            } else {
                Exception e = task.getException();
                if (e == null) {
                    OmoteLog.e("FCM token is not registered.");
                } else {
                    OmoteLog.e("FCM token is not registered. (%s)", e.getMessage());
                }
            }
        }

        /**
         * Always invoked on the main looper.
         */
        protected abstract void onTokenReceived(String token);
    }

    /**
     * Initialization-on-demand holder: the JVM creates the single instance lazily and
     * thread-safely the first time getInstance is called.
     */
    private static class PushHolder {
        private static final PushInternal instance = new PushInternal();
    }

    /**
     * Together with _token, holds the last values recorded by a send; isNewCountry and isNewToken
     * compare against them, and the setters never overwrite them with an empty string.
     */
    private String _country;         // 設定された国
    private String _token;           // 設定されたトークン

    /**
     * Manifest meta-data key: when it is true, the exact-alarm permission broadcast is subscribed
     * to and the reschedule check runs in scheduleLocalNotification and processIntent.
     */
    private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED =
            "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    /**
     * Null until initialize runs; processIntent throws while it is null, and the other paths skip
     * their callbacks.
     */
    PushCallback _callback;
    private Context _resetReceiverContext;   // リセット用レシーバを登録したアプリケーション

    private PushInternal() {
    }

    public static PushInternal getInstance() {
        return PushHolder.instance;
    }

    public PushCallback getCallback() {
        return _callback;
    }

    /**
     * The callback is replaced on every call, but Firebase is set up only while firebaseApp is
     * null. An IllegalStateException from Firebase, such as a duplicate app name or a missing
     * default app, is logged and rethrown, so the channel and the receiver are then not set up.
     */
    public void initialize(Context context, FirebaseOptions options, PushCallback callback) {
        // Push Callback instanceの登録
        _callback = callback;

        if (firebaseApp == null) {
            try {
                if (options != null) {
                    firebaseApp = FirebaseApp.initializeApp(context, options, FIREBASE_INSTANCE_NAME);
                } else {
                    firebaseApp = FirebaseApp.getInstance();
                }
            } catch (IllegalStateException e) {
                OmoteLog.e("Firebase initialize error: %s", e.getMessage());
                throw e;
            }
        }
        // Runs on every initialize; creating a channel whose id already exists is allowed by the
        // platform and updates its name.
        updateNotificationChannel(context);

        registerNotificationResetReceiver(context);
    }

    /**
     * True means exact alarms may be used. An app targeting below Android 12 (S), or a device
     * below S, needs no permission, and otherwise AlarmManager decides. If the target SDK cannot
     * be read, the result is false.
     */
    public boolean canScheduleExactAlarms(Context context) {
        // サポート外のAndroidOS バージョンならばtrue
        int targetSdkVersion;
        try {
            targetSdkVersion = PushInternal.getTargetSdkVersion(context);
        } catch (Exception e) {
            return false;// ensure failed.
        }

        if (targetSdkVersion < Build.VERSION_CODES.S) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    private void registerNotificationResetReceiver(Context context) {
        // One receiver per application: a later initialize in the same process registers none.
        context = context.getApplicationContext();
        if (context == _resetReceiverContext) {
            return;
        }
        _resetReceiverContext = context;
        NotificationResetReceiver receiver = new NotificationResetReceiver();
        IntentFilter intentFilter = new IntentFilter();

        // The permission-state broadcast exists from Android 12 on and is subscribed to only when
        // the manifest opts in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            intentFilter.addAction("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
        }

        // Always subscribed, whatever the manifest flag says.
        intentFilter.addAction("jp.co.zenvanex.omotenashi.ResetNotification");

        // Android 14 refuses an unflagged receiver of app broadcasts from a target of 34 on; the flags
        // exist from 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Reads the boolean manifest meta-data under
     * KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED. A missing key gives false, and a
     * missing metaData bundle throws a NullPointerException that the generic catch turns into
     * false.
     */
    public static boolean doRescheduleOnExactAlarmPermissionStateChanged(Context context) {
        // Manifestへの定義によりコントロールする。
        // Default false.
        // meta-data精査
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            return bundle.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
        }
        return false;
    }

    /**
     * Notification channels exist only from Android 8 (O); below that nothing is done.
     */
    public void updateNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
    }

    /**
     * Stores the flag locally before the request, so the stored value changes even if the server
     * call fails; the callback gets the server outcome isOK on the main thread.
     */
    public void setNotificationsEnabled(Context context, boolean isEnabled) {
        Component.getInstance().getPreference().setNotificationsEnabled(isEnabled);
        Omotenashi.sendIsEnablePush(isEnabled, Omotenashi.isSandbox(),
                new EventApiListener() {
                    @Override
                    public void onRequestResult(boolean isOK) {
                        // Looked up through the singleton when the response arrives, so it sees a
                        // callback set by a later initialize.
                        PushCallback callback = PushInternal.getInstance().getCallback();
                        if (callback != null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                callback.onNotificationEnableChanged(PushCallback.Result.getResult(isOK));
                            });
                        }
                    }
                });
    }

    /**
     * Returns only the value stored by setNotificationsEnabled.
     */
    public boolean isRemoteNotificationEnabled(Context context) {
        return Component.getInstance().getPreference().isNotificationsEnabled();
    }

    /**
     * Guards run in order: an unchanged token is dropped first, then any token sent before a
     * country is known. Example: with _token "A", token "A" returns at the first check; token "B"
     * with an empty _country returns at the second.
     */
    void registerTokenToOmotenashi(Context context, String token) {
        if (!isNewToken(token)) {
            OmoteLog.e("トークンが変更されないまま情報を送信しようとしています。キャンセルしました。");
            return;
        }

        // 国を先に設定
        if (TextUtils.isEmpty(_country)) {
            OmoteLog.e("国を登録する前にトークンを登録しようとしています。キャンセルしました。");
            return;
        }

        // 新しいトークンが来てる可能性があるので値更新
        if (_callback != null) {
            // Posted before the send, so the callback sees the token even if the request later
            // fails.
            new Handler(Looper.getMainLooper()).post(() -> {
                _callback.onRegistrationTokenReceived(token);
            });
        }

        // sendUidAndToken repeats the change check; the token already differs, so it goes on to
        // record the values and send them.
        sendUidAndToken(context, token, _country);
    }

    /**
     * Sends the flag without writing the stored preference.
     */
    public void sendIsEnablePush(Context context, boolean isEnabled) {
        Omotenashi.sendIsEnablePush(isEnabled, Omotenashi.isSandbox(),
                new EventApiListener() {
                    @Override
                    public void onRequestResult(boolean isOK) {
                        if (_callback != null) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                _callback.onNotificationEnableChanged(PushCallback.Result.getResult(isEnabled));
                            });
                        }
                    }
                });
    }

    /**
     * Skips the send only when both token and country equal the recorded ones; a change in either
     * is enough. No listener is passed, so the caller gets no result.
     */
    public void sendUidAndToken(Context context, String token, String country) {
        if (!isNewToken(token) && !isNewCountry(country)) {
            OmoteLog.e("国およびトークンがどちらも変更されないまま情報を送信しようとしています。キャンセルしました。");
            return;
        }
        sendUidAndTokenWithListener(token, country, Omotenashi.isSandbox(), null);
    }

    /**
     * The check is repeated here because updateCountry calls this method directly. Values are
     * recorded before the request is posted, so a failed request still counts as sent and an
     * identical retry is skipped. Empty values are still sent but not recorded.
     */
    final void sendUidAndTokenWithListener(String token, String country, Boolean sandbox, final EventApiListener listener) {
        if (!isNewToken(token) && !isNewCountry(country)) {
            OmoteLog.e("国およびトークンがどちらも変更されないまま情報を送信しようとしています。キャンセルしました。");
            return;
        }
        setToken(token);
        setCountry(country);

        // The request runs on the main looper after this method has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            Omotenashi.sendUidAndToken(token, country, sandbox, listener);
        });
    }

    // AppViewerIdが設定されるまで1秒ごとに再チェック
    void startPush(final Context context, final String countryCode) {
        // The first check runs after one second. While the app viewer id is empty, the same
        // Runnable is posted again every 1000 ms with no retry limit, and removeCallbacks drops
        // any duplicate post of it. Once the id exists, updateCountry runs once.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(Omotenashi.getAppViewerId())) {
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 1000);
                } else {
                    updateCountry(context, countryCode);
                }
            }
        }, 1000);
    }

    /**
     * The whole body runs on the main looper. It fetches the current instance-id token, notifies
     * the callback only when the token differs from the recorded one, then sends token and
     * country; the country-changed callback receives the server result.
     */
    void updateCountry(Context context, final String country) {
        new Handler(Looper.getMainLooper()).post(() -> {

            if (firebaseApp == null) {
                OmoteLog.e("Firebase is not initialized.");
                return;
            }
            FirebaseInstanceId.getInstance(firebaseApp).getInstanceId()
                    .addOnCompleteListener(new OnCompleteInstanceIdListener() {
                        @Override
                        protected void onTokenReceived(String token) {
                            if (isNewToken(token)) {
                                // 新しいトークンが来てる
                                if (_callback != null) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        _callback.onRegistrationTokenReceived(token);
                                    });
                                }
                            }
                            // Runs even for an unchanged token, so a new country alone still
                            // causes a send. When both values are unchanged the send is skipped
                            // and onNotificationCountryChanged never fires.
                            sendUidAndTokenWithListener(token, country, Omotenashi.isSandbox(), new EventApiListener() {
                                @Override
                                public void onRequestResult(boolean isOK) {
                                    if (_callback != null) {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            _callback.onNotificationCountryChanged(PushCallback.Result.getResult(isOK));
                                        });
                                    }
                                }
                            });
                        }
                    });
        });
    }

    /**
     * アラームをOSへ同期
     */
    public void rescheduleLocalNotification(Context context) {
        // Sets the exact-alarm mark on Android 12 and later; removePassedAndSameNotification
        // clears it again at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Component.getInstance().getPreference().setLastCanExactAlarm();
        }
        PushLocalDataModel item;
        NotificationPool pool = new NotificationPool(context);
        pool.printAllDB();
        Iterator<PushLocalDataModel> it = pool.getNotificationObjectListIterator();
        while (it.hasNext()) {
            item = it.next();
            // A null item is taken as a broken cursor: the pool is rebuilt with recreateDB and the
            // method returns before the pruning step.
            if (item == null) {
                OmoteLog.e("cursor may be broken.");
                pool.recreateDB();
                return;
            }
            scheduleLocalNotification(context, item);
        }

        removePassedAndSameNotification(context, null);
    }

    /**
     * 過去のものと、同じIDのものを削除
     */
    void removePassedAndSameNotification(Context context, PushLocalDataModel targetItem) {
        // 合わせて過去のものの削除も行っていく
        NotificationPool pool = new NotificationPool(context);
        pool.removePassedAndSameNotificationFromDB(targetItem);
        // Clears the mark set by rescheduleLocalNotification and scheduleLocalNotification.
        Component.getInstance().getPreference().deleteLastCanExactAlarm();
    }

    /**
     * The item is stored first, and only a non-null stored item is passed on to AlarmManager; a
     * null from pool.add is logged as an invalid parameter and nothing is scheduled.
     */
    public void scheduleLocalNotification(
            Context context,
            String id,
            String title,
            Calendar cal,
            String text,
            LocalNotificationPriority localNotificationPriority,
            int smallIconResource,
            String largeImageURL,
            String jsonData) {

        PushLocalDataModel item;

        NotificationPool pool = new NotificationPool(context);
        item = pool.add(id, title, cal, text, localNotificationPriority, smallIconResource, largeImageURL, jsonData);

        if (item == null) {
            OmoteLog.e("Invalid Parameter");
            return;
        }
        scheduleLocalNotification(context, item);
    }

    /**
     * From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
     * The same helper is used when creating intents and when looking them up.
     */
    private int getIntentFlags(int baseFlags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return baseFlags | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return baseFlags;
        }
    }

    /**
     * Builds a broadcast to PushLocalNotificationReceiver with an action derived from the id and
     * the JSON data as a string in LOCAL_DATA_KEY. The AlarmManager call is then chosen from the
     * OS version, the target SDK, the exact-alarm permission and the priority.
     */
    private void scheduleLocalNotification(
            Context context,
            PushLocalDataModel item) {

        if (doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            // 利用中のApp
            if (Component.getInstance().getPreference().isNeedToReScheduleLocalNotification()) {
                rescheduleLocalNotification(context);
            }
        }

        String id = item.getId();
        LocalNotificationPriority localNotificationPriority = item.getLocalNotificationPriority();

        // The receiver later maps this action back to the id through
        // getLocalNotificationLabelFromAction.
        String action = NotificationAction.getLocalNotificationActionWithLabel(id);

        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);

        // NOTE: Alarm has an intent whose extra is JSONObject.
        //  Alarm can not handle an intent whose extra is JSONObject. (JSONObject is not primitive type.)
        //  so store JSONObject into StringExtra.
        String value = item.getJsonData().toString();
        intent.setAction(action);
        intent.putExtra("LOCAL_DATA_KEY", value);

        // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same action, so scheduling an id
        // again carries the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                intent,
                getIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int targetSdkVersion;
        try {
            targetSdkVersion = PushInternal.getTargetSdkVersion(context);
        } catch (Exception e) {
            // The item was already stored by this point, but no alarm is set.
            return;  // ensure failed.
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Component.getInstance().getPreference().setLastCanExactAlarm();
        }

        // Case table: when OS and target are both Android 12 or later, exact calls are used only
        // with the permission, and inexact set or setAndAllowWhileIdle otherwise; any other OS
        // from 6 on uses exact calls; 4.4 to 5.1 uses setExact; older devices use set. HIGH
        // priority adds AllowWhileIdle where the branch offers it. Example: Android 13, target 33,
        // no permission, HIGH ends in setAndAllowWhileIdle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                targetSdkVersion >= Build.VERSION_CODES.S) {
            if (canScheduleExactAlarms(context)) {
                // canScheduleExactAlarms = true の場合のみのSET
                if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
                }
            } else {
                OmoteLog.i("Local Notification don't have SCHEDULE_EXACT_ALARM permission");
                if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
                }
            }
            return;
        }

        // Reached when the OS is below 12 or the app targets below 12, where exact alarms need no
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android 6.0 以上

            if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                OmoteLog.i("Local Notification HIGH");
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
            } else {
                OmoteLog.i("Local Notification NORMAL");
                am.setExact(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
            }

        } else {
            // android 5.1 以下
            OmoteLog.i("Local Notification NORMAL");
            // setExact exists from API 19 (KitKat); before that only set is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, item.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * Called by the receiver when an alarm fires. It looks the PendingIntent up without creating
     * one, cancels it if present, and removes the stored entry whose id is recovered from the
     * action.
     */
    public void completeLocalNotification(Context context, String action) {
        // Extras are not part of PendingIntent matching, so the component and the action alone
        // find the intent created in scheduleLocalNotification.
        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);

        // 1 = requestcode
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                intent,
                getIntentFlags(PendingIntent.FLAG_NO_CREATE));

        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        new NotificationPool(context).removeNotificationFromDB(NotificationAction.getLocalNotificationLabelFromAction(action));
    }

    /**
     * Removes the stored entry first, then cancels the alarm only if a matching PendingIntent
     * still exists. Returns true only in that case; an id with no live alarm returns false even
     * though its entry was removed.
     */
    public boolean cancelLocalNotification(Context context, String id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // id 指定のpending intent
        String action = NotificationAction.getLocalNotificationActionWithLabel(id);

        Intent intent = new Intent(context, PushLocalNotificationReceiver.class);
        intent.setAction(action);

        new NotificationPool(context).removeNotificationFromDB(id);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                intent,
                getIntentFlags(PendingIntent.FLAG_NO_CREATE));

        if (pendingIntent != null) {
            // cancel invalidates the PendingIntent, and am.cancel removes any alarm set with it.
            pendingIntent.cancel();
            am.cancel(pendingIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels the alarm of each stored id, then clears the whole pool. A null item rebuilds the
     * pool and returns early, so removeAllNotification is not reached.
     */
    public void cancelAllLocalNotification(Context context) {
        // 予約されていた通知をすべて消す
        PushLocalDataModel item;
        NotificationPool pool = new NotificationPool(context);
        Iterator<PushLocalDataModel> it = pool.getNotificationObjectListIterator();
        while (it.hasNext()) {
            item = it.next();
            if (item == null) {
                OmoteLog.e("cursor may be broken.");
                pool.recreateDB();
                return;
            }
            cancelLocalNotification(context, item.getId());
        }
        pool.removeAllNotification();
    }

    /**
     * Requires initialize to have set a callback. It takes the launch intent held by
     * AppLauncherActivity.IntentHolder and routes it by the action extra to the remote or local
     * branch; a missing intent only logs.
     */
    void processIntent(Context context) {
        //callbackがnullなら未初期化として例外を投げる
        if (_callback == null) {
            throw new IllegalStateException("PushInternal is not initialized.");
        }

        // The same manifest opt-in and reschedule check as in scheduleLocalNotification runs here
        // before the launch intent is handled.
        if (doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            // 利用中のApp 自動追加チェック
            if (Component.getInstance().getPreference().isNeedToReScheduleLocalNotification()) {
                rescheduleLocalNotification(context);
            }
        }

        Intent intent = AppLauncherActivity.IntentHolder.getInstance().popIntent();
        if (intent == null) {
            OmoteLog.v("Application is not launched by notification.");
            return;
        }
        NotificationType.Type type = NotificationType.getNotificationTypeFromAction(intent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_ACTION));

        //  アプリに遷移するインテントからjson形式のデータを取得
        if (type == NotificationType.Type.Remote) {
            OmoteLog.v("Application is launched by remote notification: %s", intent.toString());
            try {
                // extraがあるときだけ反映
                if (intent.hasExtra("extra")) {
                    //intentからアプリを呼び出された際のデータを直接プロパティに反映させる
                    JSONObject extraJson = new JSONObject(intent.getStringExtra("extra"));
                    PushRemoteDataModel dataModel = new PushRemoteDataModel(extraJson);

                    //データをcallbackに返す
                    new Handler(Looper.getMainLooper()).post(() -> {
                        _callback.onLaunchFromRemotePushNotification(dataModel, extraJson);
                    });
                    // 通知IDを取得して該当の通知を消す
                    try {
                        // The notification id arrives as a string and must parse as an int for
                        // NotificationManager.cancel. A non-numeric id is logged, and the launch
                        // is still reported afterwards.
                        removeNotification(context, Integer.parseInt(dataModel.getNotificationId()));
                    } catch (NumberFormatException e) {
                        OmoteLog.e("Notification ID (%s) should be an integer.", dataModel.getNotificationId());
                    }

                    // Reported only for remote launches that carry an "extra" field; a remote
                    // intent without it produces no callback and no report.
                    Omotenashi.sendLaunchFromNotification(dataModel.getMessageId(), dataModel.getMessage(),
                            Omotenashi.isSandbox(), dataModel.getJsonData());
                }
            } catch (JSONException | ParseException e) {
                OmoteLog.printStackTrace(e);
            }
        } else if (type == NotificationType.Type.Local) {
            OmoteLog.v("Application is launched by local notification: %s", intent.toString());
            try {
                //intentからアプリを呼び出された際のデータを直接プロパティに反映させる
                JSONObject extraJson = new JSONObject(intent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_ENVELOP));
                PushLocalDataModel dataModel = new PushLocalDataModel(extraJson);
                //データをcallbackに返す
                new Handler(Looper.getMainLooper()).post(() -> {
                    _callback.onLaunchFromLocalNotification(dataModel);
                });

                // 通知IDを取得して該当の通知を消す
                try {
                    // The same int parsing as in the remote branch; a local launch sends no launch
                    // report.
                    removeNotification(context, Integer.parseInt(dataModel.getNotificationId()));
                } catch (NumberFormatException e) {
                    OmoteLog.e("Notification ID (%s) should be an integer.", dataModel.getNotificationId());
                }
            } catch (JSONException e) {
                OmoteLog.printStackTrace(e);
            }
        } else {
            OmoteLog.e("PushInternal Invalid NotificationType");
        }
    }

    /**
     * NotificationManager.cancel(int) uses a null tag, so it removes only a notification posted
     * with this id and no tag.
     */
    private void removeNotification(Context context, int notificationId) {
        // 該当の通知を消す
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    public NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The name comes from ConfigModel, while the id is always PushLocalNotifier.CHANNEL_ID, so
     * every call updates the same channel.
     */
    private void createNotificationChannel(Context context) {
        ConfigModel config = new ConfigModel(context);
        createNotificationChannel(context, config.getNotificationChannelName());
    }

    /**
     * Every failure is logged and rethrown as a plain Exception. Callers treat it as undecidable:
     * canScheduleExactAlarms returns false, and scheduling and channel creation return early.
     */
    private static int getTargetSdkVersion(Context context) throws Exception {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            if (info == null) {
                throw new Exception("can not get PackageManager");
            }
            return info.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
            throw new Exception("there is no Package");
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new Exception("there is no PackageManager");
        }
    }

    /**
     * The channel is created only when both the device and the app's target SDK are at Android 8
     * or later.
     */
    void createNotificationChannel(Context context, String defaultChannelName) {
        // oreo以降ならチャンネルを作る
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        int targetSdkVersion;
        try {
            targetSdkVersion = PushInternal.getTargetSdkVersion(context);
        } catch (Exception e) {
            return;  // ensure failed.
        }

        if (targetSdkVersion < Build.VERSION_CODES.O) {
            return;
        }

        // If the channel already exists, the platform keeps its user-controlled settings and only
        // updates fields such as the name.
        NotificationChannel channel = new NotificationChannel(PushLocalNotifier.CHANNEL_ID, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = getManager(context);
        if (notificationManager == null) {
            OmoteLog.e("notificationManager is null");
            return;
        }
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Empty input is ignored, so a country once recorded is never cleared.
     */
    private void setCountry(String country) {
        if (TextUtils.isEmpty(country)) {
            return;
        }
        OmoteLog.i("set country : " + country);
        _country = country;
    }

    /**
     * TextUtils.equals treats two nulls as equal. Example: with _country null, null is not new;
     * with _country "JP", null is new.
     */
    public Boolean isNewCountry(String country) {
        return !TextUtils.equals(_country, country);
    }

    private void setToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        OmoteLog.i("set token : " + token);
        _token = token;
    }

    /**
     * Before any send _token is null, so any non-null token counts as new, and null does not.
     */
    public Boolean isNewToken(String token) {
        return !TextUtils.equals(_token, token);
    }
}
