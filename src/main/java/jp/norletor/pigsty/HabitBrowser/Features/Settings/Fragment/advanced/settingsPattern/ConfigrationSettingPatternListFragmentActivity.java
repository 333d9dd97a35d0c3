/*
 * Shows the stored setting patterns as a drag-sortable list ordered by their sort column, loaded
 * through a CursorLoader on TableSettingPattern and bound by the inner adapter. Tapping a row
 * flips its enabled flag, long-pressing offers edit or delete, dragging rewrites sort values, and
 * checking a row's box adds its id to deleteList. The menu fragment, added in onActivityCreated
 * with a back reference to this fragment, inserts new patterns and deletes either the checked ids
 * or every row. Every change is written straight to the table rather than through the adapter, and
 * SettingPatternManager.read() runs on each pause.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.settingsPattern;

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
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.SettingPatternEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Table.TableSettingPattern;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Setting pattern list
 */
public class ConfigrationSettingPatternListFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	/* =============================================================
	 * property
	 * ============================================================= */
	private boolean isRecycleView = false;
	/**
	 * Kept across onCreateView calls, so a recreated view reuses the same inflated layout and
	 * list; a non-null value here marks the view as recycled.
	 */
	private ViewGroup rootView = null;
	private DragSortListView listView = null;
	/**
	 * Created on the first onLoadFinished and reused afterwards; later loads swap its cursor
	 * instead of building a new adapter.
	 */
	private ListViewAdapter adapter = null;
	
	/**
	 * Ids of rows whose delete checkbox is checked, filled by the adapter's checkbox listener and
	 * emptied by single-row delete and by the menu's selected-delete action. Because it is a set,
	 * checking the same row again keeps one entry.
	 */
	public HashSet<Long> deleteList = new HashSet<Long>();
	
	/* =============================================================
	 * implements
	 * ============================================================= */
	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Removes any menu fragment already registered under the tag before adding a new one, so
		// the action bar gets one add/delete pair and its controller points at this instance.
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment preMf = fm.findFragmentByTag(MenuNormalFragment.TAG);
		if (preMf != null) {
			ft.remove(preMf);
		}
		MenuNormalFragment menuFragment = new MenuNormalFragment();
		menuFragment.controller = this;
		ft.add(menuFragment, MenuNormalFragment.TAG);
		ft.show(menuFragment);
		ft.commit();
		
		// The loader is started only for a freshly inflated view; a reused view keeps the loader
		// and adapter it already has.
		if (this.isRecycleView != true) {
			this.getLoaderManager().initLoader(0, null, this);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getActivity().setTitle(App.getStrings(R.string.conf_advanced_setting_pattern));
	}
	
	/** {@inheritDoc} */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No projection or selection, so every column of every row comes back, ordered by the sort
		// column; drop() relies on this order when it reads sort values by list position.
		return( new CursorLoader(this.getActivity(),
				TableSettingPattern.getUri(), 
				null,
				null,
				null,
				TableSettingPattern.Column.SORT.column));
	}
	
	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a second call, for example after returning from another screen, rootView is already
		// set, so nothing is inflated and isRecycleView becomes true.
		if (this.rootView != null) {
			this.isRecycleView = true;
		} else {
			this.isRecycleView = false;
			
			this.rootView = (ViewGroup)inflater.inflate(R.layout.settings_common_listview, null, false);
			this.listView = (DragSortListView)this.rootView.findViewById(R.id.ListViewPanel);
		}
		
		return( this.rootView );
	}

	/** {@inheritDoc} */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first load builds the adapter and sets up the empty-list panel, whose text is filled
		// from the format string with this screen's title.
		if (this.adapter == null) {
			this.adapter = new ListViewAdapter(this.getActivity(), data);
			this.listView.setAdapter(this.adapter);
			
			this.listView.setEmptyView(this.rootView.findViewById(R.id.ListViewNonePanel));
			TextView noneTextView = (TextView)this.rootView.findViewById(R.id.ListViewNoneTextView);
			noneTextView.setText(String.format(
					App.getStrings(R.string.message_listview_none_format),
					App.getStrings(R.string.conf_advanced_setting_pattern)));
		} else {
			// Saves the first visible position and its pixel offset, then restores them after the
			// swap; position 5 scrolled 12 pixels up gives topPositionY -12, and
			// setSelectionFromTop(5, -12) puts the list back in the same spot.
			int topPosition = this.listView.getFirstVisiblePosition();
			int topPositionY = 0;
			if (this.listView.getChildCount() > 0) {
				topPositionY = this.listView.getChildAt(0).getTop();
			}
			this.adapter.resetMappings();
			this.adapter.swapCursor(data);
			this.listView.setSelectionFromTop(topPosition, topPositionY);
		}
	}	
	
	/** {@inheritDoc} */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is still null if the loader resets before any load finished; errors from the
		// swap are logged and not rethrown.
		if (this.adapter != null) {
			try {
				this.adapter.swapCursor(null);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}
	
	/** Inherited from Fragment */
	@Override
	public void onPause() {
		super.onPause();
		// Re-reads the setting patterns on every pause, after the edits made on this screen have
		// been written to the table.
		SettingPatternManager.read();
	}
	
	/* =============================================================
	 * inner class
	 * ============================================================= */
	/**
	 * Recycle ListView Item Adapter<br>
	 * <b>id</b> : TableSettingPattern.Column.ID<br>
	 * <b>enable</b> : TableSettingPattern.Column.ENABLE<br>
	 * <b>pattern</b> : TableSettingPattern.Column.PATTERN_SRC<br>
	 */
	@SuppressWarnings("synthetic-access")
	class ListViewAdapter extends ResourceDragSortCursorAdapter
	{
		/**
		 * Cursor position saved by drop() before it reads the source and target rows, and restored
		 * afterwards so the cursor is left where it was.
		 */
		private int lastPosition = 0;
		
		/**
		 * Constructor
		 * @param context
		 * @param c
		 */
		public ListViewAdapter(Context context, Cursor c) {
			// Registered as a content observer on the cursor it is given.
			super(context, R.layout.settings_settingpattern_listview_item, c, 
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
		/* =========================================================
		 * implements
		 * ========================================================= */
		/** {@inheritDoc} */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Captured as final locals so the listeners created below act on this row even after
			// the cursor has moved on.
			final long id = cursor.getLong( cursor.getColumnIndex(TableSettingPattern.Column.ID.column) );
			final boolean isEnable = Util.convertIntToBoolean(
					cursor.getInt( cursor.getColumnIndex(TableSettingPattern.Column.ENABLE.column) ));
			String pattern = cursor.getString(cursor.getColumnIndex(TableSettingPattern.Column.PATTERN_SRC.column));
			
			
			
			/* ----------------------------------------
			 * Pattern TextView
			 * ---------------------------------------- */
			TextView patternTextView = (TextView)view.findViewById(R.id.SettingsSettingPatternListViewItemPatternTextView);
			patternTextView.setText(pattern);
			
			
			
			/* ----------------------------------------
			 * Enable TextView
			 * ---------------------------------------- */
			TextView enableTextView = (TextView)view.findViewById(R.id.SettingsSettingPatternListViewItemEnableTextView);
			enableTextView.setVisibility(isEnable ? View.VISIBLE : View.GONE);
			
			
			
			/* ----------------------------------------
			 * Disable TextView
			 * ---------------------------------------- */
			TextView disableTextView = (TextView)view.findViewById(R.id.SettingsSettingPatternListViewItemDisableTextView);
			disableTextView.setVisibility(isEnable ? View.GONE : View.VISIBLE);
			
			
			
			/* ----------------------------------------
			 * Delete CheckBox
			 * ---------------------------------------- */
			CheckBox deleteCheckBox = (CheckBox)view.findViewById(
					R.id.SettingsSettingPatternListViewItemDeleteCheckBox);
			// The listener is set before setChecked, so restoring the state from deleteList
			// triggers it with the same id and leaves the set unchanged. A recycled row view gets
			// a new listener bound to its current id.
			deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == true) {
						if ( ConfigrationSettingPatternListFragmentActivity.this.deleteList.contains(id) != true ) {
							ConfigrationSettingPatternListFragmentActivity.this.deleteList.add(id);
						}
					} else {
						ConfigrationSettingPatternListFragmentActivity.this.deleteList.remove(id);
					}
				}
			});
			
			deleteCheckBox.setChecked(
					ConfigrationSettingPatternListFragmentActivity.this.deleteList.contains(id));
			
			
			
			/* ----------------------------------------
			 * Sort
			 * ---------------------------------------- */
			ImageView sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
			// The shared sort image is assigned only when the view has no drawable yet, so a
			// recycled row keeps the one it already has.
			if (sortImageView.getDrawable() == null) {
				sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
			}
			
			
			
			/* ----------------------------------------
			 * Item Panel
			 * ---------------------------------------- */
			View rowPanel = view.findViewById(R.id.SettingsSettingPatternListViewItemPanel);
			rowPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writes the flipped flag to the table; this listener does not redraw the row
					// itself.
					TableSettingPattern.updateEnable(id, (isEnable != true));
				}
			});
			
			rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String[] items = new String[] { 
							App.getStrings(R.string.dialog_list_edit),
							App.getStrings(R.string.dialog_list_delete)
					};
					//選択ダイアログの表示
					AlertDialog.Builder builder = new AlertDialog.Builder(ConfigrationSettingPatternListFragmentActivity.this.getActivity());
					builder.setCancelable(true);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int which) {
							dialog.dismiss();
							// Item 0 is edit and item 1 is delete, matching the order of the items
							// array.
							switch (which) {
							case 0:
								// Reads the row again by id so the edit dialog starts from the
								// stored values, and the completed info is written back with
								// update.
								final SettingPatternInfo info = TableSettingPattern.select(id);
								new SettingPatternEditDialog(
										ConfigrationSettingPatternListFragmentActivity.this.getActivity(),
										null,
										info,
										new SettingPatternEditDialog.OnSettingPatternEditDialogListener() {
											@Override
											public void complete(SettingPatternInfo info) {
												TableSettingPattern.update(info);
											}
										}).show();
								break;
							case 1:
								(new AlertDialog.Builder(ConfigrationSettingPatternListFragmentActivity.this.getActivity()))
									.setTitle(App.getStrings(R.string.conf_advanced_setting_pattern))
									.setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message),
											App.getStrings(R.string.conf_advanced_setting_pattern)))
									.setCancelable(true)
									.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which){
											// The id is also dropped from deleteList so a later
											// selected delete does not include a row that is
											// already gone.
											TableSettingPattern.delete(id);
											ConfigrationSettingPatternListFragmentActivity.this.deleteList.remove(id);
										}})
									.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
									.show().setCanceledOnTouchOutside(true);
								break;
							}
						}
					});
					builder.show().setCanceledOnTouchOutside(true);
					return( true );
				}
			});
		}
		
		/** {@inheritDoc} */
		@Override
		public void drop(int from, int to) {
			// Dropping a row onto its own position writes nothing.
			if (from != to) {
				super.drop(from, to);
				
				Cursor cursor = this.getCursor();
				// The cursor still holds the database order, so from and to index rows by their
				// stored sort; dragging row 1 with sort 20 onto row 3 with sort 40 calls
				// updateSort(id, 20, 40).
				this.lastPosition = cursor.getPosition();
				
				cursor.moveToPosition(from);
				long fromId = cursor.getLong(cursor.getColumnIndex(TableSettingPattern.Column.ID.column));
				int fromSort = cursor.getInt(cursor.getColumnIndex(TableSettingPattern.Column.SORT.column));
				
				cursor.moveToPosition(to);
				int toSort = cursor.getInt(cursor.getColumnIndex(TableSettingPattern.Column.SORT.column));
				
				cursor.moveToPosition(this.lastPosition);
				
				TableSettingPattern.updateSort(fromId, fromSort, toSort);
			}
		}
	}
	
	/**
	 * Normal ActionBar's Menu
	 */
	public static class MenuNormalFragment extends Fragment {
		/**
		 * Tag used to find and replace an earlier menu fragment in onActivityCreated.
		 */
		public static final String TAG = "MenuNormalFragment";
		
		/**
		 * Set by onActivityCreated; while it is null, onOptionsItemSelected does nothing and
		 * returns true.
		 */
		public ConfigrationSettingPatternListFragmentActivity controller = null;
		
		/** {@inheritDoc} */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this flag, onCreateOptionsMenu is never called for this fragment.
			this.setHasOptionsMenu(true);
		}
		
		/** {@inheritDoc} */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Item ids 1 and 2 are the values onOptionsItemSelected switches on; both icons are
			// tinted with the selected theme's foreground color.
			MenuItem add = menu.add(Menu.NONE, 1, 0, App.getStrings(R.string.conf_actionbar_newitem) );
			add.setIcon(
							new BitmapDrawable(App.getResource(), 
									ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, 
											ThemeManager.getSelectThemeInfo().getThemeForeground())));
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			
			MenuItem delete = menu.add(Menu.NONE, 2, 0, App.getStrings(R.string.bookmarklist_actionbar_delete) );
			delete.setIcon(
							new BitmapDrawable(App.getResource(), 
									ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, 
											ThemeManager.getSelectThemeInfo().getThemeForeground())));
			delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = true;
			if (this.controller != null) {
				switch(item.getItemId()) {
				case 1:
					new SettingPatternEditDialog(
							getActivity(),
							null,
							null,
							new SettingPatternEditDialog.OnSettingPatternEditDialogListener() {
								@Override
								public void complete(SettingPatternInfo info) {
									// A new pattern gets the sort value from getNewOrder before it
									// is inserted.
									info.setSort(TableSettingPattern.getNewOrder());
									TableSettingPattern.insert(info);
								}
							}).show();
					break;
				case 2:
					// With nothing checked, the delete action offers to remove every pattern after
					// a confirmation; otherwise it removes only the checked ids.
					if (this.controller.deleteList.isEmpty() == true) {
						(new AlertDialog.Builder(
								getActivity()))
							.setCancelable(true)
							.setTitle(App.getStrings(R.string.dialog_list_delete))
							.setMessage(App.getStrings(R.string.dialog_message_alldelete))
							.setPositiveButton(App.getStrings(R.string.dialog_ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which){
											TableSettingPattern.deleteAll();
										}
									})
							.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
							.show().setCanceledOnTouchOutside(true);
					} else {
						(new AlertDialog.Builder(
								getActivity()))
							.setCancelable(true)
							.setTitle(App.getStrings(R.string.dialog_list_delete))
							.setMessage(App.getStrings(R.string.dialog_message_selectdelete))
							.setPositiveButton(App.getStrings(R.string.dialog_ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which){
											// The deletes run inside a provider transaction;
											// onError does nothing, so a failure shows no message
											// and the checked ids remain in deleteList.
											SQLiteProvider.beginTransaction(
													App.getInstance().getContentResolver(), 
													TableSettingPattern.getUri(),
													new SQLiteProvider.OnTransactionListener() {
														@Override
														public void onError(Exception ex) {
															//NOP
														}
														
														@Override
														public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
															// Each checked id is deleted with a bound argument,
															// and the set is cleared only after the loop has
															// gone through all of them.
															for(long id: MenuNormalFragment.this.controller.deleteList) {
																db.delete(
																		TableSettingPattern.Column.ID.column + " = ?", 
																		new String[] { String.valueOf(id) });
															}
															MenuNormalFragment.this.controller.deleteList.clear();
														}
													});
										}
									})
							.setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
							.show().setCanceledOnTouchOutside(true);
					}
					break;
				default:
					// Unknown item ids go to the superclass, which decides the result; ids 1 and 2
					// return true.
					result = super.onOptionsItemSelected(item);
					break;
				}
			}
			return( result );
		}
	}
}
