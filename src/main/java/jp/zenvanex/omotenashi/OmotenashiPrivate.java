/*
 * Static debug hooks for the SDK. The app id and server URL are read from or written to the
 * default Config under fixed keys, but only while ConfigManager's debug mode is on; otherwise
 * IllegalStateException is thrown, so setConfigDebugMode(true) must be called first. The timeout
 * getter and setter pass straight through to ApiTask without that mode check.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.util.Locale;

import jp.zenvanex.omotenashi.http.ApiTask;

/**
 * デバッグ用の設定を行うためのクラスです。
 * 値の設定・取得は ConfigDebugMode が ON の場合のみ行えます。
 */
public final class OmotenashiPrivate {
	private OmotenashiPrivate() {
	}

	public static void setConfigDebugMode(boolean isDebug) {
		ConfigManager.setModeDebug(isDebug);
	}

	/**
	 * アプリIDを取得します。
	 *
	 * @return 取得されたアプリID。
	 */
	public static int getAppId() {
		String appIdRawStr;
		if (!ConfigManager.isModeDebug()) {
			throw new IllegalStateException("ConfigDebugMode が ON になっていません。");
		} else {
			appIdRawStr = ConfigManager.getDefaultConfig()
					.get("OMOTENASHI_SDK_APP_ID");
		}

		if (appIdRawStr == null) {
			throw new NumberFormatException("App ID is null.");
		}

		// replace strips every "appid_" occurrence, so the stored "appid_123" becomes "123" and
		// parses to 123; a malformed value is logged and its NumberFormatException is rethrown.
		String appIdNumberStr = appIdRawStr.replace("appid_", "");
		try {
			return Integer.parseInt(appIdNumberStr);
		} catch (NumberFormatException e) {
			OmoteLog.e(e.getMessage());
			throw e;
		}
	}


	/**
	 * アプリIDを設定します。
	 *
	 * @param appId 設定するアプリID。
	 */
	public static void setAppId(int appId) {
		// テストモードのチェック
		if (!ConfigManager.isModeDebug()) {
			throw new IllegalStateException("ConfigDebugMode が ON になっていません。");
		}

		// 保存
		Config config = ConfigManager.getDefaultConfig();
		// Locale.US keeps the digits ASCII, so getAppId can parse back what is written here.
		config.set("OMOTENASHI_SDK_APP_ID", String.format(Locale.US, "appid_%d", appId));

	}

	/**
	 * サーバURLを設定します。
	 *
	 * @param url 設定するURL文字列。
	 */
	public static void setServerUrl(@NonNull String url) {
		// テストモードのチェック
		if (!ConfigManager.isModeDebug()) {
			throw new IllegalStateException("ConfigDebugMode が ON になっていません。");
		}

		// 保存
		Config config = ConfigManager.getDefaultConfig();
		config.set("DEV_OMOTENASHI_SDK_SERVER_URL", url);
	}

	public static void clearDebugInfo() {
		DebugConfig.resetAllValue();
	}

	/**
	 * デバッグ用にリクエストのタイムアウト時間を取得します。
	 *
	 * @return タイムアウト時間 [ms]
	 */
	@IntRange(from = 0)
	public static int getDebugRequestTimeoutMsec() {
		return ApiTask.getDebugTimeoutMsec();
	}

	/**
	 * デバッグ用にリクエストのタイムアウト時間を指定します。
	 *
	 * @param timeout タイムアウト時間 [ms]
	 */
	public static void setDebugRequestTimeoutMsec(@IntRange(from = 0) int timeout) {
		ApiTask.setDebugTimeoutMsec(timeout);
	}
}
