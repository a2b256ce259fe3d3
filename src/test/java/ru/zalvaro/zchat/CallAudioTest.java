/*
 * Drives the bridge's call-audio methods against Robolectric's AudioManager and TelecomManager
 * shadows. Entering call audio sets communication mode, routes to the requested device and places
 * a self-managed telecom call, which becomes active. Switching output changes the communication
 * device. Exiting restores normal mode, marks audio inactive and disconnects the call. A second
 * test checks that resuming resets a leftover communication mode only when the keyguard is
 * unlocked and no call is active.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    @Test
    public void enterRouteAndExitCallAudioWithTelecom() throws Exception {
        MainActivity a = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        AudioManager am = a.getSystemService(AudioManager.class);
        ShadowTelecomManager telecom = shadowOf(a.getSystemService(TelecomManager.class));
        // The shadow hands outgoing calls to this service instance, so its
        // onCreateOutgoingConnection builds the connection.
        telecom.setConnectionService(new ZChatConnectionService());
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // A speaker and an earpiece are offered both as outputs and as communication devices, so
        // either route can be chosen.
        shadowOf(am).setOutputDevices(List.of(speaker, earpiece));
        shadowOf(am).setAvailableCommunicationDevices(List.of(speaker, earpiece));

        b.enterCallAudio("speaker");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        JSONObject debug = new JSONObject(b.audioRouteDebug());
        assertTrue(debug.getBoolean("active"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, debug.getInt("comm"));
        // Letting the pending outgoing call through makes the service create its connection, which
        // it sets active straight away.
        Connection call = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        assertEquals(Connection.STATE_ACTIVE, call.getState());

        b.setAudioOutput("earpiece");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                new JSONObject(b.audioRouteDebug()).getInt("comm"));

        b.exitCallAudio();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(new JSONObject(b.audioRouteDebug()).getBoolean("active"));
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        // A second exit with nothing active must not throw.
        b.exitCallAudio();
    }

    @Test
    public void resumeResetsStaleCallModeOnlyWhenVisibleAndNoCall() {
        ActivityController<MainActivity> c = Host.launch(new Intent(Intent.ACTION_MAIN));
        MainActivity a = c.get();
        AudioManager am = a.getSystemService(AudioManager.class);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // While the screen is locked, a leftover communication mode is kept across pause and
        // resume.
        shadowOf(a.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        c.pause().resume();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        shadowOf(a.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        // An active call keeps communication mode even when unlocked.
        Host.bridge(a).enterCallAudio("earpiece");
        c.pause().resume();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

        Host.bridge(a).exitCallAudio();
        // With no call and the screen unlocked, resume puts the mode back to normal.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        c.pause().resume();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }
}
