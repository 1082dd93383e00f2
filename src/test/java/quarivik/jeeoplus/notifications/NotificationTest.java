/*
 * Drives message notifications and the notification service's repeating alarm through Robolectric
 * shadows. The first test has a registered peer send two texts to a logged-in account and reads
 * each notification through notificationFrom. Between the two texts it turns vibration off in the
 * notification settings. It then replays the notification's content intent to reach the chat. The
 * second test runs the service so that it schedules the receiver's alarm, then fires that alarm
 * once online to send usage data and once offline to restart the service.
 */
package quarivik.jeeoplus.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import quarivik.jeeoplus.R;
import quarivik.jeeoplus.chat.ChatActivity;
import quarivik.jeeoplus.core.metrics.Telemetry;
import quarivik.jeeoplus.core.utils.CoreHelper;
import quarivik.jeeoplus.mainscreen.MainScreenActivity;
import quarivik.jeeoplus.settings.SettingsActivity;
import quarivik.jeeoplus.settings.SettingsChatSettingActivity;
import quarivik.jeeoplus.settings.SettingsNotificationActivity;
import quarivik.jeeoplus.testsupport.App;
import quarivik.jeeoplus.testsupport.Network;
import quarivik.jeeoplus.testsupport.Peer;
import quarivik.jeeoplus.testsupport.Services;
import quarivik.jeeoplus.testsupport.StandIn;
import quarivik.jeeoplus.testsupport.TestAccount;
import quarivik.jeeoplus.testsupport.Ui;
import quarivik.jeeoplus.testsupport.Wait;

/** Notifications of messages that come in while the chat is not open, and the service behind them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void messageNotifiedAsSetAndTappingItOpensTheChat() {
        TestAccount meera = TestAccount.create("Meera");
        Peer ravi = Peer.register("Ravi");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();

        ravi.sendText(meera, "Dinner at 8?");
        Notification first = notificationFrom(ravi.account, "Dinner at 8?");
        // Masking the defaults bitfield with one flag yields the flag itself when it is set and 0
        // when it is not, so this passes only if the first notification uses the default
        // vibration.
        assertEquals(Notification.DEFAULT_VIBRATE, first.defaults & Notification.DEFAULT_VIBRATE);

        // vibration off in the notification settings: the next one comes without
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.settings_notifications));
        SettingsNotificationActivity notificationSettings = Wait.follow(settings, SettingsNotificationActivity.class);
        // One tap on the vibrate entry flips it from the state it had for the first message, which
        // was on.
        Ui.tap(notificationSettings, notificationSettings.getString(R.string.settings_notification_vibrate));
        ravi.sendText(meera, "Or at 9?");
        Notification second = notificationFrom(ravi.account, "Or at 9?");
        assertEquals(0, second.defaults & Notification.DEFAULT_VIBRATE);
        // Lights still being set shows that the switch cleared only the vibrate bit rather than
        // dropping all defaults.
        assertEquals(Notification.DEFAULT_LIGHTS, second.defaults & Notification.DEFAULT_LIGHTS);

        // the tap opens the main screen, which opens the chat
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        // Starting the main screen from the Intent saved in the content PendingIntent reproduces
        // what a tap on the notification launches; setup carries it through create, start and
        // resume.
        MainScreenActivity opened = Robolectric.buildActivity(MainScreenActivity.class, tap).setup().get();
        ChatActivity chat = Wait.follow(opened, ChatActivity.class);
        // The opened chat must be addressed to the sender's jid through its "to" extra.
        assertEquals(ravi.account.jid(), chat.getIntent().getStringExtra("to"));
    }

    @Test
    public void twoHourlyAlarmSendsUsageWhenOnlineAndRestartsTheServiceWhenNot() throws Exception {
        TestAccount meera = TestAccount.create("Meera");
        MainScreenActivity main = App.startLoggedIn(meera);
        Ui.skipWalkThrough();
        // The alarm is read only after this run, because running the service is what schedules it.
        Services.run(NotificationService.class);
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = restartAlarm(alarms);
        // Two hours is 7,200,000 ms after now; the 60,000 ms delta allows up to a minute between
        // scheduling and this check.
        assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 2, alarm.getTriggerAtMs(), 60000);

        // something counted: the user picks peer-to-peer file sharing (usage 143)
        SettingsActivity settings = Ui.openFromMenu(main, main.getString(R.string.action_settings), SettingsActivity.class);
        Ui.tap(settings, settings.getString(R.string.chat_settings));
        SettingsChatSettingActivity chatSettings = Wait.follow(settings, SettingsChatSettingActivity.class);
        Ui.tap(chatSettings, chatSettings.getString(R.string.settings_chat_share_files));
        Ui.tap(Ui.dialog(), chatSettings.getString(R.string.label_share_files_p2p));

        // Sending the alarm's PendingIntent delivers it to the receiver as the alarm manager
        // would, while the network is still on.
        alarm.operation.send();
        String line = Wait.forValue("usage sent", () -> StandIn.lastLogLine("metrics.log", "service2"));
        assertTrue(line, line.contains(meera.userName));
        // The regex keeps only the contents of the quoted data attribute, which is base64 that
        // decodes into a Telemetry.Data keyed by usage ids.
        String data = line.replaceAll(".* data=\"([^\"]*)\".*", "$1");
        Telemetry.Data usage = Telemetry.Data.parseFrom(CoreHelper.fromBase64String(data, false));
        assertTrue(usage.getDataMap().toString(), usage.getDataMap().containsKey(143));
        // The receiver's alarm is looked up again after the first firing, so the offline step
        // fires the alarm that is scheduled at that point.
        ShadowAlarmManager.ScheduledAlarm again = restartAlarm(alarms);

        // offline the alarm starts the notification service again
        Network.set(false);
        // Counting starts before firing lets the wait detect a new start, even though the service
        // was already started earlier in this test.
        int starts = Services.started(NotificationService.class).size();
        again.operation.send();
        Wait.until("service started", () -> Services.started(NotificationService.class).size() > starts);
        List<Intent> started = Services.started(NotificationService.class);
        assertEquals("quarivik.jeeoplus.start", started.get(started.size() - 1).getAction());
    }

    /** The alarm that wakes NotificationServiceRestartReceiver. */
    private static ShadowAlarmManager.ScheduledAlarm restartAlarm(AlarmManager alarms) {
        // Each scheduled alarm's PendingIntent is unwrapped to the Intent it was built from, and
        // the first one aimed at the receiver class is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (NotificationServiceRestartReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for NotificationServiceRestartReceiver");
    }

    /** Runs the notification service for what the app asked it and returns the account's notification once it shows the text. */
    private static Notification notificationFrom(TestAccount from, String text) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Wait.forValue("a notification of \"" + text + "\"", () -> {
            // The service runs on every attempt, so any work the app queued for it since the last
            // attempt is handled before the lookup.
            Services.run(NotificationService.class);
            // Notifications are posted with the sender's jid as tag under one shared id, so each
            // sender has a single notification that a later post replaces.
            Notification n = shadowOf(nm).getNotification(from.jid(), NotificationService.NOTIFICATION_ID);
            // The custom content view is inflated into a throwaway FrameLayout to read its
            // last-message text; returning null keeps the wait going, so an older notification
            // from the same sender is not accepted.
            return n != null && text.equals(((TextView) n.contentView.apply(context, new FrameLayout(context))
                    .findViewById(R.id.lastmessage_id)).getText().toString()) ? n : null;
        });
    }
}
