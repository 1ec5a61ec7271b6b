/*
 * Keeps one row per scheduled local notification: its id, its time in epoch milliseconds and the
 * whole model as JSON text. add writes a row, replacing any with the same id, the iterator returns
 * the stored models ordered by time, and the remove methods delete by id, by passed time or
 * everything. Each method that uses the database closes the helper in a finally block, so no
 * connection stays open between calls.
 */
package jp.zenvanex.omotenashi.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約済みのローカル通知を保存する SQLite データベース (専用のファイル)。
 * OS のアラームが消えても (再起動など) ここから設定し直します。
 * 各メソッドは処理を終えるとデータベースを閉じます。
 */
class NotificationPool {
    private static final String DB_NAME = "omotenashi_push_notification.db";
    /**
     * onUpgrade does nothing, so raising this version leaves the existing table unchanged.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "notifications";
    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_TIME = "time";
    private static final String COLUMN_NAME_DATA = "data";

    private final OpenHelper mHelper;

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs when the database file is first created, and again from recreateDB after the drop.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // data は PushLocalDataModel の JSON 文字列
            db.execSQL("create table " + TABLE_NAME + " ( "
                    + COLUMN_NAME_ID + " text not null, "
                    + COLUMN_NAME_TIME + " integer not null, "
                    + COLUMN_NAME_DATA + " text not null);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Nothing is opened here; the helper opens or creates the file on the first database call.
     */
    NotificationPool(Context context) {
        mHelper = new OpenHelper(context);
    }

    /**
     * 通知を保存します。同じ id のものは置き換えます。
     *
     * @return 保存したモデル。id が空、時刻が無いなど不正な場合は null
     */
    PushLocalDataModel add(String id, String title, Calendar cal, String text,
                           LocalNotificationPriority localNotificationPriority,
                           int smallIconResource, String largeImageURL, String jsonData) {
        if (TextUtils.isEmpty(id) || cal == null) {
            return null;
        }

        PushLocalDataModel model;
        try {
            JSONObject json = new JSONObject();
            json.put(PushLocalDataModel.KEY_ID, id);
            json.put(PushLocalDataModel.KEY_TITLE, title);
            json.put(PushLocalDataModel.KEY_TEXT, text);
            json.put(PushLocalDataModel.KEY_TIME, cal.getTimeInMillis());
            // put with a null value removes the key, so a null priority, title, text, image URL or
            // jsonData is simply absent from the JSON.
            json.put(PushLocalDataModel.KEY_PRIORITY,
                    localNotificationPriority != null ? localNotificationPriority.name() : null);
            json.put(PushLocalDataModel.KEY_SMALL_ICON_RESOURCE, smallIconResource);
            json.put(PushLocalDataModel.KEY_LARGE_IMAGE_URL, largeImageURL);
            json.put(PushLocalDataModel.KEY_JSON_DATA, jsonData);
            model = new PushLocalDataModel(json);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
            return null;
        }

        ContentValues values = new ContentValues();
        // The columns are read back from the model rather than taken from the arguments.
        values.put(COLUMN_NAME_ID, model.getId());
        values.put(COLUMN_NAME_TIME, model.getTimeInMillis());
        values.put(COLUMN_NAME_DATA, model.getJsonData().toString());

        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // The table has no unique key, so this delete is what keeps one row per id; if either
            // call throws, endTransaction rolls both back without setTransactionSuccessful.
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[]{model.getId()});
            db.insert(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mHelper.close();
        }
        return model;
    }

    /**
     * 保存されている通知を時刻順に返します。読めない行は null になります。
     */
    Iterator<PushLocalDataModel> getNotificationObjectListIterator() {
        List<PushLocalDataModel> list = new ArrayList<>();
        // Only the data column is read, earliest time first; rows with equal times come in no
        // fixed order.
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_NAME, new String[]{COLUMN_NAME_DATA},
                null, null, null, null, COLUMN_NAME_TIME + " asc")) {
            while (cursor.moveToNext()) {
                try {
                    list.add(new PushLocalDataModel(new JSONObject(cursor.getString(0))));
                } catch (JSONException e) {
                    OmoteLog.printStackTrace(e);
                    // An unreadable row still takes a slot, so callers must skip nulls while
                    // iterating.
                    list.add(null);
                }
            }
        } finally {
            mHelper.close();
        }
        return list.iterator();
    }

    /** 全行をログへ出力します。 */
    void printAllDB() {
        // All columns in table order, so indexes 0, 1 and 2 are id, time and data.
        try (Cursor cursor = mHelper.getReadableDatabase().query(TABLE_NAME, null,
                null, null, null, null, COLUMN_NAME_TIME + " asc")) {
            OmoteLog.d("NotificationPool: %d rows", cursor.getCount());
            while (cursor.moveToNext()) {
                OmoteLog.d("NotificationPool: id=%s, time=%d, data=%s",
                        cursor.getString(0), cursor.getLong(1), cursor.getString(2));
            }
        } finally {
            mHelper.close();
        }
    }

    /** テーブルを作り直します。保存されていた通知はすべて失われます。 */
    void recreateDB() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        try {
            db.execSQL("drop table if exists " + TABLE_NAME);
            // Calling onCreate directly rebuilds the empty table without changing the database
            // version.
            mHelper.onCreate(db);
        } finally {
            mHelper.close();
        }
    }

    /**
     * 時刻を過ぎた通知と、targetItem があればそれと同じ id の通知を削除します。
     */
    void removePassedAndSameNotificationFromDB(PushLocalDataModel targetItem) {
        // Captured once for the query; with now at 1000, a row at 999 is removed and one at 1000
        // is kept.
        String now = String.valueOf(System.currentTimeMillis());
        try {
            if (targetItem == null) {
                mHelper.getWritableDatabase().delete(TABLE_NAME, COLUMN_NAME_TIME + " < ?", new String[]{now});
            } else {
                // Either condition deletes a row, so a future row with the target's id goes too.
                mHelper.getWritableDatabase().delete(TABLE_NAME,
                        COLUMN_NAME_TIME + " < ? or " + COLUMN_NAME_ID + " = ?", new String[]{now, targetItem.getId()});
            }
        } finally {
            mHelper.close();
        }
    }

    void removeNotificationFromDB(String id) {
        // ローカル通知の action から得られなかった id (null) は対象なし
        if (id == null) {
            // Returns before opening the database.
            return;
        }
        try {
            mHelper.getWritableDatabase().delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[]{id});
        } finally {
            mHelper.close();
        }
    }

    void removeAllNotification() {
        try {
            // A null where clause deletes every row but keeps the table.
            mHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
        } finally {
            mHelper.close();
        }
    }
}
