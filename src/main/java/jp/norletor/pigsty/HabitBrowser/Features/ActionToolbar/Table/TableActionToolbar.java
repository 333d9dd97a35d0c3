/*
 * Stores action toolbar entries, each a set of integer action codes for tap, long tap and swipes
 * plus a sort position, in the navigationToolbar SQLite table. Most reads and writes go through
 * the app's ContentResolver at the ACTIONTOOLBAR content URI, with createContentValues and
 * getToolbarInfo(Cursor) converting between ActionToolbarInfo and rows. getNewOrder and the
 * shifting step of updateSort instead run raw SQL through SQLiteProvider against the table name.
 * The sort column holds list order: getNewOrder yields the next free slot and updateSort moves one
 * row while shifting the rows between. The schema comes from the Column enum through getColumns,
 * and update migrates older databases.
 */
package jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableActionToolbar extends AbstractSQLiteTable {
    /**
     * Embedded directly in the raw SQL of getNewOrder and updateSort, and also returned by
     * tableName().
     */
    private static final String table = "navigationToolbar";

    /**
     * The id is never put, so insert leaves _id to the database and update does not rewrite it.
     */
    public static ContentValues createContentValues(ActionToolbarInfo info) {
        ContentValues values = new ContentValues();
        values.put(Column.TAP.getName(), info.getTap());
        values.put(Column.LONGTAP.getName(), info.getLongTap());
        values.put(Column.VSWIPE.getName(), info.getVswipe());
        values.put(Column.HSWIPE.getName(), info.getHswipe());
        values.put(Column.SORT.getName(), info.getSort());
        values.put(Column.SWIPETOP.getName(), info.getSwipeTop());
        values.put(Column.SWIPEBOTTOM.getName(), info.getSwipeBottom());
        values.put(Column.SWIPELEFT.getName(), info.getSwipeLeft());
        values.put(Column.SWIPERIGHT.getName(), info.getSwipeRight());
        return values;
    }

    /**
     * Removes only the matching row; the other rows' sort values are not renumbered, so a gap can
     * remain in the order.
     */
    public static void delete(long id) {
        App.getInstance()
                .getContentResolver()
                .delete(getUri(), Column.ID.getName() + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A null selection matches every row.
     */
    public static void deleteAll() {
        App.getInstance()
                .getContentResolver()
                .delete(getUri(), null, null);
    }

    /**
     * Counts the rows of a query given a limit of 1000 through getLimitUri; any exception,
     * including a null cursor, gives 0.
     */
    public static int getCount() {
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 1000), null, null, null, null);
            return cursor.getCount();
        } catch (Exception ex) {
            return 0;
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
    }

    /**
     * Takes MAX(sort) + 1, so sorts 1, 2 and 5 give 6. On an empty table MAX is NULL and so is the
     * sum, which getInt reads as 0; Math.max then lifts it to 1. A failed query is logged and also
     * returns 1.
     */
    public static int getNewOrder() {
        int res = 1;
        Cursor cursor = null;
        try {
            String sql = String.format("SELECT MAX(%s) + 1 AS %s FROM %s", Column.SORT.column, Column.SORT.column, table);
            cursor = SQLiteProvider.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex(Column.SORT.column));
                res = Math.max(res, 1);
            }
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Returns null when no row has this id or when the query throws.
     */
    public static ActionToolbarInfo getToolbarInfo(long id) {
        ActionToolbarInfo res = null;
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(id)},
                    null);
            if (cursor.moveToFirst()) {
                res = getToolbarInfo(cursor);
            }
        } catch (Exception ex) {
            res = null;
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Reads the row the cursor already points at and does not move it, so callers position it
     * first; the cursor must contain every column read here.
     */
    public static ActionToolbarInfo getToolbarInfo(Cursor cursor) {
        ActionToolbarInfo res = new ActionToolbarInfo();
        res.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.column)));
        res.setTap(cursor.getInt(cursor.getColumnIndex(Column.TAP.column)));
        res.setLongTap(cursor.getInt(cursor.getColumnIndex(Column.LONGTAP.column)));
        res.setVswipe(cursor.getInt(cursor.getColumnIndex(Column.VSWIPE.column)));
        res.setHswipe(cursor.getInt(cursor.getColumnIndex(Column.HSWIPE.column)));
        res.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.column)));
        res.setSwipeTop(cursor.getInt(cursor.getColumnIndex(Column.SWIPETOP.column)));
        res.setSwipeBottom(cursor.getInt(cursor.getColumnIndex(Column.SWIPEBOTTOM.column)));
        res.setSwipeLeft(cursor.getInt(cursor.getColumnIndex(Column.SWIPELEFT.column)));
        res.setSwipeRight(cursor.getInt(cursor.getColumnIndex(Column.SWIPERIGHT.column)));
        return res;
    }

    /**
     * Rows come back in ascending sort order; on an exception the rows read so far are returned
     * without logging.
     */
    public static List<ActionToolbarInfo> getToolbarInfoList() {
        List<ActionToolbarInfo> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(
                    getLimitUri(getUri(), 1000),
                    null,
                    null,
                    null,
                    Column.SORT.column + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    res.add(getToolbarInfo(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            return res;
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    public static Uri getUri() {
        return Contract.ACTIONTOOLBAR.contentUri;
    }

    /**
     * The sort position is taken from info as given, so callers set it beforehand, for example
     * from getNewOrder.
     */
    public static void insert(ActionToolbarInfo info) {
        App.getInstance()
                .getContentResolver()
                .insert(getUri(), createContentValues(info));
    }

    /**
     * Same loop as getToolbarInfoList, but exceptions are logged and the partial list is still
     * returned.
     */
    public static List<ActionToolbarInfo> selectAll() {
        List<ActionToolbarInfo> res = new ArrayList<ActionToolbarInfo>();
        Cursor cursor = null;
        try {
            cursor = App.getInstance()
                    .getContentResolver()
                    .query(getLimitUri(getUri(), 1000), null, null, null, Column.SORT.getName());
            if (cursor.moveToFirst()) {
                do {
                    res.add(getToolbarInfo(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Matches the row by info's id and overwrites every other column, sort included.
     */
    public static void update(ActionToolbarInfo info) {
        App.getInstance()
                .getContentResolver()
                .update(getUri(),
                        createContentValues(info),
                        Column.ID.getName() + " = ?",
                        new String[]{String.valueOf(info.getId())});
    }

    /**
     * Shifts first, then writes the moved row. Moving 5 to 2 raises sorts 2, 3, 4 to 3, 4, 5 and
     * then sets the row to 2. Moving 2 to 5 lowers sorts 3, 4, 5 to 2, 3, 4 and then sets the row
     * to 5. The strict bound on beforePosition keeps the moved row out of the shift; setting it
     * first would place it inside the shifted range.
     */
    public static void updateSort(long id, int beforePosition, int afterPosition) {
        if (beforePosition > afterPosition) {
            SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
                    table, Column.SORT.column, beforePosition, Column.SORT.column, afterPosition));
        } else if (beforePosition < afterPosition) {
            SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
                    table, Column.SORT.column, beforePosition, Column.SORT.column, afterPosition));
        }
        // Equal positions change nothing, so both statements are skipped.
        if (beforePosition != afterPosition) {
            ContentValues values = new ContentValues();
            values.put(Column.SORT.column, afterPosition);
            App.getContext().getContentResolver().update(
                    getUri(),
                    values,
                    Column.ID.column + " = ?",
                    new String[]{String.valueOf(id)});

        }
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        // The table schema follows the enum's declaration order.
        return Column.values();
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Adds the four per-direction swipe columns and fills them from the older vswipe and
        // hswipe values.
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE " + table + " ADD swipeTop INTEGER");
            db.execSQL("ALTER TABLE " + table + " ADD swipeBottom INTEGER");
            db.execSQL("ALTER TABLE " + table + " ADD swipeLeft INTEGER");
            db.execSQL("ALTER TABLE " + table + " ADD swipeRight INTEGER");

            // Copy the old vertical/horizontal swipe actions into the new per-direction columns
            db.beginTransaction();
            Cursor c = null;
            try {
                c = db.query(tableName(), null, null, null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        // Vertical swipe feeds top and bottom, horizontal feeds left and right, so
                        // each direction keeps its earlier action.
                        long id = c.getLong(c.getColumnIndex(Column.ID.getName()));
                        int vswipe = c.getInt(c.getColumnIndex(Column.VSWIPE.getName()));
                        int hswipe = c.getInt(c.getColumnIndex(Column.HSWIPE.getName()));
                        ContentValues values = new ContentValues();
                        values.put(Column.SWIPETOP.getName(), vswipe);
                        values.put(Column.SWIPEBOTTOM.getName(), vswipe);
                        values.put(Column.SWIPELEFT.getName(), hswipe);
                        values.put(Column.SWIPERIGHT.getName(), hswipe);
                        db.update(tableName(), values, Column.ID.getName() + " = ?", new String[]{String.valueOf(id)});
                    } while (c.moveToNext());
                }
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Util.LogError(ex);
            } finally {
                SQLiteProvider.closeCursor(c);
                // Runs in finally so the transaction is closed even after an exception.
                db.endTransaction();
            }
        }
    }

    @Override
    public int version() {
        return 1;
    }

    /**
     * Each constant gives a column name, its SQL type and an index flag; only ID and SORT are
     * flagged. The name is what queries, ContentValues keys and getColumnIndex lookups use.
     */
    public enum Column implements ISQLiteColumn {
        ID("_id", "INTEGER", true),
        TAP("tap", "INTEGER", false),
        LONGTAP("longtap", "INTEGER", false),
        VSWIPE("vswipe", "INTEGER", false),
        HSWIPE("hswipe", "INTEGER", false),
        SORT("sort", "INTEGER", true),
        SWIPETOP("swipeTop", "INTEGER", false),
        SWIPEBOTTOM("swipeBottom", "INTEGER", false),
        SWIPELEFT("swipeLeft", "INTEGER", false),
        SWIPERIGHT("swipeRight", "INTEGER", false);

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
}
