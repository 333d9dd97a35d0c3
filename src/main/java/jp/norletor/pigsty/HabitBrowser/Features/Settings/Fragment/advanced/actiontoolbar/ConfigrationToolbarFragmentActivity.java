/*
 * Shows the action toolbar entries stored in TableActionToolbar as a drag-sortable list and lets
 * the user add, edit, reorder and delete them. A CursorLoader queries the table ordered by sort
 * column, and onLoadFinished hands each cursor to ListViewAdapter, which draws one row per entry
 * and wires its tap, long-press, checkbox and drag callbacks. The checkboxes fill deleteList,
 * which the headless MenuNormalFragment reads when its delete item is chosen; that fragment also
 * supplies the add item and two toggles stored as preferences. onCreateView must run before the
 * first load result arrives, because onLoadFinished uses the list view and root view it creates.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.actiontoolbar;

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
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ActionToolbarItemEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class ConfigrationToolbarFragmentActivity extends AbstractConfigrationFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set by onCreateView when an already inflated root view is returned again; onActivityCreated
     * then skips initLoader, so the existing adapter and cursor are kept.
     */
    private boolean isRecycleView = false;
    /**
     * Inflated once and reused on later onCreateView calls, so the list view and its adapter
     * outlive a view recreation.
     */
    private ViewGroup rootView = null;
    private DragSortListView listView = null;

    /**
     * Null until the first onLoadFinished; its nullness is how onLoadFinished tells the first load
     * from a reload.
     */
    private ListViewAdapter adapter = null;

    /**
     * Ids of the rows whose delete checkbox is ticked. bindView keeps it in step with the
     * checkboxes and restores each box from it, so a selection survives row recycling.
     * MenuNormalFragment reads and clears it for bulk deletion, which is why it is public.
     */
    public HashSet<Long> deleteList = new HashSet<Long>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        {
            // Any menu fragment left under the same tag is removed before a fresh one is added in
            // the same transaction, so only one set of options menu items is contributed at a
            // time.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            {
                final Fragment fragment = fm.findFragmentByTag(MenuNormalFragment.TAG);
                if (fragment != null) {
                    ft.remove(fragment);
                }
            }
            {
                // Added without a container, so it is headless and exists only to contribute
                // options menu items; it gets a direct reference back to this fragment for the add
                // and delete actions.
                final Fragment fragment = new MenuNormalFragment();
                ((MenuNormalFragment) fragment).controller = this;
                ft.add(fragment, MenuNormalFragment.TAG);
                ft.show(fragment);
            }
            ft.commit();
        }

        {
            // The loader is started only when onCreateView inflated a new view; a reused view
            // already has its adapter and cursor.
            if (isRecycleView == false) {
                getLoaderManager().initLoader(0, null, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(App.getStrings(R.string.conf_toolbar_title));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every row of the table is loaded, ordered by the sort
        // column so list position follows the stored sort value.
        return new CursorLoader(getActivity(), TableActionToolbar.getUri(), null, null, null,
                TableActionToolbar.Column.SORT.column);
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

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // On the first result the adapter is created and the empty-state panel is attached, and
        // its message is filled from a format string with the screen title.
        if (adapter == null) {
            adapter = new ListViewAdapter(getActivity(), data);
            listView.setAdapter(adapter);

            listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));

            final TextView textView = (TextView) rootView.findViewById(R.id.ListViewNoneTextView);
            textView.setText(String.format(App.getStrings(R.string.message_listview_none_format),
                    App.getStrings(R.string.conf_toolbar_title)));
        } else {

            // On later results the scroll state is saved before the cursor swap and reapplied
            // after it. For example, if row 5 is first visible with its top 30 pixels above the
            // list edge, setSelectionFromTop(5, -30) puts it back exactly there.
            final int topPosition = listView.getFirstVisiblePosition();
            // With no child views the offset falls back to 0, so an empty list restores to the
            // top.
            final int topPositionY = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;

            // The adapter's mappings are reset before the new cursor is swapped in, so the new
            // cursor's own sort order is what the list shows.
            adapter.resetMappings();
            adapter.swapCursor(data);
            listView.setSelectionFromTop(topPosition, topPositionY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset; a failure here is only logged,
        // so teardown carries on.
        if (adapter != null) {
            try {
                adapter.swapCursor(null);
            } catch (Exception ex) {
                Util.LogError(ex);
            }

        }
    }


    /**
     * Cursor adapter for the list rows, built on the drag-sort adapter so rows can be reordered by
     * dragging; it registers a content observer on its cursor.
     */
    class ListViewAdapter extends ResourceDragSortCursorAdapter {

        private ThemeInfo theme = null;

        public ListViewAdapter(Context context, Cursor c) {
            super(context, R.layout.settings_actiontoolbar_listview_item, c,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            // The theme is read once when the adapter is built, so all icons are tinted with that
            // theme until a new adapter is created.
            this.theme = ThemeManager.getSelectThemeInfo();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Each row stores one action id per gesture: tap, long tap, vertical swipe up and
            // down, and horizontal swipe left and right. Each id below is turned into an icon in
            // the current theme colour.
            final long id = cursor.getLong(cursor.getColumnIndex(TableActionToolbar.Column.ID.column));
            final int tapId = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.TAP.column));
            final int longTapId = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.LONGTAP.column));

            final int vSwipeIdTop = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.SWIPETOP.column));
            final int vSwipeIdBottom = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.SWIPEBOTTOM.column));
            final int hSwipeIdLeft = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.SWIPELEFT.column));
            final int hSwipeIdRight = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.SWIPERIGHT.column));

            {
                ImageView img = (ImageView) view.findViewById(R.id.SettingsActionToolbarListViewItemTapImageView);
                img.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(tapId, 0, ActionToolbarManager.IconColor.Theme, theme));
            }

            {
                ImageView img = (ImageView) view.findViewById(R.id.SettingsActionToolbarListViewItemLongTapImageView);
                img.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(longTapId, 0, ActionToolbarManager.IconColor.Theme, theme));
            }

            {
                ImageView img = (ImageView) view.findViewById(R.id.SettingsActionToolbarListViewItemVSwipeImageViewTop);
                img.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(vSwipeIdTop, 0, ActionToolbarManager.IconColor.Theme, theme));
            }
            {
                ImageView img = (ImageView) view.findViewById(R.id.SettingsActionToolbarListViewItemVSwipeImageViewBottom);
                img.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(vSwipeIdBottom, 0, ActionToolbarManager.IconColor.Theme, theme));
            }

            {
                ImageView img = (ImageView) view.findViewById(R.id.SettingsActionToolbarListViewItemHSwipeImageViewLeft);
                img.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(hSwipeIdLeft, 0, ActionToolbarManager.IconColor.Theme, theme));
            }
            {
                ImageView img = (ImageView) view.findViewById(R.id.SettingsActionToolbarListViewItemHSwipeImageViewRight);
                img.setImageBitmap(MainController.getInstance().getActionToolbarManager().getIcon(hSwipeIdRight, 0, ActionToolbarManager.IconColor.Theme, theme));
            }

            {
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.SettingsActionToolbarListViewItemDeleteCheckBox);
                // The listener is attached before setChecked so that restoring the state fires
                // this row's listener with this row's id. Done the other way round, a recycled
                // view would still carry the previous row's listener, and setChecked would add or
                // remove the previous row's id in deleteList.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (deleteList.contains(id) == false) {
                                deleteList.add(id);
                            }
                        } else {
                            deleteList.remove(id);
                        }
                    }
                });
                // The box is restored from deleteList rather than from the recycled view, so ticks
                // follow the data rows while scrolling.
                checkBox.setChecked(deleteList.contains(id));
            }
            final ImageView sortImageView = (ImageView) view.findViewById(R.id.SortImageView);
            // The drag handle image is set only once per view; recycled views already carry it.
            if (sortImageView.getDrawable() == null) {
                sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
            }

            final View rowPanel = view.findViewById(R.id.SettingsActionToolbarListViewItemPanel);
            rowPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plain tap on the row opens the edit dialog for this row's id and passes
                    // this fragment along with it.
                    ActionToolbarItemEditDialog.show(getActivity(), ConfigrationToolbarFragmentActivity.this, id);
                }
            });

            rowPanel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press offers a two-item menu. Its index order matters: which is 0 for
                    // edit and 1 for delete in the switch below.
                    final String[] array =
                            new String[]{
                                    App.getStrings(R.string.dialog_list_edit),
                                    App.getStrings(R.string.dialog_list_delete)
                            };

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(true);
                    builder.setItems(array, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case 0: {
                                    ActionToolbarItemEditDialog.show(getActivity(), ConfigrationToolbarFragmentActivity.this, id);
                                    break;
                                }
                                case 1: {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(App.getStrings(R.string.conf_toolbar_title))
                                            .setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.conf_actiontoolbar_action)))
                                            .setCancelable(true)
                                            .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Deletes the row only after the confirmation
                                                    // dialog's OK. The id is also dropped from
                                                    // deleteList, so a later bulk delete does not
                                                    // include a row that is already gone.
                                                    TableActionToolbar.delete(id);
                                                    deleteList.remove(id);
                                                }
                                            })
                                            .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                                            .show()
                                            .setCanceledOnTouchOutside(true);
                                    break;
                                }
                            }
                        }
                    });
                    builder.show().setCanceledOnTouchOutside(true);
                    return true;
                }
            });
        }


        /**
         * Remembers the cursor's current row while drop moves the cursor to read other rows, so
         * the position can be put back afterwards.
         */
        private int lastPosition = 0;

        @Override
        public void drop(int from, int to) {
            // Dropping a row onto its own position does nothing; otherwise the drag adapter is
            // updated first and then the new order is written to the table.
            if (from != to) {
                super.drop(from, to);

                // Reads the id and sort value of the row at cursor position from, and the sort
                // value of the row at cursor position to. For example, dragging the row at
                // position 0 (sort 10) onto position 2 (sort 30) calls updateSort(id of row 0, 10,
                // 30). The cursor is returned to its saved row before the table update.
                final Cursor cursor = getCursor();
                lastPosition = cursor.getPosition();
                cursor.moveToPosition(from);
                final long fromId = cursor.getLong(cursor.getColumnIndex(TableActionToolbar.Column.ID.column));
                final int fromSort = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.SORT.column));

                cursor.moveToPosition(to);
                final int toSort = cursor.getInt(cursor.getColumnIndex(TableActionToolbar.Column.SORT.column));

                cursor.moveToPosition(lastPosition);
                TableActionToolbar.updateSort(fromId, fromSort, toSort);
            }
        }

    }


    /**
     * Headless fragment that contributes the options menu. It is a public static class with the
     * default constructor so the framework can recreate it; a recreated instance has a null
     * controller.
     */
    public static class MenuNormalFragment extends Fragment {
        public static final String TAG = "MenuNormalFragment";

        public ConfigrationToolbarFragmentActivity controller = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // OptionsMenu有効化
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            {
                // Item ids are fixed: 1 adds an entry, 2 deletes, 3 toggles long-press vibration
                // and 4 toggles long-press display. Item 4 is added before item 3, so the display
                // toggle appears first.
                final MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.conf_actionbar_newitem));
                item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add, ThemeManager.getSelectThemeInfo().getThemeForeground())));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            {
                final MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_delete));
                item.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            {
                final MenuItem item = menu.add(Menu.NONE, 4, Menu.NONE, App.getStrings(R.string.conf_toolbar_longpress_display));
                item.setCheckable(true);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // The toggle shows the stored preference, which defaults to true for the
                // long-press display and to false for vibration below.
                item.setChecked(App.getPreferenceBoolean("conf_toolbar_longpress_display", true));
            }
            {
                final MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, App.getStrings(R.string.conf_toolbar_longpress_vibration));
                item.setCheckable(true);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setChecked(App.getPreferenceBoolean("conf_toolbar_longpress_vibration", false));
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Without a controller, for example after the fragment has been recreated, every item
            // is consumed and nothing happens.
            if (controller == null) {
                return true;
            }
            switch (item.getItemId()) {
                case 1: {
                    // Opens the edit dialog with 0L rather than an existing row id.
                    ActionToolbarItemEditDialog.show(getActivity(), controller, 0L);
                    break;
                }
                case 2: {
                    // With no rows ticked, the delete item offers to clear the whole table; with
                    // some ticked, it deletes only those ids. Both paths ask for confirmation
                    // first.
                    if (controller.deleteList.size() == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setTitle(App.getStrings(R.string.dialog_list_delete))
                                .setMessage(App.getStrings(R.string.dialog_message_alldelete))
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TableActionToolbar.deleteAll();
                                    }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                                .show()
                                .setCanceledOnTouchOutside(true);
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setTitle(App.getStrings(R.string.dialog_list_delete))
                                .setMessage(App.getStrings(R.string.dialog_message_selectdelete))
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // All selected rows are deleted inside one provider
                                        // transaction, one parameterised delete per id. deleteList
                                        // is cleared after the loop inside the same callback.
                                        SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableActionToolbar.getUri(), new SQLiteProvider.OnTransactionListener() {
                                            @Override
                                            public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                                                for (final long id : controller.deleteList) {
                                                    db.delete(TableActionToolbar.Column.ID.column + " = ?", new String[]{String.valueOf(id)});
                                                }
                                                controller.deleteList.clear();
                                            }

                                            @Override
                                            public void onError(Exception ex) {

                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                                .show()
                                .setCanceledOnTouchOutside(true);
                    }
                    break;
                }
                case 3: {
                    // The preference is written as the opposite of the current check state, and
                    // the menu check is then flipped to match. For example, a checked item stores
                    // false and becomes unchecked.
                    App.setPreferenceBoolean("conf_toolbar_longpress_vibration", !item.isChecked());
                    item.setChecked(!item.isChecked() ? true : false);
                    break;
                }
                case 4: {
                    // Same toggle pattern as the vibration item, applied to the long-press display
                    // preference.
                    App.setPreferenceBoolean("conf_toolbar_longpress_display", !item.isChecked());
                    item.setChecked(!item.isChecked() ? true : false);
                    break;
                }
                default: {
                    // Ids not listed above go to the default Fragment handling instead of being
                    // consumed here.
                    return super.onOptionsItemSelected(item);
                }
            }
            return true;
        }
    }


}
