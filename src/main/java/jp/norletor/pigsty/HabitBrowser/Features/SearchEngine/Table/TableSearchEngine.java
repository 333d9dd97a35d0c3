/*
 * Stores search engine entries in the searchengine table. Static helpers insert, read, update,
 * delete and reorder rows through the app's content resolver at Contract.SEARCHENGINE, while
 * getNewOrder and updateSort run SQL directly through SQLiteProvider. Rows map to SearchEngineInfo
 * through createContentValues and getInfo. The Column enum lists the table's columns, and the
 * instance overrides give the table name, columns, version and the upgrade step that adds
 * customIcon.
 */
package jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * 検索エンジンを管理するためのテーブルのユーティリティクラス
 */
public class TableSearchEngine extends AbstractSQLiteTable {

    /**
     * Used directly in the raw SQL of getNewOrder and updateSort.
     */
    private static final String table = "searchengine";

    private static final int version = 8;

    /**
     * The id is left out, so insert lets the database assign it and update keeps the row's id; the
     * custom icon flag is stored as an integer.
     */
    public static ContentValues createContentValues(SearchEngineInfo SearchEngineInfo) {
        ContentValues values = new ContentValues();
        values.put(Column.NAME.getName(), SearchEngineInfo.getName());
        values.put(Column.URL.getName(), SearchEngineInfo.getUrl());
        values.put(Column.ICONDATE.getName(), SearchEngineInfo.getIconGetDate());
        values.put(Column.CUSTOM_ICON.getName(), Util.convertBooleanToInt(SearchEngineInfo.isCustomIcon()));
        values.put(Column.SORT.getName(), SearchEngineInfo.getSort());
        return values;
    }

    /**
     * Deletes by id through a bound parameter; an id with no row deletes nothing.
     */
    public static void delete(long id) {
        App.getInstance().getContentResolver().delete(getUri(), Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * A null selection matches every row.
     */
    public static void deleteAll() {
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }


    /**
     * Queries at most one row; any exception, including one from a null cursor, is logged and
     * reported as false.
     */
    public static boolean existsData() {
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 1), null, null, null, null);
            return 0 < cursor.getCount();
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return false;
    }
    /**
     * Reads the cursor's current row by column name; the caller positions the cursor and closes
     * it.
     */
    public static SearchEngineInfo getInfo(Cursor cursor) {
        SearchEngineInfo SearchEngineInfo = new SearchEngineInfo();
        SearchEngineInfo.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
        SearchEngineInfo.setName(cursor.getString(cursor.getColumnIndex(Column.NAME.getName())));
        SearchEngineInfo.setUrl(cursor.getString(cursor.getColumnIndex(Column.URL.getName())));
        SearchEngineInfo.setIconGetDate(cursor.getLong(cursor.getColumnIndex(Column.ICONDATE.getName())));
        SearchEngineInfo.setCustomIcon(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.CUSTOM_ICON.getName()))));
        SearchEngineInfo.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())));
        return SearchEngineInfo;
    }

    /**
     * 新しい順序の数値を取得します
     */
    public static int getNewOrder() {
        int result = 1;
        Cursor cursor = null;
        try {
            // The alias reuses the sort column's name so getColumnIndex below finds it. Example:
            // sorts 1, 2 and 3 give 4.
            cursor = SQLiteProvider.rawQuery(String.format("SELECT MAX(%s) + 1 AS %s FROM %s", Column.SORT.getName(), Column.SORT.getName(), table), null);
            if (cursor.moveToFirst()) {
                // On an empty table MAX is NULL, so the sum is NULL too; Math.max keeps the result
                // at 1 or more, and a failed query also leaves 1.
                result = Math.max(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())), 1);
            }
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return result;
    }

    public static Uri getUri() {
        return Contract.SEARCHENGINE.contentUri;
    }

    public static long insert(SearchEngineInfo SearchEngineInfo) {
        Uri uri = App.getInstance().getContentResolver().insert(getUri(), createContentValues(SearchEngineInfo));
        // parseId reads the new row's id from the last path segment of the returned URI.
        return ContentUris.parseId(uri);
    }

    public static SearchEngineInfo select(long id) {
        Cursor c = null;
        try {
            // Returns null when no row has this id or the query fails.
            c = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1), null, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) }, null);
            if (c.moveToFirst()) {
                return getInfo(c);
            }
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        return null;
    }

    public static List<SearchEngineInfo> selectAll() {
        List<SearchEngineInfo> res = new ArrayList<SearchEngineInfo>();
        Cursor c = null;
        try {
            // Returns at most 1000 rows in ascending sort order; on failure, the rows read so far
            // are returned, possibly none.
            c = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1000), null, null, null, Column.SORT.getName() + " ASC");
            if (c.moveToFirst()) {
                do {
                    res.add(getInfo(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(c);
        }
        return res;
    }

    public static void update(SearchEngineInfo SearchEngineInfo) {
        // Rewrites every column except the id, for the row with the info's id.
        App.getInstance().getContentResolver().update(getUri(), createContentValues(SearchEngineInfo), Column.ID.getName() + " = ?", new String[] { String.valueOf(SearchEngineInfo.getId()) });
    }

    public static void updateIconGetDate(long id, long date) {
        ContentValues values = new ContentValues();
        values.put(Column.ICONDATE.getName(), date);
        // Changes only the icon date and leaves the other columns as they are.
        App.getInstance().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * 検索エンジンのソートしている順序を変更します
     * @param id             入れ替え対象となるID
     * @param beforePosition 移動前の順序
     * @param afterPosition  移動後の順序
     */
    public static void updateSort(long id, int beforePosition, int afterPosition) {
        // SQL直接
        if (beforePosition > afterPosition) {
            // 後から先に変更した場合。
            SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d",
                    table,
                    Column.SORT.getName(), beforePosition,
                    Column.SORT.getName(), afterPosition
            ));
        } else if (beforePosition < afterPosition) {
            // 先から後に変更した場合
            SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d",
                    table,
                    Column.SORT.getName(), beforePosition,
                    Column.SORT.getName(), afterPosition
            ));
        }
        // 更新実行
        if (beforePosition != afterPosition) {
            // Example with sorts 1 to 5: moving the row at 4 to 2 first shifts rows 2 and 3 to 3
            // and 4, then sets the moved row to 2. Moving 2 to 4 shifts rows 3 and 4 down to 2 and
            // 3. The strict bound on beforePosition keeps the moved row out of the shift, so it is
            // set only here.
            ContentValues values = new ContentValues();
            values.put(Column.SORT.getName(), afterPosition);
            App.getContext().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
        }
    }

    /**
     * テーブルのカラム定義を表します
     */
    public enum Column implements ISQLiteColumn {
        // _id        検索エンジンのIDです
        ID        ("_id",         "INTEGER", true),
        // name       検索エンジンにある、代表的な名前を表します
        NAME      ("name",        "TEXT", false),
        // url        検索エンジンのURLを表します
        URL       ("url",         "TEXT", true),
        // icondate  アイコンの更新日時を表します
        ICONDATE  ("iconDate",    "INTEGER", false),
        // customIcon カスタムアイコンかどうかを表します
        CUSTOM_ICON ("customIcon", "INTEGER", false),
        // sort       ソート順序を表します。
        SORT      ("sort",        "INTEGER", true);

        /** カラム名 */
        public final String column;
        /** カラムの型 */
        public final String type;
        /** index */
        public final boolean index;

        /**
         * Each constant carries its column name, SQL type and index flag, which the getters below
         * return and getColumns passes on as the table's column list.
         */
        private Column(String column,
                       String type,
                       boolean index) {
            this.column   = column;
            this.type     = type;
            this.index    = index;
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
    public String tableName() {
        return table;
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        // Returns every Column constant in declaration order.
        return Column.values();
    }

    @Override
    public int version() {
        return version;
    }

    /**
     * Databases below version 9 gain the customIcon column; ALTER TABLE ADD leaves existing rows
     * NULL, so the following UPDATE sets them all to 0.
     */
    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // バージョン9未満なら「customIcon」カラムを追加
        if (oldVersion < 9) {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append(table);
            sb.append(" ADD ").append("customIcon");
            sb.append(" INTEGER");
            db.execSQL(sb.toString());
            sb = new StringBuilder();
            sb.append("UPDATE ").append(table);
            sb.append(" SET ").append("customIcon").append(" = 0");
            db.execSQL(sb.toString());
        }
    }
}
