/*
 * Registers each SQLite table as an enum constant and derives from it everything a content
 * provider needs per table: the content URI, two URI-match codes and the item/dir MIME types. The
 * helper's onCreate and onUpgrade walk values() in declaration order, so this order is also the
 * order in which tables are created. The shared constants fix the provider authority, the database
 * file name and the schema version that upgrades compare table versions against.
 */
package jp.norletor.pigsty.HabitBrowser.Util.SQLite;

import android.net.Uri;

import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Table.TableArchive;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Table.TableHabitCommand;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Table.TableTab;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Table.TableWebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.TabHistory.Table.TableTabHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScriptUrl;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.Table.ISQLiteTable;

public enum Contract {
    BOOKMARK(new TableBookmark()),
    HISTORY(new TableHistory()),
    INTENT(new TableIntent()),
    SEARCHHISTORY(new TableSearchHistory()),
    SPEEDDIAL(new TableSpeedDial()),
    TAB(new TableTab()),
    TABHISTORY(new TableTabHistory()),
    THEME(new TableTheme()),
    ACTIONTOOLBAR(new TableActionToolbar()),
    URLPATTERN(new TableUrlPattern()),
    USERAGENT(new TableUserAgent()),
    USERAGENTPATTERN(new TableUserAgentPattern()),
    HABITCOMMAND(new TableHabitCommand()),
    USERSCRIPT(new TableUserScript()),
    USERSCRIPTURL(new TableUserScriptUrl()),
    DOWNLOAD(new TableDownload()),
    ARCHIVE(new TableArchive()),
    WEBVIEWDATA(new TableWebViewData()),
    ADBLOCK(new TableAdBlock()),
    SEARCHENGINE(new TableSearchEngine()),
    GESTURE(new TableGesture()),
    SETTINGPATTERN(new TableSettingPattern()),
    GESTURESIMPLE(new TableGestureSimple());

    /**
     * Can be read inside the enum constructor only because it is a compile-time constant; a
     * non-constant static field there would not compile.
     */
    public static final String AUTHORITY = "jp.norletor.pigsty.HabitBrowser.provider";
    public static final String SQLITE_FILENAME = "habitbrowser.sqlite";
    /**
     * Tables whose version() is greater than the stored version are created during onUpgrade, so a
     * new table needs its version raised above the previous value of this number.
     */
    public static final int DB_VERSION = 23;

    public final ISQLiteTable table;
    public final Uri contentUri;
    /**
     * Each constant owns a block of ten codes, so codes never collide; for example TAB has ordinal
     * 5, giving allCode 50 and byIdCode 51. Reordering or inserting constants shifts the ordinal
     * and therefore every later code.
     */
    public final int allCode = this.ordinal() * 10;
    public final int byIdCode = this.ordinal() * 10 + 1;
    public final String mimeTypeForOne;
    public final String mimeTypeForMany;

    private Contract(final ISQLiteTable table) {
        this.table = table;
        this.contentUri = Uri.parse("content://" + AUTHORITY + "/" + table.tableName());
        // Item type for a single row; the dir type below is for many rows, following Android's
        // cursor MIME convention.
        this.mimeTypeForOne = "vnd.android.cursor.item/vnd.photo_widget." + table.tableName();
        this.mimeTypeForMany = "vnd.android.cursor.dir/vnd.photo_widget." + table.tableName();
    }
}
