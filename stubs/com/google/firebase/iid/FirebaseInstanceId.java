/* Stand-in for Firebase (served only as an Android archive; its token service can't be reached here). */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Mints one token per Firebase app, the first time it is asked, and keeps it for the process. */
public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        return instances.computeIfAbsent(app, a -> new FirebaseInstanceId());
    }

    /** The task completes off the caller's thread, as the token service's answer would. */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(() -> {
            String result = getToken();
            return () -> result;
        });
    }

    private synchronized String getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        return token;
    }
}
