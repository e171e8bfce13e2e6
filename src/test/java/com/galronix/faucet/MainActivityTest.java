package com.galronix.faucet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences("cga-digital-game", Context.MODE_PRIVATE);

    private ActivityController<MainActivity> open(String screen) {
        Intent intent = new Intent(app, MainActivity.class);
        if (screen != null) intent.putExtra("start_screen", screen);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The view whose text or content description is label. */
    private static View find(View view, String label) {
        if (label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(ActivityController<MainActivity> controller, String label) {
        View view = find(controller.get().getWindow().getDecorView(), label);
        assertNotNull(label, view);
        return view;
    }

    @Test
    public void startScreenExtraTabsAndNewIntentsPickTheScreen() {
        ActivityController<MainActivity> controller = open(null);
        assertTrue(find(controller, "workshop icon").isShown());
        assertFalse(find(controller, "steps icon").isShown());
        ((View) find(controller, "Steps tab icon").getParent()).performClick();
        assertTrue(find(controller, "steps icon").isShown());
        ((View) find(controller, "Mine tab icon").getParent()).performClick();
        assertTrue(find(controller, "workshop icon").isShown());

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("start_screen", "Steps"));
        assertTrue(find(controller, "steps icon").isShown());
        assertFalse(find(controller, "workshop icon").isShown());
        assertTrue(find(open("Steps"), "steps icon").isShown());
    }

    @Test
    public void startBeginsASessionSchedulesItsEndAndBoostIsRecorded() {
        ActivityController<MainActivity> controller = open("Workshop");
        find(controller, "Start mining").performClick();
        MiningStore store = new MiningStore(prefs);
        assertTrue(store.active());
        assertEquals(store.sessionEndAt(), shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().getTriggerAtMs());
        assertFalse(find(controller, "Start mining").isEnabled());

        find(controller, "Boost +1h").performClick();
        assertEquals(1, store.boostCount());
        assertTrue(find(controller, store.boostHistory()).isShown());
    }

    @Test
    public void collectClaimsTheEndedSession() {
        prefs.edit().putString("miner:session-id", "ended")
                .putString("miner:session-status", "complete").commit();
        ActivityController<MainActivity> controller = open(null);
        assertFalse(find(controller, "Start mining").isEnabled());
        find(controller, "Collect").performClick();
        assertTrue(new MiningStore(prefs).claimed());
        assertFalse(find(controller, "Collect").isEnabled());
        assertTrue(find(controller, "Start mining").isEnabled());
    }

    @Test
    public void aRefreshPastTheEndExpiresTheSessionAndAnnouncesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        new MiningStore(prefs).startFreshSession(now - MiningStore.SESSION_MS - 1000, "s", now - 1000);
        open(null);
        assertEquals("complete", new MiningStore(prefs).sessionStatus());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void trackingStartsTheServiceOnlyOnceActivityRecognitionIsGranted() {
        ActivityController<MainActivity> controller = open("Steps");
        find(controller, "Start tracking").performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        controller.get().onRequestPermissionsResult(1,
                new String[] {Manifest.permission.ACTIVITY_RECOGNITION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepTrackingService.ACTION_START, started.getAction());
        assertEquals(StepTrackingService.class.getName(), started.getComponent().getClassName());

        prefs.edit().putBoolean("step-tracking", true).commit();
        find(controller, "Start tracking").performClick();
        assertEquals(StepTrackingService.ACTION_STOP,
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRingShowsTodaysCountOnlyWhileItsDayIsToday() {
        prefs.edit().putString("steps-day", LocalDate.now(ZoneOffset.UTC).toString())
                .putInt("steps-count", 4321).commit();
        StepRingView shown = ringOf(open("Steps"));
        StepRingView expected = new StepRingView(app);
        expected.setSteps(4321);
        assertTrue(pixels(shown, shown).sameAs(pixels(shown, expected)));
        assertFalse(pixels(shown, shown).sameAs(pixels(shown, new StepRingView(app))));

        prefs.edit().putString("steps-day", LocalDate.now(ZoneOffset.UTC).minusDays(1).toString())
                .commit();
        StepRingView stale = ringOf(open("Steps"));
        assertTrue(pixels(stale, stale).sameAs(pixels(stale, new StepRingView(app))));
    }

    private static StepRingView ringOf(ActivityController<MainActivity> controller) {
        return (StepRingView) find(controller, "Today's step progress");
    }

    /** view drawn at the size that shown has on screen. */
    private static Bitmap pixels(View shown, View view) {
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        view.layout(0, 0, shown.getWidth(), shown.getHeight());
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
