/*
 * Stores user scripts in the userScript table and keeps the userScriptUrl table in step with them.
 * insert and update write the script row, then parse its source through UserScriptManager and
 * rewrite that script's URL patterns, keyed by script id; delete and deleteAll remove rows from
 * both tables. The sort column gives display order: insert appends at MAX(sort)+1, and updateSort
 * moves one row while shifting the rows between. Read methods log a failed query and return an
 * empty list, false or null.
 */
package jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptUrlInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * データベース情報管理クラス
 */
public class TableUserScript extends AbstractSQLiteTable {

    // *************************************************************************************************************************
    // Member
    // *************************************************************************************************************************
    /** SQLファイル：対象ファイルを取得 */
    private static final String sqlSelectTarget = readSql(TableUserScript.class, "selectTarget.sql");

    // *************************************************************************************************************************
    // Override Member
    // *************************************************************************************************************************
    private static final String table = "userScript";

    // *************************************************************************************************************************
    // Enum
    // *************************************************************************************************************************
    public enum Column implements ISQLiteColumn {
        /**
         * Each entry gives the column name, its SQL type and whether it is indexed; getColumns
         * returns all entries to AbstractSQLiteTable through the ISQLiteColumn methods below.
         */
        ID ("_id",          "INTEGER", true),  // index
        SCRIPT_NAME ("scriptName",  "TEXT",  false),
        DESCRIPTION ("description", "TEXT", false),
        SRC         ("src",         "TEXT",  false),
        /**
         * Holds the enabled flag as an integer; existsEnableScript treats the value 1 as enabled.
         */
        ENABLE      ("enable",      "INTEGER", true),  // index
        /**
         * Display order; the read queries sort by it and updateSort shifts it.
         */
        SORT        ("sort",        "INTEGER", true),  // index
        ;

        public final String column;
        public final String type;
        public final boolean index;

        Column(String col, String type, boolean index) {
            column = col;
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
    };

    // *************************************************************************************************************************
    // Static Method
    // *************************************************************************************************************************
    /**
     * スクリプト情報からデータベースに保存する値を生成します。
     *
     * @param info スクリプト情報
     * @return ContentValues
     */
    public static ContentValues createContentValues(UserScriptInfo info) {
        // The id is never put, so it is left to the table on insert and untouched on update; sort
        // and enabled are written from info as given, so callers of update must fill them in.
        ContentValues val = new ContentValues();

        val.put(Column.SRC.getName(), info.getSrc());
        val.put(Column.SCRIPT_NAME.getName(), info.getName());
        val.put(Column.DESCRIPTION.getName(), info.getDescription());
        // Util.convertBooleanToInt stores the flag as an integer, and getUserScriptInfo reverses
        // it with convertIntToBoolean.
        val.put(Column.ENABLE.getName(), Util.convertBooleanToInt(info.isEnbale()));
        val.put(Column.SORT.getName(), info.getSort());

        return val;
    }

    /**
     * IDをもとにデータベースから削除します。
     *
     * @param id スクリプトID
     */
    public static void delete(long id) {
        // Removes the script row by _id, then its URL patterns, which carry the same value in
        // scriptId.
        App.getInstance().getContentResolver().delete(getUri(),
                    Column.ID.column + " = ?",
                    new String[] { String.valueOf(id) }
        );
        //ユーザスクリプトのURLも削除
        TableUserScriptUrl.delete(id);
    }

    /**
     * すべて削除します。
     */
    public static void deleteAll() {
        // Empties both tables, so no pattern row is left pointing at a removed script.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
        //ユーザスクリプトのURLも削除
        TableUserScriptUrl.deleteAll();
    }

    /**
     * 有効なスクリプトがあるかを確認します。
     *
     * @return true:有効なスクリプトあり false:有効なスクリプトが1つも存在しない
     */
    public static boolean existsEnableScript() {
        Cursor cursor = null;
        try {
            // Only rows with enable = '1' are considered, and a limit of 1 is passed through
            // getLimitUri, since one row is enough to answer.
            cursor = App.getContext().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.ENABLE.column + " = ?",
                    new String[]{ "1" },
                    Column.SORT.getName()
            );

            return (cursor.getCount() > 0);

        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        // Reached only when the query threw; the error has been logged and no enabled script is
        // reported.
        return false;
    }

    /**
     * 新しい順番を取得します。
     *
     * @return 新しい順番
     */
    public static int getNewOrder() {
        int order = 1;
        Cursor cursor = null;
        try {
            // MAX(sort) + 1 yields the next free position; with sorts 1, 2 and 3 the row reads 4.
            cursor = SQLiteProvider.rawQuery(
                    String.format("SELECT MAX(%s) + 1 AS %s FROM %s", Column.SORT.column, Column.SORT.column, table),
                    null
            );

            //カーソル移動
            if (!cursor.moveToFirst()) {
                return order;
            }

            // Math.max keeps the result at 1 or more, so if the column reads as 0 or less the new
            // script still gets sort 1.
            order = Math.max(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())), 1);

        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        // On any error the initial value 1 is returned.
        return order;
    }

    /**
     * Uriを取得します。
     *
     * @return Uri
     */
    public static Uri getUri() {
        return Contract.USERSCRIPT.contentUri;
    }

    /**
     * Cursorから情報を構築します。
     *
     * @param cursor Cursor
     * @return UserScriptInfo
     */
    public static UserScriptInfo getUserScriptInfo(Cursor cursor) {
        // Reads the row the cursor is currently on and does not move it, so callers step the
        // cursor themselves; each column is looked up by name.
        UserScriptInfo info = new UserScriptInfo();

        info.setId(cursor.getLong(cursor.getColumnIndex(Column.ID.getName())));
        info.setSrc(cursor.getString(cursor.getColumnIndex(Column.SRC.getName())));
        info.setName(cursor.getString(cursor.getColumnIndex(Column.SCRIPT_NAME.getName())));
        info.setDescription(cursor.getString(cursor.getColumnIndex(Column.DESCRIPTION.getName())));
        info.setEnbale(Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(Column.ENABLE.getName()))));
        info.setSort(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())));

        return info;
    }

    /**
     * 情報をもとにデータベースに挿入します。
     *
     * @param info ユーザスクリプト情報
     * @return スクリプトID
     */
    public static long insert(UserScriptInfo info) {
        //新しい順番を取得
        info.setSort(getNewOrder());

        //データべースに挿入
        Uri uri = App.getInstance().getContentResolver()
                .insert(getUri(), createContentValues(info));

        //結果からIDを取得
        long id = ContentUris.parseId(uri);

        //解析してマッチングパターンテーブルに追加
        UserScriptManager.ScriptInfo scriptInfo = UserScriptManager.parse(info.getSrc());
        // The source is parsed again to extract its URL patterns, and each one is tagged with the
        // id just returned by the insert, which is why the script row is written first.
        for (UserScriptUrlInfo urlInfo : scriptInfo.urlList) {
            urlInfo.setScriptId(id);
        }

        //マッチングパターンテーブルに挿入
        TableUserScriptUrl.insert(scriptInfo.urlList);

        // The id comes from ContentUris.parseId on the returned URI, so it is the same id the URL
        // rows were stored under.
        return id;
    }

    /**
     * IDから1件取得します。
     *
     * @param id スクリプトID
     * @return UserScriptInfo 存在しない場合はnull
     */
    public static UserScriptInfo select(long id) {
        Cursor cursor = null;

        try {
            // A limit of 1 is passed because _id picks at most one row.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1),
                    null,
                    Column.ID.column + " = ?",
                    new String[] { String.valueOf(id) },
                    Column.SORT.getName()
            );

            //カーソル移動
            if (!cursor.moveToFirst()) {
                // No row with this id gives null, which UserScriptEditActivity treats as a new
                // script.
                return null;
            }

            return getUserScriptInfo(cursor);

        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return null;
    }

    /**
     * 全件取得します。
     *
     * @return UserScriptInfoのList
     */
    public static List<UserScriptInfo> selectAll() {
        List<UserScriptInfo> res = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Asks for up to 1000 rows through getLimitUri, ordered by sort, so the list comes
            // back in display order.
            cursor = App.getInstance().getContentResolver().query(
                    getLimitUri(getUri(), 1000),
                    null,
                    null,
                    null,
                    Column.SORT.getName()
            );

            //カーソル移動
            if (!cursor.moveToFirst()) {
                // An empty table gives an empty list, never null.
                return res;
            }

            //カーソルからリストに変換
            do {
                res.add(getUserScriptInfo(cursor));
            } while (cursor.moveToNext());

        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return res;
    }

    /**
     * 対象URLを送るとURL一致するスクリプトを取得します。
     *
     * @param urlString URL文字列
     * @return スクリプトリスト 見つからない場合は空のリスト
     */
    public static List<UserScriptInfo> selectTarget(String urlString) {
        List<UserScriptInfo> infoList = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Runs the query read from selectTarget.sql with the URL as its single bound argument;
            // which scripts match is decided by that SQL.
            cursor = SQLiteProvider.rawQuery(
                    sqlSelectTarget,
                    new String[] { urlString }
            );

            //カーソル移動
            if (!cursor.moveToFirst()) {
                return infoList;
            }

            //カーソルからリストを生成
            do {
                // Only src is filled in; id, name, description, enabled flag and sort keep the
                // values of a new UserScriptInfo.
                UserScriptInfo info = new UserScriptInfo();
                info.setSrc(cursor.getString(cursor.getColumnIndex(Column.SRC.getName())));
                infoList.add(info);
            } while (cursor.moveToNext());

        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }

        return infoList;
    }

    /**
     * 対象URLを送るとURL一致するスクリプトを取得します。
     * Cursorのsrcカラムのみ使用可能です。
     * 使用後は必ずCursorを閉じてください。
     *
     * @param urlString URL文字列
     * @return スクリプトCursor 見つからないときはnull
     */
    public static Cursor selectTargetCursor(String urlString) {
        try {
            // Same query as selectTarget, but the cursor itself is handed to the caller, who must
            // close it.
            Cursor cursor = SQLiteProvider.rawQuery(
                    sqlSelectTarget,
                    new String[] { urlString }
            );

            //カーソル移動
            if (cursor.moveToFirst()) {
                // Returned positioned on the first row, so a reader should take that row before
                // calling moveToNext.
                return cursor;
            }

            //移動できなかった場合は閉じる
            SQLiteProvider.closeCursor(cursor);

        } catch (Exception e) {
            Util.LogError(e);
        }

        // Null both when no script matches and when the query failed.
        return null;
    }

    /**
     * 情報をもとにデータベースを更新します。
     *
     * @param info ユーザスクリプト情報
     */
    public static void update(UserScriptInfo info) {
        // Writes every column from info, including sort and enable, matching the row by
        // info.getId().
        App.getInstance().getContentResolver().update(
                getUri(),
                createContentValues(info),
                Column.ID.column + " = ?",
                new String[] { String.valueOf(info.getId()) }
        );

        //URLを削除
        TableUserScriptUrl.delete(info.getId());

        //URLを登録
        UserScriptManager.ScriptInfo scriptInfo = UserScriptManager.parse(info.getSrc());
        // Patterns are replaced rather than compared: the old rows were deleted above and the
        // freshly parsed list is inserted, so patterns removed from the source disappear from the
        // table.
        for (UserScriptUrlInfo urlInfo : scriptInfo.urlList) {
            urlInfo.setScriptId(info.getId());
        }
        TableUserScriptUrl.insert(scriptInfo.urlList);
    }

    /**
     * 有効無効を更新します。
     *
     * @param id スクリプトID
     * @param isEnable 有効無効
     */
    public static void updateEnable(long id, boolean isEnable) {
        // Writes only the enable column, leaving source, name and sort as they are.
        ContentValues val = new ContentValues();
        val.put(Column.ENABLE.getName(), Util.convertBooleanToInt(isEnable));
        App.getInstance().getContentResolver().update(
                getUri(),
                val,
                Column.ID.column + " = ?",
                new String[] { String.valueOf(id) }
        );
    }

    /**
     * Both positions are sort values, not list indexes. Moving from 5 to 2 raises rows with sort
     * 2, 3 and 4 to 3, 4 and 5; moving from 2 to 5 lowers rows 3, 4 and 5 to 2, 3 and 4. The
     * strict bound on beforePosition leaves the moved row itself out of the shift.
     */
    public static void updateSort(long id, int beforePosition, int afterPosition) {
        //移動先より前か後かを判定
        if (beforePosition > afterPosition) {
            //前の時はここより下の部分の順番を+1
            SQLiteProvider.execSQL(
                    String.format(
                            "UPDATE %1$s SET SORT = SORT + 1 WHERE %2$s < %3$d AND %4$s >= %5$d",
                            table,
                            Column.SORT.column,
                            beforePosition,
                            Column.SORT.column,
                            afterPosition
                    )
            );

        } else if (beforePosition < afterPosition) {
            //後の時はここより下の部分の順番を-1
            SQLiteProvider.execSQL(
                    String.format(
                            "UPDATE %1$s SET SORT = SORT - 1 WHERE %2$s > %3$d AND %4$s <= %5$d",
                            table,
                            Column.SORT.column,
                            beforePosition,
                            Column.SORT.column,
                            afterPosition
                    )
            );
        }

        //変更の時に移動先の順番に変更
        if (beforePosition != afterPosition) {
            //移動先Id
            ContentValues val = new ContentValues();
            // Set after the shift because the target value lies inside the shifted range; written
            // first, the moved row would be shifted too. Equal positions change nothing.
            val.put(Column.SORT.getName(), afterPosition);
            App.getContext().getContentResolver().update(
                    getUri(),
                    val,
                    Column.ID.column + " = ?",
                    new String[] { String.valueOf(id) }
            );
        }
    }

    // *************************************************************************************************************************
    // Override Method
    // *************************************************************************************************************************
    @Override
    protected ISQLiteColumn[] getColumns() {
        // Lets AbstractSQLiteTable read every column definition of this table.
        return Column.values();
    }

    @Override
    public String tableName() {
        return table;
    }
    /**
     * Empty, so no schema change is made between versions; version() stays at 1.
     */
    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    @Override
    public int version() {
        return 1;
    }
}
