/*
 * Covers the bridge's device-settings calls. It checks that the battery-exemption answer follows
 * PowerManager, that the battery and autostart requests start the expected activities and that the
 * version string is reported. It also checks that vibration patterns given as comma-separated text
 * are parsed.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void batteryAutostartVersionAndVibration() {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        assertFalse(b.isBatteryUnrestricted());
        // The answer flips from false to true once the shadow's flag is set, so the bridge asks
        // PowerManager on each call.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertTrue(b.isBatteryUnrestricted());

        b.openBatterySettings();
        Intent battery = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request targets this app through a "package:" data URI.
        assertEquals("package:ru.zalvaro.zchat", battery.getDataString());
        b.openAutostartSettings();
        assertEquals("com.miui.securitycenter",
                shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        assertEquals("1.8.2", b.appVersion());

        Vibrator v = a.getSystemService(Vibrator.class);
        // A pattern with a non-numeric entry starts no vibration at all.
        b.vibratePattern("0,x,200");
        assertFalse(shadowOf(v).isVibrating());
        // Spaces around entries are tolerated: "0, 400,200,400" becomes {0, 400, 200, 400}.
        b.vibratePattern("0, 400,200,400");
        assertArrayEquals(new long[]{0, 400, 200, 400}, shadowOf(v).getPattern());
    }
}
