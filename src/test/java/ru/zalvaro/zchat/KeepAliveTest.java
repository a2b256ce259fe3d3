/*
 * Checks CallKeepAliveService. Starting it runs it in the foreground on its own channel and id,
 * holding a wake lock that is released on destroy. A repeated start leaves no lock held after
 * destroy. It stops itself four hours after the latest start, not the first.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @Test
    public void keepAliveRunsInForegroundWithWakeLockUntilStopped() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        // The bridge starts the service; the test then runs that exact intent through a service
        // controller.
        b.startCallKeepAlive();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(CallKeepAliveService.class.getName(), started.getComponent().getClassName());
        ServiceController<CallKeepAliveService> svc =
                Robolectric.buildService(CallKeepAliveService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals(CallKeepAliveService.ACTIVE_NOTIF_ID, shadowOf(svc.get()).getLastForegroundNotificationId());
        assertEquals(CallKeepAliveService.CHANNEL_ACTIVE, n.getChannelId());
        // The most recent wake lock is the one the service took on start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Drains older stop records, so the next read sees the stop caused by stopCallKeepAlive.
        while (shadowOf(a.getApplication()).getNextStoppedService() != null) { }
        b.stopCallKeepAlive();
        assertEquals(CallKeepAliveService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must release its wake lock.
        svc.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aSecondStartCommandLeavesNoWakeLockHeldAfterDestroy() {
        ServiceController<CallKeepAliveService> svc =
                Robolectric.buildService(CallKeepAliveService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // The second start takes another wake lock, and both must be free after destroy, so the
        // first one is not left held.
        svc.startCommand(0, 2);
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        svc.destroy();
        assertFalse(first.isHeld());
        assertFalse(second.isHeld());
    }

    @Test
    public void keepAliveStopsItselfFourHoursAfterTheLastStart() {
        ServiceController<CallKeepAliveService> svc =
                Robolectric.buildService(CallKeepAliveService.class).create().startCommand(0, 1);
        // Restarted at 3 hours, the service is still running at 3 hours plus 3 h 59 min, which is
        // 6 h 59 min in total. It stops itself one minute later, four hours after the second
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        svc.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3).plusMinutes(59));
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }
}
