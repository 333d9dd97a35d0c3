/*
 * Shows the stored user agents in a drag-sortable list and lets the user add, edit, reorder and
 * delete them. A CursorLoader queries the user-agent table sorted by its sort column, and
 * onLoadFinished binds the cursor to ListViewAdapter. The adapter and the dialogs write changes
 * straight to TableUserAgent and never touch the list themselves. The row checkboxes fill
 * deleteList, and the headless MenuNormalFragment reads and clears that set for bulk deletion.
 * onCreateView must build rootView before onActivityCreated starts the loader, and onPause calls
 * UserAgentManager.read() when the screen is left.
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UserAgentEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Model.UserAgentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Table.TableUserAgent;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util.UserAgentManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationUserAgentListFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/** 再利用フラグ */
	private boolean isRecycleView = false;

	/** ビューのルートレイアウト */
	private ViewGroup rootView = null;

	/** リストビュー */
	private DragSortListView listView = null;

	/** リストビューアダプタ */
	private ListViewAdapter adapter = null;

	/** 削除予約 リスト ID(long) */
	public HashSet<Long> deleteList = new HashSet<Long>();

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Activityイベント
	//
	// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// メニューの設定
		FragmentManager fm = getFragmentManager();
		// Any MenuNormalFragment already registered under the tag is removed first, so recreating
		// this screen never adds a second set of add and delete menu items.
		FragmentTransaction ft = fm.beginTransaction();
		{
			Fragment f = null;

			// 既存のメニューを削除
			f = fm.findFragmentByTag(MenuNormalFragment.TAG);
			if (f != null) {
				ft.remove(f);
			}
			// The menu fragment needs this reference to reach deleteList. With a null controller,
			// onOptionsItemSelected does nothing and still returns true.
			f = new MenuNormalFragment();
			((MenuNormalFragment) f).controller = this;
			ft.add(f, MenuNormalFragment.TAG);
			ft.show(f);
		}
		ft.commit();

		// Loader初期化
		if (isRecycleView == false) {
			// Loader id 0 is the only loader here. It is started only for a freshly inflated view,
			// because a reused rootView already has its adapter bound.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// アクションバータイトルの設定
		getActivity().setTitle(App.getStrings(R.string.useragent_list_title));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cursorLoader = null;
		// The null projection and selection return every column of every row. Ascending order by
		// the sort column makes list positions match stored order, which drop relies on.
		cursorLoader = new CursorLoader(getActivity(), TableUserAgent.getUri(), null, null, null, TableUserAgent.Column.SORT.column);
		return cursorLoader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView outlives onCreateView calls, so returning to this fragment reuses the inflated
		// tree and sets isRecycleView for onActivityCreated.
		if (rootView != null) {
			isRecycleView = true;
		} else {
			isRecycleView = false;

			// ビュー構築
			rootView = (ViewGroup) inflater.inflate(R.layout.settings_common_listview, null, false);

			// リストビューの準備
			listView = (DragSortListView) rootView.findViewById(R.id.ListViewPanel);
		}
		return rootView;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// On the first load the adapter and empty view are created. Later loads, after the table
		// changes, only swap in the new cursor.
		if (adapter == null) {
			// アダプタ準備
			adapter = new ListViewAdapter(getActivity(), data);
			listView.setAdapter(adapter);
			listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));

			// リストが空の時表示するテキスト
			TextView noneTextView = (TextView) rootView.findViewById(R.id.ListViewNoneTextView);
			noneTextView.setText(String.format(App.getStrings(R.string.message_listview_none_format), App.getStrings(R.string.conf_general_useragent)));
		} else {
			// 表示状態を維持
			int topPosition = listView.getFirstVisiblePosition();
			// Saves the first visible row and its pixel offset. For example, row 5 scrolled 20px
			// past the top gives (5, -20), and setSelectionFromTop(5, -20) restores the same
			// scroll after the swap.
			int topPositionY = 0;
			if (listView.getChildCount() > 0) {
				topPositionY = listView.getChildAt(0).getTop();
			}

			// DBからの読み込み
			adapter.resetMappings();
			adapter.swapCursor(data);

			// 表示状態を復元
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			try {
				// Drops the adapter's hold on the cursor the loader is releasing. Any failure is
				// only logged.
				adapter.swapCursor(null);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// ユーザーエージェント読み込み
		UserAgentManager.read();
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// 独自処理
	//
	// ///////////////////////////////////////////////////////////////////////////

	/** ListViewアダプタ */
	class ListViewAdapter extends ResourceDragSortCursorAdapter {

		/** 最後の位置 */
		private int lastPosition = 0;

		/**
		 * コンストラクタ
		 * 
		 * @param context Context
		 * @param cursor Cursor
		 */
		public ListViewAdapter(Context context, Cursor cursor) {
			// FLAG_REGISTER_CONTENT_OBSERVER lets the adapter watch its cursor for content
			// changes.
			super(context, R.layout.settings_useragent_listview_item, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// リストアイテムの要素を取得
			final long id = cursor.getLong(cursor.getColumnIndex(TableUserAgent.Column.ID.column));
			final String name = cursor.getString(cursor.getColumnIndex(TableUserAgent.Column.NAME.column));
			final String ua = cursor.getString(cursor.getColumnIndex(TableUserAgent.Column.USERAGENT.column));

			// 表示名
			TextView nameTextView = (TextView) view.findViewById(R.id.SettingsUserAgentListViewItemNameTextView);
			nameTextView.setText(name);

			// チェックボックス
			CheckBox deleteCheckBox = (CheckBox) view.findViewById(R.id.SettingsUserAgentListViewItemDeleteCheckBox);
			// The listener is replaced before setChecked. Views are recycled, so calling
			// setChecked first would fire the previous row's listener and change that row's id in
			// deleteList.
			deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!deleteList.contains(id)) {
							deleteList.add(id);
						}
					} else {
						deleteList.remove(id);
					}

				}
			});
			// Restores the check state from deleteList, because a recycled view may still show
			// another row's state.
			deleteCheckBox.setChecked(deleteList.contains(id));

			// ソートアイコン
			ImageView sortImageView = (ImageView) view.findViewById(R.id.SortImageView);
			// The shared sort bitmap is set only once per item view. Recycled views keep it.
			if (sortImageView.getDrawable() == null) {
				sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
			}

			// Row Panel
			final View rowPanel = view.findViewById(R.id.SettingsUserAgentListViewItemPanel);

			// クリックイベント
			rowPanel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Edits a fresh UserAgentInfo holding this row's values. onComplete writes the
					// new name and agent to the table by id.
					final UserAgentInfo info = new UserAgentInfo();
					info.setId(id);
					info.setName(name);
					info.setUserAgent(ua);
					new UserAgentEditDialog(getActivity(), info, new UserAgentEditDialog.OnUserAgentEditDialogListener() {
						@Override
						public void onComplete(String name, String ua) {
							info.setName(name);
							info.setUserAgent(ua);

							// 更新
							TableUserAgent.updateNameUa(info);
						}
					}).show();
				}
			});

			// 長押し
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// 項目
					final String[] items = { App.getStrings(R.string.dialog_list_edit), App.getStrings(R.string.dialog_list_delete) };
					// ダイアログ
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								// 編集
								final UserAgentInfo info = new UserAgentInfo();
								info.setId(id);
								info.setName(name);
								info.setUserAgent(ua);
								new UserAgentEditDialog(getActivity(), info, new UserAgentEditDialog.OnUserAgentEditDialogListener() {
									@Override
									public void onComplete(String name, String ua) {
										info.setName(name);
										info.setUserAgent(ua);

										// 更新
										TableUserAgent.updateNameUa(info);
									}
								}).show();
								break;
							case 1:
								// 削除
								AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
								adb.setTitle(App.getStrings(R.string.ua_edit_dialog_ua));
								adb.setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.ua_edit_dialog_ua)));
								adb.setCancelable(true);
								adb.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// ユーザーエージェント削除
										TableUserAgent.delete(id);
										// 選択リストから除去
										deleteList.remove(id);
									}
								});
								adb.setNegativeButton(App.getStrings(R.string.dialog_cancel), null);
								adb.show().setCanceledOnTouchOutside(true);
								break;
							default:
								break;
							}
						}
					});
					builder.show().setCanceledOnTouchOutside(true);

					return true;
				}
			});
		}

		@Override
		public void drop(int from, int to) {

			// Dropping a row onto its own place changes nothing. Otherwise super.drop updates the
			// adapter's mappings before the stored order changes.
			if (from != to) {
				super.drop(from, to);

				Cursor cursor = getCursor();

				// 対象データ取得(from)
				lastPosition = cursor.getPosition();
				cursor.moveToPosition(from);
				long fromId = cursor.getLong(cursor.getColumnIndex(TableUserAgent.Column.ID.column));
				int fromSort = cursor.getInt(cursor.getColumnIndex(TableUserAgent.Column.SORT.column));
				// 対象データ取得(to)
				cursor.moveToPosition(to);
				int toSort = cursor.getInt(cursor.getColumnIndex(TableUserAgent.Column.SORT.column));
				cursor.moveToPosition(lastPosition);

				// 並び順更新
				TableUserAgent.updateSort(fromId, fromSort, toSort);
			}
		}
	}

	/** 通常メニュー */
	public static class MenuNormalFragment extends Fragment {

		// 定数
		public static final String TAG = "MenuNormalFragment";

		/** コントローラー */
		public ConfigrationUserAgentListFragmentActivity controller = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this, onCreateOptionsMenu is never called and the add and delete items do
			// not appear.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			MenuItem item;
			// Item ids 1 and 2 are the cases handled in onOptionsItemSelected. Both icons are
			// tinted with the selected theme's foreground colour.
			item = menu.add(0, 1, 0, App.getStrings(R.string.conf_actionbar_newitem));
			item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.add(0, 2, 0, App.getStrings(R.string.bookmarklist_actionbar_delete));
			item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Ids 1 and 2 are consumed here. Any other id goes to super, but only while controller
			// is set.
			boolean result = true;
			if (controller != null) {
				switch (item.getItemId()) {
				case 1:
					// 新規作成
					final UserAgentInfo info = new UserAgentInfo();
					info.setName("");
					info.setUserAgent("");
					new UserAgentEditDialog(getActivity(), info, new UserAgentEditDialog.OnUserAgentEditDialogListener() {
						@Override
						public void onComplete(String name, String ua) {
							info.setName(name);
							info.setUserAgent(ua);
							info.setSort(TableUserAgent.getNewOrder());

							// 登録
							TableUserAgent.insert(info);
						}
					}).show();
					break;
				case 2:
					// 削除
					if (controller.deleteList.isEmpty()) {
						// 確認ダイアログ
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setCancelable(true);
						adb.setTitle(App.getStrings(R.string.dialog_list_delete));
						adb.setMessage(App.getStrings(R.string.dialog_message_alldelete));
						adb.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// ユーザーエージェント削除
								TableUserAgent.deleteAll();
							}
						});
						adb.setNegativeButton(App.getStrings(R.string.dialog_cancel), null);
						adb.show().setCanceledOnTouchOutside(true);
					} else {
						// 確認ダイアログ
						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						adb.setCancelable(true);
						adb.setTitle(App.getStrings(R.string.dialog_list_delete));
						adb.setMessage(App.getStrings(R.string.dialog_message_selectdelete));
						adb.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// ユーザーエージェント削除
								SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableUserAgent.getUri(), new SQLiteProvider.OnTransactionListener() {

									@Override
									public void onError(Exception e) {
									}

									@Override
									public void onExecuteDatabase(SQLiteProvider.TransactionDatabase sqliteDatabase) {
										for (long id : controller.deleteList) {
											String where1 = TableUserAgent.Column.ID.column + " = ?";
											String[] whereArgs = { String.valueOf(id) };
											sqliteDatabase.delete(where1, whereArgs);
										}
										controller.deleteList.clear();
									}
								});
							}
						});
						adb.setNegativeButton(App.getStrings(R.string.dialog_cancel), null);
						adb.show().setCanceledOnTouchOutside(true);
					}
					break;
				default:
					// 上記以外
					result = super.onOptionsItemSelected(item);
					break;
				}
			}
			return result;
		}
	}
}
