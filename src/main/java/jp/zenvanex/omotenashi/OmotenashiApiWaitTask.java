package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiResponse;
import jp.zenvanex.omotenashi.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * OmotenashiApiWaitTaskは、OmotenashiApiTaskを拡張したクラスです。
 *
 */
public class OmotenashiApiWaitTask extends OmotenashiApiTask {
	/*
	 * ## 待機タイムアウト ##
	 * * InstallId・AppViewerIdの取得タイムアウト時間 ... 30秒
	 * * AdvertisingIdの取得タイムアウト時間 ... 10秒
	 * * Referrerの取得タイムアウト時間 ... 10秒
	 *
	 * AdvertisingId およびReferrerに関しては、_取得できなかった場合でもリクエスト自体を行います_。InstallId・AppViewerIdに関しては、タイムアウト時間以上待った場合、リクエストを送らないようにします。
	 */
	/** InstallId・AppViewerIdの取得タイムアウト時間 [ms] */
	private static final long IDS_TIMEOUT_TIME_MSEC = 30000;
	/** AdvertisingIdの取得タイムアウト時間 [ms] */
	private static final long ADVERTISING_ID_TIMEOUT_TIME_MSEC = 10000;
	/** Referrerの取得タイムアウト時間 [ms] */
	private static final long REFERRER_TIMEOUT_TIME_MSEC = 10000;
	/** 待機時のスレッドスリープ時間 [ms] */
	private static final long INTERVAL_TIME_MSEC = 50;

	/**
	 * Chooses which extra waits run before sending. The advertising id wait runs for every task,
	 * even when this set holds NONE.
	 */
	private final @NonNull EnumSet<WaitTarget> mWaitTarget;

	/**
	 * 取得待機を行うリクエストタスクを構築します。
	 *
	 * @param listener    タスク実行が終了した場合に実行されるリスナ。
	 * @param waitTarget  リクエスト投下前まで取得を待機する項目。
	 * @param doRetry     リトライ処理を実行するかどうか。
	 * @param readTimeout Read Timeout。
	 */
	public OmotenashiApiWaitTask(@NonNull ApiTaskResponseListener listener, @NonNull EnumSet<WaitTarget> waitTarget, boolean doRetry, @NonNull ReadTimeout readTimeout) {
		super(listener, doRetry, readTimeout);
		mWaitTarget = waitTarget;
	}

	@Override
	protected ApiResponse doInBackground(AbstractApiRequest... params) {
		// This wait never cancels the request; at worst it adds about 10 s before sending.
		waitForAdvertisingId();
		if (mWaitTarget.contains(WaitTarget.REFERRER)) {
			waitForReferrer();
		}
		if (mWaitTarget.contains(WaitTarget.CONVERSION)) {
			// The result is non-null only when the id wait times out or is interrupted. Returning
			// it skips super.doInBackground, so nothing is sent.
			@Nullable ApiResponse earlyReturnResponse = waitForIds();
			if (earlyReturnResponse != null) {
				return earlyReturnResponse;
			}
		}
		return super.doInBackground(params);
	}

	/**
	 * 取得が必要なIDのうち1つでも有効でない場合、有効になるまで待機します。
	 *
	 * @return タイムアウトした場合はエラーのレスポンス。IDがすべて取得できた場合は null。
	 */
	@Nullable
	private ApiResponse waitForIds() {
		// 取得できるまで待機する
		OmoteLog.i("Waiting for InstallID and AppViewerID... #%s", getTaskId());
		// Elapsed time is the sum of sleep intervals, not a clock reading. The timeout hits after
		// 600 sleeps of 50 ms, and real time is longer by the cost of each check.
		long waitTime = 0;
		while (true) {
			Context context = Component.getInstance()
					.getContext();
			// The install id may be null and is checked for it; the viewer id from safeGet is used
			// as non-null. Both must be non-empty to proceed.
			String iid = InstallIdPreferences.getInstallId(context);
			String vid = AppViewerIdPreference.safeGet();
			// すべて取得できればブロック終了
			if (iid != null && !iid.isEmpty()
					&& !vid.isEmpty()) {
				return null;
			}

			// タイムアウトの場合はリクエストを出さずにリターンする
			if (waitTime >= IDS_TIMEOUT_TIME_MSEC) {
				break;
			}

			// 待機
			try {
				Thread.sleep(INTERVAL_TIME_MSEC);
			} catch (InterruptedException e) {
				// An interrupt ends the wait with the flag kept, and the request is not sent.
				OmoteLog.w("An error occurred while waiting Install ID: %s", e.getLocalizedMessage());
				Thread.currentThread().interrupt();
				return ApiResponse.createOnException(e);
			}
			waitTime += INTERVAL_TIME_MSEC;
		}

		// タイムアウトのエラーを返す
		return ApiResponse.createOnException(
				new IOException(
						"Omotenashi API Request has been cancelled. " +
								"(Either InstallID or AppViewerID should not be empty.")
		);
	}

	/**
	 * AdvertisingIdを取得できるまで待機します。タイムアウトした場合も待機は終了します。
	 */
	private void waitForAdvertisingId() {
		// 取得できるまで待機する
		OmoteLog.i("Waiting for AdvertisingId... #%s", getTaskId());
		long waitTime = 0;
		while (true) {
			String aid = AdvertisingId.getInstance()
					.getAdvertisingId();
			// 取得できれば終了
			if (!aid.isEmpty()) {
				// An empty string means the id is not available yet.
				return;
			}

			// タイムアウトの場合はリターン
			if (waitTime >= ADVERTISING_ID_TIMEOUT_TIME_MSEC) {
				OmoteLog.v("AdvertisingId was not able to get.");
				// On timeout the request still goes ahead without an advertising id.
				return;
			}

			// 待機
			try {
				Thread.sleep(INTERVAL_TIME_MSEC);
			} catch (InterruptedException e) {
				OmoteLog.w("An error occurred while waiting AdvertisingID: %s", e.getLocalizedMessage());
				// An interrupt ends the wait with the flag kept.
				Thread.currentThread().interrupt();
				return;
			}
			waitTime += INTERVAL_TIME_MSEC;
		}
	}

	/**
	 * Referrerを取得できるまで待機します。タイムアウトした場合も待機は終了します。
	 */
	private void waitForReferrer() {
		// 取得できるまで待機する
		OmoteLog.i("Waiting for Referrer... #%s", getTaskId());
		long waitTime = 0;
		while (true) {
			String r = ReferrerPreference.safeGet();
			// 取得できれば終了
			if (!r.isEmpty()) {
				return;
			}

			// タイムアウトの場合はループを抜ける
			if (waitTime >= REFERRER_TIMEOUT_TIME_MSEC) {
				break;
			}

			// 待機
			try {
				Thread.sleep(INTERVAL_TIME_MSEC);
			} catch (InterruptedException e) {
				OmoteLog.w("An error occurred while waiting Referrer: %s", e.getLocalizedMessage());
				// An interrupt ends the wait with the flag kept.
				Thread.currentThread().interrupt();
				return;
			}
			waitTime += INTERVAL_TIME_MSEC;
		}

		// This line is reached only after the 10 s timeout, and the request is still sent.
		OmoteLog.v("Referrer was not able to get.");
	}

	/**
	 * 取得待機を行う項目です。（1つ以上を指定できる）
	 *
	 */
	public enum WaitTarget {
		/** Install IDおよびApp Viewer IDの取得を待ちます。 */
		CONVERSION,

		/**
		 * リファラーの取得を待機します。
		 */
		REFERRER,

		/**
		 * 何も待機しません。
		 */
		NONE;
	}
}
