/*
 * Adds a retry path on top of ApiTask. When a request times out and retrying is on, the request's
 * URL, event date, encoded body and retry count are stored in the shared RetryQueue.
 * sendRetryRequest later replays stored entries on a new single background thread, through the
 * same sendRequest used for first sends. A replay that times out again goes back through
 * prepareForRetry, so a request keeps cycling through the queue until its header count reaches
 * RetryQueue.MAX_RETRY_COUNT.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiTask;
import jp.zenvanex.omotenashi.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * OmotenashiApiTaskは、ApiTaskをOmotenashi API用に拡張したクラスです。
 * <p>
 * OmotenashiApiTaskは、 OmotenashiのAPIリクエストに対してリトライ処理（キューをサーバに再送）を行います。
 * <p>
 * リクエストをサーバ側に送る処理は、OmotenashiApiTaskではなく「{@link ApiTask}」クラスが担います。
 */
class OmotenashiApiTask extends ApiTask {
	/**
	 * Fixed at construction; when false, a timeout is only logged and nothing is queued.
	 */
	private final boolean mDoRetry;

	/**
	 * OmotenashiApiTaskのリトライ機能を指定したインスタンスを構築します。
	 *
	 * @param listener    タスク実行が終了した場合に実行されるリスナ。
	 * @param doRetry     リトライ処理を実行するかどうか。
	 * @param readTimeout Read Timeout。
	 */
	public OmotenashiApiTask(@NonNull ApiTaskResponseListener listener, boolean doRetry, @NonNull ReadTimeout readTimeout) {
		super(listener, readTimeout);
		mDoRetry = doRetry;
	}

	@Override
	protected void handleTimeoutException(@NonNull AbstractApiRequest request) {
		OmoteLog.w("API問い合わせがタイムアウトしました。");
		if (mDoRetry) {
			prepareForRetry(request);
		} else {
			OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
		}
	}

	@Override
	protected void sendRetryRequest() {
		// リトライキューにてキューがある限り逐次投げ続ける
		// キュー登録時に、対象のHTTPリクエストを生成するための情報も一緒に保持しているので、キューを参照して該当のリクエストを再生する

		// 単一スレッドで順に処理する
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {
			@Override
			public void run() {
				RetryQueue queue = RetryQueue.getInstance();
				// 1回の実行で処理するのは5件まで
				for (int numProcessed = 0; numProcessed < RetryQueue.MAX_RETRY_COUNT && queue.count() != 0; numProcessed++) {
					// ※リトライに失敗した場合、元のリクエストの情報をもとに再度リトライキューに登録する ( prepareForRetry()
					// の呼び出しは必須)

					// キュー取得
					RetryData retryData = queue.dequeue();
					// A failed dequeue or restore still counts toward the five-per-pass limit,
					// because continue still runs the loop's increment.
					if (retryData == null) {
						OmoteLog.w("Failed to dequeue data for retry.");
						continue;
					}

					// リクエスト復元
					AbstractApiRequest request = retryData.restoreHttpRequest();
					if (request == null) {
						OmoteLog.w("Failed to restore request #%d for retry.", retryData.getId());
						continue;
					}

					// リクエスト送信
					OmoteLog.d("Request(Retry: #%d)#%s %s", retryData.getId(), getTaskId(), request.toString());
					try {
						sendRequest(request);
					} catch (SocketTimeoutException e) {
						OmoteLog.w("Timeout. (Retry:#%d, Task:#%s) %s", retryData.getId(), getTaskId(),
								e.getMessage());

						// The first timeout re-queues this request and ends the whole pass; the
						// entries still in the queue wait for a later call.
						prepareForRetry(request);
						return;

					} catch (IOException e) {
						// Other I/O errors also end the pass, but without re-queuing, so this
						// request is not stored again.
						OmoteLog.printStackTrace(e);
						return;
					}

					// 受信したらなにもせずループ
				}
			}
		});
		// The executor takes no more work, so its thread ends once this pass does.
		es.shutdown();


	}

	/**
	 * リトライ回数が上限に達していないリクエストなら、Queueに積む。
	 *
	 * @param request Queueに積むリクエスト。
	 */
	private void prepareForRetry(@NonNull AbstractApiRequest request) {
		// encodeRequest stores this same header count, and restoreHttpRequest rebuilds the request
		// with that count plus one; a header reporting 4 is queued, while one reporting 5 is
		// logged and dropped.
		if (request.getHeader().getRetryCount() < RetryQueue.MAX_RETRY_COUNT) {
			RetryQueue queue = RetryQueue.getInstance();
			queue.enqueue(RetryData.encodeRequest(request));

		} else {
			OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
			OmoteLog.w(request.toString());
		}
	}
}
