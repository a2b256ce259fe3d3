/*
 * Delivers Firebase-style intents to the real CallMessagingService and checks the result. New
 * tokens are stored and sent to the page. A call push posts the notification and starts
 * CallRingService. A call_end push removes it and tells the page. A message push stays until the
 * badge is cleared or the activity resumes. A call push whose caller is not a number shows
 * nothing.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each push builds and starts a new service instance with the intent, the way a delivered
     * Firebase message arrives.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildService(CallMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent push(String... keyValues) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments come in key/value pairs and become string extras, which the test expects to
        // reach onMessageReceived as the data map.
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        return i;
    }

    @Test
    public void ensureTokenStoresAndSendsTokenAndNewTokenTakesSamePath() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        // The token reads as empty before ensureToken.
        assertEquals("", b.getFcmToken());
        b.ensureToken();
        String js = Host.lastJs(a);
        String token = b.getFcmToken();
        assertFalse(token.isEmpty());
        assertTrue(js.contains("'zchat-fcm-token'") && js.contains(token));

        // A NEW_TOKEN intent reaches onNewToken, which stores the token and passes it to the page.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new:tok-1"));
        assertEquals("new:tok-1", b.getFcmToken());
        assertTrue(Host.lastJs(a).contains("detail:'new:tok-1'"));
    }

    @Test
    public void callPushRingsEndPushClearsMessagePushShowsUntilBadgeCleared() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // Call audio is not active here, so the push also starts CallRingService.
        deliver(push("type", "call", "from", "42", "name", "Anna"));
        assertNotNull(shadowOf(nm).getNotification(CallMessagingService.CALL_NOTIF_ID));
        assertEquals(CallRingService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());

        // call_end removes the call notification and raises 'zchat-end-call' on the page.
        deliver(push("type", "call_end"));
        assertNull(shadowOf(nm).getNotification(CallMessagingService.CALL_NOTIF_ID));
        assertTrue(Host.lastJs(a).contains("'zchat-end-call'"));

        deliver(push("type", "message", "title", "Anna", "body", "hi"));
        assertNotNull(shadowOf(nm).getNotification(CallMessagingService.MESSAGE_NOTIF_ID));
        // Clearing the badge cancels the message notification.
        Host.bridge(a).clearMessageBadge();
        assertNull(shadowOf(nm).getNotification(CallMessagingService.MESSAGE_NOTIF_ID));

        deliver(push("type", "message", "title", "Anna", "body", "again"));
        // Resuming the activity also removes a pending message notification.
        a.onResume();
        assertNull(shadowOf(nm).getNotification(CallMessagingService.MESSAGE_NOTIF_ID));
    }

    @Test
    public void callPushWithoutCallerShowsNothing() {
        // "x" parses to 0, so the push is dropped before any notification.
        deliver(push("type", "call", "from", "x"));
        assertNull(shadowOf(ctx.getSystemService(NotificationManager.class))
                .getNotification(CallMessagingService.CALL_NOTIF_ID));
    }
}
