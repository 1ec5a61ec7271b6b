/*
 * Read-only view of one local notification's JSON. The constructor copies the required id, time
 * and priority, and the optional title, text and icon, into fields, and keeps the object itself
 * for getJsonData. PushLocalNotifier reads the title, text and icon from this model.
 * getNotificationId turns the string id into the integer that the notification manager uses.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約されたローカル通知1件。組み立てた JSON をそのまま保持し、
 * アラームの Intent と起動の Intent にはその文字列が載ります。
 */
public class PushLocalDataModel {
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_TEXT = "text";
    static final String KEY_TIME = "time";
    static final String KEY_PRIORITY = "priority";
    static final String KEY_SMALL_ICON_RESOURCE = "smallIconResource";
    static final String KEY_LARGE_IMAGE_URL = "largeImageURL";
    static final String KEY_JSON_DATA = "jsonData";

    private final JSONObject mJsonData;
    private final String mId;
    private final String mTitle;
    private final String mText;
    private final long mTimeInMillis;
    private final LocalNotificationPriority mPriority;
    private final int mSmallIconResource;

    /**
     * id・時刻・優先度は必須。欠けていれば JSONException。
     */
    PushLocalDataModel(JSONObject json) throws JSONException {
        mJsonData = json;
        mId = json.getString(KEY_ID);
        mTimeInMillis = json.getLong(KEY_TIME);
        // valueOf throws IllegalArgumentException rather than JSONException when the stored name
        // is not a LocalNotificationPriority constant.
        mPriority = LocalNotificationPriority.valueOf(json.getString(KEY_PRIORITY));
        // optString and optInt give an empty string or 0 when the key is missing; an icon of 0
        // later falls back to the app icon.
        mTitle = json.optString(KEY_TITLE);
        mText = json.optString(KEY_TEXT);
        mSmallIconResource = json.optInt(KEY_SMALL_ICON_RESOURCE);
    }

    public String getId() {
        return mId;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }

    public LocalNotificationPriority getLocalNotificationPriority() {
        return mPriority;
    }

    /**
     * 表示する通知のID。id から決まる整数の文字列なので、同じ id の通知は置き換わります。
     */
    public String getNotificationId() {
        // The hash can be negative, for example "-12345"; PushLocalNotifier parses this string
        // back into an int, so it must stay a plain integer string.
        return String.valueOf(mId.hashCode());
    }

    /**
     * id, title, text, time, priority, smallIconResource, largeImageURL と、アプリが渡した jsonData (文字列)。
     */
    public JSONObject getJsonData() {
        return mJsonData;
    }

    String getTitle() {
        return mTitle;
    }

    String getText() {
        return mText;
    }

    int getSmallIconResource() {
        return mSmallIconResource;
    }
}
