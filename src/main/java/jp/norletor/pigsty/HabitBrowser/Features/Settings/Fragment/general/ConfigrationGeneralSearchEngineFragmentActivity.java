/*
 * Shows a settings screen for the browser's search engines: a drag-sortable list fed by a
 * CursorLoader over the search engine table, plus a headless options-menu fragment for adding and
 * deleting. The loader delivers cursors to onLoadFinished, which builds the ListViewAdapter once
 * and then swaps cursors on later loads. Rows let the user pick the selected engine (held in
 * selectId), tick entries into deleteList, reorder by dragging, or open edit/delete dialogs. Edits
 * and additions come back through onActivityResult from SearchEngineEditDialog. The selected id is
 * saved to preferences only in onPause, which then asks SearchEngineManager to reload.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.general;

import android.app.Activity;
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
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.SearchEngineEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Acts as its own loader callback, and serves as the controller that MenuNormalFragment reads
 * deleteList from and passes to SearchEngineEditDialog.
 */
public class ConfigrationGeneralSearchEngineFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onCreateView when the cached rootView is handed back again, so that onActivityCreated
     * does not start the loader a second time.
     */
    private boolean isRecycleView = false;
    private ViewGroup rootView = null;
    private DragSortListView listView = null;
    
    /**
     * Created on the first onLoadFinished; it stays null until then, so callbacks that touch it
     * assume a load has already finished.
     */
    public ListViewAdapter adapter = null;
    /**
     * Ids of rows whose delete checkbox is ticked; the menu's delete action reads and clears it,
     * and the row delete dialog drops single ids from it.
     */
    public HashSet<Long> deleteList = new HashSet<Long>();
    /**
     * Guards the icon-loaded callbacks so they only refresh the list between onResume and onPause.
     */
    public boolean isPaused = false;
    /**
     * Starts from the stored preference, defaulting to 0, and is written back only in onPause, so
     * a row tap takes effect in storage when the screen pauses.
     */
    private long selectId = App.getPreferenceLong("conf_general_search_provider_select", 0);
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The menu fragment is rebuilt on every call because its controller field is a plain
        // reference; a fragment the FragmentManager kept or restored would otherwise keep a stale
        // or null controller.
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = null;
        fragment = fm.findFragmentByTag(MenuNormalFragment.TAG);
        if (fragment != null)  {
            ft.remove(fragment);
        }
        fragment = new MenuNormalFragment();
        ((MenuNormalFragment)fragment).controller = this;
        ft.add(fragment, MenuNormalFragment.TAG);
        ft.show(fragment);
        ft.commit();
        
        // onCreateView runs before this in the fragment lifecycle, so isRecycleView already tells
        // whether the kept view and its loader are being reused.
        if (!isRecycleView) {
            getLoaderManager().initLoader(0, null, this);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the search engine edit dialog is handled; every other
        // request or result code is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == SearchEngineEditDialog.REQUEST_SEARCHENGINEEDIT
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The extras hold a Parcelable of an app class, so the app's class loader is set
                // before unmarshalling; without it getParcelableExtra can fail to find
                // SearchEngineInfo.
                data.setExtrasClassLoader(SearchEngineInfo.class.getClassLoader());
                SearchEngineInfo info = (SearchEngineInfo) data.getParcelableExtra("searchengineinfo");
                if (info != null) {
                    // An id of zero or less is treated as a new entry and added; a positive id
                    // updates the existing row. The callback repaints the rows once the engine's
                    // icon is fetched, as long as the screen is not paused.
                    if (info.getId() <= 0) {
                        // 追加
                        SearchEngineManager.addSearchEngine(info, new SearchEngineManager.OnSearchEngineManagerListener() {
                            @Override
                            public void onCompleteGetIcon() {
                                if (!isPaused) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        // 編集
                        SearchEngineManager.updateSearchEngine(info, true, new SearchEngineManager.OnSearchEngineManagerListener() {
                            @Override
                            public void onCompleteGetIcon() {
                                if (!isPaused) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(App.getStrings(R.string.conf_general_search_provider));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every column of every search engine row, ordered by the sort column, which is
        // the order drag-and-drop rewrites; the loader id and args are not used.
        return new CursorLoader(getActivity(), TableSearchEngine.getUri(), null, null, null, TableSearchEngine.Column.SORT.column);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // The root view is inflated once and then kept in the field, so a recreated view reuses the
       // same list view, adapter and scroll state.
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
        // First load: the adapter is built around the cursor and the empty panel gets a formatted
        // "no items" message naming this setting.
        if (adapter == null) {
            // 起動時アダプタをセット
            adapter = new ListViewAdapter(getActivity(), data);
            listView.setAdapter(adapter);
            listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));

            TextView tv = (TextView)rootView.findViewById(R.id.ListViewNoneTextView);
            tv.setText(String.format(App.getStrings(R.string.message_listview_none_format), App.getStrings(R.string.conf_general_search_provider)));
            
        } else {
            // 復帰時データを再構築する
            int topPosition = listView.getFirstVisiblePosition();
            // Records the first visible row and its pixel offset so the swap does not jump the
            // list; for example row 5 whose top sits at -20px is restored with
            // setSelectionFromTop(5, -20).
            int topPositionY =  0;
            if (listView.getChildCount() > 0) {
                topPositionY = listView.getChildAt(0).getTop();
            }
            // Mappings are reset before the new cursor goes in, so positions from earlier drags
            // are not applied to the freshly ordered data.
            adapter.resetMappings();
            adapter.swapCursor(data);
            listView.setSelectionFromTop(topPosition, topPositionY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            try {
                // Releases the old cursor when the loader resets; any exception is only logged so
                // teardown continues.
                adapter.swapCursor(null);
            } catch (Exception e) {
                Util.LogError(e);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        isPaused = true;
        // Persists the row the user picked, then has SearchEngineManager reload so the rest of the
        // app sees the current table and selection.
        App.setPreferenceLong("conf_general_search_provider_select", selectId);
        
        SearchEngineManager.reload();
    }
    
    //=============================================================================================
    // Adapter
    //=============================================================================================
    class ListViewAdapter extends ResourceDragSortCursorAdapter {

        /**
         * Cursor position saved across drop() so the cursor is put back where the adapter left it.
         */
        private int lastPosition = 0;
        
        public ListViewAdapter(Context context, Cursor c) {
            super(context, R.layout.settings_searchengine_listview_item, c, 2);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            
            // Views are recycled, so every per-row value and listener below is set again on each
            // bind rather than only on first creation.
            final long id = cursor.getLong(cursor.getColumnIndex(TableSearchEngine.Column.ID.column));
            final String name = cursor.getString(cursor.getColumnIndex(TableSearchEngine.Column.NAME.column));
            final String url = cursor.getString(cursor.getColumnIndex(TableSearchEngine.Column.URL.column));
            
            View selectView = view.findViewById(R.id.SettingsSearchEngineListViewItemSelectImageView);
            // Only the row whose id matches selectId shows the marker; INVISIBLE rather than GONE
            // keeps every row's layout the same width.
            if (id == selectId) {
                selectView.setVisibility(View.VISIBLE);

            } else {
                selectView.setVisibility(View.INVISIBLE);
            }

            ImageView ficon = (ImageView)view.findViewById(R.id.SettingsSearchEngineListViewItemFaviconImageView);
            ficon.setImageBitmap(SearchEngineManager.getIcon(id));
            

            TextView titleTextView = (TextView)view.findViewById(R.id.SettingsSearchEngineListViewItemNameTextView);
            titleTextView.setText(name);
            
            TextView urlTextView = (TextView)view.findViewById(R.id.SettingsSearchEngineListViewItemUrlTextView);
            urlTextView.setText(url);
            
            CheckBox deleteCheckBox = (CheckBox)view.findViewById(R.id.SettingsSearchEngineListViewItemDeleteCheckBox);
            // The listener is replaced before setChecked below. If the order were reversed,
            // setChecked would fire the listener left by the row this recycled view showed before,
            // adding or removing that other row's id in deleteList.
            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (deleteList.contains(id) == false) {
                            // チェックされていない場合追加
                            deleteList.add(id);
                        }
                        
                    } else {
                        deleteList.remove(id);
                    }
                }
                
            });
            // Restores the tick from deleteList, so checked rows stay checked after scrolling or a
            // cursor swap.
            deleteCheckBox.setChecked(deleteList.contains(id));
            

            ImageView sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
            // Shared sort handle bitmap, only set when the recycled view has none yet.
            if (sortImageView.getDrawable() == null) {
                sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
            }
            
            
            View rowPanelView = view.findViewById(R.id.SettingsSearchEngineListViewItemPanel);
            rowPanelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row only changes the in-memory selection and redraws the markers;
                    // storage is updated in onPause.
                    selectId = id;
                    adapter.notifyDataSetChanged();
                }
            });
            rowPanelView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press opens a two-item list whose order matches the switch below: index
                    // 0 edits, index 1 deletes.
                    String[] strItems = new String[] {
                            App.getStrings(R.string.dialog_list_edit), // 編集
                            App.getStrings(R.string.dialog_list_delete)}; // 削除
    
                    AlertDialog.Builder alert = new AlertDialog.Builder(ConfigrationGeneralSearchEngineFragmentActivity.this.getActivity());
                    alert.setCancelable(true);
                    alert.setItems(strItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch(which) {
                                case 0:
                                    // 編集
                                    SearchEngineInfo info = TableSearchEngine.select(id);
                                    // The edit dialog gets this fragment as its target, so the
                                    // result arrives in onActivityResult, where the positive id
                                    // sends it to updateSearchEngine.
                                    SearchEngineEditDialog.show(getActivity(), ConfigrationGeneralSearchEngineFragmentActivity.this, info);
                                    break;
    
                                case 1:
                                    // 削除
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    // Confirmation is titled with the row's name, captured at bind
                                    // time.
                                    alert.setTitle(name);
                                    alert.setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.conf_general_search_provider)));
                                    alert.setCancelable(true);
                                    alert.setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SearchEngineManager.deleteSearchEngine(id);
                                            // The id also leaves deleteList so a later bulk delete
                                            // does not carry the id of an already deleted row.
                                            deleteList.remove(id);
                                        }
                                    });
                                    alert.setNegativeButton(App.getStrings(R.string.dialog_cancel),null);
                                    // ダイアログの表示
                                    alert.show().setCanceledOnTouchOutside(true);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    alert.show().setCanceledOnTouchOutside(true);
                    
                    return true;
                }
            });
        }
        
        @Override
        public void drop(int from, int to) {
            // Dropping a row on its own place does nothing, so no sort update is written.
            if (from != to) {
                super.drop(from, to);

                Cursor cursor = getCursor();
                // The cursor is moved to read other rows and then restored, because the adapter
                // binds from the same shared cursor.
                lastPosition = cursor.getPosition();

                cursor.moveToPosition(from);
                // Reads the dragged row's id and sort value and the target row's sort value;
                // dragging row 0 to row 2 passes row 0's id with the sort values of rows 0 and 2
                // to updateSort.
                long id1 = cursor.getLong(cursor.getColumnIndex(TableSearchEngine.Column.ID.column));
                int sort1 = cursor.getInt(cursor.getColumnIndex(TableSearchEngine.Column.SORT.column));

                cursor.moveToPosition(to);
                int sort2 = cursor.getInt(cursor.getColumnIndex(TableSearchEngine.Column.SORT.column));

                cursor.moveToPosition(lastPosition);
                
                TableSearchEngine.updateSort(id1, sort1, sort2);
            }
        }
    }


    /**
     * Headless fragment that only contributes the action bar items; it acts through the controller
     * set by onActivityCreated.
     */
    public static class MenuNormalFragment extends Fragment {
        
        public static final String TAG = "MenuNormalFragment";
        public ConfigrationGeneralSearchEngineFragmentActivity controller = null;
    
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this call the system never asks the fragment for options menu items.
            setHasOptionsMenu(true);
        }
        
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Item id 1 adds and id 2 deletes; both icons are tinted with the current theme
            // foreground and always shown in the action bar.
            MenuItem miNewSearch = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.conf_actionbar_newitem));
            miNewSearch.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            miNewSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem miNewFolder = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_delete));
            miNewFolder.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            miNewFolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
            
            // If no controller is set, every item is reported as handled without doing anything.
            if (controller != null) {
                switch (item.getItemId()) {
                
                case 1 :
                    // 追加
                    SearchEngineEditDialog.show(getActivity(), controller, new SearchEngineInfo());
                    
                    result = true;
                    break;

                    
                case 2 :
                    // 削除
                    if (controller.deleteList.isEmpty()) {
                        // 個別のデータが無い場合
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setTitle(App.getStrings(R.string.dialog_list_delete))
                                .setMessage(App.getStrings(R.string.dialog_message_alldelete)) 
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SearchEngineManager.deleteSearchEngine();
                                    }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                                .show()
                                .setCanceledOnTouchOutside(true);
                        
                    } else {
                        // 個別のデータがある場合
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setTitle(App.getStrings(R.string.dialog_list_delete))
                                .setMessage(App.getStrings(R.string.dialog_message_selectdelete)) 
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SearchEngineManager.deleteSearchEngine(controller.deleteList);
                                        // The set is cleared after the delete so the ticked ids do
                                        // not carry over into a later bulk delete.
                                        controller.deleteList.clear();
                                    }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                                .show()
                                .setCanceledOnTouchOutside(true);
                    }
                    result = true;
                    break;
                    
                default:
                    // Items other than 1 and 2 fall through to the default Fragment handling.
                    result = super.onOptionsItemSelected(item);
                    
                }
            }
            return result;
        }
        

    }

}
