/*
 * Stores gesture settings (an action code, an enabled flag and a sort position) in the "gesture"
 * SQLite table and converts rows to and from GestureInfo. Reads, inserts, updates and deletes go
 * through the app's ContentResolver at the Contract.GESTURE URI, while MAX lookups and sort
 * shifting run as raw SQL through SQLiteProvider. createContentValues and getInfo are the two
 * conversion points that the query and write methods share. Reordering keeps positions contiguous:
 * updateSort shifts the rows in between first and then writes the moved row's new position. The
 * Column enum gives the base table class its column definitions through getColumns.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Model.GestureInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableGesture extends AbstractSQLiteTable {

    /**
     * Used in the raw SQL strings here as well as returned by tableName, so both refer to the same
     * table.
     */
    private static final String table = "gesture";

    /**
     * Each constant carries the column name, its SQL type and the flag returned by isIndex; ACTION
     * is the only column with that flag false.
     */
    public enum Column implements ISQLiteColumn {
        ID("_id", "INTEGER", true),
        ACTION("action", "INTEGER", false),
        ENABLE("enable", "INTEGER", true),
        SORT("sort", "INTEGER", true)
        ;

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

    /**
     * ID is left out, so the same values serve insert, where the provider assigns the id, and
     * update, where the id is matched in the where clause instead.
     */
    public static ContentValues createContentValues(GestureInfo info) {
        ContentValues values = new ContentValues();

        values.put(Column.ACTION.column, info.getAction());
        values.put(Column.ENABLE.column, Util.convertBooleanToInt(info.isEnable()));
        values.put(Column.SORT.column, info.getSort());

        return values;
    }

    public static void deleteAll() {
        ContentResolver resolver = App.getInstance().getContentResolver();
        resolver.delete(getUri(), null, null);
    }

    /**
     * Columns are looked up by name, so the cursor must contain all four; the queries here pass a
     * null projection, which asks for every column.
     */
    public static GestureInfo getInfo(Cursor cursor) {
        GestureInfo info = new GestureInfo();

        info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
        info.setAction(cursor.getInt(cursor.getColumnIndex(Column.ACTION.column)));
        info.setEnable(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.ENABLE.column))));
        info.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)));

        return info;
    }

    /**
     * MAX(sort) + 1 gives the position after the last row, e.g. sorts 1 to 5 give 6; an empty
     * table yields NULL, and the clamp below or the fallback keep the result at least 1.
     */
    public static int getNewOrder() {
        Cursor cursor = null;
        int defaultValue = 1;

        try {
            cursor = SQLiteProvider.rawQuery(String.format(
                    "SELECT MAX(%s) + 1 AS %s FROM %s",
                    Column.SORT.column, Column.SORT.column, table), null);

            if (!cursor.moveToFirst()) {
                return defaultValue;
            }

            // Math.max keeps the result at no less than 1 even when the stored sorts are 0 or
            // negative.
            return Math.max(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)), defaultValue);

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return defaultValue;
    }

    public static Uri getUri() {
        return Contract.GESTURE.contentUri;
    }

    // ジェスチャ追加
    public static long insert(GestureInfo info) {
        // parseId reads the trailing numeric segment of the URI the provider returns, which is the
        // new row's id.
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri uri = resolver.insert(getUri(), createContentValues(info));
        return ContentUris.parseId(uri);
    }

    // 次に使えるIDを取得
    public static long nextId() {
        Cursor cursor = null;
        long defaultValue = 1;

        try {
            // Same MAX + 1 query as getNewOrder but on _id; nothing is reserved, so two callers
            // can get the same value.
            cursor = SQLiteProvider.rawQuery(String.format(
                    "SELECT MAX(%s) + 1 AS %s FROM %s",
                    Column.ID.column, Column.ID.column, table), null);

            if (!cursor.moveToFirst()) {
                return defaultValue;
            }

            return Math.max(cursor.getLong(cursor.getColumnIndex(Column.ID.column)), defaultValue);

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return defaultValue;
    }

    // 単一選択
    public static GestureInfo select(long id) {
        Cursor cursor = null;

        try {
            ContentResolver resolver = App.getInstance().getContentResolver();

            // The limit URI caps the result at one row; the sort order has no effect because at
            // most one row matches the id.
            cursor = resolver.
                    query(getLimitUri(getUri(), 1)
                            , null
                            , Column.ID.column + " = ?"
                            , new String[] {String.valueOf(id)}
                            , Column.SORT.column + " ASC");

            // Null means no row has that id; an exception also ends in null after logging.
            if (!cursor.moveToFirst()) {
                return null;
            }

            return getInfo(cursor);

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return null;
    }

    // 全選択
    public static List<GestureInfo> selectAll() {
        List<GestureInfo> res = new ArrayList<>();

        Cursor cursor = null;

        try {
            ContentResolver resolver = App.getInstance().getContentResolver();

            // At most 1000 rows are returned, ordered by ascending sort position.
            cursor = resolver.
                    query(getLimitUri(getUri(), 1000)
                            , null
                            , null
                            , null
                            , Column.SORT.column + " ASC");

            if (!cursor.moveToFirst()) {
                return res;
            }

            // do-while is used because moveToFirst has already placed the cursor on the first row.
            do {
                res.add(getInfo(cursor));
            } while (cursor.moveToNext());

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    // 有効な項目だけ返す
    public static List<GestureInfo> selectEnable() {
        List<GestureInfo> res = new ArrayList<>();

        Cursor cursor = null;

        try {
            ContentResolver resolver = App.getInstance().getContentResolver();

            // Only rows whose enable column is 1 are returned, still in sort order and capped at
            // 1000.
            cursor = resolver.
                    query(getLimitUri(getUri(), 1000)
                            , null
                            , Column.ENABLE.column + " = ?"
                            , new String[] {"1"}
                            , Column.SORT.column + " ASC");

            if (!cursor.moveToFirst()) {
                return res;
            }

            do {
                res.add(getInfo(cursor));
            } while (cursor.moveToNext());

        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    // ジェスチャ更新
    public static void update(GestureInfo info) {
        ContentResolver resolver = App.getInstance().getContentResolver();

        // Writes the info's action, enable and sort to the row with the info's id; no row changes
        // if the id is absent.
        resolver.update(
                getUri()
                , createContentValues(info)
                , Column.ID.column + " = ?"
                , new String[] {String.valueOf(info.getId())}
        );
    }

    // 有効状態を更新
    public static void updateEnable(long id, boolean enable) {
        ContentValues values = new ContentValues();
        // Only the enable column is written, leaving action and sort untouched.
        values.put(Column.ENABLE.column, Util.convertBooleanToInt(enable));

        ContentResolver resolver = App.getInstance().getContentResolver();

        resolver.update(
                getUri()
                , values
                , Column.ID.column + " = ?"
                , new String[] {String.valueOf(id)}
        );
    }

    // ソートの更新
    public static void updateSort(long id, int beforePosition, int afterPosition) {
        // 並び替え
        if (beforePosition > afterPosition) {
            // Moving up, e.g. before 5 and after 2: rows with sort 2, 3, 4 become 3, 4, 5, while
            // the moved row (sort 5) is excluded by the strict less-than.
            SQLiteProvider.execSQL(String.format(
                    "UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
                    table,
                    Column.SORT.column, beforePosition,
                    Column.SORT.column, afterPosition
            ));
        } else if (beforePosition < afterPosition) {
            // Moving down, e.g. before 2 and after 5: rows with sort 3, 4, 5 become 2, 3, 4; the
            // moved row (sort 2) is excluded by the strict greater-than.
            SQLiteProvider.execSQL(String.format(
                    "UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
                    table,
                    Column.SORT.column, beforePosition,
                    Column.SORT.column, afterPosition
            ));
        }

        // 移動したアイテムの更新
        if (beforePosition !=  afterPosition) {
            // This must follow the shift: had the moved row been set to 2 first in the upward
            // example, the shift would have bumped it to 3 along with the others.
            ContentValues values = new ContentValues();
            values.put(Column.SORT.column, afterPosition);

            ContentResolver resolver = App.getContext().getContentResolver();

            resolver.update(
                    getUri()
                    , values
                    , Column.ID.column + " = ?"
                    , new String[] {String.valueOf(id)}
            );
        }
    }

    /**
     * Hands every Column constant to the base class.
     */
    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public void update(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    @Override
    public int version() {
        return 8;
    }
}
