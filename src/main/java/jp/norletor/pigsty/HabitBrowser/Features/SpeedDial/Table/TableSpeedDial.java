/*
 * Maps speed dial entries to and from a SQLite table that is reached mostly through the app's
 * content resolver, with a few raw SQL statements run through SQLiteProvider. Entries are
 * converted with createContentValues on the way in and getSpeedDialInfo on the way out. One
 * special row, whose URL is ADDBUTTON_URL and whose sort value is Integer.MAX_VALUE, stands for
 * the add button, so it sorts after every real entry. The static helpers share no state beyond the
 * table itself; sort values form an ordering that getNewOrder and updateSort maintain.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Table definition and data access for speed dial entries; the instance methods describe the
 * schema, while the static methods read and write rows.
 */
public class TableSpeedDial extends AbstractSQLiteTable {
    /**
     * URL of the add-button row, which insertAddButtonData inserts with the highest possible sort
     * value.
     */
    public static final String ADDBUTTON_URL = "##ADDBUTTONURL##";
    /**
     * 48 hours in milliseconds (48 * 60 * 60 * 1000 = 172,800,000), used by existsUrl as the age a
     * row's lastDate must exceed.
     */
    public static final long UPDATE_INTERVAL = 48 * 60 * 60 * 1000;
    private final static String table = "speeddial";

    @Override
    public int version() {
        return 1;
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    /**
     * Migrates older schemas step by step: a database below 9 gets both columns added, one from 9
     * to 12 gets only thumbnailDate, and each new column is filled with 0 so existing rows never
     * hold NULL there.
     */
    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            db.execSQL( "ALTER TABLE speeddial ADD customIcon INTEGER" );
            db.execSQL( "UPDATE speeddial SET customIcon = 0" );
        }
        if (oldVersion < 13) {
            db.execSQL( "ALTER TABLE speeddial ADD thumbnailDate INTEGER" );
            db.execSQL( "UPDATE speeddial SET thumbnailDate = 0" );
        }
    }

    /**
     * Column layout of the table; the boolean marks whether the column is flagged as an index
     * through isIndex, and only CUSTOM_ICON is not.
     */
    public enum Column implements ISQLiteColumn {
        ID ("_id", "INTEGER", true), // サイトID
        URL ("url", "TEXT", true), // URL
        FILENAME ("filename", "TEXT", true), // ファイル名
        TITLE ("title", "TEXT", true), // タイトル
        LAST_DATE ("lastDate", "INTEGER", true), // 最終アクセス日時
        CUSTOM_ICON ("customIcon", "INTEGER", false), // カスタムアイコン
        SORT ("sort", "INTEGER", true), // 順番
        THUMBNAIL_DATE ("thumbnailDate", "INTEGER", true); // サムネイル日

        public final String column;
        public final String type;
        public final boolean index;
        Column(String column, String type, boolean index) {
            this.column = column;
            this.type = type;
            this.index = index;
        }
        @Override public String getName() {
            return column;
        }
        @Override public String getType() {
            return type;
        }
        @Override public boolean isIndex() {
            return index;
        }
    }

    public static void deleteAll() {
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /**
     * Returns the next sort value to give a new entry, one above the current highest, but never
     * less than 1.
     */
    public static int getNewOrder () {
        int res = 1;
        Cursor c = null;
        try {
            // The add-button row is skipped so its Integer.MAX_VALUE never becomes the maximum;
            // for example sorts 1, 2, 5 and MAX_VALUE give 6. The enum's own name SORT is
            // formatted into the WHERE clause, which matches the sort column because SQLite column
            // names ignore case.
            c = SQLiteProvider.rawQuery(String.format(
                    "SELECT MAX(%s) + 1 AS %s FROM %s WHERE %s <> ?",
                    Column.SORT.getName(),
                    Column.SORT.getName(),
                    table,
                    Column.SORT),
                    new String[]{String.valueOf(Integer.MAX_VALUE)}
            );
            // An aggregate query yields one row even on an empty table; MAX is then NULL, getInt
            // reads 0, and Math.max lifts the result to 1.
            if (!c.moveToFirst()) return res;
            res = Math.max(c.getInt(c.getColumnIndex(Column.SORT.getName())), 1);
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        
        return res;
    }

    /**
     * True only when a row with this URL has a lastDate older than 48 hours before now; a recently
     * visited URL, a missing URL or a query error all give false.
     */
    public static boolean existsUrl(String url) {
        long now = System.currentTimeMillis();

        Cursor c = null;
        try {
            c = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.URL.getName() + " = ? AND " + Column.LAST_DATE.getName() + " < ?",
                    new String[]{url, String.valueOf(now - UPDATE_INTERVAL)},
                    Column.ID.getName()
            );
            return c.moveToFirst();
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        return false;
    }

    /**
     * True when at least one row uses the given file name; errors are logged and give false.
     */
    public static boolean existsFileName(String fileName) {
        Cursor c = null;
        try {
            c = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.FILENAME.getName() + " = ?",
                    new String[]{fileName},
                    Column.ID.getName()
            );
            return c.getCount() > 0;
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        return false;
    }

    /**
     * Returns the thumbnailDate of the matching row with the lowest ID, or 1 when no row matches
     * or the query fails.
     */
    public static long existsThumbnailUrl(String url) {
        long now = System.currentTimeMillis();

        Cursor c = null;
        try {
            c = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.URL.getName() + " = ?",
                    new String[]{url},
                    Column.ID.getName()
            );
            if (!c.moveToFirst()) return 1;
            return c.getLong(c.getColumnIndex(Column.THUMBNAIL_DATE.getName()));
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        return 1;
    }

    /**
     * The ID is left out, so an insert lets the database assign it and an update keeps the row's
     * existing key; the boolean customIcon is stored as an integer.
     */
    public static ContentValues createContentValues(SpeedDialInfo mHabitInfo) {
        ContentValues values = new ContentValues();
        values.put(Column.URL.getName(), mHabitInfo.getUrl());
        values.put(Column.FILENAME.getName(), mHabitInfo.getFileName());
        values.put(Column.TITLE.getName(), mHabitInfo.getTitle());
        values.put(Column.LAST_DATE.getName(), mHabitInfo.getLastDate());
        values.put(Column.CUSTOM_ICON.getName(), Util.convertBooleanToInt(mHabitInfo.isCustomIcon()));
        values.put(Column.SORT.getName(), mHabitInfo.getSort());
        values.put(Column.THUMBNAIL_DATE.getName(), mHabitInfo.getThumbnailDate());
        return values;
    }

    /**
     * Reads the row the cursor is currently on, so callers must position it first, for example
     * with moveToFirst.
     */
    public static SpeedDialInfo getSpeedDialInfo(Cursor c) {
        SpeedDialInfo entry = new SpeedDialInfo();
        entry.setId(c.getLong(c.getColumnIndex(Column.ID.getName())));
        entry.setUrl(c.getString(c.getColumnIndex(Column.URL.getName())));
        entry.setFileName(c.getString(c.getColumnIndex(Column.FILENAME.getName())));
        entry.setTitle(c.getString(c.getColumnIndex(Column.TITLE.getName())));
        entry.setLastDate(c.getLong(c.getColumnIndex(Column.LAST_DATE.getName())));
        entry.setCustomIcon(Util.convertIntToBoolean(c.getInt(c.getColumnIndex(Column.CUSTOM_ICON.getName()))));
        entry.setSort(c.getInt(c.getColumnIndex(Column.SORT.getName())));
        entry.setThumbnailDate(c.getLong(c.getColumnIndex(Column.THUMBNAIL_DATE.getName())));
        return entry;
    }

    public static Uri getUri() {
        return Contract.SPEEDDIAL.contentUri;
    }

    /**
     * Returns null both when the ID is not found and when the query throws.
     */
    public static SpeedDialInfo select(long id) {
        Cursor c = null;

        try {
            c = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.ID.getName() + " = ?",
                    new String[]{String.valueOf(id)},
                    null
            );

            if (!c.moveToFirst()) return null;
            return getSpeedDialInfo(c);
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        return null;
    }

    /**
     * Matches the search text anywhere in the URL or title, newest lastDate first; a limit of zero
     * or less adds no limit parameter, so every match is returned.
     */
    public static List<SpeedDialInfo> selectUrlTitle(String search, int limit) {
        List<SpeedDialInfo> res = new ArrayList<SpeedDialInfo>();

        Cursor c = null;
        try {
            Uri uri = getUri();

            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
            }

            c = App.getInstance().getContentResolver().query(
                    uri,
                    null,
                    Column.URL.getName() + " LIKE ? OR " + Column.TITLE.getName() + " LIKE ?",
                    new String[]{"%" + search + "%", "%" + search + "%"},
                    Column.LAST_DATE.getName() + " DESC"
            );

            if (!c.moveToFirst()) return res;
            do {
                res.add(getSpeedDialInfo(c));
            } while (c.moveToNext());
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }

        return res;
    }

    /**
     * Returns up to 1000 entries in sort order, so the add-button row comes last; on error the
     * rows read so far are returned.
     */
    public static List<SpeedDialInfo> selectList() {
        List<SpeedDialInfo> res = new ArrayList<SpeedDialInfo>();

        Cursor c = null;
        try {
            c = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1000),
                    null,
                    null,
                    null,
                    Column.SORT.getName()
            );
            if (!c.moveToFirst()) return res;
            do {
                res.add(getSpeedDialInfo(c));
            } while (c.moveToNext());
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            SQLiteProvider.closeCursor(c);
        }

        return res;
    }

    /**
     * Deletes any existing add-button row before inserting a fresh one, so repeated calls leave a
     * single row; failures are ignored silently.
     */
    public static void insertAddButtonData() {
        // 追加ボタンのデータを準備
        try {
            App.getInstance().getContentResolver().delete(
                    getUri(),
                    Column.URL.getName() + " = ?",
                    new String[]{ADDBUTTON_URL}
            );

            SpeedDialInfo info = new SpeedDialInfo();
            info.setUrl(ADDBUTTON_URL);
            info.setSort(Integer.MAX_VALUE);

            insert(info);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the new row's ID parsed from the URI that the content resolver hands back.
     */
    public static long insert(SpeedDialInfo mHabitInfo) {
        Uri uri = App.getInstance().getContentResolver().insert(
                getUri(),
                createContentValues(mHabitInfo)
        );
        return ContentUris.parseId(uri);
    }

    /**
     * Rewrites every mapped column of the row whose ID matches the entry's ID.
     */
    public static void update(SpeedDialInfo mHabitInfo) {
        App.getInstance().getContentResolver().update(
                getUri(),
                createContentValues(mHabitInfo),
                Column.ID.getName() + " = ?",
                new String[] {String.valueOf(mHabitInfo.getId())}
        );
    }

    /**
     * Sets lastDate to now on every row with this URL; single quotes are doubled so the URL stays
     * inside the SQL string literal.
     */
    public static void updateDate(String url) {
        long now = System.currentTimeMillis();

        SQLiteProvider.execSQL(
                String.format("UPDATE %s SET %s = %s WHERE %s = '%s'",
                        table,
                        Column.LAST_DATE.getName(), String.valueOf(now),
                        Column.URL.getName(), url == null ? null : url.replace("'", "''")
                )
        );
    }

    /**
     * Same as updateDate but stamps thumbnailDate, which existsThumbnailUrl later reads.
     */
    public static void updateThumbnailDate(String url) {
        long now = System.currentTimeMillis();

        SQLiteProvider.execSQL(
                String.format("UPDATE %s SET %s = %s WHERE %s = '%s'",
                        table,
                        Column.THUMBNAIL_DATE.getName(), String.valueOf(now),
                        Column.URL.getName(), url == null ? null : url.replace("'", "''")
                )
        );
    }

    /**
     * Moves one entry from sort position before to after and shifts the entries in between to keep
     * the order gap-free.
     */
    public static void updateSort(long speedDialID, int before, int after) {
        // Moving up, for example from 5 to 2, pushes rows with sort 2, 3 and 4 down to 3, 4 and 5,
        // freeing position 2.
        if (before > after) {
            SQLiteProvider.execSQL(
                    String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
                            table,
                            Column.SORT.getName(), before,
                            Column.SORT.getName(), after
                    )
            );
        } else if (before < after) {
            // Moving down, for example from 2 to 5, pulls rows with sort 3, 4 and 5 up to 2, 3 and
            // 4, freeing position 5.
            SQLiteProvider.execSQL(
                    String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
                            table,
                            Column.SORT.getName(), before,
                            Column.SORT.getName(), after
                    )
            );
        }
        // The moved row is written last because the shift above also matches its old position and
        // would otherwise overwrite it; when before equals after nothing changes.
        if (before != after) {
            ContentValues values = new ContentValues();
            values.put(Column.SORT.getName(), after);
            App.getContext().getContentResolver().update(
                    getUri(),
                    values,
                    Column.ID.getName() + " = ?",
                    new String[] {String.valueOf(speedDialID)}
            );
        }
    }

    /**
     * Removes the single row with this ID; an unknown ID deletes nothing.
     */
    public static void delete(long speedDialID) {
        App.getInstance().getContentResolver().delete(
                getUri(),
                Column.ID.getName() + " = ?",
                new String[] {String.valueOf(speedDialID)}
        );
    }
}
