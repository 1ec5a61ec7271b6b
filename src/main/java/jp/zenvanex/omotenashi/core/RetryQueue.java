/*
 * Keeps failed requests in an SQLite table named requests and hands them back oldest first.
 * enqueue inserts a RetryData row; dequeue checks the row count, reads the row with the lowest ID
 * and deletes it, so each row is returned at most once. The single instance is created lazily
 * through a holder class. enqueue and dequeue are synchronized on it, so an insert cannot slip
 * between reading and deleting a row. toString renders every row as indented JSON for debug
 * logging.
 */
package jp.zenvanex.omotenashi.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送信失敗したリクエストの再送をおこなうためのFIFOキュー。
 * キューの永続化処理を扱う。
 *
 */
class RetryQueue {

    private static final String TABLE_NAME = "requests";
    private static final String COLUMN_NAME_ID = "id";
    private static final String COLUMN_NAME_URL = "url";
    private static final String COLUMN_NAME_EVENT_DATE = "event_date";
    private static final String COLUMN_NAME_BODY = "body";
    private static final String COLUMN_NAME_COUNT = "count";

    public static final int MAX_RETRY_COUNT = 5;

    //=========================================================================
    // シングルトン

    private final RetryQueueOpenHelper mHelper;

    private RetryQueue() {
        mHelper = new RetryQueueOpenHelper();
    }

    public static RetryQueue getInstance() {
        return Holder.sInstance;
    }

    //=========================================================================
    // 初期化

    private static class Holder {
        /**
         * Built when Holder is first loaded, which happens on the first getInstance call, so the
         * database helper is not created before then.
         */
        private static final RetryQueue sInstance = new RetryQueue();
    }

    //=========================================================================
    // キューが持つ機能

    /**
     * FIFOキューに要素を追加する。
     * RetryData#encodeRequest(AbstractApiRequest)で作成したデータを引数に使用する。
     */
    public synchronized void enqueue(RetryData data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_URL, data.getUrl());
        values.put(COLUMN_NAME_EVENT_DATE, data.getEventDate());
        values.put(COLUMN_NAME_BODY, data.getBody());
        values.put(COLUMN_NAME_COUNT, data.getCount());

        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The ID column is left out so SQLite assigns the next autoincrement value, which is what
        // makes the lowest ID the oldest entry.
        db.insert(TABLE_NAME, null, values);

        // toString reads the whole table, so each enqueue logs every queued row.
        OmoteLog.d("Retry Queue enqueued. %s", toString());
    }

    /**
     * FIFOキューの要素を取り出す。
     *
     * @return 取り出しに成功した場合は、要素の内容を保持したRetryDataのインスタンス。キューが空の場合はnull。
     */
    public synchronized RetryData dequeue() {
        SQLiteDatabase db = mHelper.getWritableDatabase();

        RetryData data;
        // The count check avoids querying an empty table; if fetchOldest still returns null,
        // nothing is deleted and null is returned.
        if (count() > 0) {
            data = fetchOldest(db);

            if (data != null) {
                // The row is deleted right after it is read, so a caller that cannot resend it
                // must enqueue it again or it is gone.
                delete(db, data.getId());
            }
        } else {
            data = null;
        }

        return data;
    }

    @Override
    public String toString() {
        JSONArray ja = new JSONArray();
        Cursor c = null;
        try {
            // Opens a cursor over every row; the finally block closes it whether building the JSON
            // succeeds or throws.
            c = mHelper.getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);

            while (c.moveToNext()) {
                JSONObject jo = new JSONObject();
                jo.put(COLUMN_NAME_ID, c.getLong(c.getColumnIndex(COLUMN_NAME_ID)));
                jo.put(COLUMN_NAME_URL, c.getString(c.getColumnIndex(COLUMN_NAME_URL)));
                jo.put(COLUMN_NAME_EVENT_DATE, c.getLong(c.getColumnIndex(COLUMN_NAME_EVENT_DATE)));
                jo.put(COLUMN_NAME_BODY, c.getString(c.getColumnIndex(COLUMN_NAME_BODY)));
                jo.put(COLUMN_NAME_COUNT, c.getInt(c.getColumnIndex(COLUMN_NAME_COUNT)));
                ja.put(jo);
            }

            // Indents by four spaces; a JSONException while building yields the text "Invalid
            // Value" instead.
            return ja.toString(4);

        } catch (JSONException e) {
            return "Invalid Value";

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * キューに格納されている要素数を返す。
     */
    public long count() {
        String sql = String.format("select count(*) from %s", TABLE_NAME);

        Cursor c = null;
        try {
            c = mHelper.getReadableDatabase().rawQuery(sql, null);
            // count(*) returns exactly one row, so moving to the last row lands on the total.
            c.moveToLast();
            return c.getLong(0);

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    //=========================================================================
    // キューに対する処理

    /**
     * 取り出し処理。ID番号の昇順で一件取り出す。
     *
     * @param db
     * @return 取り出しに成功した場合は、RetryDataのインスタンス。キューが空の場合はnull。
     */
    private RetryData fetchOldest(SQLiteDatabase db) {
        Cursor c = null;
        try {
            // Orders by ID ascending with a limit of 1, fetching only the oldest row.
            c = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_NAME_ID + " asc", "1");

            if (!c.moveToFirst()) {
                return null;
            }

            long id = c.getLong(c.getColumnIndex(COLUMN_NAME_ID));
            String url = c.getString(c.getColumnIndex(COLUMN_NAME_URL));
            String eventDate = c.getString(c.getColumnIndex(COLUMN_NAME_EVENT_DATE));
            String body = c.getString(c.getColumnIndex(COLUMN_NAME_BODY));
            int count = c.getInt(c.getColumnIndex(COLUMN_NAME_COUNT));

            return new RetryData(id, url, eventDate, body, count);

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * ID番号指定のデータ削除処理。
     * キューから削除を行うときは#dequeue()での取り出しと削除処理をセットで使用する。
     * 存在しないIDを指定しても例外は発生しない。
     *
     * @param db
     * @param id
     */
    private void delete(SQLiteDatabase db, long id) {
        String whereClause = COLUMN_NAME_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        // The ID is bound as an argument rather than spliced into the clause; a missing ID simply
        // deletes nothing.
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }
}
