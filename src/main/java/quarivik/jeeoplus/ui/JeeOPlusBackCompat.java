/*
 * Schedules and cancels one-shot wake-up alarms that broadcast to one of two receivers:
 * startAlarmManager picks the receiver from the request code and the most exact scheduling call
 * the OS version offers, and cancelAllAlarms rebuilds both pending intents to cancel them.
 * Exceptions are swallowed, so a failure leaves no alarm and no error.
 */
package quarivik.jeeoplus.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import quarivik.jeeoplus.JeeOPlusApplication;
import quarivik.jeeoplus.core.JeeOPlusConstants;
import quarivik.jeeoplus.notifications.NotificationServiceRestartReceiver;
import quarivik.jeeoplus.pubsubstory.PubSubStoryHighPriorityReceiver;

public abstract class JeeOPlusBackCompat extends quarivik.jeeoplus.core.ui.JeeOPlusBackCompat {

    public static void startAlarmManager(int requestCode, long interval) {
        try {
            AlarmManager alarmManager = (AlarmManager) JeeOPlusApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            // ALARM_ID_DEFAULT targets the restart receiver; every other code targets the story
            // receiver.
            Intent intent = new Intent(JeeOPlusApplication.getInstance(), (requestCode == JeeOPlusConstants.ALARM_ID_DEFAULT) ? NotificationServiceRestartReceiver.class : PubSubStoryHighPriorityReceiver.class);
            // The request code is part of the pending intent's identity, so a new alarm with the
            // same code and receiver replaces an earlier one.
            PendingIntent pending = PendingIntent.getBroadcast(JeeOPlusApplication.getInstance(), requestCode, intent, 0);
            // From API 23 the alarm may fire while the device idles; below API 21 plain set is
            // used, which the system may deliver late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pending);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pending);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pending);
            }
        } catch (Exception ignored) {}
    }

    public static void cancelAllAlarms() {
        try {
            AlarmManager alarmManager = (AlarmManager) JeeOPlusApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent restartServiceIntent = new Intent(JeeOPlusApplication.getInstance(), NotificationServiceRestartReceiver.class);
            // Only ALARM_ID_DEFAULT and ALARM_ID_STORY are cancelled; an alarm scheduled with any
            // other code stays.
            PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(JeeOPlusApplication.getInstance(), JeeOPlusConstants.ALARM_ID_DEFAULT, restartServiceIntent, 0);
            alarmManager.cancel(restartServicePendingIntent);
            Intent pubsubIntent = new Intent(JeeOPlusApplication.getInstance(), PubSubStoryHighPriorityReceiver.class);
            PendingIntent pubsubPendingIntent = PendingIntent.getBroadcast(JeeOPlusApplication.getInstance(), JeeOPlusConstants.ALARM_ID_STORY, pubsubIntent, 0);
            alarmManager.cancel(pubsubPendingIntent);
        } catch (Exception ignored) {}
    }
}
