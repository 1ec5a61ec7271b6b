/*
 * Resolves configuration values from the application's manifest meta-data first, then from a
 * static defaults map filled by set. Because the manifest is checked first, set cannot override a
 * key the manifest defines: with KEY=a in the manifest, set(KEY, "b") followed by get(KEY) still
 * returns "a". The ApplicationInfo and every manifest value found are cached in static fields, so
 * all instances share them along with the debug-mode flag.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * デフォルトのConfigクラス。
 */
class DefaultConfig implements Config {

    @Nullable
    private static ApplicationInfo mCachedInfo;

    @NonNull
    private static final Map<String, String> mCachedPair = new ConcurrentHashMap<>();

    /** デバッグモード */
    private static boolean sIsDebugMode = false;

    /**
     * 初期値を管理する。
     */
    private static final Map<String, String> sDefaultValues
        = new ConcurrentHashMap<String, String>() {
        private static final long serialVersionUID = 6137533681099709619L;
    };

    /**
     * コンストラクタ
     */
    public DefaultConfig() {}

    @Override
    @Nullable
    public String get(@NonNull String key) {
        String val = getFromManifest(key);
        if(val == null) {
            val = sDefaultValues.get(key);
        }
        return val;
    }

    @Override
    public void set(@NonNull String key, @NonNull String value) {
        sDefaultValues.put(key, value);
    }

    @Nullable
    private String getFromManifest(@NonNull String key) {
        Context context = Component.getInstance().getContext();
        try{
            // ApplicationInfo is looked up once and reused by every later call.
            if (mCachedInfo == null){
                mCachedInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e){
            OmoteLog.e(e.getMessage());
        }

        // A manifest with no meta-data bundle is treated as a setup error for any key, not as a
        // missing value.
        if (mCachedInfo.metaData == null){
            throw new InvalidSettingException(key, "AndroidManifest.xml: <meta-data> is missing in <application>...</application>. (%s)");
        }

        String val = mCachedPair.get(key);

        if(val != null){
            OmoteLog.v("Get config value from cached pair. (%s: %s)", key, val);
        } else{
            // Only non-null values are cached, so a key absent from the manifest is looked up in
            // the bundle again on every get.
            val = mCachedInfo.metaData.getString(key);
            if (val != null){
                OmoteLog.v("Get config value from manifest. (%s: %s)", key, val);
                mCachedPair.put(key, val);
            }
        }
        return val;
    }

    @Override
    public boolean isDebugMode() {
        return sIsDebugMode;
    }

    @Override
    public void setDebugMode(final boolean isDebugMode) {
        sIsDebugMode = isDebugMode;
    }
}
