/*
 * The app's push service and the static helper for call and message notifications. A push's data
 * carries "type": "call" (with "from", the caller id, "name" and "text"), "call_end", or
 * "message" (with "title" and "body"). The call channel sounds the chosen ringtone, whose choice
 * lives in the "zchat" preferences: ring_mode "default", "builtin:NAME" (res/raw/NAME) or
 * "system" (ring_uri). A channel's sound cannot change once it exists, so a new choice replaces
 * the call channel with one under the next version number.
 */
package ru.zalvaro.zchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Static members here are shared by the push service, CallRingService and the page bridge. The
 * lastCall* fields and the ringing and test-ring Ringtone objects live for the whole process, so a
 * call shown from one entry point can be rebuilt or silenced from another.
 */
public class CallMessagingService extends FirebaseMessagingService {

    /**
     * Each call is posted under this one id, so a new call replaces the previous call
     * notification. CallRingService reuses the id for its foreground notification, so that
     * notification replaces the posted one instead of adding a second.
     */
    static final int CALL_NOTIF_ID = 47001;
    /**
     * Every message uses this single id, so at most one message notification is shown; a newer
     * message replaces the older one.
     */
    static final int MESSAGE_NOTIF_ID = 47003;
    static final String CHANNEL_MESSAGES = "zchat_messages";
    private static final String PREFS = "zchat";
    private static final long TEST_RING_MS = 5_000;

    /** The call shown last, which the foreground ring service shows again. */
    static int lastCallId = 0;
    /**
     * Set together with lastCallId in showCallNotification and may be null; buildCallNotification
     * swaps null for its default title and text.
     */
    static String lastCallName = null;
    static String lastCallText = null;

    /**
     * The looping call ring. It is read and replaced only inside the synchronized startRinging and
     * stopRinging, which lock the class.
     */
    private static Ringtone ringing;
    /**
     * The five-second preview from startTestRingtone, kept apart from the call ring so a preview
     * never stops a real ring.
     */
    private static Ringtone testRing;
    /**
     * Main-looper handler; in this class it only carries the delayed stop of the test ringtone.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onNewToken(String token) {
        // The token is saved under "fcm_token" in the "zchat" preferences before it is handed to
        // the page.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fcm_token", token).apply();
        MainActivity.dispatchFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if ("call".equals(type)) {
            // parseIntSafe turns a missing or non-numeric "from" into 0. The check below then
            // drops the push, so a call push with "from" "x" shows nothing.
            int from = parseIntSafe(data.get("from"));
            if (from <= 0) return;
            showCallNotification(this, from, data.get("name"), data.get("text"));
            // showCallNotification has already started ringing here. CallRingService calls
            // startRinging again, but that returns at once while the ring is playing, so the two
            // never sound together.
            if (!MainActivity.isCallAudioActive()) startForegroundRing(this);
        } else if ("call_end".equals(type)) {
            // Stopping the service also stops the ring. The stopRinging call below only nulls the
            // field again, so repeating it does no harm.
            CallRingService.stop(this);
            stopRinging();
            cancelCallNotification(this);
            // Ends the telecom connection, if there is one, with this reason, then tells the page
            // the call has ended.
            ZChatConnectionService.reportCallEnded(this, "push-call-end");
            MainActivity.dispatchEndCallToPage();
        } else if ("message".equals(type)) {
            showMessageNotification(this, data.get("title"), data.get("body"));
        }
    }

    /**
     * Creates each channel only if it is missing. The call channel's sound and audio usage are
     * fixed when it is created, from ringtoneUriFor at that moment; a later ringtone choice takes
     * effect only through applyRingtoneToChannel.
     */
    static void ensureChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(callChannelId(ctx)) == null) {
            NotificationChannel ch = new NotificationChannel(callChannelId(ctx), "Входящие звонки",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(ringtoneUriFor(ctx), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // The message channel gets default importance and no custom sound.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES, "Сообщения",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * With no stored version this gives "zchat_calls_1". After one applyRingtoneToChannel it gives
     * "zchat_calls_2", and so on.
     */
    static String callChannelId(Context ctx) {
        return "zchat_calls_" + prefs(ctx).getInt("call_channel_ver", 1);
    }

    /** Replaces the call channel, so that it takes the ringtone chosen now. */
    static void applyRingtoneToChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The old channel must be deleted before the version is bumped, because callChannelId
        // reads the version; after the bump it names the new channel.
        if (nm != null) nm.deleteNotificationChannel(callChannelId(ctx));
        SharedPreferences p = prefs(ctx);
        // apply() updates the in-memory preferences at once, so ensureChannels below already sees
        // the new version and creates the new channel with the current ringtone.
        p.edit().putInt("call_channel_ver", p.getInt("call_channel_ver", 1) + 1).apply();
        ensureChannels(ctx);
    }

    static Notification buildCallNotification(Context ctx, int id, String name, String text) {
        ensureChannels(ctx);
        // Tapping the notification, or its full-screen launch, opens the activity with ACTION_SHOW
        // only. That arms no answer.
        Intent show = new Intent(ctx, MainActivity.class).setAction(MainActivity.ACTION_SHOW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The answer intent carries the caller id and the time the notification was built. The
        // activity checks this time for freshness: in the tests a 16-second-old answer is ignored.
        Intent answer = new Intent(ctx, MainActivity.class).setAction(MainActivity.ACTION_ANSWER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ts", System.currentTimeMillis())
                .putExtra("from", id);
        // The request codes 1, 2 and 3 keep the show, answer and message PendingIntents apart.
        // FLAG_UPDATE_CURRENT makes a later call's answer intent replace the extras of the earlier
        // one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent showPi = PendingIntent.getActivity(ctx, 1, show, flags);
        return new NotificationCompat.Builder(ctx, callChannelId(ctx))
                .setSmallIcon(R.drawable.ic_stat_z)
                .setContentTitle(name != null && !name.isEmpty() ? name : "Входящий звонок")
                .setContentText(text != null ? text : "Звонок ZChat")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(showPi)
                .setFullScreenIntent(showPi, true)
                .addAction(0, "Ответить", PendingIntent.getActivity(ctx, 2, answer, flags))
                .build();
    }

    static void showCallNotification(Context ctx, int id, String name, String text) {
        // The call is recorded before the NotificationManager check, so CallRingService can
        // rebuild this call even if posting fails here.
        lastCallId = id;
        lastCallName = name;
        lastCallText = text;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.notify(CALL_NOTIF_ID, buildCallNotification(ctx, id, name, text));
        // No ring while the page's call audio is active.
        if (!MainActivity.isCallAudioActive()) startRinging(ctx);
    }

    static void showMessageNotification(Context ctx, String title, String body) {
        ensureChannels(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // No action is set, so opening from a message launches the activity plainly, not as a show
        // or answer.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(MESSAGE_NOTIF_ID, new NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_z)
                .setContentTitle(title != null ? title : "ZChat")
                .setContentText(body != null ? body : "Новое сообщение")
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 3, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    static void cancelCallNotification(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(CALL_NOTIF_ID);
    }

    static void cancelMessageNotifications(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(MESSAGE_NOTIF_ID);
    }

    /** Loops the chosen ringtone until stopRinging; a ring already sounding goes on. */
    static synchronized void startRinging(Context ctx) {
        // A ring that has stopped by itself is replaced by a fresh one. This happens on API levels
        // below 28, where it cannot loop.
        if (ringing != null && ringing.isPlaying()) return;
        // play returns null on failure, so the next startRinging tries again.
        ringing = play(ctx, true);
    }

    static synchronized void stopRinging() {
        if (ringing != null) ringing.stop();
        ringing = null;
    }

    static synchronized void startTestRingtone(Context ctx) {
        // Stops any earlier preview and clears its pending stop, so each start sounds for the full
        // five seconds.
        stopTestRingtone();
        testRing = play(ctx, false);
        handler.postDelayed(CallMessagingService::stopTestRingtone, TEST_RING_MS);
    }

    static synchronized void stopTestRingtone() {
        // Clears every pending message on the shared handler, including the scheduled stop, so a
        // manual stop leaves nothing behind to fire later.
        handler.removeCallbacksAndMessages(null);
        if (testRing != null) testRing.stop();
        testRing = null;
    }

    private static Ringtone play(Context ctx, boolean loop) {
        try {
            Ringtone r = RingtoneManager.getRingtone(ctx, ringtoneUriFor(ctx));
            // getRingtone can return null, for example for a URI it cannot open; the caller then
            // simply has no sound.
            if (r == null) return null;
            r.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            // Looping is only available from API 28; on older systems the ring plays once.
            if (Build.VERSION.SDK_INT >= 28) r.setLooping(loop);
            r.play();
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Start failures are swallowed, so a call push still shows its notification even when the
     * foreground service cannot start.
     */
    static void startForegroundRing(Context ctx) {
        try {
            ContextCompat.startForegroundService(ctx, new Intent(ctx, CallRingService.class));
        } catch (Exception ignored) {}
    }

    static void stopForegroundRing() {
        // The context comes from MainActivity, since this method takes no context of its own. If
        // there is none, the service is left alone, but the ring below is still stopped.
        Context ctx = MainActivity.appCtx();
        if (ctx != null) CallRingService.stop(ctx);
        stopRinging();
    }

    static Uri ringtoneUriFor(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String mode = p.getString("ring_mode", "default");
        if (mode.startsWith("builtin:")) {
            String name = mode.substring("builtin:".length());
            // getIdentifier returns 0 when the raw resource does not exist, and the code then
            // falls through to the default.
            if (ctx.getResources().getIdentifier(name, "raw", ctx.getPackageName()) != 0) {
                return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + name);
            }
        } else if ("system".equals(mode) && p.getString("ring_uri", null) != null) {
            return Uri.parse(p.getString("ring_uri", null));
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    static String ringtoneTitleFor(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String mode = p.getString("ring_mode", "default");
        // A built-in choice is shown under its raw resource name.
        if (mode.startsWith("builtin:")) return mode.substring("builtin:".length());
        if ("system".equals(mode)) return p.getString("ring_title", "Из телефона");
        return "По умолчанию";
    }

    /** The number in s, or 0 for null or anything that is not a number. */
    static int parseIntSafe(String s) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. An out-of-range value such as
            // "99999999999" throws and gives 0. A negative number is returned as it is, and the
            // caller rejects it.
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The one preference file shared by the token, ringtone mode, ring_uri, ring_title and call
     * channel version.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
