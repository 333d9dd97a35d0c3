/*
 * Shows the stored URL patterns as a drag-sortable list and lets the user add, edit, enable or
 * disable, reorder and delete them. A CursorLoader reads every row ordered by the sort column, and
 * the inner adapter binds each row to its pattern text, its enabled state, its app icon and its
 * app name. Row taps, dialogs and drags write straight to TableUrlPattern and never change the
 * adapter themselves. Checkboxes collect row ids in deleteList, which the headless
 * MenuNormalFragment reads and clears when it deletes the selected rows. Leaving the screen makes
 * UrlPatternManager read the patterns again.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.urlPattern;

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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.UrlPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Model.UrlPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Table.TableUrlPattern;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Serves as its own loader callback for loader id 0, so onCreateLoader, onLoadFinished and
 * onLoaderReset all work on the one list and adapter held below.
 */
public class ConfigrationUrlPatternFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public ConfigrationUrlPatternFragmentActivity() {
		super();
	}

	/*****************************************
	 * Fragment
	 *****************************************/
	private boolean isRecycleView = false;

	/**
	 * rootView, listView and adapter outlive a view teardown, so onCreateView can hand back the
	 * same tree and onLoadFinished can keep binding into the same adapter.
	 */
	private ViewGroup rootView = null;
	private DragSortListView listView = null;
	private ListViewAdapter adapter = null;
	/**
	 * Ids of rows whose delete checkbox is ticked; public because MenuNormalFragment deletes and
	 * clears them, and a HashSet so an id is held at most once.
	 */
	public HashSet<Long> deleteList = new HashSet<Long>();

	/**
	 * Any menu fragment left under the same tag is removed and a new one added in the same
	 * transaction, so only one set of action items exists and its controller points at this
	 * instance; a fragment without a controller would swallow every menu tap.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// メニュー設定
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// 通常
		String menuTag = MenuNormalFragment.TAG;
		Fragment menuFragment = fm.findFragmentByTag(menuTag);
		if (menuFragment != null) {
			ft.remove(menuFragment);
		}
		menuFragment = new MenuNormalFragment();
		((MenuNormalFragment) menuFragment).controller = this;
		ft.add(menuFragment, menuTag);

		ft.show(menuFragment);
		ft.commit();

		// データをロードする
		if (!this.isRecycleView) {
			// Skipped when onCreateView handed back the kept view, since the list is then already
			// bound to an adapter.
			this.getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトル設定
		this.getActivity().setTitle(App.getStrings(R.string.urlpatternlist_title));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection returns all columns and a null selection returns all rows; the SORT
		// column name is the order clause, so rows come back ascending by sort value.
		return new CursorLoader(this.getActivity(), TableUrlPattern.getUri(), null, null, null,
				TableUrlPattern.Column.SORT.column);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A non-null rootView means the view is being rebuilt, so the same tree is returned and
		// isRecycleView tells onActivityCreated not to start the loader again.
		if (this.rootView != null) {
			this.isRecycleView = true;
		} else {
			this.isRecycleView = false;

			this.rootView = (ViewGroup) inflater.inflate(R.layout.settings_common_listview, null, false);
			this.listView = (DragSortListView) this.rootView.findViewById(R.id.ListViewPanel);
		}

		return this.rootView;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first result builds the adapter and the empty view; every later result swaps the
		// cursor into the existing adapter instead.
		if (this.adapter == null) {
			this.adapter = new ListViewAdapter(this.getActivity(), data);
			this.listView.setAdapter(this.adapter);

			// 「項目無し」の設定をする
			this.listView.setEmptyView(this.rootView.findViewById(R.id.ListViewNonePanel));
			TextView noneTextView = (TextView) this.rootView.findViewById(R.id.ListViewNoneTextView);
			noneTextView.setText(String.format(App.getStrings(R.string.message_listview_none_format),
					App.getStrings(R.string.conf_urlpattern_title)));
		} else {
			// The scroll place is saved as the first visible index plus the pixel top of the first
			// child; for example, item 5 shown 12 px above the list top gives (5, -12), and
			// setSelectionFromTop restores it after the swap.
			int topPosition = this.listView.getFirstVisiblePosition();
			int topPositionY = 0;
			if (this.listView.getChildCount() > 0) {
				topPositionY = listView.getChildAt(0).getTop();
			}

			// Runs while the old cursor is still bound, before the new cursor replaces it.
			this.adapter.resetMappings();
			this.adapter.swapCursor(data);

			this.listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (this.adapter != null) {
			try {
				// Lets go of the cursor the loader is about to close; any exception is only logged
				// so the reset goes on.
				this.adapter.swapCursor(null);
			}
			catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	@Override
	public void onPause() {
		// Patterns edited on this screen take effect once it pauses, because the manager reloads
		// them here.
		super.onPause();

		// URLパターンを読みなおす
		UrlPatternManager.read();
	}

	class ListViewAdapter extends ResourceDragSortCursorAdapter {
		/**
		 * Cursor position saved during drop so the adapter's cursor can be put back after reading
		 * other rows.
		 */
		private int lastPosition = 0;

		public ListViewAdapter(Context context, Cursor c) {
			super(context, R.layout.settings_urlpattern_listview_item, c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		/**
		 * Values are captured as finals because the listeners created below use them after the
		 * cursor has moved on.
		 */
		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			// データ復元
			final long id = cursor.getLong(cursor.getColumnIndex(TableUrlPattern.Column.ID.column));
			final String appName = cursor.getString(cursor.getColumnIndex(TableUrlPattern.Column.INTENT_NAME.column));
			final boolean isEnable = Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(TableUrlPattern.Column.ENABLE.column)));
			final String pattern = cursor.getString(cursor.getColumnIndex(TableUrlPattern.Column.PATTERN_SRC.column));
			final String intentUri = cursor.getString(cursor.getColumnIndex(TableUrlPattern.Column.INTENT_URI.column));
			final String packageName = cursor.getString(cursor.getColumnIndex(TableUrlPattern.Column.PACKAGE_NAME.column));
			final String className = cursor.getString(cursor.getColumnIndex(TableUrlPattern.Column.CLASS_NAME.column));

			// URLパターン
			TextView patternTextView = (TextView) view.findViewById(R.id.SettingsUrlPatternListViewItemPatternTextView);
			patternTextView.setText(pattern);

			// 有効
			TextView enableTextView = (TextView) view.findViewById(R.id.SettingsUrlPatternListViewItemEnableTextView);
			enableTextView.setVisibility(isEnable ? View.VISIBLE : View.GONE);

			TextView disableTextView = (TextView) view.findViewById(R.id.SettingsUrlPatternListViewItemDisableTextView);
			disableTextView.setVisibility(isEnable ? View.GONE : View.VISIBLE);

			// アプリ
			ImageView appIconImageView = (ImageView) view
					.findViewById(R.id.SettingsUrlPatternListViewItemAppImageView);
			// Any icon load still pending for a recycled ImageView is cancelled, so an earlier
			// row's icon can't land on this row.
			AsyncImageViewLoader.cancelTask(appIconImageView);

			// キャッシュチェック
			Bitmap bitmap = null;
			// The icon cache is checked by intent URI first when one is set, then by package name;
			// only when both miss is the icon loaded asynchronously.
			if (!Is.isBlank(intentUri)) {
				bitmap = IntentManager.getAppIconCacheFromUri(intentUri);
			}
			if (bitmap == null) {
				bitmap = IntentManager.getAppIconCacheFromName(packageName);
			}

			// キャッシュが存在しない
			if (bitmap == null) {
				// アイコンを非同期で取得する
				AsyncImageViewLoader.loadImage(App.getHandler(), appIconImageView, new IImageLoadTask() {
					// Set by cancel() when AsyncImageViewLoader drops this task, for example when
					// the view is bound to another row.
					private boolean cancel = false;

					@Override
					public void cancel() {
						this.cancel = true;
					}

					@Override
					public boolean isCancel() {
						return this.cancel;
					}

					@Override
					public Bitmap loadImage() {
						// The async load uses the URI alone when it is non-blank and does not fall
						// back to the package name, unlike the cache lookup above.
						if (!Is.isBlank(intentUri)) {
							return IntentManager.getAppIconFromUri(intentUri);
						} else {
							return IntentManager.getAppIconFromName(packageName, className, Intent.ACTION_VIEW);
						}
					}
				});
			} else {
				appIconImageView.setImageBitmap(bitmap);
			}

			TextView appNameTextView = (TextView) view.findViewById(R.id.SettingsUrlPatternListViewItemAppNameTextView);
			appNameTextView.setText(appName);

			// 削除用のチェックボックス
			CheckBox deleteCheckBox = (CheckBox) view
					.findViewById(R.id.SettingsUrlPatternListViewItemDeleteCheckBox);
			// The listener is replaced before setChecked so that the recycled checkbox fires this
			// row's listener; setChecked then adds or removes the same id, which leaves the set as
			// it was.
			deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!ConfigrationUrlPatternFragmentActivity.this.deleteList.contains(id)) {
							ConfigrationUrlPatternFragmentActivity.this.deleteList.add(id);
						}
					} else {
						ConfigrationUrlPatternFragmentActivity.this.deleteList.remove(id);
					}
				}
			});
			deleteCheckBox.setChecked(ConfigrationUrlPatternFragmentActivity.this.deleteList.contains(id));

			// ソート用のハンドル
			ImageView sortImageView = (ImageView) view.findViewById(R.id.SortImageView);
			// The sort handle bitmap is set only once for each recycled view.
			if (sortImageView.getDrawable() == null) {
				sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
			}

			// 詳細エリアのイベント設定
			View rowPanel = view.findViewById(R.id.SettingsUrlPatternListViewItemPanel);
			// A tap writes the opposite of the ENABLE value bound here; the row's labels are not
			// changed in this handler.
			rowPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 有効・無効の状態を反転する
					TableUrlPattern.updateEnable(id, !isEnable);
				}
			});
			// Returning true consumes the long press so the tap handler does not also toggle the
			// row.
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String[] items = {
							App.getStrings(R.string.dialog_list_edit),
							App.getStrings(R.string.dialog_list_delete)
					};

					// 編集・削除の選択ダイアログを表示する
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ConfigrationUrlPatternFragmentActivity.this.getActivity());
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ダイアログ削除
							dialog.dismiss();

							// which is the index into items, so 0 means edit and 1 means delete;
							// any other value does nothing.
							switch (which) {
								// The record is read again by id so the dialog edits the stored
								// values and not the values bound in this row.
								case 0: // 編集
									{
										// DB情報を取得する
										UrlPatternInfo info = TableUrlPattern.select(id);

										// 編集画面表示
										new UrlPatternEditDialog(ConfigrationUrlPatternFragmentActivity.this.getActivity(),
												info, new UrlPatternEditDialog.OnUrlPatternEditDialogListener() {
													@Override
													public void onComplete(
															UrlPatternInfo info) {
														// 更新
														TableUrlPattern.update(info);
													}
												}
										).show();
									}
									break;

								// After confirmation the id is also removed from deleteList, so a
								// later delete of the selected rows does not use a row that is
								// already gone.
								case 1: // 削除
									new AlertDialog.Builder(ConfigrationUrlPatternFragmentActivity.this.getActivity())
											.setTitle(App.getStrings(R.string.conf_urlpattern_edit_pattern))
											.setMessage(
													String.format(
															App.getStrings(R.string.speeddial_item_delete_message),
															App.getStrings(R.string.conf_urlpattern_edit_pattern)))
											.setCancelable(true)
											.setPositiveButton(App.getStrings(R.string.dialog_ok),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															// DBからデータを削除する
															TableUrlPattern.delete(id);
															ConfigrationUrlPatternFragmentActivity.this.deleteList.remove(id);
														}
													})
											.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
											.show().setCanceledOnTouchOutside(true);
									break;
							}
						}
					});
					builder.show().setCanceledOnTouchOutside(true);

					return true;
				}
			});
		}

		/**
		 * Called when a drag ends with source and target positions.
		 */
		@Override
		public void drop(int from, int to) {
			// Dropping a row where it started writes nothing.
			if (from != to) {
				super.drop(from, to);

				Cursor cursor = this.getCursor();
				// The cursor is moved to read two rows, so its position is saved here and put back
				// before the table update.
				this.lastPosition = cursor.getPosition();

				// あたらしい位置にあるidを取得する
				cursor.moveToPosition(from);
				// For example, dragging row 3 to row 1 reads the id and sort value at 3 and the
				// sort value at 1, then calls updateSort(id, sort3, sort1).
				final long fromId =
						cursor.getLong(cursor.getColumnIndex(TableUrlPattern.Column.ID.column));
				final int fromSort =
						cursor.getInt(cursor.getColumnIndex(TableUrlPattern.Column.SORT.column));
				cursor.moveToPosition(to);
				final int toSort =
						cursor.getInt(cursor.getColumnIndex(TableUrlPattern.Column.SORT.column));

				cursor.moveToPosition(this.lastPosition);

				// テーブルの更新
				TableUrlPattern.updateSort(fromId, fromSort, toSort);
			}
		}

	}

	/**
	 * Headless fragment, added without a container, that supplies the action items: id 1 adds a
	 * pattern and id 2 deletes.
	 */
	public static class MenuNormalFragment extends Fragment {
		public static final String TAG = "MenuNormalFragment";
		public ConfigrationUrlPatternFragmentActivity controller = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Without this, onCreateOptionsMenu is never called for this fragment.
			this.setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			MenuItem item;

			// 追加
			item = menu.add(0, 1, 0, App.getStrings(R.string.conf_actionbar_newitem));
			// Each icon is built from its drawable and the selected theme's foreground value, and
			// is always shown in the action bar.
			item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add,
					ThemeManager.getSelectThemeInfo().getThemeForeground())));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// 削除
			item = menu.add(0, 2, 0, App.getStrings(R.string.bookmarklist_actionbar_delete));
			item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete,
					ThemeManager.getSelectThemeInfo().getThemeForeground())));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean handled = true;

			// With no controller, no item is acted on and handled stays true, so the tap is
			// consumed silently.
			if (this.controller != null) {
				int code = item.getItemId();
				switch (code) {
					case 1:
						new UrlPatternEditDialog(this.getActivity(), null, new UrlPatternEditDialog.OnUrlPatternEditDialogListener() {
							@Override
							public void onComplete(UrlPatternInfo info) {
								// The new record gets its sort value from getNewOrder before
								// insert; the dialog is opened with null info because there is no
								// existing record.
								info.setSort(TableUrlPattern.getNewOrder());

								// 追加
								TableUrlPattern.insert(info);
							}
						}).show();
						break;
					case 2:
						// No ticked rows means the delete item offers to delete every pattern;
						// otherwise only the ticked ids are deleted.
						if (this.controller.deleteList.isEmpty()) {
							new AlertDialog.Builder(this.getActivity()).setCancelable(true)
									.setTitle(App.getStrings(R.string.dialog_list_delete))
									.setMessage(App.getStrings(R.string.dialog_message_alldelete))
									.setPositiveButton(App.getStrings(R.string.dialog_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// DBからデータを削除する
													TableUrlPattern.deleteAll();
												}
											}
									).setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show()
									.setCanceledOnTouchOutside(true);
						} else {
							new AlertDialog.Builder(this.getActivity()).setCancelable(true)
									.setTitle(App.getStrings(R.string.dialog_list_delete))
									.setMessage(App.getStrings(R.string.dialog_message_selectdelete))
									.setPositiveButton(App.getStrings(R.string.dialog_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// The ticked ids are deleted in one provider
													// transaction, each by a bound "id = ?" clause, and
													// deleteList is emptied after the loop.
													SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(),
															TableUrlPattern.getUri(), new SQLiteProvider.OnTransactionListener() {

																@Override
																public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
																	// 選択したデータの削除
																	for (long id : MenuNormalFragment.this.controller.deleteList) {
																		db.delete(TableUrlPattern.Column.ID.column + " = ?",
																				new String[] { String.valueOf(id) });
																	}
																	MenuNormalFragment.this.controller.deleteList.clear();
																}

																@Override
																public void onError(Exception ex) {
																}
															}
													);
												}
											}
									).setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show()
									.setCanceledOnTouchOutside(true);
						}
						break;
					default:
						// Item ids other than 1 and 2 go to the base handler, whose result is
						// returned.
						handled = super.onOptionsItemSelected(item);
						break;
				}
			}

			return handled;
		}

	}
}
