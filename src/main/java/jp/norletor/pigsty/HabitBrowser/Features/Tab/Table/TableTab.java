/*
 * Describes the SQLite table "tab": its name, its columns with their SQL types and index flags,
 * its schema version and its content URI. getColumns hands the enum's values to the base class in
 * their declared order.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Tab.Table;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;

public class TableTab extends AbstractSQLiteTable {

    private static final String table = "tab";

    /**
     * Each constant carries a column name, its SQLite type, and whether isIndex reports it as
     * indexed; ID, TAB_ID and PARENT_TAB_ID are the three flagged true.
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
        ;

        public final String column;
        public final String type;
        public final boolean index;

        private Column(String column, String type, boolean index) {
            this.column = column;
            this.type = type;
            this.index = index;
        }

        public String getName() {
            return column;
        }

        public String getType() {
            return type;
        }

        public boolean isIndex() {
            return index;
        }
    }

    /**
     * Content URI taken from Contract.TAB, used to address this table through a ContentResolver
     * the way TableWebViewData addresses its own table.
     */
    public static Uri getUri(){
        return Contract.TAB.contentUri;
    }

    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    @Override
    public int version() {
        return 1;
    }

    /**
     * Empty body, so a change of version runs no migration step for this table.
     */
    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String tableName() {
        return table;
    }

}
