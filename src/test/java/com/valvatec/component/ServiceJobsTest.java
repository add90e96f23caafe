package com.valvatec.component;

import static com.valvatec.Host.app;
import static com.valvatec.Host.idleUntil;
import static com.valvatec.Host.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import com.valvatec.Host;
import com.valvatec.DeviceMedia;
import com.valvatec.StandIn;
import com.valvatec.files.FileVault;
import com.valvatec.launcher.application.LauncherApplication;
import com.valvatec.launcher.db.DbStats;
import com.valvatec.model.MediaItem;
import com.valvatec.prefs.AppPreferences;
import com.valvatec.prefs.FileDao;
import com.valvatec.user.LoginActivity;
import com.valvatec.util.AesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** MyService's actions as the app and the system start them, and BootReceiver's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServiceJobsTest {

    /**
     * One day in milliseconds (86,400,000), the lower bound the rescheduling checks compare alarm
     * times against.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Read and written by the tests through the same preferences class the app uses. Created only
     * after StandIn.use has stored the server URL.
     */
    private AppPreferences prefs;

    /**
     * The reset must come first: the application is lazy, so its statics have to be as in a new
     * process before app() first brings it up.
     */
    @Before
    public void setUp() throws Exception {
        // A new app process: the launcher data and the receiver's gate of an earlier test go before the app starts.
        Host.newProcess();
        StandIn.use(app());
        prefs = new AppPreferences(app());
        // Drains what the app started while it came up, so each test's own start(...) runs only
        // the intents it sends.
        runStartedServices();
    }

    /**
     * Going through the app's startService records the intent as a device would.
     * runStartedServices then builds the service, delivers the command and idles the looper.
     */
    private static void start(String action) throws Exception {
        app().startService(new Intent(app(), MyService.class).setAction(action));
        runStartedServices();
    }

    /** The alarm the app set for a MyService action, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        // Looks at every alarm still scheduled and skips any without a PendingIntent. It returns
        // the first whose saved intent carries the action, and null when none does, which the
        // tests use to prove an alarm was cancelled.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Sends the alarm's PendingIntent as the alarm going off would, then runs whatever service
     * that recorded.
     */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        runStartedServices();
    }

    /** Whether the analytics stand-in was handed the event with the given parameter. */
    private static boolean logged(String event, String param) {
        // The analytics calls show up in the log under this tag. The "event <id> " prefix with its
        // trailing space keeps id 3008 from matching a longer id that starts with it; the
        // parameter may appear anywhere in the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("event " + event + " ") && item.msg.contains(param)) return true;
        }
        return false;
    }

    @Test
    public void initAppRegistersTheDeviceSchedulesTheVipCheckAndLoadsTheLauncherItems() throws Exception {
        Host.installApps("com.example.notes");
        // The row count is taken after the first install only, so the second app is the one
        // loading must add: with N rows here the wait is for N + 1.
        int items = new DbStats(app()).getItemStat();
        Host.installApps("com.example.compass");
        long before = System.currentTimeMillis();
        start(MyService.ACTION_INIT_APP);

        // The items are loaded and matched with the installed apps: the app installed since gets its row.
        assertTrue(idleUntil(() -> new DbStats(app()).getItemStat() == items + 1));
        assertFalse(prefs.getCloudReturnDeviceId().isEmpty());
        // The VIP check is armed at least a day ahead, and at exactly the time the app stored in
        // its preferences.
        long at = alarmFor(MyService.ACTION_CHECK_USER_VIP_STATUS).getTriggerAtMs();
        assertTrue(at >= before + DAY && at == prefs.getCheckVipStatusDaytime());
        assertTrue(prefs.getUnfinishedTransactions().isEmpty());
    }

    @Test
    public void initAfterLoginGivesAVaultFileWithoutARowItsRow() throws Exception {
        String user = "vault-owner@example.org";
        prefs.setUserName(user);
        File dir = FileVault.getTypeDir(user, 1, app());
        // The number before the underscore becomes the item's hideTime. The rest is the original
        // name encrypted with the user name as key, which the rebuilt row decrypts back to
        // beach.jpg.
        File photo = new File(dir, "1700000000000_" + AesUtil.encryptHex("beach.jpg", user));
        DeviceMedia.write(photo, new byte[200]);

        start(MyService.ACTION_INIT_AFTER_LOGIN);

        FileDao dao = new FileDao(app());
        assertTrue(idleUntil(() -> dao.queryByType(1, user).size() == 1));
        MediaItem item = dao.queryByType(1, user).get(0);
        assertEquals("beach.jpg", item.name);
        assertEquals(photo.getAbsolutePath(), item.path);
        assertEquals(1700000000000L, item.hideTime);
    }

    @Test
    public void aFailedDeviceRefreshIsReplayedWhenTheNetworkReturns() throws Exception {
        // The server does not know this device yet: the refresh fails and is kept as pending.
        prefs.setCloudReturnDeviceId("999999");
        start(MyService.ACTION_REFRESH_DEVICE_INFOS);
        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_UNFINISH_NET_TRANSCTION) != null));
        // Exactly one pending entry, the refresh, is queued.
        assertEquals("[" + MyService.ACTION_REFRESH_DEVICE_INFOS + "]", prefs.getUnfinishedTransactions().toString());

        start(MyService.ACTION_REGISTER_DEVICE_INFOS);
        assertTrue(idleUntil(() -> !prefs.getCloudReturnDeviceId().equals("999999")));

        // Network back: the receiver sets an alarm and closes its gate until the check has run the pending refresh.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(MyService.ACTION_HANDLE_NETWORK_STATUS_CHANGE);
        assertNotNull(alarm);
        // Right after the broadcast the receiver's gate is closed, and it stays so until the
        // network handling has run.
        assertFalse(BootReceiver.canHandleNetChange);
        fire(alarm);
        assertTrue(idleUntil(() -> BootReceiver.canHandleNetChange));
        // Runs the pending-transaction check that the network handling started. That check replays
        // the refresh, empties the queue and cancels its own alarm.
        runStartedServices();
        assertTrue(idleUntil(() -> prefs.getUnfinishedTransactions().isEmpty()));
        assertNull(alarmFor(MyService.ACTION_CHECK_UNFINISH_NET_TRANSCTION));
    }

    @Test
    public void vipCheckStoresWhatTheServerAnswersAndUnlocksNothing() throws Exception {
        StandIn.signIn("vip-check@example.org", "secret123");
        // Local values that would mean a paid account: the check replaces them with the server's.
        prefs.setUserLevel("3");
        prefs.setUserDeadline("2099-12-31");

        start(MyService.ACTION_CHECK_USER_VIP_STATUS);

        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_USER_VIP_STATUS) != null));
        // One minute of slack below a full day allows for the time the check itself took.
        assertTrue(alarmFor(MyService.ACTION_CHECK_USER_VIP_STATUS).getTriggerAtMs() > System.currentTimeMillis() + DAY - 60000);
        assertEquals("1", prefs.getUserLevel());
        assertEquals("", prefs.getUserDeadline());
        assertEquals("vip-check@example.org", prefs.getUserName());
        assertTrue(prefs.getUnfinishedTransactions().isEmpty());
    }

    @Test
    public void vipCheckWithAnUnknownTokenIsQueuedAndWithoutATokenNothingRuns() throws Exception {
        // Without a user token the check neither calls the server nor queues anything.
        start(MyService.ACTION_CHECK_USER_VIP_STATUS);
        Host.idle();
        assertTrue(prefs.getUnfinishedTransactions().isEmpty());

        // A token the server rejects makes the check fail, so it is queued for replay and the
        // pending check is armed.
        prefs.setUserToken("no-such-token");
        start(MyService.ACTION_CHECK_USER_VIP_STATUS);
        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_UNFINISH_NET_TRANSCTION) != null));
        assertEquals("[" + MyService.ACTION_CHECK_USER_VIP_STATUS + "]", prefs.getUnfinishedTransactions().toString());
    }

    @Test
    public void upgradeCheckNotifiesOfANewerVersionAndRearmsItself() throws Exception {
        long before = System.currentTimeMillis();
        start(MyService.ACTION_CHECK_SOFTWARE_UPGRADE);

        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_SOFTWARE_UPGRADE) != null));
        // The next upgrade check is armed at least five days ahead.
        assertTrue(alarmFor(MyService.ACTION_CHECK_SOFTWARE_UPGRADE).getTriggerAtMs() >= before + 5 * DAY);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The upgrade notice is posted under id 1.
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("s/files/privacy-1.1.apk"));
    }

    @Test
    public void firstLaunchChecksForAnUpgradeAndABootRearmsTheCheckAtItsStoredTime() throws Exception {
        // A first launch of the entry activity is enough to start the upgrade check.
        Host.launch(LoginActivity.class); // the MAIN/LAUNCHER entry, first launch
        runStartedServices();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(1) != null));
        Notification notification = shadowOf(nm).getNotification(1);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" 1.1 is available"));
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getDataString().endsWith("s/files/privacy-1.1.apk"));

        // A stored upgrade time two days ahead: after boot the check must be re-armed at exactly
        // this time rather than run now.
        long upgradeAt = System.currentTimeMillis() + 2 * DAY;
        prefs.setSoftwareUpgradeDaytime(upgradeAt);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        runStartedServices();
        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_SOFTWARE_UPGRADE).getTriggerAtMs() == upgradeAt));
    }

    @Test
    public void dailyReportSendsTheSwitchesAndTheLauncherCounts() throws Exception {
        // Clearing the log keeps events logged by earlier tests in this JVM from satisfying
        // logged().
        ShadowLog.clear();
        start(MyService.ACTION_REPORT_BUTTON_STATUS);

        int items = new DbStats(app()).getItemStat();
        // Waits for one event of the report, then checks the rest without waiting, as they are
        // expected to have been logged by then.
        assertTrue(idleUntil(() -> logged("3009", "value=0")));
        // The app is the only home screen installed (status 0 = on); nothing is paid or bound to Dropbox.
        assertTrue(logged("10000", "status=0"));
        assertTrue(logged("11001", "status=1"));
        assertTrue(logged("3016", "value=false"));
        assertTrue(logged("3018", "value=" + prefs.isPhotoAutoSync()));
        assertTrue(logged("3019", "value=" + prefs.isVideoAutoSync()));
        assertTrue(logged("3020", "value=" + prefs.isOtherAutoSync()));
        // The comma after the count stops, for example, 12 from matching a logged 120.
        assertTrue(logged("3008", "value=" + items + ","));
    }

    @Test
    public void bootReceiverStartsTheActionsForBootNetworkAndReplacement() throws Exception {
        // Mounted storage lets the boot handling run its storage scan, which sets sdcardScanned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long vipAt = System.currentTimeMillis() + 3 * 60 * 60 * 1000;
        // The VIP check time is set three hours ahead; after boot its alarm must be at exactly
        // this time.
        prefs.setCheckVipStatusDaytime(vipAt);

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // The boot broadcast itself only records the service start; it is peeked here before
        // anything runs.
        assertEquals(MyService.ACTION_HANDLE_BOOT_COMPLETED, shadowOf(app()).peekNextStartedService().getAction());
        ShadowAlarmManager.ScheduledAlarm report = alarmFor(MyService.ACTION_REPORT_BUTTON_STATUS);
        // The daily report is a repeating alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, report.getIntervalMs());
        runStartedServices();
        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_USER_VIP_STATUS) != null));
        assertEquals(vipAt, alarmFor(MyService.ACTION_CHECK_USER_VIP_STATUS).getTriggerAtMs());
        // No upgrade check time is stored: the check runs at boot and sets its next time.
        assertTrue(idleUntil(() -> prefs.getSoftwareUpgradeDaytime() > 0));
        assertTrue(idleUntil(() -> LauncherApplication.sdcardScanned));
        // Cleared so a later wait on the flag cannot pass on this test's scan.
        LauncherApplication.sdcardScanned = false;

        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.idle();
        // Robolectric registers manifest receivers without their <data> filters, so these are handed to the receiver.
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName())));
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        // runStartedServices already took the boot's services, so these are the only two starts
        // left. The other package's replacement started nothing.
        assertEquals(2, started.size());
        assertEquals(MyService.ACTION_HANDLE_SELF_PACKAGE_REPLACED, started.get(0).getAction());
        assertEquals(MyService.ACTION_REPLACE_APP, started.get(1).getAction());
        assertEquals(app().getPackageName(), started.get(1).getStringExtra("packageName"));
        // After a replacement the device infos are refreshed (this device is not registered: queued).
        runStartedServices();
        // The refresh after a replacement fails for this unregistered device, so it is queued and
        // the pending check armed.
        assertTrue(idleUntil(() -> alarmFor(MyService.ACTION_CHECK_UNFINISH_NET_TRANSCTION) != null));
        assertEquals("[" + MyService.ACTION_REFRESH_DEVICE_INFOS + "]", prefs.getUnfinishedTransactions().toString());
    }
}
