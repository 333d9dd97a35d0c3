/*
 * Shows the bookmark tree as a stack of per-folder list fragments and runs every bookmark action
 * from one activity: opening, editing, deleting, moving, reordering, importing, exporting and
 * searching. The activity is always in one of four modes kept in `mode` (0 normal, 1 multiselect,
 * 2 change order, 3 choice). changeMode switches which of four headless menu fragments is visible,
 * and the list adapter reads the same field to decide checkboxes, drag handles and tap behaviour.
 * Each BookmarkListFragment loads one folder's rows through its own cursor loader, while the
 * activity's loader feeds a separate search list. Folder navigation uses the fragment back stack,
 * and a tapped bookmark ends the activity with a forward intent for the caller.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Bookmark;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.BookmarkEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.FileChooseDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.ResourceDragSortCursorAdapter;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.BookmarkHtmlCreater;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.BookmarkHtmlParser;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.BookmarkManager;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.firefox.ISyncListener;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.firefox.WeaveUtil;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Search.SearchWhere;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

public class BookmarkActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "BookmarkActivity";
    /**
     * Right padding given to every row while the fast scroll bar is shown. It is converted once
     * from 30 dp to pixels when the class loads, so the scroll thumb sits in the padding rather
     * than over the row text.
     */
    private static final int checkBoxMargin = UIUtil.convertDpPx(30);

    /**
     * Mode-change message codes. mHandler maps 1000, 1001 and 1002 to modes 0, 1 and 2 and ignores
     * MESSAGE_MODE_CHANGE_CHOICE. That code is used as the choice launchers' request code and as
     * changeMode's marker for mode 3.
     */
    public static final int MESSAGE_MODE_CHANGE_NORMAL = 1000;
    public static final int MESSAGE_MODE_CHANGE_MULTISELECT = 1001;
    public static final int MESSAGE_MODE_CHANGE_CHANGEORDER = 1002;
    public static final int MESSAGE_MODE_CHANGE_CHOICE = 1003;

    /**
     * Set in onPause and cleared in onResume. While it is true the adapter leaves row icons and
     * drag handles untouched, and queued favicon tasks report themselves as cancelled.
     */
    boolean isPause = false;

    /**
     * Read once when the activity instance is built, so changing the favicon preference only takes
     * effect the next time this screen is created.
     */
    private boolean isShowFavicon = App.getPreferenceBoolean("conf_animation_ui_show_favicon", true);
    /**
     * Theme-tinted icons built in buildLayout and shared by every row. iconNewTab is the fallback
     * when a bookmark has no usable favicon, and iconDirectory marks folder rows.
     */
    private Bitmap iconNewTab = null;
    private Bitmap iconDirectory = null;

    /**
     * Builds the screen: menu fragments, the first folder shown, the back-stack listener, the
     * search box and the search loader. Each menu fragment is looked up by tag before being
     * created, so a recreated activity reuses the fragments the manager restored instead of adding
     * a second copy. The controller is set on new fragments here, and each fragment also resolves
     * it again in its own onCreate.
     */
    @Override
    protected void buildLayout(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_bookmark_layout);
        setTitle(App.getStrings(R.string.other_bookmark));

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Marks navigation as internal and resumes the WebView timers. onPause pauses them again
        // unless the activity is leaving through backMainActivity.
        WebViewTimerManager.isInternalForward = true;
        WebViewTimerManager.onResumeTimers(this);

        ViewGroup group = (ViewGroup)findViewByIdExt(R.id.AdPanel);

        ThemeInfo theme = ThemeManager.getSelectThemeInfo();
        iconNewTab = ImageUtil.getIconSizeImage(R.drawable.ic_bookmarklist_newpage, theme.getThemeIcon());
        iconDirectory = ImageUtil.getIconSizeImage(R.drawable.ic_bookmarklist_folder, theme.getThemeIcon());

        // One transaction collects the menu fragments and the root list. Every branch below adds
        // the root fragment and commits ft exactly once, so the menus and the root always appear
        // together.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        normalMenuFragment = getFragmentManager().findFragmentByTag(MenuNormalFragment.TAG);
        if (normalMenuFragment == null)
        {
            normalMenuFragment = new MenuNormalFragment();
            ((MenuNormalFragment)normalMenuFragment).controller = this;
            ft.add(normalMenuFragment, MenuNormalFragment.TAG);
        }
        multiselectMenuFragment = getFragmentManager().findFragmentByTag(MenuMultiselectFragment.TAG);
        if (multiselectMenuFragment == null)
        {
            multiselectMenuFragment = new MenuMultiselectFragment();
            ((MenuMultiselectFragment)multiselectMenuFragment).controller = this;
            ft.add(multiselectMenuFragment, MenuMultiselectFragment.TAG);
        }
        changeOrderMenuFragment = getFragmentManager().findFragmentByTag(MenuChangeOrderFragment.TAG);
        if (changeOrderMenuFragment == null)
        {
            changeOrderMenuFragment = new MenuChangeOrderFragment();
            ((MenuChangeOrderFragment)changeOrderMenuFragment).controller = this;
            ft.add(changeOrderMenuFragment, MenuChangeOrderFragment.TAG);
        }
        choiceBookmarkAndFolderFragment = getFragmentManager().findFragmentByTag(MenuChoiceBookmarkAndFolderFragment.TAG);
        if (choiceBookmarkAndFolderFragment == null)
        {
            choiceBookmarkAndFolderFragment = new MenuChoiceBookmarkAndFolderFragment();
            ((MenuChoiceBookmarkAndFolderFragment)choiceBookmarkAndFolderFragment).controller = this;
            ft.add(choiceBookmarkAndFolderFragment, MenuChoiceBookmarkAndFolderFragment.TAG);
        }

        // Restoring a folder is tried only in normal or choice mode, and only when initDirectory
        // is non-zero or the remember-last-folder preference is on. Because the default-folder
        // preference is -1 when unset, an unset default still enters this branch and simply ends
        // at the root when no folder is found.
        if ((mode == 0 || mode == 3) && (initDirectory != 0 || App.getPreferenceBoolean("conf_operation_save_bookmarkfolder", false)))
        {
            BookmarkInfo bookmark = null;
            long lastDirectory = -1;
            // The saved last folder is used only in normal mode and only when no folderid extra
            // was given. Example: with remember-last on and a stored id of 0, lastDirectory
            // becomes 0, no row is selected, and the default-folder step below is skipped because
            // it needs lastDirectory < 0.
            if (!isParamDirectory && mode == 0 && App.getPreferenceBoolean("conf_operation_save_bookmarkfolder", false))
            {
                //今回のフォルダの移動
                lastDirectory = App.getPreferenceLong("conf_operation_save_bookmarkfolder_id", -1);
                if (lastDirectory > 0)
                {
                    bookmark = TableBookmark.select(lastDirectory);
                }
            }
            // Example: remember-last off and default folder 8 leave lastDirectory at -1, so folder
            // 8 is selected. The initDirectory > -1 test is already covered by initDirectory > 0.
            if (!isParamDirectory && mode == 0 && initDirectory > -1 && bookmark == null && lastDirectory < 0 && initDirectory > 0)
            {
                //既定フォルダの移動
                bookmark = TableBookmark.select(initDirectory);
            }
            // A folderid extra overrides both earlier lookups. An id of 0 or less means the root,
            // so bookmark becomes null.
            if (isParamDirectory)
            {
                //アプリ内からの遷移
                if (initDirectory > 0)
                {
                    bookmark = TableBookmark.select(initDirectory);
                }
                else
                {
                    bookmark = null;
                }
            }
            if (bookmark == null)
            {
                //フォルダを開かずにルート表示を行う
                BookmarkListFragment bookmarkListFragment = new BookmarkListFragment(0, App.getStrings(R.string.other_bookmark));
                bookmarkListFragment.controller = this;
                ft.add(R.id.ActivityBookmarkLayoutFragmentPanel, bookmarkListFragment, "root");
                ft.commit();
            }
            else
            {
                //指定フォルダを開く
                List<BookmarkInfo> tree = TableBookmark.selectTreeDesc(bookmark.getId());
                // The root is added first, then each folder on the path to the target is pushed as
                // its own back-stack entry. Back from the restored folder then steps up one parent
                // at a time. The loop reads tree from its last element to its first, so the folder
                // nearest the root is pushed first.
                BookmarkListFragment bookmarkListFragment = new BookmarkListFragment(0, App.getStrings(R.string.other_bookmark));
                bookmarkListFragment.controller = this;
                ft.add(R.id.ActivityBookmarkLayoutFragmentPanel, bookmarkListFragment, "root");
                ft.commit();
                //ルートからの順番に従い順次フォルダを開き直す
                for (int i = tree.size() - 1 ; i >= 0 ; i--)
                {
                    // A separate transaction and commit per folder makes each level a distinct
                    // back-stack entry that popBackStack can undo one at a time.
                    ft = fm.beginTransaction();
                    BookmarkInfo info = tree.get(i);
                    BookmarkListFragment directoryFragment = new BookmarkListFragment(info.getId(), info.getTitle());
                    directoryFragment.controller = this;
                    ft.replace(R.id.ActivityBookmarkLayoutFragmentPanel, directoryFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        }
        else
        {
            //フォルダを開かずにルート表示を行う
            BookmarkListFragment bookmarkListFragment = new BookmarkListFragment(0, App.getStrings(R.string.other_bookmark));
            bookmarkListFragment.controller = this;
            ft.add(R.id.ActivityBookmarkLayoutFragmentPanel, bookmarkListFragment, "root");
            ft.commit();
        }
        // Applies the launch mode, showing the matching menu fragment and hiding the other three
        // before the first frame.
        changeMode(this.mode);

        //バックスタック（見出しテキスト等）が変化した場合のイベントを登録する
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                // Runs after every back-stack change, pushes as well as pops. The fragment now in
                // the panel refreshes its title, the saved last folder, its sort order if the
                // settings changed, and the scroll bar through onPopBackstack.
                Fragment fragment = getFragmentManager().findFragmentById(R.id.ActivityBookmarkLayoutFragmentPanel);
                if (fragment != null && fragment instanceof AbstractFragment)
                {
                    //フラグメントに対してバックスタックを戻した通知を送り何か処理をさせる
                    AbstractFragment currentFragment = (AbstractFragment)fragment;
                    currentFragment.onPopBackstack();
                }
            }
        });

        EditText searchEditText = (EditText)findViewByIdExt(R.id.ActivityBookmarkLayoutSearchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                try
                {
                    // Acts on the search action, or on Enter when a key event is present. The
                    // new text restarts the search loader.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        // Trimmed so that a query made only of spaces counts as blank in
                        // onCreateLoader and falls back to the plain listing.
                        searchText = v.getText().toString().trim();
                        // restartLoader discards the previous search query and builds a new one
                        // from searchText. The result replaces the cursor in the search list while
                        // its scroll position is kept.
                        getLoaderManager().restartLoader(0, null, BookmarkActivity.this);
                        v.clearFocus();
                        UIUtil.hideIME(v);
                    }
                }
                catch(Exception e)
                {
                    /* クラッシュ回避 */
                }
                // Returning false lets the editor's default action handling still run after the
                // search has been started.
                return false;
            }
        });
        // Loader id 0 on the activity's own LoaderManager drives the search list. Each list
        // fragment also uses id 0, but on its own LoaderManager, so the ids do not collide.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void applySettings(ThemeInfo theme)
    {

    }

    @Override
    protected boolean isNoTitle()
    {
        // Keeps the title bar, which shows the name of the folder currently on screen as set by
        // the list fragments.
        return false;
    }

    @Override
    public Handler getHandler()
    {
        // The menu fragments post mode changes through this handler instead of calling changeMode
        // directly, so the switch runs after the menu callback has returned.
        return mHandler;
    }

    /**
     * Turns mode-change messages into changeMode calls on the main thread. Any other message code,
     * including MESSAGE_MODE_CHANGE_CHOICE, does nothing.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg != null)
            {
                switch (msg.what)
                {
                    case MESSAGE_MODE_CHANGE_NORMAL:
                        changeMode(0);
                        break;
                    case MESSAGE_MODE_CHANGE_MULTISELECT:
                        changeMode(1);
                        break;
                    case MESSAGE_MODE_CHANGE_CHANGEORDER:
                        changeMode(2);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles the Back key. A long press always leaves the screen. A short press first closes an
     * open search panel, then returns from multiselect or change order to normal mode. Only in
     * normal or choice mode is it passed to the base class. Other keys always go to the base
     * class. The return value reports whether the key was consumed.
     */
    @Override
    protected boolean doKeyPress(int keyCode, boolean isLongPress)
    {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (isLongPress)
            {
                backMainActivity();
            }
            else if (searching)
            {
                toggleSearch();
            }
            else
            {
                if (mode == 0 || mode == 3)
                {
                    res = super.doKeyPress(keyCode, isLongPress);
                }
                else
                {
                    getHandler().sendEmptyMessage(MESSAGE_MODE_CHANGE_NORMAL);
                }
            }
        }
        else
        {
            res = super.doKeyPress(keyCode, isLongPress);
        }
        return res;
    }

    /**
     * Reads the launch extras. mode defaults to 0 (normal). folderid pins the start folder and
     * sets isParamDirectory. folderonly equal to 1 lists folders only. Either a single excludeid
     * or an excludeids array builds excludeIdQuery, with the single id taking precedence when both
     * are present. Without folderid, the default-folder preference (-1 when unset) becomes
     * initDirectory. The stored sort mode and folder priority are also loaded here; each list
     * fragment copies them when it builds its loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
        {
            mode = intent.getIntExtra("mode", 0);
            if (intent.hasExtra("folderid"))
            {
                initDirectory = intent.getLongExtra("folderid", 0);
                isParamDirectory = true;
            }
            isFolderOnly = intent.getIntExtra("folderonly", 0) == 1;
            if (intent.hasExtra("excludeid"))
            {
                createExceludeQuery(intent.getLongExtra("excludeid", 0));
            }
            else if (intent.hasExtra("excludeids"))
            {
                createExceludeQuery(intent.getLongArrayExtra("excludeids"));
            }
        }
        if (!isParamDirectory)
        {
            initDirectory = App.getPreferenceLong("conf_bookmark_default_folder", -1);
        }

        sortMode = App.getPreferenceInt("conf_bookmark_displayorder", 0);
        sortModePriority = App.getPreferenceInt("bookmarklist_actionbar_changeshoworder_priority", 2);

        //背景やフォントに関する設定
        App.setFontSize(BookmarkActivity.this);
        setOtherFullscreen();
    }

    /**
     * Keeps WebView timers running when the pause comes from backMainActivity, which finishes the
     * screen. Any other pause clears the internal-forward flag and pauses the timers. All queued
     * favicon loads are cancelled so none complete into a paused list.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        isPause = true;
        if (!isBackMainActivity)
        {
            WebViewTimerManager.isInternalForward = false;
            WebViewTimerManager.onPauseTimers(this);
        }
        AsyncImageViewLoader.cancelAllTask();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Cleared before the timers resume so rows bound from now on load icons again.
        isPause = false;
        WebViewTimerManager.isInternalForward = true;
        WebViewTimerManager.onResumeTimers(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels favicon tasks again on destroy, covering any that were queued after the last
        // pause.
        AsyncImageViewLoader.cancelAllTask();
    }

    /**
     * Request code 303 with RESULT_OK takes the screen from multiselect or change-order mode back
     * to normal mode. Normal and choice modes are left as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (303 == requestCode)
        {
            if (Activity.RESULT_OK == resultCode)
            {
                if (mode != 0 && mode != 3)
                {
                    changeMode(0);
                }
            }
        }
    }

    /**
     * Up button. In choice mode it acts like Back between folders: it pops one level, and leaves
     * the screen only from the root folder (id 0). In every other mode it leaves at once. In
     * choice mode with no list fragment in the panel nothing happens, although true is still
     * returned.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean res = true;
        if (android.R.id.home == item.getItemId())
        {
            //戻るボタンが押された処理
            if (mode == 3)
            {
                //選択によるフォルダのみ遷移可能ならバックスタックから元に戻す
                BookmarkListFragment fragment = getBookmarkListFragment();
                if (fragment != null)
                {
                    if (fragment.getDirectoryId() == 0)
                    {
                        backMainActivity();
                    }
                    else
                    {
                        FragmentManager fm = getFragmentManager();
                        fm.popBackStack();
                    }
                }
            }
            else
            {
                backMainActivity();
            }
        }
        else
        {
            res = super.onMenuItemSelected(featureId, item);
        }
        return res;
    }

    /**
     * Opens the screen in normal mode at folder id, which also pins the start folder for
     * buildLayout. The caller receives any forward intent set by ActionTap or the open actions
     * under MainController.INTENT_RESULT_FORWARD_INFO.
     */
    public static void showDirectory(Activity activity, long id)
    {
        WebViewTimerManager.isInternalForward = true;
        Intent intent = new Intent(activity, BookmarkActivity.class);
        intent.putExtra("mode", 0);
        intent.putExtra("folderid", id);
        activity.startActivityForResult(intent, MainController.INTENT_RESULT_FORWARD_INFO);
    }

    /**
     * Opens choice mode with no folderid, so buildLayout always starts at the root: both the
     * saved-folder and default-folder lookups require mode 0. The result comes back under request
     * code MESSAGE_MODE_CHANGE_CHOICE.
     */
    public static void showChoiceMode(Activity activity)
    {
        WebViewTimerManager.isInternalForward = true;
        Intent intent = new Intent(activity, BookmarkActivity.class);
        intent.putExtra("mode", 3);
        activity.startActivityForResult(intent, BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE);
    }

    /**
     * Folder-only choice mode starting at nowId. Every folder in excludeIds is hidden together
     * with all its subfolders. Picking the current folder returns it at once with the openfolder
     * extra set, through the choice menu's first item.
     */
    public static void showChoiceFolderOnlyMode(Activity activity, long nowId, long[] excludeIds)
    {
        WebViewTimerManager.isInternalForward = true;
        Intent intent = new Intent(activity, BookmarkActivity.class);
        intent.putExtra("mode", 3);
        intent.putExtra("folderid", nowId);
        intent.putExtra("excludeids", excludeIds);
        intent.putExtra("folderonly", 1);
        activity.startActivityForResult(intent, BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE);
    }

    /**
     * Single-id version of the folder-only chooser; it differs only in passing excludeid instead
     * of excludeids.
     */
    public static void showChoiceFolderOnlyMode(Activity activity, long nowId, long excludeId)
    {
        WebViewTimerManager.isInternalForward = true;
        Intent intent = new Intent(activity, BookmarkActivity.class);
        intent.putExtra("mode", 3);
        intent.putExtra("folderid", nowId);
        intent.putExtra("excludeid", excludeId);
        intent.putExtra("folderonly", 1);
        activity.startActivityForResult(intent, BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE);
    }

    /**
     * Only sets the result; callers follow it with backMainActivity so the result is in place
     * before finish.
     */
    private void setResultData(int status, Intent data)
    {
        setResult(status, data);
    }

    //指定フォルダとその子フォルダを表示から除外する条件を作成する
    private void createExceludeQuery(long excludeId)
    {
        // Ids of 0 or less leave excludeIdQuery empty, so nothing is hidden. Example: folder 5
        // with child folder 7, which in turn has child folder 9, yields the list 9, 7, 5 and the
        // clause " AND ((id <> 9) AND (id <> 7) AND (id <> 5))", with id standing for the ID
        // column. Both loaders append this clause right after their other conditions.
        if (excludeId > 0)
        {
            StringBuilder temp = new StringBuilder();
            List<BookmarkInfo> folders = TableBookmark.selectFolder();
            List<String> excludeIds = getBookmarkList(excludeId, folders);
            for (String i : excludeIds)
            {
                if (temp.length() > 0)
                {
                    temp.append(" AND ");
                }
                temp.append("(");
                temp.append(TableBookmark.Column.ID.column);
                temp.append(" <> ");
                temp.append(i);
                temp.append(")");
            }
            if (temp.length() > 0)
            {
                temp.insert(0, " AND (");
                temp.append(")");
            }
            // Stored on the activity and read by every list fragment's loader and by the search
            // loader, so the exclusion applies in every folder level and in search results.
            excludeIdQuery = temp.toString();
        }
    }

    //指定フォルダ群とその子フォルダを表示から除外する条件を作成する
    private void createExceludeQuery(long[] excludeIds)
    {
        // Builds the same kind of clause for several roots; a null or empty array leaves the
        // earlier value. Overlapping trees produce repeated terms, which leave the result
        // unchanged because every term is ANDed.
        if (excludeIds != null && excludeIds.length != 0)
        {
            StringBuilder temp = new StringBuilder();
            List<BookmarkInfo> folders = TableBookmark.selectFolder();
            for (long id : excludeIds)
            {
                List<String> nowIds = getBookmarkList(id, folders);
                for (String i : nowIds)
                {
                    if (temp.length() > 0)
                    {
                        temp.append(" AND ");
                    }
                    temp.append("(");
                    temp.append(TableBookmark.Column.ID.column);
                    temp.append(" <> ");
                    temp.append(i);
                    temp.append(")");
                }
            }
            if (temp.length() > 0)
            {
                temp.insert(0, " AND (");
                temp.append(")");
            }
            excludeIdQuery = temp.toString();
        }
    }

    /**
     * Depth-first walk over the preloaded folder list. For each folder whose parent is now, it
     * recurses into that folder, and it appends now itself last, so descendants always come before
     * their ancestor. Each recursion level rescans the whole folder list, so the cost grows with
     * folder count times tree size.
     */
    private List<String> getBookmarkList(long now, List<BookmarkInfo> folders)
    {
        List<String> res = new ArrayList<String>();

        for (BookmarkInfo info : folders)
        {
            if (info.getParentId() == now)
            {
                res.addAll(getBookmarkList(info.getId(), folders));
            }
        }
        res.add(String.valueOf(now));
        return res;
    }

    /**
     * Headless fragment that contributes only the normal-mode action bar menu. changeMode hides it
     * in the other modes, and a hidden fragment's options menu is not shown. The controller is
     * read again from getActivity in onCreate so that a fragment restored by the system still
     * reaches the current activity.
     */
    public static class MenuNormalFragment extends Fragment
    {
        public static final String TAG = "MenuNormalFragment";
        public BookmarkActivity controller = null;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            controller = (BookmarkActivity)getActivity();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            // Item ids are fixed numbers matched in onOptionsItemSelected. The order of insertion
            // (1, 9, 2, 8, 3, ...) sets each item's position, and onPrepareOptionsMenu depends on
            // that position.
            MenuItem item1 = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_multiselect));
            item1.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_select_all, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item9 = menu.add(Menu.NONE, 9, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_changeshoworder));
            item9.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem item2 = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_changeorder));
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem item8 = menu.add(Menu.NONE, 8, Menu.NONE, App.getStrings(R.string.historylist_toolbar_refinement));
            item8.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item3 = menu.add(Menu.NONE, 3, Menu.NONE, App.getStrings(R.string.toolbar_bookmarklist_newbookmark));
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item4 = menu.add(Menu.NONE, 4, Menu.NONE, App.getStrings(R.string.toolbar_bookmarklist_newfolder));
            item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item5 = menu.add(Menu.NONE, 5, Menu.NONE, App.getStrings(R.string.bookmarklist_import_device));
            item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item6 = menu.add(Menu.NONE, 6, Menu.NONE, App.getStrings(R.string.bookmarklist_import_sd));
            item6.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item7 = menu.add(Menu.NONE, 7, Menu.NONE, App.getStrings(R.string.bookmarklist_export_sd));
            item7.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item12 = menu.add(Menu.NONE, 12, Menu.NONE, App.getStrings(R.string.bookmarklist_import_firefox));
            item12.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem item13 = menu.add(Menu.NONE, 13, Menu.NONE, App.getStrings(R.string.dialog_list_addhome));
            item13.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem item10 = menu.add(Menu.NONE, 10, Menu.NONE, App.getStrings(R.string.conf_general_use_scroll));
            item10.setCheckable(true);
            item10.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            // The checked state follows the scroll bar preference each time the menu is built.
            item10.setChecked(App.getPreferenceBoolean("conf_bookmark_show_scrollbar", false));

            MenuItem item11 = menu.add(Menu.NONE, 11, Menu.NONE, App.getStrings(R.string.conf_bookmark_default_folder));
            item11.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean res = true;
            // With no controller, every item is reported as handled and nothing happens.
            if (controller != null)
            {
                switch (item.getItemId())
                {
                    case 1:
                    {
                        //複数選択モードへの移行
                        controller.getHandler().sendEmptyMessage(MESSAGE_MODE_CHANGE_MULTISELECT);
                        break;
                    }
                    case 2:
                    {
                        //並べ替えモードへの移行
                        controller.getHandler().sendEmptyMessage(MESSAGE_MODE_CHANGE_CHANGEORDER);
                        break;
                    }
                    case 3:
                    {
                        //新規ブックマーク作成
                        controller.ActionNewBookmark();
                        break;
                    }
                    case 4:
                    {
                        //新規ディレクトリ作成
                        controller.ActionNewFolder();
                        break;
                    }
                    case 5:
                    {
                        //内部データからのインポート
                        controller.ActionImportFromDevice();
                        break;
                    }
                    case 6:
                    {
                        //指定したファイルからのインポート
                        controller.ActionImportFromBookmarkHtml();
                        break;
                    }
                    case 7:
                    {
                        //指定したフォルダへのエクスポート
                        controller.ActionExportFromBookmarkHtml();
                        break;
                    }
                    case 8:
                    {
                        //検索パネル表示
                        controller.toggleSearch();
                        break;
                    }
                    case 9:
                    {
                        //表示順の指定
                        controller.selectDisplayOrder();
                        break;
                    }
                    case 10:
                    {
                        //スクロールバーの有効
                        App.setPreferenceBoolean("conf_bookmark_show_scrollbar", !item.isChecked());
                        item.setChecked(!item.isChecked());
                        controller.setScrollBar();
                        break;
                    }
                    case 11:
                    {
                        //既定のブックマークフォルダ設定
                        controller.setDefaultDirectory();
                        break;
                    }
                    case 12:
                    {
                        //Firefoxデータのインポート
                        controller.ActionImportFromFirefox();
                        break;
                    }
                    case 13:
                    {
                        //ホーム追加
                        controller.ActionAddHome();
                        break;
                    }
                    default:
                        res = super.onOptionsItemSelected(item);
                        break;
                }
            }
            return res;
        }

        /**
         * getItem(2) assumes this fragment's items come first in the menu. Its index 2 is then the
         * change-order entry (id 2), because items 1 and 9 are added before it. Manual reordering
         * is enabled only for registration order (sortMode 0) with no folder grouping (priority
         * 2). Example: sorting by title (sortMode 1) disables it.
         */
        @Override
        public void onPrepareOptionsMenu(Menu menu)
        {
            super.onPrepareOptionsMenu(menu);

            MenuItem m2 = menu.getItem(2);
            m2.setEnabled(controller.sortMode == 0 && controller.sortModePriority == 2);
        }
    }

    /**
     * Headless fragment for the multiselect menu: finish, open the checked items, select all or
     * none, delete, and move. Delete and move act on the whole current folder when nothing is
     * checked.
     */
    public static class MenuMultiselectFragment extends Fragment
    {
        public static final String TAG = "MenuMultiselectFragment";
        public BookmarkActivity controller = null;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            controller = (BookmarkActivity)getActivity();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            MenuItem item1 = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.dialog_bookmarkedit_complete));
            item1.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_complete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item2 = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_openselectbookmark));
            item2.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_multiselect_open, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item5 = menu.add(Menu.NONE, 5, Menu.NONE, App.getStrings(R.string.toolbar_bookmarklist_selectall));
            item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem item3 = menu.add(Menu.NONE, 3, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_delete));
            item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem item4 = menu.add(Menu.NONE, 4, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_move));
            item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean res = true;
            if (controller != null)
            {
                switch (item.getItemId())
                {
                    case 1:
                    {
                        //複数選択モードの終了
                        controller.getHandler().sendEmptyMessage(MESSAGE_MODE_CHANGE_NORMAL);
                        break;
                    }
                    case 2:
                    {
                        //複数選択した対象を開く
                        controller.ActionOpenSelectBookmark();
                        break;
                    }
                    case 3:
                    {
                        //選択したブックマークの削除
                        controller.ActionDelete();
                        break;
                    }
                    case 4:
                    {
                        //選択したブックマークの移動
                        controller.ActionMove();
                        break;
                    }
                    case 5:
                    {
                        //すべて選択
                        controller.selectAll();
                        break;
                    }
                    default:
                        res = super.onOptionsItemSelected(item);
                        break;
                }
            }
            return res;
        }
    }

    /**
     * Headless fragment for change-order mode, holding only the finish item. The reordering itself
     * happens in the adapter's drop.
     */
    public static class MenuChangeOrderFragment extends Fragment
    {
        public static final String TAG = "MenuChangeOrderFragment";
        public BookmarkActivity controller = null;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            controller = (BookmarkActivity)getActivity();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            MenuItem item1 = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.dialog_bookmarkedit_complete));
            item1.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_complete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean res = true;
            if (controller != null)
            {
                switch (item.getItemId())
                {
                    case 1:
                    {
                        //並べ替えモードの終了
                        controller.getHandler().sendEmptyMessage(MESSAGE_MODE_CHANGE_NORMAL);
                        break;
                    }
                    default:
                        res = super.onOptionsItemSelected(item);
                        break;
                }
            }
            return res;
        }
    }

    /**
     * Headless fragment for choice mode: pick the folder on screen, toggle search, or create a
     * folder inside the current one.
     */
    public static class MenuChoiceBookmarkAndFolderFragment extends Fragment
    {
        public static final String TAG = "MenuChoiceBookmarkAndFolderFragment";
        public BookmarkActivity controller = null;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            controller = (BookmarkActivity)getActivity();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            MenuItem item1 = menu.add(Menu.NONE, 1, Menu.NONE, App.getStrings(R.string.bookmarklist_actionbar_select_directory));
            item1.setIcon(new BitmapDrawable(App.getResource(), ImageUtil.getIconSizeImage(R.drawable.ic_complete, ThemeManager.getSelectThemeInfo().getThemeForeground())));
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem item2 = menu.add(Menu.NONE, 2, Menu.NONE, App.getStrings(R.string.historylist_toolbar_refinement));
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            //新規フォルダ作成
            MenuItem item4 = menu.add(Menu.NONE, 4, Menu.NONE, App.getStrings(R.string.toolbar_bookmarklist_newfolder));
            item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            boolean res = true;
            if (controller != null)
            {
                switch (item.getItemId())
                {
                    case 1:
                    {
                        //フォルダ選択時の処理
                        BookmarkListFragment fragment = controller.getBookmarkListFragment();
                        if (fragment != null)
                        {
                            // ActionTap is passed isDirectory false, so the folder on screen is
                            // returned to the caller as the result instead of being navigated
                            // into.
                            if (controller.isFolderOnly)
                            {
                                //フォルダのみの場合は即時に選択処理へ移動
                                controller.ActionTap(false, fragment.getDirectoryId(), fragment.getDirectoryName(), false, true);
                            }
                            else
                            {
                                // The user picks one of the bookmark_choice_folder entries: index
                                // 1 returns the folder without the openfolder extra, and any other
                                // index returns it with the extra. The fragment, id and title are
                                // read again when the entry is clicked, not captured when the
                                // dialog opens.
                                String[] items = App.getContext().getResources().getStringArray(R.array.bookmark_choice_folder);
                                AlertDialog.Builder builder = new AlertDialog.Builder(controller);
                                builder.setTitle(App.getStrings(R.string.bookmarklist_dialog_select_directory_title));
                                builder.setCancelable(true);
                                builder.setItems(items, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        BookmarkListFragment fragment = controller.getBookmarkListFragment();
                                        long id = fragment.getDirectoryId();
                                        String title = fragment.getDirectoryName();
                                        switch (which)
                                        {
                                            case 1:
                                                controller.ActionTap(false, id, title, false, false);
                                                break;
                                            default:
                                                controller.ActionTap(false, id, title, false, true);
                                                break;
                                        }
                                    }
                                });
                                builder.show().setCanceledOnTouchOutside(true);
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        //検索パネル表示
                        controller.toggleSearch();
                        break;
                    }
                    case 4:
                    {
                        //新規ディレクトリ作成
                        controller.ActionNewFolder();
                        break;
                    }
                    default:
                        res = super.onOptionsItemSelected(item);
                        break;
                }
            }
            return res;
        }
    }

    /**
     * Flags the exit as a return to the main screen so onPause keeps the WebView timers running,
     * then finishes. Any result must be set before this call.
     */
    public void backMainActivity()
    {
        isBackMainActivity = true;
        finish();
    }

    /**
     * Export. The user picks a directory. On a background thread BookmarkHtmlCreater renders every
     * bookmark as HTML, which is written in UTF-8 to bookmarks_ plus a yyyyMMdd_HHmm stamp plus
     * .html in that directory. Two exports in the same minute write to the same file name. The
     * non-cancelable spinner stays up until the posted runnable dismisses it and shows either a
     * success toast or the exception text.
     */
    public void ActionExportFromBookmarkHtml()
    {
        FileChooseDialog dialog = new FileChooseDialog(this);
        dialog.setSelectDirectory(true);
        dialog.show(null, null, new FileChooseDialog.OnSelectListener()
        {
            @Override
            public void OnCancel()
            {
            }

            @Override
            public void OnSelect(final File file)
            {
                final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setMessage(App.getStrings(R.string.bookmarklist_export_progress));
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BufferedWriter writer = null;
                        Exception error = null;
                        try
                        {
                            String html = BookmarkHtmlCreater.create();
                            File out = new File(file, "bookmarks_" + new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date()) + ".html");
                            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF-8"));
                            writer.write(html);
                            writer.flush();
                        }
                        catch (Exception ex)
                        {
                            Util.LogError(ex);
                            error = ex;
                        }
                        finally
                        {
                            // Closed in finally so the stream is released on success and on
                            // failure alike.
                            IOUtil.close(writer);
                        }
                        // Copied into a final local so the main-thread runnable can capture the
                        // outcome of the write.
                        final Exception exportError = error;
                        App.getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingDialog.dismiss();
                                if (exportError == null)
                                {
                                    Toast.makeText(getActivity(), App.getStrings(R.string.bookmarklist_export_complete), Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), exportError.toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Import from an HTML file into the folder on screen, or into the root (0) when the panel
     * holds no list fragment. The file chooser is limited to .html and .htm. directoryId is final
     * because the parsing thread captures it.
     */
    public void ActionImportFromBookmarkHtml()
    {
        final long directoryId;
        long parentId = 0;
        BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            parentId = fragment.getDirectoryId();
        }
        directoryId = parentId;
        FileChooseDialog fileChooseDialog = new FileChooseDialog(this);
        fileChooseDialog.show(null, ".html;.htm", new FileChooseDialog.OnSelectListener()
        {
            @Override
            public void OnCancel()
            {
            }

            @Override
            public void OnSelect(final File file)
            {
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setMessage(App.getStrings(R.string.bookmarklist_import_progress));
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                dialog.show();
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //Htmlからブックマーク情報のツリー化
                        List<BookmarkInfo> bookmarkInfoList = BookmarkHtmlParser.parse(directoryId, file);
                        // A null or empty parse result skips all database work, but the completion
                        // toast is still posted.
                        if (bookmarkInfoList != null && !bookmarkInfoList.isEmpty())
                        {
                            //登録済みを含めてマージする
                            List<BookmarkInfo> list = TableBookmark.selectSubFolderInItemList(directoryId);
                            // merge compares the parsed tree with the target folder's existing
                            // subtree and returns only the items to insert. Those are the only
                            // rows written below.
                            final List<BookmarkInfo> addList = BookmarkManager.merge(directoryId, directoryId, list, bookmarkInfoList);


                            SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener()
                            {
                                @Override
                                public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db)
                                {
                                    // Inserted rows take consecutive sort values from getNewOrder
                                    // and share one timestamp. Example: a new-order value of 40
                                    // and three items give 40, 41 and 42. All inserts run in one
                                    // transaction, and the toast below is posted after the
                                    // transaction call returns, whatever its outcome.
                                    int sort = TableBookmark.getNewOrder();
                                    long date = System.currentTimeMillis();
                                    for (BookmarkInfo info : addList)
                                    {
                                        info.setSort(sort++);
                                        info.setLastDate(date);
                                        db.insert(TableBookmark.createContentValues(info));
                                    }
                                }

                                @Override
                                public void onError(Exception ex)
                                {

                                }
                            });
                        }
                        App.getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialog.dismiss();
                                Toast.makeText(getActivity(), App.getStrings(R.string.bookmarklist_import_complete), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Import from the platform browser's bookmarks. The hierarchical provider is read first. The
     * flat Browser.BOOKMARKS_URI list is tried only when the first pass produced nothing, whether
     * its query failed or it returned no usable rows. Rows whose parent is missing are then
     * reattached to the target folder, merged with the existing subtree, and inserted in one
     * transaction.
     */
    public void ActionImportFromDevice()
    {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(App.getStrings(R.string.bookmarklist_import_progress));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<BookmarkInfo> bookmarkInfoList = new ArrayList<BookmarkInfo>();

                Cursor cursorAndroidBrowser = null;
                long pid = 0;

                BookmarkListFragment fragment = getBookmarkListFragment();
                if (fragment != null)
                {
                    pid = fragment.getDirectoryId();
                }
                // The target folder is read once on the background thread and kept in a final
                // local for the transaction callback.
                final long parentId = pid;

                try
                {
                    // Only rows not marked deleted are read, in ascending id order.
                    cursorAndroidBrowser = getContentResolver().query(Uri.parse("content://com.android.browser/bookmarks"), null, "deleted = 0", null, "_id ASC");
                    int intUrlIndex = cursorAndroidBrowser.getColumnIndex("url");
                    int intTitleIndex = cursorAndroidBrowser.getColumnIndex("title");
                    int intFolderIndex = cursorAndroidBrowser.getColumnIndex("folder");
                    int intParentIndex = cursorAndroidBrowser.getColumnIndex("parent");
                    int intIdIndex = cursorAndroidBrowser.getColumnIndex("_id");
                    int intAccountTypeIndex = cursorAndroidBrowser.getColumnIndex("account_type");
                    int intAccountIndex = cursorAndroidBrowser.getColumnIndex("account_name");

                    // Ids of the built-in top-level folders (no parent, no account). Their
                    // children are attached straight to the target folder rather than to a folder
                    // that is never imported.
                    HashSet<Long> rootSet = new HashSet<Long>();

                    if (cursorAndroidBrowser.moveToFirst())
                    {
                        //標準ブラウザデータのIDは現在時刻+IDの値に置き換える
                        long idBase = System.currentTimeMillis();

                        // Every source id is shifted by idBase, the current time. Example: with
                        // base T, a folder with source id 12 and parent 3 becomes id T+12 with
                        // parent T+3, so the source tree keeps its shape. Sort values are assigned
                        // in cursor order starting at getNewOrder.
                        int sort = TableBookmark.getNewOrder();
                        long date = System.currentTimeMillis();

                        do
                        {
                            String title = cursorAndroidBrowser.getString(intTitleIndex);
                            String url = cursorAndroidBrowser.getString(intUrlIndex);
                            long id = cursorAndroidBrowser.getLong(intIdIndex);
                            long parent = cursorAndroidBrowser.getLong(intParentIndex);
                            int folder = cursorAndroidBrowser.getInt(intFolderIndex);
                            String accountType = cursorAndroidBrowser.getString(intAccountTypeIndex);
                            String accountName = cursorAndroidBrowser.getString(intAccountIndex);

                            // A top-level folder with neither account type nor account name counts
                            // as a built-in root. It is remembered for reparenting but not
                            // imported.
                            if (parent == 0 && folder == 1 && Is.isBlank(accountType) && Is.isBlank(accountName))
                            {
                                //既定のルートフォルダなのでなにもせずツリー化用Setにのみ登録しておく
                                rootSet.add(id);
                            }
                            else if (folder == 1)
                            {
                                //フォルダの場合は特別
                                BookmarkInfo info = new BookmarkInfo();
                                info.setId(idBase + id);
                                info.setDirectory(true);
                                info.setLastDate(date);
                                info.setSort(sort++);
                                info.setTitle(title);
                                // Top-level folders become children of the target folder. When
                                // both account fields are present, the folder is titled with the
                                // account name.
                                if (parent == 0)
                                {
                                    //パレントディレクトリが描写ルートとなる
                                    if (!Is.isBlank(accountType) && !Is.isBlank(accountName))
                                    {
                                        info.setTitle(accountName);
                                    }
                                    info.setParentId(parentId);
                                }
                                else if (rootSet.contains(parent))
                                {
                                    //ルートが含まれている場合も描写ルートフォルダとツリー化する
                                    info.setParentId(parentId);
                                }
                                else
                                {
                                    //一般的なフォルダ
                                    info.setParentId(idBase + parent);
                                }
                                bookmarkInfoList.add(info);
                            }
                            else
                            {
                                //ブックマーク情報
                                BookmarkInfo info = new BookmarkInfo();
                                info.setId(idBase + id);
                                info.setDirectory(false);
                                info.setLastDate(date);
                                info.setSort(sort++);
                                info.setTitle(title);
                                info.setUrl(url);
                                if (parent == 0)
                                {
                                    //パレントディレクトリが描写ルートとなる
                                    info.setParentId(parentId);
                                }
                                else if (rootSet.contains(parent))
                                {
                                    //ルートが含まれている場合も描写ルートフォルダとツリー化する
                                    info.setParentId(parentId);
                                }
                                else
                                {
                                    //一般的なフォルダ
                                    info.setParentId(idBase + parent);
                                }
                                bookmarkInfoList.add(info);
                            }
                        }
                        while (cursorAndroidBrowser.moveToNext());
                    }
                }
                catch (Exception ex)
                {
                    Util.LogError(ex);
                }
                finally
                {
                    SQLiteProvider.closeCursor(cursorAndroidBrowser);
                }

                if (bookmarkInfoList.isEmpty())
                {
                    //取得できなかった場合はフラットデータでの取得も試行する
                    try
                    {
                        // Fallback query for entries flagged as bookmarks in the flat list; it has
                        // no folder structure.
                        cursorAndroidBrowser = getContentResolver().query(Browser.BOOKMARKS_URI, null, "bookmark = 1", null, null);
                        int intUrlIndex = cursorAndroidBrowser.getColumnIndex("url");
                        int intTitleIndex = cursorAndroidBrowser.getColumnIndex("title");
                        if (cursorAndroidBrowser.moveToFirst())
                        {
                            //IDは現在時刻を基準に連番で生成する
                            long id = System.currentTimeMillis();

                            // Flat ids run T+1, T+2 and so on from the current time. Every row
                            // goes straight under the target folder, and rows without both a title
                            // and a URL are skipped.
                            int sort = TableBookmark.getNewOrder();
                            long date = System.currentTimeMillis();

                            do
                            {
                                String title = cursorAndroidBrowser.getString(intTitleIndex);
                                String url = cursorAndroidBrowser.getString(intUrlIndex);

                                if (!Is.isBlank(title) && !Is.isBlank(url))
                                {
                                    //ブックマーク情報を登録
                                    BookmarkInfo bookmarkInfo = new BookmarkInfo();
                                    bookmarkInfo.setId(++id);
                                    bookmarkInfo.setParentId(parentId);
                                    bookmarkInfo.setTitle(title);
                                    bookmarkInfo.setUrl(url);
                                    bookmarkInfo.setDirectory(false);
                                    bookmarkInfo.setSort(sort++);
                                    bookmarkInfo.setLastDate(date);
                                    bookmarkInfoList.add(bookmarkInfo);
                                }
                            }
                            while (cursorAndroidBrowser.moveToNext());
                        }
                    }
                    catch (Exception ex)
                    {
                        Util.LogError(ex);
                    }
                    finally
                    {
                        SQLiteProvider.closeCursor(cursorAndroidBrowser);
                    }
                }
                //登録データがあればデータ比較を行った上でデータを登録
                if (!bookmarkInfoList.isEmpty())
                {
                    //フォルダをIDで検索できるようにIDのみのリストを作成しておく
                    HashSet<Long> parentIdList = new HashSet<Long>();
                    // Valid parents are the target folder plus every imported folder. Example: a
                    // bookmark whose parent T+50 was not among the imported rows is moved under
                    // the target folder so it does not end up detached from the tree.
                    parentIdList.add(parentId);
                    for (BookmarkInfo info : bookmarkInfoList)
                    {
                        if (info.isDirectory())
                        {
                            parentIdList.add(info.getId());
                        }
                    }
                    for (BookmarkInfo info : bookmarkInfoList)
                    {
                        if (!parentIdList.contains(info.getParentId()))
                        {
                            //データが不正でツリーにつながっていないため途中で切れている場合はルートディレクトリに接続する
                            info.setParentId(parentId);
                        }
                    }

                    SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener()
                    {
                        @Override
                        public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db)
                        {
                            // Here the existing subtree is read and merged inside the transaction
                            // callback, whereas the HTML import merges before starting its
                            // transaction. Merged rows keep the sort and date values assigned
                            // while reading the cursor.
                            List<BookmarkInfo> list = TableBookmark.selectSubFolderInItemList(parentId);
                            List<BookmarkInfo> addList = BookmarkManager.merge(parentId, parentId, list, bookmarkInfoList);
                            for (BookmarkInfo info : addList)
                            {
                                db.insert(TableBookmark.createContentValues(info));
                            }
                        }

                        @Override
                        public void onError(Exception ex)
                        {

                        }
                    });
                }

                App.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), App.getStrings(R.string.bookmarklist_import_complete), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Import through WeaveUtil into the folder on screen, or the root when there is no list
     * fragment. Both callbacks post their toast through App's handler so it is shown on the main
     * thread. An exception thrown while starting the import is only logged.
     */
    public void ActionImportFromFirefox()
    {
        try
        {
            final long directoryId;
            long parentId = 0;
            BookmarkListFragment fragment = getBookmarkListFragment();
            if (fragment != null)
            {
                parentId = fragment.getDirectoryId();
            }
            directoryId = parentId;
            WeaveUtil.importBookmark(this, directoryId, new ISyncListener()
            {
                @Override
                public void onSyncComplete()
                {
                    App.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getActivity(), App.getStrings(R.string.bookmarklist_import_complete), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onSyncError()
                {
                    App.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getActivity(), App.getStrings(R.string.bookmarklist_import_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        catch (Exception ex)
        {
            Util.LogError(ex);
        }
    }

    /**
     * Creates a home-screen shortcut for the current folder whose target is "bookmark:" followed
     * by the folder id, for example "bookmark:0" at the root. The folder name is used as the
     * title. The default string is kept only when the panel holds no list fragment.
     */
    public void ActionAddHome()
    {
        try
        {
            String title = App.getStrings(R.string.conf_suggest_bookmark);
            long parentId = 0;
            BookmarkListFragment fragment = getBookmarkListFragment();
            if (fragment != null)
            {
                parentId = fragment.getDirectoryId();
                title = fragment.directoryName;
            }
            Util.createShortCut(title, "bookmark:" + parentId);
            ToastManager.show(getActivity(), App.getStrings(R.string.toast_add_home));
        }
        catch (Exception ex)
        {
            Util.LogError(ex);
        }
    }

    /**
     * Long-press menu, shown only in normal mode. Folders get edit, add to home, delete and open
     * contents; bookmarks get edit, add to home, delete, copy title and copy URL. Index 3
     * therefore means "open contents" for a folder and "copy title" for a bookmark, and index 4
     * exists only for bookmarks.
     */
    private void ActionLongTap(final long id)
    {
        if (mode == 0)
        {
            final BookmarkInfo target = TableBookmark.select(id);
            String[] items;
            if (target.isDirectory())
            {
                items = new String[]{
                        App.getStrings(R.string.dialog_list_edit),
                        App.getStrings(R.string.dialog_list_addhome),
                        App.getStrings(R.string.dialog_list_delete),
                        App.getStrings(R.string.dialog_list_open_child)
                };
            }
            else
            {
                items = new String[]{
                        App.getStrings(R.string.dialog_list_edit),
                        App.getStrings(R.string.dialog_list_addhome),
                        App.getStrings(R.string.dialog_list_delete),
                        App.getStrings(R.string.dialog_list_copy_title),
                        App.getStrings(R.string.dialog_list_copy_url)
                };
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A blank title falls back to the generic bookmark label for the dialog heading.
            builder.setTitle(Is.isBlank(target.getTitle()) ? App.getStrings(R.string.other_bookmark) : target.getTitle());
            builder.setCancelable(true);
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case 0:
                        {
                            //編集
                            long[] ids = new long[]{target.getId()};
                            // Edit passes a one-element id array holding the target.
                            BookmarkEditDialog.show(getActivity(), target, ids);
                            break;
                        }
                        case 1:
                        {
                            //ホーム追加
                            if (target.isDirectory())
                            {

                                // Folder shortcuts come in two kinds: entry 1 builds the
                                // "bookmarks:" target, and any other entry builds "bookmark:",
                                // each followed by the folder id. A bookmark shortcut points
                                // straight at its URL.
                                String[] items = App.getContext().getResources().getStringArray(R.array.bookmark_choice_folder);
                                AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
                                builder.setTitle(App.getStrings(R.string.bookmarklist_dialog_select_directory_title));
                                builder.setCancelable(true);
                                builder.setItems(items, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case 1:
                                                Util.createShortCut(target.getTitle(), "bookmarks:" + target.getId());
                                                break;
                                            default:
                                                Util.createShortCut(target.getTitle(), "bookmark:" + target.getId());
                                                break;
                                        }
                                        ToastManager.show(getActivity(), App.getStrings(R.string.toast_add_home));
                                    }
                                });
                                builder.show().setCanceledOnTouchOutside(true);

                            }
                            else
                            {
                                Util.createShortCut(target.getTitle(), target.getUrl());
                                ToastManager.show(getActivity(), App.getStrings(R.string.toast_add_home));
                            }
                            break;
                        }
                        case 2:
                        {
                            //削除
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(App.getStrings(R.string.bookmarklist_delete))
                                    .setMessage(App.getStrings(R.string.bookmarklist_delete_bookmark_message) + "\r\n" + target.getTitle())
                                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Deletes the single pressed item on a background
                                            // thread behind a non-cancelable spinner. Only the
                                            // spinner's dismissal is posted back to the main
                                            // thread.
                                            final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
                                            loadingDialog.setMessage(App.getStrings(R.string.bookmarklist_loading_delete));
                                            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.show();
                                            new Thread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    List<Long> list = new ArrayList<Long>();
                                                    list.add(id);
                                                    TableBookmark.delete(list);
                                                    App.getHandler().post(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            loadingDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    })
                                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    })
                                    .setCancelable(true)
                                    .show().setCanceledOnTouchOutside(true);
                        }
                        break;
                        case 3:
                        {
                            //タイトルコピー or ディレクトリ開く
                            if (target.isDirectory())
                            {
                                // Opens every bookmark directly inside the folder as one forward,
                                // labelled with the first bookmark's title, after updating their
                                // last-used dates. An empty folder still leaves the screen, but
                                // without setting a result.
                                List<BookmarkInfo> list = TableBookmark.selectInFolderBookmark(id);
                                if (list.size() > 0)
                                {
                                    long[] idlist = new long[list.size()];
                                    for (int i = 0; i < idlist.length; i++)
                                    {
                                        idlist[i] = list.get(i).getId();
                                    }
                                    //LastDateの更新
                                    TableBookmark.updateLastDate(idlist);
                                    String title = list.get(0).getTitle();
                                    //フォワードデータのセットと終了
                                    Intent data = ForwardManager.createForwardIntentData(0, title, idlist, false);
                                    setResultData(Activity.RESULT_OK, data);
                                }
                                backMainActivity();
                            }
                            else
                            {
                                if (Util.setClipboard(target.getTitle()))
                                {
                                    ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_title));
                                }
                            }
                            break;
                        }
                        case 4:
                        {
                            //URLコピー
                            if (Util.setClipboard(target.getUrl()))
                            {
                                ToastManager.show(getActivity(), App.getStrings(R.string.toast_clipboard_copy_url));
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            builder.show().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Tap handling. isNew is true only for the icon panel. Modes 1 and 2 do nothing here; the
     * adapter handles taps in multiselect itself. In normal mode a bookmark has its last-used date
     * updated and is returned as a forward intent before the screen closes. In choice mode the
     * result carries no date update and gets the openfolder extra when isOpenFolder is true. In
     * both modes a folder closes any open search and is navigated into.
     */
    private void ActionTap(boolean isNew, final long id, final String title, boolean isDirectory, boolean isOpenFolder)
    {
        if (mode == 0)
        {
            //タイトル・URLをタップ
            if (isDirectory)
            {
                if (searching)
                {
                    toggleSearch();
                }
                forwardDirectory(id, title);
            }
            else
            {
                //LastDateの更新
                TableBookmark.updateLastDate(id);
                //フォワードデータのセットと終了
                Intent data = ForwardManager.createForwardIntentData(0, title, new long[]{id}, isNew);
                setResultData(Activity.RESULT_OK, data);
                backMainActivity();
            }
        }
        else if (mode == 3)
        {
            //選択モード
            if (isDirectory)
            {
                if (searching)
                {
                    toggleSearch();
                }
                forwardDirectory(id, title);
            }
            else
            {
                Intent data = ForwardManager.createForwardIntentData(0, title, new long[]{id}, isNew);
                if (isOpenFolder)
                {
                    data.putExtra("openfolder", 1);
                }
                setResultData(Activity.RESULT_OK, data);
                backMainActivity();
            }
        }
    }

    /**
     * Navigates to a folder. When it is a direct child of the folder on screen, one level is
     * pushed. Otherwise the whole back stack is popped back to the root and the path is rebuilt.
     * Example: at folder 4, a search hit in folder 9 whose path is root, 2, 9 pops to the root and
     * then pushes 2 and 9, so Back goes 9, 2, root.
     */
    private void forwardDirectory(long id, String title)
    {
        BookmarkListFragment current = getBookmarkListFragment();
        if (current != null)
        {
            long currentId = current.getDirectoryId();
            BookmarkInfo next = TableBookmark.select(id);
            if (next.getParentId() == currentId)
            {
                //タップされたディレクトリが現在のディレクトリの子の場合
                //戻るボタン遷移に対応させるためBackStackForwardする
                BookmarkListFragment f = new BookmarkListFragment(id, title);
                f.controller = this;
                replaceFragment(f, R.id.ActivityBookmarkLayoutFragmentPanel);
            }
            else
            {
                //現在ディレクトリの兄弟系ツリーかそのほかなので戻るボタン遷移をリセットして再構成する
                //戻るボタン遷移をリセット
                FragmentManager fm = getFragmentManager();
                if (fm.getBackStackEntryCount() > 0)
                {
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
                    // Popping inclusively to the first entry clears every back-stack entry and
                    // leaves only the root fragment, which was added outside the back stack.
                    fm.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                //対象のツリーへ向かう
                List<BookmarkInfo> tree = TableBookmark.selectTreeDesc(id);
                //ルートからの順番に従い順次フォルダを開き直す
                for (int i = tree.size() - 1 ; i >= 0 ; i--)
                {
                    FragmentTransaction ft = fm.beginTransaction();
                    BookmarkInfo info = tree.get(i);
                    BookmarkListFragment f = new BookmarkListFragment(info.getId(), info.getTitle());
                    f.controller = this;
                    ft.replace(R.id.ActivityBookmarkLayoutFragmentPanel, f);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        }
        else
        {
            // With no list fragment on screen there is no current folder to compare against, so
            // the folder is simply pushed.
            BookmarkListFragment f = new BookmarkListFragment(id, title);
            f.controller = this;
            replaceFragment(f, R.id.ActivityBookmarkLayoutFragmentPanel);
        }
    }


    /**
     * Opens the edit dialog for a new bookmark in the current folder, or the root when there is
     * none. Only the directory flag and parent id are set, and the id list is null.
     */
    public void ActionNewBookmark()
    {
        long parentId = 0;
        BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            parentId = fragment.getDirectoryId();
        }
        BookmarkInfo info = new BookmarkInfo();
        info.setDirectory(false);
        info.setParentId(parentId);
        BookmarkEditDialog.show(BookmarkActivity.this, info, null);
    }

    /**
     * Same as ActionNewBookmark but with the directory flag set, so the dialog receives a new
     * folder under the current one.
     */
    public void ActionNewFolder()
    {
        long parentId = 0;
        BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            parentId = fragment.getDirectoryId();
        }
        BookmarkInfo info = new BookmarkInfo();
        info.setDirectory(true);
        info.setParentId(parentId);
        BookmarkEditDialog.show(BookmarkActivity.this, info, null);
    }

    /**
     * Opens every checked item as one forward. The id array follows the set's iteration order,
     * which is the order the items were checked, so the first item checked supplies the label.
     * Nothing happens when no item is checked.
     */
    public void ActionOpenSelectBookmark()
    {
        BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            if (!fragment.getAdapter().getCheckIdList().isEmpty())
            {
                long[] ids = new long[fragment.getAdapter().getCheckIdList().size()];
                int i = 0;
                for (long id : fragment.getAdapter().getCheckIdList())
                {
                    ids[i++] = id;
                }
                //LastDateの更新
                TableBookmark.updateLastDate(ids);
                BookmarkInfo bookmark = TableBookmark.select(ids[0]);
                Intent data = ForwardManager.createForwardIntentData(0, bookmark.getTitle(), ids, false);
                setResultData(Activity.RESULT_OK, data);
                backMainActivity();
            }
        }
    }

    /**
     * Asks for confirmation, with a different message when nothing is checked, because then every
     * item in the current folder is deleted. The work runs on a background thread, and
     * changeMode(0) afterwards returns to normal mode and clears the selection.
     */
    public void ActionDelete()
    {
        final BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            String s;
            if (fragment.getAdapter().getCheckIdList().isEmpty())
            {
                s = App.getStrings(R.string.bookmarklist_delete_all_message);
            }
            else
            {
                s = App.getStrings(R.string.bookmarklist_delete_message);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(App.getStrings(R.string.bookmarklist_delete))
                    .setMessage(s)
                    .setPositiveButton(App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final ProgressDialog loadingDialog = new ProgressDialog(getActivity());
                            loadingDialog.setMessage(App.getStrings(R.string.bookmarklist_loading_delete));
                            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                            if (fragment.getAdapter().getCheckIdList().isEmpty())
                            {
                                //現在の階層を全削除
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TableBookmark.deleteInFolder(fragment.getDirectoryId());
                                        App.getHandler().post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                loadingDialog.dismiss();
                                                changeMode(0);
                                            }
                                        });
                                    }
                                }).start();
                            }
                            else
                            {
                                //選択項目を削除
                                final List<Long> list = new ArrayList<Long>(fragment.getAdapter().getCheckIdList());
                                // The checked ids are copied before clearing so the background
                                // thread deletes a fixed list that later UI changes cannot alter.
                                fragment.getAdapter().getCheckIdList().clear();
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TableBookmark.delete(list);
                                        App.getHandler().post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                loadingDialog.dismiss();
                                                changeMode(0);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    })
                    .setNegativeButton(App.getStrings(R.string.dialog_cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .setCancelable(true)
                    .show().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Moves the checked items, or every item in the current folder when nothing is checked, by
     * opening the edit dialog with a BookmarkInfo whose id is -1 and whose parent is the current
     * folder. An empty folder with nothing checked returns without opening the dialog.
     */
    public void ActionMove()
    {
        BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            long parentId = fragment.getDirectoryId();
            BookmarkInfo info = new BookmarkInfo();
            info.setId(-1);
            info.setParentId(parentId);

            long[] ids;
            if (fragment.getAdapter().getCheckIdList().isEmpty())
            {
                List<BookmarkInfo> items = TableBookmark.selectInFolder(fragment.getDirectoryId());
                if (items.isEmpty())
                {
                    return;
                }
                ids = new long[items.size()];
                int i = 0;
                for (BookmarkInfo item : items)
                {
                    ids[i++] = item.getId();
                }
            }
            else
            {
                ids = new long[fragment.getAdapter().getCheckIdList().size()];
                int i = 0;
                for (long id : fragment.getAdapter().getCheckIdList())
                {
                    ids[i++] = id;
                }
            }
            BookmarkEditDialog.show(this, info, ids);
        }
    }

    /**
     * Toggles the selection. When nothing is checked, every id in the current folder is checked;
     * when anything is checked, everything is cleared. Example: 2 of 5 checked leads to all
     * cleared. notifyDataSetChanged rebinds the rows so the checkboxes match the set.
     */
    public void selectAll()
    {
        BookmarkListFragment fragment = getBookmarkListFragment();
        if (fragment != null)
        {
            if (fragment.getAdapter().getCheckIdList().isEmpty())
            {
                fragment.getAdapter().getCheckIdList().addAll(TableBookmark.selectInFolderId(fragment.getDirectoryId()));
            }
            else
            {
                fragment.getAdapter().getCheckIdList().clear();
            }
            fragment.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The seven entries are sortMode values 0 to 6, matching the cases in
     * BookmarkListFragment.onCreateLoader: 0 registration order, 1 and 2 title, 3 and 4 URL, 5 and
     * 6 last date. Choosing 0 applies at once and resets grouping to 2. Any other entry opens a
     * second dialog for grouping: 0 folders first, 1 folders last, 2 none.
     */
    public void selectDisplayOrder()
    {
        String[] items = {
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_1),
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_2),
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_3),
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_4),
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_5),
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_6),
                App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_7)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(App.getStrings(R.string.bookmarklist_actionbar_changeshoworder));
        builder.setCancelable(true);
        builder.setSingleChoiceItems(items, sortMode, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, final int select)
            {
                dialog.dismiss();
                if (select == 0)
                {
                    // The grouping preference is written every time, but the list reloads only
                    // when sortMode itself changed.
                    int now = sortMode;
                    sortMode = select;
                    sortModePriority = 2;
                    App.setPreferenceInt("bookmarklist_actionbar_changeshoworder_priority", sortModePriority);
                    if (now != sortMode)
                    {
                        App.setPreferenceInt("conf_bookmark_displayorder", sortMode);
                        BookmarkListFragment fragment = getBookmarkListFragment();
                        if (fragment != null)
                        {
                            // Only the fragment on screen reloads. Fragments on the back stack
                            // compare their saved order in onPopBackstack and reload when they
                            // return.
                            fragment.getLoaderManager().restartLoader(0, null, fragment);
                        }
                    }
                    dialog.dismiss();
                }
                else
                {
                    String[] items = {
                            App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_priority_1),
                            App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_priority_2),
                            App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_priority_3)
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
                    builder.setTitle(App.getStrings(R.string.bookmarklist_actionbar_changeshoworder_priority));
                    builder.setCancelable(true);
                    builder.setSingleChoiceItems(items, sortModePriority, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both values are saved and the current list reloaded only when either
                            // the order or the grouping differs from before.
                            int now = sortMode;
                            sortMode = select;
                            int nowp = sortModePriority;
                            sortModePriority = which;
                            if (now != sortMode || nowp != sortModePriority)
                            {
                                App.setPreferenceInt("conf_bookmark_displayorder", sortMode);
                                App.setPreferenceInt("bookmarklist_actionbar_changeshoworder_priority", sortModePriority);
                                BookmarkListFragment fragment = getBookmarkListFragment();
                                if (fragment != null)
                                {
                                    fragment.getLoaderManager().restartLoader(0, null, fragment);
                                }
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show().setCanceledOnTouchOutside(true);
                }

            }
        });
        builder.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Stores the folder on screen as the default start folder. onCreate reads it when no folderid
     * extra is given.
     */
    public void setDefaultDirectory()
    {
        BookmarkListFragment f = getBookmarkListFragment();
        if (f != null)
        {
            App.setPreferenceLong("conf_bookmark_default_folder", f.getDirectoryId());
            ToastManager.show(this, App.getStrings(R.string.conf_bookmark_default_folder_message));
        }
    }

    public void setScrollBar()
    {
        BookmarkListFragment bookmarkListFragment = getBookmarkListFragment();
        if (bookmarkListFragment != null)
        {
            bookmarkListFragment.setScrollBar();
        }
    }

    /**
     * Returns null when the panel is empty or holds another fragment type. Callers treat null as
     * the root folder (id 0) or skip their work.
     */
    public BookmarkListFragment getBookmarkListFragment()
    {
        AbstractFragment fragment = getCurrentFragment(R.id.ActivityBookmarkLayoutFragmentPanel);
        if (fragment != null && fragment instanceof BookmarkListFragment)
        {
            fragment = (BookmarkListFragment)fragment;
        }
        else
        {
            fragment = null;
        }
        return (BookmarkListFragment)fragment;
    }

    //パネルの選択状態
    private int mode = 0;

    /**
     * When true, both loaders append a condition requiring the directory column to equal 1, so
     * only folders are listed.
     */
    public boolean isFolderOnly = false;
    /**
     * Empty means no exclusion. Otherwise the clause starts with " AND " so it can be appended
     * directly to a WHERE string.
     */
    private String excludeIdQuery = "";         //表示除外のブックマークID(子フォルダ移動時などの対応)
    private long initDirectory = 0;             //初期表示
    private boolean isParamDirectory = false;   //画面遷移パラメータでの指定があればtrue
    private boolean isBackMainActivity = false; //完全バック状態指定

    /**
     * True while the search panel replaces the folder panel. Back, mode changes and folder taps
     * close the search panel first.
     */
    public boolean searching = false;
    private String searchText = null;

    /**
     * The search list's adapter and view are created on the first search load and reused
     * afterwards.
     */
    private BookmarkListAdapter searchAdapter = null;
    private ListView searchListView = null;

    private Fragment normalMenuFragment = null;
    private Fragment multiselectMenuFragment = null;
    private Fragment changeOrderMenuFragment = null;
    private Fragment choiceBookmarkAndFolderFragment = null;

    /**
     * Public so the list fragments can read them when building their loaders. Loaded from
     * preferences in onCreate and changed by selectDisplayOrder.
     */
    public int sortMode = 0;
    public int sortModePriority = 2;

    /**
     * Switches the mode. It closes search first, shows exactly one menu fragment and hides the
     * other three, then records the mode. An unknown value leaves the mode and menus as they were:
     * an empty transaction is committed and message stays 0.
     */
    private void changeMode(int mode)
    {
        int message = 0;

        if (searching)
        {
            toggleSearch();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        switch (mode)
        {
            case 0:
            {
                ft.hide(multiselectMenuFragment);
                ft.hide(changeOrderMenuFragment);
                ft.hide(choiceBookmarkAndFolderFragment);
                ft.show(normalMenuFragment);
                message = MESSAGE_MODE_CHANGE_NORMAL;
                this.mode = 0;
                break;
            }
            case 1:
            {
                ft.hide(normalMenuFragment);
                ft.hide(changeOrderMenuFragment);
                ft.hide(choiceBookmarkAndFolderFragment);
                ft.show(multiselectMenuFragment);
                message = MESSAGE_MODE_CHANGE_MULTISELECT;
                this.mode = 1;
                break;
            }
            case 2:
            {
                ft.hide(normalMenuFragment);
                ft.hide(multiselectMenuFragment);
                ft.hide(choiceBookmarkAndFolderFragment);
                ft.show(changeOrderMenuFragment);
                message = MESSAGE_MODE_CHANGE_CHANGEORDER;
                this.mode = 2;
                break;
            }
            case 3:
            {
                ft.hide(normalMenuFragment);
                ft.hide(multiselectMenuFragment);
                ft.hide(changeOrderMenuFragment);
                ft.show(choiceBookmarkAndFolderFragment);
                message = MESSAGE_MODE_CHANGE_CHOICE;
                this.mode = 3;
                break;
            }
            default:
                break;
        }
        ft.commit();
        // Rebinding is needed because bindView reads mode to show or hide checkboxes and drag
        // handles. Clearing the checked set here makes every mode change start with nothing
        // selected.
        if (message > 0)
        {
            //動作モードが変更となったタイミングでスクロールバーの位置などを設定させる
            BookmarkListFragment bookmarkListFragment = getBookmarkListFragment();
            if (bookmarkListFragment != null)
            {
                bookmarkListFragment.setScrollBar();
                //選択状態のクリア
                if (bookmarkListFragment.getAdapter() != null)
                {
                    bookmarkListFragment.getAdapter().getCheckIdList().clear();
                    bookmarkListFragment.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Swaps the folder panel and the search panel. searchText and the search results are kept
     * between toggles. The keyboard is shown after a 300 ms delay, with the edit text looked up
     * again inside the runnable.
     */
    public void toggleSearch()
    {
        ViewGroup fragmentPanel = (ViewGroup)findViewByIdExt(R.id.ActivityBookmarkLayoutFragmentPanel);

        ViewGroup searchPanel = (ViewGroup)findViewByIdExt(R.id.ActivityBookmarkLayoutSearchPanel);


        EditText searchTextView = (EditText)findViewByIdExt(R.id.ActivityBookmarkLayoutSearchEditText);
        if (searching)
        {
            searching = false;
            searchPanel.setVisibility(View.GONE);
            fragmentPanel.setVisibility(View.VISIBLE);
            UIUtil.hideIME(searchTextView);
        }
        else
        {
            searching = true;
            fragmentPanel.setVisibility(View.GONE);
            searchPanel.setVisibility(View.VISIBLE);
            searchTextView.requestFocus();
            App.getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    EditText t = (EditText)findViewByIdExt(R.id.ActivityBookmarkLayoutSearchEditText);
                    UIUtil.showIME(t);
                }
            }, 300);
        }
    }

    /**
     * Builds the search query. With blank searchText the selection matches rows whose ID column
     * equals "0", plus the folder-only and exclusion clauses. Otherwise the terms from SearchWhere
     * are matched against title or URL. Results are limited to the current folder and all its
     * subfolders when that folder is not the root, and are ordered by the sort column.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader cursorLoader = null;
        String onlyFolder = "";
        if (isFolderOnly)
        {
            onlyFolder = " AND " + TableBookmark.Column.DIRECTORY.column + " = 1";
        }
        if (Is.isBlank(searchText))
        {
            cursorLoader = new CursorLoader(
                    this.getActivity(),
                    TableBookmark.getUri(),
                    null,
                    TableBookmark.Column.ID.column + " = ?" +
                            onlyFolder +
                            excludeIdQuery,
                    new String[]{"0"},
                    TableBookmark.Column.SORT.column
            );
        }
        else
        {
            String parent = null;
            String[] parentArgs = null;
            BookmarkListFragment current = getBookmarkListFragment();
            if (current != null && current.getDirectoryId() != 0)
            {
                // Example: current folder 4 with descendant folders 6 and 9 gives "parent = ? OR
                // parent = ? OR parent = ?" with arguments 4, 6, 9, where parent stands for the
                // PARENT_ID column.
                List<Long> tree = TableBookmark.getChildDirectoryIdList(current.getDirectoryId());
                tree.add(0, current.getDirectoryId()); //親階層も含める
                parentArgs = new String[tree.size()];
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (long dirId : tree)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(" OR ");
                    }
                    sb.append(TableBookmark.Column.PARENT_ID.column);
                    sb.append(" = ?");
                    parentArgs[i++] = String.valueOf(dirId);
                }
                parent = sb.toString();
            }
            List<SearchWhere> wheres = SearchWhere.parse(searchText, true);
            String whereSql = Util.concat(
                    "(",
                    SearchWhere.createWhereSql(TableBookmark.Column.TITLE.column, wheres),
                    ") OR (",
                    SearchWhere.createWhereSql(TableBookmark.Column.URL.column, wheres),
                    ")");
            // The same term values are produced twice because both the title clause and the URL
            // clause consume them in turn.
            String[] whereS = SearchWhere.createWhereValue(wheres, 2);
            if (parent != null)
            {
                whereSql = Util.concat(
                        "(", parent, ") AND (",
                        whereSql,
                        ")");
                // Arguments must follow placeholder order, so the parent ids come first, matching
                // the parent clause that now precedes the term clauses.
                String[] temp = new String[parentArgs.length + whereS.length];
                System.arraycopy(parentArgs, 0, temp, 0, parentArgs.length);
                System.arraycopy(whereS, 0, temp, parentArgs.length, whereS.length);
                whereS = temp;
            }
            cursorLoader = new CursorLoader(
                    this.getActivity(),
                    TableBookmark.getUri(),
                    null,
                    "(" + whereSql + ")" +
                            onlyFolder +
                            excludeIdQuery,
                    whereS,
                    TableBookmark.Column.SORT.column
            );
        }
        return cursorLoader;
    }

    /**
     * The first result creates the search adapter. Later results swap the cursor while keeping the
     * scroll position: the first visible index plus the pixel offset of its top edge, which is
     * negative when that row is partly scrolled off.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (searchAdapter == null)
        {
            searchAdapter = new BookmarkListAdapter(this, data);
            searchListView = (ListView) findViewByIdExt(R.id.ActivityBookmarkLayoutSearchListView);
            searchListView.setAdapter(searchAdapter);
        }
        else
        {
            int topPosition = searchListView.getFirstVisiblePosition();
            int topPositionY = 0;
            if (searchListView.getChildCount() > 0)
            {
                topPositionY = searchListView.getChildAt(0).getTop();
            }
            // The adapter's position mappings are cleared before the new cursor is swapped in, so
            // the new rows start from their loaded order.
            searchAdapter.resetMappings();
            searchAdapter.swapCursor(data);
            searchListView.setSelectionFromTop(topPosition, topPositionY);
        }
    }

    /**
     * Detaches the cursor when the loader is reset; any failure is only logged.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (searchAdapter != null)
        {
            try
            {
                searchAdapter.swapCursor(null);
            }
            catch(Exception ex)
            {
                Util.LogError(ex);
            }
        }
    }


    /**
     * One fragment per folder level in the back stack. Its loader lists the children of
     * directoryId, filtered by the activity's folder-only and exclusion settings and sorted by its
     * sort settings. The inflated view and adapter are kept across back-stack trips, and
     * isRecycled tells the lifecycle callbacks whether a view was reused.
     */
    public static class BookmarkListFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
        public BookmarkActivity controller = null;
        private long directoryId = 0;
        private String directoryName = "";

        private ViewGroup rootView = null;
        private ListView listView = null;
        private BookmarkListAdapter adapter = null;
        private int dispOrder = 0;
        private int dispOrderPriority = 2;

        private boolean showScrollbar = false;

        /**
         * Used when the system recreates the fragment; it shows the root. getActivity is still
         * null during construction, so each callback below resolves controller again when it is
         * null.
         */
        public BookmarkListFragment()
        {
            this(0, App.getStrings(R.string.other_bookmark));
            controller = (BookmarkActivity)getActivity();

        }
        public BookmarkListFragment(long directoryId, String directoryName)
        {
            this.directoryId = directoryId;
            this.directoryName = directoryName;
        }

        private BookmarkListAdapter getAdapter()
        {
            return adapter;
        }

        private long getDirectoryId()
        {
            return directoryId;
        }

        private String getDirectoryName()
        {
            return directoryName;
        }

        /**
         * Sets the title to this folder. Outside choice mode it also records the folder as the
         * last opened one, which buildLayout reads when remember-last is on.
         */
        public void init()
        {
            if (controller == null)
            {
                controller = (BookmarkActivity) getActivity();
            }
            controller.setTitle(directoryName);
            if (controller.mode != 3)
            {
                App.setPreferenceLong("conf_operation_save_bookmarkfolder_id", directoryId);
            }
        }

        /**
         * Only a freshly inflated view starts the loader. A reused view already holds its adapter
         * from the earlier load.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            if (controller == null)
            {
                controller = (BookmarkActivity)getActivity();
            }
            controller.setTitle(directoryName);
            if (!isRecycled)
            {
                getLoaderManager().initLoader(0, null, this);
            }
        }

        /**
         * Copies the activity's sort settings into dispOrder and dispOrderPriority so
         * onPopBackstack can detect later changes. Example: order 1 with priority 0 orders by the
         * directory column descending (folders first), then rows without a title last, then title
         * case-insensitively ascending.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg)
        {
            if (controller == null)
            {
                controller = (BookmarkActivity)getActivity();
            }
            dispOrder = controller.sortMode;
            dispOrderPriority = controller.sortModePriority;
            String q = "";
            switch (dispOrder)
            {
                case 1:
                    q = "CASE WHEN " + TableBookmark.Column.TITLE.column + " IS NULL THEN 1 ELSE 0 END, " + TableBookmark.Column.TITLE.column + " COLLATE NOCASE ASC";
                    break;
                case 2:
                    q = "CASE WHEN " + TableBookmark.Column.TITLE.column + " IS NULL THEN 1 ELSE 0 END, " + TableBookmark.Column.TITLE.column + " COLLATE NOCASE DESC";
                    break;
                case 3:
                    q = "CASE WHEN " + TableBookmark.Column.URL.column + " IS NULL THEN 1 ELSE 0 END, " + TableBookmark.Column.URL.column + " COLLATE NOCASE ASC";
                    break;
                case 4:
                    q = "CASE WHEN " + TableBookmark.Column.URL.column + " IS NULL THEN 1 ELSE 0 END, " + TableBookmark.Column.URL.column + " COLLATE NOCASE DESC";
                    break;
                case 5:
                    q = TableBookmark.Column.LAST_DATE.column + " ASC, " + TableBookmark.Column.SORT.column + " ASC";
                    break;
                case 6:
                    q = TableBookmark.Column.LAST_DATE.column + " DESC, " + TableBookmark.Column.SORT.column + " ASC";
                    break;
                default:
                    //登録順
                    q = TableBookmark.Column.SORT.column + " ASC";
                    break;
            }
            // Grouping prefix on the order: 0 puts folders first, 1 puts them last, and any other
            // value adds nothing.
            String p = "";
            switch (dispOrderPriority)
            {
                case 0:
                    p = TableBookmark.Column.DIRECTORY.column + " DESC, ";
                    break;
                case 1:
                    p = TableBookmark.Column.DIRECTORY.column + " ASC, ";
                    break;
                default:
                    break;
            }
            String onlyFolder = "";
            if (controller.isFolderOnly)
            {
                onlyFolder = " AND " + TableBookmark.Column.DIRECTORY.column + " = 1";
            }
            // Selection example: directoryId 4 gives "parent = ?" with the argument "4", followed
            // by the optional folder-only condition and the exclusion clause.
            return new CursorLoader(
                    this.getActivity(),
                    TableBookmark.getUri(),
                    null,
                    TableBookmark.Column.PARENT_ID.column + " = ?" +
                            onlyFolder +
                            controller.excludeIdQuery,
                    new String[]{String.valueOf(directoryId)},
                    p + q
            );
        }

        /**
         * The view is inflated once per fragment instance and returned again when the fragment
         * comes back from the back stack. isRecycled records which case applied for
         * onActivityCreated.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            if (rootView == null)
            {
                rootView = (ViewGroup)inflater.inflate(R.layout.activity_bookmark_layout_bookmarklist_fragment, container, false);
                listView = (ListView)rootView.findViewById(R.id.ListViewPanel);
                isRecycled = false;
                setScrollBar();
            }
            else
            {
                isRecycled = true;
            }
            return rootView;
        }

        /**
         * The first load creates the adapter and attaches the panel shown when the list has no
         * rows. Later loads swap the cursor and restore the scroll position, as in the search
         * list.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            if (controller == null)
            {
                controller = (BookmarkActivity)getActivity();
            }
            if (adapter == null)
            {
                adapter = new BookmarkListAdapter(controller, data);
                // The scroll bar state is passed to a new adapter so row padding is correct from
                // the first bind.
                adapter.showScrollBar = showScrollbar;
                listView.setAdapter(adapter);
                listView.setEmptyView(rootView.findViewById(R.id.ListViewNonePanel));
            }
            else
            {
                int topPosition = listView.getFirstVisiblePosition();
                int topPositionY = 0;
                if (listView.getChildCount() > 0)
                {
                    topPositionY = listView.getChildAt(0).getTop();
                }
                adapter.resetMappings();
                adapter.swapCursor(data);
                listView.setSelectionFromTop(topPosition, topPositionY);
            }
        }

        /**
         * Detaches the cursor on reset; any failure is only logged.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            if (adapter != null)
            {
                try
                {
                    adapter.swapCursor(null);
                }
                catch(Exception ex)
                {
                    Util.LogError(ex);
                }
            }
        }

        /**
         * Called through the activity's back-stack listener whenever this fragment is on screen
         * after a change. It restores the title and the saved last folder outside choice mode,
         * reloads only if the sort settings changed while it was hidden, and reapplies the scroll
         * bar preference.
         */
        @Override
        public void onPopBackstack()
        {
            if (controller == null)
            {
                controller = (BookmarkActivity)getActivity();
            }
            controller.setTitle(directoryName);
            // Outside choice mode, records this folder as the last opened one each time it returns
            // to the front.
            if (controller.mode != 3)
            {
                App.setPreferenceLong("conf_operation_save_bookmarkfolder_id", directoryId);
            }
            if (dispOrder != controller.sortMode || dispOrderPriority != controller.sortModePriority)
            {
                getLoaderManager().restartLoader(0, null, this);
            }
            setScrollBar();
        }

        @Override
        public void onRemoveBackstack()
        {

        }

        /**
         * Applies the scroll bar preference to the list. The adapter is notified only when the
         * value changed, because the change alters every row's right padding.
         */
        public void setScrollBar()
        {
            if (listView != null)
            {
                boolean before = showScrollbar;
                showScrollbar = App.getPreferenceBoolean("conf_bookmark_show_scrollbar", false);
                listView.setFastScrollEnabled(showScrollbar);
                listView.setFastScrollAlwaysVisible(showScrollbar);
                if (adapter != null && before != showScrollbar)
                {
                    adapter.showScrollBar = showScrollbar;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cursor adapter shared by the folder lists and the search list. It binds row icons, text,
     * checkboxes and drag handles according to the activity's mode and keeps the multiselect
     * state. Drops in change-order mode are written back to the sort column.
     */
    public static class BookmarkListAdapter extends ResourceDragSortCursorAdapter
    {
        private int lastPosition = 0;
        /**
         * Holds the checked ids for multiselect. A LinkedHashSet rejects duplicates and keeps the
         * order in which items were checked, which ActionOpenSelectBookmark relies on.
         */
        private LinkedHashSet<Long> checkList = new LinkedHashSet<Long>();
        private BookmarkActivity activity;

        public boolean showScrollBar = false;

        public BookmarkListAdapter(BookmarkActivity context, Cursor c)
        {
            super(context, R.layout.activity_bookmark_layout_bookmarklist_fragment_item, c, 2);
            activity = context;
        }

        private LinkedHashSet<Long> getCheckIdList()
        {
            return checkList;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor)
        {
            // Column indexes are looked up by name on every bind. The directory flag is stored as
            // an int and converted to a boolean.
            final long id = cursor.getLong(cursor.getColumnIndex(TableBookmark.Column.ID.column));
            final boolean directory = Util.convertIntToBoolean(cursor.getInt(cursor.getColumnIndex(TableBookmark.Column.DIRECTORY.column)));
            final String title = cursor.getString(cursor.getColumnIndex(TableBookmark.Column.TITLE.column));
            final String url = cursor.getString(cursor.getColumnIndex(TableBookmark.Column.URL.column));

            // The holder is created once per row view and cached in its tag, so rebinding a
            // recycled view skips the findViewById calls.
            if (view.getTag() == null)
            {
                ItemViewHolder holder = new ItemViewHolder();
                holder.newTabImage = (ImageView) view.findViewById(R.id.ActivityBookmarkLayoutItemNewTabImageView);
                holder.titleTextView = (TextView) view.findViewById(R.id.ActivityBookmarkLayoutItemTitleTextView);
                holder.urlTextView = (TextView) view.findViewById(R.id.ActivityBookmarkLayoutItemUrlTextView);
                holder.checkBox = (CheckBox) view.findViewById(R.id.ActivityHistoryLayoutItemDeleteCheckBox);
                holder.sortImage = (ImageView) view.findViewById(R.id.SortImageView);
                holder.newTabPanel = view.findViewById(R.id.ActivityBookmarkLayoutItemNewTabPanel);
                holder.titleUrlPanel = view.findViewById(R.id.ActivityBookmarkLayoutItemTitlePanel);

                view.setTag(holder);
            }
            final ItemViewHolder holder = (ItemViewHolder) view.getTag();

            // While the activity is paused the row icon is left as it was; the next bind after
            // onResume sets it.
            if (!activity.isPause)
            {
                if (directory)
                {
                    holder.newTabImage.setImageBitmap(activity.iconDirectory);
                }
                else
                {
                    if (activity.isShowFavicon)
                    {

                        // Any pending load for this recycled image view is cancelled first, so a
                        // favicon requested for an earlier row cannot land here. The lookup order
                        // is memory cache, then an asynchronous load when a file cache entry
                        // exists, then iconNewTab.
                        AsyncImageViewLoader.cancelTask(holder.newTabImage);
                        final String faviconKey = FaviconManager.createCacheKey(url);
                        Bitmap icon = FaviconManager.getCache(faviconKey);
                        if (icon == null)
                        {
                            if (FaviconManager.existsFileCache(faviconKey))
                            {
                                AsyncImageViewLoader.loadImage(App.getHandler(), holder.newTabImage, new IImageLoadTask()
                                {
                                    private boolean cancel = false;

                                    @Override
                                    public void cancel()
                                    {
                                        cancel = true;
                                    }

                                    @Override
                                    public boolean isCancel()
                                    {
                                        // A task also counts as cancelled once the activity
                                        // pauses, so no load completes while the list is hidden.
                                        return cancel || activity.isPause;
                                    }

                                    @Override
                                    public Bitmap loadImage()
                                    {
                                        Bitmap res = FaviconManager.get(faviconKey);
                                        if (res == null)
                                        {
                                            // If the file cache yields nothing, the generic icon
                                            // is returned instead of an empty image.
                                            res = activity.iconNewTab;
                                        }
                                        return res;
                                    }
                                });
                            }
                            else
                            {
                                holder.newTabImage.setImageBitmap(activity.iconNewTab);
                            }
                        }
                        else
                        {
                            holder.newTabImage.setImageBitmap(icon);
                        }
                    }
                    else
                    {
                        holder.newTabImage.setImageBitmap(activity.iconNewTab);
                    }
                }
            }
            holder.titleTextView.setText(title);

            // Folder rows collapse the URL line with both GONE and a zero height. Bookmark rows
            // restore WRAP_CONTENT, so a recycled view never keeps the other kind's layout.
            ViewGroup.LayoutParams params = holder.urlTextView.getLayoutParams();
            if (directory)
            {
                holder.urlTextView.setVisibility(View.GONE);
                params.height = 0;
            }
            else
            {
                holder.urlTextView.setVisibility(View.VISIBLE);
                holder.urlTextView.setText(url);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            holder.urlTextView.setLayoutParams(params);

            if (activity.mode == 1)
            {
                //複数選択時
                holder.checkBox.setVisibility(View.VISIBLE);
                // The listener is replaced before setChecked, so the state set next updates this
                // row's id and not the id an earlier bind gave the recycled view. setChecked may
                // fire the new listener, but it only re-adds or re-removes the same id.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            if (!checkList.contains(id))
                            {
                                checkList.add(id);
                            }
                        }
                        else
                        {
                            checkList.remove(id);
                        }
                    }
                });
                holder.checkBox.setChecked(checkList.contains(id));
            }
            else
            {
                holder.checkBox.setVisibility(View.GONE);
            }

            if (!activity.isPause)
            {

                // The drag handle bitmap is assigned once per image view from
                // ActionToolbarManager.sortImage and then only shown or hidden.
                if (activity.mode == 2)
                {
                    //表示順
                    holder.sortImage.setVisibility(View.VISIBLE);
                    if (holder.sortImage.getDrawable() == null)
                    {
                        holder.sortImage.setImageBitmap(ActionToolbarManager.sortImage);
                    }
                }
                else
                {
                    //表示順
                    holder.sortImage.setVisibility(View.GONE);
                }
            }

            // The icon panel opens with isNew true and the title panel with false. In multiselect
            // both only toggle the checkbox, and its listener updates checkList.
            holder.newTabPanel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity.mode == 1)
                    {
                        //複数選択モードの場合は選択・未選択の切り替え
                        holder.checkBox.setChecked(!checkList.contains(id));
                    }
                    else
                    {
                        activity.ActionTap(true, id, title, directory, false);
                    }
                }
            });
            holder.titleUrlPanel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (activity.mode == 1)
                    {
                        //複数選択モードの場合は選択・未選択の切り替え
                        holder.checkBox.setChecked(!checkList.contains(id));
                    }
                    else
                    {
                        activity.ActionTap(false, id, title, directory, false);
                    }
                }
            });

            // The long press is always consumed. ActionLongTap itself does nothing outside normal
            // mode.
            holder.titleUrlPanel.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    activity.ActionLongTap(id);
                    return true;
                }
            });

            // Applied on every bind so recycled rows follow the current scroll bar state.
            view.setPadding(0, 0, showScrollBar ? checkBoxMargin : 0, 0);
        }

        /**
         * After the base class handles the drop, the sort values at the from and to cursor
         * positions are read and updateSort is asked to move fromId from fromSort to toSort.
         * Example: dragging the row at position 0 with sort 10 onto position 3 with sort 14 calls
         * updateSort(id, 10, 14). A drop onto the same position does nothing, and the cursor is
         * returned to the position it had before the drop.
         */
        @Override
        public void drop(int from, int to)
        {
            if (from != to)
            {
                super.drop(from, to);
                Cursor cursor = getCursor();
                //後で元の位置に移動するためカレントポジション一時保管
                lastPosition = cursor.getPosition();
                cursor.moveToPosition(from);

                //選択中カーソルのIDを保管
                long fromId = cursor.getLong(cursor.getColumnIndex(TableBookmark.Column.ID.column));
                //選択中カーソルのORDERを保管
                int fromSort = cursor.getInt(cursor.getColumnIndex(TableBookmark.Column.SORT.column));

                //to位置のカーソルに移動
                cursor.moveToPosition(to);
                //to位置のカーソルのORDERを保管
                int toSort = cursor.getInt(cursor.getColumnIndex(TableBookmark.Column.SORT.column));

                //カーソルをもとの位置に移動
                cursor.moveToPosition(lastPosition);

                //並び順を更新
                TableBookmark.updateSort(fromId, fromSort, toSort);
            }
        }
    }

    /**
     * View references cached in each row's tag by bindView, one holder per inflated row.
     */
    static class ItemViewHolder
    {
        public ImageView newTabImage = null;
        public TextView titleTextView = null;
        public TextView urlTextView = null;
        public CheckBox checkBox = null;
        public ImageView sortImage = null;
        public View newTabPanel = null;
        public View titleUrlPanel = null;
    }
}
