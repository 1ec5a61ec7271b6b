/*
 * Creates the requests table used by RetryQueue, with an autoincrement ID, URL, event date,
 * encoded body and a retry count defaulting to 0. The column names written here must match the
 * constants in RetryQueue.
 */
package jp.zenvanex.omotenashi.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * RetryQueueのデータを永続化するときに利用するSQLのヘルパー
 *
 */
class RetryQueueOpenHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;

    public RetryQueueOpenHelper() {
        // The context comes from the Component singleton, so Component must hold a context before
        // the first RetryQueue.getInstance call.
        super(Component.getInstance().getContext(), null, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table requests ( ");
        sb.append(" id integer not null primary key autoincrement, ");
        sb.append(" url text not null, ");
        sb.append(" event_date text, ");
        sb.append(" body text, ");
        sb.append(" count integer not null default 0");
        sb.append(");");

        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
