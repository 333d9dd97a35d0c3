/*
 * Shows the stored themes as a settings list that the user can reorder by dragging and delete
 * through checkboxes. It also lets the user select a theme by tapping a row, or edit, copy or
 * delete one by long-pressing it. onCreateView inflates the layout once and reuses it.
 * onActivityCreated installs a view-less menu fragment and starts a CursorLoader on the theme
 * table. onLoadFinished builds the adapter on the first load and swaps the cursor on later loads.
 * The adapter's checkboxes and the menu fragment's delete action share deleteCheckIdList, and the
 * selected theme id is kept in the preference "conf_theme_select_id".
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.theme;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Keeps its root view, list and adapter in fields across view recreations, so a return from the
 * edit screen reuses the same list instead of rebuilding it.
 */
public class ConfigrationThemeListFragmentActivity
	extends AbstractConfigrationFragmentActivity
	implements LoaderManager.LoaderCallbacks<Cursor>{

	// **********************************
	// private変数定義
	// **********************************
	private boolean isRecycleView = false;
	/**
	 * Stays non-null after the first inflate; onCreateView uses it to tell a fresh view from a
	 * reused one and sets isRecycleView to match.
	 */
	private ViewGroup rootView = null;
	private DragSortListView listView = null;
	private ListViewAdapter adapter = null;

	// **********************************
	// public変数定義
	// **********************************
	public HashSet<Long> deleteCheckIdList = new HashSet<Long>();

	// **********************************
	// override methodsを定義します。
	// **********************************
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// メニュー状態切り替え
		FragmentManager fm = getFragmentManager();
		// Removes any menu fragment already registered under the tag before adding a new one, so
		// only one instance contributes the options menu, and its controller points at this
		// fragment.
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = fm.findFragmentByTag(MenuNormalFragment.TAG);
		if (fragment != null)
		{
			ft.remove(fragment);
		}
		fragment = new MenuNormalFragment();
		((MenuNormalFragment)fragment).controller = this;
		ft.add(fragment, MenuNormalFragment.TAG);
		ft.show(fragment);
		ft.commit();

		// The loader is only initialised when the view was freshly inflated; on a reused view the
		// adapter and loader from the first pass are still in place.
		if (!isRecycleView)
		{
			// ローダー開始
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// アクションバーのタイトルを設定します。
		getActivity().setTitle(App.getStrings(R.string.theme_list_title));
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Queries every row and column of the theme table ordered by the sort column; the
		// drag-and-drop code reads sort values by cursor position, so it relies on this ordering.
		return new CursorLoader(getActivity(),
				TableTheme.getUri(),
				null,
				null,
				null,
				TableTheme.Column.SORT.column);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A second call, for example after popping back from the edit screen, finds the view
		// already built.
		if (rootView != null)
		{
			// 再利用
			isRecycleView = true;
		}
		else
		{
			// インフレート
			isRecycleView = false;
			// Inflated without a parent and then returned, so the framework attaches it to the
			// container.
			rootView = (ViewGroup)inflater.inflate(R.layout.settings_common_listview, null, false);
			// データ表示用リストビュー
			listView = (DragSortListView)rootView.findViewById(R.id.ListViewPanel);
		}
		return rootView;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The first result creates the adapter, wires the empty-state view and formats its
		// message; later results reuse the adapter.
		if (adapter == null)
		{
			// 初回のみ
			adapter = new ListViewAdapter(getActivity(), data);
			listView.setAdapter(adapter);
			listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));
			// リストが空の時のメッセージ
			TextView textView = (TextView)rootView.findViewById(R.id.ListViewNoneTextView);
			textView.setText(String.format(App.getStrings(R.string.message_listview_none_format), App.getStrings(R.string.theme_string)));
		}
		else
		{
			// Records the first visible row and its pixel offset before swapping, then restores
			// them. For example, position 5 with its top at -30 px comes back at position 5,
			// offset -30. The drag mappings are reset because they refer to the old cursor's row
			// order.
			int position = listView.getFirstVisiblePosition();
			int offset = 0;
			if (listView.getChildCount() > 0)
			{
				offset = listView.getChildAt(0).getTop();
			}
			// 更新後はマッピングをリセット
			adapter.resetMappings();
			// 初回以外は入れ替え
			adapter.swapCursor(data);
			listView.setSelectionFromTop(position, offset);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if (adapter != null)
		{
			try
			{
				// Releases the adapter's cursor before the loader closes it; any failure is only
				// logged.
				adapter.swapCursor(null);
			}
			catch (Exception ex)
			{
				Util.LogError(ex);
			}
		}
	}

	// **********************************
	// public methodsを定義します。
	// **********************************
	public void showEdit(final ThemeInfo theme)
	{
		// Replaces this fragment in its own container and adds the transaction to the back stack,
		// so Back returns here and onCreateView reuses rootView.
		ConfigrationThemeFragmentActivity fragment = new ConfigrationThemeFragmentActivity();
		fragment.setTheme(theme);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(getId(), fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	// **********************************
	// subclassesを定義します。
	// **********************************

	/**
	 * リストアイテムViewホルダークラス
	 */
	class ItemViewHolder
	{
		public TextView nameTextView = null;
		public View selectView = null;
		public CheckBox deleteCheckBox = null;
		public List<View> colorViewList = new ArrayList<View>();
	}

	/**
	 * リストアダプタークラス
	 */
	class ListViewAdapter
		extends ResourceDragSortCursorAdapter
	{
		/**
		 * Holds the cursor position saved during drop so it can be restored after reading other
		 * rows.
		 */
		private int lastPosition = 0;
		/**
		 * Read once when the adapter is built; with the default 0, the check mark appears only on
		 * a theme whose id is 0.
		 */
		private long selectId = App.getPreferenceLong("conf_theme_select_id", 0);

		/**
		 * コンストラクタ
		 * @param context
		 * @param c
		 */
		public ListViewAdapter(final Context context, final Cursor c)
		{
			super(context, R.layout.settings_theme_listview_item, c, 2);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor)
		{
			// The holder is built only the first time a row view is bound; recycled views take it
			// from their tag.
			if (view.getTag() == null)
			{
				// ホルダーの生成
				ItemViewHolder holder = new ItemViewHolder();

				// ビュー取得
				holder.nameTextView = (TextView)view.findViewById(R.id.SettingsThemeListViewItemNameTextView);
				holder.selectView = view.findViewById(R.id.SettingsThemeListViewItemSelectImageView);
				holder.deleteCheckBox = (CheckBox)view.findViewById(R.id.SettingsThemeListViewItemDeleteCheckBox);
				// ソートモード用の画像更新
				ImageView sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
				sortImageView.setImageBitmap(ActionToolbarManager.sortImage);

				ViewGroup colorViewPanel = (ViewGroup)view.findViewById(R.id.SettingsThemeListViewItemColorPanel);
				// Collects every child of the color panel in layout order; the binding below
				// indexes entries 0 to 3, so the panel needs at least four children.
				int size = colorViewPanel.getChildCount();
				for (int i = 0; i < size; i++)
				{
					holder.colorViewList.add(colorViewPanel.getChildAt(i));
				}
				// ホルダーをビューへ保存
				view.setTag(holder);
			}

			// カラム位置取得
			// ビュー表示内容をカーソルから更新
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			// Column indexes are looked up by name on each bind, so the query's column order does
			// not matter.
			final long id = cursor.getLong(cursor.getColumnIndex(TableTheme.Column.ID.column));
			String name = cursor.getString(cursor.getColumnIndex(TableTheme.Column.NAME.column));
			int actionToolbarBackground = cursor.getInt(cursor.getColumnIndex(TableTheme.Column.ACTIONBAR_BACKGROUND.column));
			int tabToolbarSelectBackgroud = cursor.getInt(cursor.getColumnIndex(TableTheme.Column.TABTOOLBAR_SELECT_BACKGROUND.column));
			int quickmenuBackground = cursor.getInt(cursor.getColumnIndex(TableTheme.Column.QUICKMENU_BACKGROUND.column));
			int progressBarForeground = cursor.getInt(cursor.getColumnIndex(TableTheme.Column.PROGRESSBAR_FOREGROUND.column));

			View rowPanel = view.findViewById(R.id.SettingsThemeListViewItemPanel);
			// Listeners are installed again on every bind so they capture the id of the row
			// currently shown in this possibly recycled view.
			rowPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// テーマの切り替え
					selectId = id;
					App.setPreferenceLong("conf_theme_select_id", selectId);
					ActionToolbarManager.readSortImage();
					// リストの切り替え
					notifyDataSetChanged();
				}
			});
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					// リスト長押しでメニュー表示
					final String[] items = new String[] {
							App.getStrings(R.string.dialog_list_edit),
							App.getStrings(R.string.dialog_list_copy),
							App.getStrings(R.string.dialog_list_delete)
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setCancelable(true);
					// The which index follows the items array order: 0 edit, 1 copy, 2 delete.
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							switch (which)
							{
							case 0:
								// 編集
								showEdit(TableTheme.select(id));
								break;
							case 1:
								// コピー
								showEdit(TableTheme.select(id).copy());
								break;
							case 2:
								// 1件削除
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(App.getStrings(R.string.theme_string));
								builder.setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.conf_other_theme)));
								builder.setCancelable(true);
								builder.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										// Also removes the id from the checked set, so a later
										// bulk delete does not try to delete it again.
										TableTheme.delete(id);
										deleteCheckIdList.remove(id);
									}
								});
								builder.setNegativeButton(App.getStrings(R.string.dialog_cancel), null);
								builder.show().setCanceledOnTouchOutside(true);
								break;
							}
						}
					});
					builder.show().setCanceledOnTouchOutside(true);
					return true;
				}
			});
			holder.nameTextView.setText(name);

			// Shows the marker only on the row whose id equals the selected id; INVISIBLE keeps
			// the row layout unchanged on the other rows.
			if (id == selectId)
			{
				holder.selectView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.selectView.setVisibility(View.INVISIBLE);
			}

			// 削除用Checkboxの表示状態更新
			holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				// The listener is set before setChecked below. The programmatic check therefore
				// reaches this row's listener, and it only repeats the set membership it was
				// given. Calling setChecked first would run the previous row's listener with that
				// row's id.
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (isChecked)
					{
						if (!deleteCheckIdList.contains(id))
						{
							deleteCheckIdList.add(id);
						}
					}
					else
					{
						deleteCheckIdList.remove(id);
					}
				}
			});
			// The checkbox state comes from the shared set, not the view, so checks survive view
			// recycling and scrolling.
			holder.deleteCheckBox.setChecked(deleteCheckIdList.contains(id));

			// 色の表示
			holder.colorViewList.get(0).setBackgroundColor(actionToolbarBackground);
			holder.colorViewList.get(1).setBackgroundColor(tabToolbarSelectBackgroud);
			holder.colorViewList.get(2).setBackgroundColor(quickmenuBackground);
			holder.colorViewList.get(3).setBackgroundColor(progressBarForeground);
		}

		/**
		 * ドラッグ時の動作
		 * このタイミングでソート値の更新を行う
		 */
		@Override
		public void drop(final int from, final int to)
		{
			// Dropping a row on its own position changes nothing. Otherwise the parent updates its
			// position mapping, then the sort values at the from and to cursor rows are read. For
			// example, moving row 0 (sort 3) onto row 2 (sort 7) calls updateSort with row 0's id,
			// 3 and 7.
			if (from != to)
			{
				super.drop(from, to);
				// DBのソート状態を更新
				Cursor cursor = getCursor();
				lastPosition = cursor.getPosition();
				long fromId;
				int fromSort;
				int toSort;
				cursor.moveToPosition(from);
				fromId = cursor.getLong(cursor.getColumnIndex(TableTheme.Column.ID.column));
				fromSort = cursor.getInt(cursor.getColumnIndex(TableTheme.Column.SORT.column));
				cursor.moveToPosition(to);
				toSort = cursor.getInt(cursor.getColumnIndex(TableTheme.Column.SORT.column));
				// Puts the cursor back where it was, so moving it to read the from and to rows
				// leaves no side effect on the adapter.
				cursor.moveToPosition(lastPosition);
				TableTheme.updateSort(fromId, fromSort, toSort);
			}
		}
	}

	/**
	 * メニュー用Fragment
	 */
	public static class MenuNormalFragment
		extends Fragment
	{
		// **********************************
		// public定数定義
		// **********************************
		public static final String TAG = "MenuNormalFragment";

		// **********************************
		// public変数定義
		// **********************************
		public ConfigrationThemeListFragmentActivity controller = null;

		// **********************************
		// override methodsを定義します。
		// **********************************
		/**
		 * 生成時
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			// Has no view of its own; it exists only so its menu items are added to the action
			// bar.
			super.onCreate(savedInstanceState);
			// OptionsMenuを表示
			setHasOptionsMenu(true);
		}

		/**
		 * オプションメニュー作成要求時
		 */
		@Override
		public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater){
			// Item ids 1, 2 and 3 are the cases handled in onOptionsItemSelected.
			MenuItem newItem = menu.add(0, 1, 0, App.getStrings(R.string.conf_actionbar_newitem));
			// Icons are drawn in the current theme's foreground color.
			newItem.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem deleteItem = menu.add(0, 2, 0, App.getStrings(R.string.bookmarklist_actionbar_delete));
			deleteItem.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem resetItem = menu.add(0, 3, 0, App.getStrings(R.string.dialog_reset));
			resetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		/**
		 * オプションメニュー選択時
		 */
		@Override
		public boolean onOptionsItemSelected(final MenuItem item) {
			// Without a controller the selection is consumed and nothing happens.
			if (controller == null)
			{
				return true;
			}
			switch (item.getItemId()) {
			case 1:
				// 新規テーマ作成
				controller.showEdit(new ThemeInfo());
				return true;
			// With no rows checked, the delete item offers to delete every theme; otherwise it
			// deletes only the checked ids.
			case 2:
				// 削除チェックで削除
				if (controller.deleteCheckIdList.size() == 0)
				{
					// 全項目削除
					new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.getStrings(R.string.dialog_list_delete))
					.setMessage(App.getStrings(R.string.dialog_message_alldelete))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							TableTheme.deleteAll();
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
					.show().setCanceledOnTouchOutside(true);
				}
				else
				{
					// 選択項目削除
					new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setTitle(App.getStrings(R.string.dialog_list_delete))
					.setMessage(App.getStrings(R.string.dialog_message_selectdelete))
					.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// All checked rows are deleted inside one SQLiteProvider transaction,
							// with one delete per id.
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableTheme.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onError(final Exception ex) {
								}
								@Override
								public void onExecuteDatabase(final SQLiteProvider.TransactionDatabase db) {
									// The set is only cleared after the loop ends, so it is never
									// modified while it is being iterated.
									for (long id : controller.deleteCheckIdList)
									{
										db.delete(TableTheme.Column.ID.column + " = ?", new String[]{String.valueOf(id)});
									}
									// 削除が終わったらチェックされているIDを全てクリアする
									controller.deleteCheckIdList.clear();
								}
							});
						}
					})
					.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
					.show().setCanceledOnTouchOutside(true);
				}
				return true;
			case 3:
				// 初期化
				App.setPreferenceBoolean("conf_theme_initdata", true);
				ThemeManager.init();
				return true;
			}
			// Item ids other than 1 to 3 are left to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}
}
