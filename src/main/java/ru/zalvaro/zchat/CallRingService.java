/*
 * Foreground service that keeps the incoming-call notification and the ringtone sounding while
 * the app is in the background. It shows the call that CallMessagingService showed last.
 */
package ru.zalvaro.zchat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

public class CallRingService extends Service {

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ServiceCompat.startForeground(this, CallMessagingService.CALL_NOTIF_ID,
                    CallMessagingService.buildCallNotification(this, CallMessagingService.lastCallId,
                            CallMessagingService.lastCallName, CallMessagingService.lastCallText),
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : 0);
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        CallMessagingService.startRinging(this);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CallMessagingService.stopRinging();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /** Stops the service and its sound. */
    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, CallRingService.class)); } catch (Exception ignored) {}
        CallMessagingService.stopRinging();
    }
}
