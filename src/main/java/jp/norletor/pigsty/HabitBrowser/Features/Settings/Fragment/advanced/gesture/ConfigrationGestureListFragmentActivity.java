/*
 * Lists the stored gestures in a drag-sortable list fed by a CursorLoader on the gesture table,
 * where rows can be toggled, edited, deleted and reordered. onCreate prepares GestureManager,
 * onCreateView inflates the view once and keeps it, and onActivityCreated attaches a menu-only
 * fragment and starts the loader. Each new cursor reaches onLoadFinished, which either builds the
 * adapter or swaps the cursor into it. The row checkboxes fill the public deleteList, and the menu
 * fragment's delete action later reads it through its controller reference. gestureMap caches one
 * Gesture per row id for drawing thumbnails, and GestureManager is reloaded whenever the screen
 * pauses.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.advanced.gesture;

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
import android.gesture.Gesture;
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

import java.util.HashMap;
import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.GestureEditActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Table.TableGesture;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Util.GestureManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.Settings.Fragment.AbstractConfigrationFragmentActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * isRecycleView is true when onCreateView handed back a kept rootView, and onActivityCreated then
 * skips initLoader; theme is read once when the fragment is constructed and used for every action
 * icon.
 */
public class ConfigrationGestureListFragmentActivity
    extends AbstractConfigrationFragmentActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {

  // ------------------------------------------------------------
  // Field

  /** 復元フラグ */
  private boolean isRecycleView = false;

  /** ルートView */
  private ViewGroup rootView = null;
  /** リストView */
  private DragSortListView listView = null;

  /** アダプター */
  public ListViewAdapter adapter = null;

  /** 削除キーリスト */
  public HashSet<Long> deleteList = new HashSet<Long>();

  /** ジェスチャーマップ */
  private HashMap<Long, Gesture> gestureMap = new HashMap<Long, Gesture>();

  /** テーマ設定 */
  private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

  // ------------------------------------------------------------
  // Activityライフサイクル

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FragmentManager manager = getFragmentManager();
    FragmentTransaction transaction = manager.beginTransaction();

    // NORMALメニューフラグメント初期化
    Fragment menu = manager.findFragmentByTag(MenuNormalFragment.TAG);
    // Any menu fragment left under the same tag is removed first, so activity re-creation never
    // stacks two menu fragments adding duplicate items.
    if (menu != null) {
      transaction.remove(menu);
    }
    // A fresh instance is always used because controller is a plain field; a fragment the
    // framework restored by tag would have it null and ignore menu clicks.
    menu = new MenuNormalFragment();
    ((MenuNormalFragment)menu).controller = this;
    // Added with no container, so the fragment has no view and only contributes options menu
    // items.
    transaction.add(menu, MenuNormalFragment.TAG);
    transaction.show(menu);

    transaction.commit();

    // ローダー初期化
    if (!this.isRecycleView) {
      // Loader id 0 with this as callbacks; the cursor comes back in onLoadFinished and again
      // after each change to the data.
      LoaderManager loderMgr = getLoaderManager();
      loderMgr.initLoader(0, null, this);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // タイトルバー変更
    getActivity().setTitle(App.getStrings(R.string.conf_gesture_list));
    // 初期化
    GestureManager.init();
  }

  // ------------------------------------------------------------
  // LoaderCallting

  /* (非 Javadoc)
   * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // All columns and all rows of the gesture table are loaded, ordered by the SORT column name,
    // so list order follows the sort values that drop rewrites.
    return new CursorLoader(getActivity(), TableGesture.getUri(), null, null, null, TableSearchEngine.Column.SORT.column);
  }

  // ------------------------------------------------------------
  // Fragmentライフサイクル

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // rootView outlives the view while the fragment waits on the back stack, so the same tree and
    // adapter are returned and the isRecycleView flag stops a second loader start.
    if (rootView != null) {
      // 復元あり
      this.isRecycleView = true;
    } else {
      // 復元なし
      this.isRecycleView = false;
      // レイアウト設定
      rootView = (ViewGroup)inflater.inflate(R.layout.settings_common_listview, null, false);
      // リストのレイアウト設定
      listView = (DragSortListView)rootView.findViewById(R.id.ListViewPanel);
    }
    // Inflated without a parent, so the container given to this method does not supply layout
    // params.
    return rootView;
  }

  // ------------------------------------------------------------
  // LoaderCallbackインターフェース

  /* (非 Javadoc)
   * @see android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader, java.lang.Object)
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // The first cursor builds the adapter and the empty-list panel; later cursors, after a toggle,
    // delete or reorder, are swapped in so the scroll position is kept.
    if (adapter == null) {
      // アダプタを設定
      adapter = new ListViewAdapter(getActivity(), data);
      listView.setAdapter(adapter);
      // データがない場合の設定
      listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));
      // データがない場合のテキスト設定
      TextView tv = (TextView)rootView.findViewById(R.id.ListViewNoneTextView);
      tv.setText(String.format(App.getStrings(R.string.message_listview_none_format),
                               App.getStrings(R.string.conf_gesture)));

    } else {
      // 現在の位置を保存
      int pos = listView.getFirstVisiblePosition();
      // top is the pixel offset of the first visible row; for example, row 5 scrolled 20px off the
      // top gives pos 5 and top -20, and setSelectionFromTop(5, -20) puts it back in the same
      // place.
      int top = 0;
      if (listView.getChildCount() > 0) {
        top = listView.getChildAt(0).getTop();
      }

      // データを設定
      adapter.resetMappings();
      adapter.swapCursor(data);

      // 位置を復元
      listView.setSelectionFromTop(pos, top);
    }
  }

  /* (非 Javadoc)
   * @see android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content.Loader)
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // The adapter drops its cursor when the loader resets, so it no longer holds one the loader is
    // about to close; any failure is only logged.
    if (adapter != null) {
      try {
        adapter.swapCursor(null);
      } catch (Exception e) {
        Util.LogError(e);
      }
    }
  }

  // ------------------------------------------------------------
  // Override

  @Override
  public void onPause() {
    // The reload happens on every pause, including when the edit activity is opened over this
    // screen.
    super.onPause();
    // リロード
    GestureManager.reload();
  }

  // ------------------------------------------------------------
  // ListViewAdapterクラス

  class ListViewAdapter
      extends ResourceDragSortCursorAdapter {

    /** アイコンサイズ */
    private int size = UIUtil.convertDpPx(50);
    /** 1つ前の位置 */
    private int lastPosition = 0;

    // ----------------------------------------------------------
    // Constructor

    @SuppressWarnings("deprecation")
    public ListViewAdapter(Context context, Cursor cursor) {
      // The flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER; size is the gesture thumbnail
      // edge, 50dp converted to pixels.
      super(context, R.layout.settings_gesture_listview_item, cursor, 2);
    }

    // ----------------------------------------------------------
    /* (非 Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // ID取得
      final long id = cursor.getLong(cursor.getColumnIndex(TableGesture.Column.ID.column));

      // ジェスチャー取得
      Gesture g = null;
      // containsKey rather than a null check means a gesture GestureManager returns as null is
      // also cached and not fetched again for that id.
      if (!gestureMap.containsKey(id)) {
        gestureMap.put(id, GestureManager.getGesture(id));
      }
      g = gestureMap.get(id);

      // 種別取得
      final int action = cursor.getInt(cursor.getColumnIndex(TableGesture.Column.ACTION.column));
      // 読み込み
      final String actionName = ActionToolbarManager.getActionName(action);

      // 有効・無効判定
      final boolean enable = cursor.getInt(cursor.getColumnIndex(TableGesture.Column.ENABLE.column)) == 1;

      // ------------------------------
      // 画像設定

      // 画像クリア
      ImageView imageView = (ImageView)view.findViewById(R.id.SettingsGestureListViewItemImageView);
      // A recycled row view may still show another gesture, so the image is cleared first, and a
      // row with no gesture stays blank.
      imageView.setImageBitmap(null);
      imageView.setImageDrawable(null);
      if (g != null) {
        imageView.setImageBitmap(GestureManager.createGestureImage(g, size));
      }

      // アイコンセット
      ImageView actionImageView = (ImageView) view.findViewById(R.id.SettingsGestureListViewItemIconImageView);
      // Any pending async icon load for this recycled view is cancelled so an icon meant for its
      // previous row cannot arrive late. A cache hit is set at once; a miss loads the icon through
      // the App handler.
      AsyncImageViewLoader.cancelTask(actionImageView);
      Bitmap bitmap = MainController.getInstance().getActionToolbarManager().getIconCache(action, 1,
                                                                                          ActionToolbarManager.IconColor.Theme,
                                                                                          theme);
      if (bitmap == null) {
        AsyncImageViewLoader.loadImage(App.getHandler(), actionImageView, new IImageLoadTask() {
          // The loader polls isCancel, and cancelTask sets this flag when the view is bound again.
          private boolean cancel = false;

          @Override
          public boolean isCancel() {
            return cancel;
          }

          @Override
          public void cancel() {
            cancel = true;
          }

          @Override
          public Bitmap loadImage() {
            return MainController.getInstance().getActionToolbarManager().getIcon(action, 1,
                                                                                  ActionToolbarManager.IconColor.Theme,
                                                                                  theme);
          }
        });
      } else {
        actionImageView.setImageBitmap(bitmap);
      }

      // ------------------------------
      // テキスト設定

      // 名前
      TextView text = (TextView)view.findViewById(R.id.SettingsGestureListViewItemCountTextView);
      text.setText(actionName);

      // 有効
      text = (TextView)view.findViewById(R.id.SettingsGestureListViewItemEnableTextView);
      // The enable and disable labels are opposites, so exactly one of them is visible for each
      // row.
      text.setVisibility((enable) ? View.VISIBLE : View.GONE);

      // 無効
      text = (TextView)view.findViewById(R.id.SettingsGestureListViewItemDisableTextView);
      text.setVisibility((enable) ? View.GONE : View.VISIBLE);

      // ------------------------------
      // コントロール設定

      // チェックボックス
      CheckBox checkBox = (CheckBox)view.findViewById(R.id.SettingsGestureListViewItemDeleteCheckBox);
      // The listener is replaced before setChecked so that setChecked on a recycled view fires the
      // listener for this row's id, not for the row the view showed before.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
          if (checked) {
            if (!deleteList.contains(id)) {
              deleteList.add(id);
            }
          } else {
            deleteList.remove(id);
          }
        }
      });
      // The checked state is rebuilt from deleteList, so it follows the gesture id rather than the
      // reused view.
      checkBox.setChecked(deleteList.contains(id));

      /// ソート画像設定
      ImageView sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
      // The sort handle image is set only the first time a view is bound; recycled views keep it.
      if (sortImageView.getDrawable() == null) {
        sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
      }

      // ------------------------------
      // 各イベント

      // パネルクリック
      View panelView = view.findViewById(R.id.SettingsGestureListViewItemPanel);
      // enable was captured at bind time, so each click writes its opposite, and the row shows the
      // new state once the loader delivers a new cursor.
      panelView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 設定変更
          TableGesture.updateEnable(id, !enable);
        }
      });

      // パネルロングクリック
      panelView.setOnLongClickListener(new View.OnLongClickListener() {

        // The long-press dialog offers edit at index 0 and delete at index 1, matching the switch
        // below.
        @Override
        public boolean onLongClick(View v) {
          // 項目ダイアログを作成
          final String items[] = {App.getStrings(R.string.dialog_list_edit),
                                  App.getStrings(R.string.dialog_list_delete)};
          final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setCancelable(true);
          builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
              dialog.dismiss();
              switch (item) {
                // 編集
              case 0:
                // 編集ページに遷移
                {
                  // 編集Intent送信
                  Intent intent = new Intent(getActivity(), GestureEditActivity.class);
                  // The edit activity receives the row id under the extra "id"; the menu's new
                  // item starts it with no id.
                  intent.putExtra("id", id);
                  startActivity(intent);
                }
                break;
                // 削除
              case 1:
                // After confirmation the gesture is deleted and its id is removed from deleteList,
                // so a later selection delete does not include it again.
                new AlertDialog.Builder(getActivity())
                                .setTitle(App.getStrings(R.string.conf_gesture))
                                .setMessage(String.format(App.getStrings(R.string.speeddial_item_delete_message), App.getStrings(R.string.conf_gesture)))
                                .setCancelable(true)
                                .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    // 削除
                                    GestureManager.delete(id);
                                    // 削除リストから除去
                                    deleteList.remove(id);
                                  }
                                })
                                .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                                .show().setCanceledOnTouchOutside(true);
                break;
              }
            }
          });

          builder.show().setCanceledOnTouchOutside(true);
          // Returning true consumes the long press, so the panel's click listener does not also
          // toggle the row.
          return true;
        }
      });
    }

    // ----------------------------------------------------------
    /* (非 Javadoc)
     * @see jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter#drop(int, int)
     */
    @Override
    public void drop(int from, int to) {
      // 自分自身のドロップは除外
      if (from != to) {
        // super.drop updates the adapter's visual order; the cursor below still holds the rows in
        // their loaded order, so from and to index the original rows.
        super.drop(from, to);
        // ドロップデータ取得
        Cursor cursor = getCursor();
        // The cursor position is saved and restored, because the adapter shares this cursor and
        // expects it unchanged after the reads.
        lastPosition = cursor.getPosition();

        cursor.moveToPosition(from);
        // For example, with sort values 10, 20 and 30, dragging row 0 to row 2 reads dragsort 10
        // and dropsort 30 and passes both to updateSort along with row 0's id.
        long dragId = cursor.getLong(cursor.getColumnIndex(TableGesture.Column.ID.column));
        int dragsort = cursor.getInt(cursor.getColumnIndex(TableGesture.Column.SORT.column));
        cursor.moveToPosition(to);
        int dropsort = cursor.getInt(cursor.getColumnIndex(TableGesture.Column.SORT.column));
        cursor.moveToPosition(lastPosition);

        // 入れ替え
        TableGesture.updateSort(dragId, dragsort, dropsort);
      }
    }
  }

  // ------------------------------------------------------------
  // MenuNormalFragmentクラス

  public static class MenuNormalFragment
      extends Fragment {

    /** タグ */
    public static final String TAG = "MenuNormalFragment";

    /** コントローラ */
    public ConfigrationGestureListFragmentActivity controller = null;

    // ------------------------------------------------------------
    // Override

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this call onCreateOptionsMenu is never invoked and the new and delete items do not
      // appear.
      setHasOptionsMenu(true);
    }

    // ------------------------------------------------------------
    // OptionsMenuメソッド

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // 新規作成
      MenuItem newItem = menu.add(Menu.NONE, 1, Menu.NONE,
                                  App.getStrings(R.string.conf_actionbar_newitem));
      // Item ids 1 (new) and 2 (delete) are the ones onOptionsItemSelected switches on; both icons
      // take the current theme's foreground color.
      newItem.setIcon(new BitmapDrawable(App.getResource(),
                                         ImageUtil.getIconSizeImage(R.drawable.ic_homelink_add,
                                                                    ThemeManager.getSelectThemeInfo().getThemeForeground())));
      newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      // 削除
      MenuItem deleteItem = menu.add(Menu.NONE, 2, Menu.NONE,
                                     App.getStrings(R.string.bookmarklist_actionbar_delete));
      deleteItem.setIcon(new BitmapDrawable(App.getResource(),
                                            ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete,
                                                                       ThemeManager.getSelectThemeInfo().getThemeForeground())));
      deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = true;
      // With no controller, every item, including unknown ones, returns true without doing
      // anything.
      if (controller != null) {
        switch (item.getItemId()) {
        // 新規作成
        case 1:
          startActivity(new Intent(getActivity(), GestureEditActivity.class));
          break;
          // 削除
        case 2:
          // An empty selection turns the delete button into delete-all behind its own
          // confirmation; otherwise only the checked ids are deleted and the selection is then
          // cleared.
          if (controller.deleteList.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setTitle(App.getStrings(R.string.dialog_list_delete))
                            .setMessage(App.getStrings(R.string.dialog_message_alldelete))
                            .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                // 全件削除
                                GestureManager.deleteAll();
                              }
                            })
                            .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                            .show().setCanceledOnTouchOutside(true);
          } else {
            new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setTitle(App.getStrings(R.string.dialog_list_delete))
                            .setMessage(App.getStrings(R.string.dialog_message_selectdelete))
                            .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                // 選択削除
                                GestureManager.deleteSelect(controller.deleteList);
                                // 削除リストクリア
                                controller.deleteList.clear();
                              }
                            })
                            .setNegativeButton(App.getStrings(R.string.dialog_cancel), null)
                            .show().setCanceledOnTouchOutside(true);
          }
          break;
        default:
          // Ids other than 1 and 2 are handed to the default Fragment handling.
          result = super.onOptionsItemSelected(item);
          break;
        }
      }
      return result;
    }
  }
}
