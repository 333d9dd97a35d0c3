/*
 * Shows the stored user-agent patterns as a reorderable settings list and lets the user add, edit,
 * enable or disable, and delete them. A CursorLoader reads the pattern table in sort order, and
 * each loaded cursor is fed into a drag-sort adapter. Row taps, long-press dialogs and drags write
 * straight to TableUserAgentPattern, and the list shows the change when the loader delivers a new
 * cursor. A headless MenuNormalFragment supplies the add and delete action items. It reaches back
 * through its controller field to the shared deleteList, which the row checkboxes fill with row
 * ids. onCreateView must run before onActivityCreated, because the loader callbacks use the
 * rootView and listView it sets.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.useragent;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UserAgentPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util.UserAgentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Model.UserAgentPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Table.TableUserAgentPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Settings fragment that is also its own loader callback, so onCreateLoader, onLoadFinished and
 * onLoaderReset all act on the fields declared at the end of the class.
 */
public class ConfigrationUserAgentPatternListFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	//****************************************************************************************
	/**
	 * コンストラクタ
	 */
	//****************************************************************************************
	public ConfigrationUserAgentPatternListFragmentActivity() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any menu fragment left under the same tag is removed before a new one is added, so a
		// re-created screen does not end up with two sets of action items.
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		{
			// メニュー設定
			Fragment objPannel = manager.findFragmentByTag(MenuNormalFragment.TAG);
			if (objPannel != null) transaction.remove(objPannel);
			objPannel = new MenuNormalFragment();
			((MenuNormalFragment)objPannel).controller = this;
			transaction.add(objPannel, MenuNormalFragment.TAG);
			transaction.show(objPannel);
		}
		transaction.commit();

		// When onCreateView handed back the kept rootView, the loader is not started again and the
		// existing adapter and cursor stay in place.
		if (!isRecycleView) getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(App.getStrings(R.string.useragent_pattern_list_title));

		// Loaded before any row is bound, because bindView looks up each row's user agent name
		// through UserAgentManager.
		UserAgentManager.read();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries every column of every row, with no selection, ordered by the sort column
		// (ascending by default), so cursor positions match the order shown on screen.
		return new CursorLoader(
				getActivity(),
				TableUserAgentPattern.getUri(),
				null,
				null,
				null,
				TableUserAgentPattern.Column.SORT.column
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView outlives the view lifecycle, so a second call returns the same view tree and
		// records that fact in isRecycleView for onActivityCreated.
		if (rootView != null) {
			isRecycleView = true;
		} else {
			isRecycleView = false;
			rootView = (ViewGroup)inflater.inflate(R.layout.settings_common_listview, null, false);
			listView = (DragSortListView)rootView.findViewById(R.id.ListViewPanel);
		}
		return rootView;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first load builds the adapter and the empty-state panel. Later loads only swap the
		// cursor and keep the scroll position.
		if (adapter == null) {
			adapter = new ListViewAdapter(getActivity(), data);
			listView.setAdapter(adapter);
			listView.setEmptyView(
					rootView.findViewById(R.id.ListViewNonePanel)
			);
			TextView tvNone = (TextView)rootView.findViewById(R.id.ListViewNoneTextView);
			tvNone.setText(String.format(
					App.getStrings(R.string.message_listview_none_format),
					App.getStrings(R.string.conf_pageuseragent_title)
			));
		} else {
			// Saves the first visible row and the pixel offset of its top edge. For example, row 5
			// scrolled 12 px out of view gives topPosition 5 and topPositionY -12, which
			// setSelectionFromTop(5, -12) restores exactly.
			int topPosition = listView.getFirstVisiblePosition();
			int topPositionY = 0;
			if (listView.getChildCount() > 0) topPositionY = listView.getChildAt(0).getTop();
			// Clears the position remapping recorded by a drag before the new cursor, which
			// already holds the stored order, replaces the old one.
			adapter.resetMappings();
			adapter.swapCursor(data);
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			try {
				// Releases the old cursor. A failure here is only logged, so a reset never crashes
				// the screen.
				adapter.swapCursor(null);
			} catch(Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Re-read when the screen pauses, so the pattern data held by UserAgentPatternManager
		// reflects the edits made here.
		UserAgentPatternManager.read();
	}

	//****************************************************************************************
	/**
	 * メニューフラグメント
	 *
	 *
	 */
	//****************************************************************************************
	public static class MenuNormalFragment extends Fragment {
		/**
		 * Tag used by onActivityCreated to find and replace an existing instance.
		 */
		public static final String TAG = "MenuNormalFragment";
		/**
		 * Stays null on an instance the system re-creates by itself. onOptionsItemSelected then
		 * consumes every item without doing anything.
		 */
		public ConfigrationUserAgentPatternListFragmentActivity controller = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this call the fragment's onCreateOptionsMenu is never called, and neither
			// action item appears.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Item ids 1 (new) and 2 (delete) are the values matched in onOptionsItemSelected.
			// Both icons are tinted with the current theme's foreground colour.
			MenuItem itemCreate = menu.add(0, 1, 0, App.getStrings(R.string.conf_actionbar_newitem));
			itemCreate.setIcon(new BitmapDrawable(
					App.getResource(),
					ImageUtil.getIconSizeImage(
							R.drawable.ic_homelink_add,
							ThemeManager.getSelectThemeInfo().getThemeForeground()
					)
			));
			itemCreate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem itemDelete = menu.add(0, 2, 0, App.getStrings(R.string.bookmarklist_actionbar_delete));
			itemDelete.setIcon(new BitmapDrawable(
					App.getResource(),
					ImageUtil.getIconSizeImage(
							R.drawable.ic_bookmarkmenu_delete,
							ThemeManager.getSelectThemeInfo().getThemeForeground()
					)
			));
			itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (controller != null) {
				switch (item.getItemId()) {
					case 1:
						{
							// The dialog opens on a blank pattern with user agent id 0. On
							// completion a fresh record is built, given the next sort order value,
							// and inserted.
							UserAgentPatternInfo info = new UserAgentPatternInfo();
							info.setPatternSrc("");
							info.setUserAgentId(0);
							new UserAgentPatternEditDialog(
									getActivity(),
									info,
									new UserAgentPatternEditDialog.OnUserAgentEditDialogListener() {
										@Override
										public void onComplete(String pattern, long userAgentId) {
											UserAgentPatternInfo info = new UserAgentPatternInfo();
											info.setPatternSrc(pattern);
											info.setUserAgentId(userAgentId);
											info.setSort(TableUserAgentPattern.getNewOrder());
											TableUserAgentPattern.insert(info);
										}
									}
							).show();
						}
						return true;
					case 2:
						// An empty selection makes the delete button offer to remove every
						// pattern. Otherwise only the checked ids are deleted.
						if (controller.deleteList.isEmpty()) {
							new AlertDialog.Builder(getActivity())
								.setCancelable(true)
								.setTitle(App.getStrings(R.string.dialog_list_delete))
								.setMessage(App.getStrings(R.string.dialog_message_alldelete))
								.setPositiveButton(
										App.getStrings(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												TableUserAgentPattern.deleteAll();
											}
										}
								)
								.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
								.show()
									.setCanceledOnTouchOutside(true);
						} else {
							new AlertDialog.Builder(getActivity())
								.setCancelable(true)
								.setTitle(App.getStrings(R.string.dialog_list_delete))
								.setMessage(App.getStrings(R.string.dialog_message_selectdelete))
								.setPositiveButton(
										App.getStrings(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// All checked ids are deleted in one provider
												// transaction, one row per delete with the id bound
												// as a parameter. The set is then cleared so the
												// checkboxes start empty after the reload.
												SQLiteProvider.beginTransaction(
														App.getInstance().getContentResolver(),
														TableUserAgentPattern.getUri(),
														new SQLiteProvider.OnTransactionListener() {
															@Override
															public void onError(Exception ex) {
															}
															
															@Override
															public void onExecuteDatabase(
																	SQLiteProvider.TransactionDatabase database
															) {
																for (long id: controller.deleteList) {
																	database.delete(
																			TableUserAgentPattern.Column.ID.column + " = ?",
																			new String[]{ String.valueOf(id) }
																	);
																}
																controller.deleteList.clear();
															}
														}
												);
											}
										}
								)
								.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
								.show()
									.setCanceledOnTouchOutside(true);
						}
						return true;
					default:
						return super.onOptionsItemSelected(item);
				}
			}
			// Reached only when controller is null. The item is reported as handled.
			return true;
		}
	}

	//****************************************************************************************
	/**
	 * リストビューアダプタ
	 *
	 *
	 */
	//****************************************************************************************
	class ListViewAdapter extends ResourceDragSortCursorAdapter {
		/**
		 * Keeps the cursor position from before drop moves the cursor, so it can be restored
		 * afterwards.
		 */
		private int lastPosition = 0;

		@SuppressWarnings("deprecation")
		public ListViewAdapter(Context context, Cursor c) {
			// With FLAG_REGISTER_CONTENT_OBSERVER the adapter also watches its cursor for content
			// changes.
			super(
					context,
					R.layout.settings_useragentpattern_listview_item,
					c,
					FLAG_REGISTER_CONTENT_OBSERVER
			);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long id = cursor.getLong(cursor.getColumnIndex(TableUserAgentPattern.Column.ID.column));
			String pattern = cursor.getString(cursor.getColumnIndex(TableUserAgentPattern.Column.PATTERN_SRC.column));
			// The enable column is stored as an integer, and only the value 1 counts as enabled.
			boolean isEnable = (cursor.getInt(cursor.getColumnIndex(TableUserAgentPattern.Column.ENABLE.column)) == 1) ? true : false;
			long uaId = cursor.getLong(cursor.getColumnIndex(TableUserAgentPattern.Column.USERAGENT_ID.column));
			String uaName = UserAgentManager.getUserAgentName(uaId);

			// パターン
			TextView tvPattern = (TextView)view.findViewById(R.id.SettingsUserAgentPatternListViewItemNameTextView);
			tvPattern.setText(pattern);
			// 有効状態
			TextView tvEnable = (TextView)view.findViewById(R.id.SettingsUserAgentPatternListViewItemEnableTextView);
			tvEnable.setVisibility(isEnable ? View.VISIBLE : View.GONE);
			TextView tvDisable = (TextView)view.findViewById(R.id.SettingsUserAgentPatternListViewItemDisableTextView);
			tvDisable.setVisibility((!isEnable) ? View.VISIBLE : View.GONE);
			// 説明
			TextView tvDesc = (TextView)view.findViewById(R.id.SettingsUserAgentPatternListViewItemDescriptionTextView);
			tvDesc.setText(uaName);
			// 削除選択
			CheckBox cbDelete = (CheckBox)view.findViewById(R.id.SettingsUserAgentPatternListViewItemDeleteCheckBox);
			// The new listener is attached before setChecked. On a recycled row, setChecked
			// therefore reaches this row's id and not the id from the row's previous binding, and
			// the state it reports already matches deleteList, so it changes nothing.
			cbDelete.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!deleteList.contains(id)) deleteList.add(id);
					} else {
						deleteList.remove(id);
					}
				}
			});
			cbDelete.setChecked(deleteList.contains(id));
			// 並び替え
			ImageView ivSort = (ImageView)view.findViewById(R.id.SortImageView);
			// Recycled row views keep their image, so the sort handle bitmap is set only on a view
			// that has none yet.
			if (ivSort.getDrawable() == null) ivSort.setImageBitmap(ActionToolbarManager.sortImage);

			// パネル
			final boolean enabled = isEnable;
			final View rowPanel = view.findViewById(R.id.SettingsUserAgentPatternListViewItemPanel);
			rowPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TableUserAgentPattern.updateEnable(id, !enabled);
				}
			});
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The order of this array fixes the which values, 0 for edit and 1 for delete,
					// used in the switch below.
					String[] cArray = new String[]{
							App.getStrings(R.string.dialog_list_edit),
							App.getStrings(R.string.dialog_list_delete),
					};
					AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
					dlg.setCancelable(true);
					dlg.setItems(
							cArray,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									switch (which) {
										case 0:
											{
												UserAgentPatternInfo info = new UserAgentPatternInfo();
												// The row id travels with the edited record, so
												// updatePatternUaId changes this row and does not
												// create a new one.
												info.setId(id);
												info.setPatternSrc(pattern);
												info.setUserAgentId(uaId);
												new UserAgentPatternEditDialog(
														getActivity(),
														info,
														new UserAgentPatternEditDialog.OnUserAgentEditDialogListener() {
															@Override
															public void onComplete(String pattern, long userAgentId) {
																info.setPatternSrc(pattern);
																info.setUserAgentId(userAgentId);
																TableUserAgentPattern.updatePatternUaId(info);
															}
														}
												).show();
											}
											break;
										case 1:
											new AlertDialog.Builder(getActivity())
												.setTitle(App.getStrings(R.string.conf_pageuseragent_title))
												.setMessage(
														String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.conf_urlpattern_edit_pattern))
												)
												.setCancelable(true)
												.setPositiveButton(
														App.getStrings(R.string.dialog_ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																TableUserAgentPattern.delete(id);
																// Also dropped from the checked set, so a later bulk
																// delete does not carry an id that is already gone.
																deleteList.remove(id);
															}
													}
												)
												.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
												.show()
													.setCanceledOnTouchOutside(true);
											break;
										default:
											break;
									}
								}
							}
					);
					dlg.show().setCanceledOnTouchOutside(true);
					return true;
				}
			});
		}

		@Override
		public void drop(int from, int to) {
			// A drop on the same position writes nothing.
			if (from != to) {
				super.drop(from, to);

				Cursor c = getCursor();
				// drop moves the shared adapter cursor, so its position is saved here and restored
				// before returning.
				lastPosition = c.getPosition();
				long fromId = 0;
				int fromSort = 0;
				int toSort = 0;

				// Reads the dragged row's id and sort value, then the sort value at the target
				// position. For example, dragging position 0 (sort 3) onto position 2 (sort 7)
				// calls updateSort(id, 3, 7).
				c.moveToPosition(from);
				fromId = c.getLong(c.getColumnIndex(TableUserAgentPattern.Column.ID.column));
				fromSort = c.getInt(c.getColumnIndex(TableUserAgentPattern.Column.SORT.column));
				c.moveToPosition(to);
				toSort = c.getInt(c.getColumnIndex(TableUserAgentPattern.Column.SORT.column));
				c.moveToPosition(lastPosition);

				TableUserAgentPattern.updateSort(fromId, fromSort, toSort);
			}
		}
	}
	/**
	 * Set by onCreateView and read by onActivityCreated to decide whether to start the loader.
	 */
	private boolean isRecycleView = false;
	/**
	 * Inflated once and kept for the life of the fragment instance.
	 */
	private ViewGroup rootView = null;
	private DragSortListView listView = null;
	private ListViewAdapter adapter = null;
	/**
	 * Ids of rows checked for deletion. It is public so that MenuNormalFragment can read and clear
	 * it through its controller.
	 */
	public HashSet<Long> deleteList = new HashSet<Long>();

}
