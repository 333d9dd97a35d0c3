/*
 * Maps UserAgentPatternInfo objects to and from rows of the useragentPattern table. It also
 * provides the reads and writes for that table. Most calls go through the app's content resolver
 * at the Contract URI. getNewOrder and the shifting step of updateSort query the database through
 * SQLiteProvider instead. The sort column orders the rows: getNewOrder supplies the next position
 * for a new row, and updateSort renumbers rows when one row moves.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableUserAgentPattern extends AbstractSQLiteTable {

    private final static String table =  "useragentPattern";

    /**
     * Each constant carries a column name, an SQL type and an index flag, and returns them through
     * ISQLiteColumn.
     */
    public enum Column implements ISQLiteColumn {
        ID("_id", "INTEGER", true),
        USERAGENT_ID("useragentId", "INTEGER", true),
        PATTERN_SRC("patternSrc", "TEXT", false),
        ENABLE("enable", "INTEGER", true),
        SORT("sort", "INTEGER", true);
        public final String column;
        public final String type;
        public final boolean index;

        Column(String column, String type, boolean index) {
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

    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    @Override
    public int version() {
        return 1;
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * The ID is left out of these values. The enable flag is stored as an integer via Util.
     */
    public static ContentValues createContentValues(UserAgentPatternInfo patternInfo) {
        ContentValues values = new ContentValues();
        values.put(Column.USERAGENT_ID.column, patternInfo.getUserAgentId());
        values.put(Column.PATTERN_SRC.column, patternInfo.getPatternSrc());
        values.put(Column.ENABLE.column, Util.convertBooleanToInt(patternInfo.isEnable()));
        values.put(Column.SORT.column, patternInfo.getSort());
        return values;
    }

    /**
     * The id is bound as a string argument against the _id column.
     */
    public static void delete(long id) {
        App.getInstance().getContentResolver().delete(getUri(),
                Column.ID.column + " = ?",
                new String[]{String.valueOf(id)}
        );
    }

    public static void deleteAll() {
        // A null selection removes every row.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /**
     * Returns one past the highest sort value. Example: with sorts 1, 2 and 5 the result is 6. On
     * an empty table MAX is NULL, and the clamp to 1 keeps the result positive. Any failure is
     * logged, and the method falls back to 1.
     */
    public static int getNewOrder() {
        int res = 1;
        Cursor cursor = null;
        try {
            cursor = SQLiteProvider.rawQuery(
                    String.format("SELECT MAX(%s) + 1 AS %s FROM %s",
                            Column.SORT.column,
                            Column.SORT.column,
                            table)
                    , null
            );
            if (cursor.moveToFirst()) {
                res = cursor.getInt(
                        cursor.getColumnIndex(Column.SORT.column)
                );
                res = Math.max(res, 1);
            }
        } catch(Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    public static Uri getUri() {
        return Contract.USERAGENTPATTERN.contentUri;
    }

    /**
     * Reads the cursor's current row without moving the cursor. setPatternSrc rebuilds the rules
     * array from the stored source.
     */
    public static UserAgentPatternInfo getUserAgentPatternInfo(Cursor cursor) {
        UserAgentPatternInfo pattern = new UserAgentPatternInfo();
        pattern.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
        pattern.setUserAgentId(cursor.getLong(cursor.getColumnIndex(Column.USERAGENT_ID.column)));
        pattern.setPatternSrc(cursor.getString(cursor.getColumnIndex(Column.PATTERN_SRC.column)));
        pattern.setEnable(
                Util.convertIntToBoolean(
                        cursor.getInt(cursor.getColumnIndex(Column.ENABLE.column))
                )
        );
        pattern.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)));
        return pattern;
    }

    public static long insert(UserAgentPatternInfo patternInfo) {
        Uri uri = App.getInstance().getContentResolver().insert(
                getUri()
                , createContentValues(patternInfo)
        );
        // The new row id is parsed from the URI that the resolver returns.
        return ContentUris.parseId(uri);
    }

    /**
     * Returns only enabled rows (enable = 1), ascending by sort, up to a limit of 100. On an error
     * it logs and returns whatever rows were read so far.
     */
    public static List<UserAgentPatternInfo> selectAll() {
        List<UserAgentPatternInfo> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 100)
                    , null
                    , Column.ENABLE.column + " = ?"
                    , new String[]{"1"}
                    , Column.SORT.column
            );
            if (cursor.moveToFirst()) {
                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row.
                do {
                    res.add(getUserAgentPatternInfo(cursor));
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Unlike selectAll, this returns disabled rows too, up to 1000, still in sort order.
     */
    public static List<UserAgentPatternInfo> selectList() {
        List<UserAgentPatternInfo> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1000)
                    , null
                    , null
                    , null
                    , Column.SORT.column
            );
            if (cursor.moveToFirst()) {
                do {
                    res.add(getUserAgentPatternInfo(cursor));
                } while (cursor.moveToNext());
            }
        } catch(Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    public static void updateEnable(long id, boolean isEnable) {
        ContentValues values = new ContentValues();
        values.put(Column.ENABLE.column, Integer.valueOf(Util.convertBooleanToInt(isEnable)));
        App.getInstance().getContentResolver().update(
                getUri(), values,
                Column.ID.column + " = ?",
                new String[]{String.valueOf(id)}
        );
    }

    /**
     * Only the pattern source and the user-agent id change. The row is found by the model's id,
     * and its enable flag and sort are left as they are.
     */
    public static void updatePatternUaId(UserAgentPatternInfo patternInfo) {
        ContentValues values = new ContentValues();
        values.put(Column.PATTERN_SRC.column, patternInfo.getPatternSrc());
        values.put(Column.USERAGENT_ID.column, patternInfo.getUserAgentId());
        App.getInstance().getContentResolver().update(
                getUri(), values,
                Column.ID.column + " = ?",
                new String[]{String.valueOf(patternInfo.getId())}
        );
    }

    /**
     * Example moving up: a row at sort 5 moves to 2, so rows 2, 3 and 4 become 3, 4 and 5, and the
     * row is then set to 2. Example moving down: a row at sort 2 moves to 5, so rows 3, 4 and 5
     * become 2, 3 and 4, and the row is then set to 5. The strict bound leaves the moved row out
     * of the shift. The SQL writes SORT in capitals, which SQLite matches case-insensitively to
     * the sort column.
     */
    public static void updateSort(long lastId, int lastSort, int newSort) {
        // Shift the rows between the old and the new position, then move the row itself
        if (lastSort > newSort) {
            SQLiteProvider.execSQL(
                    String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
                            table,
                            Column.SORT.column, lastSort,
                            Column.SORT.column, newSort
                    )
            );
        } else if (lastSort < newSort) {
            SQLiteProvider.execSQL(
                    String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
                            table,
                            Column.SORT.column, lastSort,
                            Column.SORT.column, newSort
                    )
            );
        }
        // When the two positions are equal, nothing runs. Otherwise the moved row is placed last,
        // through the resolver, by its id.
        if (lastSort != newSort) {
            ContentValues newvalues = new ContentValues();
            newvalues.put(Column.SORT.column, Integer.valueOf(newSort));
            App.getContext().getContentResolver().update(
                    TableUserAgentPattern.getUri(), newvalues,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(lastId)}
            );
        }
    }

}
