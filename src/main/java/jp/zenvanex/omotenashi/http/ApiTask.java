/*
 * Runs one HTTP POST per task on an AsyncTask worker: doInBackground logs the request, calls
 * sendRequest, and turns a timeout or other IOException into a FATAL ApiResponse. sendRequest sets
 * the shared connect timeout and the task's read timeout, copies headers, writes the body bytes,
 * then reads the input or error stream. onPostExecute runs on the main thread and routes the
 * response by status to the listener's success, error or fatal callback. Subclasses supply
 * sendRetryRequest, run after a send that threw no IOException, and handleTimeoutException. A
 * registered CallbackBlock is told of each success, status error and caught IOException.
 */
package jp.zenvanex.omotenashi.http;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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

import jp.zenvanex.omotenashi.CallbackBlock;
import jp.zenvanex.omotenashi.Component;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.RequestResponse;

import org.json.JSONObject;

/**
 * API との通信を行うタスクを表すクラスです。
 * 接続先の API の種類に合うようにサブクラスを実装してください。
 *
 */
public abstract class ApiTask extends AsyncTask<AbstractApiRequest, Void, ApiResponse> {
    /** デバッグ用の接続タイムアウト */
    private static int sDebugConnectionTimeoutMsec = 5000;
    /** リクエストメソッドの種類 */
    private static final String HTTP_METHOD_POST = "POST";
    /** タスクのID */
    @NonNull
    private final String mTaskId;
    /** リクエスト送信時に使用するHTTPレスポンスのリスナー */
    @NonNull
    private final ApiTaskResponseListener mResponseListener;
    /** リクエストタイムアウトの設定 */
    @NonNull
    private final ReadTimeout mReadTimeout;

    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * デバッグ用のタイムアウト時間を返します。
     * @return タイムアウト時間（msec）
     */
    @IntRange(from = 0)
    public static int getDebugTimeoutMsec() {
        // The value is static, so it is shared by every task and read as the connect timeout each
        // time sendRequest runs; the default is 5000 ms.
        return sDebugConnectionTimeoutMsec;
    }

    /**
     * デバッグ用のタイムアウト時間を設定します。
     *
     * @param timeoutMsec タイムアウト時間（msec）
     */
    public static void setDebugTimeoutMsec(@IntRange(from = 0) int timeoutMsec) {
        // A new value affects only connections opened after this call.
        ApiTask.sDebugConnectionTimeoutMsec = timeoutMsec;
    }

    /**
     * コンストラクタ。接続先のAPIの種類に合わせてサブクラスを実装してください。
     *
     * @param listener リスナー
     * @param readTimeout 読み込みタイムアウト時間
     */
    public ApiTask(@NonNull ApiTaskResponseListener listener, @NonNull ReadTimeout readTimeout) {
        // The random UUID tags both the Request# and the Response# log lines so a request can be
        // paired with its response.
        mTaskId = UUID.randomUUID().toString();
        mResponseListener = listener;
        mReadTimeout = readTimeout;
    }

    /** {@inheritDoc}
     *
     *  step1. AbstractApiRequest を元にリクエストを送信し、レスポンスを取得します。
     *  step2. 通信に失敗した場合もデバッグコールバックを呼び出します。
     *  step3. レスポンスの情報をまとめたオブジェクト {@link ApiResponse} を生成して返します。
     */
    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... params) {
        // step1
        OmoteLog.d("Request#%s %s", mTaskId, params[0].toString());
        ApiResponse responseData;
        // SocketTimeoutException is a subclass of IOException, so its catch must come first; both
        // catch paths call debugCallback themselves because sendRequest threw before reaching its
        // own call.
        try {
            responseData = sendRequest(params[0]);
            // This runs whenever sendRequest returns, including when the server answered with an
            // error status.
            sendRetryRequest();
        } catch (SocketTimeoutException e) {
            // タイムアウト時の処理はサブクラスに任せる
            handleTimeoutException(params[0]);
            // 例外としてレスポンスを返す
            responseData = ApiResponse.createOnException(e);
            // step2
            debugCallback(params[0], responseData.toString(), responseData.getResponseCode());
        } catch (IOException e) {
            // step3
            responseData = ApiResponse.createOnException(e);
            // step2
            debugCallback(params[0], responseData.toString(), responseData.getResponseCode());
        }
        return responseData;
    }

    /**
     * {@inheritDoc}
     *
     * {@link ApiResponse} を解析し、適切なレスポンスリスナーを呼び出したり、ログを出力したりします。
     */
    @Override
    protected void onPostExecute(ApiResponse result) {
        // ログ出力
        OmoteLog.d("Response#%s %s", mTaskId, result.toString());
        // 結果で場合分けして、適切なコールバックを実行する
        switch (result.getStatus()) {
            case SUCCESS:
                // getStatus reports SUCCESS whenever both the exception and the error body are
                // null, so the body is checked separately; throwing here happens on the main
                // thread and no listener method is called.
                if (result.getBody() == null) {
                    throw new IllegalStateException("Response body is null.");
                }
                mResponseListener.onRequestSuccess(result.getBody());
                break;
            case ERROR:
                // An empty error body is still non-null, so a status error with no content passes
                // this check.
                if (result.getErrorBody() == null) {
                    throw new IllegalStateException("Response body is null.");
                }
                mResponseListener.onRequestError(result.getErrorBody());
                break;
            case FATAL:
                // Only createOnException sets an exception, and it always sets one, so FATAL
                // responses built that way pass this check.
                if (result.getException() == null) {
                    throw new IllegalStateException("Exception is null.");
                }
                mResponseListener.onRequestFatal(result.getException());
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * リクエスタとして通信をする具体的なコードです。
     * step.1 {@link AbstractApiRequest} からリクエストURLを取得し、通信を行います。
     * step.2 レスポンスのステータスコードからエラー時の処理を行います。
     * step.3 レスポンスが得られた場合、その内容を {@link ApiResponse} に変換して返します。
     *
     * @param request 通信のソースとなるリクエストデータ。
     * @throws IOException 接続に失敗したことを示す。
     *
     * @return 通信で得られたデータ（レスポンスの情報）をまとめたもの
     */
    @NonNull
    protected ApiResponse sendRequest(@NonNull final AbstractApiRequest request)
            throws IOException {
        // step.1 URL接続オブジェクト生成
        URL url = new URL(request.getUrl().getUri().toString());
        // openConnection does not connect yet, so the method, timeouts and headers below must be
        // set before connect().
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(HTTP_METHOD_POST);
        conn.setDoInput(true);
        // Output must be enabled before getOutputStream is called to write the POST body.
        conn.setDoOutput(true);
        conn.setConnectTimeout(sDebugConnectionTimeoutMsec);
        // Example: ReadTimeout.NORMAL gives 1000 ms to wait for data, separate from the 5000 ms
        // default connect timeout above.
        conn.setReadTimeout(mReadTimeout.getTimeoutMsec());

        // リクエストヘッダーの設定
        for (Map.Entry<String, String> item : request.getHeader().getParams().entrySet()) {
            // setRequestProperty replaces any earlier value for the same key.
            conn.setRequestProperty(item.getKey(), item.getValue());
        }

        // The finally block below disconnects even when an IOException escapes to doInBackground.
        ApiResponse responseData;
        try {
            // 接続
            conn.connect();

            // リクエスト送信により通信開始
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(request.getBody().getBytes());
            os.flush();
            // Closing the output stream completes the request body before getResponseCode waits
            // for the server's answer.
            os.close();

            // ステータスコードを取得
            int responseCode = conn.getResponseCode();

            String response;
            // Android's HttpURLConnection throws FileNotFoundException from getInputStream for a
            // status of 400 or more, which routes those responses to the error stream below.
            try {
                // step.3 リクエスト成功時の処理を行う
                response = readResponseBody(conn.getInputStream());
                responseData = ApiResponse.createOnSuccess(responseCode, response);

                // デバック用のレスポンスコールバック処理
                debugCallback(request, responseData.toString(), responseData.getResponseCode());
            } catch (FileNotFoundException e) {
                // ステータスエラーが返った場合は以下。step.2 リクエスト失敗時の処理を行う
                response = readResponseBody(conn.getErrorStream());
                // readResponseBody returns "" for a missing error stream, so the response still
                // counts as ERROR rather than SUCCESS.
                responseData = ApiResponse.createOnStatusError(responseCode, response);

                // デバック用のレスポンスコールバック処理
                debugCallback(request, responseData.toString(), responseData.getResponseCode());
            }
        } finally {
            // 必ず切断を行う
            conn.disconnect();
        }

        return responseData;
    }

    /**
     * リクエスト送信が例外なく終わった後に呼び出されます。
     */
    protected abstract void sendRetryRequest();

    /**
     * リクエストがタイムアウトした場合に行う処理です。
     */
    protected abstract void handleTimeoutException(@NonNull final AbstractApiRequest request);

    /**
     * タスクに割り振られたIDを返します。
     * @return ID文字列
     */
    @NonNull
    protected String getTaskId() {
        // Lets subclasses tag their own log output with the same ID as the Request# and Response#
        // lines.
        return mTaskId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * リクエスト・レスポンスがあったことをデバッグ通知します。
     *
     * @param request リクエスト
     * @param response JSON形式のレスポンス文字列
     * @param responseCode レスポンスステータスコード
     */
    private void debugCallback(@NonNull AbstractApiRequest request, @NonNull String response, int responseCode) {
        // The callback block is looked up on every call, so one registered later still receives
        // later results.
        Component component = Component.getInstance();
        CallbackBlock callbackBlock = component.getCallbackBlock();
        if (callbackBlock != null) {
            JSONObject header = new JSONObject(request.getHeader().getParams());
            // With limit 0, trailing empty strings are dropped; example: the path "/api/Session"
            // splits to ["", "api", "Session"], giving "Session".
            String[] urlPart = request.getUrl().getUri().getPath().split("/", 0); // 最後の要素をエンドポイント名として使う
            RequestResponse requestResponse = new RequestResponse(
                    header,
                    request.getBody().getJSONObject(),
                    urlPart[urlPart.length - 1],
                    response,
                    responseCode
            );
            // This runs on the worker thread, since debugCallback is reached only from
            // doInBackground and sendRequest.
            callbackBlock.onRequestResult(requestResponse);
        }
    }

    /**
     * 受信データを読み取り文字列で返します。
     *
     * @param is 受信データが格納されたストリーム
     * @return 読み取りを行った受信データ文字列
     * @throws IOException ネットワークエラー時
     */
    @NonNull
    private String readResponseBody(@Nullable InputStream is) throws IOException {
        // getErrorStream returns null for an error status that came with no body; that body is
        // empty.
        if (is == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        // readLine strips line endings, so a body of "a\nb" is returned as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        is.close();
        return buffer.toString();
    }

}
