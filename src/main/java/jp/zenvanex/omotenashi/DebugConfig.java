/*
 * Puts override values in front of DefaultConfig: set writes only to the override map, and get
 * returns an override when one exists, otherwise falling back to the parent's manifest and default
 * lookup.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * デバッグ用の設定値を保持するconfigurable。
 * デバッグビルド時に使用するConfigurableクラス。
 * getされた値がこのクラスのmapに存在する場合、そのmapから値をリターンする。
 */
class DebugConfig extends DefaultConfig {
    /**
     * Static, so overrides are shared by every DebugConfig instance until resetAllValue clears
     * them.
     */
    @NonNull
    private static final Map<String, String> debugValue = new ConcurrentHashMap<>();

    @Override
    @Nullable
    public String get(@NonNull String key) {
        String val = debugValue.get(key);
        if(val == null) {
            val = super.get(key);
        }
        return val;
    }

    @Override
    public void set(@NonNull String key, @NonNull String value) {
        debugValue.put(key, value);
    }

    /**
     * for unittest only
     */
    public static void resetAllValue() {
        debugValue.clear();
    }
}
