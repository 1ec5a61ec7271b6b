/*
 * Keeps retry requests as rows in a SQLite table, reached through one shared RetryQueueOpenHelper,
 * and uses them as a FIFO. enqueue appends a row, dequeue reads the row with the smallest id and
 * deletes it, and count reports the rows left. enqueue and dequeue are synchronized on the single
 * instance, so a read-then-delete cannot interleave with another enqueue or dequeue; count and
 * toString are not synchronized. MAX_RETRY_COUNT is also the batch size OmotenashiApiTask uses for
 * each replay pass.
 */
package jp.zenvanex.omotenashi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リトライリクエストのキューです。
 *
 * 何回リトライしたかの情報もここで保持します。
 *
 * 送信キューのDB操作を行うスレッドはこのクラスに存在しません。
 * キューへの登録はどのスレッドから行っても最後の要素として登録されます。
 * dequeue() はどのスレッドから呼ばれたとしても、
 * 「一番古く登録された（＝ id が一番小さい）データを 1 件返します」。
 *
 */
class RetryQueue {
	/**
	 * Holder's static field is initialized the first time getInstance touches Holder, which gives
	 * one lazily created instance under Java's class-initialization rules.
	 */
	private static class Holder {
		private static final RetryQueue sInstance = new RetryQueue();
	}

	/** リクエストとリトライ回数を保持するテーブル名。 */
	private static final String TABLE_NAME = "requests";

	/** ID列の名前。 */
	private static final String COLUMN_NAME_ID = "id";
	/** URL列の名前。 */
	private static final String COLUMN_NAME_URL = "url";
	/** イベント時間列の名前。 */
	private static final String COLUMN_NAME_EVENT_DATE = "event_date";
	/** ボディ列の名前。 */
	private static final String COLUMN_NAME_BODY = "body";
	/** リトライ回数カウント列の名前。 */
	private static final String COLUMN_NAME_COUNT = "count";

	/** リトライ上限回数。 */
	public static final int MAX_RETRY_COUNT = 5;

	private final @NonNull RetryQueueOpenHelper mHelper;

	private RetryQueue() {
		mHelper = new RetryQueueOpenHelper();
	}

	/** リトライキュー（のDBへのアクセス）を取得します。 */
	public static @NonNull RetryQueue getInstance() {
		return Holder.sInstance;
	}

	/**
	 * リトライリクエストをキュー登録します。
	 *
	 * @param data 保存するHTTPリクエスト。
	 */
	public synchronized void enqueue(@NonNull RetryData data) {
		// The RetryData id is not put, so the row's id comes from the table rather than from the
		// caller.
		ContentValues val = new ContentValues();
		val.put(COLUMN_NAME_URL, data.getUrl());
		val.put(COLUMN_NAME_EVENT_DATE, data.getEventDate());
		val.put(COLUMN_NAME_BODY, data.getBody());
		val.put(COLUMN_NAME_COUNT, data.getCount());
		mHelper.getWritableDatabase()
				.insert(TABLE_NAME, null, val);

		// Logging calls toString, which reads the whole table, on every enqueue.
		OmoteLog.d("Retry Queue enqueued. %s", toString());

	}

	/**
	 * キューされたリトライリクエストをキューから取り出します。
	 * 一度取り出したリクエストは、このリトライキューから削除され、再度取り出すことはできません。
	 *
	 * @return 取り出したリトライリクエストの情報。キューが空の場合、<code>null</code>。
	 */
	@Nullable
	public synchronized RetryData dequeue() {
		SQLiteDatabase db = mHelper.getWritableDatabase();

		// Checking count first returns null on an empty table; fetchOldest would also return null
		// then, and delete would be skipped.
		if (count() <= 0) {
			return null;
		}
		// Fetch and delete both run under this method's lock, so two callers cannot both receive
		// the same row.
		RetryData data = fetchOldest(db);
		if (data != null) {
			delete(db, data.getId());
		}

		return data;
	}

	/** キューを JSON にエンコードする */
	@Override
	public String toString() {
		JSONArray json = new JSONArray();
		Cursor c = null;
		try {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			c = db.query(
					TABLE_NAME, null, null, null, null, null, null
			);
			while(c.moveToNext()) {
				JSONObject jsonObject = new JSONObject();
				long id = c.getLong(c.getColumnIndex(COLUMN_NAME_ID));
				jsonObject.put(COLUMN_NAME_ID, id);
				String url = c.getString(c.getColumnIndex(COLUMN_NAME_URL));
				jsonObject.put(COLUMN_NAME_URL, url);
				long eventDate = c.getLong(c.getColumnIndex(COLUMN_NAME_EVENT_DATE));
				jsonObject.put(COLUMN_NAME_EVENT_DATE, eventDate);
				String body = c.getString(c.getColumnIndex(COLUMN_NAME_BODY));
				jsonObject.put(COLUMN_NAME_BODY, body);
				int count = c.getInt(c.getColumnIndex(COLUMN_NAME_COUNT));
				jsonObject.put(COLUMN_NAME_COUNT, count);
				json.put(jsonObject);
			}
			// Pretty-prints with four-space indentation; on JSONException the text "Invalid Value"
			// is returned instead.
			return json.toString(4);
		} catch (JSONException ignored) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return "Invalid Value";
	}

	public long count() {
		SQLiteDatabase db;
		String sql = String.format("select count(*) from %s", TABLE_NAME);
		Cursor c = null;
		try {
			db = mHelper.getReadableDatabase();
			c = db.rawQuery(sql, null);
			// count(*) yields exactly one row, so moving to the last row lands on it, and column 0
			// holds the number.
			c.moveToLast();
			return c.getLong(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * 一番古くキューに "入れられたとき" のリトライデータを 1 件返す。
	 *
	 * @param db 書き込みできるDB。
	 * @return 読み取れたデータ。キューが空の場合は <code>null</code>。
	 */
	@Nullable
	private RetryData fetchOldest(@NonNull SQLiteDatabase db) {
		Cursor c = null;
		try {
			// Orders by id ascending and limits the result to one row, so only the smallest id is
			// read; for ids 3, 7 and 9 it returns 3.
			c = db.query(
					TABLE_NAME,
					null, null, null, null, null, COLUMN_NAME_ID + " asc", "1"
			);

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
	 * キュー内のリクエストデータを削除する。
	 *
	 * @param db 書き込みできるDB。
	 * @param id 削除するデータの ID。
	 */
	private void delete(@NonNull SQLiteDatabase db, long id) {
		// The id is bound as a ? argument rather than concatenated into the where clause.
		db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[]{String.valueOf(id)});
	}
}
