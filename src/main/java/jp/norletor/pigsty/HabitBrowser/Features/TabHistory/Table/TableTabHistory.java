/*
 * Stores snapshots of a tab (ids, history position, user agent, serialized page history and lock
 * flags) as rows reached through a ContentResolver at the TABHISTORY content URI. insert turns a
 * TabInfo into a row with createContentValues, which stamps the current time in insertDate. select
 * and clean both order rows by that timestamp: select reads back only the newest row through
 * getTabInfo, and clean deletes everything past the newest N. delete and deleteAll remove rows by
 * tab id or all at once. update carries older database files forward by clearing rows and adding
 * columns.
 */
package jp.norletor.pigsty.HabitBrowser.Features.TabHistory.Table;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Model.TabInfo;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableTabHistory extends AbstractSQLiteTable {
    private final static String table = "tabHistory";

    /**
     * Each constant pairs a column name with its SQL type and an index flag, which the shared
     * table code reads through getName, getType and isIndex after getColumns hands it every value.
     */
    public enum Column implements ISQLiteColumn {
        ID("_id", "INTEGER", true),
        TAB_ID("tabId", "INTEGER", true),
        PARENT_TAB_ID("parentTabId", "INTEGER", true),
        HISTORY_INDEX("historyIndex", "INTEGER", false),
        USER_AGENT("userAgent", "TEXT", false),
        SCALE("scale", "REAL", false),
        TEXT_WRAP_SCALE("textWrapScale", "REAL", false),
        OVER_VIEW("overView", "INTEGER", false),
        INSERT_DATE("insertDate", "INTEGER", true),
        HISTORY_DATA("historyData", "BLOB", false),
        LOCK("lock", "INTEGER", false),
        SHIFT_LOCK("shiftLock", "INTEGER", false),
        PROTECTION("protection", "INTEGER", false),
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
            return this.column;
        }

        @Override
        public String getType() {
            return this.type;
        }

        @Override
        public boolean isIndex() {
            return this.index;
        }
    }

    @Override
    public int version() {
        return 1;
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        return TableTabHistory.Column.values();
    }

    public static void insert(final TabInfo tabInfo) {
        ContentResolver resolver = App.getContext().getContentResolver();
        ContentValues values = createContentValues(tabInfo);
        resolver.insert(getUri(), values);
    }

    public static void clean() {
        try {
            // Falls back to keeping 30 rows when the preference has never been set.
            int historySaveCount = App.getPreferenceInt("conf_tab_history_max_save_count", 30);

            //最大保存数 以上のデータを削除
            ContentResolver resolver = App.getContext().getContentResolver();
            // The subquery sorts timestamps newest first, LIMIT -1 removes the row cap in SQLite,
            // and OFFSET skips the first N. With 35 rows and N = 30, the 5 oldest timestamps are
            // matched and their rows deleted. With 30 or fewer rows nothing is matched.
            String where = String.format("%s IN (SELECT %s FROM %s ORDER BY %s DESC LIMIT -1 OFFSET %d)",
                    TableTabHistory.Column.INSERT_DATE.column
                    , TableTabHistory.Column.INSERT_DATE.column
                    , table
                    , TableTabHistory.Column.INSERT_DATE.column
                    , historySaveCount
            );
            // Any failure here, including a bad preference value, falls into the empty catch, so
            // callers never see an error and the table is left as it was.
            resolver.delete(getUri(), where, null);
        } catch (Exception ignored) {
        }
    }

    public static TabInfo select() {
        TabInfo tabInfo = null;

        ContentResolver resolver = App.getInstance().getContentResolver();
        Cursor cursor = null;
        try {
            // The limit URI together with the descending insertDate order makes the query return
            // at most the single newest row.
            Uri uri = getLimitUri(getUri(), 1);
            cursor = resolver.query(uri, null, null, null, TableTabHistory.Column.INSERT_DATE.column + " DESC");
            // An empty table returns null here, and the finally block still closes the cursor. A
            // null cursor throws, and that exception is logged, so null is returned in that case
            // too.
            if (!cursor.moveToFirst()) {
                return null;
            }

            tabInfo = getTabInfo(cursor);
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return tabInfo;
    }

    /**
     * Removes every row whose tabId matches, which may be none or several, since nothing in insert
     * keeps tabId unique.
     */
    public static void delete(long closeTabId) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri uri = getUri();
        String where = TableTabHistory.Column.TAB_ID.column + " = ?";
        String[] whereArgs = { String.valueOf(closeTabId) };

        //タブ情報を削除
        resolver.delete(uri, where, whereArgs);
    }

    public static void deleteAll() {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri uri = getUri();

        //タブ情報を削除
        resolver.delete(uri, null, null);
    }

    /**
     * The page history list is wrapped in a Bundle under the key "historyDataList" and stored as
     * bytes; getTabInfo reads it back under the same key, so the two must stay equal. Booleans are
     * stored as integers.
     */
    public static ContentValues createContentValues(final TabInfo tabInfo){
        ContentValues values = new ContentValues();
        values.put(TableTabHistory.Column.TAB_ID.column, tabInfo.getTabId());
        values.put(TableTabHistory.Column.PARENT_TAB_ID.column, tabInfo.getParentTabId());
        values.put(TableTabHistory.Column.HISTORY_INDEX.column, tabInfo.getHistoryIndex());
        values.put(TableTabHistory.Column.USER_AGENT.column, tabInfo.getUserAgent());

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("historyDataList", tabInfo.getHistoryDataList());
        byte[] data = IOUtil.bundleToByteArray(bundle);
        values.put(TableTabHistory.Column.HISTORY_DATA.column, data);

        // The timestamp is taken at the moment the values are built, so it is the ordering key
        // that select and clean rely on.
        values.put(TableTabHistory.Column.INSERT_DATE.column, System.currentTimeMillis());

        values.put(TableTabHistory.Column.LOCK.column, Util.convertBooleanToInt(tabInfo.isTabLock()));
        values.put(TableTabHistory.Column.SHIFT_LOCK.column, Util.convertBooleanToInt(tabInfo.isTabShiftLock()));
        values.put(TableTabHistory.Column.PROTECTION.column, Util.convertBooleanToInt(tabInfo.isTabProtection()));

        return values;
    }

    /**
     * Reads only the row the cursor is already positioned on, so the caller must move the cursor
     * first, as select does with moveToFirst.
     */
    public static TabInfo getTabInfo(final Cursor cursor){
        TabInfo tabInfo = new TabInfo();
        tabInfo.setId(cursor.getLong(cursor.getColumnIndex(TableTabHistory.Column.ID.column)));
        tabInfo.setTabId(cursor.getLong(cursor.getColumnIndex(TableTabHistory.Column.TAB_ID.column)));
        tabInfo.setParentTabId(cursor.getLong(cursor.getColumnIndex(TableTabHistory.Column.PARENT_TAB_ID.column)));
        tabInfo.setHistoryIndex(cursor.getInt(cursor.getColumnIndex(TableTabHistory.Column.HISTORY_INDEX.column)));
        tabInfo.setUserAgent(cursor.getString(cursor.getColumnIndex(TableTabHistory.Column.USER_AGENT.column)));

        // If the blob cannot be turned back into a Bundle or list, the error is swallowed and the
        // TabInfo keeps whatever history list it starts with.
        try {
            byte[] data = cursor.getBlob(cursor.getColumnIndex(TableTabHistory.Column.HISTORY_DATA.column));
            Bundle bundle = IOUtil.byteArrayToBundle(data);
            ArrayList<WebViewData> parcelableArrayList = bundle.getParcelableArrayList("historyDataList");
            tabInfo.setHistoryDataList(parcelableArrayList);
        }catch (Exception ignored){
        }

        //ロックステータス
        tabInfo.setTabLock(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(TableTabHistory.Column.LOCK.column))));
        //シフトロック ステータス
        tabInfo.setTabShiftLock(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(TableTabHistory.Column.SHIFT_LOCK.column))));
        //保護ステータス
        tabInfo.setTabProtection(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(TableTabHistory.Column.PROTECTION.column))));

        return tabInfo;
    }

    public static Uri getUri(){
        return Contract.TABHISTORY.contentUri;
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks run one after another rather than as alternatives. From version 3 all three
        // blocks run: clear, add historyData, clear again, then add the lock columns. From version
        // 10 only the three columns are added, and from 11 upward nothing runs. Rows that exist
        // before the columns are added hold NULL in them, which getInt reads as 0 and therefore
        // false.
        if(oldVersion < 4){
            //アップデート時データベースデリート
            db.execSQL("DELETE FROM " + table);

            //テーブル変更
            db.execSQL("ALTER TABLE " + table + " ADD " + TableTabHistory.Column.HISTORY_DATA.column + " BLOB");
        }
        if(oldVersion < 5){
            //アップデート時データベースデリート
            db.execSQL("DELETE FROM " + table);
        }
        if(oldVersion < 11) {
            //テーブル変更
            db.execSQL("ALTER TABLE " + table + " ADD " + TableTabHistory.Column.LOCK.column + " INTEGER");
            db.execSQL("ALTER TABLE " + table + " ADD " + TableTabHistory.Column.SHIFT_LOCK.column + " INTEGER");
            db.execSQL("ALTER TABLE " + table + " ADD " + TableTabHistory.Column.PROTECTION.column + " INTEGER");
        }
    }
}
