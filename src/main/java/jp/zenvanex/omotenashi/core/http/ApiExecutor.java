/*
 * Sends an AbstractApiRequest as an HTTP POST through HttpURLConnection and wraps the outcome in
 * an ApiResponse. A sync call blocks on a single-thread executor created for that call, and an
 * async call runs on the shared pool. The outcome then goes to the listener by status. Subclasses
 * supply the retry and timeout hooks. Each outcome is also reported to the CallbackBlock
 * registered with Component, if there is one.
 */
package jp.zenvanex.omotenashi.core.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.zenvanex.omotenashi.core.CallbackBlock;
import jp.zenvanex.omotenashi.core.Component;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.RequestResponse;

import org.json.JSONObject;

/**
 * APIリクエストを実行し、レスポンスを返すクラス。
 */
public abstract class ApiExecutor {

	/**
	 * スレッドファクトリ
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		// The counter starts at 1, so threads are named "ApiExecutor #1", "ApiExecutor #2" and so
		// on; it is atomic because threads may be created concurrently.
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "ApiExecutor #" + mCount.getAndIncrement());
		}
	};

	/**
	 * OmoteのAPI用スレッドプール
	 */
	public static final Executor OMOTENASHI_THREAD_POOL_EXECUTOR;


	static {
		// Core size 1, maximum 4, 3-second keep-alive; the queue is unbounded, so submitted tasks
		// are queued rather than rejected for lack of room.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 4, 3, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		// Lets even the core thread exit after 3 s idle, so an unused pool holds no threads.
		threadPoolExecutor.allowCoreThreadTimeOut(true);
		OMOTENASHI_THREAD_POOL_EXECUTOR = threadPoolExecutor;
	}

	/**
	 * HTTPメソッド
	 */
	private static final String HTTP_METHOD_POST = "POST";

	/**
	 * 接続タイムアウト(ミリ秒) デバッグ用に設定可能
	 */
	private static int sDebugConnectionTimeoutMsec = 5 * 1000;

	/**
	 * このタスクのID
	 */
	private final String mTaskId;

	/**
	 * コールバック用リスナ
	 */
	private final ApiTaskResponseListener mResponseListener;

	/**
	 * リードタイムアウト
	 */
	private final ReadTimeout mReadTimeout;

	/**
	 * Subclass hook run on the worker thread right after sendRequest returns without throwing,
	 * whatever the HTTP status was.
	 */
	protected abstract void sendRetryRequest();
	/**
	 * Subclass hook run on a socket timeout, before the FATAL response is built and reported.
	 */
	protected abstract void handleTimeoutException(AbstractApiRequest request);
	
	/**
	 * コンストラクタ
	 *
	 * @param responseListener コールバック保持クラス
	 * @param readTimeout リードタイムアウト
	 */
	public ApiExecutor(ApiTaskResponseListener responseListener, ReadTimeout readTimeout) {
		// A new random UUID per executor, so the Request# and Response# log lines of one executor
		// carry the same id.
		mTaskId = UUID.randomUUID().toString();
		mResponseListener = responseListener;
		mReadTimeout = readTimeout;
	}

	/**
	 * Wraps the requests so doInBackground can run as a Callable on another thread and its
	 * ApiResponse can be read from a Future.
	 */
	private class ApiCallable implements Callable<ApiResponse> {
		AbstractApiRequest[] requests;
		ApiCallable(AbstractApiRequest... requests){
			this.requests = requests;
		}
		@Override
		public ApiResponse call() {
			return doInBackground(requests);
		}
	}

	/**
	 * Only requests[0] is sent and logged; every path that returns assigns a response first.
	 */
	protected ApiResponse doInBackground(AbstractApiRequest... requests) {
		ApiResponse response = null;
		OmoteLog.d("Request#%s %s", mTaskId, requests[0].toString());

		try {
			response = sendRequest(requests[0]);
			sendRetryRequest();
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException extends IOException, so this catch must stay before the
			// IOException one or timeouts would skip handleTimeoutException.
			handleTimeoutException(requests[0]);
			// Only the exception is set, so the response code is -1 and the status is FATAL.
			response = ApiResponse.createOnException(e);
			debugCallback(requests[0], response.toString(), response.getResponseCode());
		} catch (IOException e) {
			response = ApiResponse.createOnException(e);
			debugCallback(requests[0], response.toString(), response.getResponseCode());
		}
		return response;
	}

	/**
	 * リクエストを実行する。sync が true の場合は完了まで待機する。
	 */
	@SuppressWarnings("unchecked")
	public void execute(boolean sync, AbstractApiRequest... requests) {

		ApiCallable apiCallable = new ApiCallable(requests);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		if(sync) {
			// The request runs on this executor's thread while the caller thread waits on the
			// Future.
			Future<ApiResponse> future = executor.submit(apiCallable);
			// The executor takes no more work, so its thread ends once this request does.
			executor.shutdown();
			try {
				// Blocks the calling thread until doInBackground finishes; onPostExecute and the
				// listener callbacks then run on this calling thread.
				ApiResponse response = future.get();
				OmoteLog.d("Response#%s %s", mTaskId, response.toString());
				onPostExecute(response);

			} catch (InterruptedException e) {
				OmoteLog.printStackTrace(e);
				// Restores the interrupt flag that get() cleared, so code up the stack still sees
				// the interruption; no listener callback is made in this case.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				// Wraps a runtime exception thrown inside doInBackground; it is only logged, and
				// no listener callback is made.
				OmoteLog.printStackTrace(e);
			}
		} else {
			// done() runs on the pool thread once the task finishes or is cancelled, so the
			// listener callbacks are made on that pool thread.
			FutureTask<ApiResponse> task = new FutureTask<ApiResponse>(apiCallable) {
				@Override
				public void done() {
					// A cancelled task has no result and get() would throw CancellationException,
					// so it returns early.
					if(isCancelled()) {
						OmoteLog.e("canceled thread registration by timeout");
						return;
					}
					try {
						ApiResponse response = get();
						OmoteLog.d("Response#%s %s", mTaskId, response.toString());
						onPostExecute(response);
					} catch (InterruptedException e) {
						OmoteLog.printStackTrace(e);
						Thread.currentThread().interrupt();
					} catch (ExecutionException e) {
						OmoteLog.printStackTrace(e);
					}
				}
			};
			// All async requests from every executor share this pool.
			OMOTENASHI_THREAD_POOL_EXECUTOR.execute(task);
		}
	}

	/**
	 * レスポンスのステータスに応じてリスナへ通知する。
	 */
	private void onPostExecute(ApiResponse response) {

		OmoteLog.d("Response#%s %s", mTaskId, response.toString());

		// ApiResponse.getStatus returns FATAL if an exception is set, otherwise ERROR if an error
		// body is set, otherwise SUCCESS; each case then requires its matching field.
		switch (response.getStatus()) {
			case SUCCESS:
				if (response.getBody() == null) {
					// On the sync path execute does not catch this exception, so it reaches
					// execute's caller.
					throw new IllegalStateException("Response body is null.");
				}
				mResponseListener.onRequestSuccess(response.getBody());
				break;

			case ERROR:
				if (response.getErrorBody() == null) {
					throw new IllegalStateException("Response body is null.");
				}
				mResponseListener.onRequestError(response.getErrorBody());
				break;

			case FATAL:
				if (response.getException() == null) {
					throw new IllegalStateException("Exception is null.");
				}
				mResponseListener.onRequestFatal(response.getException());
				break;

			default:
				break;
		}
	}


	/**
	 * 直接 Omotenashi API にPOSTします。
	 *
	 * @param request リクエスト
	 * @return レスポンス
	 * @throws IOException ストリームへの書き込み、取り出しに失敗した場合
	 */
	protected ApiResponse sendRequest(AbstractApiRequest request) throws IOException {

		// Every request is sent as a POST to the built URI, using the shared connect timeout and
		// this instance's read timeout.
		HttpURLConnection con = (HttpURLConnection) new URL(request.getUrl().getUri().toString()).openConnection();
		con.setRequestMethod(HTTP_METHOD_POST);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setConnectTimeout(sDebugConnectionTimeoutMsec);
		con.setReadTimeout(mReadTimeout.getTimeoutMsec());

		// ヘッダ作成
		for (Map.Entry<String, String> entry : request.getHeader().getParams().entrySet()) {
			con.setRequestProperty(entry.getKey(), entry.getValue());
		}

		ApiResponse apiResponse;
		try {
			// サーバーへリクエスト送信を開始
			con.connect();

			// リクエストボディ書き込み
			DataOutputStream outStream = new DataOutputStream(con.getOutputStream());
			// The body bytes are written unchanged; any content type must come from the header
			// entries set above.
			outStream.write(request.getBody().getBytes());
			outStream.flush();
			outStream.close();

			// The status is read first so both branches below can record it; for example, a 500
			// reply with error text gives createOnStatusError(500, text) and status ERROR.
			int responseCode = con.getResponseCode();

			// HTTPステータスがエラーの場合はFileNotFoundExceptionが発生する
			try {
				apiResponse = ApiResponse.createOnSuccess(responseCode, readResponseBody(con.getInputStream()));
				debugCallback(request, apiResponse.toString(), apiResponse.getResponseCode());
			} catch (FileNotFoundException fileNotFoundException) {
				apiResponse = ApiResponse.createOnStatusError(responseCode, readResponseBody(con.getErrorStream()));
				debugCallback(request, apiResponse.toString(), apiResponse.getResponseCode());
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			OmoteLog.e("\u901a\u4fe1\u6642\u306b ArrayIndexOutOfBoundsException \u304c\u767a\u751f\u3057\u307e\u3057\u305f");
			// Rethrown as IOException so doInBackground turns it into a FATAL response rather than
			// letting it escape the worker thread.
			throw new IOException("APIArrayIndexOutOfBoundsException occurs at Omotenashi API Request");
		} finally {
			// Runs on every exit path, including IOExceptions that propagate to doInBackground.
			con.disconnect();
		}
		return apiResponse;
	}

	/**
	 * デバッグ用のリクエスト受信コールへ。
	 *
	 * @param request リクエスト
	 * @param stringBody レスポンスボディ
	 * @param responseCode HTTPのステータスコード
	 */
	private void debugCallback(AbstractApiRequest request, String stringBody, int responseCode) {
		// Does nothing unless a CallbackBlock is registered with Component.
		CallbackBlock callback = Component.getInstance().getCallbackBlock();
		if (callback != null) {
			JSONObject headerJson = new JSONObject(request.getHeader().getParams());
			// Keeps the last path segment as the API name; for "/api/v1/login", split gives ["",
			// "api", "v1", "login"], and "login" is passed on.
			String[] url = request.getUrl().getUri().getPath().split("/", 0);
			callback.onRequestResult(new RequestResponse(headerJson, request.getBody().getJSONObject(), url[url.length - 1], stringBody, responseCode));
		}
	}

	/**
	 * ストリームを読み出し、レスポンスの本文を編集します。
	 *
	 * @param stream ストリーム
	 * @return 本文
	 * @throws IOException ストリームの読み取りに失敗した場合
	 */
	private String readResponseBody(InputStream stream) throws IOException {
		// getErrorStream returns null for an error status that came with no body; that body is
		// empty.
		if (stream == null) {
			return "";
		}
		StringBuilder dataStreamBuilder = new StringBuilder();
		// The body is decoded as UTF-8, whatever charset the response declares.
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String inputString;

		// readLine drops line terminators, so a body "a\nb" comes back as "ab".
		while ((inputString = in.readLine()) != null) {
			dataStreamBuilder.append(inputString);
		}
		stream.close();
		return dataStreamBuilder.toString();
	}

	/**
	 * タスクのIDを返します。
	 *
	 * @return タスクID
	 */
	protected String getTaskId() {
		return mTaskId;
	}

	/**
	 * デバッグ用タイムアウト値を取得します。
	 *
	 * @return デバッグ用タイムアウト値
	 */
	public static int getDebugTimeoutMsec() {
		return sDebugConnectionTimeoutMsec;
	}

	/**
	 * デバッグ用タイムアウト値を設定します。
	 *
	 * @param msec 接続タイムアウト(ミリ秒)
	 */
	public static void setDebugTimeoutMsec(int msec) {
		// The value is static, so it applies to connections opened afterwards by every executor,
		// not to ones already open.
		sDebugConnectionTimeoutMsec = msec;
	}
}
