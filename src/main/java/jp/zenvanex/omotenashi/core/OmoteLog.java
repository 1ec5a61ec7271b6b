/*
 * Logs under a single tag through android.util.Log, and every method stays silent unless
 * setDebugLogEnabled(true) has been called. Each level has a format overload, which runs
 * String.format only when logging is enabled, and a plain overload that logs the text as given.
 * getMapString renders a map as indented JSON for debug output.
 */
package jp.zenvanex.omotenashi.core;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OmoteLog {
    private static final String TAG = "Omotenashi";
    /**
     * Plain static field with no synchronization; its default of false keeps logging off.
     */
    private static boolean sDebugLogEnabled;

    /** SDK 内部のログ出力設定を切り替える */
    static void setDebugLogEnabled(final boolean isDebug) {
        sDebugLogEnabled = isDebug;
    }

    public static void v(@NonNull final String fmt, Object... args) {
        if (sDebugLogEnabled) {
            Log.v(TAG, String.format(fmt, args));
        }
    }

    /**
     * Single-argument calls bind to this overload rather than the varargs one, so a % in the
     * message is printed literally instead of being parsed as a format.
     */
    public static void v(@NonNull final String msg) {
        if (sDebugLogEnabled) {
            Log.v(TAG, msg);
        }
    }

    public static void d(@NonNull final String fmt, Object... args) {
        if (sDebugLogEnabled) {
            Log.d(TAG, String.format(fmt, args));
        }
    }

    public static void d(@NonNull final String msg) {
        if (sDebugLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    public static void i(@NonNull final String fmt, Object... args) {
        if (sDebugLogEnabled) {
            Log.i(TAG, String.format(fmt, args));
        }
    }

    public static void i(@NonNull final String msg) {
        if (sDebugLogEnabled) {
            Log.i(TAG, msg);
        }
    }

    public static void w(@NonNull final String fmt, Object... args) {
        if (sDebugLogEnabled) {
            Log.w(TAG, String.format(fmt, args));
        }
    }

    public static void w(@NonNull final String msg) {
        if (sDebugLogEnabled) {
            Log.w(TAG, msg);
        }
    }

    public static void e(@NonNull final String fmt, Object... args) {
        if (sDebugLogEnabled) {
            Log.e(TAG, String.format(fmt, args));
        }
    }

    public static void e(@NonNull final String msg) {
        if (sDebugLogEnabled) {
            Log.e(TAG, msg);
        }
    }

    public static void printStackTrace(@NonNull final Exception e) {
        if (sDebugLogEnabled) {
            // Passes through the plain e overload, so % characters in the trace are not treated as
            // format specifiers.
            e(Log.getStackTraceString(e));
        }
    }

    /**
     * Mapの値を見やすい形式にフォーマットします。
     *
     * @param map フォーマット対象のマップ
     * @return デバッグログの出力用の文字列
     */
    public static String getMapString(@NonNull final Map<String, String> map) {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            // Indents nested lines by 4 spaces; a JSONException from put or toString yields the
            // fixed placeholder string instead.
            return json.toString(4);
        } catch (final JSONException e) {
            return "{Invalid Data}";
        }
    }
}
