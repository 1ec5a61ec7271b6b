/*
 * onCreate stores the received Intent in a process-wide holder before starting the launcher
 * activity, and popIntent later takes it out once: a second pop returns null until another tap
 * stores a new Intent.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

/**
 * 通知をタップすると開く Activity。表示はせず、受け取った Intent を IntentHolder に預けて
 * アプリの起動 Activity を開き、すぐに終了します。預けた Intent は Push.processIntent が取り出します。
 */
public class AppLauncherActivity extends Activity {

    /**
     * 通知から受け取った Intent を一度だけ渡すための入れ物。
     */
    static final class IntentHolder {
        private static final IntentHolder instance = new IntentHolder();

        private Intent mIntent;

        private IntentHolder() {
        }

        static IntentHolder getInstance() {
            return instance;
        }

        synchronized void setIntent(Intent intent) {
            mIntent = intent;
        }

        /** @return 預けられた Intent。取り出した後は null */
        synchronized Intent popIntent() {
            Intent intent = mIntent;
            // Cleared here so the same Intent is not handled twice.
            mIntent = null;
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newer tap replaces an Intent that has not yet been popped.
        IntentHolder.getInstance().setIntent(getIntent());

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launcher activity, the error is only logged; the activity still finishes.
        if (launchIntent == null) {
            OmoteLog.e("Launch activity of %s is not found.", getPackageName());
        } else {
            startActivity(launchIntent);
        }
        finish();
    }
}
