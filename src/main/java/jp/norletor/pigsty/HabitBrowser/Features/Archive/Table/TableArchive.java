/*
 * Defines the archive table's columns and version and routes access through the content resolver
 * at the ARCHIVE content URI. createContentValues writes rows from ArchiveInfo, and getArchiveInfo
 * reads them back; selectAll uses it for up to 1000 rows, newest first. Each archive also has
 * files named after its id in the archive directory, so both delete paths remove those files along
 * with the rows. delete works id by id inside a provider transaction, while deleteAll clears the
 * table and the whole directory.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Archive.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Model.ArchiveInfo;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * アーカイブテーブルクラス。
 */
public class TableArchive extends AbstractSQLiteTable {

    /** テーブル名 */
    public static final String table = "archive";
    /**
     * テーブルのバージョン。
     */
    private static final int version = 2;

    /**
     * カラム定義。
     */
    public enum Column implements ISQLiteColumn {
        /** ユニークID */
        ID("_id", "INTEGER", true)
        /** url */
        , URL("url", "TEXT", false)
        /** タイトル */
        , TITLE("title", "TEXT", false)
        /** 作成日 */
        , INSERT_DATE("insertDate", "INTEGER", true)
        /** マークフラグ */
        , MARK("mark", "INTEGER", false)
        ;

        /**
         * Each constant carries its SQL column name, SQL type and whether an index is wanted; all
         * five are exposed through getColumns.
         */
        public final String column;
        public final String type;
        public final boolean index;

        Column(String column, String type, boolean index) {
            this.column = column;
            this.type = type;
            this.index = index;
        }

        /**
         * カラム名を取得する。
         * @return カラム名
         */
        public String getName() {
            return column;
        }

        /**
         * カラムタイプを取得する。
         * @return カラムタイプ
         */
        public String getType() {
            return type;
        }

        /**
         * インデックス生成
         * @return インデックス生成する場合に true;
         */
        public boolean isIndex() {
            return index;
        }

    }

    /**
     * アーカイブを削除する。
     * @param list 削除するIDのリスト
     */
    public static void delete(final HashSet<Long> list) {
        // Runs the deletions inside one SQLiteProvider transaction. onError is empty, so nothing
        // is done here when an error is reported.
        SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), getUri(), new SQLiteProvider.OnTransactionListener() {
            @Override
            public void onError(Exception ex) {
            }

            @Override
            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                File dir = IOUtil.getDirectory("archive");
                // For each id the row is deleted first, then its files: the .png thumbnail and the
                // .xml always, and from KitKat on the .html and the entry named by the bare id.
                // File.delete returns false rather than throwing when a file is absent. An empty
                // set deletes nothing.
                for (long id : list) {
                    db.delete(Column.ID.getName() + " = ?"
                            , new String[]{String.valueOf(id)}
                    );
                    new File(dir, id + ".png").delete(); // サムネイル
                    new File(dir, id + ".xml").delete();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        new File(dir, id + ".html").delete();
                        new File(dir, id + "").delete();
                    }
                }
            }
        });
    }

    /**
     * 全て削除する。
     */
    public static void deleteAll() {
        // Deletes every row through the resolver with no selection, then removes the archive
        // directory with IOUtil.delete.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
        IOUtil.delete(IOUtil.getDirectory("archive"));
    }

    /**
     * テーブル名を取得する。
     * @return テーブル名
     */
    public String tableName() {
        return table;
    }

    /**
     * テーブルのバージョンを取得する。
     * @return バージョン
     */
    public int version() {
        return version;
    }

    /**
     * カラム定義を使用して ContendValues を作成する。
     * @param info アーカイブ情報
     * @return ContendValues
     */
    public static ContentValues createContentValues(ArchiveInfo info) {
        ContentValues values = new ContentValues();
        values.put(Column.URL.getName(), info.getUrl());
        values.put(Column.TITLE.getName(), info.getTitle());
        values.put(Column.INSERT_DATE.getName(), info.getInsertDate());
        // The ID column is left out of the values. MARK is stored as an int through
        // Util.convertBooleanToInt and read back with convertIntToBoolean in getArchiveInfo.
        values.put(Column.MARK.getName(), Util.convertBooleanToInt(info.isMark()));
        return values;
    }

    /**
     * カラム定義に従う ArchiveInfo を取得する。
     * @param cursor Cursor
     * @return ArchiveInfo
     */
    public static ArchiveInfo getArchiveInfo(Cursor cursor) {
        ArchiveInfo res = new ArchiveInfo();
        // Every column is read by name, so the column order in the cursor does not matter.
        res.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
        res.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.getName())));
        res.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.getName())));
        res.setInsertDate(cursor.getLong(cursor.getColumnIndex(Column.INSERT_DATE.getName())));
        res.setMark(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.MARK.getName()))));
        return res;
    }

    /**
     * URI を取得する。
     * @return URI
     */
    public static Uri getUri() {
        // ArchiveActivity's loader and every method here use this same URI from Contract.ARCHIVE.
        return Contract.ARCHIVE.contentUri;
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    /**
     * アップデート時に処理を行う。
     * @param oldVersion 更新前のバージョン。
     * @param newVersion 更新後のバージョン。
     */
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * データをすべて取得。
     * @return データリスト
     */
    public static List<ArchiveInfo> selectAll() {
        List<ArchiveInfo> res = new ArrayList<ArchiveInfo>();

        Cursor cursor = null;
        try {
            // getLimitUri caps the query at 1000 rows, newest INSERT_DATE first. If the query
            // returns null, moveToFirst throws, the catch logs it, and an empty list is returned.
            cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1000)
                    , null
                    , null
                    , null
                    , Column.INSERT_DATE.getName() + " DESC"
                    );
            // moveToFirst is false for an empty result, so no rows are added.
            if (cursor.moveToFirst()) {
                do {
                    ArchiveInfo info = getArchiveInfo(cursor);
                    res.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            // Closes the cursor whether the loop finished or threw.
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }
}
