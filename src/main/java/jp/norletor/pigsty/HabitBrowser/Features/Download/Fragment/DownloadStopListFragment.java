/*
 * Lists the stored downloads whose status column equals 3 and lets the user tick rows. On the
 * ticked rows, or on every such row when none are ticked, it can re-download, cancel, delete the
 * file, delete the record, or delete both. A CursorLoader queries the download table and feeds a
 * CursorAdapter, whose checkboxes fill the shared selectList of row ids; a long press on a row
 * opens a dialog for that row alone. The five bulk actions come from an options-menu child
 * fragment, which this fragment adds when it becomes the top back-stack entry and removes when it
 * leaves. Each bulk action asks for confirmation, shows a spinner, does its work on a new thread,
 * and then closes the spinner.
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
import android.widget.ProgressBar;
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
 * アプリケーションフラグメント：ダウンロード一覧停止リスト
 * 
 * @パッケージ：jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment
 * @クラス名  ：DownloadStopListFragment
 * @日本語名  ：アプリケーションフラグメント：ダウンロード一覧停止リスト
 * 
 */
public class DownloadStopListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Looked up in onActivityCreated; it receives the adapter, and its scroll position is saved
	 * and restored around cursor changes.
	 */
	private ListView listView = null;
	/**
	 * Null until the first onLoadFinished creates it; onActivityCreated resets it to null so a new
	 * load builds a fresh adapter rather than swapping into an old one.
	 */
	private ListAdapter adapter = null;
	/**
	 * Ids of the rows whose checkbox is ticked. Every bulk action reads it: empty means act on all
	 * rows with status 3, non-empty means act only on these ids. The row dialog and several
	 * actions remove or clear entries after acting. It is read on worker threads as well as on the
	 * main thread.
	 */
	private HashSet<Long> selectList = new HashSet<Long>();
	/**
	 * Created once in onPopBackstack and then reused across back-stack changes; while it is null
	 * and this fragment is current, onPopBackstackLooper keeps retrying.
	 */
	private MenuNormalFragment menuNormalFragment = null;
	
	/**
	 * Adapter position of the first visible row, saved in onDestroy and before each cursor swap,
	 * and passed to setSelectionFromTop to restore the scroll.
	 */
	int topPosition = 0;
	/**
	 * Pixel offset of that first row's top edge inside the list; 0 when the list has no child
	 * views.
	 */
	int topPositionY = 0;
	
	// 現在表示中フラグ
	private boolean isCurrent = false;
	
	/**
	 * 項目をタッチされた
	 */
	private void itemClick(long id) {
		// 何もしない
	}
	
	/**
	 * 項目をロングタッチされた
	 */
	private void itemLongClick(long id) {
		// 情報取得
		final DownloadInfo info = TableDownload.select(id);
		// A dialog opens only when a record exists for this id; otherwise the long press does
		// nothing.
		if(info != null) {
			// 項目が存在していたらダイアログを開く
			new AlertDialog.Builder(getActivity())
			.setTitle(info.getSaveFileName())
			.setCancelable(true)
			.setItems(App.getContext().getResources().getStringArray(R.array.downloadlist_context_stopped),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into downloadlist_context_stopped, the same array the
					// options menu takes its five labels from, so cases 0 to 4 must follow that
					// array's order.
					switch(which) {
					// Any existing file at the save path is deleted before the same info is handed
					// to DownloadService to start again, and the id leaves the selection so a
					// later bulk action skips it.
					case 0: // 再ダウンロード
						// ファイルがあったら削除
						if(info.getSaveFile().exists()) {
							info.getSaveFile().delete();
						}
						// 再ダウンロード
						DownloadService.startDownload(getActivity(), info);
						// 選択からも解除
						selectList.remove(info.getId());
						break;
					// Status 2 is written back through TableDownload.update, so the row no longer
					// matches this list's status = 3 query.
					case 1: // キャンセル
						// 状態をキャンセルに
						info.setStatus(2);
						// 状態更新
						TableDownload.update(info);
						// 選択からも解除
						selectList.remove(info.getId());
						break;
					// Only the file goes; the record stays. The adapter is told to redraw 300 ms
					// later on the main handler.
					case 2: // ダウンロードファイル削除
						// ファイルがあったら削除
						if(info.getSaveFile().exists()) {
							info.getSaveFile().delete();
						}
						// 0.3秒後に反映
						App.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Runs on the main thread after the delete, so bindView re-reads
								// the row once the file is gone.
								adapter.notifyDataSetChanged();
							}
						}, 300L);
						break;
					// Removes the record only; the file on disk is left in place.
					case 3: // ダウンロードデータ削除
						// ダウンロードデータ削除
						TableDownload.delete(info.getId());
						// 選択からも解除
						selectList.remove(info.getId());
						break;
					// The file is deleted at once, but the record deletion is posted 300 ms later
					// on the main handler, while the selection is cleared immediately.
					case 4: // ダウンロードファイルとデータ削除
						// ファイルがあったら削除
						if(info.getSaveFile().exists()) {
							info.getSaveFile().delete();
						}
						// 0.3秒後に反映
						App.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// ダウンロードデータ削除
								TableDownload.delete(info.getId());
							}
						}, 300L);
						// 選択からも解除
						selectList.remove(info.getId());
						break;
					}
				}
			})
			.show().setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * 再ダウンロード
	 */
	private void menuReDownload() {
		// An empty selection means the action covers every row with status 3; otherwise only the
		// ticked ids. Every bulk action below uses the same split.
		if(selectList.isEmpty() == true) {
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_allredownload))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// The user cannot close the spinner; only the worker's last step closes it.
					// Every bulk action builds the same spinner.
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 初期化
							Cursor cursor = null;
							// The query runs off the main thread. Any exception is logged, the
							// cursor is closed in finally, and the spinner's dismissal is still
							// posted afterwards.
							try {
								// すべてのダウンロードデータを取得
								cursor = SQLiteProvider.rawQuery(
										"SELECT * FROM download"
										+ " WHERE " + TableDownload.Column.STATUS.column + " = ?",
										new String[] {
											"3"
										});
								// 検索結果が存在する場合
								if(cursor.moveToFirst() == true) {
									// Each matching id is passed to DownloadService.startDownload;
									// the selection is empty in this branch, so nothing is
									// cleared.
									do {
										// データ取得
										long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
										// ダウンロード開始
										DownloadService.startDownload(getActivity(), id);
									} while(cursor.moveToNext() == true);
								}
							} catch (Exception ex) {
								// エラー
								Util.LogError(ex);
							} finally {
								// カーソルクローズ
								SQLiteProvider.closeCursor(cursor);
							}
							// 終了処理
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// 処理中終了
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		} else {
			// Ticked-ids branch: each ticked id is restarted, the dismissal is posted, and then
			// the worker clears the selection.
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_selectredownload))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 選択状態から再ダウンロード
							for(long id : selectList) {
								// ダウンロード開始
								DownloadService.startDownload(getActivity(), id);
							}
							// 終了処理
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// 処理中終了
									pdialog.dismiss();
								}
							});
							// 選択解除
							selectList.clear();
						}
					}).start();
				}
			})
			.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * アイテム：キャンセル
	 */
	private void menuCancel() {
		// Same split as menuReDownload: no ticks means every row with status 3.
		if(selectList.isEmpty() == true) {
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_allcancel))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 初期化
							Cursor cursor = null;
							// For each matching row the id goes to the download service's
							// cancelDownload. When App.getDownloadService() returns null the id is
							// passed over. No database row is changed here.
							try {
								// すべてのダウンロードデータを取得
								cursor = SQLiteProvider.rawQuery(
										"SELECT * FROM download"
										+ " WHERE " + TableDownload.Column.STATUS.column + " = ?",
										new String[] {
											"3"
										});
								// 検索結果が存在する場合
								if(cursor.moveToFirst() == true) {
									do {
										// データ取得
										long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
										// ダウンロードキャンセル
										if(App.getDownloadService() != null) {
											App.getDownloadService().cancelDownload(id);
										}
									} while(cursor.moveToNext() == true);
								}
							} catch (Exception ex) {
								// エラー
								Util.LogError(ex);
							} finally {
								// カーソルクローズ
								SQLiteProvider.closeCursor(cursor);
							}
							// 終了処理
							pdialog.dismiss();
						}
					}).start();
				}
			})
			.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		} else {
			// Each ticked id is cancelled through the service when one is available, then the
			// selection is cleared before the spinner closes.
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_selectcancel))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 選択状態からキャンセル
							for(long id : selectList) {
								// ダウンロードキャンセル
								if(App.getDownloadService() != null) {
									App.getDownloadService().cancelDownload(id);
								}
							}
							// 選択解除
							selectList.clear();
							// 終了処理
							pdialog.dismiss();
						}
					}).start();
				}
			})
			.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * アイテム：ダウンロードファイル削除
	 */
	private void menuDeleteFile() {
		// Removes only the files, so the records and rows remain; the list is redrawn through
		// notifyDataSetChanged once the worker posts back.
		if(selectList.isEmpty() == true) {
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_alldeletefile))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 初期化
							Cursor cursor = null;
							try {
								// すべてのダウンロードデータを取得
								cursor = SQLiteProvider.rawQuery(
										"SELECT * FROM download"
										+ " WHERE " + TableDownload.Column.STATUS.column + " = ?",
										new String[] {
											"3"
										});
								// 検索結果が存在する場合
								if(cursor.moveToFirst() == true) {
									// The path is rebuilt from the row's save directory and save
									// file name columns; a row whose file no longer exists is
									// skipped.
									do {
										// データ取得
										String saveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
										String saveDir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
										// ファイル削除
										File file = new File(new File(saveDir), saveFileName);
										if(file.exists() == true) {
											// ファイル削除
											file.delete();
										}
									} while(cursor.moveToNext() == true);
								}
							} catch (Exception ex) {
								// エラー
								Util.LogError(ex);
							} finally {
								// カーソルクローズ
								SQLiteProvider.closeCursor(cursor);
							}
							// 終了処理
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// 処理中終了
									pdialog.dismiss();
									// リスト変更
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		} else {
			// For ticked ids the file comes from TableDownload.selectFile; a null result or a
			// missing file is skipped. The selection is cleared and the list redrawn on the main
			// thread.
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_selectdeletefile))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 選択状態から削除
							for(long id : selectList) {
								// ダウンロードデータからファイルを取得
								File file = TableDownload.selectFile(id);
								if(file != null) {
									// ファイルが存在していたら削除
									if(file.exists() == true) {
										file.delete();
									}
								}
							}
							// 終了処理
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									pdialog.dismiss();
									// 選択解除
									selectList.clear();
									// リスト変更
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * アイテム：ダウンロードデータ削除
	 */
	private void menuDeleteHistory() {
		// One DELETE statement removes every record with status 3; the files stay on disk.
		if(selectList.isEmpty() == true) {
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_alldeletehistory))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// An error is only logged; the spinner is dismissed either way.
							try {
								// すべてのダウンロードデータを削除
								SQLiteProvider.execSQL("DELETE FROM download"
										+ " WHERE " + TableDownload.Column.STATUS.column + " = 3");
							} catch (Exception ex) {
								// エラー
								Util.LogError(ex);
							}
							// 終了処理
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// 処理中終了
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		} else {
			// All ticked ids are deleted inside one SQLiteProvider transaction on the download
			// URI, one delete per id, and the selection is cleared inside the same callback.
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_selectdeletehistory))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// トランザクション開始
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
								// The id is bound as a string argument to the where clause on the
								// id column.
								@Override
								public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
									// 選択状態から削除
									for(long id : selectList) {
										// ダウンロードデータを削除
										db.delete(TableDownload.Column.ID.column + " = ?", new String[] { String.valueOf(id) });
									}
									// 選択解除
									selectList.clear();
								}
								// Nothing is done on error; the dismissal below still runs.
								@Override
								public void onError(Exception ex) {
									// 何もしない
								}
							});
							// 終了処理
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * アイテム：ダウンロードファイルとデータ削除
	 */
	private void menuDeleteFileHistory() {
		// Deletes the file and then the record, either for every row with status 3 or for the
		// ticked ids.
		if(selectList.isEmpty() == true) {
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_alldeletehistoryfile))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 初期化
							Cursor cursor = null;
							try {
								// すべてのダウンロードデータを取得
								cursor = SQLiteProvider.rawQuery(
										"SELECT * FROM download"
										+ " WHERE " + TableDownload.Column.STATUS.column + " = ?",
										new String[] {
											"3"
										});
								// 検索結果が存在する場合
								if(cursor.moveToFirst() == true) {
									// For each row the file path is read from the cursor and the
									// file deleted first, then the record is removed through
									// TableDownload.delete.
									do {
										// データ取得
										long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
										String saveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
										String saveDir = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
										// ファイル削除
										File file = new File(new File(saveDir), saveFileName);
										if(file.exists() == true) {
											// ファイル削除
											file.delete();
										}
										// ダウンロードデータ削除
										TableDownload.delete(id);
									} while(cursor.moveToNext() == true);
								}
							} catch (Exception ex) {
								// エラー
								Util.LogError(ex);
							} finally {
								// カーソルクローズ
								SQLiteProvider.closeCursor(cursor);
							}
							// 終了処理
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// 処理中終了
									pdialog.dismiss();
									// リスト更新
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		} else {
			// Inside one transaction, each ticked id's file is looked up by id and deleted before
			// that id's record is removed.
			new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(App.getStrings(R.string.download_list_title))
			.setMessage(App.getStrings(R.string.dialog_message_selectdeletehistoryfile))
			.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 処理中
					final ProgressDialog pdialog = new ProgressDialog(getActivity());
					pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
					pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdialog.setCancelable(false);
					pdialog.show();
					// バックグラウンドで処理
					new Thread(new Runnable() {
						@Override
						public void run() {
							// トランザクション開始
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
									// 選択状態から削除
									for(long id : selectList) {
										// ダウンロードデータからファイルを取得
										File file = TableDownload.selectFile(id);
										if(file != null) {
											// ファイルが存在していたら削除
											if(file.exists() == true) {
												file.delete();
											}
										}
										// ダウンロードデータを削除
										db.delete(TableDownload.Column.ID.column + " = ?", new String[] { String.valueOf(id) });
									}
									// 選択解除
									selectList.clear();
								}
								@Override
								public void onError(Exception ex) {
									// 何もしない
								}
							});
							// 終了処理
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
					// 何もしない
				}
			})
			.show().setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * バックスタック画面戻り時に呼び出すルーパー
	 */
	private void onPopBackstackLooper() {
		// Retries every 100 ms while this fragment is current and its menu fragment is still null.
		// Once getFragmentManager is non-null it calls onPopBackstack, which creates the menu
		// fragment and so ends the retries. If isCurrent turns false, the retries also stop.
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 現在表示中で子フラグメントの存在確認する
				if(isCurrent == true && menuNormalFragment == null) {
					// フラグメントマネージャー取得
					FragmentManager fman = getFragmentManager();
					// Still no manager: schedule another round.
					if(fman == null) {
						onPopBackstackLooper();
					} else {
						onPopBackstack();
					}
				}
			}
		}, 100L);
	}
	
	/**
	 * アクティビティ作成時
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// isRecycled comes from the base class. When it is false the adapter is dropped and loader
		// 0 is started, so the next onLoadFinished builds a new adapter. The loader queries
		// TableDownload's URI for status = 3, newest start date first.
		super.onActivityCreated(savedInstanceState);
		// リサイクルされていなかったら呼び出し
		if(isRecycled == false) {
			// 初期化
			adapter = null;
			// リストビュー取得
			listView = (ListView)findViewByIdExt(R.id.ActivityDownloadListLayoutListView);
			// ローダー
			getLoaderManager().initLoader(0, null, this);
		}
	}
	
	/**
	 * ローダー作成
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// ダウンロードデータローダー
		return new CursorLoader(
				getActivity(),
				TableDownload.getUri(), null,
				TableDownload.Column.STATUS.column + " = ?",
				new String[] {
					"3"
				},
				TableDownload.Column.STARTDATE.column + " DESC");
	}
	
	/**
	 * フラグメントビュー作成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ビュー作成
		return createFragmentView(inflater, container, R.layout.activity_downloadlist_layout_list_fragment);
	}
	
	/**
	 * フラグメント破棄時
	 */
	@Override
	public void onDestroy() {
		// The first visible position and its offset are saved so a later load of this instance can
		// scroll back, and then loader 0 is destroyed.
		super.onDestroy();
		// リスト位置保存
		topPosition = listView.getFirstVisiblePosition();
		// getChildAt(0) is read only when the list has children; an empty list stores offset 0.
		topPositionY = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;
		// ローダー破棄
		getLoaderManager().destroyLoader(0);
	}
	
	/**
	 * ローダー設定終了
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// アダプタを設定
		if(adapter == null) {
			// 初回のアダプター作成
			adapter = new ListAdapter(getActivity(), data);
			// リストビューにアダプターを設定
			listView.setAdapter(adapter);
			// 項目が見つからなかった場合の通知設定
			listView.setEmptyView((View)findViewByIdExt(R.id.ListViewNonePanel));
			// 最終位置を設定
			listView.setSelectionFromTop(topPosition, topPositionY);
		} else {
			// リスト位置保存
			topPosition = listView.getFirstVisiblePosition();
			// The position is captured before swapCursor so the list returns to the same row after
			// the new cursor replaces the old one. swapCursor hands the old cursor back without
			// closing it, and the loader keeps ownership.
			topPositionY = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;
			// カーソルを再設定
			adapter.swapCursor(data);
			// 最終位置を設定
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}
	
	/**
	 * ローダー終了
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor the loader is releasing; a null adapter means no cursor was ever
		// bound. Any exception is logged.
		if(adapter != null) {
			// カーソル終了を通知
			try {
				adapter.swapCursor(null);
			} catch (Exception ex) {
				// エラー
				Util.LogError(ex);
			}
		}
	}
	
	/**
	 * バックスタックにより一番上のフラグメントになった場合に呼び出されるイベント
	 */
	@Override
	public synchronized void onPopBackstack() {
		// 現在表示中フラグを立てる
		isCurrent = true;
		// フラグメント取得
		FragmentManager fman = getFragmentManager();
		// With no manager yet, onPopBackstackLooper takes over. Otherwise any fragment under
		// MenuNormalFragment.TAG is removed, and this fragment's own menu instance is removed and
		// added again under that tag, so after the commit the tag belongs to this fragment's menu.
		if(fman == null) {
			onPopBackstackLooper();
		} else {
			// 通常メニューのフラグメント存在を取得
			Fragment createFragmentMenu = fman.findFragmentByTag(MenuNormalFragment.TAG);
			// フラグメントが未作成の場合
			if(menuNormalFragment == null) {
				// フラグメントを作成
				menuNormalFragment = new MenuNormalFragment();
				// オプションメニューフラグメントにリスナー設定
				menuNormalFragment.listener = new MenuNormalFragment.OnMenuListener() {
					// Each menu callback only calls the matching bulk action of this fragment,
					// which then reads selectList.
					@Override
					public void onReDownload() {
						// 再ダウンロード
						menuReDownload();
					}
					@Override
					public void onDeleteHistory() {
						// ダウンロード履歴削除
						menuDeleteHistory();
					}
					@Override
					public void onDeleteFileHistory() {
						// ダウンロードファイルとデータ削除
						menuDeleteFileHistory();
					}
					@Override
					public void onDeleteFile() {
						// ダウンロードファイル削除
						menuDeleteFile();
					}
					@Override
					public void onCancel() {
						// ダウンロードキャンセル
						menuCancel();
					}
				};
			}
			// フラグメントトランザクション作成
			FragmentTransaction ft = fman.beginTransaction();
			// 存在していた場合
			if(createFragmentMenu != null) {
				// 削除
				ft.remove(createFragmentMenu);
			}
			// 現在のフラグメントを削除
			ft.remove(menuNormalFragment);
			// フラグメント追加
			ft.add(menuNormalFragment, MenuNormalFragment.TAG);
			// 表示
			ft.show(menuNormalFragment);
			// コミット
			ft.commit();
		}
	}
	
	/**
	 * バックスタックにより別画面へ移動する場合
	 */
	@Override
	public void onRemoveBackstack() {
		// 現在表示中フラグを下げる
		isCurrent = false;
		// フラグメント取得
		FragmentManager fman = getFragmentManager();
		// With no manager nothing is removed; the menu fragment object is kept for reuse by the
		// next onPopBackstack.
		if(fman != null) {
			// フラグメントが作成済みの場合
			if(menuNormalFragment != null) {
				// フラグメントトランザクション作成
				FragmentTransaction ft = fman.beginTransaction();
				// 現在のフラグメントを削除
				ft.remove(menuNormalFragment);
				// コミット
				ft.commit();
			}
		}
	}
	/**
	 * 【カスタムリストアダプター】
	 * 
	 * @パッケージ：jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment
	 * @クラス名  ：DownloadStopListFragment:ListAdapter
	 * @日本語名  ：カスタムリストアダプター
	 * 
	 */
	class ListAdapter extends CursorAdapter {
		
		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 * @param c カーソル
		 */
		public ListAdapter(Context context, Cursor c) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter register a content observer on each
			// cursor it holds.
			super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
		/**
		 * ビューにデータを設定
		 * @param view ビュー
		 * @param context コンテキスト
		 * @param cursor カーソル
		 */
		@Override
		public void bindView(final View view, Context context, Cursor cursor) {
			// 情報取得
			final long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
			String saveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
			// Total size and received bytes feed both the progress bar and the status text built
			// by DownloadInfo.createStopString.
			long downloadSize = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.DOWNLOADSIZE.column));
			long progress = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.PROGRESS.column));
			
			// ファイル名
			TextView txtDownloadListRowFile = (TextView)view.findViewById(R.id.DownloadListRowFile);
			// ファイル名を設定
			txtDownloadListRowFile.setText(saveFileName);
			
			// チェックボックス取得
			CheckBox ckDownloadListRowCheckBox = (CheckBox)view.findViewById(R.id.DownloadListRowCheckBox);
			// チェックボックスのリスナーを設定
			ckDownloadListRowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// The listener is set before the setChecked call below because row views are
				// recycled. setChecked fires whichever listener is attached, and this one is bound
				// to the current row's id, so the call only confirms that id's state instead of
				// changing the selection of the row the view showed before.
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// チェックボックスのチェックが入った場合
					if(isChecked == true) {
						// まだ選択状態でない場合
						if(selectList.contains(id) == false) {
							// 選択状態に追加
							selectList.add(id);
						}
					} else {
						// 選択状態から削除
						selectList.remove(id);
					}
				}
			});
			// チェック状態に設定
			ckDownloadListRowCheckBox.setChecked(selectList.contains(id));
			
			// 進捗プログレス取得
			ProgressBar pbDownloadListRowProgress = (ProgressBar)view.findViewById(R.id.DownloadListRowProgress);
			// 進捗プログレスの範囲を設定
			// int の範囲に収まるように縮尺を計算
			long scale = Math.max(1L, downloadSize / Integer.MAX_VALUE + 1);
			// ProgressBar takes ints, so both values are divided by scale = downloadSize /
			// Integer.MAX_VALUE + 1, which is at least 1. Example: downloadSize 5,000,000,000
			// divided by 2,147,483,647 is 2, so scale is 3; max becomes 1,666,666,666, and a
			// progress of 2,500,000,000 shows as 833,333,333. Sizes up to Integer.MAX_VALUE keep
			// scale 1. A size of 0 gives max 0 and an indeterminate bar.
			pbDownloadListRowProgress.setMax((int)(downloadSize / scale));
			// 進捗状況を設定
			pbDownloadListRowProgress.setProgress((int)(progress / scale));
			// 進捗状況が不明な場合
			pbDownloadListRowProgress.setIndeterminate(downloadSize <= 0);
			
			// テキスト取得
			TextView txtDownloadListRowStatus = (TextView)view.findViewById(R.id.DownloadListRowStatus);
			// テキスト設定
			txtDownloadListRowStatus.setText(DownloadInfo.createStopString(getActivity(), progress, downloadSize));
			
			// テキストパネル
			View panelDownloadListRowTextPanel = view.findViewById(R.id.DownloadListRowTextPanel);
			// テキストパネルのクリックを設定
			panelDownloadListRowTextPanel.setOnClickListener(new View.OnClickListener() {
				// A short tap goes to itemClick, which does nothing.
				@Override
				public void onClick(View v) {
					// 項目をクリックした場合
					itemClick(id);
				}
			});
			// テキストパネルのロングクリックを設定
			panelDownloadListRowTextPanel.setOnLongClickListener(new View.OnLongClickListener() {
				// A long press opens the per-row dialog and returns true, so no further long-click
				// handling runs.
				@Override
				public boolean onLongClick(View v) {
					// 項目をロングタップした場合
					itemLongClick(id);
					// 処理済みフラグ
					return true;
				}
			});
		}
		
		/**
		 * Only inflates the stopped-row layout; all data and listeners are set in bindView, so
		 * recycled and new views are handled the same way.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// ビュー作成
			return App.inflate(context, R.layout.activity_downloadlist_layout_item_stop, parent, false);
		}
	}
	
	/**
	 * フラグメント：通常メニュー
	 * 
	 * @パッケージ：jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment
	 * @クラス名  ：DownloadStopListFragment:MenuNormalFragment
	 * @日本語名  ：フラグメント：通常メニュー
	 * 
	 */
	public static class MenuNormalFragment extends Fragment {
		
		/**
		 * The tag onPopBackstack uses to find and register the menu fragment in the fragment
		 * manager.
		 */
		public static final String TAG = "MenuNormalFragment";
		
		/**
		 * 【オプションメニューリスナー】
		 * 
		 * @パッケージ：jp.norletor.pigsty.HabitBrowser.Features.Download.Fragment
		 * @クラス名  ：DownloadStopListFragment:MenuNormalFragment:OnMenuListener
		 * @日本語名  ：オプションメニューリスナー
		 * 
		 */
		public interface OnMenuListener {
			/**
			 * One method for each options item; the host fragment sets listener in onPopBackstack,
			 * and each method starts one bulk action.
			 */
			void onReDownload();
			void onDeleteHistory();
			void onDeleteFileHistory();
			void onDeleteFile();
			void onCancel();
		}
		
		// リスナー
		public OnMenuListener listener = null;
		
		/**
		 * フラグメントが作成された場合
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// setHasOptionsMenu makes the host call this fragment's onCreateOptionsMenu and
			// onOptionsItemSelected.
			super.onCreate(savedInstanceState);
			// フラグメントオプションメニュー設定
			setHasOptionsMenu(true);
		}
		
		/**
		 * オプションメニュー作成
		 * @param menu メニュー
		 * @param inflater メニューインフレーター
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// 再ダウンロード
			MenuItem menuReDownload = menu.add(0, 1, 0, 
					App.getResourceArrayStringValue(R.array.downloadlist_context_stopped, 0, "Resume"));
			// Ids 1 to 5 are the keys onOptionsItemSelected switches on. Labels come from the same
			// array as the row dialog, at indexes 0 to 4, with a default text passed alongside.
			// SHOW_AS_ACTION_NEVER keeps every item in the overflow menu.
			menuReDownload.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// ダウンロードキャンセル
			MenuItem menuCancel = menu.add(0, 2, 0,
					App.getResourceArrayStringValue(R.array.downloadlist_context_stopped, 1, "Cancel"));
			menuCancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// ダウンロードファイル削除
			MenuItem menuDeleteFile = menu.add(0, 3, 0,
					App.getResourceArrayStringValue(R.array.downloadlist_context_stopped, 2, "Delete file"));
			menuDeleteFile.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// ダウンロードデータ削除
			MenuItem menuDeleteHistory = menu.add(0, 4, 0,
					App.getResourceArrayStringValue(R.array.downloadlist_context_stopped, 3, "Delete history"));
			menuDeleteHistory.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			// ダウンロードファイルとデータ削除
			MenuItem menuDeleteFileHistory = menu.add(0, 5, 0,
					App.getResourceArrayStringValue(R.array.downloadlist_context_stopped, 4, "Delete file and history"));
			menuDeleteFileHistory.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		/**
		 * オプションメニュー選択アイテム
		 * @param item メニューアイテム
		 * @return true=処理済/false=未処理
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// With no listener, or for an unknown id, the item goes to the base Fragment; the five
			// known ids call the listener and return true.
			boolean isAction = false;
			// リスナーが存在しない場合
			if(listener == null) {
				// 仕方がないので終了
				isAction = super.onOptionsItemSelected(item);
			} else {
				// 各メニューアイテムの処理
				switch(item.getItemId()) {
				// These ids must match those given in onCreateOptionsMenu: 1 re-download, 2
				// cancel, 3 delete file, 4 delete record, 5 delete both.
				case 1:
					// 再ダウンロード
					listener.onReDownload();
					// 処理済みフラグ
					isAction = true;
					break;
				case 2:
					// ダウンロードキャンセル
					listener.onCancel();
					// 処理済みフラグ
					isAction = true;
					break;
				case 3:
					// ダウンロードファイル削除
					listener.onDeleteFile();
					// 処理済みフラグ
					isAction = true;
					break;
				case 4:
					// ダウンロードデータ削除
					listener.onDeleteHistory();
					// 処理済みフラグ
					isAction = true;
					break;
				case 5:
					// ダウンロードファイルとデータ削除
					listener.onDeleteFileHistory();
					// 処理済みフラグ
					isAction = true;
					break;
				// Any other id, such as items added by the activity or other fragments, is left to
				// the base class, which returns false.
				default:
					// 仕方がないので終了
					isAction = super.onOptionsItemSelected(item);
					break;
				}
			}
			// 返却
			return isAction;
		}
	}
}
