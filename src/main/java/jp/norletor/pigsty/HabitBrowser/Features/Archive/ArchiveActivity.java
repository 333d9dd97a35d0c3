/*
 * Lists saved archive pages newest first and lets the user open one or delete some or all of them.
 * Once the layout is built, a CursorLoader queries the archive content URI. The loader callbacks
 * create or refresh a CursorAdapter whose rows show a thumbnail, title, URL and date. Thumbnails
 * come from per-id PNG files through AsyncImageViewLoader and are kept in an in-memory cache that
 * is disposed with the activity. The adapter's set of checked ids drives the delete menu: an empty
 * set means delete everything, otherwise only the checked rows. Tapping a row hands its id and URL
 * back to the caller as the result.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Archive;

import android.app.ActionBar;
import android.app.AlertDialog;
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
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Table.TableArchive;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageCache;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;

/**
 * アーカイブ画面
 */
public class ArchiveActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /** ログ出力用。識別子。 */
    private static final String TAG = "ArchiveActivity";

    /**
     * Cache of row thumbnails keyed by the archive id as a string. The size limit passed in is 3 *
     * 1024 * 1024 = 3,145,728. It is released in onDestroy.
     */
    private ImageCache imageCache = new ImageCache(3 * 1024 * 1024);
    /** リストビューのアダプタ */
    private ArchiveAdapter adapter = null;

    /**
     * 標準処理。
     * @param savedInstanceState 前回終了時の情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setFontSize(this);
        setOtherFullscreen();
    }

    /**
     * レイアウトに設定を適用。
     */
    protected void applySettings(ThemeInfo themeInfo) {
    }

    /**
     * レイアウトの構築。
     * @param savedInstanceState 前回終了時の情報
     */
    protected void buildLayout(Bundle savedInstanceState) {
        // レイアウト設定
        setContentView(R.layout.activity_archive_layout);
        // アクションバーを表示
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Marks this screen as an in-app forward and resumes WebView timers, the same pair that
        // onResume repeats. onPause clears the flag and pauses the timers again.
        WebViewTimerManager.isInternalForward = true;
        WebViewTimerManager.onResumeTimers(this);

        ViewGroup adPanel = (ViewGroup) findViewByIdExt(R.id.AdPanel);

        // Starts loader 0 with no arguments. onCreateLoader builds the query, and onLoadFinished
        // fills the list when rows arrive.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Returns the chosen archive to the calling activity as the extras "archiveId" (long) and
     * "url" with RESULT_OK, then closes this screen.
     */
    private void forward(long id, String url) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("archiveId", id);
        returnIntent.putExtra("url", url);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected boolean isNoTitle() {
        return false;
    }

    /**
     * Handles the home arrow and the single delete item added in onCreateOptionsMenu. The delete
     * item is recognised by comparing its title with the same string resource, not by an id. The
     * event is always reported as consumed.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // 戻るボタン
            finish();
        } else {
            // メニュー選択
            String title = item.getTitle().toString();
            if (adapter != null && title.equals(App.getStrings(R.string.historylist_delete_history))) {
                // 削除
                if (adapter.getDeleteIdList().size() == 0) {
                    // No rows are checked, so this dialog offers to delete every archive.
                    // TableArchive.deleteAll removes all rows and the whole archive directory.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(App.getStrings(R.string.dialog_title_alldelete))
                            .setMessage(App.getStrings(R.string.dialog_message_alldelete))
                            .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    TableArchive.deleteAll();
                                }
                            })
                            .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 何もしない
                                }
                            })
                            .setCancelable(true)
                            .show()
                            .setCanceledOnTouchOutside(true);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(App.getStrings(R.string.dialog_title_selectdelete))
                            .setMessage(App.getStrings(R.string.dialog_message_selectdelete))
                            .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletes only the checked ids, then empties the adapter's
                                    // live set so the deleted ids no longer count as selected.
                                    HashSet<Long> list = adapter.getDeleteIdList();
                                    TableArchive.delete(list);
                                    list.clear();
                                }
                            })
                            .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 何もしない。
                                }
                            })
                            .setCancelable(true)
                            .show()
                            .setCanceledOnTouchOutside(true);
                }
            }
        }
        return true;
    }

    /**
     * Catches the action bar's up arrow here as well as in onOptionsItemSelected, so tapping it
     * finishes the activity. Every other item goes to the superclass handler.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // アクションバーの戻る矢印タップ処理
        boolean processed = false;
        if (android.R.id.home == item.getItemId()) {
            finish();
            processed = true;
        } else {
            processed = super.onMenuItemSelected(featureId, item);
        }
        return processed;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no id, so onOptionsItemSelected matches it by this title text. Its icon is
        // built from the delete drawable and the selected theme's foreground value, and it is
        // always shown in the action bar.
        MenuItem deleteMenuItem = menu.add(App.getStrings(R.string.historylist_delete_history));
        deleteMenuItem.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_bookmarkmenu_delete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
        deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebViewTimerManager.isInternalForward = true;
        WebViewTimerManager.onResumeTimers(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the in-app forward flag before pausing WebView timers, the reverse of what
        // onResume does.
        WebViewTimerManager.isInternalForward = false;
        WebViewTimerManager.onPauseTimers(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageCache.dispose();
    }

    /**
     * Queries every archive row and column, newest INSERT_DATE first. The id argument is not used,
     * because only loader 0 is started.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this,
                TableArchive.getUri(),
                null,
                null,
                null,
                TableArchive.Column.INSERT_DATE.getName() + " DESC");
    }

    /**
     * The first result creates the adapter and attaches it, with ListViewNonePanel shown when
     * there are no rows. Later results swap in the new cursor and drop all checked ids, so
     * selections made against the previous cursor do not carry over.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter == null) {
            // 初回
            adapter = new ArchiveAdapter(this, cursor);
            ListView listView = (ListView) findViewByIdExt(R.id.ActivityArchiveLayoutListView);
            listView.setAdapter(adapter);
            listView.setEmptyView(findViewById(R.id.ListViewNonePanel));
        } else {
            // ２回目以降
            adapter.swapCursor(cursor);
            adapter.getDeleteIdList().clear();
        }
    }

    /**
     * Detaches the cursor so the adapter stops reading one that the loader is about to release.
     * Any exception from swapCursor is swallowed.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            try {
                adapter.swapCursor(null);
            } catch (Exception e) {
                // 例外は無視する。
            }
        }
    }

    /**
     * Binds archive rows to recycled item views and keeps the set of ids whose delete box is
     * checked. The set lives in the adapter rather than in the views, so each bindView restores a
     * row's box from it.
     */
    class ArchiveAdapter extends CursorAdapter {
        /**
         * Thumbnails are looked up as <id>.png in this directory. The placeholder bitmap below is
         * used when a file cannot be read.
         */
        private File thumbnailDir = IOUtil.getDirectory("archive");
        private Bitmap noneImage = ImageUtil.readBitmapResource(R.drawable.ic_base_tab_back_archive);
        private HashSet<Long> deleteIdList = new HashSet<Long>();

        public ArchiveAdapter(Context context, Cursor c) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor for content
            // changes.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return (View)App.inflate(context, R.layout.activity_archive_layout_item, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            // データ取得
            final long id = cursor.getLong(cursor.getColumnIndex(TableArchive.Column.ID.getName()));
            final String title = cursor.getString(cursor.getColumnIndex(TableArchive.Column.TITLE.getName()));
            final String url = cursor.getString(cursor.getColumnIndex(TableArchive.Column.URL.getName()));
            final long date = cursor.getLong(cursor.getColumnIndex(TableArchive.Column.INSERT_DATE.getName()));
            final String key = String.valueOf(id);

            {
                // サムネイル画像設定
                ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.ActivityArchiveLayoutItemThumbnailImageView);
                // Clears whatever task AsyncImageViewLoader still holds for this recycled view
                // before a new image is set or requested.
                AsyncImageViewLoader.cancelTask(thumbnailImageView);
                // On a cache hit the bitmap is shown at once. On a miss, a task's loadImage reads
                // <id>.png, falls back to the placeholder, and caches either result under the same
                // key, so a missing file is not read again while its entry stays cached.
                Bitmap image = imageCache.get(key);
                if (image != null) {
                    thumbnailImageView.setImageBitmap(image);
                } else {
                    AsyncImageViewLoader.loadImage(App.getHandler(), thumbnailImageView, new IImageLoadTask() {
                        // The flag is set through cancel() and read through isCancel(); loadImage
                        // itself does not check it.
                        private boolean cancel = false;

                        public void cancel() {
                            cancel = true;
                        }

                        public boolean isCancel() {
                            return cancel;
                        }

                        public Bitmap loadImage() {
                            Bitmap image = ImageUtil.readBitmapFile(new File(thumbnailDir, id + ".png"));
                            if (image == null) {
                                image = noneImage;
                            }
                            imageCache.put(key, image);
                            return image;
                        }
                    });
                }
            }

            // タイトル設定
            TextView titleTextView = (TextView) view.findViewById(R.id.ActivityArchiveLayoutItemTitleTextView);
            titleTextView.setText(title);

            // url設定
            TextView urlTextView = (TextView) view.findViewById(R.id.ActivityArchiveLayoutItemUrlTextView);
            urlTextView.setText(url);

            // 履歴日付設定
            TextView dateTextView = (TextView) view.findViewById(R.id.ActivityArchiveLayoutItemDateTextView);
            // INSERT_DATE is passed to formatDateTime as epoch milliseconds and shown with date,
            // year and time in the device's format.
            dateTextView.setText(DateUtils.formatDateTime(ArchiveActivity.this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

            // チェックボックス設定
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.ActivityArchiveLayoutItemDeleteCheckBox);
            // The listener is attached before setChecked, so it replaces the previous row's
            // listener before the box state changes and a recycled box cannot alter the old row's
            // id. Restoring the state from deleteIdList then runs this listener, which leaves the
            // set unchanged.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // HashSet.add already ignores duplicates, so this check only skips a
                        // no-op.
                        if (!deleteIdList.contains(id)) {
                            deleteIdList.add(id);
                        }
                    } else {
                        deleteIdList.remove(id);
                    }
                }
            });
            checkBox.setChecked(deleteIdList.contains(id));

            // クリックリスナ設定
            View rowPanel = view.findViewById(R.id.ActivityArchiveLayoutItemTitlePanel);
            // Tapping the title panel passes this row's id and URL to forward, which ends the
            // activity with them as its result.
            rowPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ブラウザ表示
                    forward(id, url);
                }
            });
        }

        /**
         * Returns the live set, not a copy. The activity clears it after a selective delete and on
         * every reload.
         */
        public HashSet<Long> getDeleteIdList() {
            return deleteIdList;
        }
    }
}
