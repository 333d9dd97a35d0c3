/*
 * Shows stored simple gestures as a drag-sortable list that the user can reorder, toggle, edit and
 * delete. A CursorLoader reads the gesture table ordered by its sort column; onLoadFinished builds
 * the adapter on the first result and afterwards swaps in each new cursor while keeping the scroll
 * offset. The inner adapter draws each row and writes toggles, deletes and new sort orders
 * straight to the table, so the screen itself holds only deleteList, the set of ticked ids. A
 * separate view-less MenuNormalFragment owns the add and delete menu items and reaches that set
 * through its controller field. Pausing the screen reloads the gesture manager.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gestureSimple;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.GestureSimpleEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Table.TableGestureSimple;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Util.GestureSimpleManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Views are kept across back-stack returns: onCreateView reuses rootView, and the loader is
 * started only when the view was newly inflated.
 */
public class ConfigrationGestureSimpleListFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	// アローアイコン
	private Bitmap arrowLeft = ImageUtil.getIconSizeImage(R.drawable.gesture_left, ThemeManager.getSelectThemeInfo().getThemeIcon());
	/**
	 * Arrow icons are built once per fragment in the icon color of the theme selected at
	 * construction, and are shared by every row's direction strip.
	 */
	private Bitmap arrowRight = ImageUtil.getIconSizeImage(R.drawable.gesture_right, ThemeManager.getSelectThemeInfo().getThemeIcon());
	private Bitmap arrowUp = ImageUtil.getIconSizeImage(R.drawable.gesture_up, ThemeManager.getSelectThemeInfo().getThemeIcon());
	private Bitmap arrowDown = ImageUtil.getIconSizeImage(R.drawable.gesture_down, ThemeManager.getSelectThemeInfo().getThemeIcon());
	
	// 再読込
	private boolean isRecycleView = false;
	
	// ルートビュー
	private ViewGroup rootView = null;
	
	// リストビュー
	private DragSortListView listView = null;
	
	// リストビューアダプタ
	public ListViewAdapter adapter = null;

	// 削除チェックリスト
	public HashSet<Long> deleteList = new HashSet<Long>();
	
	// 選択中のテーマ配色
	private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

	
	
	/***********************************************************
	 * Override
	 ***********************************************************/

	/**
	 * Activity作成完了
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so isRecycleView already tells whether the view was reused.
		super.onActivityCreated(savedInstanceState);

		// メニューフラグメント
		{
			// フラグメント管理
			FragmentManager        fm = getFragmentManager();	// Fragment版

			// トランザクション取得
			FragmentTransaction    ft = fm.beginTransaction();

			// Fragment取得
			Fragment f = fm.findFragmentByTag(MenuNormalFragment.TAG);

			// Fragment取得できた場合は削除
			if (f != null) {
				// An earlier menu fragment is removed so that only one copy, pointing at this
				// fragment as its controller, adds menu items.
				ft.remove(f);
			}

			//フラグメントを作成
			f = new MenuNormalFragment();
			((MenuNormalFragment)f).controller = this;

			// Fragmentの追加
			ft.add(f, MenuNormalFragment.TAG);

			// 表示
			ft.show(f);

			// Fragmentの追加処理をコミット
			ft.commit();
		}

		// 再読込の場合処理しない
		if (!isRecycleView){
			// ローダー初期化
			getLoaderManager().initLoader(0, null, this);
		}
	}

	/**
	 * 作成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトル設定
		getActivity().setTitle(App.getStrings(R.string.conf_gesture_list));
	}

	/**
	 * ローダー作成
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args){
		// Every column of every gesture row, ordered by SORT; drop reads SORT values by list
		// position, so list order must follow this ordering.
		return new CursorLoader(getActivity(), TableGestureSimple.getUri(), null, null, null, TableGestureSimple.Column.SORT.column);
	}
	
	/**
	 * View生成
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// View再利用
		if (rootView != null){
			// Returning from the back stack keeps rootView, so the list and adapter already exist
			// and the loader is not initialised again.
			isRecycleView = true;
		}else{
			isRecycleView = false;
			// 項目一覧
			rootView = (ViewGroup)inflater.inflate(R.layout.settings_common_listview, null, false);
			listView = (DragSortListView)rootView.findViewById(R.id.ListViewPanel);
		}

		return rootView;
	}

	
	/**
	 * DBロード完了
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first result creates the adapter and the empty-list text; later results only replace
		// the cursor.
		if (adapter == null){
			// リストビュー
			adapter = new ListViewAdapter(getActivity(), data);
			listView.setAdapter(adapter);

			// EmptyView
			listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));
			
			// 無し時のテキスト
			TextView tv = (TextView)rootView.findViewById(R.id.ListViewNoneTextView);
			tv.setText(String.format(App.getStrings(R.string.message_listview_none_format), App.getStrings(R.string.conf_gesture)));
		}else{
			// SetCursorのみだとスクロールの位置が保持されないので保持させる
			int topPosition = listView.getFirstVisiblePosition();
			// Pixel offset of the first visible row, left at 0 when the list has no child views.
			// If row 5 is first visible with its top at -20, setSelectionFromTop(5, -20) puts it
			// back at the same spot after the swap.
			int topPositionY = 0;
			if (listView.getChildCount() > 0){
				topPositionY = listView.getChildAt(0).getTop();
			}
			
			// マッピングをリセット
			adapter.resetMappings();
			
			// カーソルをスワップ
			adapter.swapCursor(data);

			// スクロール位置設定
			listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	/**
	 * DBリセット
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is still null if the loader resets before any result arrived; errors while
		// releasing the cursor are only logged.
		if (adapter != null){
			try{
				adapter.swapCursor(null);
			}catch (Exception ex){
				Util.LogError(ex);
			}
		}
	}

	/**
	 * ポーズ
	 */
	@Override
	public void onPause() {
		// Reloading here lets the gesture manager see the changes made on this screen and in the
		// editor it opens.
		super.onPause();
		// ジェスチャーリロード
		GestureSimpleManager.reload();
	}


	
	/***********************************************************
	 * ListViewAdapter
	 ***********************************************************/
	class ListViewAdapter extends ResourceDragSortCursorAdapter {

		/**
		 * Cursor position saved by drop, so that moving the cursor to read two rows leaves it
		 * where it was.
		 */
		private int lastPosition = 0;
		
		/**
		 * FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
		 */
		public ListViewAdapter(Context context, Cursor c) {
			// ListViewCursorAdapter
			super(context, R.layout.settings_gesturesimple_listview_item, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		/**
		 * Rows are recycled, so every view, listener and icon is set again here from the current
		 * cursor row.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// ID
			final long id = cursor.getLong(cursor.getColumnIndex(TableGestureSimple.Column.ID.column));

			// アクション
			final int action = cursor.getInt(cursor.getColumnIndex(TableGestureSimple.Column.ACTION.column));
			String actionName = ActionToolbarManager.getActionName(action);
			
			// 有効無効
			final boolean enable = (cursor.getInt(cursor.getColumnIndex(TableGestureSimple.Column.ENABLE.column)) == 1) ? true : false;

			// ディレクション
			final String direction = cursor.getString(cursor.getColumnIndex(TableGestureSimple.Column.DIRECTION.column));

			// ポインタ
			final int pointer = cursor.getInt(cursor.getColumnIndex(TableGestureSimple.Column.POINTER.column));

			// ActionIcon
			ImageView actionImageView = (ImageView)view.findViewById(R.id.SettingsGestureListViewItemIconImageView);
			// Cancels any pending load started for the row this view showed before, so a late
			// result cannot put the wrong icon on it.
			AsyncImageViewLoader.cancelTask(actionImageView);
			// A cached icon is set at once; otherwise the icon is built through the async loader.
			Bitmap bitmap = MainController.getInstance().getActionToolbarManager().getIconCache(action, 1, ActionToolbarManager.IconColor.Theme, theme);
			if (bitmap == null){
				AsyncImageViewLoader.loadImage(App.getHandler(),
						actionImageView,
						new IImageLoadTask() {
							private boolean cancel = false;
							@Override public void cancel() { cancel = true; }
							@Override public boolean isCancel() { return cancel; }
							@Override public Bitmap loadImage() {
								return MainController.getInstance().getActionToolbarManager().getIcon(action, 1, ActionToolbarManager.IconColor.Theme, theme);
							}
						});
			}else{
				actionImageView.setImageBitmap(bitmap);
			}
			
			// アクション名
			TextView textView = (TextView)view.findViewById(R.id.SettingsGestureListViewItemCountTextView);
			textView.setText(actionName);

			// 有効テキスト
			TextView enableTextView = (TextView)view.findViewById(R.id.SettingsGestureListViewItemEnableTextView);
			// Exactly one of the enabled and disabled labels is shown.
			enableTextView.setVisibility((enable) ? View.VISIBLE : View.GONE);

			// 無効テキスト
			TextView disableTextView = (TextView)view.findViewById(R.id.SettingsGestureListViewItemDisableTextView);
			disableTextView.setVisibility((enable) ? View.GONE : View.VISIBLE);

			// ポインタ数
			TextView pointerTextView = (TextView)view.findViewById(R.id.SettingsGestureListViewItemPointerTextView);
			pointerTextView.setText(String.valueOf(pointer));

			// アイコン一覧
			LinearLayout iconListView = (LinearLayout)view.findViewById(R.id.SettingsGestureListViewItemImageArrowView);

			// Arrows left over from a recycled view are cleared before the strip is rebuilt.
			iconListView.removeAllViews();
			
			// Each character of the direction string adds one image: '1' up, '2' down, '3' left,
			// '4' right, and any other character an empty image. For example "31" shows a left
			// arrow and then an up arrow. The column must hold a non-null string.
			for (char dir : direction.toCharArray()) {
				ImageView image = new ImageView(getActivity());
				image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				if (dir == '1'){
					// UP
					image.setImageBitmap(arrowUp);
				}else if (dir == '2') {
					// DOWN
					image.setImageBitmap(arrowDown);
				}else if (dir == '3') {
					// LEFT
					image.setImageBitmap(arrowLeft);
				}else if (dir == '4') {
					// RIGHT
					image.setImageBitmap(arrowRight);
				}
				// 追加
				iconListView.addView(image);
			}
			
			// チェック
			CheckBox cb = (CheckBox)view.findViewById(R.id.SettingsGestureListViewItemDeleteCheckBox);
			// The listener is replaced before setChecked below; otherwise setChecked on a recycled
			// view would fire the previous row's listener and change that row's id in deleteList.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked){
						if (!deleteList.contains(id)){
							deleteList.add(id);
						}
					}else{
						deleteList.remove(id);
					}
				}
			});
			// Ticks are kept by id in deleteList, so they survive scrolling and rebinding;
			// restoring the saved state makes the new listener add or remove nothing.
			cb.setChecked(deleteList.contains(id));	// 初期チェック

			// ソートアイコン
			ImageView sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
			if (sortImageView.getDrawable() == null){
				// The sort handle image is set only once per view, when it has none yet.
				sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
			}

			// 有効無効切り替え
			final boolean enabledNow = enable;
			// Tapping a row flips its enabled flag in the table. The labels are not changed here;
			// they change only when the row is bound again from a cursor.
			View rowPanel = view.findViewById(R.id.SettingsGestureListViewItemPanel);
			rowPanel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					TableGestureSimple.updateEnable(id, !enabledNow);
				}
			});
			// A long press opens an edit/delete menu; returning true consumes the press.
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(final View v) {
					// リスト
					String[] items = new String[]{
							App.getStrings(R.string.dialog_list_edit),
							App.getStrings(R.string.dialog_list_delete),
					};

					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
					ab.setCancelable(true);
					ab.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch(which){
							case 0:
							{
								// ジェスチャー編集画面へ
								Intent intent = new Intent(getActivity(), GestureSimpleEditActivity.class);
								// The editor gets the row id under the key "id"; the add menu item
								// starts it with no id.
								intent.putExtra("id", id);
								startActivity(intent);
							}
							break;
							case 1:
							{
								// 削除
								new AlertDialog.Builder(getActivity()).
								setTitle(App.getStrings(R.string.conf_gesture)).
								setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.conf_gesture))).
								setCancelable(true).
								setPositiveButton(App.getStrings(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											// The id is also dropped from deleteList, so a deleted
											// row cannot stay ticked for the bulk delete.
											public void onClick(DialogInterface dialog, int whichButton) {
												// 削除
												TableGestureSimple.delete(id);

												// 選択解除
												deleteList.remove(id);
											}
										}).
										setNegativeButton(App.getStrings(R.string.dialog_cancel), null).
										show().
										setCanceledOnTouchOutside(true);
							}
							break;
							}
						}
					});
					ab.show().setCanceledOnTouchOutside(true);
					return true;
				}
			});
		}

		/**
		 * ドロップタッチイベント
		 */
		@Override
		public void drop(int from, int to) {
			// Dropping a row on its own position changes nothing, so neither the adapter nor the
			// table is touched.
			if (from == to) return;
			super.drop(from, to);

			// ソート順を移動
			Cursor data = getCursor();
			// The cursor is moved to read the source and target rows and then returned to its
			// saved position.
			lastPosition = data.getPosition();
			data.moveToPosition(from);
			long fromId = data.getLong(data.getColumnIndex(TableGestureSimple.Column.ID.column));
			int srcSort = data.getInt(data.getColumnIndex(TableGestureSimple.Column.SORT.column));
			data.moveToPosition(to);
			int dstSort = data.getInt(data.getColumnIndex(TableGestureSimple.Column.SORT.column));
			data.moveToPosition(lastPosition);

			// The dragged row's id is passed with its old and target SORT values. For example,
			// dragging the row at position 0 (sort 10) onto position 2 (sort 30) calls
			// updateSort(id, 10, 30).
			TableGestureSimple.updateSort(fromId, srcSort, dstSort);
		}
	}
	
	/**
	 * メニューフラグメント
	 */
	static public class MenuNormalFragment extends Fragment {

		//フラグメントにtagを付ける
		public static final String TAG = "MenuNormalFragment";
		
		// プロパティ
		public ConfigrationGestureSimpleListFragmentActivity controller = null;
		
		/***********************************************************
		 * override
		 ***********************************************************/

		/**
		 * 生成
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Menu items come from this fragment, which has no view and is added by tag only.
			setHasOptionsMenu(true);
		}

		/**
		 * メニュー生成
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// 追加
			MenuItem itemAdd = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.conf_actionbar_newitem));
			// Both icons use the selected theme's foreground color.
			itemAdd.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// 削除
			MenuItem itemDelete = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_delete));
			itemDelete.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			itemDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		/**
		 * メニューOnTap処理
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Taps are reported as handled even when controller is null.
			boolean ret = true;

			if (controller != null) {
				switch (item.getItemId()){
				// 新規追加
				case 1:
				{
					// ジェスチャー編集画面へ
					startActivity(new Intent(getActivity(), GestureSimpleEditActivity.class));
				}
				break;
				// 削除
				case 2:
				{
					// With nothing ticked, the delete item clears the whole table; otherwise only
					// the ticked ids are deleted and the set is emptied. Both paths ask for
					// confirmation first.
					if (controller.deleteList.isEmpty()){
						// 全削除
						new AlertDialog.Builder(getActivity()).
						setCancelable(true).
						setTitle(App.getStrings(R.string.dialog_list_delete)).
						setMessage(App.getStrings(R.string.dialog_message_alldelete)).
						setPositiveButton(App.getStrings(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// 削除
										TableGestureSimple.deleteAll();
									}

								}).setNegativeButton(App.getStrings(R.string.dialog_cancel), null).
								show().
								setCanceledOnTouchOutside(true);

					}else{
						// 選択削除
						new AlertDialog.Builder(getActivity()).
						setCancelable(true).
						setTitle(App.getStrings(R.string.dialog_list_delete)).
						setMessage(App.getStrings(R.string.dialog_message_selectdelete)).
						setPositiveButton(App.getStrings(R.string.dialog_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										// 削除
										TableGestureSimple.deleteSelect(controller.deleteList);

										// 選択解除
										controller.deleteList.clear();
									}

								}).setNegativeButton(App.getStrings(R.string.dialog_cancel), null).
								show().
								setCanceledOnTouchOutside(true);
					}
				}
				break;
				default:
					// Other item ids go to the base Fragment.
					ret = super.onOptionsItemSelected(item);
					break;
				}
			}
			return ret;
		}
	}

}
