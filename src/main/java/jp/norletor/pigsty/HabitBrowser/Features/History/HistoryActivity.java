/*
 * Shows the browser's history table as a list and lets the user open or delete entries, filtered
 * either by one of several date bands or by a keyword matched against title and URL. A
 * CursorLoader built in onCreateLoader from listKind (and keyword) feeds HistoryAdapter, which
 * binds each row, loads favicons and keeps the set of ticked row IDs. Changing the filter restarts
 * loader 0, and each finished load swaps the cursor in and clears that set. Opening a row puts a
 * forward intent into the activity result and finishes. WebViewTimerManager timers are kept
 * running for that return and paused on any other pause.
 */
package jp.norletor.pigsty.HabitBrowser.Features.History;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.History.Model.HistoryInfo;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Date.DateTool;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Search.SearchWhere;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Serves a single loader, id 0, which every filter change restarts; listKind and keyword are only
 * read when the loader is created, so callers set them before calling restartLoader.
 */
public class HistoryActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = HistoryActivity.class.getSimpleName();

    /**
     * Filter kinds. The values double as indexes into conf_historylist_list_kind_array: the refine
     * dialog stores the chosen index straight into listKind, and setTitleCount reads the title
     * from that array by listKind, so the order here and in the array must match.
     */
    private static final int LIST_KIND_ALL          = 0;
    private static final int LIST_KIND_TODAY        = 1;
    private static final int LIST_KIND_YESTERDAY    = 2;
    private static final int LIST_KIND_WEEK         = 3;
    private static final int LIST_KIND_THISMONTH    = 4;
    private static final int LIST_KIND_LASTMONTH    = 5;
    private static final int LIST_KIND_HALFYEAR     = 6;
    private static final int LIST_KIND_KEYWORD      = 7;

    /**
     * Right margin in pixels given to each row's checkbox while the fast-scroll bar is shown;
     * computed once, when the class loads, from 30 dp.
     */
    private static final int checkBoxMargin = UIUtil.convertDpPx(30);

    /**
     * FaviconおよびImageViewの表示有無
     */
    private boolean isShowFavicon = App.getPreferenceBoolean("conf_animation_ui_show_favicon", true);

    // 一時停止中か
    boolean isPause = false;

    /**
     * Fallback row icon tinted with the selected theme's icon colour and built once per activity
     * instance. It is used when favicons are off, when no favicon is found in memory or on file,
     * and when an async favicon load returns null.
     */
    private Bitmap newTabBitmap = ImageUtil.getIconSizeImage(R.drawable.ic_bookmarklist_newpage
                                    , ThemeManager.getSelectThemeInfo().getThemeIcon());

    /**
     * Child views of one row, stored as the row's tag on first bind so that later binds of a
     * recycled view skip the findViewById lookups.
     */
    class ItemViewHolder {
        public View         newTabPanel         = null;
        public ImageView    newTabImageView     = null;
        public View         titlePanel          = null;
        public TextView     titleTextView       = null;
        public TextView     urlTextView         = null;
        public TextView     dateTextView        = null;
        public CheckBox     deleteCheckBox      = null;
    }

    /**
     * Current filter, one of the LIST_KIND values; read by onCreateLoader, createWhereSql,
     * createWhereParams and setTitleCount.
     */
    private int             listKind            = LIST_KIND_ALL;
    /**
     * Last search text confirmed with Enter or the IME search action. It keeps its value when back
     * leaves keyword mode.
     */
    private String          keyword             = "";
    private HistoryAdapter  adapter             = null;
    /**
     * Last applied fast-scroll preference; bindView reads it for the checkbox margin, and
     * setScrollBar compares against it to decide whether rows need rebinding.
     */
    private boolean         showScrollbar       = false;
    /**
     * Set just before finish when returning to the main screen, so the onPause that follows leaves
     * the WebView timers running.
     */
    private boolean         isBackMainActivity  = false;

    /**
     * 起動。
     * @param savedInstanceState
     */
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // The layout must be set before any findViewByIdExt call below, including those made in
        // setUIEvent and setScrollBar.
        setContentView(R.layout.activity_history_layout);

        // アクションバー設定
        android.app.ActionBar actionBar = getActionBar();
        // Shows the up button; its home id is handled in onMenuItemSelected and also in
        // onOptionsItemSelected, both of which call backMainActivity.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // WebViewのタイマー機能を強制起動
        WebViewTimerManager.isInternalForward = true;
        // Marks the timers as held for an internal screen and restarts them. onResume repeats
        // this, and onPause undoes it only when not returning to the main screen.
        WebViewTimerManager.onResumeTimers(this);

        // 広告パネル
        ViewGroup adview = (ViewGroup)findViewByIdExt(R.id.AdPanel);

        // リストデータを読み込み
        getLoaderManager().initLoader(0, null, this);

        // UIイベント作成
        setUIEvent();

        // スクロールバー制御
        setScrollBar();
    }

    /**
     * キーが押された場合の処理。<br />
     * @param keyCode   キーコード。
     * @param isLongPress   trueの場合、長押し。
     */
    @Override
    protected boolean doKeyPress(int keyCode, boolean isLongPress) {
        // Back in keyword mode is consumed here, with isEvent left true, so it leaves keyword mode
        // instead of closing the screen; a second back then reaches the superclass.
        boolean isEvent = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && ! isLongPress) {
            if (listKind == LIST_KIND_KEYWORD) {
                // キーワード検索でBACKされた場合、キーワード入力欄を非表示
                // （中身は消さない）
                // ・ローダー再実行
                listKind = LIST_KIND_ALL;
                // Only listKind is reset. The text box keeps its contents and keyword keeps its
                // value, so the restarted loader shows the unfiltered list.
                final ViewGroup panel = (ViewGroup)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordHelpPanel);
                EditText editText = (EditText)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordText);
                // Hiding the IME is delayed by 300 ms, and the runnable looks the text box up
                // again when it runs.
                App.getHandler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        EditText editText = (EditText)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordText);
                        UIUtil.hideIME(editText);
                    }
                }, 300);
                panel.setVisibility(View.GONE);
                // Uses the same loader id 0 as initLoader, so the old loader is replaced and
                // onLoadFinished swaps the new cursor into the existing adapter.
                getLoaderManager().restartLoader(0, null, this);
            } else {
                // スーパークラスのイベント処理を実行
                isEvent = super.doKeyPress(keyCode, isLongPress);
            }

        } else {
            // スーパークラスのイベント処理を実行
            isEvent = super.doKeyPress(keyCode, isLongPress);
        }

        return isEvent;
    }

    /**
     * ActivityにNoTitleプロパティを利用しない。
     */
    @Override
    protected boolean isNoTitle() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フォントサイズ設定
        App.setFontSize(HistoryActivity.this);

        // フルスクリーン
        setOtherFullscreen();
    }

    /**
     * メイン画面へ戻る。
     */
    public void backMainActivity() {
        // Must be set before finish so the onPause triggered by finishing sees it and keeps the
        // WebView timers running.
        isBackMainActivity = true;
        finish();
    }

    /**
     * Builds the query for the current listKind; every case sorts by LAST_DATE, newest first. The
     * date filters use consecutive half-open bands [lower, upper): today and later, yesterday to
     * today, lastWeek to yesterday, thisMonth to lastWeek, lastMonth to thisMonth, and halfYear to
     * lastMonth. Neighbouring filters therefore share a bound and never overlap. Bounds go in as
     * selection arguments holding millisecond values as strings.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String whereSql = null;
        String [] whereValue = null;

        // Each bound is the getTime() value of the Date the DateTool call returns. For example, a
        // row whose LAST_DATE equals today exactly matches TODAY, because the lower bound is
        // inclusive, but not YESTERDAY, because the upper bound is exclusive.
        String today        = String.valueOf(DateTool.getStartTimeOfDay(DateTool.getDate()).getTime());
        String yesterday    = String.valueOf(DateTool.getStartTimeOfDay(DateTool.addDay(-1)).getTime());
        String lastWeek     = String.valueOf(DateTool.getStartTimeOfDay(DateTool.addDay(-7)).getTime());
        String thisMonth    = String.valueOf(DateTool.getStartDayOfMonth(DateTool.getDate()).getTime());
        String lastMonth    = String.valueOf(DateTool.getStartDayOfMonth(DateTool.addMonth(-1)).getTime());
        String halfYear     = String.valueOf(DateTool.getStartDayOfMonth(DateTool.addMonth(-6)).getTime());

        CursorLoader cursorLoader = null;
        switch(listKind) {
            case LIST_KIND_TODAY:
                // Only a lower bound here, so any timestamp at or after today matches.
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column;
                whereValue = new String [] { today };
                cursorLoader = new CursorLoader(this
                                , TableHistory.getUri()
                                , null
                                , whereSql
                                , whereValue
                                , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            case LIST_KIND_YESTERDAY:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                whereValue = new String [] { yesterday, today };
                cursorLoader = new CursorLoader(this
                                                , TableHistory.getUri()
                                                , null
                                                , whereSql
                                                , whereValue
                                                , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            case LIST_KIND_WEEK:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                // The upper bound is yesterday rather than today, so rows shown under YESTERDAY do
                // not appear again here.
                whereValue = new String [] { lastWeek, yesterday };
                cursorLoader = new CursorLoader(this
                        , TableHistory.getUri()
                        , null
                        , whereSql
                        , whereValue
                        , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            case LIST_KIND_THISMONTH:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                // The upper bound lastWeek keeps rows that belong to the WEEK band out of this
                // one.
                whereValue = new String [] { thisMonth, lastWeek };
                cursorLoader = new CursorLoader(this
                        , TableHistory.getUri()
                        , null
                        , whereSql
                        , whereValue
                        , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            case LIST_KIND_LASTMONTH:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                whereValue = new String [] { lastMonth, thisMonth };
                cursorLoader = new CursorLoader(this
                        , TableHistory.getUri()
                        , null
                        , whereSql
                        , whereValue
                        , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            case LIST_KIND_HALFYEAR:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                whereValue = new String [] { halfYear, lastMonth };
                cursorLoader = new CursorLoader(this
                        , TableHistory.getUri()
                        , null
                        , whereSql
                        , whereValue
                        , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            case LIST_KIND_KEYWORD:
                // キーワード設定時の条件を取得
                List<SearchWhere> whereList = SearchWhere.parse(keyword, true);

                // Text counts as blank when nothing is left after each full-width space becomes an
                // ASCII space and the result is trimmed, so text made only of either kind of space
                // is blank. A blank keyword gets no WHERE clause, and keyword mode then lists
                // every row.
                if (keyword.replaceAll(Pattern.quote("　"), " ").trim().length() == 0) {
                    // ・キーワードに何も設定されていない場合
                    whereSql    = null;
                    whereValue  = null;
                } else {
                    // ・キーワードが入力された場合
                    whereSql = Util.concat("(", SearchWhere.createWhereSql(TableHistory.Column.TITLE.column, whereList)
                                    , ") OR ("
                                    , SearchWhere.createWhereSql(TableHistory.Column.URL.column, whereList)
                                    , ")");
                    // The clause just above applies the parsed conditions to the TITLE column and
                    // the URL column and joins the two with OR, so a row matches if either column
                    // satisfies them. createWhereValue is given 2 here and in createWhereParams;
                    // both must stay in step with this clause.
                    whereValue = SearchWhere.createWhereValue(whereList, 2);
                }
                cursorLoader = new CursorLoader(this
                        , TableHistory.getUri()
                        , null
                        , whereSql
                        , whereValue
                        , TableHistory.Column.LAST_DATE.column + " DESC");
                break;

            default:
                // LIST_KIND_ALL and any unlisted value land here, with no filter.
                cursorLoader = new CursorLoader(this
                                                , TableHistory.getUri()
                                                , null
                                                , null
                                                , null
                                                , TableHistory.Column.LAST_DATE.column + " DESC");
                break;
        }

        return cursorLoader;
    }

    /**
     * Menu ids 1 to 4 are the case labels of onOptionsItemSelected and must stay in step with it.
     * The icons are tinted with the selected theme's foreground colour each time the menu is
     * built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = 0;
        // 選択項目を開く
        menuId = 1;
        MenuItem openMenuItem = menu.add(0, menuId, 0, App.getStrings(R.string.historylist_check_open));
        openMenuItem.setIcon(
                new BitmapDrawable(App.getResource()
                        , ImageUtil.getIconSizeImage(R.drawable.ic_multiselect_open
                                , ThemeManager.getSelectThemeInfo().getThemeForeground())));
        // Only the open action may go on the action bar, when room allows; the rest always stay in
        // the overflow menu.
        openMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // 絞り込み
        menuId = 2;
        MenuItem narrowMenuItem = menu.add(0, menuId, 0, App.getStrings(R.string.historylist_toolbar_refinement));
        narrowMenuItem.setIcon(
                new BitmapDrawable(App.getResource()
                        , ImageUtil.getIconSizeImage(R.drawable.ic_toolbar_narrow
                                , ThemeManager.getSelectThemeInfo().getThemeForeground())));
        narrowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // 履歴削除
        menuId = 3;
        MenuItem deleteMenuItem = menu.add(0, menuId, 0, App.getStrings(R.string.historylist_delete_history));
        deleteMenuItem.setIcon(
                new BitmapDrawable(App.getResource()
                        , ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete
                                , ThemeManager.getSelectThemeInfo().getThemeForeground())));
        deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // スクロールバー表示
        menuId = 4;
        MenuItem scroolMenuItem = menu.add(0, menuId, 0, App.getStrings(R.string.conf_general_use_scroll));
        // Checkable item whose initial state is the stored preference; onOptionsItemSelected flips
        // both together.
        scroolMenuItem.setCheckable(true);
        scroolMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        scroolMenuItem.setChecked(App.getPreferenceBoolean("conf_history_show_scrollbar", false));

        return true; // You must return true for the menu to be displayed;
        // if you return false it will not be shown.
    }

    @Override
    protected void onDestroy() {
        // Cancels every pending favicon load once the activity is destroyed, as onPause also does.
        super.onDestroy();

        // 全タスクを停止
        AsyncImageViewLoader.cancelAllTask();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first load creates the adapter and attaches it together with the empty-view panel;
        // later loads only swap the cursor.
        if (adapter == null) {
            // カーソルアダプタ設定
            adapter = new HistoryAdapter(this, data);
            ListView listView = (ListView)findViewByIdExt(R.id.ActivityHistoryLayoutListView);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.ListViewNonePanel));
        } else {
            // リストデータを入れ替え
            adapter.swapCursor(data);
            // Ticked IDs refer to the previous result, so they are dropped whenever a new cursor
            // arrives.
            adapter.getDeleteIdList().clear();
        }

        // Called only after the adapter exists, because it reads the adapter's row count.
        setTitleCount();

        ListView listView = (ListView)findViewByIdExt(R.id.ActivityHistoryLayoutListView);
        // Jumps back to the first row after each load; skipped when the list is empty.
        if (adapter.getCount() > 0) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor; any exception from the swap is ignored.
        if (adapter != null) {
            try {
                adapter.swapCursor(null);
            } catch (Exception e) {
                // なにもしない
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handles the up button by returning to the main screen; other items go to the superclass.
        boolean isEvent = false;
        if (android.R.id.home == item.getItemId()) {
            isEvent = true;
            backMainActivity();
        } else {
            isEvent = super.onMenuItemSelected(featureId, item);
        }
        return isEvent;
    }

    /**
     * Always returns true, so every item, including unknown ids, counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                backMainActivity();
                break;

            // Opens every ticked row at once; does nothing when no row is ticked.
            case 1:
                // 選択項目を開く
                // ・チェックボックスのアイテム全てを配列へ
                if (adapter.getDeleteIdList().size() > 0) {
                    // Copies the set into a long array in HashSet iteration order, which is not
                    // the order in which the boxes were ticked.
                    long [] ids = new long [adapter.getDeleteIdList().size()];
                    int index = 0;
                    for(long id : adapter.getDeleteIdList()) {
                        ids[index++] = id;
                    }

                    // ・アイテムを転送
                    HistoryInfo info = TableHistory.select(ids[0]);
                    // The title passed to ForwardManager comes from whichever ID landed first in
                    // the array. Forward kind 1 with newTab false matches what forward() sends for
                    // a tap on a row's title.
                    String startTitle = info.getTitle();
                    Intent data = ForwardManager.createForwardIntentData(1, startTitle, ids, false);
                    // The result must be set before backMainActivity calls finish, or the calling
                    // activity will not receive it.
                    this.setResult(RESULT_OK, data);
                    backMainActivity();
                }

                break;

            // Refine dialog: the tapped list index becomes listKind, and the current kind is
            // pre-selected.
            case 2:
                // 絞り込み
                new AlertDialog.Builder(getActivity())
                        .setTitle(App.getStrings(R.string.historylist_toolbar_refinement))
                        .setCancelable(true)
                        .setSingleChoiceItems(App.getResourceArrayStringsValue(R.array.conf_historylist_list_kind_array)
                                , listKind
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Ticks are dropped only when the kind really changes;
                                        // choosing the current kind keeps them.
                                        if (listKind != which) {
                                            adapter.getDeleteIdList().clear();
                                        }
                                        listKind = which;
                                        EditText editText = (EditText)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordText);
                                        ViewGroup panel = (ViewGroup)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordHelpPanel);
                                        // Keyword mode only shows and focuses the text box. The
                                        // loader is restarted later, when a search is confirmed,
                                        // so until then the previous list stays on screen.
                                        if (listKind == LIST_KIND_KEYWORD) {
                                            panel.setVisibility(View.VISIBLE);
                                            editText.requestFocus();
                                            // ・delayを設けないとIMEが閉じてしまう
                                            App.getHandler().postDelayed(new Runnable(){
                                                @Override
                                                public void run() {
                                                    EditText editText = (EditText)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordText);
                                                    UIUtil.showIME(editText);
                                                }
                                            }, 300);
                                        } else {
                                            // ・delayを設けないとIMEが閉じてしまう
                                            App.getHandler().postDelayed(new Runnable(){
                                                @Override
                                                public void run() {
                                                    EditText editText = (EditText)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordText);
                                                    UIUtil.hideIME(editText);
                                                }
                                            }, 300);
                                            // Any other kind hides the keyword panel and reloads
                                            // at once.
                                            panel.setVisibility(View.GONE);
                                            getLoaderManager().restartLoader(0, null, HistoryActivity.this);
                                        }
                                    }
                        })
                        .setNegativeButton(App.getStrings(R.string.dialog_cancel)
                                            , new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                        .show()
                        .setCanceledOnTouchOutside(true);
                break;

            // With nothing ticked, OK deletes with the current filter: deleteAll for ALL,
            // otherwise deleteKeyword with the clause and values from createWhereSql and
            // createWhereParams. With ticks, only the ticked IDs are deleted.
            case 3:
                // 履歴削除
                if (adapter.getDeleteIdList().size() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(App.getStrings(R.string.historylist_delete))
                            .setMessage(App.getStrings(R.string.historylist_delete_message))
                            .setPositiveButton(App.getStrings(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // listKind is read when OK is pressed, not when the
                                            // dialog was opened.
                                            if (listKind == LIST_KIND_ALL) {
                                                TableHistory.deleteAll();
                                            } else {
                                                TableHistory.deleteKeyword(createWhereSql(), createWhereParams());
                                            }
                                        }
                                    })
                            .setNegativeButton(App.getStrings(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { ; }
                                    })
                            .setCancelable(true)
                            .show()
                            .setCanceledOnTouchOutside(true);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(App.getStrings(R.string.historylist_delete))
                            .setMessage(App.getStrings(R.string.historylist_delete_select_message))
                            .setPositiveButton(App.getStrings(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletes the adapter's own set, then empties it so
                                            // the same ticks are not applied again.
                                            HashSet<Long> list = adapter.getDeleteIdList();
                                            TableHistory.delete(list);
                                            list.clear();
                                        }
                                    })
                            .setNegativeButton(App.getStrings(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { ; }
                                    })
                            .setCancelable(true)
                            .show()
                            .setCanceledOnTouchOutside(true);
                }
                break;

            // The new state is the negation of the item's current check. The preference is written
            // first so that setScrollBar reads the new value.
            case 4:
                // スクロールバー表示
                App.setPreferenceBoolean("conf_history_show_scrollbar", ! item.isChecked());
                item.setChecked(! item.isChecked());
                setScrollBar();
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While isPause is set, bindView leaves row icons alone and in-flight favicon tasks report
        // themselves as cancelled.
        isPause = true;

        // WebViewのタイマー機能を停止
        // ・ただし、内部フォワードは除く
        if (! isBackMainActivity) {
            // Reached only when the pause does not come from backMainActivity; on that path the
            // timers stay running for the main screen.
            WebViewTimerManager.isInternalForward = false;
            WebViewTimerManager.onPauseTimers(this);
        }

        // 全タスクを停止
        AsyncImageViewLoader.cancelAllTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing isPause lets later binds load icons again. Rows bound while paused keep their
        // old icon until they are bound again.
        isPause = false;

        // WebViewのタイマー機能を強制起動
        WebViewTimerManager.isInternalForward = true;
        WebViewTimerManager.onResumeTimers(this);
    }

    /**
     * テーマの色などを適用する。<br />
     * @param themeInfo     テーマ情報。
     */
    @Override
    protected void applySettings(ThemeInfo themeInfo) {
    }

    /**
     * リストアイテムの長押し処理。
     * @param id   履歴ID。
     */
    private void ActionLongTap(final long id) {
        // 履歴データを取得
        final HistoryInfo target = TableHistory.select(id);

        // メニューのテキストを取得
        String [] items = new String [] {
                App.getStrings(R.string.dialog_list_addhome)     // ホーム画面に追加
                , App.getStrings(R.string.dialog_list_delete)    // 削除
                , App.getStrings(R.string.dialog_list_copy_title)    // タイトルをコピー
                , App.getStrings(R.string.dialog_list_copy_url)      // URLをコピー
        };

        // 長押し押下時処理ダイアログを表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog title falls back to a generic history label when the entry's title is blank.
        builder.setTitle(Is.isBlank(target.getTitle())
                            ? App.getStrings(R.string.speeddial_edit_list_history)
                            : target.getTitle());
        builder.setCancelable(true);
        // Positions 0 to 3 follow the order of the items array above.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                switch(position) {
                    case 0:
                        // ホーム画面に追加
                        Util.createShortCut(target.getTitle(), target.getUrl());
                        ToastManager.show(getActivity(), App.getStrings(R.string.toast_add_home));
                        break;

                    case 1:
                        // 削除
                        new AlertDialog.Builder(getActivity())
                                .setTitle(App.getStrings(R.string.historylist_delete))
                                .setMessage(App.getStrings(R.string.historylist_delete_select_message) + "\r\n" + target.getTitle())
                                .setPositiveButton(App.getStrings(R.string.dialog_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Deletes a one-element set holding only this entry;
                                                // the adapter's ticked set is not changed here.
                                                HashSet<Long> list = new HashSet<Long>();
                                                list.add(target.getId());
                                                TableHistory.delete(list);
                                            }
                                        })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) { ; }
                                        })
                                .setCancelable(true)
                                .show()
                                .setCanceledOnTouchOutside(true);
                        break;

                    case 2:
                        // タイトルをコピー
                        if (Util.setClipboard(target.getTitle())) {
                            // The toast is shown only when setClipboard reports success; the same
                            // holds for the URL copy below.
                            ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_title));
                        }
                        break;

                    case 3:
                        // URLをコピー
                        if (Util.setClipboard(target.getUrl())) {
                            ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_url));
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        // 表示
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * 絞り込み用のWHERE条件を作成。<br />
     * @return  絞り込み用WHERE条件値。
     */
    private String [] createWhereParams() {
        // Returns the selection values for the current listKind, in the order of the placeholders
        // createWhereSql emits. Bounds are recomputed on each call, so they reflect the moment of
        // deletion; the result is null for ALL, for unlisted kinds and for a blank keyword.
        String [] whereParams = null;
        String today        = String.valueOf(DateTool.getStartTimeOfDay(DateTool.getDate()).getTime());
        String yesterday    = String.valueOf(DateTool.getStartTimeOfDay(DateTool.addDay(-1)).getTime());
        String lastWeek     = String.valueOf(DateTool.getStartTimeOfDay(DateTool.addDay(-7)).getTime());
        String thisMonth    = String.valueOf(DateTool.getStartDayOfMonth(DateTool.getDate()).getTime());
        String lastMonth    = String.valueOf(DateTool.getStartDayOfMonth(DateTool.addMonth(-1)).getTime());
        String halfYear     = String.valueOf(DateTool.getStartDayOfMonth(DateTool.addMonth(-6)).getTime());

        // These cases mirror onCreateLoader case for case; a band changed there must be changed
        // the same way here and in createWhereSql.
        switch(listKind) {
            case LIST_KIND_TODAY:
                whereParams = new String [] { today };
                break;

            case LIST_KIND_YESTERDAY:
                whereParams = new String [] { yesterday, today };
                break;

            case LIST_KIND_WEEK:
                whereParams = new String [] { lastWeek, yesterday };
                break;

            case LIST_KIND_THISMONTH:
                whereParams = new String [] { thisMonth, lastWeek };
                break;

            case LIST_KIND_LASTMONTH:
                whereParams = new String [] { lastMonth, thisMonth };
                break;

            case LIST_KIND_HALFYEAR:
                whereParams = new String [] { halfYear, lastMonth };
                break;

            case LIST_KIND_KEYWORD:
                // キーワード設定時の条件を取得
                List<SearchWhere> list = SearchWhere.parse(keyword, true);

                // Same blank test as onCreateLoader, so a blank keyword gives null values to pair
                // with the null clause.
                if (keyword.replaceAll(Pattern.quote("　"), " ").trim().length() == 0) {
                    // ・キーワードに何も設定されていない場合
                    whereParams  = null;
                } else {
                    // ・キーワードが入力された場合
                    whereParams = SearchWhere.createWhereValue(list, 2);
                }
                break;

            default:
                break;
        }

        return whereParams;
    }

    /**
     * 絞り込み用のWHERE句を作成。<br />
     * @return  絞り込み用WHERE句。
     */
    private String createWhereSql() {
        // Returns the clause for the current listKind with ? placeholders. Its placeholder count
        // must equal the length of createWhereParams' array: one for TODAY and two for each other
        // date band.
        String whereSql = null;

        switch(listKind) {
            case LIST_KIND_TODAY:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column;
                break;

            case LIST_KIND_YESTERDAY:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                break;

            case LIST_KIND_WEEK:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                break;

            case LIST_KIND_THISMONTH:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                break;

            case LIST_KIND_LASTMONTH:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                break;

            case LIST_KIND_HALFYEAR:
                whereSql = "? <= " + TableHistory.Column.LAST_DATE.column + " AND " + TableHistory.Column.LAST_DATE.column + " < ?";
                break;

            case LIST_KIND_KEYWORD:
                // キーワード設定時の条件を取得
                List<SearchWhere> list = SearchWhere.parse(keyword, true);

                // Same blank test and same title-OR-URL clause as onCreateLoader.
                if (keyword.replaceAll(Pattern.quote("　"), " ").trim().length() == 0) {
                    // ・キーワードに何も設定されていない場合
                    whereSql  = null;
                } else {
                    // ・キーワードが入力された場合
                    whereSql = Util.concat("("
                                    , SearchWhere.createWhereSql(TableHistory.Column.TITLE.column, list), ") OR ("
                                    , SearchWhere.createWhereSql(TableHistory.Column.URL.column, list), ")");
                }
                break;

            default:
                break;
        }

        return whereSql;
    }

    /**
     * アイテム選択処理。<br />
     * @param id    記録ID。
     * @param title 選択されたアイテムのタイトル。
     * @param newTab    新しいタブで開くか。
     */
    private void forward(long id, String title, boolean newTab) {
        // Wraps a single ID in an array, the same form the multi-open menu action sends.
        long [] ids = new long [] { id };
        Intent data = ForwardManager.createForwardIntentData(
            1, title, ids, newTab);
        // The result is set before backMainActivity finishes the activity, so the main screen
        // receives it.
        this.setResult(RESULT_OK, data);
        backMainActivity();
    }

    /**
     * スクロールバー制御。
     */
    private void setScrollBar() {
        // Remembers the previous value so rows are rebound, and checkbox margins redrawn, only
        // when the setting really changes.
        boolean showScrollbarOld = this.showScrollbar;
        this.showScrollbar = App.getPreferenceBoolean("conf_history_show_scrollbar", false);
        ListView listView = (ListView)findViewByIdExt(R.id.ActivityHistoryLayoutListView);
        // Fast scroll is either both enabled and always visible, or neither.
        listView.setFastScrollAlwaysVisible(this.showScrollbar);
        listView.setFastScrollEnabled(this.showScrollbar);

        // During buildLayout the adapter is still null, so only the ListView is configured.
        if (adapter != null && showScrollbarOld != this.showScrollbar) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setTitleCount() {
        // The title is the filter name followed by the row count, e.g. a result of 12 rows shows
        // the kind's array entry followed by " (12) ".
        String kindTitle
                = App.getResourceArrayStringsValue(R.array.conf_historylist_list_kind_array)[listKind];

        setTitle(kindTitle + " (" + adapter.getCount() + ") ");
    }

    /**
     * UIイベント作成。
     */
    private void setUIEvent() {
        // エディットボックスのEnter
        EditText editText = (EditText)findViewByIdExt(R.id.ActivityHistoryLayoutKeywordText);
        // A hardware Enter key or the IME search action confirms the keyword; the search action
        // delivers a null event.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // ソフトキーボードの検索ボタンではeventがnullとなる
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // String.trim removes only ASCII whitespace; full-width spaces stay in
                        // keyword and are dealt with by the blank test in onCreateLoader.
                        keyword = v.getText().toString().trim();
                        // The restarted loader reads the new keyword when it is created; listKind
                        // is not changed here.
                        getLoaderManager().restartLoader(0, null, HistoryActivity.this);
                        v.clearFocus();
                        UIUtil.hideIME(v);
                    }
                } catch (Exception e) {
                    // なにもしない
                }
                // Returning false leaves the action to default handling as well; any exception
                // above is ignored and false is still returned.
                return false;
            }
        });
    }

    /**
     * リストアダプタークラス。
     */
    class HistoryAdapter extends CursorAdapter {

        /**
         * IDs of ticked rows, shared with the activity. The activity reads it to open or delete
         * rows and clears it after a ticked delete, on a kind change and on each new cursor.
         */
        private HashSet<Long>   deleteIdList = new HashSet<Long>();

        public HashSet<Long> getDeleteIdList() {
            return deleteIdList;
        }

        public HistoryAdapter(Context context, Cursor cursor) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor for content
            // changes.
            super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without attaching to the parent; bindView fills in the views and the
            // holder.
            return (View) App.inflate(context, R.layout.activity_history_layout_item, parent, false);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            // A view without a tag is new; a recycled view already carries its ItemViewHolder.
            if (view.getTag() == null) {
                // 表示情報を毎回取得するのは負荷となるためホルダーを作成
                ItemViewHolder holder = new ItemViewHolder();
                holder.newTabPanel          = view.findViewById(R.id.ActivityHistoryLayoutItemNewTabPanel);
                holder.newTabImageView      = (ImageView)view.findViewById(R.id.ActivityHistoryLayoutItemNewTabImageView);
                holder.titlePanel           = view.findViewById(R.id.ActivityHistoryLayoutItemTitlePanel);
                holder.titleTextView        = (TextView)view.findViewById(R.id.ActivityHistoryLayoutItemTitleTextView);
                holder.urlTextView          = (TextView)view.findViewById(R.id.ActivityHistoryLayoutItemUrlTextView);
                holder.dateTextView         = (TextView)view.findViewById(R.id.ActivityHistoryLayoutItemDateTextView);
                holder.deleteCheckBox       = (CheckBox)view.findViewById(R.id.ActivityHistoryLayoutItemDeleteCheckBox);

                view.setTag(holder);
            }

            // データを取得
            final ItemViewHolder holder = (ItemViewHolder) view.getTag();
            // Column indexes are looked up by name on every bind.
            final long id = cursor.getLong(cursor.getColumnIndex(TableHistory.Column.ID.column));
            final String url = cursor.getString(cursor.getColumnIndex(TableHistory.Column.URL.column));
            final String title = cursor.getString(cursor.getColumnIndex(TableHistory.Column.TITLE.column));
            long date = cursor.getLong(cursor.getColumnIndex(TableHistory.Column.LAST_DATE.column));

            // 新しいタブで開く
            holder.newTabPanel.setOnClickListener(new View.OnClickListener() {
                // Listeners are replaced on each bind, so a recycled view acts on its current
                // row's id and title. A tap here opens the row in a new tab.
                @Override
                public void onClick(View v) {
                    forward(id, title, true);
                }
            });
            // While paused the icon is not touched at all, so a recycled row may still show the
            // icon of the row it held before.
            if (! isPause) {
                if (isShowFavicon) {
                    // ・非同期読込を停止
                    AsyncImageViewLoader.cancelTask(holder.newTabImageView);

                    // Lookup order: the memory cache, then an async load when a file cache exists,
                    // otherwise the fallback icon straight away. The preceding cancelTask stops a
                    // load still pending on this view from an earlier bind.
                    final String faviconKey = FaviconManager.createCacheKey(url);
                    // ・メモリキャッシュを検索
                    Bitmap image = FaviconManager.getCache(faviconKey);
                    // 画像読込
                    if (image == null) {
                        // ・キャッシュが見つからない場合
                        //   ファイルが存在する場合は非同期読込
                        if (FaviconManager.existsFileCache(faviconKey)) {
                            // ・ファイルが存在するならば、非同期読込
                            AsyncImageViewLoader.loadImage(App.getHandler(), holder.newTabImageView, new IImageLoadTask() {
                                // Per-task cancel flag, set by cancel().
                                private boolean cancel = false;

                                @Override
                                public void cancel() {
                                    cancel = true;
                                }

                                @Override
                                public boolean isCancel() {
                                    // The task also counts as cancelled whenever the activity is
                                    // paused.
                                    return cancel ? true : isPause;
                                }

                                @Override
                                public Bitmap loadImage() {
                                    // Reads the favicon for this key; a null result is replaced
                                    // with the new-tab icon, so the task never returns null.
                                    Bitmap res = FaviconManager.get(faviconKey);
                                    if (res == null) {
                                        // ・faviconが取得できなければ、新しいタブ用アイコン
                                        res = newTabBitmap;
                                    }
                                    return res;
                                }
                            });
                        } else {
                            // ・キャッシュが見つからず、ファイルも存在しない場合、即座に変更
                            holder.newTabImageView.setImageBitmap(newTabBitmap);
                        }
                    } else {
                        // ・キャッシュが見つかった場合
                        holder.newTabImageView.setImageBitmap(image);
                    }
                } else {
                    // With favicons turned off, every row shows the new-tab icon.
                    holder.newTabImageView.setImageBitmap(newTabBitmap);
                }
            }

            // タイトル／URLタップ
            holder.titlePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forward(id, title, false);
                }
            });
            // Returning true consumes the long press, so it does not also count as a click that
            // would open the row.
            holder.titlePanel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ActionLongTap(id);
                    return true;
                }
            });

            // タイトル設定
            holder.titleTextView.setText(title);
            // URL設定
            holder.urlTextView.setText(url);
            // 日付
            holder.dateTextView.setText(DateUtils.formatDateTime(getActivity(),
                    date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

            // チェックボックスの右側余白設定
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.deleteCheckBox.getLayoutParams();
            // The extra right margin is applied only while the fast-scroll bar is shown.
            if (showScrollbar) {
                params.setMargins(0, 0, checkBoxMargin, 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }
            holder.deleteCheckBox.setLayoutParams(params); //causes layout update

            // チェックボックスのチェックリスナを作成
            holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // This listener is attached before the setChecked call that follows. setChecked
                // fires whatever listener is attached at that moment, so on a recycled view the
                // old listener would otherwise add or remove the previous row's id.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // チェックが入れられた場合のみIDを保持
                    if (isChecked) {
                        if (! deleteIdList.contains(id)) {
                            deleteIdList.add(id);
                        }
                    } else {
                        // Unticking removes the id; removing an id that is not present does
                        // nothing.
                        deleteIdList.remove(id);
                    }
                }
            });
            // チェックの調整
            holder.deleteCheckBox.setChecked(deleteIdList.contains(id));
        }
    }
}
