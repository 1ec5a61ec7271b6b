package jp.zenvanex.omotenashi.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.util.function.BooleanSupplier;

import omotenashi.server.OmotenashiApiServer;

import org.robolectric.RuntimeEnvironment;

/** Sets the SDK up as an app does, pointed through its meta-data at the API server stand-in. */
public final class TestSdk {
    private TestSdk() {
    }

    /** The app's meta-data for the stand-in server; tests may add keys before {@link #setUp}. */
    public static Bundle metaData(OmotenashiApiServer server, String appId) {
        Bundle metaData = new Bundle();
        metaData.putString("OMOTENASHI_SDK_APP_ID", appId);
        metaData.putString("OMOTENASHI_SDK_APP_OPTIONS", "opt_dev");
        metaData.putString("DEV_OMOTENASHI_SDK_SERVER_URL", "http://127.0.0.1:" + server.getPort() + "/v1");
        metaData.putString("DEV_OMOTENASHI_SDK_SERVER_V2_URL", "http://127.0.0.1:" + server.getPort() + "/v2");
        return metaData;
    }

    public static void setUp(Bundle metaData) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Omotenashi.setUp(app);
        // The retry queue is a process-wide singleton made on first use; make it while the SDK is
        // set up, not on a retry thread that outlives an earlier test's tearDown.
        RetryQueue.getInstance();
    }

    /** Waits up to 5 s for the condition, which background requests make true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void tearDown() {
        if (Component.isInitialized()) {
            Omotenashi.tearDown();
        }
    }
}
