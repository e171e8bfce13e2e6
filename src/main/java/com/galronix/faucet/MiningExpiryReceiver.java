/*
 * Schedules a wake-up alarm for the end of the current mining session. When that alarm fires, or
 * the device reboots, it marks an overdue session complete and posts one completion notification.
 * onReceive rebuilds a MiningStore from the private preferences file, then either reschedules a
 * session that is still running or expires it and notifies. schedule and cancel must build
 * identical intents, with the action, end_at extra, data URI and request code all derived from
 * endAt, so that cancel can find the PendingIntent that schedule registered. The stored
 * last-notified end time stops a reboot, a stale alarm or notifyExpired from notifying twice for
 * one session.
 */
package com.galronix.faucet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

public final class MiningExpiryReceiver extends BroadcastReceiver {
    /**
     * Serves both as the notification id and as the request code of its tap intent, so a newer
     * completion notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 5084;
    private static final String CHANNEL = "mining-session";
    private static final String ACTION_END =
            "com.galronix.faucet.MINING_SESSION_END";

    @Override
    public void onReceive(Context context, Intent intent) {
        // MiningStore reads every miner key from this file; with any other name it would see only
        // defaults and an inactive session.
        SharedPreferences prefs = context.getSharedPreferences("cga-digital-game", Context.MODE_PRIVATE);
        MiningStore store = new MiningStore(prefs);
        long now = System.currentTimeMillis();
        // Alarms do not survive a reboot, so a running session gets its alarm back here, and a
        // session that ended while the device was off is expired and announced.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (store.active() && store.sessionEndAt() > now) {
                schedule(context, store.sessionEndAt());
            } else if (store.expireIfNeeded(now)) {
                showOnce(context, store, store.sessionEndAt());
            }
            return;
        }
        // A missing extra reads as 0 and is treated as current. An alarm scheduled for 10:00 while
        // the stored end is now 11:00 belongs to a replaced session and is dropped.
        long scheduledFor = intent.getLongExtra("end_at", 0);
        if (scheduledFor != 0 && scheduledFor != store.sessionEndAt()) return;
        if (store.expireIfNeeded(now)) {
            showOnce(context, store, store.sessionEndAt());
        } else if (store.active() && store.sessionEndAt() > now) {
            schedule(context, store.sessionEndAt());
        }
    }

    public static void schedule(Context context, long endAt) {
        Intent intent = new Intent(context, MiningExpiryReceiver.class)
                .setAction(ACTION_END)
                .putExtra("end_at", endAt);
        // Each end time gets its own data URI, so intents for different end times are not equal
        // and keep separate PendingIntents.
        intent.setData(Uri.parse("cga://mining-session/" + endAt));
        // The low 31 bits of endAt always give a non-negative int request code, and the same endAt
        // always gives the same code.
        int requestCode = (int) (endAt & 0x7fffffffL);
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm can fire in Doze, but the system may deliver it somewhat later than endAt.
        if (alarm != null) alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endAt, pending);
    }

    public static void cancel(Context context, long endAt) {
        // schedule is only meaningful for a real end time, so 0 or a negative value has nothing to
        // cancel.
        if (endAt <= 0) {
            return;
        }
        Intent intent = new Intent(context, MiningExpiryReceiver.class)
                .setAction(ACTION_END)
                .putExtra("end_at", endAt);
        intent.setData(Uri.parse("cga://mining-session/" + endAt));
        int requestCode = (int) (endAt & 0x7fffffffL);
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                alarm.cancel(pending);
            }
            // Also invalidates the PendingIntent itself, so a later FLAG_NO_CREATE lookup for this
            // endAt finds nothing.
            pending.cancel();
        }
    }

    public static void notifyExpired(Context context, MiningStore store) {
        showOnce(context, store, store.sessionEndAt());
    }

    private static void showOnce(Context context, MiningStore store, long endAt) {
        // An end time already announced is skipped, which keeps a reboot and a late alarm from
        // notifying twice.
        if (endAt <= 0 || store.lastNotifiedEnd() == endAt) return;
        // On API 33 and later, posting needs the runtime permission. Returning here without
        // marking leaves the session eligible for a later notification.
        if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications == null || !notifications.areNotificationsEnabled()) return;
        // Creating a channel that already exists has no effect, so this can run on every
        // notification.
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Mining updates", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(context, MainActivity.class)
                        .putExtra("start_screen", "Workshop")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Fixed US grouping renders 1500 as "1,500" whatever the device locale is.
        String points = String.format(Locale.US, "%,d", store.sessionPoints());
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_steps_notification)
                .setContentTitle("Your miner is done ✨⛏️")
                .setContentText("Your " + points + " points are ready to collect in Mining.")
                .setStyle(new Notification.BigTextStyle().bigText(
                        "Your four-hour mining run is complete! Open CGA to collect your "
                        + points + " points, then watch an ad whenever you’re ready to start another run."))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        notifications.notify(NOTIFICATION_ID, notification);
        // Recorded only after notify, so an early return above does not block a later attempt.
        store.markNotified(endAt);
    }
}
