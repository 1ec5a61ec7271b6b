/*
 * Checks the running processes the ActivityManager reports for one that is the app's own and has
 * foreground importance.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * アプリがフォアグラウンドかどうかを判定します。
 */
final class AppForegroundDetector {
    private AppForegroundDetector() {
    }

    /**
     * @return アプリのプロセスがフォアグラウンドで動いている場合 true
     */
    static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list, the app counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches only the process named exactly after the package, not its other processes.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
