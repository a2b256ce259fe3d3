/*
 * Self-managed telecom connection service: the app's PhoneAccount and one connection for the call
 * in progress, so that the system knows of the call (audio focus, Bluetooth, other calls).
 */
package ru.zalvaro.zchat;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class ZChatConnectionService extends ConnectionService {

    /** The call in progress; null while none exists. */
    private static Connection current;

    static PhoneAccountHandle handle(Context ctx) {
        return new PhoneAccountHandle(new ComponentName(ctx, ZChatConnectionService.class), "zchat");
    }

    /** Registers the app's PhoneAccount with telecom, unless telecom holds it already. */
    static synchronized void ensureRegistered(Context ctx) {
        try {
            TelecomManager tm = ctx.getSystemService(TelecomManager.class);
            if (tm == null || tm.getPhoneAccount(handle(ctx)) != null) return;
            tm.registerPhoneAccount(PhoneAccount.builder(handle(ctx), "ZChat")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
        } catch (Exception ignored) {}
    }

    /** Sets the call's connection active, asking telecom for one if none exists yet. */
    static synchronized void reportCallActive(Context ctx) {
        if (current != null) {
            current.setActive();
            return;
        }
        try {
            TelecomManager tm = ctx.getSystemService(TelecomManager.class);
            if (tm == null || tm.getPhoneAccount(handle(ctx)) == null) return;
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx));
            tm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, "zchat", null), extras);
        } catch (Exception ignored) {}
    }

    /** Disconnects and destroys the call's connection, if one exists. */
    static synchronized void reportCallEnded(Context ctx, String reason) {
        Connection c = current;
        current = null;
        if (c == null) return;
        c.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL, reason));
        c.destroy();
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        Connection c = new Connection() {
            @Override
            public void onDisconnect() {
                // Hung up from outside the app, such as a headset button.
                reportCallEnded(ZChatConnectionService.this, "telecom-disconnect");
                MainActivity.dispatchEndCallToPage();
            }
        };
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAudioModeIsVoip(true);
        c.setActive();
        synchronized (ZChatConnectionService.class) {
            current = c;
        }
        return c;
    }
}
