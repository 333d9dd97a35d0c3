/*
 * Stores the URL patterns extracted from each user script in the userScriptUrl table, one row per
 * pattern keyed by the script's id. TableUserScript drives it: it deletes a script's rows by
 * script id and inserts a freshly parsed list whenever a script is added or changed. The inserts
 * for one list run inside a single SQLiteProvider transaction.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptUrlInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;

/**
 * ユーザスクリプトのURLパターンリストデータベースに保存する情報を管理します。
 */
public class TableUserScriptUrl extends AbstractSQLiteTable {

    // *************************************************************************************************************************
    // Override Member
    // *************************************************************************************************************************
    private static final String table = "userScriptUrl";

    // *************************************************************************************************************************
    // Enum
    // *************************************************************************************************************************
    public enum Column implements ISQLiteColumn {
        /**
         * All four columns are marked for indexing; scriptId is the key that deletes use.
         */
        ID          ("_id",      "INTEGER", true),  // index
        SCRIPT_ID   ("scriptId", "INTEGER", true), // index
        /**
         * kind and urlReg are stored exactly as UserScriptUrlInfo holds them.
         */
        KIND        ("kind",     "INTEGER", true), // index
        URL_REG     ("urlReg",   "TEXT", true), // index
        ;

        public final String column;
        public final String type;
        public final boolean index;

        Column(String col, String type, boolean index) {
            column = col;
            this.type = type;
            this.index = index;
        }

        @Override
        public String getName() {
            return column;
        }
        @Override
        public String getType() {
            return type;
        }
        @Override
        public boolean isIndex() {
            return index;
        }
    };

    // *************************************************************************************************************************
    // Static Method
    // *************************************************************************************************************************
    public static ContentValues createContentValues(UserScriptUrlInfo info) {
        // _id is left out, so the id is left to the table; the pattern text from getUrl() is
        // stored in urlReg.
        ContentValues val = new ContentValues();

        val.put(Column.SCRIPT_ID.getName(), info.getScriptId());
        val.put(Column.KIND.getName(), info.getKind());
        val.put(Column.URL_REG.getName(), info.getUrl());

        return val;
    }

    /**
     * 指定したスクリプトのマッチングパターンを削除します。
     *
     * @param scriptId 削除対象のスクリプトID
     */
    public static void delete(long scriptId) {
        // Matches on scriptId, not _id, so every pattern of the script goes at once; a script with
        // no patterns deletes nothing.
        App.getInstance().getContentResolver().delete(getUri(),
                    Column.SCRIPT_ID.column + " = ?",
                    new String[] { String.valueOf(scriptId) }
        );
    }

    /**
     * すべて削除します。
     */
    public static void deleteAll() {
        // TableUserScript.deleteAll calls this together with clearing the script table.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /**
     * Uriを取得します。
     *
     * @return Uri
     */
    public static Uri getUri() {
        return Contract.USERSCRIPTURL.contentUri;
    }

    /**
     * カーソルからデータ変換をします。
     * @param cursor カーソル
     * @return データ
     */
    public static UserScriptUrlInfo getUserScriptUrlInfo(Cursor cursor) {
        // Reads the current row only and leaves the cursor where it is.
        UserScriptUrlInfo info = new UserScriptUrlInfo();

        info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
        info.setScriptId(cursor.getLong(cursor.getColumnIndex(Column.SCRIPT_ID.getName())));
        info.setKind(cursor.getInt(cursor.getColumnIndex(Column.KIND.getName())));
        info.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL_REG.getName())));

        return info;
    }

    /**
     * URLリストを基にデータベースに挿入します。
     *
     * @param list Urlリスト
     */
    public static void insert(final List<UserScriptUrlInfo> list) {
        // The whole list is written through one transaction opened on this table's URI; an empty
        // list runs the transaction with no inserts.
        SQLiteProvider.beginTransaction(
                App.getInstance().getContentResolver(),
                getUri(),
                new SQLiteProvider.OnTransactionListener() {
                    // onError takes no action, so insert gives the caller no report of a failed
                    // batch.
                    @Override
                    public void onError(Exception e) {
                        // Do Nothing
                    }
                    @Override
                    public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                        //Urlを挿入
                        for (UserScriptUrlInfo info : list) {
                            // Each entry becomes one row, with scriptId already set by the caller.
                            db.insert(createContentValues(info));
                        }
                    }
                }
        );
    }

    // *************************************************************************************************************************
    // Override Method
    // *************************************************************************************************************************
    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    @Override
    public String tableName() {
        return table;
    }
    /**
     * Empty, so nothing is migrated between versions; version() returns 1.
     */
    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    @Override
    public int version() {
        return 1;
    }
}
