/*
 * Process-wide singleton holding the application Context, the Config read from the manifest, the
 * Preference store and an optional internal callback. Its lifecycle is setUp, then any number of
 * getInstance calls, then optionally tearDown, after which setUp may run again. getInstance throws
 * while no Context is held. It also derives a persistent device identifier by MD5-hashing the
 * Android ID, and forwards device and user IDs to Preference.
 */
package jp.zenvanex.omotenashi.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

/**
 * Context や Config などを内部に保持し、SDK 内の各種クラスから利用可能とするクラスです。
 *
 * Holder クラスパターン を利用した静的な初期化を行っています。
 */
public class Component {

    // ========================================
    //
    // Static Inner Classes
    //
    // ----------------------------------------

    /** Initialization on Demand Holder イディオムによる同期処理 */
    private static class Holder {
        /**
         * Created when Holder is first touched, which JVM class initialization makes thread-safe
         * without locking. The instance lives for the whole process; setUp and tearDown only
         * refill or clear its fields.
         */
        private static final Component sInstance = new Component();
    }

    // ========================================
    //
    // Instance Fields.
    //
    // ----------------------------------------

    // アプリケーションコンテキスト
    private volatile Context mContext;

    // SDK 動作用設定クラス
    private Config mConfig;

    // SDK ローカル保存用クラス
    private Preference mPreference;

    // SDK 内部コールバック
    private CallbackBlock mCallbackBlock;

    // ========================================
    //
    // Public Methods.
    //
    // ----------------------------------------

    /**
     * Component クラスが初期化済みかどうかを返します。
     *
     * @return 初期化済みの場合、true
     */
    public static boolean isInitialized() {
        // Reads the volatile mContext without locking, so it sees the latest completed setUp or
        // tearDown.
        return Holder.sInstance.mContext != null;
    }

    /**
     * Component クラスの初期化を行います。
     * 既に初期化済みの場合は IllegalStateException を投げます。
     */
    public static synchronized void setUp(@NonNull final Context context) {
        // A second setUp without a tearDown in between throws rather than replacing Config and
        // Preference.
        if (Holder.sInstance.mContext != null) {
            throw new IllegalStateException("Component は既に初期化されています。");
        }

        // The context is set after Config and Preference are built, so another thread that sees it
        // set sees them too. The Config constructor reads manifest meta-data from this context.
        Holder.sInstance.mConfig = new Config(context);
        Holder.sInstance.mPreference = new Preference(context);
        Holder.sInstance.mContext = context;
    }

    public static synchronized void tearDown() {
        // Clearing mContext puts getInstance and isInitialized back in the uninitialized state. On
        // a previously obtained reference, getContext, getConfig and getPreference then throw.
        Holder.sInstance.mContext = null;
        Holder.sInstance.mCallbackBlock = null;
        Holder.sInstance.mConfig = null;
        Holder.sInstance.mPreference = null;
    }

    @NonNull
    public static Component getInstance() {
        if (Holder.sInstance.mContext == null) {
            throw new IllegalStateException("Component.setUp が呼ばれていません。");
        }
        return Holder.sInstance;
    }

    // ========================================
    //
    // Internal Methods.
    //
    // ----------------------------------------

    private Component() {
    }

    @NonNull
    public Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        return mContext;
    }

    @NonNull
    public Config getConfig() {
        if (mConfig == null) {
            throw new IllegalStateException("Config is not initialized.");
        }
        return mConfig;
    }

    @NonNull
    public Preference getPreference() {
        if (mPreference == null) {
            throw new IllegalStateException("Preference is not initialized.");
        }
        return mPreference;
    }

    public void setCallbackBlock(@Nullable final CallbackBlock callbackBlock) {
        // Writes through Holder.sInstance, which is the same object as this, because the
        // constructor is private and only Holder creates an instance.
        Holder.sInstance.mCallbackBlock = callbackBlock;
    }

    @Nullable
    public CallbackBlock getCallbackBlock() {
        // Throws before setUp or after tearDown, even though a null callback is otherwise an
        // ordinary result.
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        return mCallbackBlock;
    }

    @NonNull
    private ContentResolver getContentResolver() {
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        return mContext.getContentResolver();
    }

    private String getAndroidId() {
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        // Android ID
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Android ID の MD5 ハッシュを返す。 32 桁の文字列が返る。
    @NonNull
    public String getPersistentId() {
        if (mContext == null) {
            throw new IllegalStateException("指定している Context が null です。");
        }
        // Settings.Secure.getString may return null. The NullPointerException that getBytes then
        // raises is caught below, and the method returns an empty string.
        final String androidId = getAndroidId();
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            final byte[] dgst = messageDigest.digest(androidId.getBytes("UTF-8"));
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < dgst.length; i++) {
                // Masking with 0xFF turns a signed byte into 0..255 before formatting, so byte -1
                // becomes 255 and prints as "ff". %02x pads small values, so 10 prints "0a", and
                // each byte yields exactly two lowercase hex digits.
                sb.append(String.format("%02x", 0xFF & dgst[i]));
            }
            return sb.toString();
        } catch (final Exception e) {
            OmoteLog.printStackTrace(e);
        }
        return "";
    }

    public String getDeviceId() {
        // Uses mPreference directly without the null check getPreference performs, so it relies on
        // setUp having run.
        return mPreference.getDeviceId();
    }

    public void setDeviceId(String deviceId) {
        // An empty or null ID is still handed to Preference; the log only marks it as a removal.
        if(TextUtils.isEmpty(deviceId)) {
            OmoteLog.i("DeviceIdを削除します");
        }
        mPreference.setDeviceId(deviceId);
    }

    public String getUserId() {
        return mPreference.getUserId();
    }

    public void setUserId(String userId) {
        if(TextUtils.isEmpty(userId)) {
            OmoteLog.i("UserIdを削除します");
        }
        mPreference.setUserId(userId);
    }
}
