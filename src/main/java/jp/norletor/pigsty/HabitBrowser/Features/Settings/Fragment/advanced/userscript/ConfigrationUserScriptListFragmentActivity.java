/*
 * Lists the stored user scripts in a settings screen and lets the user reorder, enable, disable,
 * add, edit and delete them. A CursorLoader reads the user script table sorted by its sort column,
 * and onLoadFinished hands each cursor to a drag-sortable adapter. Each row binds a name, an
 * enabled or disabled label, a description, a delete checkbox and a drag handle. A view-less
 * fragment adds the options menu and calls back here through OnMenuListener for new and delete.
 * The checked ids in deleteList are shared between the row checkboxes and the menu's delete
 * action.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.userscript;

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

import java.io.File;
import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FileChooseDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.UserScriptEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationUserScriptListFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set by onCreateView when the inflated view is reused; onActivityCreated then skips
	 * initLoader.
	 */
	private boolean									isRecycleView				= false;
	/**
	 * Kept across view recreation so onCreateView can return the same hierarchy instead of
	 * inflating again.
	 */
	private ViewGroup								rootView					= null;
	private DragSortListView						listView					= null;
	private ListViewAdapter							adapter						= null;
	/**
	 * Row ids whose delete checkbox is ticked; it outlives row rebinding, so a checkbox reflects
	 * it each time the row is bound. When it is empty, the menu delete action offers to delete
	 * every script instead.
	 */
	private HashSet<Long>							deleteList					= new HashSet<Long>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Any menu fragment left from an earlier pass is removed in the same transaction as the
		// new one is added, so only one fragment, holding the current listener, adds the menu
		// items.
		Fragment normalMenuFragment = fm.findFragmentByTag(MenuNormalFragment.TAG);
		if (normalMenuFragment != null) {
			ft.remove(normalMenuFragment);
		}

		MenuNormalFragment menuFragment = new MenuNormalFragment();
		menuFragment.listener = new MenuNormalFragment.OnMenuListener() {

			@Override
			public void onDelete() {
				// With nothing checked, the confirmation deletes the whole table; otherwise only
				// the checked ids are deleted.
				if (deleteList.isEmpty()) {
					(new AlertDialog.Builder(getActivity())).setCancelable(true)
						.setTitle(App.getStrings(R.string.dialog_list_delete))
						.setMessage(App.getStrings(R.string.dialog_message_alldelete))
						.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								TableUserScript.deleteAll();
							}
						}).setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);

				} else {
					(new AlertDialog.Builder(getActivity())).setCancelable(true)
						.setTitle(App.getStrings(R.string.dialog_list_delete))
						.setMessage(App.getStrings(R.string.dialog_message_selectdelete))
						.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// All checked ids are deleted inside one transaction, one delete
								// statement per id, and the set is cleared only after the loop.
								SQLiteProvider.beginTransaction(
									App.getInstance().getContentResolver(),
									TableUserScript.getUri(),
									new SQLiteProvider.OnTransactionListener() {

										@Override
										public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
											for (long id : deleteList) {
												db.delete(TableUserScript.Column.ID.column + " = ?", new String[] { String.valueOf(id) });
											}
											deleteList.clear();
										}

										@Override
										public void onError(Exception ex) {

										}
									});
							}
						}).setNegativeButton(App.getStrings(R.string.dialog_cancel), null).show().setCanceledOnTouchOutside(true);
				}
			}

			@Override
			public void onNew() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				// Index 0 of the context array imports a script from a file; index 1 opens the
				// editor, passing 0 instead of an existing row id.
				builder.setItems(App.getResourceArrayStringsValue(R.array.conf_array_userscript_add_context), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						switch (which) {
							case 0: {

								FileChooseDialog fileDialog = new FileChooseDialog(getActivity());
								fileDialog.show(null, ".js", new FileChooseDialog.OnSelectListener() {

									@Override
									public void OnSelect(File file) {
										// The chosen .js file is read as UTF-8, parsed by
										// UserScriptManager, and the parsed info is inserted as a
										// new row.
										String src = IOUtil.readTextFile(file, "UTF-8");
										UserScriptManager.ScriptInfo info = UserScriptManager.parse(src);
										TableUserScript.insert(info.info);

									}

									@Override
									public void OnCancel() {

									}
								});
								break;
							}
							case 1:
								UserScriptEditActivity.show(getActivity(), 0);
								break;
						}
					}
				});
				builder.show().setCanceledOnTouchOutside(true);
			}
		};
		ft.add(menuFragment, MenuNormalFragment.TAG);
		ft.show(menuFragment);
		ft.commit();

		// Runs only on the first view creation; a reused view already has its loader and adapter.
		if (!isRecycleView) {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(App.getStrings(R.string.userscript_list_title));

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects all columns of every row, ordered by the sort column so the list order matches
		// the order the drag handler writes back.
		return new CursorLoader(getActivity(), TableUserScript.getUri(), null, null, null, TableUserScript.Column.SORT.column);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView != null) {
			isRecycleView = true;
		} else {
			isRecycleView = false;
			rootView = (ViewGroup) inflater.inflate(R.layout.settings_common_listview, null, false);

			listView = (DragSortListView) rootView.findViewById(R.id.ListViewPanel);
		}
		return rootView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// The first load creates the adapter and empty-view text. Later loads swap the cursor and
		// restore the scroll position. For example, if item 5 is first and its top is at -30 px,
		// setSelectionFromTop(5, -30) puts it back at the same spot.
		if (adapter == null) {
			adapter = new ListViewAdapter(getActivity(), data);
			listView.setAdapter(adapter);
			listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));

			TextView noneTextView = (TextView) rootView.findViewById(R.id.ListViewNoneTextView);
			noneTextView.setText(String.format(
				App.getStrings(R.string.message_listview_none_format), App.getStrings(R.string.dialog_userscript_title)));
		} else {
			int topPosition = listView.getFirstVisiblePosition();
			int topPositionY = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;

			// The adapter's drag position mappings are cleared before the new cursor arrives,
			// because the fresh query already reflects the saved order.
			adapter.resetMappings();
			adapter.swapCursor(data);
			listView.setSelectionFromTop(topPosition, topPositionY);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			try {
				// Detaching the cursor lets the loader release it; any exception is only logged so
				// the reset does not crash the screen.
				adapter.swapCursor(null);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// UserScriptManager.init is re-run each time this screen pauses, after any changes made
		// here.
		UserScriptManager.init();
	}

	class ListViewAdapter extends ResourceDragSortCursorAdapter {

		/**
		 * Cursor position saved by drop so the cursor can be returned to it after reading other
		 * rows.
		 */
		private int			lastPosition			= 0;

		public ListViewAdapter(Context context, Cursor c) {
			super(context, R.layout.settings_userscript_listview_item, c, 2);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Child views are looked up once per inflated row and cached in the tag; recycled rows
			// reuse the holder.
			if (view.getTag() == null) {
				ItemViewHolder holder = new ItemViewHolder();
				holder.scriptNameTextView = (TextView) view.findViewById(R.id.SettingsUserScriptListViewItemNameTextView);
				holder.enableTextView = (TextView) view.findViewById(R.id.SettingsUserScriptListViewItemEnableTextView);
				holder.disableTextView = (TextView) view.findViewById(R.id.SettingsUserScriptListViewItemDisableTextView);
				holder.descriptionTextView = (TextView) view.findViewById(R.id.SettingsUserScriptListViewItemDescriptionTextView);
				holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.SettingsUserScriptListViewItemDeleteCheckBox);
				holder.sortImageView = (ImageView) view.findViewById(R.id.SortImageView);

				view.setTag(holder);
			}

			ItemViewHolder holder = (ItemViewHolder) view.getTag();

			final long id = cursor.getLong(cursor.getColumnIndex(TableUserScript.Column.ID.column));
			String scriptName = cursor.getString(cursor.getColumnIndex(TableUserScript.Column.SCRIPT_NAME.column));
			// The enable column is stored as an integer; only 1 counts as enabled.
			final boolean enable = cursor.getInt(cursor.getColumnIndex(TableUserScript.Column.ENABLE.column)) == 1 ? true
				: false;
			String description = cursor.getString(cursor.getColumnIndex(TableUserScript.Column.DESCRIPTION.column));

			holder.scriptNameTextView.setText(scriptName);
			if (enable) {
				holder.disableTextView.setVisibility(View.GONE);
				holder.enableTextView.setVisibility(View.VISIBLE);
			} else {
				holder.enableTextView.setVisibility(View.GONE);
				holder.disableTextView.setVisibility(View.VISIBLE);
			}
			holder.descriptionTextView.setText(description);

			// Delete
			holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
			holder.deleteCheckBox.setChecked(deleteList.contains(id));

			// The shared sort handle bitmap is set only on views that have no drawable yet.
			if (holder.sortImageView.getDrawable() == null) {
				holder.sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
			}

			View rowPanel = view.findViewById(R.id.SettingsUserScriptListViewItemPanel);
			rowPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writes the opposite of the state captured when the row was bound.
					TableUserScript.updateEnable(id, !enable);
				}
			});
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long press offers edit (index 0) and delete (index 1), matched by the switch
					// below.
					String[] items = {
						App.getStrings(R.string.dialog_list_edit),
						App.getStrings(R.string.dialog_list_delete) };
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							switch (which) {
								case 0: {
									UserScriptEditActivity.show(getActivity(), id);
									break;
								}
								case 1:
									(new AlertDialog.Builder(getActivity()))
										.setTitle(App.getStrings(R.string.userscript_list_title))
										.setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.userscript_list_title)))
										.setCancelable(true)
										.setPositiveButton(
											App.getStrings(R.string.dialog_ok),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													TableUserScript.delete(id);
													// The id is also dropped from the checked set so a
													// deleted row is not passed to a later batch delete.
													deleteList.remove(id);
												}
											}).setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
										.show()
										.setCanceledOnTouchOutside(true);
									break;
							}
						}
					});
					builder.show().setCanceledOnTouchOutside(true);
					// Returning true consumes the long press so the row's click handler does not
					// also toggle the script.
					return true;
				}
			});
		}

		@Override
		public void drop(int from, int to) {

			// Dropping a row where it started changes nothing, so no sort update is written.
			if (from != to) {
				super.drop(from, to);

				// The sort values are read at the raw cursor positions from and to, and the cursor
				// is moved back afterwards. For example, dragging row 3 to row 1 calls updateSort
				// with row 3's id, row 3's sort and row 1's sort.
				Cursor cursor = getCursor();
				lastPosition = cursor.getPosition();

				cursor.moveToPosition(from);
				long fromId = cursor.getLong(cursor.getColumnIndex(TableUserScript.Column.ID.column));
				int fromSort = cursor.getInt(cursor.getColumnIndex(TableUserScript.Column.SORT.column));

				cursor.moveToPosition(to);
				int toSort = cursor.getInt(cursor.getColumnIndex(TableUserScript.Column.SORT.column));

				cursor.moveToPosition(lastPosition);
				TableUserScript.updateSort(fromId, fromSort, toSort);
			}
		}
	}

	/**
	 * Caches a row's child views so bindView does not search for them on every bind.
	 */
	class ItemViewHolder {
		public TextView		scriptNameTextView		= null;
		public TextView		enableTextView			= null;
		public TextView		disableTextView			= null;
		public TextView		descriptionTextView		= null;
		public CheckBox		deleteCheckBox			= null;
		public ImageView	sortImageView			= null;
	}

	/**
	 * Has no view of its own; it only adds the options menu and forwards the two items to
	 * listener. With a null listener, selections fall through to the default handling.
	 */
	public static class MenuNormalFragment extends Fragment {

		public static final String	TAG			= "MenuNormalFragment";
		public OnMenuListener		listener	= null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this, onCreateOptionsMenu is never called for this fragment.
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			// Item ids Menu.FIRST + 0 (new) and Menu.FIRST + 1 (delete) must match the cases in
			// onOptionsItemSelected. Icons are built from the drawables together with the selected
			// theme's foreground value.
			MenuItem addMenu = menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, App.getStrings(R.string.conf_actionbar_newitem));
			addMenu.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			MenuItem deleteMenu = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_delete));
			deleteMenu.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
			deleteMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// True marks the item as handled; unknown ids, or a null listener, take the result of
			// the default handling.
			boolean stopFlag = true;

			if (listener == null) {
				stopFlag = super.onOptionsItemSelected(item);
			} else {
				switch (item.getItemId()) {
					case Menu.FIRST + 0:
						listener.onNew();
						break;
					case Menu.FIRST + 1:
						listener.onDelete();
						break;
					default:
						stopFlag = super.onOptionsItemSelected(item);
						break;
				}
			}
			return stopFlag;
		}

		/**
		 * Implemented by the outer fragment in onActivityCreated; onNew and onDelete correspond to
		 * the add and delete menu items.
		 */
		public static interface OnMenuListener {

			public void onDelete();

			public void onNew();
		}
	}
}
