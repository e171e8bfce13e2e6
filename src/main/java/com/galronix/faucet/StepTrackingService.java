/*
 * Runs a foreground service that turns step-sensor events into a daily step count kept in the
 * "cga-digital-game" shared preferences, and sends that count to a backend. onCreate picks the
 * step counter sensor or, if there is none, the step detector. onStartCommand either stops
 * tracking or posts the ongoing notification and registers a listener on its own handler thread,
 * writing status flags to the preferences on every path. Each sensor event, delivered on that
 * thread, recomputes today's count, stores it, refreshes the notification and calls syncSteps.
 * syncSteps throttles uploads and runs them one at a time on a single-thread executor, keeping
 * only the newest request while one is in flight.
 */
package com.galronix.faucet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Foreground service that reads the device step sensor. */
public final class StepTrackingService extends Service implements SensorEventListener {
    /**
     * onStartCommand checks only for ACTION_STOP; any other action, or a null intent, takes the
     * start path.
     */
    public static final String ACTION_START =
            "com.galronix.faucet.steps.START";
    public static final String ACTION_STOP =
            "com.galronix.faucet.steps.STOP";
    /**
     * startForeground and the later notify calls share this ID, so each update replaces the
     * foreground notification in place.
     */
    private static final int NOTIFICATION_ID = 41;
    private static final String CHANNEL = "step-tracking";

    private SensorManager manager;
    private Sensor stepSensor;
    private Handler sensorHandler;
    private HandlerThread sensorThread;
    /**
     * True only when no step counter exists but a step detector does; each event is then added as
     * new steps instead of being read as a running total.
     */
    private boolean detectorMode;
    /**
     * Set after a successful registration, so later start commands refresh the flags instead of
     * registering a second listener and thread.
     */
    private boolean listenerRegistered;
    /**
     * -1 marks that nothing has been posted yet, so the first event with a non-negative count
     * posts a notification.
     */
    private int lastNotificationCount = -1;
    /**
     * uploadInFlight and the queued fields are read and written only while holding this object's
     * monitor, from the main, sensor and uploader threads.
     */
    private boolean uploadInFlight;
    private String queuedDay;
    private int queuedSteps;
    private boolean queuedForce;
    /**
     * A single thread, so uploads run strictly one after another.
     */
    private final ExecutorService stepUploader = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The counter is tried first; the detector is only a fallback, and detectorMode records
        // which one was chosen.
        stepSensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepSensor == null && manager != null) {
            stepSensor = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            detectorMode = stepSensor != null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stored day's count is sent with force set before the flags are cleared, so it
        // bypasses the throttle in syncSteps.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            SharedPreferences preferences = getSharedPreferences(
                    "cga-digital-game",
                    MODE_PRIVATE);
            syncSteps(preferences.getString("steps-day", ""),
                    preferences.getInt("steps-count", 0),
                    true);
            preferences.edit()
                    .putBoolean("step-tracking", false)
                    .putBoolean("step-tracking-starting", false)
                    .putBoolean("step-service-running", false)
                    .apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start command while the listener is already registered only rewrites the flags and
        // runs a non-forced sync of the stored count.
        if (listenerRegistered) {
            getSharedPreferences("cga-digital-game", MODE_PRIVATE)
                    .edit()
                    .putBoolean("step-tracking", true)
                    .putBoolean("step-tracking-starting", false)
                    .putBoolean("step-service-running", true)
                    .apply();
            syncStoredSteps();
            return START_STICKY;
        }
        // Below API 29, activity recognition is not a runtime permission, so the check is made
        // only on newer versions.
        if ((Build.VERSION.SDK_INT < 29
                || checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED)
                && manager != null && stepSensor != null) {
            try {
                createChannel();
                Notification notification =
                        buildStepNotification(currentStepCount());
                // From API 34 a foreground service must declare its type when it starts; the
                // health type is passed there.
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                // The thread is started before registration because the handler that receives
                // sensor events needs its looper.
                sensorThread =
                        new HandlerThread("CGA-Step-Sensor");
                sensorThread.start();
                sensorHandler = new Handler(sensorThread.getLooper());
                if (!manager.registerListener(
                        this,
                        stepSensor,
                        // Sensor events are delivered on the handler thread,
                        // which keeps step reads off the UI thread.
                        SensorManager.SENSOR_DELAY_NORMAL,
                        sensorHandler)) {
                    // A false return is turned into an exception so that it goes through the same
                    // failure handling below.
                    throw new IllegalStateException(
                            "The step sensor could not start.");
                }
                listenerRegistered = true;
                getSharedPreferences(
                        "cga-digital-game",
                        MODE_PRIVATE)
                        .edit()
                        .putBoolean("step-tracking", true)
                        .putBoolean("step-tracking-starting", false)
                        .putBoolean("step-service-running", true)
                        .putString("step-service-error", "")
                        .apply();
                syncStoredSteps();
                return START_STICKY;
            } catch (RuntimeException error) {
                // Treat steps as optional so a failed start doesn't crash
                // the rest of the app.
                getSharedPreferences(
                        "cga-digital-game",
                        MODE_PRIVATE)
                        .edit()
                        .putBoolean("step-tracking", false)
                        .putBoolean("step-tracking-starting", false)
                        .putBoolean("step-service-running", false)
                        .putString(
                                "step-service-error",
                                error.getClass().getSimpleName())
                        .apply();
                // By this point step-service-error holds the exception's simple class name, such
                // as IllegalStateException when registration returned false. The notification is
                // removed and the service stops with START_NOT_STICKY, so the system does not
                // restart it.
                stopForeground(STOP_FOREGROUND_REMOVE);
                new Handler(Looper.getMainLooper())
                        .post(() -> Toast.makeText(
                                this,
                                "Step tracking couldn't start on this phone. "
                                        + "You can still use the other CGA games. 👟",
                                Toast.LENGTH_LONG).show());
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Reached when the permission is missing, there is no SensorManager, or there is no step
        // sensor. A null manager always leaves stepSensor null, so it reports "Step sensor
        // unavailable".
        getSharedPreferences("cga-digital-game", MODE_PRIVATE)
                .edit()
                .putBoolean("step-tracking", false)
                .putBoolean("step-tracking-starting", false)
                .putBoolean("step-service-running", false)
                .putString(
                        "step-service-error",
                        stepSensor == null
                                ? "Step sensor unavailable"
                                : "Activity permission missing")
                .apply();
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Creating a channel whose ID already exists does not reset the importance the user has chosen
     * for it.
     */
    private void createChannel() {
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        if (manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "CGA walk tracker", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads the last stored count (0 when none), so the first notification shows it before any
     * sensor event arrives.
     */
    private int currentStepCount() {
        return getSharedPreferences(
                "cga-digital-game",
                MODE_PRIVATE)
                .getInt("steps-count", 0);
    }

    /**
     * NOTIFICATION_ID is used as the request code together with FLAG_UPDATE_CURRENT, so each
     * rebuild reuses one PendingIntent and refreshes its extras. FLAG_IMMUTABLE gives the explicit
     * mutability that API 31 and later require.
     */
    private Notification buildStepNotification(int steps) {
        PendingIntent open = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID,
                new Intent(this, MainActivity.class)
                        .setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("start_screen", "Steps"),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce keeps the frequent updates silent after the first. The count is grouped
        // in the device locale, so 12345 shows as "12,345" in an English locale.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_steps_notification)
                .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.cga_app_icon))
                .setContentTitle(
                        "👟 CGA · " + String.format(
                                Locale.getDefault(),
                                "%,d steps",
                                steps))
                .setContentText("Lovely work—keep going! ✨")
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Syncs the stored day and count without force, and only when the stored day has the
     * yyyy-MM-dd form.
     */
    private void syncStoredSteps() {
        SharedPreferences preferences = getSharedPreferences(
                "cga-digital-game",
                MODE_PRIVATE);
        String day = preferences.getString("steps-day", "");
        if (day.matches("\\d{4}-\\d{2}-\\d{2}")) {
            syncSteps(day, preferences.getInt("steps-count", 0), false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Ignores events from other sensor types and readings that are missing, NaN or infinite.
        if (stepSensor == null || event.sensor.getType() != stepSensor.getType()
                || event.values.length == 0
                || !Float.isFinite(event.values[0])) {
            return;
        }
        // Days are keyed by their UTC date.
        String today = LocalDate
                .now(ZoneOffset.UTC)
                .toString();
        SharedPreferences preferences = getSharedPreferences(
                "cga-digital-game",
                MODE_PRIVATE);
        String lastDay = preferences.getString(
                "steps-day",
                "");
        int storedSteps = preferences.getInt(
                "steps-count",
                0);
        // Negative readings are clamped to 0, and fractions are rounded to the nearest whole step.
        int rawSteps = Math.max(
                0,
                Math.round(event.values[0]));
        // On a day change the previous day's final count is force-uploaded before it is
        // overwritten below; a day with 0 stored steps is not sent.
        if (!today.equals(lastDay)
                && lastDay.matches("\\d{4}-\\d{2}-\\d{2}")
                && storedSteps > 0) {
            syncSteps(lastDay, storedSteps, true);
        }
        int todaySteps;
        // Detector events add to the stored count, or to 0 on a new day, and always count at least
        // one step; stored 500 plus an event value of 1 gives 501. The result is capped at
        // 100,000.
        if (detectorMode) {
            todaySteps = Math.min(
                    100000,
                    (today.equals(lastDay) ? storedSteps : 0)
                            + Math.max(1, rawSteps));
        } else {
            // TYPE_STEP_COUNTER reports totals since boot; add the increase
            // since the last stored raw value.
            int lastRaw = preferences.getInt(
                    "steps-last-raw",
                    rawSteps);
            // A new day gives 0. For example, stored 1,200, last raw 8,000 and new raw 8,150 give
            // 1,350. A raw value below the stored one means the counter restarted at boot, so the
            // whole raw value is added.
            todaySteps = today.equals(lastDay)
                    ? Math.min(
                    100000,
                    storedSteps + rawSteps - (rawSteps >= lastRaw ? lastRaw : 0))
                    : 0;
            // The raw reading is saved even on a day change, so the next event counts only the
            // steps after it. When no raw value was stored yet, lastRaw defaults to the current
            // reading, so that event adds 0.
            preferences.edit()
                    .putInt("steps-last-raw", rawSteps)
                    .apply();
        }
        // apply updates the in-memory preferences at once and writes them to disk asynchronously,
        // so the next event reads these values.
        preferences.edit()
                .putString("steps-day", today)
                .putInt("steps-count", todaySteps)
                .putBoolean("step-sensor-available", true)
                .putLong("steps-last-event-at", System.currentTimeMillis())
                .apply();
        // Non-forced, so syncSteps decides whether enough steps or time have passed to upload.
        syncSteps(today, todaySteps, false);
        // The notification is rebuilt only when the count differs from the last one this instance
        // posted.
        if (todaySteps != lastNotificationCount) {
            lastNotificationCount = todaySteps;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(
                        NOTIFICATION_ID,
                        buildStepNotification(todaySteps));
            }
        }
    }

    /**
     * Called from the main thread, the sensor thread and, during the drain, the uploader thread,
     * so it holds this object's monitor. The drain calls it again while already holding that
     * monitor, which Java monitors allow because they are reentrant.
     */
    private synchronized void syncSteps(
            String day,
            int steps,
            boolean force) {
        // Malformed days and any call made after onDestroy has shut the executor down are dropped.
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")
                || stepUploader.isShutdown()) {
            return;
        }
        // While an upload runs, only the newest day and count are kept, unless a forced request of
        // another day is queued: that one stays, and the stored day is synced after it. The force
        // flag is OR-ed so a forced request is not dropped when it is superseded.
        if (uploadInFlight) {
            if (!queuedForce || day.equals(queuedDay)) {
                queuedDay = day;
                queuedSteps = steps;
            }
            queuedForce |= force;
            return;
        }
        SharedPreferences preferences = getSharedPreferences(
                "cga-digital-game",
                MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String uploadedDay = preferences.getString("steps-uploaded-day", "");
        int uploadedSteps = preferences.getInt("steps-uploaded-count", -1);
        long uploadedAt = preferences.getLong("steps-uploaded-at", 0L);
        // Throttle: a non-forced sync of the last uploaded day is skipped while fewer than 250
        // steps have been added and less than five minutes have passed. With 1,000 uploaded at
        // time T, a count of 1,200 two minutes later is skipped (200 < 250), while 1,250, or any
        // count after five minutes, is sent.
        if (!force && day.equals(uploadedDay) && steps - uploadedSteps < 250
                && now - uploadedAt < 5L * 60L * 1000L) {
            return;
        }
        // The flag is set before the task is queued, so syncs that arrive while it runs are queued
        // instead of starting a second upload.
        uploadInFlight = true;
        try {
            stepUploader.execute(() -> {
                boolean accepted = false;
                try {
                    // If configured() is false, nothing is sent and accepted stays false, as it
                    // does when the request throws; the uploaded markers then stay unchanged, and
                    // the throttle keeps comparing against the last accepted upload.
                    BackendClient backend = new BackendClient(this);
                    if (backend.configured()) {
                        backend.request(
                                "/v1/steps/sync",
                                new JSONObject()
                                        .put("day", day)
                                        .put("steps", steps));
                        accepted = true;
                    }
                } catch (Exception exception) {
                    Log.i(
                            "CGASteps",
                            "Daily steps will sync on the next sensor update",
                            exception);
                }
                // The result is recorded and the flag cleared under the monitor, so a syncSteps
                // call racing this completion either queues before the drain or starts fresh after
                // it.
                synchronized (StepTrackingService.this) {
                    if (accepted) {
                        getSharedPreferences(
                                "cga-digital-game",
                                MODE_PRIVATE)
                                .edit()
                                .putString(
                                        "steps-uploaded-day",
                                        day)
                                .putInt(
                                        "steps-uploaded-count",
                                        steps)
                                .putLong(
                                        "steps-uploaded-at",
                                        System.currentTimeMillis())
                                .apply();
                    }
                    // Drain only the newest pending day instead of repeating
                    // every intermediate sensor event.
                    uploadInFlight = false;
                    // The queued values are copied and cleared before the recursive call, so the
                    // drained request is not drained a second time when the next upload finishes.
                    if (queuedDay != null && !stepUploader.isShutdown()) {
                        String queued = queuedDay;
                        int queuedCount = queuedSteps;
                        boolean queuedForceSync = queuedForce;
                        queuedDay = null;
                        queuedForce = false;
                        // With uploadInFlight now false, this call can start the next upload on
                        // the same executor from inside the finishing task.
                        syncSteps(queued, queuedCount, queuedForceSync);
                        if (queuedForceSync) {
                            syncStoredSteps();
                        }
                    }
                }
            });
        } catch (RuntimeException error) {
            // execute throws RejectedExecutionException once the executor is shut down; clearing
            // the flag stops later calls from queuing behind an upload that never started.
            uploadInFlight = false;
            Log.w("CGASteps", "Could not queue daily step sync", error);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (manager != null) {
            manager.unregisterListener(this);
        }
        listenerRegistered = false;
        // shutdown lets a task already handed to the executor finish, but from now on syncSteps
        // and its drain schedule no new uploads.
        stepUploader.shutdown();
        if (sensorThread != null) {
            // quitSafely lets the sensor messages already due be handled before the looper stops.
            sensorThread.quitSafely();
            sensorThread = null;
            sensorHandler = null;
        }
        // step-tracking is left unchanged here; only the stop action and the failed-start paths
        // set it to false.
        getSharedPreferences(
                "cga-digital-game",
                MODE_PRIVATE)
                .edit()
                .putBoolean("step-service-running", false)
                .putBoolean("step-tracking-starting", false)
                .apply();
        super.onDestroy();
    }
}
