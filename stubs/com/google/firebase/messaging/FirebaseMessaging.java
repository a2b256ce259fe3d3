/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, since no machine here reaches
 * Google's push servers (see README). The token is made on this device once and kept in the
 * preferences file "firebase_messaging"; a newly made one also goes to the app's declared
 * messaging service (onNewToken).
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) { this.context = context; }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                // The real library takes the application from its start-up provider.
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseMessaging(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application", e);
            }
        }
        return instance;
    }

    public Task<String> getToken() {
        try {
            SharedPreferences p = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
            String token = p.getString("token", null);
            if (token != null) return Task.forResult(token);
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            p.edit().putString("token", token).commit();
            Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            for (ResolveInfo info : services) {
                context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                        .putExtra("token", token));
            }
            return Task.forResult(token);
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }
}
