package com.galronix.faucet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MiningExpiryReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MiningStore store =
            new MiningStore(app.getSharedPreferences("cga-digital-game", Context.MODE_PRIVATE));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private final long now = System.currentTimeMillis();

    private void receive(Intent intent) {
        new MiningExpiryReceiver().onReceive(app, intent);
    }

    @Test
    public void theEndAlarmExpiresTheSessionAndAnnouncesItOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        store.startFreshSession(now - 4 * 3_600_000L, "s", now - 1000);
        MiningExpiryReceiver.schedule(app, store.sessionEndAt());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete", store.sessionStatus());
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Your miner is done ✨⛏️", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Workshop", open.getStringExtra("start_screen"));

        app.getSystemService(NotificationManager.class).cancelAll();
        alarm.operation.send(app, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        MiningExpiryReceiver.notifyExpired(app, store);
        assertEquals(0, notifications.size());
    }

    @Test
    public void anAlarmForAnotherEndIsDroppedAndCancelRemovesAnEndsAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        store.startFreshSession(now - 4 * 3_600_000L, "s", now - 1000);
        receive(new Intent().putExtra("end_at", now - 5000));
        assertEquals("active", store.sessionStatus());
        assertEquals(0, notifications.size());

        MiningExpiryReceiver.schedule(app, now + 1000);
        MiningExpiryReceiver.schedule(app, now + 2000);
        MiningExpiryReceiver.cancel(app, now + 1000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 2000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void bootReArmsARunningSessionAndAnnouncesAnEndedOne() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        store.startFreshSession(now);
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(store.sessionEndAt(), alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(0, notifications.size());

        store.startFreshSession(now - 5 * 3_600_000L);
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(store.expired());
        assertEquals(1, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withoutThePermissionNothingIsPostedAndALaterCallStillCan() {
        store.startFreshSession(now - 4 * 3_600_000L, "s", now - 1000);
        receive(new Intent().putExtra("end_at", store.sessionEndAt()));
        assertTrue(store.expired());
        assertEquals(0, notifications.size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MiningExpiryReceiver.notifyExpired(app, store);
        assertEquals(1, notifications.size());
    }
}
