/*
 * Lists the download rows whose status column equals "5", newest start date first, through a
 * CursorLoader bound to a CursorAdapter. Each row shows its file name, a progress bar and text,
 * and a checkbox whose state is kept as row ids in selectList. A long press opens a per-row
 * stop/cancel dialog. The options menu comes from a headless MenuNormalFragment that
 * onPopBackstack attaches. Its listener calls menuStop or menuCancel, which act on the checked
 * ids, or on every matching row when none are checked, on a worker thread behind a progress
 * dialog. The scroll position is kept in topPosition and topPositionY between loads.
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

import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Uses loader id 0, which onActivityCreated starts and onDestroy destroys; onPopBackstack and
 * onRemoveBackstack attach and detach this screen's menu fragment.
 */
public class DownloadDownloadingListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * ダウンロードリストView
	 */
	private ListView listView = null;
	/**
	 * ダウンロードリストAdapter
	 */
	private ListAdapter adapter = null;

	/**
	 * 選択項目
	 */
	private HashSet<Long> selectList = new HashSet<>();

	/**
	 * メニュー用フラグメント
	 */
	private MenuNormalFragment menuNormalFragment = null;

	/**
	 * スクロール位置保持用
	 */
	int topPosition = 0;
	/**
	 * スクロール位置保持用(y)
	 */
	int topPositionY = 0;

	/**
	 * 行選択
	 * @param Id long
	 */
	private void itemClick(final long Id){
		// TODO 実装
	}

	/**
	 * 行長押し
	 * @param Id long
	 */
	private void itemLongClick(final long Id){
		// Reads the row again by id; if it is no longer found, no dialog is shown.
		final DownloadInfo Download = TableDownload.select(Id);
		if(Download != null) {
			// Dialog entries come from downloadlist_context_downloading. Index 0 maps to
			// stopDownload and index 1 to cancelDownload, the same indices MenuNormalFragment uses
			// for its Stop and Cancel items.
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(Download.getSaveFileName())
					.setCancelable(true)
					.setItems(
							App.getContext().getResources().getStringArray(R.array.downloadlist_context_downloading),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										// 中断
										case 0:
											// If the download service is not available, nothing
											// happens and the id stays in the selection.
											if (App.getDownloadService() != null) {
												App.getDownloadService().stopDownload(Id);
												// Dropping the id keeps a later menu action from
												// targeting this row again.
												selectList.remove(Id);
											}
											break;
										// 中止
										case 1:
											if (App.getDownloadService() != null) {
												App.getDownloadService().cancelDownload(Id);
												selectList.remove(Id);
											}
											break;
									}
								}
							})
					.show();
			alertDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * メニュー中止
	 */
	private void menuCancel(){
		// An empty selection widens the action to every matching row, so the confirmation message
		// differs from the selected-rows branch below.
		if(selectList.isEmpty()){
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.getStrings(R.string.download_list_title))
					.setMessage(App.getStrings(R.string.dialog_message_allcancel))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog pdialog = new ProgressDialog(getActivity());
							pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setCancelable(false);
							pdialog.show();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									Cursor cursor = null;
									try {
										// Queries with the same status filter as onCreateLoader,
										// but directly on the worker thread, so the set of ids
										// comes from the database rather than from the adapter's
										// cursor.
										cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?",  new String[]{"5"});
										if (cursor.moveToFirst()) {
											do {
												// The service is checked again for each row, so rows
												// reached while it is null are skipped rather than
												// failing.
												final long Id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
												if(App.getDownloadService()!=null){
													App.getDownloadService().cancelDownload(Id);
												}
											} while (cursor.moveToNext());
										}
									}catch(Exception e){
										// Any failure while querying or iterating is only logged;
										// the finally block still closes the cursor, and the
										// progress dialog is dismissed afterwards.
										Util.LogError(e);
									}finally{
										SQLiteProvider.closeCursor(cursor);
									}
									pdialog.dismiss();
								}
							})).start();
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			alertDialog.setCanceledOnTouchOutside(true);
		}else{
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.getStrings(R.string.download_list_title))
					.setMessage(App.getStrings(R.string.dialog_message_selectcancel))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog pdialog = new ProgressDialog(getActivity());
							pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setCancelable(false);
							pdialog.show();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									// Iterates the ids checked when the worker runs, then clears
									// them, so rebound rows show unchecked and the next menu
									// action with nothing checked covers all rows.
									for (Long Id : selectList) {
										if(App.getDownloadService()!=null){
											App.getDownloadService().cancelDownload(Id);
										}
									}
									selectList.clear();
									pdialog.dismiss();
								}
							})).start();
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			alertDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * メニュー中断
	 */
	private void menuStop(){
		// Same flow as menuCancel, but calls stopDownload, and the progress dialog is dismissed
		// through App.getHandler().
		if(selectList.isEmpty()){
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.getStrings(R.string.download_list_title))
					.setMessage(App.getStrings(R.string.dialog_message_allstop))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog pdialog = new ProgressDialog(getActivity());
							pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setCancelable(false);
							pdialog.show();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									Cursor cursor = null;
									try {
										cursor = SQLiteProvider.rawQuery("SELECT * FROM download WHERE " + TableDownload.Column.STATUS.column + " = ?",  new String[]{"5"});
										if (cursor.moveToFirst()) {
											do {
												final long Id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
												if(App.getDownloadService()!=null){
													App.getDownloadService().stopDownload(Id);
												}
											} while (cursor.moveToNext());
										}
									}catch(Exception e){
										Util.LogError(e);
									}finally{
										SQLiteProvider.closeCursor(cursor);
									}
									// Dismissal is posted to the application handler instead of
									// being run on the worker thread.
									App.getHandler().post(new Runnable() {
										@Override
										public void run() {
											pdialog.dismiss();
										}
									});
								}
							})).start();
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			alertDialog.setCanceledOnTouchOutside(true);
		}else{
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.getStrings(R.string.download_list_title))
					.setMessage(App.getStrings(R.string.dialog_message_selectstop))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog pdialog = new ProgressDialog(getActivity());
							pdialog.setMessage(App.getStrings(R.string.dialog_progress_executing));
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setCancelable(false);
							pdialog.show();
							(new Thread(new Runnable() {
								@Override
								public void run() {
									for (Long Id : selectList) {
										if(App.getDownloadService()!=null){
											App.getDownloadService().stopDownload(Id);
										}
									}
									App.getHandler().post(new Runnable() {
										@Override
										public void run() {
											pdialog.dismiss();
										}
									});
									// The selection is cleared after the dismissal is posted; the
									// post only queues it.
									selectList.clear();
								}
							})).start();
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			alertDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * FragmentManager取得まで待機してbackstack処理を行うラッパー
	 */
	private void onPopBackstackLooper(){
		// Re-checks every 100 ms until getFragmentManager() returns a manager, then hands over to
		// onPopBackstack. Each attempt schedules at most one further attempt.
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once menuNormalFragment exists, the retry chain ends silently, whether or not a
				// manager is available.
				if(menuNormalFragment==null) {
					FragmentManager manager = getFragmentManager();
					if (manager == null) {
						onPopBackstackLooper();
					} else {
						onPopBackstack();
					}
				}
			}
		}, 100);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When isRecycled is set, the view, loader and adapter set up earlier are kept as they
		// are.
		if(!isRecycled){
			// Forces onLoadFinished to build a new adapter for the list view found below.
			adapter = null;
			listView = (ListView) findViewByIdExt(R.id.ActivityDownloadListLayoutListView);
			getLoaderManager().initLoader(0,null,this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection returns all columns, which bindView needs for id, file name, size and
		// progress.
		return new CursorLoader(getActivity(), TableDownload.getUri(), null, TableDownload.Column.STATUS.column + " = ?",  new String[]{"5"}, TableDownload.Column.STARTDATE.column + " DESC");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createFragmentView(inflater,container,R.layout.activity_downloadlist_layout_list_fragment);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the scroll position in fields so a later first load through onLoadFinished can
		// restore it with setSelectionFromTop.
		topPosition = listView.getFirstVisiblePosition();
		topPositionY = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first result creates the adapter and restores the saved position. Later results, for
		// example after a content change, only swap the cursor.
		if(adapter == null){
			adapter = new ListAdapter(getActivity(),data);
			listView.setAdapter(adapter);
			listView.setEmptyView((View) findViewByIdExt(R.id.ListViewNonePanel));
			listView.setSelectionFromTop(topPosition, topPositionY);
		}else{
			// The position is read before swapping; a swap re-lays out the list, and restoring it
			// afterwards keeps the view from jumping back to the top.
			topPosition = listView.getFirstVisiblePosition();
			topPositionY = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
			// swapCursor leaves the previous cursor open; the loader that produced it is
			// responsible for closing it.
			adapter.swapCursor(data);
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(adapter!=null){
			try {
				// Detaches the cursor the loader is about to release; exceptions here are logged
				// and not rethrown.
				adapter.swapCursor(null);
			}catch(Exception e){
				Util.LogError(e);
			}
		}
	}

	@Override
	public synchronized void onPopBackstack() {
		final FragmentManager manager = getFragmentManager();
		if (manager == null) {
			onPopBackstackLooper();
		} else {
			// Any menu fragment already registered under TAG, possibly a different instance, is
			// found so it can be removed before this one is added.
			Fragment removeFragment = manager.findFragmentByTag(MenuNormalFragment.TAG);
			// Created once per instance and reused on later calls. Its listener routes the two
			// menu items back to this fragment's menuCancel and menuStop.
			if(menuNormalFragment==null){
				menuNormalFragment = new MenuNormalFragment();
				menuNormalFragment.listener = new MenuNormalFragment.OnMenuListener() {
					@Override
					public void onCancel() {
						menuCancel();
					}
					@Override
					public void onStop() {
						menuStop();
					}
				};
			}
			final FragmentTransaction transaction = manager.beginTransaction();
			if (removeFragment != null) {
				transaction.remove(removeFragment);
			}
			// Removing and re-adding the same instance in one transaction lets this method run
			// repeatedly even while the fragment is already attached.
			transaction.remove(menuNormalFragment);
			// Added with a tag but no container, so it has no view and only contributes options
			// menu items.
			transaction.add(menuNormalFragment, MenuNormalFragment.TAG);
			transaction.show(menuNormalFragment);
			transaction.commit();
		}
	}

	@Override
	public void onRemoveBackstack() {
		final FragmentManager manager = getFragmentManager();
		// Does nothing when there is no manager or the menu fragment was never created.
		if (manager != null) {
			if(menuNormalFragment!=null){
				final FragmentTransaction transaction = manager.beginTransaction();
				transaction.remove(menuNormalFragment);
				transaction.commit();
			}
		}
	}

	/**
	 * ダウンロードRow Adapter
	 */
	class ListAdapter extends CursorAdapter {

		public ListAdapter(Context context, Cursor c) {
			super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Id is captured as final so the listeners bound below act on this row even after the
			// cursor moves on.
			final long Id = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.ID.column));
			final String SaveFileName = cursor.getString(cursor.getColumnIndex(TableDownload.Column.SAVEFILE.column));
			final long Max = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.DOWNLOADSIZE.column));
			final long Progress = cursor.getLong(cursor.getColumnIndex(TableDownload.Column.PROGRESS.column));
			{
				TextView viewFile = (TextView) view.findViewById(R.id.DownloadListRowFile);
				viewFile.setText(SaveFileName);
			}
			{
				CheckBox viewCheckBox = (CheckBox) view.findViewById(R.id.DownloadListRowCheckBox);
				// The listener is replaced before setChecked runs. Views are recycled, so setting
				// the state first could fire the previous row's listener and change that row's id
				// in selectList.
				viewCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						if(isChecked){
							// The set holds each row id at most once; unchecking removes it, and
							// removing an id that is not present has no effect.
							if(!selectList.contains(Id)){
								selectList.add(Id);
							}
						}else{
							selectList.remove(Id);
						}
					}
				});
				viewCheckBox.setChecked(selectList.contains(Id));
			}
			{
				ProgressBar viewPreogress = (ProgressBar) view.findViewById(R.id.DownloadListRowProgress);
				// Sizes are scaled down to fit int for the ProgressBar. A Max of 0 or less means the size is
				// unknown, and the bar shows as indeterminate.
				final long Scale = Math.max(1, Max / Integer.MAX_VALUE + 1);
				// Scale keeps the maximum within int. For example, Max = 5,000,000,000 gives
				// 5,000,000,000 / 2,147,483,647 = 2, plus 1, so Scale = 3 and
				// setMax(1,666,666,666). A Max of 1000 gives Scale 1 and is passed unchanged.
				viewPreogress.setMax((int)(Max / Scale));
				// Progress is divided by the same Scale so the bar ratio stays the same; it is
				// also clamped to the int range before the cast.
				viewPreogress.setProgress((int) Math.min(Progress / Scale, Integer.MAX_VALUE));
				viewPreogress.setIndeterminate(Max<=0);
			}
			{
				TextView viewPreogressText = (TextView) view.findViewById(R.id.DownloadListRowStatus);
				// The text is built from the unscaled long values, so it is not affected by the
				// bar's scaling.
				viewPreogressText.setText(DownloadInfo.createProgressString(getActivity(),Progress,Max));
			}
			{
				View viewPanelText = view.findViewById(R.id.DownloadListRowTextPanel);
				// Click and long click are bound to the text panel only, leaving the checkbox to
				// handle its own touches.
				viewPanelText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemClick(Id);
					}
				});
				viewPanelText.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						itemLongClick(Id);
						// Returning true consumes the long press, so the click listener does not
						// fire after it.
						return true;
					}
				});
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated with attachToRoot false; the list view attaches the row itself.
			return (View) App.inflate(context, R.layout.activity_downloadlist_layout_item_downloading,parent,false);
		}
	}

	/**
	 * オプションメニューフラグメント
	 */
	public static class MenuNormalFragment extends Fragment {
		public interface OnMenuListener{
			void onCancel();
			void onStop();
		}

		/**
		 * Used by onPopBackstack both to find an existing instance and to register the new one.
		 */
		public static final String TAG = "MenuNormalFragment";

		public OnMenuListener listener = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Required for the host to call onCreateOptionsMenu on this view-less fragment.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Item id 1 takes entry 0 of downloadlist_context_downloading, falling back to "Stop";
			// id 2 takes entry 1, falling back to "Cancel".
			MenuItem item = menu.add(0,1,0, App.getResourceArrayStringValue(R.array.downloadlist_context_downloading,0,"Stop"));
			// Never shown in the action bar, only in the overflow menu.
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item = menu.add(0,2,0,App.getResourceArrayStringValue(R.array.downloadlist_context_downloading,1,"Cancel"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean flag;
			// Without a listener every item falls through to the default handling.
			if(listener == null){
				flag = super.onOptionsItemSelected(item);
			}else{
				switch(item.getItemId()){
					// Item ids match those set in onCreateOptionsMenu: 1 stops and 2 cancels. Both
					// return true to mark the selection handled.
					case 1:
						listener.onStop();
						flag = true;
						break;
					case 2:
						listener.onCancel();
						flag = true;
						break;
					default:
						flag = super.onOptionsItemSelected(item);
						break;
				}
			}
			return flag;
		}
	}

}
