/*
 * Drives StepTrackingService under Robolectric with a shadow step sensor, injected sensor events
 * and a loopback HTTP server on port 8080 in place of the backend, then checks what the service
 * writes to the "cga-digital-game" preferences. Each test calls start(), which registers a sensor
 * of the given type, optionally grants activity recognition and delivers ACTION_START; step() then
 * feeds readings to the service's listeners. Uploads are observed through the bodies recorded in
 * uploads and through the steps-uploaded-* preferences, and because they run on the service's own
 * executor, await() polls for them. tearDown() destroys every started service and waits for its
 * uploads to finish before the backend stops.
 */
package com.galronix.faucet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepTrackingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences("cga-digital-game", Context.MODE_PRIVATE);
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    /**
     * Both dates are fixed once per test instance in UTC, and the tests compare them with the days
     * the service stores and uploads.
     */
    private final String today = LocalDate.now(ZoneOffset.UTC).toString();
    private final String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads it in
     * await().
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    /**
     * Every controller is kept, including services that stopped themselves, so tearDown() can
     * destroy each one.
     */
    private final List<ServiceController<StepTrackingService>> started = new ArrayList<>();
    /**
     * Holds the sensor from the latest start() with a non-zero type; step() sends events for it,
     * and start(0, ...) leaves it unchanged.
     */
    private Sensor sensor;
    private HttpServer backend;
    /** The backend answers each request only once this is released. */
    private CountDownLatch answer = new CountDownLatch(0);

    /**
     * Destroys this test's services and waits for the uploads they already submitted, so that
     * none of them reaches a later test's backend.
     */
    @After
    public void tearDown() throws Exception {
        Field uploader = StepTrackingService.class.getDeclaredField("stepUploader");
        uploader.setAccessible(true);
        for (ServiceController<StepTrackingService> service : started) {
            service.destroy();
            // awaitTermination returns true only once the executor has been shut down and has
            // drained, so this fails unless destroying the service shut stepUploader down within
            // 30 seconds.
            ExecutorService submitted = (ExecutorService) uploader.get(service.get());
            assertTrue(submitted.awaitTermination(30, TimeUnit.SECONDS));
        }
        // Null in tests that never call startBackend().
        if (backend != null) backend.stop(0);
    }

    /** The backend at the app's backend_url, recording each body it accepts. */
    private void startBackend() throws Exception {
        // A fixed port, so only one backend can be bound at a time; tearDown() frees it for the
        // next test.
        backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        backend.createContext("/v1/steps/sync", exchange -> {
            // The body is recorded before the handler blocks, so a test sees the request arrive
            // while its response is still held.
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                // With no executor set, HttpServer handles requests on its single dispatcher
                // thread, so while this waits, later requests are neither read nor recorded.
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
    }

    private ServiceController<StepTrackingService> start(int sensorType, boolean granted) {
        // A type of 0 adds no sensor, which lets a test start the service when no step sensor
        // exists.
        if (sensorType != 0) {
            sensor = ShadowSensor.newInstance(sensorType);
            shadowOf(sensors).addSensor(sensor);
        }
        // Without this grant the permission stays denied.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ServiceController<StepTrackingService> service = Robolectric.buildService(
                StepTrackingService.class,
                new Intent(app, StepTrackingService.class).setAction(StepTrackingService.ACTION_START));
        started.add(service);
        // The tests read results right after this returns, with startId 1; stop() reuses the
        // controller with startId 2.
        return service.create().startCommand(0, 1);
    }

    private void step(float value) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[] {value}).build());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and the final assert fails the test if
        // the condition never became true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static void stop(ServiceController<StepTrackingService> service) {
        service.withIntent(new Intent().setAction(StepTrackingService.ACTION_STOP)).startCommand(0, 2);
    }

    @Test
    public void theCounterCountsTheRiseSinceTheLastReadingAndRestartsOnANewDay() {
        ServiceController<StepTrackingService> service = start(Sensor.TYPE_STEP_COUNTER, true);
        assertEquals(41, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(prefs.getBoolean("step-tracking", false));
        // 8000 is the baseline, 8150 adds 150, and NaN leaves the count at 150.
        step(8000);
        step(8150);
        step(Float.NaN);
        assertEquals(150, prefs.getInt("steps-count", -1));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
        assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).endsWith("150 steps"));
        assertEquals("Steps", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("start_screen"));

        // Makes the stored day look stale, so the next reading starts today from 0 and becomes the
        // new baseline: 8300 gives 0, then 8310 gives 10.
        prefs.edit().putString("steps-day", yesterday).commit();
        step(8300);
        assertEquals(today, prefs.getString("steps-day", ""));
        assertEquals(0, prefs.getInt("steps-count", -1));
        step(8310);
        assertEquals(10, prefs.getInt("steps-count", -1));
        // After a reboot the counter starts again from 0.
        step(40);
        // 40 is below the last reading, 8310, so all 40 are added: 10 + 40 = 50.
        assertEquals(50, prefs.getInt("steps-count", -1));

        stop(service);
        assertFalse(prefs.getBoolean("step-tracking", true));
        assertFalse(prefs.getBoolean("step-service-running", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theDetectorAddsOneStepPerEvent() {
        // With a detector, each event adds one step whatever its value.
        start(Sensor.TYPE_STEP_DETECTOR, true);
        step(1);
        step(1);
        assertEquals(2, prefs.getInt("steps-count", -1));
    }

    @Test
    public void noPermissionOrNoStepSensorStopsWithAnError() {
        ServiceController<StepTrackingService> service = start(Sensor.TYPE_STEP_COUNTER, false);
        assertEquals("Activity permission missing", prefs.getString("step-service-error", ""));
        assertFalse(prefs.getBoolean("step-tracking", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // With the sensor gone and permission now granted, the second start can fail only for the
        // missing sensor.
        shadowOf(sensors).removeSensor(sensor);
        start(0, true);
        assertEquals("Step sensor unavailable", prefs.getString("step-service-error", ""));
    }

    @Test
    public void uploadsAreThrottledUnlessForcedAndRecorded() throws Exception {
        startBackend();
        ServiceController<StepTrackingService> service = start(Sensor.TYPE_STEP_COUNTER, true);
        step(1000);
        // The first reading only sets the baseline, yet it is uploaded at once with 0 steps.
        await(() -> uploads.size() == 1 && prefs.contains("steps-uploaded-at"));
        JSONObject first = new JSONObject(uploads.get(0));
        assertEquals(today, first.getString("day"));
        assertEquals(0, first.getInt("steps"));
        assertEquals(today, prefs.getString("steps-uploaded-day", ""));

        step(1249);
        step(1250);
        // 1249 gives 249 and 1250 gives 250; uploads total three, 0, 250 and 260, so neither 249
        // nor 1260 is sent on its own, and the 260 goes out with the stop.
        await(() -> prefs.getInt("steps-uploaded-count", -1) == 250);
        step(1260);
        stop(service);
        await(() -> prefs.getInt("steps-uploaded-count", -1) == 260);
        assertEquals(3, uploads.size());
    }

    @Test
    public void aDayThatEndsDuringAnUploadIsStillSent() throws Exception {
        // Holds every response, so the first upload stays in flight while the day changes.
        answer = new CountDownLatch(1);
        startBackend();
        start(Sensor.TYPE_STEP_COUNTER, true);
        step(1000);
        await(() -> uploads.size() == 1);
        step(1300);
        prefs.edit().putString("steps-day", yesterday).commit();
        // This reading closes yesterday at 1300 - 1000 = 300 and starts today; both days must
        // reach the backend once the held response is released.
        step(1310);
        answer.countDown();
        await(() -> uploads.size() == 3);
        JSONObject lastDay = new JSONObject(uploads.get(1));
        assertEquals(yesterday, lastDay.getString("day"));
        assertEquals(300, lastDay.getInt("steps"));
        assertEquals(today, new JSONObject(uploads.get(2)).getString("day"));
    }

    @Test
    public void aDayThatCouldNotBeSentIsSentByALaterSync() throws Exception {
        start(Sensor.TYPE_STEP_COUNTER, true);
        step(1000);
        // Nothing listens on port 8080 yet; the test takes a log under CGASteps as the sign that
        // the first upload failed.
        await(() -> !ShadowLog.getLogsForTag("CGASteps").isEmpty());
        assertFalse(prefs.contains("steps-uploaded-day"));
        startBackend();
        step(1010);
        await(() -> prefs.getInt("steps-uploaded-count", -1) == 10);
        // One upload carrying 1010 - 1000 = 10 covers the day whose earlier sync failed.
        assertEquals(1, uploads.size());
    }
}
