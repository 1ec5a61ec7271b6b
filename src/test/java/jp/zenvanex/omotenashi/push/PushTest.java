/*
 * Exercises the push module as an app would use it, under Robolectric. TestSdk sets the core SDK
 * up against a local OmotenashiApiServer, and Push is then initialized with Firebase options and a
 * recording callback. Each test drives a Push call, an alarm, a broadcast or an activity launch.
 * It then checks the callback log, the server's recorded requests, the stored notifications, the
 * alarms and the shown notifications. Work ends on background threads and the main looper, so
 * checks come after idling the looper, either until a condition holds (await) or for a fixed
 * number of rounds when asserting that nothing more happened (settle).
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.FirebaseOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.core.TestSdk;
import omotenashi.server.OmotenashiApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

/** Each push job driven as an app drives it, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Put in the meta-data as OMOTENASHI_GCM_SENDER_ID; the registration test compares the sent
     * token with the InstanceID token for this sender.
     */
    private static final String SENDER_ID = "sender-1";

    private Application context;
    private ComponentName launchActivity;
    private OmotenashiApiServer server;
    /** What the callback heard, as "method:value". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Each method appends its name and value to heard, so a test can assert the order of calls as
     * one list; Result values appear through their string form, such as success.
     */
    private final PushCallback callback = new PushCallback() {
        @Override public void onRegistrationTokenReceived(String token) { heard.add("token:" + token); }
        @Override public void onNotificationCountryChanged(Result result) { heard.add("country:" + result); }
        @Override public void onNotificationEnableChanged(Result result) { heard.add("enable:" + result); }
        @Override public void onLaunchFromRemotePushNotification(PushRemoteDataModel model, JSONObject extra) {
            heard.add("remote:" + model.getMessageId());
        }
        @Override public void onLaunchFromLocalNotification(PushLocalDataModel model) { heard.add("launch:" + model.getId()); }
        @Override public void onLocalNotificationReceivedInForeground(PushLocalDataModel model) { heard.add("foreground:" + model.getId()); }
        @Override public void onLocalNotificationReceivedInBackground(PushLocalDataModel model) { heard.add("background:" + model.getId()); }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = OmotenashiApiServer.start(0);
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.targetSdkVersion = 34;
        Bundle metaData = TestSdk.metaData(server, "appid_push");
        metaData.putString("OMOTENASHI_GCM_SENDER_ID", SENDER_ID);
        // Registers a MAIN/LAUNCHER activity in the package; the tap test expects
        // AppLauncherActivity to start this component.
        launchActivity = new ComponentName(context, "app.MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launchActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launchActivity, launcher);

        TestSdk.setUp(metaData);
        Push.initialize(context, new FirebaseOptions.Builder()
                .setApplicationId("1:42:android:push").setApiKey("key").setProjectId("push").build(), callback);
    }

    @After
    public void tearDown() {
        TestSdk.tearDown();
        server.stop();
    }

    @Test
    public void initializeCreatesTheDefaultChannelAndRegistersTheResetReceiver() {
        // Initialization is expected to create the channel default, which the notification shown
        // in the background later uses.
        assertNotNull(notificationManager().getNotificationChannel("default"));
        // Android 14 refuses an unflagged receiver of app broadcasts from a target of 34; Robolectric doesn't check.
        ShadowApplication.Wrapper reset = shadowOf(context).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("jp.co.zenvanex.omotenashi.ResetNotification")).findFirst().get();
        // Either flag passes; the check is only that one was given.
        assertTrue((reset.flags & (Context.RECEIVER_EXPORTED | Context.RECEIVER_NOT_EXPORTED)) != 0);
    }

    @Test
    public void startPushSendsTheFirebaseTokenOnceTheAppViewerIdExists() throws Exception {
        // Before any app viewer id exists, startPush must neither call back nor send event 10002.
        // The main looper is advanced 3 s and then settled, so delayed work has had its chance.
        Push.startPush(context, "JP");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        assertTrue(heard.isEmpty());
        assertTrue(events("10002").isEmpty());

        // Once the viewer id is stored, the token is expected first, then country:success. The
        // 10002 request carries the token as ITEM_NAME and the country as ORDER_ID.
        Omotenashi.sendConversion("viewer-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> heard.contains("country:success"));
        String token = heard.get(0).substring("token:".length());
        assertTrue(token.startsWith("fcm-"));
        assertEquals("country:success", heard.get(1));
        OmotenashiApiServer.Request sent = events("10002").get(0);
        assertEquals(token, sent.body.get("ITEM_NAME"));
        assertEquals("JP", sent.body.get("ORDER_ID"));

        // A second startPush with the same country adds no callback and no second 10002 request.
        Push.startPush(context, "JP");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(2, heard.size());
        assertEquals(1, events("10002").size());
    }

    @Test
    public void registrationServiceSendsTheGcmTokenOfTheSenderId() throws Exception {
        Omotenashi.sendConversion("viewer-1");
        // The service is started directly with the country FR and is expected to send the GCM
        // token that InstanceID gives for SENDER_ID.
        Robolectric.buildService(PushRemoteRegistrationIntentService.class,
                PushRemoteRegistrationIntentService.createIntent(context, "FR")).create().startCommand(0, 1);
        await(() -> events("10002").size() == 1);
        OmotenashiApiServer.Request sent = events("10002").get(0);
        assertEquals(InstanceID.getInstance(context).getToken(SENDER_ID, "GCM", null), sent.body.get("ITEM_NAME"));
        assertEquals("FR", sent.body.get("ORDER_ID"));
    }

    @Test
    public void notificationsEnabledIsStoredAndSent() throws Exception {
        Omotenashi.sendConversion("viewer-1");
        // Enabled by default. Setting it to false is stored at once, while the request's result
        // arrives later as enable:success.
        assertTrue(Push.isRemoteNotificationEnabled(context));
        Push.setNotificationsEnabled(context, false);
        assertFalse(Push.isRemoteNotificationEnabled(context));
        await(() -> heard.size() == 1);

        // This sends ON but leaves the stored setting false, as the last assertion shows.
        Push.sendIsEnablePush(context, true);
        await(() -> heard.size() == 2);
        assertEquals(List.of("enable:success", "enable:success"), heard);
        assertEquals(List.of("OFF", "ON"), events("10003").stream().map(r -> r.body.get("ITEM_NAME")).collect(Collectors.toList()));
        assertFalse(Push.isRemoteNotificationEnabled(context));
    }

    @Test
    public void localNotificationFiresToTheCallbackAndInTheBackgroundIsShown() throws Exception {
        // Ten minutes ahead; the alarm's trigger time must equal this Calendar exactly.
        Calendar at = inMinutes(10);
        Push.scheduleLocalNotification(context, "daily", "Title", at, "Text",
                LocalNotificationPriority.PRIORITY_HIGH, 0, null, "{\"stage\":3}");
        assertEquals(List.of("daily"), storedIds());
        ScheduledAlarm alarm = alarmManager().getScheduledAlarms().get(0);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);

        // In the foreground, the callback is told and nothing is shown, and the fired entry leaves
        // the store.
        setForeground(true);
        fire(alarm);
        assertEquals(List.of("foreground:daily"), heard);
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertTrue(storedIds().isEmpty());

        // Scheduled again under the same id, since firing removed it.
        Push.scheduleLocalNotification(context, "daily", "Title", at, "Text",
                LocalNotificationPriority.PRIORITY_NORMAL, 0, null, "{\"stage\":3}");
        setForeground(false);
        // In the background, the notification is shown on channel default with the scheduled title
        // and text.
        fire(alarmManager().getScheduledAlarms().get(0));
        assertEquals("background:daily", heard.get(1));
        Notification shown = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("default", shown.getChannelId());
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelRemovesTheAlarmAndTheStoredNotification() {
        Push.scheduleLocalNotification(context, "a", "A", inMinutes(10), "a", LocalNotificationPriority.PRIORITY_NORMAL, 0, null, null);
        Push.scheduleLocalNotification(context, "b", "B", inMinutes(20), "b", LocalNotificationPriority.PRIORITY_NORMAL, 0, null, null);
        // Cancel returns true only while the id is stored, so a second cancel of a returns false
        // and b keeps its alarm.
        assertTrue(Push.cancelLocalNotification(context, "a"));
        assertFalse(Push.cancelLocalNotification(context, "a"));
        assertEquals(List.of("b"), storedIds());
        assertEquals(1, alarmManager().getScheduledAlarms().size());

        Push.cancelAllLocalNotification(context);
        assertTrue(storedIds().isEmpty());
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
    }

    @Test
    public void tappingALocalNotificationOpensTheAppAndProcessIntentReportsIt() {
        Push.scheduleLocalNotification(context, "tap", "Title", inMinutes(10), "Text", LocalNotificationPriority.PRIORITY_NORMAL, 0, null, null);
        setForeground(false);
        fire(alarmManager().getScheduledAlarms().get(0));
        Notification shown = shadowOf(notificationManager()).getAllNotifications().get(0);

        // The shown notification's content intent opens AppLauncherActivity, which starts the
        // app's launcher activity and finishes itself.
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(launchActivity, shadowOf(launcher).getNextStartedActivity().getComponent());

        // processIntent then reports the tapped notification and clears it. It is heard.get(1)
        // because background:tap was heard first.
        Push.processIntent(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("launch:tap", heard.get(1));
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingARemoteNotificationReportsItAndSendsTheLaunchEvent() throws Exception {
        Omotenashi.sendConversion("viewer-1");
        // messageId is expected as LABEL, message as ITEM_NAME, and params as JSON text in SKU of
        // the 10001 request.
        Intent remote = new Intent(NotificationAction.REMOTE_NOTIFICATION_ACTION)
                .putExtra("action", NotificationAction.REMOTE_NOTIFICATION_ACTION)
                .putExtra("extra", "{\"notificationId\":\"7\",\"messageId\":\"m-1\",\"message\":\"Hello\","
                        + "\"sendDate\":\"2024-05-01 09:00:00\",\"params\":{\"stage\":3}}");
        // Launching only records the intent; the callback and the request follow processIntent.
        Robolectric.buildActivity(AppLauncherActivity.class, remote).setup();

        Push.processIntent(context);
        await(() -> events("10001").size() == 1);
        assertEquals(List.of("remote:m-1"), heard);
        OmotenashiApiServer.Request sent = events("10001").get(0);
        assertEquals("m-1", sent.body.get("LABEL"));
        assertEquals("Hello", sent.body.get("ITEM_NAME"));
        assertEquals("{\"stage\":3}", sent.body.get("SKU"));
    }

    @Test
    public void resetBroadcastSetsTheStoredAlarmsAgain() {
        Calendar at = inMinutes(10);
        Push.scheduleLocalNotification(context, "r", "R", at, "r", LocalNotificationPriority.PRIORITY_NORMAL, 0, null, null);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled directly through AlarmManager, leaving the stored entry, so the
        // reset broadcast must rebuild the alarm from the store.
        am.cancel(alarmManager().getScheduledAlarms().get(0).operation);
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());

        context.sendBroadcast(new Intent("jp.co.zenvanex.omotenashi.ResetNotification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at.getTimeInMillis(), alarmManager().getScheduledAlarms().get(0).triggerAtTime);
    }

    // ---- helpers

    private static Calendar inMinutes(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        return at;
    }

    /** Delivers the alarm's broadcast as the system does. */
    private void fire(ScheduledAlarm alarm) {
        // Calls the receiver with the intent held by the alarm's PendingIntent, then idles the
        // main looper so posted work runs.
        new PushLocalNotificationReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Robolectric's ActivityManager then lists one process for this package, with foreground
        // or cached importance; the fire tests expect this to decide between the foreground
        // callback and a shown notification.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        // A new pool on the same context is read, so the ids come from what Push stored.
        new NotificationPool(context).getNotificationObjectListIterator().forEachRemaining(m -> ids.add(m.getId()));
        return ids;
    }

    /**
     * Matches the EVENT_ID query parameter and keeps the server's arrival order.
     */
    private List<OmotenashiApiServer.Request> events(String eventId) {
        return server.getRequests().stream()
                .filter(r -> eventId.equals(r.query.get("EVENT_ID"))).collect(Collectors.toList());
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the main looper until the condition holds; the SDK's requests finish on threads of their own. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s, twice that of TestSdk.await, and the looper is idled before each 20
        // ms sleep.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets work on other threads finish, for checks that nothing more happens. */
    private static void settle() throws InterruptedException {
        // Twenty-five rounds of an idle and a 20 ms sleep, about half a second.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
