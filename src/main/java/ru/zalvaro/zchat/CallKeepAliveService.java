/*
 * Keeps a call running while the screen is off. start sends an intent that runs onStartCommand,
 * which builds an ongoing low-priority notification and moves the service to the foreground,
 * trying narrower service types in turn. It then holds a partial wake lock and schedules a
 * self-stop after four hours. The static running flag, wake lock and handler are shared between
 * start, onStartCommand and onDestroy. onDestroy clears the flag, cancels the timer and releases
 * the lock.
 */
package ru.zalvaro.zchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground-сервис с уведомлением и WakeLock на время активного звонка.
 */
public class CallKeepAliveService extends Service {

    static final int ACTIVE_NOTIF_ID = 47002;
    public static final String CHANNEL_ACTIVE = "zchat_call_active";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms. This is both the wake lock timeout and the self-stop
     * delay, so the lock lapses on its own even if the service is never stopped.
     */
    private static final long MAX_CALL_MS = 4L * 60L * 60L * 1000L; // 4 часа

    /**
     * Set to true only after foreground promotion succeeds, so a failed start leaves it false and
     * a later start call can try again.
     */
    private static boolean running = false;
    private static PowerManager.WakeLock wakeLock;
    private static Handler handler;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel(this);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ACTIVE)
                .setSmallIcon(R.drawable.ic_stat_z)
                .setContentTitle("Разговор ZChat")
                .setContentText("Активный звонок — звук и видео защищены от экономии батареи")
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        boolean ok = false;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                int mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                int camMic = mic | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                // Сначала mic+camera, если не вышло — одним mic.
                ok = tryStartForeground(notification, camMic);
                // tryStartForeground turns a thrown exception into false, so a rejected mask falls
                // through to the next, narrower type.
                if (!ok) ok = tryStartForeground(notification, mic);
                // Крайний случай: тип specialUse.
                if (!ok && Build.VERSION.SDK_INT >= 34) ok = tryStartForeground(notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                // Below API 30, type 0 is passed, so no foreground service type is declared.
                ok = tryStartForeground(notification, 0);
            }
        } catch (Exception ignored) {}

        // If every attempt failed, the service stops at once, and START_NOT_STICKY keeps the
        // system from recreating it.
        if (!ok) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A repeated start command frees the previous lock before replacing it.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zchat:callactive");
                wakeLock.acquire(MAX_CALL_MS);
            }
        } catch (Exception ignored) {}

        // Сервис сам останавливается по истечении максимальной длительности звонка.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        // Drops any pending stop, so a repeated start command restarts the four-hour countdown
        // instead of adding a second timer.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, MAX_CALL_MS);

        return START_NOT_STICKY;
    }

    /**
     * Returns true only when startForeground returns without throwing.
     */
    private boolean tryStartForeground(Notification notification, int type) {
        try {
            ServiceCompat.startForeground(this, ACTIVE_NOTIF_ID, notification, type);
            return true;
        } catch (Exception e) { return false; }
    }

    @Override
    public void onDestroy() {
        running = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        try {
            // The isHeld check skips release after the timeout has already freed the lock, because
            // releasing an unheld lock throws.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        wakeLock = null;
        super.onDestroy();
    }

    static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Returns early, so a channel created on an earlier run keeps its existing settings.
        if (nm.getNotificationChannel(CHANNEL_ACTIVE) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ACTIVE, "Активный разговор", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Держит микрофон и камеру активными во время звонка при погасшем экране");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Запускает сервис, если он ещё не работает. */
    static void start(Context ctx) {
        // running becomes true only once onStartCommand succeeds, so calls made before then still
        // send an intent; the handler reset keeps a single timer.
        if (running) return;
        try {
            Intent intent = new Intent(ctx, CallKeepAliveService.class);
            ContextCompat.startForegroundService(ctx, intent);
        } catch (Exception ignored) {}
    }

    /** Останавливает сервис. */
    static void stop(Context ctx) {
        // Stopping the service leads to onDestroy, which releases the wake lock and cancels the
        // timer.
        try { ctx.stopService(new Intent(ctx, CallKeepAliveService.class)); } catch (Exception ignored) {}
    }
}
