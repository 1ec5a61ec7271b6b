/*
 * Fetches a push registration token and hands it, with a country code, to
 * PushInternal.sendUidAndToken on the IntentService worker thread. Callers build the start intent
 * with createIntent, which stores the country under the same extra key that onHandleIntent reads
 * back. The token comes from Instance ID, using the sender id from ConfigModel. An IOException
 * from the token fetch is logged, and nothing is sent then.
 */
package jp.zenvanex.omotenashi.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class PushRemoteRegistrationIntentService extends IntentService {
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String country) {
        Intent intent = new Intent(context, PushRemoteRegistrationIntentService.class);
        intent.putExtra(INTENT_EXTRA_KEY_COUNTRY, country);
        return intent;
    }

    private static final String INTENT_EXTRA_KEY_COUNTRY = "country";

    public PushRemoteRegistrationIntentService() {
        super(PushRemoteRegistrationIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no country, so the attempt is logged and dropped.
        if (intent == null) {
            OmoteLog.w("Registration failed. Intent was null, Perhaps PushRemoteRegistrationIntentService restarted...");
            return;
        }
        OmoteLog.i("%s %s", PushRemoteRegistrationIntentService.class.getName(), "Start IntentService.");
        // This is null if the intent was not built by createIntent, and it is passed on unchanged.
        String country = intent.getStringExtra(INTENT_EXTRA_KEY_COUNTRY);

        try {
            // This blocking call is acceptable here because onHandleIntent runs off the main
            // thread. A failure throws IOException, which skips the send on the next line.
            String token = InstanceID.getInstance(this).getToken(new ConfigModel(getApplicationContext()).getSenderId(), "GCM", null);
            PushInternal.getInstance().sendUidAndToken(getApplicationContext(), token, country);
            OmoteLog.i("%s Registration Token (%d bytes): %s",
                    PushRemoteRegistrationIntentService.class.getName(), token.length(), token);
        } catch (IOException e) {
            OmoteLog.e("%s %s", PushRemoteRegistrationIntentService.class.getName(), "Registration failed.");
            OmoteLog.printStackTrace(e);
        }
    }
}
