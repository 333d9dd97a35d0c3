/*
 * Builds and migrates the app database from the Contract enum: a fresh database gets every table
 * and its indexes, and an upgrade creates the tables newer than the stored version and then lets
 * every table run its own update step. Both paths run inside a single transaction. A static helper
 * closes any number of cursors without letting a close failure escape.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class SQLiteHelper extends SQLiteOpenHelper {

    public SQLiteHelper(
            final Context context, final String name,
            final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }

    // cursor 닫는다.
    public static void closeCursor(final Cursor... cursor) {
        if (cursor == null || cursor.length == 0) {
            return;
        }
        // A null element makes close() throw, which is caught and logged like any other failure,
        // so the remaining cursors are still closed.
        for (Cursor c : cursor) {
            try{
                c.close();
            }catch (Exception e){
                Log.d(App.getAppName(), "closeCursor", e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables are created in one transaction, so if any statement throws, nothing is
        // committed.
        db.beginTransaction();
        try {
            for (Contract c : Contract.values()) {
                // table 생성
                db.execSQL(c.table.createSql());
                // index 생성
                for (String sql : c.table.indexSql()) {
                    db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // table 구조 변경 처리
            for (Contract c : Contract.values()) {
                // Only tables newer than the stored version are created. A failure is logged and
                // aborts the upgrade.
                if (c.table.version() > oldVersion) {
                    try {
                        db.execSQL(c.table.createSql());
                        // index 생성
                        for (String sql : c.table.indexSql()) {
                            db.execSQL(sql);
                        }
                    } catch (Exception e) {
                        Util.LogError(e);
                        throw e;
                    }
                }
            }
            // Runs after all creations so each table's update can rely on newly added tables
            // existing; a failure here is only logged and the loop continues with the next table.
            for (Contract c : Contract.values()) {
                try {
                    c.table.update(db, oldVersion, newVersion);
                } catch (Exception e) {
                    Util.LogError(e);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The rethrown creation error lands here and is only logged; the transaction ends
            // unmarked, so nothing from this upgrade is committed.
            Log.e(App.getAppName(), "SQLite定義の更新に失敗しました。", e);
        } finally {
            db.endTransaction();
        }
    }
}
