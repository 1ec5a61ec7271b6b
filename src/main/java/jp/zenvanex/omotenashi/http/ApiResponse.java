package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API のリクエストレスポンスの情報を管理するクラスです。
 */
public class ApiResponse {
    /** HTTP レスポンスが返らずコネクションエラーになった場合のステータスコード */
    private static final int HTTP_STATUS_CODE_CONNECTION_ERROR = -1;
    /** レスポンスのステータスコード */
    private final int mResponseCode;
    /** レスポンスのBodyテキスト */
    @Nullable
    private final String mBody;
    /** レスポンスのエラーテキスト */
    @Nullable
    private final String mError;
    /** 例外に関する情報 */
    @Nullable
    private final Exception mException;

    /**
     * 「HTTPステータスエラーが返った」情報をもつ {@link ApiResponse} を生成します。
     * ステータスコードとエラーBODY以外の情報は {@code null} になります。
     * @param responseCode ステータスコード
     * @param errorBody BODY の読み込み結果
     */
    public static ApiResponse createOnStatusError(final int responseCode, @NonNull final String errorBody) {
        // The error body goes into mError. getStatus then reports ERROR even when that body is an
        // empty string.
        return new ApiResponse(responseCode, null, errorBody, null);
    }

    /**
     * 「リクエストレスポンスが正しく返った」情報をもつ {@link ApiResponse} を生成します。
     * @param responseCode ステータスコード
     * @param body BODY の読み込み結果
     */
    public static ApiResponse createOnSuccess(final int responseCode, @NonNull final String body) {
        return new ApiResponse(responseCode, body, null, null);
    }

    /**
     * 「通信が失敗した」情報をもつ {@link ApiResponse} を生成します。
     * ステータスコードは無効値、それ以外の情報は {@code null} になります。
     * @param exception 例外情報
     */
    public static ApiResponse createOnException(@NonNull final Exception exception) {
        // Code -1 marks that no HTTP status was received.
        return new ApiResponse(HTTP_STATUS_CODE_CONNECTION_ERROR, null, null, exception);
    }

    /**
     * コンストラクタ。クライアントからの生成はできません。
     * @param responseCode ステータスコード
     * @param body BODY の成功時の読み込み結果
     * @param errorBody BODY のエラー時の読み込み結果
     * @param exception 例外情報
     */
    private ApiResponse(
            final int responseCode,
            @Nullable final String body,
            @Nullable final String errorBody,
            @Nullable final Exception exception) {
        // Each factory sets exactly one of body, error body and exception. getStatus and
        // ApiTask.onPostExecute rely on this.
        mResponseCode = responseCode;
        mBody = body;
        mError = errorBody;
        mException = exception;
    }

    /**
     * レスポンス情報をデバッグしやすい文字列に変換して返します。
     *
     * @return レスポンス文字列
     */
    @Override
    public String toString() {
        String ret;
        try {
            JSONObject responseJson = new JSONObject();
            responseJson.put("Status", getStatus());
            responseJson.put("ResponseCode", mResponseCode);
            // org.json put with a null value removes the key, so unset fields do not appear in the
            // output.
            responseJson.put("Body", mBody);
            responseJson.put("Error", mError);
            responseJson.put("Exception", mException);
            ret = responseJson.toString(4);
        } catch (JSONException e) {
            ret = "[Invalid Response]";
        }
        return ret;
    }

    /** API レスポンスの状態 */
    public enum Status {
        /** 成功 */
        SUCCESS,
        /** エラー */
        ERROR,
        /** 致命的な失敗 */
        FATAL
    }

    /**
     * レスポンスの状態を返します。
     * @return 例外があれば {@link Status#FATAL}, エラーレスポンスが返っていれば {@link Status#ERROR},
     * それ以外であれば {@link Status#SUCCESS}。
     */
    public Status getStatus() {
        // An exception takes priority over an error body. SUCCESS is reported when neither is set.
        return (mException != null) ? Status.FATAL : ((mError != null) ? Status.ERROR : Status.SUCCESS);
    }

    /** レスポンスのステータスコードを返します。 */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * レスポンスの BODY を返します。
     * ステータスが {@link Status#SUCCESS} の場合のみ意味を持ちます。それ以外は {@code null} が返ります。
     */
    @Nullable
    public String getBody() {
        return mBody;
    }

    /** レスポンスのエラーBODYを返します。 */
    @Nullable
    public String getErrorBody() {
        return mError;
    }

    /** 例外情報を返します。 */
    @Nullable
    public Exception getException() {
        return mException;
    }
}
