/*
 * Shows download rows whose status column equals 4, newest start date first, and lets the user
 * retry them, delete their saved files, delete the rows, or do both. A CursorLoader feeds cursors
 * into ListAdapter, which draws each row and records checked row ids in selectList. That set is
 * the state the actions share: when it is empty, an overflow-menu action covers every row with
 * status 4, otherwise only the checked ids. Actions come from a per-row long-press dialog or from
 * the headless MenuNormalFragment, whose menu items reach this class through OnMenuListener.
 * onPopBackstack must run to attach that fragment. Each menu action confirms first, then does its
 * file and database work on a new thread behind a non-cancelable progress dialog.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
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

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ダウンロードエラーのリストフラグメント
 *
 */
public class DownloadErrorListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * ダウンロードリスト - ダウンロードエラーのリストビュー
	 */
	private ListView listView = null;

	/**
	 * ダウンロードリスト - ダウンロードエラーのリストビューのアダプタ
	 */
	private ListAdapter adapter = null;

	/**
	 * ダウンロードエラーリストで選択されたIDの一覧
	 */
	private HashSet<Long> selectList = new HashSet<Long>();

	/**
	 * 通常のメニューフラグメント
	 */
	private MenuNormalFragment menuNormalFragment = null;

	private void itemClick(long id) {
	}

	/**
	 * 項目の長押しでコンテキストメニューを表示
	 * @param id
	 */
	private void itemLongClick(final long id) {
		// The row is read again by id rather than taken from the adapter's cursor, so the dialog
		// works from the row's current values; if the row is gone, select returns null and no
		// dialog opens.
		final DownloadInfo info = TableDownload.select(id);
		if(info != null) {
			// The dialog items come from the same string array the overflow menu uses, so index 0
			// to 3 match re-download, delete file, delete history and delete history and file in
			// that order.
			new AlertDialog.Builder(getActivity())
				.setTitle(info.getSaveFileName())
				.setCancelable(true)
				.setItems(
						App.getContext().getResources().getStringArray(
								R.array.downloadlist_context_faild), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Each case acts on this one row only, whatever selectList holds;
								// cases 0, 2 and 3 also drop the id from the selection so a later
								// menu action does not reuse it.
								switch(which) {
									case 0:
										// Any partial file is removed before the restart, so the
										// new download does not find an existing file at the save
										// path.
										if(info.getSaveFile().exists()) {
											info.getSaveFile().delete();
										}
										DownloadService.startDownload(getActivity(), info);
										selectList.remove(info.getId());
										break;
									case 1:
										if(info.getSaveFile().exists()) {
											info.getSaveFile().delete();
										}
										// The row stays in the table, so only a rebind is needed;
										// after 300 ms bindView checks file.exists() again and
										// appends the deleted-file label to the status text.
										App.getHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												adapter.notifyDataSetChanged();
											}
										}, 300);
										break;
									case 2:
										// Only the database row is removed; the saved file, if
										// any, stays on disk.
										TableDownload.delete(info.getId());
										selectList.remove(info.getId());
										break;
									case 3:
										if(info.getSaveFile().exists()) {
											info.getSaveFile().delete();
										}
										// The file is deleted at once and the row 300 ms later, on
										// the handler's thread rather than inside the click
										// callback.
										App.getHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												TableDownload.delete(info.getId());
											}
										}, 300);
										selectList.remove(info.getId());
										break;
								}
							}
						})
				.show()
				.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * メニュー - ダウンロードされたファイルを削除
	 */
	private void menuDeleteFile() {
		// 未指定、全部
		if(selectList.isEmpty()) {
			// An empty selection means the whole list: every row with status 4 is affected, not
			// just the visible ones.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_alldeletefile))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog cannot be cancelled, so the user waits until the worker
						// thread posts its dismissal.
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						// File deletion and the query run off the calling thread; only the
						// dismissal and the refresh are posted back through App's handler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Cursor cursor = null;
								try {
									// This is the same filter the loader uses, so the loop walks
									// exactly the rows the list shows.
									cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] { "4" });
									if(cursor.moveToFirst()) {
										do {
											String name = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
											String dir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
											// The path is rebuilt from the SAVEDIR and SAVEFILE
											// columns the same way bindView builds it.
											File file = new File(new File(dir), name);
											if(file.exists()) {
												file.delete();
											}
										} while(cursor.moveToNext());
									}
								} catch(Exception e) {
									// An exception ends the loop early; files already deleted stay
									// deleted, and the cursor is still closed in finally.
									Util.LogError(e);
								} finally {
									SQLiteProvider.closeCursor(cursor);
								}
								// This post sits after the try block, so the dialog is dismissed
								// even when the query failed. notifyDataSetChanged rebinds rows so
								// their status text shows the deleted-file label.
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
										adapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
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
		else {
			// With a selection, only the checked ids are touched. The selection is kept because
			// the rows themselves remain.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_selectdeletefile))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// selectFile returns null for an id with no matching row, and such
								// an id is skipped.
								for(long id : selectList) {
									File file = TableDownload.selectFile(id);
									if(file != null && file.exists()) {
										file.delete();
									}
								}
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
										adapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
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
	 * メニュー - ダウンロード履歴とファイルを削除
	 */
	private void menuDeleteFileHistory() {
		// 未指定、全部
		if(selectList.isEmpty()) {
			// The whole-list variant deletes each file and then its row, one row at a time, with
			// no transaction; an exception stops at the current row.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_alldeletehistoryfile))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								Cursor cursor = null;
								try {
									// Rows are deleted through TableDownload.delete while this
									// cursor is still open over the same table; the cursor keeps
									// iterating its own result set.
									cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] { "4" });
									if(cursor.moveToFirst()) {
										do {
											long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
											String name = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
											String dir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
											File file = new File(new File(dir), name);
											if(file.exists()) {
												file.delete();
											}
											// The row is deleted even when its file was already
											// missing, so rows whose file is gone are cleared as
											// well.
											TableDownload.delete(id);
										} while(cursor.moveToNext());
									}
								} catch(Exception e) {
									Util.LogError(e);
								} finally {
									SQLiteProvider.closeCursor(cursor);
								}
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
										adapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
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
		// 選択式
		else {
			// With a selection, files and rows for the checked ids go together, and the selection
			// is emptied afterwards since those ids no longer exist.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_selectdeletehistoryfile))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The row deletions run inside SQLiteProvider's transaction helper
								// on the download URI. Files are removed as the loop goes, so a
								// rolled-back transaction would not bring files back.
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(long id : selectList) {
											File file = TableDownload.selectFile(id);
											if(file != null && file.exists()) {
												file.delete();
											}
											db.delete(TableDownload.Column.ID.column + " = ?", new String[] { String.valueOf(id) });
										}
										// The selection is cleared inside the transaction
										// callback, after every checked id has been processed.
										selectList.clear();
									}

									@Override
									public void onError(Exception e) {
									}
								});
								// Unlike the file-only action, no adapter refresh is posted here;
								// the list changes through the loader once rows disappear.
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
									}
								});
							}
						}).start();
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
	 * メニュー - ダウンロード履歴を削除
	 */
	private void menuDeleteHistory() {
		// 未指定、全部
		if(selectList.isEmpty()) {
			// Deleting the history alone leaves every downloaded file on disk.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_alldeletehistory))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// A single DELETE removes every row the list shows; the
									// literal 4 matches the loader's selection argument.
									SQLiteProvider.execSQL("DELETE FROM download WHERE " + TableDownload.Column.STATUS.column + " = 4");
								} catch(Exception e) {
									Util.LogError(e);
								}
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
									}
								});
							}
						}).start();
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
		// 選択式
		else {
			// Only database rows for the checked ids are deleted, inside one transaction, and the
			// selection is then cleared.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_selectdeletehistory))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The loop issues one delete per id through the transaction's db
								// handle rather than through TableDownload.delete.
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
										for(long id : selectList) {
											db.delete(TableDownload.Column.ID.column + " = ?", new String[] { String.valueOf(id) });
										}
										selectList.clear();
									}

									@Override
									public void onError(Exception e) {
									}
								});
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
									}
								});
							}
						}).start();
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
	 * メニュー - 再ダウンロード
	 */
	private void menuReDownload() {
		// 未指定、全部
		if(selectList.isEmpty()) {
			// Re-download with no selection restarts every row with status 4, one startDownload
			// call per row id.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_allredownload))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								Cursor cursor = null;
								try {
									// Rows whose download restarts may leave this filter later,
									// but this cursor was already read, so each id is started
									// once.
									cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?", new String[] { "4" });
									if(cursor.moveToFirst()) {
										do {
											long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
											// Here the id form of startDownload is used, unlike
											// the long-press path, and no partial file is deleted
											// first.
											DownloadService.startDownload(getActivity(), id);
										} while(cursor.moveToNext());
									}
								} catch(Exception e) {
									Util.LogError(e);
								} finally {
									SQLiteProvider.closeCursor(cursor);
								}
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
									}
								});
							}
						}).start();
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
		else {
			// Only the checked ids are restarted, and the set is cleared once all of them have
			// been started.
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setTitle(App.getStrings(R.string.download_list_title))
				.setMessage(App.getStrings(R.string.dialog_message_selectredownload))
				.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog pdialog = new ProgressDialog(getActivity());
						pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setCancelable(false);
						pdialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The set is iterated on the worker thread while the UI thread can
								// still change it through checkbox listeners.
								for(long id : selectList) {
									DownloadService.startDownload(getActivity(), id);
								}
								App.getHandler().post(new Runnable() {
									@Override
									public void run() {
										pdialog.dismiss();
									}
								});
								// The set is cleared after the dismissal is posted, on the worker
								// thread, not inside the posted runnable.
								selectList.clear();
							}
						}).start();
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
	 * Scroll position saved in onDestroy and onLoadFinished, then restored with
	 * setSelectionFromTop: the first visible row index and its top pixel offset.
	 */
	int topPosition = 0;
	int topPositionY = 0;

	/**
	 * ポップバックスタックループ用
	 */
	private void onPopBackstackLooper() {
		// Retries every 100 ms while no FragmentManager is available; once one exists, it hands
		// off to onPopBackstack.
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The retry stops as soon as a menu fragment has been created, so repeated loops
				// do not attach it twice.
				if(menuNormalFragment == null) {
					FragmentManager fm = getFragmentManager();
					if(fm == null) {
						onPopBackstackLooper();
					}
					else {
						onPopBackstack();
					}
				}
			}
		}, 100);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The isRecycled flag from AbstractFragment decides whether setup runs. When it is true,
		// the existing adapter, list view and loader are kept.
		if(isRecycled == false) {
			// 初期化処理
			adapter = null;

			// The adapter is reset to null so the first onLoadFinished builds a new one for this
			// list view.
			listView = (ListView) findViewByIdExt(R.id.ActivityDownloadListLayoutListView);

			// ローダー
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection argument 4 is the same status filter that the menu actions' SQL uses, and
		// results are ordered by STARTDATE descending.
		return new CursorLoader(
				getActivity(), TableDownload.getUri(), null,
				TableDownload.Column.STATUS.column + " = ?",
				new String[] { "4" },
				TableDownload.Column.STARTDATE.column + " DESC" );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createFragmentView(inflater, container, R.layout.activity_downloadlist_layout_list_fragment);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The scroll position is stored before the loader is destroyed, so a reused instance can
		// restore it in onLoadFinished.
		topPosition = listView.getFirstVisiblePosition();
		topPositionY = (listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0);
		// Loader id 0 matches the id passed to initLoader in onActivityCreated.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// On the first load the saved scroll position is restored; it is 0 and 0 unless onDestroy
		// stored one earlier.
		if(adapter == null) {
			adapter = new ListAdapter(getActivity(), data);
			listView.setAdapter(adapter);
			listView.setEmptyView(findViewByIdExt(R.id.ListViewNonePanel));
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
		else {
			// The position is captured before the swap, because the new cursor can change the row
			// count and would otherwise move the view.
			topPosition = listView.getFirstVisiblePosition();
			topPositionY = (listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0);
			// swapCursor returns the old cursor without closing it; CursorLoader closes the cursor
			// it replaced.
			adapter.swapCursor(data);
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(adapter != null) {
			try {
				// Clearing the cursor stops the adapter from reading a cursor the loader is about
				// to close.
				adapter.swapCursor(null);
			} catch(Exception e) {
				Util.LogError(e);
			}
		}
	}

	@Override
	public synchronized void onPopBackstack() {
		FragmentManager fm = getFragmentManager();
		if(fm == null) {
			// Without a FragmentManager the menu cannot be attached yet, so the work is deferred
			// to the 100 ms retry loop.
			onPopBackstackLooper();
		}
		else {
			// A fragment under the same tag may already be attached, for example one the framework
			// restored; it is looked up so it can be replaced.
			Fragment normalMenuFragment = fm.findFragmentByTag(MenuNormalFragment.TAG);
			// The menu fragment and its listener are created once and reused; the listener routes
			// each menu item to this fragment's action methods.
			if(menuNormalFragment == null) {
				menuNormalFragment = new MenuNormalFragment();
				menuNormalFragment.listener = new MenuNormalFragment.OnMenuListener() {
					@Override
					public void onDeleteFile() {
						menuDeleteFile();
					}

					@Override
					public void onDeleteFileHistory() {
						menuDeleteFileHistory();
					}

					@Override
					public void onDeleteHistory() {
						menuDeleteHistory();
					}

					@Override
					public void onReDownload() {
						menuReDownload();
					}
				};
			}
			// Removing both the tagged fragment and this instance before adding keeps at most one
			// menu fragment under the tag, and re-adding makes it contribute its options menu
			// again.
			FragmentTransaction ft = fm.beginTransaction();
			if(normalMenuFragment != null) {
				ft.remove(normalMenuFragment);
			}
			ft.remove(menuNormalFragment);
			// The fragment is added without a container, so it has no view and only supplies
			// options-menu items.
			ft.add(menuNormalFragment, MenuNormalFragment.TAG);
			ft.show(menuNormalFragment);
			ft.commit();
		}
	}

	@Override
	public void onRemoveBackstack() {
		FragmentManager fm = getFragmentManager();
		// Nothing is done until the menu fragment has been created by onPopBackstack.
		if(fm != null && menuNormalFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(menuNormalFragment);
			ft.commit();
		}
	}

	/**
	 * ダウンロードエラーのリストごとの表示設定
	 */
	class ListAdapter extends CursorAdapter {

		/**
		 * インスタンスを生成
		 * @param context
		 * @param c
		 */
		public ListAdapter(Context context, Cursor c) {
			// With this flag the adapter watches its cursor for content changes itself, alongside
			// the loader's updates.
			super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The id is final because the checkbox and long-click listeners below capture it for
			// this bound row.
			final long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
			String name = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
			String dir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
			// The same dir and name pair that the menu actions delete, so the file.exists() check
			// below reflects those deletions after a rebind.
			final File file = new File(new File(dir), name);
			// DOWNLOADSIZE is formatted for the status line; it is read as a long, so a null
			// column comes back as 0.
			final long max = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.DOWNLOADSIZE.column));
			
			// ファイル名
			TextView fileView = (TextView) view.findViewById(R.id.DownloadListRowFile);
			fileView.setText(name);
			
			// チェックボックス
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.DownloadListRowCheckBox);
			// The listener is replaced before setChecked. A recycled view still holds the previous
			// row's listener, which would otherwise add or remove the wrong id when the box is
			// reset.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						if(selectList.contains(id) == false) {
							selectList.add(id);
						}
					}
					else {
						selectList.remove(id);
					}
				}
			});
			// The box shows whether this id is selected. With the new listener in place, this call
			// only adds an id already present or removes one already absent, so it never changes
			// the set.
			checkBox.setChecked(selectList.contains(id));

			// ステータス
			TextView statusView = (TextView) view.findViewById(R.id.DownloadListRowStatus);
			String existsFile = "";
			// A missing saved file appends the deleted-file label, so rows where only the file was
			// deleted read differently.
			if(file.exists() == false) {
				existsFile = App.getStrings(R.string.download_list_completed_delete);
			}
			// The status reads as the formatted size followed by the failed label and, when the
			// file is missing, the deleted-file label.
			statusView.setText(Formatter.formatFileSize(getActivity(), max) + App.getStrings(R.string.download_list_failed) + existsFile);
			
			View v = view.findViewById(R.id.DownloadListRowTextPanel);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// Returning true consumes the long press, so no other long-click handling runs after
			// the dialog opens.
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					itemLongClick(id);
					return true;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// レイアウトからViewを生成
			return App.inflate(context, R.layout.activity_downloadlist_layout_item_error, parent, false);
		}
	}

	/**
	 * 通常のメニューフラグメント
	 */
	public static class MenuNormalFragment extends Fragment {

		/**
		 * メニュー通知リスナ
		 */
		public OnMenuListener listener = null;

		/**
		 * フラグメントタグ
		 */
		public static final String TAG = "MenuNormalFragment";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this call the fragment's onCreateOptionsMenu is never called and the four
			// items do not appear.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Item ids run from Menu.FIRST to Menu.FIRST + 3 in the same order as the string
			// array. The English texts are only used when the array lacks that index.
			MenuItem item1 = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, App.getResourceArrayStringValue(R.array.downloadlist_context_faild, 0, "Re download"));
			item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem item2 = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, App.getResourceArrayStringValue(R.array.downloadlist_context_faild, 1, "Delete file"));
			item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem item3 = menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, App.getResourceArrayStringValue(R.array.downloadlist_context_faild, 2, "Delete history"));
			item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem item4 = menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, App.getResourceArrayStringValue(R.array.downloadlist_context_faild, 3, "Delete history and file"));
			item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = true;
			// With no listener set, every item falls through to the default handling and no action
			// runs.
			if(listener == null) {
				ret = super.onOptionsItemSelected(item);
			}
			else {
				// The ids map to the four listener calls by their position in the string array.
				switch(item.getItemId()) {
					case Menu.FIRST:
						// 再ダウンロード
						listener.onReDownload();
						break;
					case Menu.FIRST + 1:
						// ダウンロードされたファイルを削除
						listener.onDeleteFile();
						break;
					case Menu.FIRST + 2:
						// ダウンロード履歴のみ削除
						listener.onDeleteHistory();
						break;
					case Menu.FIRST + 3:
						// ダウンロード履歴、ダウンロードされたファイルを削除
						listener.onDeleteFileHistory();
						break;
					default:
						ret = super.onOptionsItemSelected(item);
						break;
				}
			}
			return ret;
		}

		/**
		 * 通常のメニュー通知リスナ
		 */
		public interface OnMenuListener {

			/**
			 * ダウンロードされたファイルを削除
			 */
			public void onDeleteFile();

			/**
			 * ダウンロード履歴とファイルを削除
			 */
			public void onDeleteFileHistory();

			/**
			 * ダウンロード履歴を削除
			 */
			public void onDeleteHistory();

			/**
			 * 再ダウンロード
			 */
			public void onReDownload();
		}
	}
}
