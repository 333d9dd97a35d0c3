/*
 * Maps the SQLite theme table to and from ThemeInfo objects. The Column enum lists each column
 * with its SQL type and index flag, getColumns hands that list to the base table class, and update
 * adds and fills new columns when an older database is opened. Row reads and writes go through the
 * content resolver at Contract.THEME's URI: createContentValues turns a ThemeInfo into a row, and
 * getThemeInfo(Cursor) turns the cursor's current row back into one. Sort order is a sequence of
 * integers; getNewOrder gives one past the current maximum, and updateSort shifts the rows between
 * an old and a new position, partly through raw SQL via SQLiteProvider instead of the resolver.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Theme.Table;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Contract;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.AbstractSQLiteTable;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteColumn;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class TableTheme extends AbstractSQLiteTable {

    /* table name */
    private static final String table = "theme";

    /**
     * Every content resolver call in this class targets this URI; getNewOrder and the shifting
     * step of updateSort go around it with raw SQL through SQLiteProvider.
     */
    public static Uri getUri() {
        return Contract.THEME.contentUri;
    }

    @Override
    public String tableName() {
        return table;
    }

    @Override
    public int version() {
        return 1;
    }

    @Override
    public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version blocks are not exclusive: each one runs when the stored version is below its
        // threshold. A database at 7 runs all three in order, 8 through 14 run the last two, and
        // 15 runs only the last.
        if (oldVersion < 8) {
            // Each column is added before the UPDATE that fills it. In SQLite, ALTER TABLE ADD
            // without a default leaves existing rows at NULL, so the UPDATE is what gives old
            // themes a value.
            db.execSQL("ALTER TABLE theme ADD gestureColor INTEGER");
            db.execSQL("UPDATE theme SET gestureColor = 4278229452");
        }
        if (oldVersion < 15) {
            // In this block every new column is filled right after it is added. Most are copied
            // from an older column of the same row, so an existing theme starts with its action
            // bar colors and apply-icon flag in the new areas; the literal numbers are written to
            // all rows alike.
            db.execSQL("ALTER TABLE theme ADD actionbarApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET actionbarApplyIcon = applyAppIcon");

            db.execSQL("ALTER TABLE theme ADD tabtoolbarIcon INTEGER");
            db.execSQL("UPDATE theme SET tabtoolbarIcon = actionbarIcon");
            db.execSQL("ALTER TABLE theme ADD tabtoolbarApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET tabtoolbarApplyIcon = applyAppIcon");

            db.execSQL("ALTER TABLE theme ADD tablistBackground INTEGER");
            db.execSQL("UPDATE theme SET tablistBackground = actionbarBackground");
            db.execSQL("ALTER TABLE theme ADD tablistForeground INTEGER");
            db.execSQL("UPDATE theme SET tablistForeground = actionbarText");
            db.execSQL("ALTER TABLE theme ADD tablistIcon INTEGER");
            db.execSQL("UPDATE theme SET tablistIcon = actionbarIcon");
            db.execSQL("ALTER TABLE theme ADD tablistHighlight INTEGER");
            // actionbarHightlight is the column's own spelling and must match ACTIONBAR_HIGHTLIGHT
            // in the enum exactly, or the statement fails on an unknown column.
            db.execSQL("UPDATE theme SET tablistHighlight = actionbarHightlight");
            db.execSQL("ALTER TABLE theme ADD tablistUnselect INTEGER");
            db.execSQL("UPDATE theme SET tablistUnselect = 4289769648");
            db.execSQL("ALTER TABLE theme ADD tablistApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET tablistApplyIcon = applyAppIcon");

            db.execSQL("ALTER TABLE theme ADD addressbarBackground INTEGER");
            db.execSQL("UPDATE theme SET addressbarBackground = actionbarBackground");
            db.execSQL("ALTER TABLE theme ADD addressbarHighlight INTEGER");
            db.execSQL("UPDATE theme SET addressbarHighlight = actionbarHightlight");
            db.execSQL("ALTER TABLE theme ADD addressbarIcon INTEGER");
            db.execSQL("UPDATE theme SET addressbarIcon = actionbarIcon");
            db.execSQL("ALTER TABLE theme ADD addressbarApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET addressbarApplyIcon = applyAppIcon");

            db.execSQL("ALTER TABLE theme ADD menuBackground INTEGER");
            db.execSQL("UPDATE theme SET menuBackground = actionbarBackground");
            db.execSQL("ALTER TABLE theme ADD menuForeground INTEGER");
            db.execSQL("UPDATE theme SET menuForeground = actionbarText");
            db.execSQL("ALTER TABLE theme ADD menuIcon INTEGER");
            db.execSQL("UPDATE theme SET menuIcon = actionbarIcon");
            db.execSQL("ALTER TABLE theme ADD menuHighlight INTEGER");
            db.execSQL("UPDATE theme SET menuHighlight = actionbarHightlight");
            db.execSQL("ALTER TABLE theme ADD menuApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET menuApplyIcon = applyAppIcon");

            // The speed dial header and apply-icon columns copy per-row values, while the
            // background and item columns below get the same literal value in every row.
            db.execSQL("ALTER TABLE theme ADD speeddialHeaderBackground INTEGER");
            db.execSQL("UPDATE theme SET speeddialHeaderBackground = actionbarBackground");
            db.execSQL("ALTER TABLE theme ADD speeddialHeaderForeground INTEGER");
            db.execSQL("UPDATE theme SET speeddialHeaderForeground = actionbarText");
            db.execSQL("ALTER TABLE theme ADD speeddialBackground INTEGER");
            db.execSQL("UPDATE theme SET speeddialBackground = 4294967295");
            db.execSQL("ALTER TABLE theme ADD speeddialItemBackground INTEGER");
            db.execSQL("UPDATE theme SET speeddialItemBackground = 865704345");
            db.execSQL("ALTER TABLE theme ADD speeddialItemHighlight INTEGER");
            db.execSQL("UPDATE theme SET speeddialItemHighlight = 995704345");
            db.execSQL("ALTER TABLE theme ADD speeddialItemBorder INTEGER");
            db.execSQL("UPDATE theme SET speeddialItemBorder = 4278190080");
            db.execSQL("ALTER TABLE theme ADD speeddialItemForeground INTEGER");
            db.execSQL("UPDATE theme SET speeddialItemForeground = 4278190080");
            db.execSQL("ALTER TABLE theme ADD speeddialItemIcon INTEGER");
            db.execSQL("UPDATE theme SET speeddialItemIcon = 4278190080");
            db.execSQL("ALTER TABLE theme ADD speeddialApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET speeddialApplyIcon = applyAppIcon");

            db.execSQL("ALTER TABLE theme ADD quickmenuApplyIcon INTEGER");
            db.execSQL("UPDATE theme SET quickmenuApplyIcon = applyAppIcon");

            db.execSQL("ALTER TABLE theme ADD scrollbarBackground INTEGER");
            db.execSQL("UPDATE theme SET scrollbarBackground = actionbarBackground");

            db.execSQL("ALTER TABLE theme ADD menuiconBackground INTEGER");
            db.execSQL("UPDATE theme SET menuiconBackground = actionbarBackground");

            // The panel border and highlight both copy actionbarHightlight, so after this step the
            // two start out equal for every existing theme.
            db.execSQL("ALTER TABLE theme ADD allmenupanelBackground INTEGER");
            db.execSQL("UPDATE theme SET allmenupanelBackground = actionbarBackground");
            db.execSQL("ALTER TABLE theme ADD allmenupanelForeground INTEGER");
            db.execSQL("UPDATE theme SET allmenupanelForeground = actionbarText");
            db.execSQL("ALTER TABLE theme ADD allmenupanelBorder INTEGER");
            db.execSQL("UPDATE theme SET allmenupanelBorder = actionbarHightlight");
            db.execSQL("ALTER TABLE theme ADD allmenupanelIcon INTEGER");
            db.execSQL("UPDATE theme SET allmenupanelIcon = actionbarIcon");
            db.execSQL("ALTER TABLE theme ADD allmenupanelHighlight INTEGER");
            db.execSQL("UPDATE theme SET allmenupanelHighlight = actionbarHightlight");
        }
        if (oldVersion < 16) {
            // This runs after the earlier blocks. For databases below 15, the copies of
            // actionbarText into tablistForeground, menuForeground, speeddialHeaderForeground and
            // allmenupanelForeground are taken before actionbarText is overwritten here with each
            // row's own background value.
            db.execSQL("UPDATE theme SET actionbarText = actionbarBackground");
        }
    }

    /** カラムの列挙型 */
    public enum Column implements ISQLiteColumn {
        /** インデックス情報 */
        ID("_id", "INTEGER", true),
        /** アプリアイコンの適用 */
        APPLY_APPICON("applyAppIcon", "INTEGER", false),
        /** メニューアイコンの適用 */
        APPLY_MENUICON("applyMenuIcon", "INTEGER", false),
        /** スクロールバーの適用 */
        APPLY_SCROLLBAR("applyScrollBar", "INTEGER", false),
        /** テーマ名 */
        NAME("name", "TEXT", false),
        /** ソート順 */
        SORT("sort", "INTEGER", true),
        /** アクションバー背景色 */
        ACTIONBAR_BACKGROUND("actionbarBackground", "INTEGER", false),
        /** アクションバーハイライト色 */
        ACTIONBAR_HIGHTLIGHT("actionbarHightlight", "INTEGER", false),
        /** アクションバー文字色 */
        ACTIONBAR_TEXT("actionbarText", "INTEGER", false),
        /** アクションバーアイコン色 */
        ACTIONBAR_ICON("actionbarIcon", "INTEGER", false), ACTIONBAR_APPLY_ICON("actionbarApplyIcon", "INTEGER", false),
        /** タブツールバー背景色 */
        TABTOOLBAR_BACKGROUND("tabtoolbarBackground", "INTEGER", false),
        /** タブツールバー文字色 */
        TABTOOLBAR_TEXT("tabtoolbarText", "INTEGER", false),
        /** タブツールバーアイコン色 */
        TABTOOLBAR_ICON("tabtoolbarIcon", "INTEGER", false),
        /** タブツールバー選択背景色 */
        TABTOOLBAR_SELECT_BACKGROUND("tabtoolbarSelectBackground", "INTEGER", false),
        /** タブツールバー選択文字色 */
        TABTOOLBAR_SELECT_TEXT("tabtoolbarSelectText", "INTEGER", false), TABTOOLBAR_APPLY_ICON("tabtoolbarApplyIcon", "INTEGER", false),
        /** タブリスト背景色 */
        TABLIST_BACKGROUND("tablistBackground", "INTEGER", false),
        /** タブリスト前景色 */
        TABLIST_FOREGROUND("tablistForeground", "INTEGER", false),
        /** タブリストアイコン色 */
        TABLIST_ICON("tablistIcon", "INTEGER", false),
        /** タブリストハイライト色 */
        TABLIST_HIGHLIGHT("tablistHighlight", "INTEGER", false),
        /** タブリスト非選択色 */
        TABLIST_UNSELECT("tablistUnselect", "INTEGER", false),
        /** タブリストアイコンの色設定 */
        TABLIST_APPLY_ICON("tablistApplyIcon", "INTEGER", false),
        /** アドレスバー背景色 */
        ADDRESSBAR_BACKGROUND("addressbarBackground", "INTEGER", false),
        /** アドレスバーハイライト色 */
        ADDRESSBAR_HIGHLIGHT("addressbarHighlight", "INTEGER", false),
        /** アドレスバーアイコン色 */
        ADDRESSBAR_ICON("addressbarIcon", "INTEGER", false),
        /** アドレスバーアイコンの色設定 */
        ADDRESSBAR_APPLY_ICON("addressbarApplyIcon", "INTEGER", false),
        /** メニュー背景色 */
        MENU_BACKGROUND("menuBackground", "INTEGER", false),
        /** メニュー前景色 */
        MENU_FOREGROUND("menuForeground", "INTEGER", false),
        /** メニューアイコン色 */
        MENU_ICON("menuIcon", "INTEGER", false),
        /** メニューハイライト */
        MENU_HIGHLIGHT("menuHighlight", "INTEGER", false),
        /** メニューのアプリのアイコン色を適用するか */
        MENU_APPLY_ICON("menuApplyIcon", "INTEGER", false),
        /** スピードダイアルヘッダーの背景色 */
        SPEEDDIAL_HEADER_BACKGROUND("speeddialHeaderBackground", "INTEGER", false),
        /** スピードダイアルヘッダーの前景色 */
        SPEEDDIAL_HEADER_FOREGROUND("speeddialHeaderForeground", "INTEGER", false),
        /** スピードダイアルの背景色 */
        SPEEDDIAL_BACKGROUND("speeddialBackground", "INTEGER", false),
        /** スピードダイアルアイテムの背景色 */
        SPEEDDIAL_ITEM_BACKGROUND("speeddialItemBackground", "INTEGER", false),
        /** スピードダイアルアイテムの選択時の色 */
        SPEEDDIAL_ITEM_HIGHLIGHT("speeddialItemHighlight", "INTEGER", false),
        /** スピードダイアルアイテムの境界線色 */
        SPEEDDIAL_ITEM_BORDER("speeddialItemBorder", "INTEGER", false),
        /** スピードダイアルアイテムの前景色 */
        SPEEDDIAL_ITEM_FOREGROUND("speeddialItemForeground", "INTEGER", false),
        /** スピードダイアルアイテムのアイコンの色 */
        SPEEDDIAL_ITEM_ICON("speeddialItemIcon", "INTEGER", false),
        /** スピードダイアルのアプリアイコンの色を適用するか */
        SPEEDDIAL_APPLY_ICON("speeddialApplyIcon", "INTEGER", false),
        /**
         * The progress bar colors are read in getThemeInfo and written in createContentValues like
         * the other INTEGER color columns.
         */
        PROGRESSBAR_BACKGROUND("progressbarBackground", "INTEGER", false),
        PROGRESSBAR_FOREGROUND("progressbarForeground", "INTEGER", false),
        /** クイックメニューの背景色 */
        QUICKMENU_BACKGROUND("quickmenuBackground", "INTEGER", false),
        /** クイックメニューのアイコンの色 */
        QUICKMENU_ICON("quickmenuIcon", "INTEGER", false),
        /** クイックメニューのアイコンにアプリアイコンの色を適用 */
        QUICKMENU_APPLY_ICON("quickmenuApplyIcon", "INTEGER", false),
        /** スクロールバーの色 */
        SCROLLBAR_BACKGROUND("scrollbarBackground", "INTEGER", false),
        /** ジェスチャーの色 */
        GESTURE_COLOR("gestureColor", "INTEGER", false),
        /** メニューアイコンの背景色 */
        MENUICON_BACKGROUND("menuiconBackground", "INTEGER", false),
        /** 全メニューパネルの背景色 */
        ALLMENUPANEL_BACKGROUND("allmenupanelBackground", "INTEGER", false),
        /** 全メニューパネルの前景色 */
        ALLMENUPANEL_FOREGROUND("allmenupanelForeground", "INTEGER", false),
        /** 全メニューパネルの境界色 */
        ALLMENUPANEL_BORDER("allmenupanelBorder", "INTEGER", false),
        /** 全メニューパネルのアイコンの色 */
        ALLMENUPANEL_ICON("allmenupanelIcon", "INTEGER", false),
        /** 全メニューパネルのハイライト色 */
        ALLMENUPANEL_HIGHLIGHT("allmenupanelHighlight", "INTEGER", false),
        /** テーマの種類 */
        THEME_TYPE("themeType", "INTEGER", false);

        /**
         * The exact SQL column name. It is used for every ContentValues key, cursor lookup and
         * WHERE clause in this class.
         */
        public final String column;
        /**
         * SQL type text returned by getType: TEXT for NAME and INTEGER for every other constant.
         */
        public final String type;
        /**
         * Flag returned by isIndex; only ID and SORT set it to true.
         */
        public final boolean index;

        Column(String column, String type, boolean index) {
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

    /**
     * テーブルのカラムを取得
     *
     * @return カラム配列
     */
    @Override
    protected ISQLiteColumn[] getColumns() {
        // Returns every constant in declaration order, so adding a constant is what adds a column
        // to the set the base class works with. getThemeInfo and createContentValues list the
        // columns by hand and need the same addition.
        return Column.values();
    }

    /**
     * 新しいソート順を取得
     *
     * @return 新しいソート順
     */
    public static int getNewOrder() {
        Cursor cursor = null;
        try {
            // MAX(sort) + 1 is aliased back to the sort column's name so the lookup below finds it
            // under that name; for example, sort values 1, 2 and 4 give 5.
            cursor = SQLiteProvider.rawQuery(String.format("SELECT MAX(%s) + 1 AS %s FROM %s", Column.SORT.getName(), Column.SORT.getName(), table), null);
            if (cursor.moveToFirst()) {
                // Math.max raises any result below 1 to 1. This covers an empty table, where MAX
                // yields NULL instead of a number, as well as a zero or negative maximum.
                return Math.max(cursor.getInt(cursor.getColumnIndex(Column.SORT.getName())), 1);
            } else {
                return 1;
            }
        } catch (Exception e) {
            // Any failure, including a query error, is logged and not rethrown, and the method
            // falls back to 1 as if the table were empty.
            Util.LogError(e);
            return 1;
        } finally {
            // Runs on every path, including the returns inside the try block, so the cursor is
            // closed whichever value is returned.
            SQLiteProvider.closeCursor(cursor);
        }
    }

    /**
     * データ挿入用
     *
     * @param theme テーマ情報
     */
    public static long insert(ThemeInfo theme) {
        // The row comes from createContentValues, which has no _id entry, so the id is assigned
        // when the row is inserted. The sort value is whatever the ThemeInfo already carries.
        Uri res = App.getInstance().getContentResolver().insert(getUri(), createContentValues(theme));
        // parseId reads the new row's id from the last path segment of the URI that the resolver
        // returns for the insert.
        return ContentUris.parseId(res);
    }

    /**
     * データ更新用
     *
     * @param theme テーマ情報
     */
    public static void update(ThemeInfo theme) {
        // Rewrites every column except _id on the row whose _id equals theme.getId(). The id is
        // passed as a bound argument, not spliced into the SQL. If no row matches, nothing
        // changes.
        App.getInstance().getContentResolver().update(getUri(), createContentValues(theme), Column.ID.getName() + " = ?", new String[] { String.valueOf(theme.getId()) });
    }

    /**
     * データ削除用
     *
     * @param id id
     */
    public static void delete(final long id) {
        // Removes at most the one row with this id. The sort values of the remaining rows are not
        // renumbered, so a gap can remain in the sequence.
        App.getInstance().getContentResolver().delete(getUri(), Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * データ選択用
     *
     * @param id id
     * @return テーマ情報
     */
    public static ThemeInfo select(final long id) {
        Cursor cursor = null;
        try {
            // A null projection asks for all columns, which getThemeInfo(Cursor) needs because it
            // looks up each one by name. The cap of 1 passed to getLimitUri fits a match on _id.
            cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1), null, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) }, null);

            if (cursor.moveToFirst()) {
                // The cursor is already on the first row when the mapper reads it, and the finally
                // block closes it only after the returned object is built.
                return getThemeInfo(cursor);
            }
        } catch (Exception e) {
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        // Reached when no row matches or when an exception was logged, so callers must be ready
        // for null.
        return null;
    }

    /**
     * 全データ取得用
     *
     * @return テーマ情報のリスト
     */
    public static List<ThemeInfo> selectAll() {
        List<ThemeInfo> res = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows come back in ascending sort order, with 1000 given to getLimitUri as the row
            // cap and no selection, so every theme is eligible.
            cursor = App.getInstance().getContentResolver().query(getLimitUri(getUri(), 1000), null, null, null, Column.SORT.getName());
            // If moveToFirst returns false on an empty table, the list stays empty instead of
            // becoming null.
            if (cursor.moveToFirst()) {
                do {
                    res.add(getThemeInfo(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception partway through keeps the rows already added, so the result can be a
            // partial list; the error is logged, not rethrown.
            Util.LogError(e);
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        return res;
    }

    /**
     * カーソルの現在行からテーマ情報を作成
     *
     * @param cursor カーソル
     * @return テーマ情報
     */
    public static ThemeInfo getThemeInfo(Cursor cursor) {
        // Reads only the cursor's current row and never moves the cursor, so the caller must
        // position it first. Every column is found by name, so the column order of the query does
        // not matter, but each column must be present.
        ThemeInfo info = new ThemeInfo();
        // Flag columns are read with getBoolean and color and number columns with getInt, both
        // unqualified helpers available to this class; createContentValues writes the flags back
        // through Util.convertBooleanToInt.
        info.setApplyAppIcon(getBoolean(cursor, Column.APPLY_APPICON.getName()));
        info.setApplyMenuIcon(getBoolean(cursor, Column.APPLY_MENUICON.getName()));
        info.setApplyScrollbar(getBoolean(cursor, Column.APPLY_SCROLLBAR.getName()));
        info.setId(getInt(cursor, Column.ID.getName()));
        // NAME is the only TEXT column and is read directly with getString instead of through a
        // helper.
        info.setName(cursor.getString(cursor.getColumnIndex(Column.NAME.getName())));
        info.setSort(getInt(cursor, Column.SORT.getName()));
        info.setActionbarBackground(getInt(cursor, Column.ACTIONBAR_BACKGROUND.getName()));
        info.setActionbarHighlight(getInt(cursor, Column.ACTIONBAR_HIGHTLIGHT.getName()));
        info.setActionbarText(getInt(cursor, Column.ACTIONBAR_TEXT.getName()));
        info.setActionbarIcon(getInt(cursor, Column.ACTIONBAR_ICON.getName()));
        info.setApplyAppIconActionToolbar(getBoolean(cursor, Column.ACTIONBAR_APPLY_ICON.getName()));
        info.setTabtoolbarBackground(getInt(cursor, Column.TABTOOLBAR_BACKGROUND.getName()));
        info.setTabtoolbarText(getInt(cursor, Column.TABTOOLBAR_TEXT.getName()));
        info.setTabtoolbarIcon(getInt(cursor, Column.TABTOOLBAR_ICON.getName()));
        info.setTabtoolbarSelectBackground(getInt(cursor, Column.TABTOOLBAR_SELECT_BACKGROUND.getName()));
        info.setTabtoolbarSelectText(getInt(cursor, Column.TABTOOLBAR_SELECT_TEXT.getName()));
        info.setApplyAppIconTabToolbar(getBoolean(cursor, Column.TABTOOLBAR_APPLY_ICON.getName()));
        info.setTabListBackground(getInt(cursor, Column.TABLIST_BACKGROUND.getName()));
        info.setTabListForeground(getInt(cursor, Column.TABLIST_FOREGROUND.getName()));
        info.setTabListIcon(getInt(cursor, Column.TABLIST_ICON.getName()));
        info.setTabListHighlight(getInt(cursor, Column.TABLIST_HIGHLIGHT.getName()));
        info.setTabListunSelect(getInt(cursor, Column.TABLIST_UNSELECT.getName()));
        info.setApplyAppIconTabList(getBoolean(cursor, Column.TABLIST_APPLY_ICON.getName()));
        info.setAddressbarBackground(getInt(cursor, Column.ADDRESSBAR_BACKGROUND.getName()));
        info.setAddressbarHighlight(getInt(cursor, Column.ADDRESSBAR_HIGHLIGHT.getName()));
        info.setAddressbarIcon(getInt(cursor, Column.ADDRESSBAR_ICON.getName()));
        info.setApplyAppIconAddressbar(getBoolean(cursor, Column.ADDRESSBAR_APPLY_ICON.getName()));
        info.setMenuBackground(getInt(cursor, Column.MENU_BACKGROUND.getName()));
        info.setMenuForeground(getInt(cursor, Column.MENU_FOREGROUND.getName()));
        info.setMenuIcon(getInt(cursor, Column.MENU_ICON.getName()));
        info.setMenuHighlight(getInt(cursor, Column.MENU_HIGHLIGHT.getName()));
        info.setApplyAppIconMenu(getBoolean(cursor, Column.MENU_APPLY_ICON.getName()));
        info.setSpeeddialHeaderBackground(getInt(cursor, Column.SPEEDDIAL_HEADER_BACKGROUND.getName()));
        info.setSpeeddialHeaderForeground(getInt(cursor, Column.SPEEDDIAL_HEADER_FOREGROUND.getName()));
        info.setSpeeddialBackground(getInt(cursor, Column.SPEEDDIAL_BACKGROUND.getName()));
        info.setSpeeddialItemBackground(getInt(cursor, Column.SPEEDDIAL_ITEM_BACKGROUND.getName()));
        info.setSpeeddialItemHighlight(getInt(cursor, Column.SPEEDDIAL_ITEM_HIGHLIGHT.getName()));
        info.setSpeeddialItemBorder(getInt(cursor, Column.SPEEDDIAL_ITEM_BORDER.getName()));
        info.setSpeeddialItemForeground(getInt(cursor, Column.SPEEDDIAL_ITEM_FOREGROUND.getName()));
        info.setSpeeddialItemIcon(getInt(cursor, Column.SPEEDDIAL_ITEM_ICON.getName()));
        info.setApplyAppIconSpeeddial(getBoolean(cursor, Column.SPEEDDIAL_APPLY_ICON.getName()));
        info.setProgressbarBackground(getInt(cursor, Column.PROGRESSBAR_BACKGROUND.getName()));
        info.setProgressbarForeground(getInt(cursor, Column.PROGRESSBAR_FOREGROUND.getName()));
        info.setQuickmenuBackground(getInt(cursor, Column.QUICKMENU_BACKGROUND.getName()));
        info.setQuickmenuIcon(getInt(cursor, Column.QUICKMENU_ICON.getName()));
        info.setApplyAppIconQuickmenu(getBoolean(cursor, Column.QUICKMENU_APPLY_ICON.getName()));
        info.setScrollbarBackground(getInt(cursor, Column.SCROLLBAR_BACKGROUND.getName()));
        info.setGestureColor(getInt(cursor, Column.GESTURE_COLOR.getName()));
        info.setMenuiconBackground(getInt(cursor, Column.MENUICON_BACKGROUND.getName()));
        info.setAllMenuiconPanelBackground(getInt(cursor, Column.ALLMENUPANEL_BACKGROUND.getName()));
        info.setAllMenuiconPanelForeground(getInt(cursor, Column.ALLMENUPANEL_FOREGROUND.getName()));
        info.setAllMenuiconPanelBorder(getInt(cursor, Column.ALLMENUPANEL_BORDER.getName()));
        info.setAllMenuiconPanelIcon(getInt(cursor, Column.ALLMENUPANEL_ICON.getName()));
        info.setAllMenuiconPanelHighlight(getInt(cursor, Column.ALLMENUPANEL_HIGHLIGHT.getName()));
        info.setThemeType(getInt(cursor, Column.THEME_TYPE.getName()));
        return info;
    }

    /**
     * テーマ情報の取得
     *
     * @param id id
     * @return テーマ情報
     */
    public static ThemeInfo getThemeInfo(long id) {
        Cursor cursor = null;
        try {
            // Same query as select, but it gets the resolver from App.getContext, and any
            // exception is swallowed without logging, returning null.
            cursor = App.getContext().getContentResolver().query(getLimitUri(getUri(), 1), null, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) }, null);

            if (cursor.moveToFirst()) {
                return getThemeInfo(cursor);
            }
        } catch (Exception e) {
            return null;
        } finally {
            SQLiteProvider.closeCursor(cursor);
        }
        // Also returns null when no row has this id, so a missing theme and a failed query look
        // the same to the caller.
        return null;
    }

    /**
     * ContentValuesの作成
     *
     * @param info テーマ情報
     */
    public static ContentValues createContentValues(ThemeInfo info) {
        // Builds one entry per column except _id, under the same names getThemeInfo reads. The row
        // identity therefore comes from the WHERE clause in update, or from the database on
        // insert.
        ContentValues values = new ContentValues();
        // Flags are stored as integers through Util.convertBooleanToInt to fit the INTEGER columns
        // declared for them.
        values.put(Column.APPLY_APPICON.getName(), Util.convertBooleanToInt(info.isApplyAppIcon()));
        values.put(Column.APPLY_MENUICON.getName(), Util.convertBooleanToInt(info.isApplyMenuIcon()));
        values.put(Column.APPLY_SCROLLBAR.getName(), Util.convertBooleanToInt(info.isApplyScrollbar()));
        values.put(Column.NAME.getName(), info.getName());
        values.put(Column.SORT.getName(), info.getSort());
        values.put(Column.ACTIONBAR_BACKGROUND.getName(), info.getActionbarBackground());
        values.put(Column.ACTIONBAR_HIGHTLIGHT.getName(), info.getActionbarHighlight());
        values.put(Column.ACTIONBAR_TEXT.getName(), info.getActionbarText());
        values.put(Column.ACTIONBAR_ICON.getName(), info.getActionbarIcon());
        values.put(Column.ACTIONBAR_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconActionToolbar()));
        values.put(Column.TABTOOLBAR_BACKGROUND.getName(), info.getTabtoolbarBackground());
        values.put(Column.TABTOOLBAR_TEXT.getName(), info.getTabtoolbarText());
        values.put(Column.TABTOOLBAR_ICON.getName(), info.getTabtoolbarIcon());
        values.put(Column.TABTOOLBAR_SELECT_BACKGROUND.getName(), info.getTabtoolbarSelectBackground());
        values.put(Column.TABTOOLBAR_SELECT_TEXT.getName(), info.getTabtoolbarSelectText());
        values.put(Column.TABTOOLBAR_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconTabToolbar()));
        values.put(Column.TABLIST_BACKGROUND.getName(), info.getTabListBackground());
        values.put(Column.TABLIST_FOREGROUND.getName(), info.getTabListForeground());
        values.put(Column.TABLIST_ICON.getName(), info.getTabListIcon());
        values.put(Column.TABLIST_HIGHLIGHT.getName(), info.getTabListHighlight());
        values.put(Column.TABLIST_UNSELECT.getName(), info.getTabListunSelect());
        values.put(Column.TABLIST_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconTabList()));
        values.put(Column.ADDRESSBAR_BACKGROUND.getName(), info.getAddressbarBackground());
        values.put(Column.ADDRESSBAR_HIGHLIGHT.getName(), info.getAddressbarHighlight());
        values.put(Column.ADDRESSBAR_ICON.getName(), info.getAddressbarIcon());
        values.put(Column.ADDRESSBAR_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconAddressbar()));
        values.put(Column.MENU_BACKGROUND.getName(), info.getMenuBackground());
        values.put(Column.MENU_FOREGROUND.getName(), info.getMenuForeground());
        values.put(Column.MENU_ICON.getName(), info.getMenuIcon());
        values.put(Column.MENU_HIGHLIGHT.getName(), info.getMenuHighlight());
        values.put(Column.MENU_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconMenu()));
        values.put(Column.SPEEDDIAL_HEADER_BACKGROUND.getName(), info.getSpeeddialHeaderBackground());
        values.put(Column.SPEEDDIAL_HEADER_FOREGROUND.getName(), info.getSpeeddialHeaderForeground());
        values.put(Column.SPEEDDIAL_BACKGROUND.getName(), info.getSpeeddialBackground());
        values.put(Column.SPEEDDIAL_ITEM_BACKGROUND.getName(), info.getSpeeddialItemBackground());
        values.put(Column.SPEEDDIAL_ITEM_HIGHLIGHT.getName(), info.getSpeeddialItemHighlight());
        values.put(Column.SPEEDDIAL_ITEM_BORDER.getName(), info.getSpeeddialItemBorder());
        values.put(Column.SPEEDDIAL_ITEM_FOREGROUND.getName(), info.getSpeeddialItemForeground());
        values.put(Column.SPEEDDIAL_ITEM_ICON.getName(), info.getSpeeddialItemIcon());
        values.put(Column.SPEEDDIAL_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconSpeeddial()));
        values.put(Column.PROGRESSBAR_BACKGROUND.getName(), info.getProgressbarBackground());
        values.put(Column.PROGRESSBAR_FOREGROUND.getName(), info.getProgressbarForeground());
        values.put(Column.QUICKMENU_BACKGROUND.getName(), info.getQuickmenuBackground());
        values.put(Column.QUICKMENU_ICON.getName(), info.getQuickmenuIcon());
        values.put(Column.QUICKMENU_APPLY_ICON.getName(), Util.convertBooleanToInt(info.isApplyAppIconQuickmenu()));
        values.put(Column.SCROLLBAR_BACKGROUND.getName(), info.getScrollbarBackground());
        values.put(Column.GESTURE_COLOR.getName(), info.getGestureColor());
        values.put(Column.MENUICON_BACKGROUND.getName(), info.getMenuiconBackground());
        values.put(Column.ALLMENUPANEL_BACKGROUND.getName(), info.getAllMenuiconPanelBackground());
        values.put(Column.ALLMENUPANEL_FOREGROUND.getName(), info.getAllMenuiconPanelForeground());
        values.put(Column.ALLMENUPANEL_BORDER.getName(), info.getAllMenuiconPanelBorder());
        values.put(Column.ALLMENUPANEL_ICON.getName(), info.getAllMenuiconPanelIcon());
        values.put(Column.ALLMENUPANEL_HIGHLIGHT.getName(), info.getAllMenuiconPanelHighlight());
        values.put(Column.THEME_TYPE.getName(), info.getThemeType());
        return values;
    }

    /**
     * 全データ削除用
     */
    public static void deleteAll() {
        // A null selection with null arguments matches every row, so all themes are removed
        // through the provider in one call.
        App.getInstance().getContentResolver().delete(getUri(), null, null);
    }

    /**
     * ソート順変更
     *
     * @param id             id
     * @param beforePosition 移動前の位置
     * @param afterPosition  移動後の位置
     */
    public static void updateSort(final long id, final int beforePosition, final int afterPosition) {
        // 他のアイテムの更新
        if (beforePosition > afterPosition) {
            // Moving a row up, for example from 5 to 2, adds 1 to the rows whose sort is at least
            // 2 and below 5 (2, 3 and 4 become 3, 4 and 5), which opens slot 2. The strict bound
            // excludes the moved row itself at 5.
            SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT + 1 WHERE %s < %d AND %s >= %d", table, Column.SORT.getName(), beforePosition, Column.SORT.getName(), afterPosition));
        } else if (beforePosition < afterPosition) {
            // Moving a row down, for example from 2 to 5, subtracts 1 from the rows whose sort is
            // above 2 and at most 5 (3, 4 and 5 become 2, 3 and 4), which frees slot 5. Again the
            // moved row at 2 is excluded.
            SQLiteProvider.execSQL(String.format("UPDATE %s SET SORT = SORT - 1 WHERE %s > %d AND %s <= %d", table, Column.SORT.getName(), beforePosition, Column.SORT.getName(), afterPosition));
        }

        // 自身の更新
        if (beforePosition != afterPosition) {
            // The other rows are shifted before this write. In the opposite order, the moved row
            // would already hold afterPosition, fall inside the shifted range and end up one off.
            // Equal positions skip both steps, so nothing is written.
            ContentValues values = new ContentValues();
            values.put(Column.SORT.getName(), afterPosition);
            // Unlike the shift above, this write goes through the content resolver and is keyed by
            // _id, so it touches only the moved row.
            App.getContext().getContentResolver().update(getUri(), values, Column.ID.getName() + " = ?", new String[] { String.valueOf(id) });
        }
    }

}
