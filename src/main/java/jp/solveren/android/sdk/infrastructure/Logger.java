package jp.solveren.android.sdk.infrastructure;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. The postRelease methods are for what must be seen
 * in released builds too, under the SDK's own tag.
 */
public final class Logger {

    private static final String logTag = "SolverenSDK";

    private Logger() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void postReleaseWarn(String msg) {
        Log.w(logTag, msg);
    }

    public static void postReleaseError(String msg, Throwable throwable) {
        Log.e(logTag, msg, throwable);
    }
}
