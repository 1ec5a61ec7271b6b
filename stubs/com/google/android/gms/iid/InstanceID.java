/* Stand-in for GCM's InstanceID (no longer served; its token service can't be reached here). */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Mints one token per sender id, the first time it is asked, and keeps it for the process. */
public class InstanceID {
    private static final InstanceID instance = new InstanceID();

    private final Map<String, String> tokens = new HashMap<>();

    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    /** Blocks as the real call does; an empty sender id is refused. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity)) {
            throw new IOException("INVALID_SENDER");
        }
        return tokens.computeIfAbsent(authorizedEntity, sender -> "gcm-" + UUID.randomUUID());
    }
}
