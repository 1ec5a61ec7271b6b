/*
 * Parses the extra object of a remote push. It reads the required notification id, message id and
 * message, checks the format of the send date, and keeps params. params defaults to an empty
 * object, so getJsonData never returns null.
 */
package jp.zenvanex.omotenashi.push;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リモート通知の "extra" (JSON) の内容。
 */
public class PushRemoteDataModel {
    private static final String KEY_NOTIFICATION_ID = "notificationId";
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SEND_DATE = "sendDate";
    private static final String KEY_PARAMS = "params";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String mNotificationId;
    private final String mMessageId;
    private final String mMessage;
    private final JSONObject mParams;

    /**
     * 通知ID・メッセージID・メッセージ・送信日時は必須。欠けていれば JSONException、
     * 送信日時が yyyy-MM-dd HH:mm:ss でなければ ParseException。params は無ければ空。
     */
    PushRemoteDataModel(JSONObject extra) throws JSONException, ParseException {
        mNotificationId = extra.getString(KEY_NOTIFICATION_ID);
        mMessageId = extra.getString(KEY_MESSAGE_ID);
        mMessage = extra.getString(KEY_MESSAGE);
        // 送信日時は書式の検査のみ
        new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(extra.getString(KEY_SEND_DATE));
        // optJSONObject yields null when params is missing or is not an object, which the next
        // line turns into an empty object.
        JSONObject params = extra.optJSONObject(KEY_PARAMS);
        mParams = (params != null) ? params : new JSONObject();
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getMessage() {
        return mMessage;
    }

    /** 通知に付けられたパラメータ */
    public JSONObject getJsonData() {
        return mParams;
    }
}
