/*
 * Stores each tab's per-WebView history records in the SQLite table "webViewData", one row per tab
 * id and WebView id. The WebViewData itself is kept as a blob: writes turn it into a Bundle and
 * then bytes, and reads reverse those steps. All access goes through the ContentResolver at the
 * Contract.WEBVIEWDATA URI. The two targeted deletes run on a thread of their own, so their
 * callers do not wait.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Tab.Table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableWebViewData extends AbstractSQLiteTable {

    private static final String table = "webViewData";

    /**
     * TAB_ID and WEBVIEW_ID are kept as plain columns beside the blob, so rows can be selected and
     * deleted by them without unpacking the data.
     */
    public enum Column implements ISQLiteColumn {

        ID("_id", "INTEGER", true),
        TAB_ID("tabId", "INTEGER", true),
        WEBVIEW_ID("webViewId", "INTEGER", true),
        HISTORY_DATA("historyData", "BLOB", false),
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

    @Override
    protected ISQLiteColumn[] getColumns() {
        return Column.values();
    }

    @Override
    public int version() {
        return 6;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String tableName() {
        return table;
    }

    /**
     * The Bundle key "historyData" must match the key read back in getWebViewData, or stored rows
     * no longer unpack.
     */
    public static ContentValues createContentValues(WebViewData webViewData) {
        ContentValues values = new ContentValues();
        values.put(Column.TAB_ID.column, webViewData.getTabId());
        values.put(Column.WEBVIEW_ID.column, webViewData.getWebViewId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("historyData", webViewData);
        values.put(Column.HISTORY_DATA.column, IOUtil.bundleToByteArray(bundle));
        return values;
    }

    /**
     * Expects the cursor to be positioned on a row already. Any failure, such as a missing column
     * or a blob that does not unpack, is swallowed and gives null.
     */
    public static WebViewData getWebViewData(Cursor cursor){
        WebViewData res = null;
        try {
            Bundle bundle = IOUtil.byteArrayToBundle(cursor.getBlob(cursor.getColumnIndex(Column.HISTORY_DATA.column)));
            res = bundle.getParcelable("historyData");
        } catch (Exception ex) {}
        return res;
    }

    /**
     * Runs on the caller's thread; a null selection matches every row in the table.
     */
    public static void deleteAll(){
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /**
     * Removes the tab's rows whose webViewId is greater than the given one. For example, tabId 7
     * with webViewId 3 removes ids 4 and 5 but keeps 3. Returns before the delete finishes, so a
     * read made right after may still see those rows.
     */
    public static void deleteNextWebView(final long tabId, final long webViewId) {
        new Thread(new Runnable() {
            public void run() {
                App.getInstance().getContentResolver().delete(getUri(),
                        Column.TAB_ID.column + " = ? AND " + Column.WEBVIEW_ID.column + " > ?",
                        new String[]{String.valueOf(tabId), String.valueOf(webViewId)});
            }
        }).start();
    }

    /**
     * Removes every row of one tab on a new thread; like deleteNextWebView, it returns without
     * waiting for the delete.
     */
    public static void deleteTab(final long tabId) {
        new Thread(new Runnable() {
            public void run() {
                App.getInstance().getContentResolver().delete(getUri(),
                        Column.TAB_ID.column + " = ?",
                        new String[]{String.valueOf(tabId)});
            }
        }).start();
    }

    public static Uri getUri(){
        return Contract.WEBVIEWDATA.contentUri;
    }

    /**
     * Runs on the caller's thread; any failure during the insert is dropped and nothing is
     * reported back to the caller.
     */
    public static void insert(WebViewData webViewData) {
        try {
            App.getContext().getContentResolver().insert(getUri(), createContentValues(webViewData));
        } catch (Exception ex) {}
    }

    /**
     * Returns the stored record for one tab and WebView, or null when no row matches or any step
     * fails.
     */
    public static WebViewData select(long tabId, long webViewId) {
        WebViewData res = null;
        Cursor cursor = null;
        try {
            // Limited to one row. If the query returns a null cursor, moveToFirst throws; the
            // exception is logged and null is returned.
            cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1), null,
                    Column.TAB_ID.column + " = ? AND " + Column.WEBVIEW_ID.column + " = ?",
                    new String[]{String.valueOf(tabId), String.valueOf(webViewId)},
                    Column.WEBVIEW_ID.column + " DESC");
            if (!cursor.moveToFirst()) {
                return null;
            }
            res = getWebViewData(cursor);
        } catch (Exception ex) {
            Util.LogError(ex);
        } finally {
            // Also runs after the early return above, so the cursor is closed on every path.
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

}
