/*
 * Follows the page-driven call path: the bridge posts the call notification for a valid caller,
 * starts CallRingService, which takes over the same notification id in the foreground, then stops
 * the ring and removes the notification.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {
    @Test
    public void pageShowsAndHidesCallNotificationAndForegroundRing() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        NotificationManager nm = a.getSystemService(NotificationManager.class);

        // Caller ids "0" and "abc" are both rejected, so no call notification is posted.
        b.showCallNotification("0", "Anna", "Video call");
        b.showCallNotification("abc", "Anna", "Video call");
        assertNull(shadowOf(nm).getNotification(CallMessagingService.CALL_NOTIF_ID));

        b.showCallNotification("7", "Anna", "Video call");
        Notification n = shadowOf(nm).getNotification(CallMessagingService.CALL_NOTIF_ID);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        // Both the full-screen launch and the first action are checked through the intents saved
        // in their PendingIntents.
        assertEquals(MainActivity.ACTION_SHOW,
                shadowOf(n.fullScreenIntent).getSavedIntent().getAction());
        Intent answer = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_ANSWER, answer.getAction());
        assertEquals(7, answer.getIntExtra("from", 0));
        assertTrue(answer.getLongExtra("ts", 0) > 0);

        b.startForegroundRing();
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(CallRingService.class.getName(), started.getComponent().getClassName());
        // Running the service's start command shows its foreground notification under
        // CALL_NOTIF_ID, replacing the one posted earlier.
        ServiceController<CallRingService> ring =
                Robolectric.buildService(CallRingService.class, started).create().startCommand(0, 1);
        assertEquals(CallMessagingService.CALL_NOTIF_ID,
                shadowOf(ring.get()).getLastForegroundNotificationId());

        // Drains older stop records, so the next read sees only the stop caused by
        // stopForegroundRing.
        while (shadowOf(a.getApplication()).getNextStoppedService() != null) { }
        b.stopForegroundRing();
        assertEquals(CallRingService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());

        b.hideCallNotification();
        assertNull(shadowOf(nm).getNotification(CallMessagingService.CALL_NOTIF_ID));
    }
}
