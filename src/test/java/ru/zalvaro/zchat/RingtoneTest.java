/*
 * Checks that a ringtone choice made through the page bridge is stored as a preference, set as the
 * sound of the call notification channel and, when it comes from the system picker, announced to
 * the page. Each step calls a MainActivity.NativeBridge method and then reads back the
 * getRingtonePref JSON and the channel sound from NotificationManager. The second test covers the
 * fallbacks: an unknown built-in name still resolves to the platform default ringtone, and a
 * cancelled picker leaves the stored mode unchanged.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    @Test
    public void chosenToneReachesPrefsChannelAndPage() throws Exception {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // A fresh launch reports mode "default", and the call channel uses the platform default
        // ringtone URI.
        assertEquals("default", new JSONObject(b.getRingtonePref()).getString("mode"));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                nm.getNotificationChannel(CallMessagingService.callChannelId(a)).getSound());

        b.setRingtoneMode("builtin:zchat_ring");
        // A mode of "builtin:zchat_ring" maps to the raw resource of that name inside the app
        // package, and the reported title is the part after the prefix.
        Uri builtin = Uri.parse("android.resource://ru.zalvaro.zchat/raw/zchat_ring");
        assertEquals(builtin, nm.getNotificationChannel(CallMessagingService.callChannelId(a)).getSound());
        JSONObject pref = new JSONObject(b.getRingtonePref());
        assertEquals("builtin:zchat_ring", pref.getString("mode"));
        assertEquals("zchat_ring", pref.getString("title"));
        // "loud" is not accepted as a mode, so the stored preference stays "builtin:zchat_ring".
        b.setRingtoneMode("loud");
        assertEquals("builtin:zchat_ring", new JSONObject(b.getRingtonePref()).getString("mode"));
        // Starting and stopping the test tone is only checked here for not throwing.
        b.testRingtone();
        b.stopTestRingtone();

        b.pickRingtone();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker is seeded with the URI of the current built-in tone, so the current choice
        // shows as selected.
        assertEquals(builtin, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        Uri picked = Uri.parse("content://media/internal/audio/media/12");
        // An OK result carrying a content URI switches the mode to "system", makes that URI the
        // channel sound and sends a 'zchat-ringtone-changed' event to the page's script.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals("system", new JSONObject(b.getRingtonePref()).getString("mode"));
        assertEquals(picked, nm.getNotificationChannel(CallMessagingService.callChannelId(a)).getSound());
        assertTrue(Host.lastJs(a).contains("'zchat-ringtone-changed'"));
    }

    @Test
    public void missingBuiltinToneAndCancelledPickerFallBack() throws Exception {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        b.setRingtoneMode("builtin:nosuchtone");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                CallMessagingService.ringtoneUriFor(a));
        b.pickRingtone();
        // A cancelled result with null data must neither throw nor change the stored mode.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("builtin:nosuchtone", new JSONObject(b.getRingtonePref()).getString("mode"));
    }
}
