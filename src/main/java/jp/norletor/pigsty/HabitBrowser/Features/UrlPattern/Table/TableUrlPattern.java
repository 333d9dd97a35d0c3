/*
 * Stores URL patterns in the "urlPattern" table and converts them to and from UrlPatternInfo.
 * Reads, inserts, updates and deletes go through the content resolver at the table URI. The next
 * sort value and the block shift during reordering run as raw SQL through SQLiteProvider. Rows
 * become objects through getUrlPatternInfo, which rebuilds the derived pattern pieces via
 * setPatternSrc, and objects become rows through createContentValues, which leaves out _id. New
 * rows take getNewOrder's value, one above the current maximum, and updateSort moves one row while
 * shifting the rows between its old and new positions by one.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * URLパターンテーブル
 */
public class TableUrlPattern extends AbstractSQLiteTable {

    /**
     * カラム設定
     */
    public enum Column implements ISQLiteColumn {

        /** ID */
        ID("_id", "INTEGER", true),
        /** URL文字列 */
        PATTERN_SRC("patternSrc", "TEXT", false),
        /** Intentのアクション名称 */
        INTENT_NAME("intentName", "TEXT", false),
        /** Intentのアクション文字列 */
        INTENT_URI("intentUri", "TEXT", false),
        /** 外部アプリのパッケージ名 */
        PACKAGE_NAME("packageName", "TEXT", false),
        /** 外部アプリのクラス名 */
        CLASS_NAME("className", "TEXT", false),
        /** Intent起動の有効／無効 */
        ENABLE("enable", "INTEGER", true),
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
    private static final String table = "urlPattern";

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

    /** {@link UrlPatternInfo}からContentValues値に変換します */
    public static ContentValues createContentValues(UrlPatternInfo info) {
        // _id is left out, so insert lets the provider assign it and update never rewrites it;
        // enable is stored as the int returned by Util.convertBooleanToInt.
        ContentValues values = new ContentValues();
        values.put(Column.PATTERN_SRC.column, info.getPatternSrc());
        values.put(Column.INTENT_NAME.column, info.getIntentName());
        values.put(Column.INTENT_URI.column, info.getIntentUri());
        values.put(Column.PACKAGE_NAME.column, info.getPackageName());
        values.put(Column.CLASS_NAME.column, info.getClassName());
        values.put(Column.ENABLE.column, Util.convertBooleanToInt(info.isEnable()));
        values.put(Column.SORT.column, info.getSort());
        return values;
    }

    /** URLパターン情報を削除します */
    public static void delete(long id) {
        // Deletes by _id with a bound argument; an id with no row deletes nothing.
        App.getInstance().getContentResolver().delete(getUri(),
                Column.ID.column + " = ?",
                new String[] {String.valueOf(id)});
    }

    /** 全てのURLパターン情報を削除します */
    public static void deleteAll() {
        // A null selection matches every row of the table.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /** 新規に追加するURLパターン情報の位置を取得します */
    public static int getNewOrder() {
        // Starts at 1, which is also the result when the query throws, since the exception is only
        // logged.
        int res = 1;
        Cursor cursor = null;
        try {
            // Example: sorts 1, 2, 3 give 4. On an empty table MAX is NULL and so is NULL + 1; the
            // Math.max below lifts whatever value is read to at least 1.
            String sql = String.format("SELECT MAX(%s) + 1 AS %s FROM %s",
                 Column.SORT.column, Column.SORT.column, table);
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
        return Contract.URLPATTERN.contentUri;
    }

    /** Cursorを使用してURLパターン情報に変換します */
    public static UrlPatternInfo getUrlPatternInfo(Cursor cursor) {
        UrlPatternInfo info = new UrlPatternInfo();
        // Reads the row at the cursor's current position without moving it; the caller positions
        // and closes the cursor.
        info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
        // Going through setPatternSrc rebuilds rulesArray and endWildcard from the stored text,
        // since the table does not hold them.
        info.setPatternSrc(cursor.getString(cursor.getColumnIndex(Column.PATTERN_SRC.column)));
        info.setIntentName(cursor.getString(cursor.getColumnIndex(Column.INTENT_NAME.column)));
        info.setIntentUri(cursor.getString(cursor.getColumnIndex(Column.INTENT_URI.column)));
        info.setPackageName(cursor.getString(cursor.getColumnIndex(Column.PACKAGE_NAME.column)));
        info.setClassName(cursor.getString(cursor.getColumnIndex(Column.CLASS_NAME.column)));
        info.setEnable(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.ENABLE.column))));
        info.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)));
        return info;
    }

    /** URLパターン情報を挿入します */
    public static long insert(UrlPatternInfo info) {
        // The returned URI carries the new row id, which ContentUris.parseId extracts; the id is
        // not written back into info.
        Uri uri = App.getInstance().getContentResolver().insert(getUri(),
                createContentValues(info));
        return ContentUris.parseId(uri);
    }

    /** 指定したIDのURLパターン情報を検索します */
    public static UrlPatternInfo select(long id) {
        Cursor cursor = null;
        try {
            // Limited to one row through getLimitUri; returns null when no row has this _id or
            // when the query throws.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(id)},
                    Column.SORT.column);

            if (!cursor.moveToFirst()) {
                return null;
            }

            return getUrlPatternInfo(cursor);
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return null;
    }

    /** 全てのURLパターン情報を検索します */
    public static ArrayList<UrlPatternInfo> selectAll() {
        ArrayList<UrlPatternInfo> res = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Capped at 1000 rows ordered by sort, so rows past the cap are not returned; on an
            // exception mid-loop, the rows read so far are returned.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1000),
                    null,
                    null,
                    null,
                    Column.SORT.column);

            if (!cursor.moveToFirst()) {
                return res;
            }

            do {
                res.add(getUrlPatternInfo(cursor));
            } while (cursor.moveToNext());

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    /** 使用可能なURLパターン情報の一覧を取得します */
    public static ArrayList<UrlPatternInfo> selectList() {
        ArrayList<UrlPatternInfo> res = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Same as selectAll, but only rows whose enable column equals 1.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1000),
                    null,
                    Column.ENABLE.column + " = 1",
                    null,
                    Column.SORT.column);

            if (!cursor.moveToFirst()) {
                return res;
            }

            do {
                res.add(getUrlPatternInfo(cursor));
            } while (cursor.moveToNext());

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    /** URLパターン情報を更新します */
    public static void update(UrlPatternInfo info) {
        // Overwrites every column except _id on the row whose _id equals info.getId(), including
        // sort, so a stale sort in info replaces the stored one.
        App.getInstance().getContentResolver().update(getUri(),
                createContentValues(info),
                Column.ID.column + " = ?",
                new String[] {String.valueOf(info.getId())});
    }

    /** 指定されたIDのURLパターンの有効／無効の更新をします */
    public static void updateEnable(long id, boolean isEnable) {
        // Writes only the enable column, leaving pattern, target and sort unchanged.
        ContentValues values = new ContentValues();
        values.put(Column.ENABLE.column, Util.convertBooleanToInt(isEnable));

        App.getInstance().getContentResolver().update(getUri(),
                values,
                Column.ID.column + " = ?",
                new String[] {String.valueOf(id)});
    }

    /** 指定したIDのURLパターンの位置を更新します */
    public static void updateSort(long id, int beforePosition, int afterPosition) {
        // 移動位置によって上下する部分を移動
        if (beforePosition > afterPosition) {
            // Moving up, e.g. from 5 to 2: rows with sort 2, 3, 4 become 3, 4, 5. The moved row
            // still has sort 5, which the strict < excludes, so it is not shifted.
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
            // Runs after the shift and matches by _id rather than by sort. Setting it first would
            // put the row inside the shifted range, e.g. at 2 when moving up, and the shift would
            // then push it to 3. Equal positions skip both steps, so no row changes.
            ContentValues values = new ContentValues();
            values.put(Column.SORT.column, afterPosition);
            App.getContext().getContentResolver().update(getUri(),
                    values,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(id)});
        }
    }
}
