/*
 * Checks what starting MainActivity sets up and how it reacts to Back and to the call intent. The
 * first test resolves the launcher intent and expects several things in place afterwards: the
 * "ZChatNative" script interface and a download listener, both notification channels, a Telecom
 * phone account and a permission request. It also expects a battery hint dialog whose dismissal
 * records that it was shown.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentStartsBridgeChannelsAccountPermissionsAndHints() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The launcher intent must resolve to MainActivity itself.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Host.launch(launch).get();

        WebView wv = a.getBridge().getWebView();
        assertNotNull(shadowOf(wv).getJavascriptInterface("ZChatNative"));
        assertNotNull(shadowOf(wv).getDownloadListener());
        // A normal launch does not show over the lock screen.
        assertFalse(shadowOf(a).getShowWhenLocked());
        assertNotNull(ctx.getSystemService(NotificationManager.class)
                .getNotificationChannel(CallMessagingService.callChannelId(ctx)));
        assertNotNull(ctx.getSystemService(NotificationManager.class)
                .getNotificationChannel(CallMessagingService.CHANNEL_MESSAGES));
        assertNotNull(ctx.getSystemService(TelecomManager.class)
                .getPhoneAccount(ZChatConnectionService.handle(ctx)));
        // Expects the permission request to use request code 4700.
        assertEquals(4700, shadowOf(a).getLastRequestedPermission().requestCode);

        // Hint chain: battery first, then (no restrictive OEM here) full-screen intents.
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(battery.isShowing());
        battery.dismiss();
        // Idling the main looper lets any work posted on dismissal run before the preference is
        // read.
        shadowOf(a.getMainLooper()).idle();
        // The "batt_hint_shown" flag in the "zchat" preferences marks the battery hint as already
        // shown.
        assertTrue(ctx.getSharedPreferences("zchat", 0).getBoolean("batt_hint_shown", false));
    }

    @Test
    public void backWalksWebViewHistoryThenMovesTaskToBack() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView wv = a.getBridge().getWebView();
        shadowOf(wv).setCanGoBack(true);
        // With history available, Back calls goBack once and keeps the task in front.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(wv).setCanGoBack(false);
        // Without history, Back moves the task to the back instead of going back.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void callIntentTurnsOnLockScreenModeAndOtherIntentOff() {
        // Launching with ACTION_SHOW turns on both show-when-locked and turn-screen-on.
        MainActivity a = Host.launch(new Intent(MainActivity.ACTION_SHOW)).get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        // A later ordinary intent turns show-when-locked off again; turn-screen-on is not checked
        // after it.
        a.onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertFalse(shadowOf(a).getShowWhenLocked());
    }
}
