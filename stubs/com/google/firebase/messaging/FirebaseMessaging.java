// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase, AAR-only): no push server; a random token is issued once per install and kept in SharedPreferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

import concurrent.TaskCompletion;

public final class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Throws IllegalStateException when FirebaseApp.initializeApp was not called. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The token; listeners get it on the main thread. */
    public Task<String> getToken() {
        TaskCompletion<String> task = new TaskCompletion<>();
        task.set(a());
        return task;
    }

    /** blockingGetToken: the stored token, made on first use (two random URL-safe Base64 parts, 16 and 105 bytes, joined by ":"). */
    public String a() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = random(16) + ":" + random(105);
                prefs.edit().putString("token", token).commit();
            }
            return token;
        }
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
