/*
 * Lists the download rows whose status column holds "2", newest start date first, and lets the
 * user act on them. A CursorLoader feeds a CursorAdapter, and each row's checkbox adds its id to
 * or removes it from a shared set. When this fragment is popped back from the back stack it
 * attaches a small options-menu fragment whose four items call back into the menu methods here.
 * Each menu method works on the ticked ids, or on every status-2 row when none are ticked:
 * re-download, delete files, delete history rows, or delete both. Long-pressing a row offers the
 * same four actions for that row alone. Bulk actions run on a worker thread behind a spinner
 * dialog and post back to the app handler to close it, and notifications keyed by the download id
 * are cancelled as rows are processed.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Serves as its own LoaderCallbacks for loader id 0, which is started in onActivityCreated and
 * destroyed in onDestroy. topPosition and topPositionY hold the first visible row index and its
 * pixel offset, so the scroll spot can be restored after a cursor swap or a rebuilt adapter.
 * selectList holds the ticked row ids; the checkbox listeners write it, and the menu methods read
 * it and sometimes clear it from worker threads.
 */
public class DownloadCancelListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /** 表示リスト */
    private ListView listView = null;

    /** 表示アダプタ */
    private ListAdapter adapter = null;

    /** 選択リスト */
    private HashSet<Long> selectList = new HashSet<>();

    /** MenuNormalフラグメント */
    private MenuNormalFragment menuNormalFragment = null;

    /** リストの先頭位置 */
    int topPosition = 0;

    /** リストの先頭位置のY軸の位置 */
    int topPositionY = 0;

    /** 通知マネージャー */
    private NotificationManager notificationManager = null;

    /**
     * アクティビティ作成時
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The superclass runs first. Only when the inherited isRecycled flag is false is the
        // adapter reset to null and the list view looked up again, so the next onLoadFinished
        // builds a new adapter for this view instead of swapping a cursor into one bound to an
        // older view.
        super.onActivityCreated(savedInstanceState);

        // 再利用ではない場合
        if(isRecycled == false)
        {
            // 表示アダプタを初期化
            adapter = null;

            // リストを取得
            listView = (ListView)findViewByIdExt(R.id.ActivityDownloadListLayoutListView);

            // ローダーを初期化
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * ローダー作成時
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // カーソルローダーを返す
        return new CursorLoader(
                getActivity(),
                TableDownload.getUri(),
                null,
                TableDownload.Column.STATUS.column + " = ?", new String[] {"2"},
                TableDownload.Column.STARTDATE.column + " DESC"
        );
    }

    /**
     * フラグメントのView作成時
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // レイアウトファイルを読み込む
        return createFragmentView(inflater, container, R.layout.activity_downloadlist_layout_list_fragment);
    }

    /**
     * フラグメント破棄時
     */
    @Override
    public void onDestroy()
    {
        // The scroll spot is captured before the loader is torn down. getFirstVisiblePosition
        // gives the row index, and the first child's getTop gives its offset: a row scrolled 30 px
        // above the top yields -30, which setSelectionFromTop later puts back.
        super.onDestroy();

        // 位置を保存
        topPosition = listView.getFirstVisiblePosition();
        // With no children laid out, for example on an empty list, the offset falls back to 0 so
        // getChildAt(0) is never read.
        topPositionY = ((listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0);
        // Destroying loader 0 releases its cursor and leads to onLoaderReset, which detaches that
        // cursor from the adapter.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * ローダー読み込み完了時
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // 表示リストがない場合
        if(adapter == null)
        {
            // 表示リストを作成
            adapter = new ListAdapter(getActivity(), data);
            // First delivery: the adapter wraps the loader's cursor directly. Later deliveries go
            // through swapCursor in the else branch.
            listView.setAdapter(adapter);

            // 空の時と選択指定
            listView.setEmptyView(findViewByIdExt(R.id.ListViewNonePanel));
            // Restores the spot saved in onDestroy. On a fresh fragment both fields are 0, so the
            // list starts at the top.
            listView.setSelectionFromTop(topPosition, topPositionY);
        }
        else
        {
            // 位置を保存
            topPosition = listView.getFirstVisiblePosition();
            // The position is read before swapCursor because the swap re-lays out the list, which
            // would otherwise lose where the user was scrolled.
            topPositionY = ((listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0);

            // リストを更新
            adapter.swapCursor(data);
            // The saved index and offset are reapplied against the new cursor. If rows above were
            // removed, the same index now points at a later row.
            listView.setSelectionFromTop(topPosition, topPositionY);
        }
    }

    /**
     * ローダー開放時
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // リストが存在する場合
        if(adapter != null)
        {
            // swapCursor(null) drops the adapter's reference without closing the old cursor, which
            // stays owned by the loader. Any exception here is only logged, so a reset never
            // propagates a failure.
            try
            {
                // リストを解除
                adapter.swapCursor(null);
            }
            catch(Exception ex)
            {
                Util.LogError(ex);
            }
        }
    }

    /**
     * バックスタックされた場合
     */
    @Override
    public synchronized void onPopBackstack()
    {
        // The fragment manager is null while the fragment is not attached. In that case
        // onPopBackstackLooper retries after 100 ms until a manager is available.
        FragmentManager manager = getFragmentManager();
        if(manager == null)
            onPopBackstackLooper();
        else
        {
            // MenuNormalフラグメントが存在する場合
            Fragment fragment = manager.findFragmentByTag(MenuNormalFragment.TAG);
            // The menu fragment and its listener are created once and kept in a field. The
            // listener forwards each of the four menu callbacks to the matching menu method of
            // this fragment, so the kept instance always routes back here.
            if(menuNormalFragment == null)
            {
                menuNormalFragment = new MenuNormalFragment();
                menuNormalFragment.listener = new MenuNormalFragment.OnMenuListener() {
                    @Override
                    public void onReDownload() {
                        menuReDownload();
                    }

                    @Override
                    public void onDeleteFile() {
                        menuDeleteFile();
                    }

                    @Override
                    public void onDeleteHistory() {
                        menuDeleteHistory();
                    }

                    @Override
                    public void onDeleteFileHistory() {
                        menuDeleteFileHistory();
                    }
                };
            }
            // A single transaction removes any fragment already registered under the tag and the
            // kept instance, then adds the kept instance under MenuNormalFragment.TAG. A second
            // pop therefore replaces the menu fragment rather than adding another one.
            FragmentTransaction trans = manager.beginTransaction();
            if(fragment != null)
                trans.remove(fragment);
            trans.remove(menuNormalFragment);
            trans.add(menuNormalFragment, MenuNormalFragment.TAG);
            trans.show(menuNormalFragment);
            // commit is asynchronous, so the menu items appear once the manager runs its pending
            // transactions, not at this line.
            trans.commit();
        }
    }

    /**
     * バックスタック解除された場合
     */
    @Override
    public void onRemoveBackstack()
    {
        FragmentManager manager = getFragmentManager();
        // This only acts when a menu fragment was created by an earlier pop and the fragment is
        // attached; otherwise there is nothing to remove.
        if(manager != null && menuNormalFragment != null)
        {
            // MenuNormalフラグメントを削除
            FragmentTransaction trans = manager.beginTransaction();
            // Only the transaction is undone. The instance and its listener stay in
            // menuNormalFragment, so the next pop re-adds the same object.
            trans.remove(menuNormalFragment);
            trans.commit();
        }
    }

    /**
     * アイテムクリック処理
     * @param id ID
     */
    private void itemClick(long id)
    {
    }

    /**
     * アイテム長押し処理
     * @param id ID
     */
    private void itemLongClick(final long id)
    {
        // 選択されたアイテムのダウンロード情報を取得
        final DownloadInfo info = TableDownload.select(id);
        // If TableDownload.select finds nothing for the id, no dialog opens. Otherwise the dialog
        // is titled with the saved file name and lists the entries of the
        // downloadlist_context_cancel array.
        if(info != null)
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setTitle(info.getSaveFileName())
                    .setCancelable(true)
                    .setItems(App.getContext().getResources().getStringArray(R.array.downloadlist_context_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the tapped entry in
                            // downloadlist_context_cancel. Indices 0 to 3 correspond to the labels
                            // MenuNormalFragment reads for its items 1 to 4, so the dialog and the
                            // options menu offer the same actions in the same order.
                            switch(which)
                            {
                                // Re-download for one row: any existing partial file is deleted
                                // first, the download restarts from the full DownloadInfo, and the
                                // id is unticked so a later bulk action skips it.
                                case 0:
                                    // ファイルを削除
                                    if(info.getSaveFile().exists())
                                        info.getSaveFile().delete();

                                    // 再ダウンロード
                                    DownloadService.startDownload(getActivity(), info);

                                    // 選択リストから削除
                                    selectList.remove(info.getId());
                                    break;

                                // Delete file only: the database row stays, so nothing else in the
                                // data changes. The adapter is rebound 300 ms later, so bindView
                                // re-checks file.exists() and appends the deleted-file suffix to
                                // the status text. The id is left in selectList.
                                case 1:
                                    // ファイルを削除
                                    if(info.getSaveFile().exists())
                                        info.getSaveFile().delete();

                                    // 処理を遅延して実行
                                    App.getHandler().postDelayed(new Runnable() {
                                        // The runnable runs on the app handler, and adapter is
                                        // read when it runs, not when it is posted.
                                        @Override
                                        public void run() {
                                            // リスト更新
                                            adapter.notifyDataSetChanged();
                                        }
                                    }, 300);
                                    break;

                                // Delete history only: the row is removed by id and the file on
                                // disk is left alone. Unlike case 1 there is no explicit
                                // notifyDataSetChanged, so the row disappears from view when the
                                // loader delivers a new cursor.
                                case 2:
                                    // データを削除
                                    TableDownload.delete(info.getId());

                                    // 選択リストから削除
                                    selectList.remove(info.getId());
                                    break;

                                // Delete file and history: the file goes first and the id is
                                // unticked at once. The row deletion itself is posted to run 300
                                // ms later on the app handler.
                                case 3:
                                    // ファイルを削除
                                    if(info.getSaveFile().exists())
                                        info.getSaveFile().delete();

                                    // 選択リストから削除
                                    selectList.remove(info.getId());

                                    // 処理を遅延して実行
                                    App.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // データを削除
                                            TableDownload.delete(info.getId());
                                        }
                                    }, 300);
                                    break;
                            }
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    /**
     * ファイルを削除するメニュー
     */
    private void menuDeleteFile()
    {
        // 選択されたアイテムが存在しない場合
        if(selectList.isEmpty() == true)
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_alldeletefile))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs when nothing is ticked and the user confirms: every status-2 row is
                        // processed, not a selection.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            // The spinner cannot be cancelled, so it stays up until the worker
                            // thread posts its dismissal below.
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cursor is declared outside the try so the finally block
                                    // can close it even when the query or the loop throws.
                                    Cursor cursor = null;
                                    try
                                    {
                                        // ダウンロードリストを取得
                                        cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] {"2"});
                                        // A fresh rawQuery re-reads all status-2 rows instead of
                                        // walking the adapter's cursor, so the worker thread
                                        // neither shares a cursor with the list nor misses rows
                                        // that are not on screen. An empty result skips the loop,
                                        // but the dismissal below is still posted.
                                        if(cursor.moveToFirst() == true)
                                        {
                                            do
                                            {
                                                // データを取得して、ファイルを削除
                                                long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
                                                // The path is rebuilt from the SAVEDIR and SAVEFILE
                                                // columns in the same way bindView does, so the file
                                                // checked here is the one whose existence the list
                                                // reports.
                                                String filename = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
                                                String dir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));

                                                // 通知バーを削除
                                                removeNotify(id);

                                                // ファイルを削除
                                                File file = new File(new File(dir), filename);
                                                // A missing file is skipped. Only the file is
                                                // deleted; the row stays in the table.
                                                if(file.exists() == true)
                                                    file.delete();
                                            }while(cursor.moveToNext() == true);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        // An exception stops the loop at the failing row, so later
                                        // rows are left untouched. The error is logged, and
                                        // control still reaches the post below.
                                        Util.LogError(ex);
                                    }
                                    finally
                                    {
                                        // Closing in finally runs on success, on an empty result
                                        // and after an exception alike.
                                        SQLiteProvider.closeCursor(cursor);
                                    }

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        // Posting to the app handler moves the dialog and adapter
                                        // calls off the worker thread.
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じ、リストを更新
                                            pdialog.dismiss();
                                            // No row changed, so no new cursor arrives. Rebinding
                                            // makes each row re-check its file and show the
                                            // deleted-file suffix.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        // The cancel button does nothing more; the dialog closes itself, as does a
                        // tap outside it through setCanceledOnTouchOutside.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
        else
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_selectdeletefile))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs when at least one row is ticked: only ids in selectList are
                        // processed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                // Each ticked id has its notification cancelled, and its file is
                                // resolved through TableDownload.selectFile. A null result, for an
                                // id with no row, is skipped. selectList is not cleared here, so
                                // the ticks remain for a later action.
                                @Override
                                public void run() {
                                    // 選択リストのファイルを削除
                                    for(long id : selectList)
                                    {
                                        // 通知バーを削除
                                        removeNotify(id);

                                        // ファイルを削除
                                        File file = TableDownload.selectFile(id);
                                        if((file != null) && (file.exists() == true))
                                            file.delete();
                                    }

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じ、リストを更新
                                            pdialog.dismiss();
                                            // As in the all-rows branch, rows are unchanged, so a
                                            // rebind is what refreshes the status text.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    /**
     * 履歴とファイルを削除するメニュー
     */
    private void menuDeleteFileHistory()
    {
        // 選択されたアイテムが存在しない場合
        if(selectList.isEmpty() == true)
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_alldeletehistoryfile))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Same all-rows scan as menuDeleteFile, except that each row's database
                        // record is deleted right after its file, one delete call per id.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Cursor cursor = null;
                                    try
                                    {
                                        // ダウンロードリストを取得
                                        cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] {"2"});
                                        // Deleting rows while iterating does not disturb this
                                        // cursor, because it was filled from the query before the
                                        // loop began.
                                        if(cursor.moveToFirst() == true)
                                        {
                                            do
                                            {
                                                // データを取得して、ファイルを削除
                                                long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
                                                String filename = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
                                                String dir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));

                                                // 通知バーを削除
                                                removeNotify(id);

                                                // ファイルを削除
                                                File file = new File(new File(dir), filename);
                                                // The file is removed before the row, because the
                                                // row is the source of the directory and file name.
                                                if(file.exists() == true)
                                                    file.delete();

                                                // データを削除
                                                TableDownload.delete(id);
                                            }while(cursor.moveToNext() == true);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        // A failure part-way leaves earlier rows and files deleted
                                        // and later ones intact; the error is only logged.
                                        Util.LogError(ex);
                                    }
                                    finally
                                    {
                                        SQLiteProvider.closeCursor(cursor);
                                    }

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じ、リストを更新
                                            pdialog.dismiss();
                                            // The rows are gone from the table, and the rebind
                                            // redraws the list with whatever cursor the adapter
                                            // currently holds.
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
        else
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_selectdeletehistoryfile))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs for ticked rows: files and records of the selected ids are deleted,
                        // with the record deletes grouped in one SQLiteProvider transaction.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The record deletes go through the TransactionDatabase passed
                                    // to onExecuteDatabase rather than TableDownload.delete, which
                                    // keeps them inside this transaction. The file deletes happen
                                    // inside the same callback but are not part of the database
                                    // transaction.
                                    SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
                                        @Override
                                        public void onExecuteDatabase(SQLiteProvider.TransactionDatabase database) {
                                            // 選択リストのデータを削除
                                            for(Iterator<Long> itr = selectList.iterator(); itr.hasNext();)
                                            {
                                                // For each ticked id the notification is cancelled,
                                                // the file is looked up and deleted, and then the
                                                // record is deleted.
                                                long id = itr.next();

                                                // 通知バーを削除
                                                removeNotify(id);

                                                // ファイルを削除
                                                File file = TableDownload.selectFile(id);
                                                // The file must be looked up before the row delete
                                                // that follows, since selectFile resolves the path
                                                // from that row.
                                                if((file != null) && (file.exists() == true))
                                                    file.delete();

                                                // データを削除
                                                database.delete(TableDownload.Column.ID.column + " = ?", new String[] {String.valueOf(id)});
                                            }

                                            // 選択リストを削除
                                            selectList.clear();
                                        }

                                        @Override
                                        public void onError(Exception ex) {

                                        }
                                    });

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        // Only the spinner is closed here, with no explicit
                                        // rebind, so the list reflects the deleted rows once the
                                        // loader supplies a new cursor.
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じる
                                            pdialog.dismiss();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    /**
     * ダウンロード履歴を削除するメニュー
     */
    private void menuDeleteHistory()
    {
        // 選択されたアイテムがない場合
        if(selectList.isEmpty() == true)
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_alldeletehistory))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs when nothing is ticked: every status-2 record is deleted, and files
                        // on disk are left in place.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Cursor cursor = null;
                                    try
                                    {
                                        // ダウンロードリストを取得
                                        cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] {"2"});
                                        // For each row only the id is read. Its notification is
                                        // cancelled and its record is deleted; the save path
                                        // columns are not needed here.
                                        if(cursor.moveToFirst() == true)
                                        {
                                            do
                                            {
                                                // データを取得して削除
                                                long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));

                                                // 通知バーを削除
                                                removeNotify(id);

                                                // データを削除
                                                TableDownload.delete(id);
                                            }while(cursor.moveToNext() == true);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        // A failure stops the loop at that row and is logged;
                                        // records already deleted stay deleted.
                                        Util.LogError(ex);
                                    }
                                    finally
                                    {
                                        SQLiteProvider.closeCursor(cursor);
                                    }

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        // Only the spinner is closed. Removed rows leave the list
                                        // when the loader delivers a new cursor.
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じる
                                            pdialog.dismiss();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
        else
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_selectdeletehistory))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs for ticked rows: their records are deleted inside one
                        // SQLiteProvider transaction, and their files are kept.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each record delete goes through the transaction's
                                    // TransactionDatabase, and selectList is cleared at the end of
                                    // the same callback, so no ticks remain for ids that no longer
                                    // exist.
                                    SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
                                        @Override
                                        public void onExecuteDatabase(SQLiteProvider.TransactionDatabase database) {
                                            // 選択リストのデータを削除
                                            for(Iterator<Long> itr = selectList.iterator(); itr.hasNext();)
                                            {
                                                // Before each record is deleted, the notification
                                                // with that id is cancelled.
                                                long id = itr.next();

                                                // 通知バーを削除
                                                removeNotify(id);

                                                // データを削除
                                                database.delete(TableDownload.Column.ID.column + " = ?", new String[] {String.valueOf(id)});
                                            }

                                            // 選択リストを削除
                                            selectList.clear();
                                        }

                                        @Override
                                        public void onError(Exception ex) {

                                        }
                                    });

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        // No rebind follows; the list updates through the loader.
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じる
                                            pdialog.dismiss();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    /**
     * 再ダウンロードするメニュー
     */
    private void menuReDownload()
    {
        // 選択されたアイテムが存在しない場合
        if(selectList.isEmpty() == true)
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_allredownload))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs when nothing is ticked: every status-2 row is queued for download
                        // again.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Cursor cursor = null;
                                    try
                                    {
                                        // ダウンロードリストを取得
                                        cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] {"2"});
                                        // An empty result queues nothing, but the spinner is still
                                        // closed below.
                                        if(cursor.moveToFirst() == true)
                                        {
                                            // Each row is restarted through the id overload of
                                            // DownloadService.startDownload. Unlike the long-press
                                            // re-download, existing files are not deleted first
                                            // and ids are not removed from selectList.
                                            do
                                            {
                                                // データを取得
                                                long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));

                                                // ダウンロード実行
                                                DownloadService.startDownload(getActivity(), id);
                                            }while(cursor.moveToNext() == true);
                                        }
                                    }
                                    catch(Exception ex)
                                    {
                                        // An exception stops the loop, so rows after the failing
                                        // one are not restarted.
                                        Util.LogError(ex);
                                    }
                                    finally
                                    {
                                        SQLiteProvider.closeCursor(cursor);
                                    }

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        // Only the spinner is closed. Row status changes reach the
                                        // list through the loader.
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じる
                                            pdialog.dismiss();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
        else
        {
            // アラートダイアログを作成
            new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(App.getStrings(R.string.download_list_title))
                    .setMessage(App.getStrings(R.string.dialog_message_selectredownload))
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        // Runs for ticked rows: each selected id is restarted by id.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // プログレスダイアログを表示
                            final ProgressDialog pdialog = new ProgressDialog(getActivity());
                            pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
                            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            pdialog.setCancelable(false);
                            pdialog.show();

                            // スレッド生成
                            Thread thread = new Thread(new Runnable() {
                                // The loop reads selectList from the worker thread, and the UI
                                // thread can change that set through the row checkboxes.
                                @Override
                                public void run() {
                                    // 選択リストのデータを処理
                                    for(Iterator<Long> itr = selectList.iterator(); itr.hasNext();)
                                    {
                                        // データを取得してダウンロード実行
                                        long id = itr.next();
                                        // getActivity() is read on the worker thread for every id,
                                        // so it reflects whatever activity the fragment is
                                        // attached to at that moment.
                                        DownloadService.startDownload(getActivity(), id);
                                    }

                                    // UIスレッドで処理
                                    App.getHandler().post(new Runnable() {
                                        // The dismissal is posted before selectList is cleared, so
                                        // the spinner may close before or after the set empties.
                                        @Override
                                        public void run() {
                                            // プログレスダイアログを閉じる
                                            pdialog.dismiss();
                                        }
                                    });

                                    // 選択リストを削除
                                    selectList.clear();
                                }
                            });
                            // The thread is started only after confirmation; cancelling the dialog
                            // leaves both the selection and the rows untouched.
                            thread.start();
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    /**
     * フラグメントマネージャーが取得できるまで遅延してMenuNormalを表示する処理
     */
    private void onPopBackstackLooper()
    {
        // 遅延して実行
        App.getHandler().postDelayed(new Runnable() {
            // Runs 100 ms after posting. Each pass either reschedules itself or hands off to
            // onPopBackstack once the fragment manager exists.
            @Override
            public void run() {
                // Once menuNormalFragment exists, onPopBackstack has already run, so the retry
                // chain stops here instead of adding the menu a second time.
                if(menuNormalFragment == null)
                {
                    // 再度処理を呼び出し
                    FragmentManager manager = getFragmentManager();
                    if(manager == null)
                        onPopBackstackLooper();
                    else
                        onPopBackstack();
                }
            }
        }, 100);
    }

    /**
     * 通知を削除
     * @param id ID
     */
    public void removeNotify(long id)
    {
        // The NotificationManager is fetched lazily from the activity on the first call and reused
        // afterwards.
        try
        {
            // 通知バーを削除
            if(notificationManager == null)
                notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The download id is cast to int to serve as the notification id, so ids beyond the
            // int range wrap: 4294967301 (2^32 + 5) cancels notification 5. Any exception is
            // swallowed, for example when getActivity() returns null after detach.
            notificationManager.cancel((int)id);
        }
        catch(Exception ignore){}
    }

    /**
     * リスト用のアダプタ
     */
    class ListAdapter extends CursorAdapter
    {
        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param c カーソル
         */
        public ListAdapter(Context context, Cursor c)
        {
            // FLAG_REGISTER_CONTENT_OBSERVER registers an observer on the cursor. Without
            // FLAG_AUTO_REQUERY the adapter does not requery by itself, so new rows arrive through
            // swapCursor in onLoadFinished.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * ビューの作成
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Passing the parent with attachToRoot false lets the row use the parent's layout
            // params while the ListView does the attaching.
            return App.inflate(context, R.layout.activity_downloadlist_layout_item_cancel, parent, false);
        }

        /**
         * ビューのバインド
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // データを取得
            final long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
            // The file name shown as the title is the SAVEFILE column, the same value the bulk
            // delete methods combine with SAVEDIR.
            String filename = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
            String dir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
            // The status line uses this File to check, on each bind, whether the saved file still
            // exists.
            File file = new File(new File(dir), filename);
            // DOWNLOADSIZE is the byte count shown in the status line.
            long total = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.DOWNLOADSIZE.column));

            // ファイルタイトルを設定
            TextView title = (TextView)view.findViewById(R.id.DownloadListRowFile);
            title.setText(filename);

            // チェックボックスを設定
            CheckBox check = (CheckBox)view.findViewById(R.id.DownloadListRowCheckBox);
            // The new listener is installed before setChecked. A recycled row still carries the
            // listener of the row it last showed, so if setChecked ran first it would change that
            // old row's id. For example, a view moving from ticked row 7 to unticked row 9 would
            // otherwise remove 7 from selectList.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A tick adds the id and an untick removes it, keeping selectList in step with
                    // what is on screen.
                    if(isChecked == true)
                    {
                        // データを選択リストに追加
                        if(selectList.contains(id) == false)
                            selectList.add(id);
                    }
                    else
                        selectList.remove(id);
                }
            });
            // The box is set from selectList, so ticks survive scrolling and rebinding. Because
            // the listener is already installed, this call only writes back the state the set
            // already holds.
            check.setChecked(selectList.contains(id));

            // ステータスを設定
            TextView status = (TextView)view.findViewById(R.id.DownloadListRowStatus);
            String add = "";
            // When the saved file is missing, an extra string from download_list_completed_delete
            // is appended. This is what the rebinds after the file-delete actions make visible.
            if(file.exists() == false)
                add = App.getStrings(R.string.download_list_completed_delete);
            // The text is the formatted size, then the download_list_cancel string, then the
            // optional suffix. Formatter.formatFileSize turns the byte count into a short,
            // locale-aware size.
            status.setText(Formatter.formatFileSize(getActivity(), total) + App.getStrings(R.string.download_list_cancel) + add);

            // テキストパネルのイベントを設定
            View textPanel = view.findViewById(R.id.DownloadListRowTextPanel);
            textPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // A long press on the text panel opens the per-row action dialog.
            textPanel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemLongClick(id);
                    // Returning true marks the long press as consumed, so the panel's click
                    // listener does not also fire.
                    return true;
                }
            });
        }
    }

    /**
     * 通常メニューを表示するフラグメント
     */
    public static class MenuNormalFragment extends Fragment
    {
        /**
         * メニュー選択のリスナー
         */
        public interface OnMenuListener
        {
            /**
             * 再ダウンロードメニュー
             */
            void onReDownload();

            /**
             * ファイル削除メニュー
             */
            void onDeleteFile();

            /**
             * 履歴削除メニュー
             */
            void onDeleteHistory();

            /**
             * ファイル、履歴削除メニュー
             */
            void onDeleteFileHistory();
        }

        /** TAGキー */
        public static final String TAG = "MenuNormalFragment";

        /** メニュー選択のリスナー */
        public OnMenuListener listener = null;

        /**
         * フラグメント作成時
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // setHasOptionsMenu(true) lets this fragment add its items to the activity's options
            // menu while it is attached. This is why adding and removing it in onPopBackstack and
            // onRemoveBackstack shows and hides the four actions.
            super.onCreate(savedInstanceState);

            // オプションメニューフラグを設定
            setHasOptionsMenu(true);
        }

        /**
         * オプションメニューの作成
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            // メニュー追加
            MenuItem item = menu.add(
                    Menu.NONE,
                    1, 0,
                    App.getResourceArrayStringValue(
                            jp.norletor.pigsty.HabitBrowser.R.array.downloadlist_context_cancel,
                            0,
                            "Re download"
                    )
            );
            // Item id 1 uses index 0 of downloadlist_context_cancel, the same label as the first
            // entry of the long-press dialog. SHOW_AS_ACTION_NEVER keeps the item in the overflow
            // menu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Item id 2 takes its label from index 1, matching the second long-press entry.
            item = menu.add(
                    Menu.NONE,
                    2, 0,
                    App.getResourceArrayStringValue(
                            jp.norletor.pigsty.HabitBrowser.R.array.downloadlist_context_cancel,
                            1,
                            "Delete file"
                    )
            );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Item id 3 takes its label from index 2, matching the third long-press entry.
            item = menu.add(
                    Menu.NONE,
                    3, 0,
                    App.getResourceArrayStringValue(
                            jp.norletor.pigsty.HabitBrowser.R.array.downloadlist_context_cancel,
                            2,
                            "Delete history"
                    )
            );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Item id 4 takes its label from index 3, matching the fourth long-press entry.
            item = menu.add(
                    Menu.NONE,
                    4, 0,
                    App.getResourceArrayStringValue(
                            jp.norletor.pigsty.HabitBrowser.R.array.downloadlist_context_cancel,
                            3,
                            "Delete history and file"
                    )
            );
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        /**
         * オプションメニュー選択時
         * @param item メニューアイテム
         * @return 処理したらtrue
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // noupdate stays true for the four handled ids. With no listener, or for any other id,
            // the result is whatever the base Fragment returns.
            boolean noupdate = true;

            // リスナーの設定がない場合
            if(listener == null)
                noupdate = super.onOptionsItemSelected(item);
            else
            {
                // メニュー選択別に処理
                switch(item.getItemId())
                {
                    // 再ダウンロードメニュー
                    case 1:
                        // Ids 1 to 4 are the ones assigned in onCreateOptionsMenu. Each calls one
                        // listener method, which this fragment's owner wires to menuReDownload,
                        // menuDeleteFile, menuDeleteHistory and menuDeleteFileHistory in that
                        // order.
                        listener.onReDownload();
                        break;

                    // ファイル削除メニュー
                    case 2:
                        listener.onDeleteFile();
                        break;

                    // 履歴削除メニュー
                    case 3:
                        listener.onDeleteHistory();
                        break;

                    // 履歴ファイル削除メニュー
                    case 4:
                        listener.onDeleteFileHistory();
                        break;

                    default:
                        // Unknown ids, such as items added by the activity or other fragments, go
                        // to the base implementation so they are not reported as handled here.
                        noupdate = super.onOptionsItemSelected(item);
                        break;
                }
            }
            // A true result tells the menu system the selection was handled, which stops it from
            // passing the item on further.
            return noupdate;
        }
    }
}
