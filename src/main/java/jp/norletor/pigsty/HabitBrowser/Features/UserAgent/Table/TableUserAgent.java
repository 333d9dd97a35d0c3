/*
 * Stores user agent entries (name, user agent string, sort position) in the "useragent" table and
 * converts them to and from UserAgentInfo. Each row has two keys: the provider's _id and an
 * application id in "bid", taken from IDManager.newId() on insert. Every lookup, update and delete
 * here matches on bid, and UserAgentInfo's id holds the bid value. Most access goes through the
 * content resolver at the table URI, while getNewOrder and the block shift in updateSort use raw
 * SQL through SQLiteProvider, shifting rows between the old and new positions by one.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * UserAgent情報のテーブルです
 *
 */
public class TableUserAgent extends AbstractSQLiteTable {

    /**
     * カラム設定
     */
    public enum Column implements ISQLiteColumn {

        /** PK */
        PK("_id", "INTEGER", true),
        /** ID */
        ID("bid", "INTEGER", true),
        /** 名称 */
        NAME("name", "TEXT", false),
        /** UserAgent */
        USERAGENT("useragent", "TEXT", false),
        /** 位置 */
        SORT("sort", "INTEGER", true);


        /**
         * Column name in SQL, its SQL type and its index flag; these reach the base table through
         * getColumns.
         */
        public final String column;
        public final String type;
        public final boolean index;

        private Column(String column, String type, boolean index) {
            this.column = column;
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
    }

    /** テーブル名 */
    private static final String table = "useragent";

    /**
     * Schema version reported to the base table; update() below performs no migration steps for
     * any version pair.
     */
    @Override
    public int version() {
        return 1;
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 現時点では処理なし
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    /** {@link UserAgentInfo}からContentValues値に変換します */
    public static ContentValues createContentValues(UserAgentInfo info) {
        // Writes info's id into bid, not _id, so the provider assigns _id; insert sets the id
        // before this is called.
        ContentValues values = new ContentValues();
        values.put(Column.ID.column, info.getId());
        values.put(Column.NAME.column, info.getName());
        values.put(Column.USERAGENT.column, info.getUserAgent());
        values.put(Column.SORT.column, info.getSort());
        return values;
    }

    /** ユーザーエージェントを削除します */
    public static void delete(long id) {
        // Matches on bid, the application id, not on _id.
        App.getInstance().getContentResolver().delete(getUri(),
                Column.ID.column + " = ?",
                new String[] {String.valueOf(id)});
    }

    /** 全てのユーザーエージェント情報を削除します */
    public static void deleteAll() {
        // A null selection matches every row of the table.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /** 新規に追加するユーザーエージェントの位置を取得します */
    public static int getNewOrder() {
        // Starts at 1, which is also the result when the query throws, since the exception is only
        // logged.
        int res = 1;
        Cursor cursor = null;
        try {
            // Example: sorts 1, 2, 3 give 4. On an empty table MAX is NULL and so is NULL + 1; the
            // Math.max below lifts whatever value is read to at least 1.
            String sql = String.format("SELECT MAX(%s) + 1 AS %s FROM %s",
                    Column.SORT.column,
                    Column.SORT.column,
                    table);
            cursor = SQLiteProvider.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                res = Math.max(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)), 1);
            }
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    /** テーブルのURIを取得します */
    public static Uri getUri() {
        return Contract.USERAGENT.contentUri;
    }

    /** Cursorを使用してユーザーエージェントに変換します */
    public static UserAgentInfo getUserAgentInfo(Cursor cursor) {
        UserAgentInfo item = new UserAgentInfo();
        // The object's id comes from bid; _id is never read into the object.
        item.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
        item.setName(cursor.getString(cursor.getColumnIndex(Column.NAME.column)));
        item.setUserAgent(cursor.getString(cursor.getColumnIndex(Column.USERAGENT.column)));
        item.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)));
        return item;
    }

    /** ユーザーエージェント情報を挿入します */
    public static void insert(UserAgentInfo info) {
        // Assigns a fresh id into info before writing, so the caller's object carries the new id
        // afterwards; nothing is returned.
        info.setId(IDManager.newId());
        App.getInstance().getContentResolver().insert(getUri(), createContentValues(info));
    }

    /** 指定したIDのユーザーエージェントを検索します */
    public static UserAgentInfo select(long id) {
        Cursor cursor = null;
        try {
            // At most one row with this bid, in no set order; returns null when none matches or
            // when the query throws.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(id)},
                    null);

            if (!cursor.moveToFirst()) {
                return null;
            }

            return getUserAgentInfo(cursor);

        } catch(Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return null;
    }

    /** 全てのユーザーエージェント情報を取得します */
    public static List<UserAgentInfo> selectAll() {
        List<UserAgentInfo> res = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Up to 1000 rows in ascending sort; an empty table or an exception yields the list
            // collected so far, which may be empty.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1000),
                    null,
                    null,
                    null,
                    Column.SORT.column + " ASC");

            if (cursor.moveToFirst()) {
                do {
                    res.add(getUserAgentInfo(cursor));
                } while (cursor.moveToNext());
            }

        } catch(Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    /**
     * ユーザーエージェント情報の名称とUAを更新します
     * 
     * @param info 更新内容
     */
    public static void updateNameUa(UserAgentInfo info) {
        // Only name and user agent are written; sort and both keys keep their stored values.
        ContentValues values = new ContentValues();
        values.put(Column.NAME.column, info.getName());
        values.put(Column.USERAGENT.column, info.getUserAgent());

        App.getInstance().getContentResolver().update(getUri(),
                values,
                Column.ID.column + " = ?",
                new String[] {String.valueOf(info.getId())});
    }

    /**
     * ユーザーエージェント情報の位置を更新します
     * 
     * @param id 対象のユーザーエージェントID
     * @param beforePosition 移動前の位置
     * @param afterPosition 移動後の位置
     */
    public static void updateSort(long id, int beforePosition, int afterPosition) {
        // 移動位置によって上下する部分を移動
        if (beforePosition > afterPosition) {
            // Moving up, e.g. from 5 to 2: rows with sort 2, 3, 4 become 3, 4, 5, while the strict
            // < leaves the moved row at 5 untouched.
            String sql = String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
                    table, Column.SORT.column, beforePosition, Column.SORT.column, afterPosition);
            SQLiteProvider.execSQL(sql);
        } else if (beforePosition < afterPosition) {
            // Moving down, e.g. from 2 to 5: rows with sort 3, 4, 5 become 2, 3, 4; the strict >
            // skips the moved row at 2.
            String sql = String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
                    table, Column.SORT.column, beforePosition, Column.SORT.column, afterPosition);
            SQLiteProvider.execSQL(sql);
        }

        // 今回移動するものを移動後に設定
        if (beforePosition != afterPosition) {
            // Matches by bid after the shift. Doing it first would place the row inside the
            // shifted range and move it one step past afterPosition. Equal positions change
            // nothing.
            ContentValues values = new ContentValues();
            values.put(Column.SORT.column, afterPosition);
            App.getContext().getContentResolver().update(getUri(),
                    values,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(id)});
        }
    }
}
