/*
 * Shows the ad-block entries of one kind, chosen by the subclass through getAdBlockKind, in a
 * drag-sortable list fed by a CursorLoader over the TableAdBlock provider. From this list the user
 * can toggle, edit, reset, delete, reorder, filter, import and export entries. onActivityCreated
 * attaches a view-less MenuNormalFragment whose controller field points back at this fragment, and
 * its option items act on the state they share: mode, keyword and deleteList. Each change of mode
 * or keyword restarts loader 0, and onCreateLoader rebuilds its WHERE clause with createSql and
 * createSqlParams. The bulk menu actions reuse those two methods, so in search mode they hit the
 * same rows the filtered list shows. Table writes made here do not touch the adapter directly; the
 * list changes when the cursor is reloaded, and AdBlockManager.reload runs whenever the fragment
 * pauses.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.content.adblock;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.AdBlockEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FileChooseDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Model.AdBlockItemInfo;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Table.TableAdBlock;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Search.SearchWhere;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Abstract so that each subclass supplies the value stored in the KIND column and a display name;
 * both are read many times, for the title, the queries, the export file name, the imported rows
 * and the menu texts. deleteList holds the IDs of rows whose check boxes are ticked and is read by
 * MenuNormalFragment; it is emptied on every new query, on each mode change and after a bulk
 * action on the selected rows. mode is MODE_NORMAL or MODE_SEARCH, and keyword keeps the last
 * trimmed search text across mode changes.
 */
public abstract class ConfigrationAdBlockListFragment
extends AbstractConfigrationFragmentActivity
implements LoaderManager.LoaderCallbacks<Cursor> {
    /** OnCreateView時再生成フラグ */
    private boolean isRecycleView = false;

    /** ルートViewGroup */
    private ViewGroup rootView = null;

    /** リストビュー */
    private DragSortListView listView = null;

    /** アダプター */
    private ListViewAdapter adapter = null;

    /** 削除対象リスト */
    public HashSet<Long> deleteList = new HashSet<Long>();

    /** 動作モード */
    private int mode = 0;

    /** 検索キーワード */
    private String keyword = null;

    /** 通常モード */
    private static final int MODE_NORMAL = 0;

    /** 検索モード */
    private static final int MODE_SEARCH = 1;

    /**
     * アクティビティ生成メソッド
     * @param savedInstanceState 保存された状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity title comes from the subclass name and is set before any view of this
        // fragment exists.
        getActivity().setTitle(getAdBlockName());
    }

    /**
     * アクティビティ生成Finishメソッド
     * @param savedInstanceState 保存された状態
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fragmentタグ設定
        FragmentManager   fm;
        FragmentTransaction   ft;

        // A single transaction removes any earlier menu fragment and adds the new one, so both
        // changes take effect together at commit.
        fm = getFragmentManager();
        ft = fm.beginTransaction();

        // ノーマルメニュー設定
        Fragment   menuForegroundContentsFragment = fm.findFragmentByTag(MenuNormalFragment.TAG);
        // An instance left under MenuNormalFragment.TAG is removed first, so that only the fresh
        // fragment adds option items to the action bar and there is never a second set of the same
        // items.
        if (menuForegroundContentsFragment != null) {
            ft.remove(menuForegroundContentsFragment);
        }
        // controller is assigned directly here and not through arguments, so a MenuNormalFragment
        // created any other way has controller null; onOptionsItemSelected checks for that case.
        menuForegroundContentsFragment = new MenuNormalFragment();
        ((MenuNormalFragment)menuForegroundContentsFragment).controller = this;
        ft.add(menuForegroundContentsFragment, MenuNormalFragment.TAG);
        ft.show(menuForegroundContentsFragment);

        // コミット
        ft.commit();

        // Loader初期化
        if (!isRecycleView) {
            // initLoader runs only when onCreateView inflated a new view; when the cached view was
            // returned, the existing adapter and list keep their state and the loader is not
            // initialised again.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * ViewCreateメソッド
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return ビュー
     */
    @Override
    public View onCreateView(LayoutInflater  inflater, ViewGroup  container, Bundle  savedInstanceState) {
        // The inflated root is cached in rootView and handed back on later calls, so the list, the
        // adapter and all listeners are built once per fragment instance; isRecycleView records
        // which branch ran, for onActivityCreated.
        if (rootView != null) {
            // ルートViewGroupがnullでないのでキャッシュViewを返す
            isRecycleView = true;
        }
        else {
            isRecycleView = false;
            // The layout is inflated without a parent; the fragment framework attaches the
            // returned view itself.
            rootView = (ViewGroup)inflater.inflate(R.layout.settings_adblock_listview, null, false);

            // リストビュー設定
            listView = (DragSortListView)rootView.findViewById(R.id.ListViewPanel);
            // Fast scroll is enabled and always visible, so the thumb shows even for short lists.
            listView.setFastScrollEnabled(true);
            listView.setFastScrollAlwaysVisible(true);

            // 戻るボタン処理設定
            listView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean  org = false;
                    // Back is handled on key-up only and only outside normal mode: it closes the
                    // search panel by returning to MODE_NORMAL and consumes the event. In normal
                    // mode false is returned, and the back press goes on as usual.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && mode != MODE_NORMAL) {
                        // 戻るボタンが押された
                        changeMode(MODE_NORMAL);
                        org = true;
                    }
                    return org;
                }
            });

            EditText   searchText = (EditText)rootView.findViewById(R.id.SettingsAdBlockListKeywordText);
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    try {
                        // This acts on the search or done action, or on an Enter key event. The
                        // keyword is trimmed and the loader restarted. Returning false leaves the
                        // default editor handling in place.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            // ENTERキー押下
                            keyword = v.getText().toString().trim();
                            // Restarting loader 0 makes onCreateLoader parse the new keyword. The
                            // stored keyword only filters rows while mode is MODE_SEARCH; in
                            // normal mode the restart simply reloads the full list for this kind.
                            getLoaderManager().restartLoader(0, null, ConfigrationAdBlockListFragment.this);
                            // Focus is cleared and the keyboard hidden, so the results are not
                            // covered after the search runs.
                            v.clearFocus();
                            UIUtil.hideIME(v);
                        }
                    }
                    catch (Exception e) {
                    }
                    return false;
                }
            });
            // The same back handling is installed on the search field, because that field rather
            // than the list holds focus while the user types.
            searchText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean  org = false;
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && mode != MODE_NORMAL) {
                        // 戻るボタンが押された
                        changeMode(MODE_NORMAL);
                        org = true;
                    }
                    return org;
                }
            });
        }

        return rootView;
    }

    /**
     * Loaderメソッド（生成）
     * @param     id
     * @param     args
     * @return    Loader
     * @exception No Exception
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        List<SearchWhere>   listWhere;
        // Normal mode queries with an empty condition list, so createSql yields only the kind
        // filter. Search mode parses the stored keyword into conditions that createSql applies to
        // the URL column.
        if (mode == MODE_NORMAL) {
            listWhere = new ArrayList<SearchWhere>();
        }
        else {
            listWhere = SearchWhere.parse(keyword, true);
        }

        String  sql       = createSql(listWhere);
        String[]   sqlParam = createSqlParams(listWhere);

        // Selections are dropped on every query, because the ticked IDs may belong to rows the new
        // result no longer shows; a bulk action would otherwise reach rows that are out of view.
        deleteList.clear();

        // Rows come back ordered by the SORT column, so the list order follows the values written
        // by drop, by import and by the sort menu actions.
        return new CursorLoader(getActivity(), TableAdBlock.getUri(), null, sql, sqlParam, TableAdBlock.Column.SORT.column);
    }

    /**
     * Loader処理メソッド（完了）
     * @param     loader Loader
     * @param     data Cursor
     * @exception No Exception
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // On the first load the adapter is created and the empty view is wired. Later loads only
        // swap the cursor, so the list and its scroll state survive reloads.
        if (adapter == null) {
            // アダプター生成
            adapter = new ListViewAdapter(getActivity(), data);
            listView.setAdapter(adapter);
            listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));
            TextView   noneTextView = (TextView)rootView.findViewById(R.id.ListViewNoneTextView);
            // The empty-state message is the shared format string filled in with this list's name.
            noneTextView.setText(String.format(App.getStrings(R.string.message_listview_none_format), getAdBlockName()));
        }
        else {
            // リストを再表示
            int  topPosition  = listView.getFirstVisiblePosition();
            // To keep the scroll position on reload, the index of the first visible row and the
            // pixel offset of its top edge are saved before the swap and restored after it.
            // topPositionY stays 0 when the list has no child views yet.
            int  topPositionY = 0;
            if (listView.getChildCount() > 0) {
                topPositionY = listView.getChildAt(0).getTop();
            }
            // The adapter's position mappings are reset before the new cursor is swapped in, so a
            // drag made on the old cursor does not carry over to the new rows.
            adapter.resetMappings();
            adapter.swapCursor(data);
            listView.setSelectionFromTop(topPosition, topPositionY);
        }
    }

    /**
     * Loader処理メソッド（リセット）
     * @param     loader Loader
     * @exception No Exception
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only an adapter that has already been created holds a cursor to release; an exception
        // thrown while releasing it is logged and not rethrown.
        if (adapter != null) {
            try {
                adapter.swapCursor(null);
            }
            catch (Exception e) {
                Util.LogError(e);
            }
        }
    }

    /**
     * 一時停止時にアドブロック設定を再読込
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so additions, edits, deletions and toggles made on this screen are
        // reloaded into AdBlockManager when the user leaves it.
        AdBlockManager.reload();
    }

    /**
     * SQL文生成
     * @param listWhere 検索WHERE句リスト
     * @return SQL条件文
     */
    private String createSql(List<SearchWhere> listWhere) {
        String  org;

        // With no conditions the clause is only the kind filter. Otherwise the kind test is joined
        // by AND to the clause that createWhereSql builds for the URL column. In both branches the
        // kind placeholder comes first, and createSqlParams depends on that order.
        if (listWhere.isEmpty()) {
            // 種別
            org = TableAdBlock.Column.KIND.column + " = ?";
        }
        else {
            // 種別 + URL
            org = Util.concat(TableAdBlock.Column.KIND.column + " = ? AND ",
              SearchWhere.createWhereSql(TableAdBlock.Column.URL.column, listWhere)
            );
        }
        return org;
    }

    /**
     * パラメータ生成
     * @param listWhere 検索WHERE句リスト
     * @return SQLパラメータ
     */
    private String[] createSqlParams(List<SearchWhere> listWhere) {
        String[]  org;

        // The parameter order must match createSql: the kind always goes at index 0. Example: if
        // createWhereValue returns {a, b}, newParams becomes {kind, a, b}, of length 3; an empty
        // condition list gives just {kind}.
        if (listWhere.isEmpty()) {
            org = new String[] {
                String.valueOf(getAdBlockKind())
            };
        }
        else {
            // The second argument, 1, is passed to createWhereValue as it stands.
            org = SearchWhere.createWhereValue(listWhere, 1);
            String[]  newParams = new String[org.length + 1];

            // 0番目に種別
            newParams[0] = String.valueOf(getAdBlockKind());

            // 1番目以降
            for (int k = 0; k < org.length; k++) {
                newParams[k + 1] = org[k];
            }
            org = newParams;
        }

        return org;
    }

    /**
     * モード変更
     * @param newMode モード
     */
    public void changeMode(int newMode) {
        // フォーム切り替え
        mode = newMode;

        final View findPanel;

        // Both modes need the keyword panel, which is shown or hidden below; it is looked up
        // through the base class helper.
        findPanel = (View)findViewByIdExt(R.id.SettingsAdBlockListKeywordHelpPanel);

        // A value other than the two modes only sets mode and reloads. The panel stays as it was,
        // and onCreateLoader treats such a value like search mode, because it only tests for
        // MODE_NORMAL.
        if (mode == MODE_NORMAL) {
            // Selections are cleared on every mode change, because the rows in view change along
            // with the mode.
            deleteList.clear();
            findPanel.setVisibility(View.GONE);
            UIUtil.hideIME(findPanel);
        }
        else if (mode == MODE_SEARCH) {
            // Entering search reuses whatever keyword was stored before; the list is filtered by
            // it at once, before the user types anything new.
            deleteList.clear();
            findPanel.setVisibility(View.VISIBLE);
            final EditText editText = (EditText)findViewByIdExt(R.id.SettingsAdBlockListKeywordText);
            // The field takes focus first, and the keyboard is opened 100 ms later on the
            // application handler, after the panel has been made visible.
            editText.requestFocus();
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtil.showIME(editText);
                }
            }, 100);
        }

        // 再検索
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * エクスポート処理
     */
    public void exportList() {
        FileChooseDialog   fileChooseDialog = new FileChooseDialog(getActivity());
        // The chooser picks a directory, not a file; the export file is created inside the chosen
        // directory.
        fileChooseDialog.setSelectDirectory(true);
        fileChooseDialog.show(null, null, new FileChooseDialog.OnSelectListener() {
            @Override
            public void OnSelect(File file) {
                // エクスポート処理
                BufferedWriter  fw = null;
                try {
                    String  fileName;

                    // The file name prefix depends on the kind: 1 gives whitelist, 2 gives
                    // pagewhitelist, and any other value gives blacklist. Example: kind 2 produces
                    // pagewhitelist_ followed by the formatted current time and .txt.
                    if (getAdBlockKind() == 1) {
                        fileName = "whitelist";
                    }
                    else if (getAdBlockKind() == 2) {
                        fileName = "pagewhitelist";
                    }
                    else {
                        fileName = "blacklist";
                    }

                    fileName += "_";
                    // The time is formatted to the second, in the default locale and time zone.
                    // Two exports within the same second get the same name, and FileOutputStream
                    // replaces the existing file.
                    SimpleDateFormat  f = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    fileName += f.format(new Date()) + ".txt";

                    File  f1 = new File(file, fileName);
                    fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f1), "UTF-8"));

                    // Every row of every kind is read and then filtered by kind here. Each
                    // matching URL is written on its own line, with CRLF endings, in UTF-8.
                    List<AdBlockItemInfo>   l = TableAdBlock.selectAll();
                    for (AdBlockItemInfo  item : l) {
                        if (item.getKind() == getAdBlockKind()) {
                            fw.write(item.getUrl());
                            fw.write("\r\n");
                        }
                    }
                    fw.flush();

                    // The success toast is shown only after every line has been written and
                    // flushed. Any failure is logged, and no message is shown to the user.
                    Toast.makeText(getActivity(), App.getStrings(R.string.conf_general_adblock_export_message), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    Util.LogError(e);
                }
                finally {
                    // The writer is closed in finally, on both the success path and the error
                    // path.
                    IOUtil.close(fw);
                }
            }
            @Override
            public void OnCancel() {
            }
        });
    }

    /**
     * インポート処理
     */
    public void importList() {
        FileChooseDialog   fileChooseDialog = new FileChooseDialog(getActivity());
        // The chooser is opened with .txt as its second argument, and the selected file is read as
        // UTF-8 text.
        fileChooseDialog.show(null, ".txt", new FileChooseDialog.OnSelectListener() {
            @Override
            public void OnSelect(final File file) {
                // A one-element array is used because the anonymous onError callback cannot assign
                // to a local variable of this method, while it can set an element of a final
                // array.
                final boolean[]  failed = new boolean[] { false };
                // All inserts run inside one provider transaction started through SQLiteProvider,
                // so the imported rows are written as one batch.
                SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
                    @Override
                    public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                        // インポート処理
                        BufferedReader  fr = null;
                        try {
                            // Imported rows take consecutive SORT values starting from
                            // getNewOrder, so they keep the file's line order within the list's
                            // SORT ordering.
                            int  sort = TableAdBlock.getNewOrder();

                            fr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

                            String  line;
                            while ((line = fr.readLine()) != null) {
                                // Lines are trimmed, and blank or whitespace-only lines are
                                // skipped. No check for URLs already in the table is made here, so
                                // each line is inserted as a new row.
                                line = line.trim();
                                if (line.length() > 0) {
                                    ContentValues values = new ContentValues();
                                    // Each row gets this list's kind, is enabled, and starts with
                                    // a count of 0; LASTUSEDATE is not set here.
                                    values.put(TableAdBlock.Column.KIND.column,       getAdBlockKind());
                                    values.put(TableAdBlock.Column.ENABLE.column,     1);
                                    values.put(TableAdBlock.Column.SORT.column,       sort++);
                                    values.put(TableAdBlock.Column.URL.column,        line);
                                    values.put(TableAdBlock.Column.EQCOUNT.column,    0);

                                    db.insert(values);
                                }
                            }
                        }
                        catch (Exception e) {
                            Util.LogError(e);
                            // The exception is logged and rethrown as unchecked, so it leaves
                            // onExecuteDatabase instead of letting the import finish quietly.
                            throw new RuntimeException(e);
                        }
                        finally {
                            IOUtil.close(fr);
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        // Setting the flag suppresses the success toast below.
                        failed[0] = true;
                    }
                });

                // The flag is read right after beginTransaction returns, so the toast only
                // reflects a failure if onError ran during that call.
                if (!failed[0]) {
                    Toast.makeText(getActivity(), App.getStrings(R.string.conf_general_adblock_import_message), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void OnCancel() {
            }
        });
    }

    /**
     * 機能種別
     * @return 機能種別
     */
    public abstract int getAdBlockKind();

    /**
     * 機能名称取得
     * @return 機能名称
     */
    public abstract String getAdBlockName();

    /*
     * ***********************************************************************
     * リストビューのアダプターです。
     * ***********************************************************************
     */
    class ListViewAdapter extends ResourceDragSortCursorAdapter {
        /** 最終移動開始位置 */
        private int lastPosition = 0;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param c カーソル
         */
        public ListViewAdapter(Context context, Cursor c) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the CursorAdapter register a content observer
            // on the cursor it is given.
            super(context, R.layout.settings_adblock_listview_item, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column indexes are looked up by name on every bind, so the binding does not depend
            // on the projection order.
            final long       id        = cursor.getLong(cursor.getColumnIndex(TableAdBlock.Column.ID.column));
            final String     url       = cursor.getString(cursor.getColumnIndex(TableAdBlock.Column.URL.column));
            // Only a stored value of 1 counts as enabled. Any other value shows the disabled
            // label, and exactly one of the two labels is visible.
            final boolean    enable    = (cursor.getInt(cursor.getColumnIndex(TableAdBlock.Column.ENABLE.column)) == 1 ? true : false);
            final long       count     = cursor.getLong(cursor.getColumnIndex(TableAdBlock.Column.EQCOUNT.column));
            final long       lastDate  = cursor.getLong(cursor.getColumnIndex(TableAdBlock.Column.LASTUSEDATE.column));

            final TextView   urlTextView = (TextView)view.findViewById(R.id.SettingsAdBlockListViewItemUrlTextView);
            urlTextView.setText(url);
            final TextView   enableTextView = (TextView)view.findViewById(R.id.SettingsAdBlockListViewItemEnableTextView);
            enableTextView.setVisibility(enable ? View.VISIBLE : View.GONE);
            final TextView   disableTextView = (TextView)view.findViewById(R.id.SettingsAdBlockListViewItemDisableTextView);
            disableTextView.setVisibility(enable ? View.GONE : View.VISIBLE);

            final TextView   countTextView = (TextView)view.findViewById(R.id.SettingsAdBlockListViewItemCountTextView);
            countTextView.setText(String.valueOf(count));

            final TextView   dateTextView = (TextView)view.findViewById(R.id.SettingsAdBlockListViewItemLastUseDateTextView);
            // A last-use time of 0 shows an empty field. Any other value is taken as milliseconds
            // and shown as a date with the year and without the time.
            if (lastDate == 0) {
                dateTextView.setText("");
            } else {
                dateTextView.setText(DateUtils.formatDateTime(getActivity(), lastDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            }

            final CheckBox   deleteCheckBox = (CheckBox)view.findViewById(R.id.SettingsAdBlockListViewItemDeleteCheckBox);
            // Row views are recycled, so the listener is replaced before setChecked runs.
            // Otherwise the previous row's listener would receive the new state and change the
            // wrong ID. The setChecked call then fires this row's listener with the state the set
            // already holds, which leaves deleteList unchanged.
            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!deleteList.contains(id)) {
                            deleteList.add(id);
                        }
                    }
                    else {
                        deleteList.remove(id);
                    }
                }
            });
            deleteCheckBox.setChecked(deleteList.contains(id));

            // ソートアイコン
            final ImageView  sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
            // The drag handle image is set only when the view has none yet, so a recycled view
            // keeps the bitmap it already shows.
            if (sortImageView.getDrawable() == null) {
                sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
            }

            // パネルクリックリスナー
            final View   rowPanel = view.findViewById(R.id.SettingsAdBlockListViewItemPanel);
            rowPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap writes the opposite of the enable value captured when the row was
                    // bound. The labels change only when the cursor is reloaded and the row is
                    // bound again.
                    TableAdBlock.updateEnable(id, !enable);
                }
            });
            rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The order of these entries fixes the which values 0, 1 and 2 handled in the
                    // switch below.
                    String[]   items = new String[]{
                            App.getStrings(R.string.dialog_list_edit),
                            App.getStrings(R.string.conf_general_adblock_reset_count),
                            App.getStrings(R.string.dialog_list_delete)
                    };
                    // ダイアログ表示
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                            case 0:
                                // 編集
                                AdBlockItemInfo   item = TableAdBlock.select(id);
                                AdBlockEditDialog editDialog = new AdBlockEditDialog(getActivity(), item, new AdBlockEditDialog.OnAdBlockEditDialogListener() {
                                    @Override
                                    public void onComplete(AdBlockItemInfo info) {
                                        TableAdBlock.update(info);
                                    }
                                });
                                editDialog.show();
                                break;

                            case 1:
                                // カウントリセット
                                new AlertDialog.Builder(getActivity())
                                .setTitle(getAdBlockName())
                                .setMessage(App.getStrings(R.string.conf_general_adblock_reset_count_message))
                                .setCancelable(true)
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After confirmation, only this row's count is set back to
                                        // 0.
                                        TableAdBlock.updateCount(id, 0);
                                    }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                                break;

                            case 2:
                                // 削除
                                // 選択したアイテムを削除してよいですか？
                                new AlertDialog.Builder(getActivity())
                                .setTitle(getAdBlockName())
                                .setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), getAdBlockName()))
                                .setCancelable(true)
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TableAdBlock.delete(id);
                                        // The deleted ID is also taken out of the selection, so a
                                        // later bulk action does not refer to a row that is gone.
                                        deleteList.remove(id);
                                    }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                                break;
                            }
                        }
                    });
                    dialogBuilder.show().setCanceledOnTouchOutside(true);
                    // Returning true consumes the long press, so the click listener does not also
                    // toggle the row.
                    return true;
                }
            });
        }

        /**
         * ドロップ処理
         * @param from 開始位置
         * @param to   終了位置
         */
        @Override
        public void drop(int from, int to) {
            // A drop onto the same position is ignored. super.drop updates the adapter's own order
            // first. Then the dragged row's ID and sort value are read at from, and the sort value
            // at to, and updateSort is given both values. Example: dragging a row with SORT 5 onto
            // a row with SORT 8 calls updateSort(id, 5, 8).
            if (from != to) {
                super.drop(from, to);
                Cursor  cursor = getCursor();

                // The current cursor position is saved in lastPosition, because reading rows at
                // from and to moves the cursor.
                lastPosition = cursor.getPosition();
                cursor.moveToPosition(from);
                long  fromId   = cursor.getLong(cursor.getColumnIndex(TableAdBlock.Column.ID.column));
                int   fromSort = cursor.getInt(cursor.getColumnIndex(TableAdBlock.Column.SORT.column));

                cursor.moveToPosition(to);
                int   toSort   = cursor.getInt(cursor.getColumnIndex(TableAdBlock.Column.SORT.column));

                // The cursor is returned to the saved position before the table is written, so
                // code that reads the cursor afterwards finds it where it was.
                cursor.moveToPosition(lastPosition);

                TableAdBlock.updateSort(fromId, fromSort, toSort);
            }
        }
    }

    /*
     * ***********************************************************************
     * メニューフラグメント
     * ***********************************************************************
     */
    public static class MenuNormalFragment extends Fragment
    {
        /**
         * onActivityCreated uses this tag to find and remove an earlier menu fragment before it
         * adds a new one.
         */
        public static final String TAG = "MenuNormalFragment";

        /** コントローラフラグメント */
        public ConfigrationAdBlockListFragment controller = null;

        public MenuNormalFragment()
        {
            super();
        }

        /**
         * メニュー生成メソッド
         * @param     savedInstanceState
         * @exception No Exception
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // This fragment has no view; its only role is to add option items and handle them for
            // the controller.
            setHasOptionsMenu(true);
        }

        /**
         * メニュー生成メソッド
         * @param     menu
         * @param     inflater
         * @exception No Exception
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            // Add (ID 1) and delete (ID 2) are always shown as icons drawn in the current theme's
            // foreground colour. The other items go to the overflow menu in the order they are
            // added, with the filter item (ID 9) first.
            MenuItem  item = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.conf_actionbar_newitem));
            item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_delete));
            item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, 9, Menu.NONE, App.getStrings(R.string.historylist_toolbar_refinement)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 3, Menu.NONE, App.getStrings(R.string.conf_general_adblock_sort_count)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 8, Menu.NONE, App.getStrings(R.string.conf_general_adblock_sort_date)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 4, Menu.NONE, App.getStrings(R.string.conf_general_adblock_reset_count)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            // The literal text blacklist in the reset label is replaced with this list's name.
            // Reading controller here requires it to be set before the menu is built, as
            // onActivityCreated does.
            menu.add(Menu.NONE, 5, Menu.NONE, App.getStrings(R.string.conf_general_adblock_reset).replace("blacklist", controller.getAdBlockName())).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 6, Menu.NONE, App.getStrings(R.string.conf_general_adblock_import)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, 7, Menu.NONE, App.getStrings(R.string.conf_general_adblock_export)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        /**
         * メニューアイテム選択処理
         * @param     item
         * @return    選択結果
         * @exception No Exception
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean  org = true;

            // Without a controller, every item is reported as handled and nothing happens.
            if (controller == null) {
                return org;
            }

            AlertDialog.Builder dialogBuilder;

            switch (item.getItemId()) {
            case 1:
                // 新規追加
                AdBlockItemInfo   newItem = new AdBlockItemInfo();
                // The new item is preset to this list's kind and enabled. Its SORT value comes
                // from getNewOrder only when the dialog completes, so a cancelled dialog writes
                // nothing.
                newItem.setKind(controller.getAdBlockKind());
                newItem.setEnable(true);
                AdBlockEditDialog dialog  = new AdBlockEditDialog(controller.getActivity(), newItem, new AdBlockEditDialog.OnAdBlockEditDialogListener() {
                    @Override
                    public void onComplete(AdBlockItemInfo info) {
                        info.setSort(TableAdBlock.getNewOrder());
                        TableAdBlock.insert(info);
                    }
                });
                dialog.show();
                org = true;
                break;

            case 2:
                // 選択削除
                if (controller.deleteList.isEmpty()) {
                    dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setCancelable(true)
                    .setTitle(App.getStrings(R.string.dialog_list_delete))
                    .setMessage(App.getStrings(R.string.dialog_message_alldelete))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (controller.mode == MODE_NORMAL) {
                                TableAdBlock.deleteAll(controller.getAdBlockKind());
                            }
                            else {
                                List<SearchWhere>   listWhere = SearchWhere.parse(controller.keyword, true);
                                String  sql       = controller.createSql(listWhere);
                                String[]   sqlParam = controller.createSqlParams(listWhere);
                                TableAdBlock.deleteWhere(sql, sqlParam);
                            }
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                }
                else {
                    // 選択したいくつかのアイテムを削除してよいですか？
                    dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setCancelable(true)
                    .setTitle(App.getStrings(R.string.dialog_list_delete))
                    .setMessage(App.getStrings(R.string.dialog_message_selectdelete))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selected IDs are deleted one by one inside a single transaction,
                            // and the selection is cleared there. onError is empty, so a failure
                            // leaves the selection and shows no message.
                            SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
                                @Override
                                public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                                    for (long  id : controller.deleteList) {
                                        db.delete(
                                          TableAdBlock.Column.ID.column + " = ?",
                                          new String[] {String.valueOf(id)}
                                        );
                                    }
                                    controller.deleteList.clear();
                                }
                                @Override
                                public void onError(Exception e) {
                                }
                            });
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                }
                break;

            case 8:
                // 更新日時リソートしますか？ ※この処理にはいくぶん時間をようします
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setCancelable(true)
                .setTitle(App.getStrings(R.string.conf_general_adblock_sort_date))
                .setMessage(App.getStrings(R.string.conf_general_adblock_sort_date_message))
                .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sorting by last-use date applies to every row of this kind in normal
                        // mode, and to the rows matching the current filter in search mode.
                        if (controller.mode == MODE_NORMAL) {
                            TableAdBlock.sortOrderLastDate(controller.getAdBlockKind());
                        }
                        else {
                            List<SearchWhere>   listWhere = SearchWhere.parse(controller.keyword, true);
                            String  sql       = controller.createSql(listWhere);
                            String[]   sqlParam = controller.createSqlParams(listWhere);
                            TableAdBlock.sortOrderLastDateWhere(sql, sqlParam);
                        }
                    }
                })
                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                break;

            case 3:
                // 件数ソートしますか？ ※この処理にはいくぶん時間をようします
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setCancelable(true)
                .setTitle(App.getStrings(R.string.conf_general_adblock_sort_count))
                .setMessage(App.getStrings(R.string.conf_general_adblock_sort_count_message))
                .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sorting by count is always applied to the whole kind, whatever the mode.
                        TableAdBlock.sortOrderCount(controller.getAdBlockKind());
                    }
                })
                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                break;

            case 4:
                // 件数リセット
                if (controller.deleteList.isEmpty()) {
                    dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setCancelable(true)
                    .setTitle(App.getStrings(R.string.conf_general_adblock_reset_count))
                    .setMessage(App.getStrings(R.string.dialog_message_all_reset_count))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (controller.mode == MODE_NORMAL) {
                                TableAdBlock.resetCount(controller.getAdBlockKind());
                            }
                            else {
                                List<SearchWhere>   listWhere = SearchWhere.parse(controller.keyword, true);
                                String  sql       = controller.createSql(listWhere);
                                String[]   sqlParam = controller.createSqlParams(listWhere);
                                TableAdBlock.resetCountWhere(sql, sqlParam);
                            }
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                }
                else {
                    // 選択したアイテムの件数をリセット
                    dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setCancelable(true)
                    .setTitle(App.getStrings(R.string.conf_general_adblock_reset_count))
                    .setMessage(App.getStrings(R.string.dialog_message_select_reset_count))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableAdBlock.getUri(), new SQLiteProvider.OnTransactionListener() {
                                @Override
                                public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                                    // Each selected row's EQCOUNT is set to 0 inside one
                                    // transaction, and the selection is then cleared.
                                    for (long  id : controller.deleteList) {
                                        ContentValues values = new ContentValues();
                                        values.put(TableAdBlock.Column.EQCOUNT.column, 0);
                                        db.update(values,
                                          TableAdBlock.Column.ID.column + " = ?",
                                          new String[] {String.valueOf(id)}
                                        );
                                    }
                                    controller.deleteList.clear();
                                }
                                @Override
                                public void onError(Exception e) {
                                }
                            });
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                }
                break;

            case 5:
                // リセット
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setCancelable(true)
                .setTitle(App.getStrings(R.string.conf_general_adblock_reset).replace("blacklist", controller.getAdBlockName()))
                .setMessage(App.getStrings(R.string.conf_general_adblock_reset_message).replace("blacklist", controller.getAdBlockName()))
                .setPositiveButton(App.getStrings(R.string.dialog_ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset is delegated to AdBlockManager for this list's kind once the
                        // user confirms.
                        AdBlockManager.reset(controller.getAdBlockKind());
                    }
                })
                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
                break;

            case 6:
                controller.importList();
                break;

            case 7:
                controller.exportList();
                break;

            // The filter item toggles between the two modes; changeMode shows or hides the keyword
            // panel and reloads the list.
            case 9:
                // 絞り込み
                if (controller.mode == MODE_NORMAL) {
                    controller.changeMode(MODE_SEARCH);
                }
                else if (controller.mode == MODE_SEARCH) {
                    controller.changeMode(MODE_NORMAL);
                }
                break;

            default:
                // Item IDs not listed above go to the Fragment default handling, and its result is
                // returned.
                org = super.onOptionsItemSelected(item);
                break;
            }

            return org;
        }
    }
}
