/*
 * Shows the download records whose status column equals 1, newest start date first, and lets the
 * user open, re-download or delete them one at a time or in bulk. A CursorLoader over
 * TableDownload's content URI feeds ListAdapter, which draws each row and keeps the checked ids in
 * selectList. A tap opens the saved file through an ACTION_VIEW intent, and a long press offers
 * per-item actions. A headless MenuNormalFragment, added in onPopBackstack, puts four options-menu
 * items on screen and routes them to the bulk methods. Each bulk method acts on the checked ids
 * when selectList holds any, and otherwise on every status-1 row, doing its work on a worker
 * thread behind a progress dialog.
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
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Acts as its own LoaderCallbacks for loader id 0, so the query, the load result and the reset all
 * come back to methods of this class.
 */
public class DownloadDownloadedListFragment extends AbstractFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Found in onActivityCreated and used by onLoadFinished and onDestroy to set the adapter and
	 * to read or restore the scroll position.
	 */
	private ListView listView = null;
	/**
	 * Built lazily by the first onLoadFinished; onActivityCreated resets it to null, so the next
	 * load after that creates and attaches a fresh adapter.
	 */
	private ListAdapter adapter = null;

	/**
	 * Ids of checked rows, written by the row checkboxes and read or cleared by the long-press and
	 * bulk actions. Being a set, it holds each id at most once. An empty set switches every bulk
	 * action to work on all status-1 rows.
	 */
	private HashSet<Long> selectList = new HashSet<Long>();

	/**
	 * Does nothing when no record exists for the id or when the saved file is missing. Otherwise
	 * the file is rebuilt from the stored directory and name and handed to another app to view.
	 * Any exception thrown on the way, such as no activity being found for the intent, is only
	 * logged.
	 */
	private void itemClick(long id) {
		final DownloadInfo info = TableDownload.select(id);
		if (info != null) {
			File file = new File(new File(info.getSaveDirectory()),
					info.getSaveFileName());
			try {
				if (file.exists()) {
					String ext = IOUtil.getFileExtensionFromUrl(info
							.getSaveFileName());
					String type = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(ext);
					// The stored name's extension is tried first. When MimeTypeMap knows no type
					// for it, a name ending in ".apk" (tested case-insensitively, so "Tool.APK"
					// matches) gets the package-archive type, and any other name falls back to the
					// MIME type stored with the record.
					if (Is.isBlank(type)) {
						if (info.getSaveFileName().toLowerCase().endsWith(".apk")) {
							type = "application/vnd.android.package-archive";
						} else {
							type = info.getMimeType();
						}
					}
					
					Intent open = new Intent(Intent.ACTION_VIEW);
					
                    if (Build.VERSION.SDK_INT < 24) {
                        open.setDataAndType(Uri.fromFile(file), type);
                    } else {
                        open.setDataAndType(
                                FileProvider.getUriForFile(App.getContext(), "jp.norletor.pigsty.HabitBrowser.file", file),
                                    type);
                    }
					// NEW_TASK is needed because the activity is started from the application
					// context rather than from an activity. The read grant lets the receiving app
					// open the FileProvider content URI.
					open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					App.getContext().startActivity(open);
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * Shows a cancelable dialog titled with the file name. Its items come from the
	 * downloadlist_context_completed array, and the positions 0 to 4 are handled below; any other
	 * position does nothing.
	 */
	private void itemLongClick(long id) {
		final DownloadInfo info = TableDownload.select(id);
		if (info != null) {
			new AlertDialog.Builder(getActivity()).setTitle(info.getSaveFileName())
					.setCancelable(true)
					.setItems(App.getContext().getResources().getStringArray(R.array.downloadlist_context_completed), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each case number is the position of the tapped entry in the string
							// array, so the array order must match these cases.
							switch (which) {
							case 0:
								itemClick(info.getId());
								break;
							case 1:
								// ファイルを削除して再ダウンロード
								if (info.getSaveFile().exists()) {
									info.getSaveFile().delete();
								}
								// The old file is deleted first so the new download does not find
								// it in place. The id then leaves the selection so a later bulk
								// action does not pick it up again.
								DownloadService.startDownload(
										getActivity(), info);
								selectList.remove(info.getId());
								break;
							// Only the file goes; the record stays. The row is refreshed 300 ms
							// later so bindView runs again, sees the file is gone and appends the
							// deleted note.
							case 2:
								// ファイルを削除
								if (info.getSaveFile().exists()) {
									info.getSaveFile().delete();
								}
								App.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								}, 300);
								break;
							// Removes the record and leaves the file on disk.
							case 3:
								// 履歴を削除
								TableDownload.delete(info.getId());
								selectList.remove(info.getId());
								break;
							case 4:
								// 履歴とファイルを削除
								if (info.getSaveFile().exists()) {
									info.getSaveFile().delete();
								}
								// The file is deleted at once, but the record is deleted on the
								// main handler 300 ms later, while the id is dropped from the
								// selection straight away.
								App.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										TableDownload.delete(info.getId());
									}
								}, 300);
								selectList.remove(info.getId());
								break;
							default:
								break;
							}
						}
					}).show()
					.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * 全ファイルを削除
	 */
	private void menuDeleteFile() {
		// With nothing checked, the dialog asks to delete the files of all status-1 rows;
		// otherwise only the files of the checked ids are deleted. In both branches the records
		// are kept, and the adapter is notified afterwards so the rows show their files as
		// missing.
		if (selectList.isEmpty()) {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
					.setMessage(App.getStrings(R.string.dialog_message_alldeletefile))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Shown before the worker starts and made non-cancelable so the user
							// cannot act again mid-run. It is dismissed later through a handler
							// post, because UI calls must run on the main thread.
							final ProgressDialog pdialog = new ProgressDialog(getActivity());
							pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setCancelable(false);
							pdialog.show();
							
							new Thread(new Runnable() {
								public void run() {
									Cursor cursor = null;
									try {
										// Uses the same status filter as onCreateLoader, so "all"
										// means every row the list can show.
										cursor = SQLiteProvider.rawQuery(
												"SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?",
												new String[]{"1"});
										// When the query returns no rows, moveToFirst is false and
										// the loop body never runs.
										if (cursor.moveToFirst()) {
											do {
												final String saveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
												final String saveDirectory = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
												
												final File saveFile = new File(new File(saveDirectory),
														saveFileName);
												if (saveFile.exists()) {
													saveFile.delete();
												}
											} while (cursor.moveToNext());
										}
									} catch (Exception ex) {
										Util.LogError(ex);
									} finally {
										SQLiteProvider.closeCursor(cursor);
									}
									// Posted after the try block, so the dialog is dismissed even
									// when the query threw.
									App.getHandler().post(new Runnable() {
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
					}).show().setCanceledOnTouchOutside(true);
		} else {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									for (Long selectListItem : selectList) {
										long id = selectListItem;
										
										// Ids for which selectFile returns null are skipped
										// without error.
										final File file = TableDownload.selectFile(id);
										if (file != null) {
											if (file.exists()) {
												file.delete();
											}
										}
									}
									App.getHandler().post(new Runnable() {
										public void run() {
											pdialog.dismiss();
											// Clearing on the main thread before notifying makes
											// bindView redraw every checkbox as unchecked.
											selectList.clear();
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
					}).show().setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * ファイルと履歴を削除
	 */
	private void menuDeleteFileHistory() {
		// Same split as menuDeleteFile, but each row loses both its file and its record. With
		// nothing checked this covers all status-1 rows.
		if (selectList.isEmpty()) {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									Cursor cursor = null;
									try {
										cursor = SQLiteProvider.rawQuery(
												"SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?",
												new String[]{"1"});
										if (cursor.moveToFirst()) {
											do {
												// The id is read before deleting so the record can
												// be removed right after its file.
												final long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
												final String saveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
												final String saveDirectory = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
												
												final File saveFile = new File(new File(saveDirectory),
														saveFileName);
												if (saveFile.exists()) {
													saveFile.delete();
												}
												
												TableDownload.delete(id);
											} while (cursor.moveToNext());
										}
									} catch (Exception ex) {
										Util.LogError(ex);
									} finally {
										SQLiteProvider.closeCursor(cursor);
									}
									App.getHandler().post(new Runnable() {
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
					}).show().setCanceledOnTouchOutside(true);
		} else {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									// Inside one transaction on the table's URI, each checked id
									// has its file deleted and then its row removed, and the
									// selection is cleared at the end. Errors reach onError, where
									// they are only logged.
									SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(),
											new SQLiteProvider.OnTransactionListener() {
												@Override
												public void onError(Exception ex) {
													Util.LogError(ex);
												}

												@Override
												public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
													for (Long selectListItem : selectList) {
														long id = selectListItem;
														
														final File file = TableDownload.selectFile(id);
														if (file != null) {
															if (file.exists()) {
																file.delete();
															}
														}
														
														// The id is passed as a bound argument, not written
														// into the SQL text.
														db.delete(TableDownload.Column.ID.column + " = ?", new String[]{
															String.valueOf(id)
														});
													}
													selectList.clear();
												}
											});
									App.getHandler().post(new Runnable() {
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
					}).show().setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * 履歴を全削除
	 */
	private void menuDeleteHistory() {
		// Removes records only and leaves every file on disk: all status-1 rows when nothing is
		// checked, otherwise the checked ids.
		if (selectList.isEmpty()) {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									try {
                                        // A single DELETE with the same status filter as the
                                        // loader, so no cursor walk is needed.
                                        SQLiteProvider.execSQL(
                                                "DELETE FROM download WHERE " + TableDownload.Column.STATUS.column + " = 1"
                                        );
									} catch (Exception ex) {
										Util.LogError(ex);
									}
									App.getHandler().post(new Runnable() {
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
					}).show().setCanceledOnTouchOutside(true);
		} else {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									// Each checked id is deleted by primary key inside one
									// transaction, and the selection is cleared once all deletes
									// have run.
									SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(),
											new SQLiteProvider.OnTransactionListener() {
												@Override
												public void onError(Exception ex) {
													Util.LogError(ex);
												}
												
												@Override
												public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
													for (Long selectListItem : selectList) {
														long id = selectListItem;
														
														db.delete(TableDownload.Column.ID.column + " = ?", new String[]{
															String.valueOf(id)
														});
													}
													selectList.clear();
												}
											});
									App.getHandler().post(new Runnable() {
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
					}).show().setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * 全ダウンロードにキューを追加
	 */
	private void menuReDownload() {
		// Passes each target id to DownloadService.startDownload: every status-1 row when nothing
		// is checked, otherwise the checked ids.
		if (selectList.isEmpty()) {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									Cursor cursor = null;
									try {
										cursor = SQLiteProvider.rawQuery(
												"SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?",
												new String[]{"1"});
										if (cursor.moveToFirst()) {
											do {
												final long id = cursor.getLong(cursor
														.getColumnIndex(TableDownload.Column.ID.column));
												// Only the id is passed here, unlike the long-press
												// path, which hands over the whole DownloadInfo.
												DownloadService.startDownload(getActivity(), id);
											} while (cursor.moveToNext());
										}
									} catch (Exception ex) {
										Util.LogError(ex);
									} finally {
										SQLiteProvider.closeCursor(cursor);
									}
									App.getHandler().post(new Runnable() {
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
					}).show().setCanceledOnTouchOutside(true);
		} else {
			new AlertDialog.Builder(getActivity()).setCancelable(true).setTitle(App.getStrings(R.string.download_list_title))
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
								public void run() {
									for (Long selectListItem : selectList) {
										long id = selectListItem;
										
										DownloadService.startDownload(getActivity(), id);
									}
									
									App.getHandler().post(new Runnable() {
										public void run() {
											pdialog.dismiss();
										}
									});
									
									// Cleared on the worker thread after the dismiss has been
									// posted, so the dismiss and the clear can run in either
									// order.
									selectList.clear();
								}
							}).start();
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show().setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * ListView上のトップポジションを保存
	 */
	int topPosition = 0;
	/**
	 * topPosition is the index of the first visible row and topPositionY is that row's top in
	 * pixels, negative when it is partly scrolled off. For example, row 12 scrolled 30 px up is
	 * stored as 12 and -30, and setSelectionFromTop(12, -30) puts it back.
	 */
	int topPositionY = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Setup runs only when isRecycled is false. In that case a new adapter will be built,
		// because initLoader either starts loader 0 or reuses it and delivers its data again.
		if (!isRecycled) {
			adapter = null;
			listView = (ListView) findViewByIdExt(R.id.ActivityDownloadListLayoutListView);
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection returns every column, which bindView reads by name. The filter is
		// status = 1, with newest start date first.
		return new CursorLoader(getActivity(), TableDownload.getUri(), null, TableDownload.Column.STATUS.column
				+ " = ?", new String[]{"1"}, TableDownload.Column.STARTDATE.column + " DESC");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createFragmentView(inflater, container, R.layout.activity_downloadlist_layout_list_fragment);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        // The position is captured into fields before the loader is torn down, so an adapter later
        // built by onLoadFinished in this instance can restore it.
        topPosition = listView.getFirstVisiblePosition();
        topPositionY = (listView.getChildCount() > 0)? listView.getChildAt(0).getTop(): 0;

        getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// On the first load the adapter is created, attached with an empty-state panel, and the
		// saved position is restored (0, 0 on a fresh start). On later loads the current position
		// is saved before swapCursor and restored after, so a refresh does not jump the list to
		// the top.
		if (adapter == null) {
			adapter = new ListAdapter(getActivity(), cursor);
			listView.setAdapter(adapter);
			listView.setEmptyView((View) findViewByIdExt(R.id.ListViewNonePanel));

            // ポジション復活
            listView.setSelectionFromTop(topPosition, topPositionY);
		} else {
            // ポジション保存
            topPosition = listView.getFirstVisiblePosition();
            topPositionY = (listView.getChildCount() > 0)? listView.getChildAt(0).getTop(): 0;

			adapter.swapCursor(cursor);

			// ポジション復活
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor the loader is about to release so the adapter stops reading it; any
		// failure is only logged.
		if (adapter != null) {
			try {
				adapter.swapCursor(null);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
	 */
	public class ListAdapter extends CursorAdapter {

		public ListAdapter(Context context, Cursor c) {
			super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The id is captured as final so the checkbox and click listeners below act on this
			// row even after the view is rebound.
			final long id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
			final String saveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
			final String saveDirectory = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEDIR.column));
			
			final File saveFile = new File(new File(saveDirectory),
					saveFileName);
			final long downloadSize = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.DOWNLOADSIZE.column));
			
			TextView textView;
			
			textView = (TextView) view.findViewById(R.id.DownloadListRowFile);
			textView.setText(saveFileName);
			
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.DownloadListRowCheckBox);
			// The listener must be replaced before setChecked. A recycled view still carries the
			// previous row's listener, which setChecked would otherwise fire with the wrong id and
			// change the selection; with the new listener in place, setChecked only re-adds or
			// removes this row's own id.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!selectList.contains(id)) {
							selectList.add(id);
						}
					} else {
						selectList.remove(id);
					}
				}
			});
			checkBox.setChecked(selectList.contains(id));
			
			textView = (TextView) view.findViewById(R.id.DownloadListRowStatus);
			String completed = "";
			// A row whose file no longer exists gets the deleted note appended after the completed
			// label.
			if (!saveFile.exists()) {
				completed = App.getStrings(R.string.download_list_completed_delete);
			}
			// The status reads as the formatted byte count, then the completed label, then the
			// optional deleted note.
			textView.setText(Formatter.formatFileSize(getActivity(), 
					downloadSize) + App.getStrings(R.string.download_list_completed) + completed);
			
			// The handlers sit on the text panel rather than the whole row, so tapping the
			// checkbox does not also open the file.
			view.findViewById(R.id.DownloadListRowTextPanel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClick(id);
				}
			});
			view.findViewById(R.id.DownloadListRowTextPanel).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					itemLongClick(id);
					// Returning true consumes the long press, so no click is delivered after it.
					return true;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the downloaded-item layout; bindView fills it for the current cursor
			// row.
			return (View) App.inflate(context, R.layout.activity_downloadlist_layout_item_downloaded, parent, false);
		}
	}

	/**
	 * Created on the first successful onPopBackstack and reused afterwards. Its listener ties the
	 * menu items to this fragment's bulk methods.
	 */
	private MenuNormalFragment menuNormalFragment = null;

	/**
	 * When no FragmentManager is available yet, retries every 100 ms. Otherwise it removes any
	 * fragment already registered under the tag, and this instance too, then adds and shows this
	 * instance in one transaction, so only one menu fragment is left under the tag.
	 */
	@Override
	public synchronized void onPopBackstack() {
		FragmentManager fm = getFragmentManager();
		if (fm == null) {
			// FragmentManager が取得できるまで再試行
			onPopBackstackLooper();
		} else {
            Fragment fragment = fm.findFragmentByTag(MenuNormalFragment.TAG);

            if (menuNormalFragment == null) {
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

            FragmentTransaction ft = fm.beginTransaction();
            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.remove(menuNormalFragment);
            ft.add(menuNormalFragment, MenuNormalFragment.TAG);
            ft.show(menuNormalFragment);
            ft.commit();
		}
	}

	/**
	 * Keeps re-posting itself every 100 ms until a FragmentManager appears, then calls
	 * onPopBackstack. It stops without action once menuNormalFragment is non-null.
	 */
	private void onPopBackstackLooper() {
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
                if (menuNormalFragment == null) {
                    FragmentManager fm = getFragmentManager();
                    if (fm == null) {
                        onPopBackstackLooper();
                    } else {
                        onPopBackstack();
                    }
                }
			}
		}, 100);
	}

	/**
	 * Removes the menu fragment so its items leave the options menu. It does nothing when the
	 * manager is null or the fragment was never created.
	 */
	@Override
	public void onRemoveBackstack() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			if (menuNormalFragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(menuNormalFragment);
				ft.commit();
			}
		}
	}

    /**
     * Has no view; it exists only to add options-menu items, which setHasOptionsMenu below
     * enables.
     */
    public static class MenuNormalFragment extends Fragment {
        public static final String TAG = "MenuNormalFragment";

        public OnMenuListener listener = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
            MenuItem i1, i2, i3, i4;

            // The labels come from positions 1 to 4 of the long-press array, and each item id
            // equals that position, so a menu item runs the bulk form of the dialog entry with the
            // same number.
            i1 = menu.add(Menu.NONE, 1, Menu.NONE,
                    App.getResourceArrayStringValue(R.array.downloadlist_context_completed, 1, "Re download"));
            // SHOW_AS_ACTION_NEVER keeps all four items in the overflow menu.
            i1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            i2 = menu.add(Menu.NONE, 2, Menu.NONE,
                    App.getResourceArrayStringValue(R.array.downloadlist_context_completed, 2, "Delete file"));
            i2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            i3 = menu.add(Menu.NONE, 3, Menu.NONE,
                    App.getResourceArrayStringValue(R.array.downloadlist_context_completed, 3, "Delete history"));
            i3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            i4 = menu.add(Menu.NONE, 4, Menu.NONE,
                    App.getResourceArrayStringValue(R.array.downloadlist_context_completed, 4, "Delete history and file"));
            i4.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Without a listener every selection goes to the superclass. Returning true below
            // marks one of the four ids as handled.
            if (listener == null) {
                return super.onOptionsItemSelected(item);
            } else {
                // Handle item selection
                switch (item.getItemId()) {
                    case 1:
                        listener.onReDownload();
                        break;
                    case 2:
                        listener.onDeleteFile();
                        break;
                    case 3:
                        listener.onDeleteHistory();
                        break;
                    case 4:
                        listener.onDeleteFileHistory();
                        break;
                    default:
                        return super.onOptionsItemSelected(item);
                }
                return true;
            }
        }

        /**
         * The callbacks the menu items trigger; the owning list fragment implements them with its
         * bulk methods.
         */
        public interface OnMenuListener {
            void onDeleteFile();
            void onDeleteFileHistory();
            void onDeleteHistory();
            void onReDownload();
        }
    }

}
