/*
 * Base for API requests: subclasses supply the URL, headers and body, and doSend hands the request
 * itself to an ApiTask, whose send path reads those three to make the HTTP call. It implements the
 * response listener interface with do-nothing success and error handlers and a fatal handler that
 * logs the exception, all of which subclasses may override. toString renders URL, headers and body
 * as indented JSON for the request log line ApiTask writes before sending.
 */
package jp.zenvanex.omotenashi.http;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIリクエストの基本となるオブジェクトです。
 */
public abstract class AbstractApiRequest implements ApiTaskResponseListener {

    /** リクエストURLを返すメソッドです。サブクラス側で実装してください。 */
    @NonNull
    public abstract ApiRequestUrl getUrl();

    /** リクエストボディを返すメソッドです。サブクラス側で実装してください。 */
    @NonNull
    public abstract ApiRequestBody getBody();

    /** ヘッダーを返すメソッドです。サブクラス側で実装してください。 */
    @NonNull
    public abstract ApiRequestHeader getHeader();

    /**
     * リクエストを送信します。
     *
     * @param task ApiTask
     * @param doSync 同期実行する場合はtrue
     */
    @MainThread
    public void doSend(@NonNull ApiTask task, boolean doSync) {
        try {
            // executeOnExecutor exists only from API 11; choosing THREAD_POOL_EXECUTOR lets
            // several requests run in parallel instead of queuing on AsyncTask's default serial
            // executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (doSync) {
                    // get() blocks the calling thread until doInBackground finishes, up to the
                    // connect plus read timeouts; onPostExecute is posted to the main thread, so
                    // it runs only after this call returns.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this).get();
                } else {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                }
            } else {
                if (doSync) {
                    task.execute(this).get();
                } else {
                    task.execute(this);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or an ExecutionException from get() is only logged; doSend never
            // rethrows, and these can arise only in the synchronous branches.
            OmoteLog.printStackTrace(e);
        }
    }

    /**{@inheritDoc} 成功時の動作です。(サブクラスで実装,Override可能) */
    @Override
    public void onRequestSuccess(@NonNull String response) {
        // デフォルトでは何もしない
    }

    /**{@inheritDoc} エラー時の動作です。(サブクラスで実装,Override可能) */
    @Override
    public void onRequestError(@NonNull String response) {
        // デフォルトでは何もしない
    }

    /**{@inheritDoc} 失敗時の動作です。(サブクラスで実装,Override可能) */
    @Override
    public void onRequestFatal(@NonNull Exception e) {
        String message = e.getMessage();
        // getMessage can be null, while toString always gives at least the exception's class name.
        if (message == null) { message = e.toString(); }
        OmoteLog.e(message);
    }

    /**
     * デバッグ用のリクエスト情報に変換して返します。
     * @return リクエスト文字列
     */
    @Override
    public String toString() {
        String ret;
        try {
            JSONObject header = new JSONObject();
            for (Map.Entry<String, String> item : getHeader().getParams().entrySet()) {
                header.put(item.getKey(), item.getValue());
            }

            JSONObject request = new JSONObject();
            request.put("URL", getUrl().getUri().toString());
            request.put("Header", header);
            request.put("Body", getBody().getJSONObject());
            // Indents by 4 spaces; a JSONException while building any part yields the placeholder
            // text instead of partial output.
            ret = request.toString(4);
        } catch (JSONException e) {
            ret = "[Invalid API Request]";
        }
        return ret;
    }
}
