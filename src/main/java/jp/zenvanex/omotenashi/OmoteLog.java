package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [Omotenashi] Logger
 */
public class OmoteLog {

    private final static String TAG = "Omotenashi";
    /**
     * Off by default. Omotenashi.setDebugMode also sets this flag, so switching debug mode
     * overrides an earlier setDebugLogEnabled call.
     */
    private static boolean sDebugLogEnabled = false;

    /**
     * ログの出力を行うかを設定
     *
     * @param isEnabled ログ出力の有無のフラグ
     */
    static void setDebugLogEnabled(boolean isEnabled) {
        sDebugLogEnabled = isEnabled;
    }

    /**
     * v
     *
     * @param format  ログ本文のformat
     * @param nparams プレースホルダで指定された値
     */
    public static void v(@NonNull String format, @Nullable Object... nparams) {
        // String.format runs only when logging is enabled. Disabled calls cost no formatting, and
        // a bad format string throws only while logging is on.
        if (sDebugLogEnabled) Log.v(TAG, String.format(format, nparams));
    }

    /**
     * v
     *
     * @param msg ログ本文
     */
    public static void v(@Nullable String msg) {
        if (sDebugLogEnabled) Log.v(TAG, msg);
    }

    /**
     * d
     *
     * @param format  ログ本文のformat
     * @param nparams プレースホルダで指定された値
     */
    public static void d(@NonNull String format, @Nullable Object... nparams) {
        if (sDebugLogEnabled) Log.d(TAG, String.format(format, nparams));
    }

    /**
     * d
     *
     * @param msg ログ本文
     */
    public static void d(@Nullable String msg) {
        if (sDebugLogEnabled) Log.d(TAG, msg);
    }

    /**
     * i
     *
     * @param format  ログ本文のformat
     * @param nparams プレースホルダで指定された値
     */
    public static void i(@NonNull String format, @Nullable Object... nparams) {
        if (sDebugLogEnabled) Log.i(TAG, String.format(format, nparams));
    }

    /**
     * i
     *
     * @param msg ログ本文
     */
    public static void i(@Nullable String msg) {
        if (sDebugLogEnabled) Log.i(TAG, msg);
    }

    /**
     * w
     *
     * @param format  ログ本文のformat
     * @param nparams プレースホルダで指定された値
     */
    public static void w(@NonNull String format, @Nullable Object... nparams) {
        if (sDebugLogEnabled) Log.w(TAG, String.format(format, nparams));
    }

    /**
     * w
     *
     * @param msg ログ本文
     */
    public static void w(@Nullable String msg) {
        if (sDebugLogEnabled) Log.w(TAG, msg);
    }

    /**
     * e
     *
     * @param format  ログ本文のformat
     * @param nparams プレースホルダで指定された値
     */
    public static void e(@NonNull String format, @Nullable Object... nparams) {
        if (sDebugLogEnabled) Log.e(TAG, String.format(format, nparams));
    }

    /**
     * e
     *
     * @param msg ログ本文
     */
    public static void e(@Nullable String msg) {
        if (sDebugLogEnabled) Log.e(TAG, msg);
    }

    /**
     * printStackTrace
     *
     * @param exception エラーを表す exception
     */
    public static void printStackTrace(@NonNull Exception exception) {
        // The trace is rendered into a string so it goes through Log.e under the same tag and is
        // muted along with the other log calls.
        if (sDebugLogEnabled) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            pw.flush();
            Log.e(TAG, sw.toString());
        }
    }

    /**
     * getMapString
     *
     * @param map 文字列化するMap
     * @return JSON形式の文字列
     */
    public static String getMapString(@NonNull Map<String, String> map) {
        // Build JSON string
        JSONObject json = new JSONObject();
        // This placeholder is returned if any put or the final toString throws JSONException, so a
        // partial map is never returned.
        String jsonMsg = "{Invalid Data}";
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            // format indent 4
            jsonMsg = json.toString(4);
        } catch (JSONException ignore) {
        }
        return jsonMsg;
    }
}
