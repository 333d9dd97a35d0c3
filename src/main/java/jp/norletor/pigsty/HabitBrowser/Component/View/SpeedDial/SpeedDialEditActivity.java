/*
 * Screen for creating or editing one speed-dial entry: its title, its URL and an optional cropped
 * custom icon. onCreate reads the record id from the launching intent and then calls init. init
 * wires the save button, the icon menu, the app and bookmark pickers, and a two-page pager of
 * history and command lists, and it loads the stored record when the id is above 0. Every picker
 * ends in the shared OnListItemClickListener, which fills the title and URL fields and previews
 * that URL's icon. A picked image goes through a gallery request and then a crop request in
 * onActivityResult, leaving a bitmap in favicon; the table and the icon store are only written
 * when save is pressed.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.ApplicationSelectDialog;
import jp.norletor.pigsty.HabitBrowser.Component.Fragment.AbstractFragment;
import jp.norletor.pigsty.HabitBrowser.Component.View.CropImage.CropImage;
import jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial.Fragment.SpeedDialCommandListFragment;
import jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial.Fragment.SpeedDialHistoryListFragment;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Model.SpeedDialInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util.SpeedDialManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Brightness.BrightnessManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Orientation.OrientationManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * スピードダイヤル編集画面
 *
 */
public class SpeedDialEditActivity extends FragmentActivity {

    /**
     * リスト要素クリックイベントリスナ
     *
     */
    public interface OnListItemClickListener {

        /**
         * 要素クリック時
         *
         * @param title
         * @param url
         */
        void onClick(String title, String url);
    }

    /**
     * Supplies the two pager pages: position 1 is the command list and any other position is the
     * history list. Each page gets the shared listener, so a tap on an item fills the edit fields.
     */
    class SpeedDialFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        public SpeedDialFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public Fragment getItem(int i) {
            AbstractFragment result = null;
            switch (i) {
                case 1:
                    SpeedDialCommandListFragment listFragment1 = new SpeedDialCommandListFragment();
                    result = listFragment1;
                    // The listener field is read when the page is created, which is why init
                    // assigns listener before it attaches this adapter.
                    listFragment1.setListener(listener);
                    break;
                case 0:
                default:
                    SpeedDialHistoryListFragment historyFragment = new SpeedDialHistoryListFragment();
                    historyFragment.setListener(listener);
                    result = historyFragment;
                    break;
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result = "";
            switch (position) {
                case 1:
                    result = App.getStrings(R.string.speeddial_edit_list_command);
                    break;
                default:
                    result = App.getStrings(R.string.speeddial_edit_list_history);
                    break;
            }

            return result;
        }
    }

    /**
     * Intent extra holding the record id; 0 means a new entry.
     */
    private static final String INTENT_KEY_ITEMID = "ITEMID";
    /**
     * Request codes for the gallery pick and the crop step, handled in onActivityResult next to
     * the bookmark and app request codes.
     */
    final static private int RESULT_PHOTOLIBRARY = 3003;
    final static private int RESULT_PHOTOTRIM = 3004;

    /**
     * スピードダイヤル起動インテントを生成する
     *
     * @return
     */
    public static Intent createIntent() {
        // Id 0 opens the screen for a new entry, because init and save only look up ids above 0.
        return createIntent(0);
    }

    /**
     * スピードダイヤル起動インテントを生成する
     *
     * @return
     */
    public static Intent createIntent(long itemId) {
        Intent result = new Intent(App.getContext(), SpeedDialEditActivity.class);
        result.putExtra(INTENT_KEY_ITEMID, itemId);
        return result;
    }

    /**
     * Tinted with the theme foreground once, when the class is loaded, so a later theme change
     * does not alter this image while the class stays loaded.
     */
    @SuppressWarnings("deprecation")
    static final private Bitmap saveBitmap = ImageUtil.getIconSizeImage(
            R.drawable.ic_userscript_edit_save,
            ThemeManager.getSelectThemeInfo().getThemeForeground());

    /**
     * Id of the record being edited, 0 for a new entry; it is reset to 0 when the record is
     * missing and set to the inserted id after a new entry is saved.
     */
    long itemId = 0;
    /**
     * Record loaded in init; it stays null for a new entry or a missing record, and the icon menu
     * uses it to decide whether a stored custom icon exists.
     */
    SpeedDialInfo info = null;
    /**
     * Cropped custom icon picked in this session. Null keeps the stored custom icon on save
     * unless `removeCustomIcon` is set.
     */
    Bitmap favicon = null;
    /**
     * Set when the user chooses to delete the stored custom icon.
     */
    boolean removeCustomIcon = false;
    /**
     * Crop output file; it is deleted whenever a crop result comes back.
     */
    File tempFile = null;
    /**
     * Shared target of the history list, the command list, the bookmark pick and the app pick;
     * assigned first in init.
     */
    OnListItemClickListener listener = null;

    /**
     * Lets the anonymous click listeners pass this screen where an Activity is expected.
     */
    private Activity getActivity() {
        return this;
    }

    private void init() {
        // The preview is built from the URL and its hash, never from a custom icon; favicon is
        // left untouched, so an image cropped earlier is still saved with the new URL.
        listener = new OnListItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(String title, String url) {
                EditText titleText = (EditText) findViewById(R.id.SpeedDialLayoutEditTitleTextView);
                titleText.setText(title);
                EditText urlText = (EditText) findViewById(R.id.SpeedDialLayoutEditUrlTextView);
                urlText.setText(url);
                ImageView appImageView = (ImageView) findViewById(R.id.SpeedDialLayoutEditIconImageView);
                appImageView.setImageBitmap(
                        SpeedDialManager.getIcon(
                                url,
                                Util.hash(url),
                                ThemeManager.getSelectThemeInfo().getThemeForeground()));
            }
        };

        ImageView saveImageView = (ImageView) findViewById(R.id.SpeedDialLayoutEditSaveImageView);
        saveImageView.setImageBitmap(saveBitmap);
        View saveButton = findViewById(R.id.SpeedDialLayoutEditSavePanel);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText titleText = (EditText) findViewById(R.id.SpeedDialLayoutEditTitleTextView);
                EditText urlText = (EditText) findViewById(R.id.SpeedDialLayoutEditUrlTextView);
                String title = titleText.getText().toString();
                String url = urlText.getText().toString();
                // A blank title or URL makes save do nothing, and the screen stays open.
                if (Is.isBlank(title) || Is.isBlank(url)) {
                    return;
                }

                SpeedDialInfo item = null;
                // The record is read again at save time; if it is gone, itemId drops to 0 and a
                // new entry is appended using the next sort order.
                if (itemId > 0) {
                    item = TableSpeedDial.select(itemId);
                }
                if (item == null) {
                    itemId = 0;
                    item = new SpeedDialInfo();
                    item.setSort(TableSpeedDial.getNewOrder());
                } else {
                    // When the host changes, the cached site icon is deleted. A URL with no host
                    // gives a null host, and the resulting exception is swallowed by the empty
                    // catch, so the save still goes on.
                    try {
                        // URLのホスト名が変わっていたらファビコン削除
                        Uri before = Uri.parse(item.getUrl());
                        Uri now = Uri.parse(url);
                        if (!before.getHost().equals(now.getHost())) {
                            SpeedDialManager.deleteIcon(info.getUrl());
                        }
                    } catch (Exception e) {
                    }
                }
                item.setTitle(title);
                item.setUrl(url);
                // The icon file name comes from the hash of the URL, so icon files follow the new
                // URL.
                item.setFileName(Util.hash(url));
                // Every save resets the last date to 0.
                item.setLastDate(0);

                // ファイル削除
                boolean keepCustomIcon = item.isCustomIcon() && favicon == null && !removeCustomIcon;
                // The stored custom icon files are deleted here only when the user chose delete
                // and did not crop a new image.
                if (item.isCustomIcon() && favicon == null && removeCustomIcon) {
                    SpeedDialManager.deleteIcon(info.getUrl());
                }
                // Worked cases: a stored custom icon with no new image and no delete gives
                // keepCustomIcon true and the flag stays true; a new crop sets the flag true
                // whatever was stored; delete with no new crop gives false for both.
                item.setCustomIcon(favicon != null || keepCustomIcon);

                // Update or insert must come before the icon files are written, because a new
                // entry gets its id from insert and the custom icon files are keyed by that id.
                if (itemId > 0) {
                    TableSpeedDial.update(item);
                } else {
                    itemId = TableSpeedDial.insert(item);
                    item.setId(itemId);
                }

                // A new crop overwrites both the full-size and the thumbnail custom icon for this
                // id.
                if (favicon != null) {
                    SpeedDialManager.saveCustomIcon(itemId, favicon);
                    SpeedDialManager.saveCustomThumbnailIcon(itemId, favicon);
                } else if (!keepCustomIcon) {
                    SpeedDialManager.deleteCustomIcon(itemId);
                    SpeedDialManager.deleteCustomThumbnailIcon(itemId);
                    SpeedDialManager.deleteIcon(url);
                }

                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.SpeedDialLayoutEditViewPager);
        // Uses the platform FragmentManager, which is what the v13 FragmentStatePagerAdapter
        // expects.
        viewPager.setAdapter(new SpeedDialFragmentStatePagerAdapter(getFragmentManager()));
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.SpeedDialLayoutEditPagerTabStrip);
        pagerTabStrip.setDrawFullUnderline(true);
        pagerTabStrip.setTabIndicatorColor(0xff33b5e5);

        // レコードデータを取得
        if (itemId > 0) {
            info = TableSpeedDial.select(itemId);
            if (info == null) {
                itemId = 0;
            } else {
                if (info.getTitle() != null) {
                    EditText titleText = (EditText) findViewById(R.id.SpeedDialLayoutEditTitleTextView);
                    titleText.setText(info.getTitle());
                }
                if (info.getUrl() != null) {
                    EditText urlText = (EditText) findViewById(R.id.SpeedDialLayoutEditUrlTextView);
                    urlText.setText(info.getUrl());
                }
            }
        }

        // ロゴ選択画面表示
        @SuppressWarnings("deprecation")
        final ImageView iconImageView = (ImageView) findViewById(R.id.SpeedDialLayoutEditIconImageView);
        // The preview shows the default icon for a new entry, the stored custom icon by id, or the
        // site icon by URL and file name.
        if (info == null) {
            iconImageView.setImageBitmap(
                    SpeedDialManager.getIcon("", "", ThemeManager.getSelectThemeInfo().getThemeForeground()));
        } else {
            if (info.isCustomIcon()) {
                iconImageView.setImageBitmap(
                        SpeedDialManager.getCustomIcon(
                                info.getId(),
                                ThemeManager.getSelectThemeInfo().getThemeForeground()));
            } else {
                iconImageView.setImageBitmap(
                        SpeedDialManager.getIcon(
                                info.getUrl(),
                                info.getFileName(),
                                ThemeManager.getSelectThemeInfo().getThemeForeground()));
            }
        }
        iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is offered only when the stored record has a custom icon; a freshly
                // cropped image alone shows only edit. The array position equals the which value
                // handled below.
                String[] items = null;
                if (info != null && info.isCustomIcon()) {
                    items = new String[]{
                            App.getStrings(R.string.dialog_list_edit),
                            App.getStrings(R.string.dialog_list_delete),
                    };
                } else {
                    items = new String[]{
                            App.getStrings(R.string.dialog_list_edit),
                    };
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SpeedDialEditActivity.this);
                // 確認ダイアログの生成
                builder.setCancelable(true);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                Intent intent = new Intent();
                                // From API 19, ACTION_OPEN_DOCUMENT is used, with
                                // ACTION_GET_CONTENT on older systems; either result comes back as
                                // RESULT_PHOTOLIBRARY.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                } else {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                }
                                intent.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, App.getStrings(R.string.dialog_select_file_title)), RESULT_PHOTOLIBRARY);
                                break;
                            case 1:
                                if (info != null && info.isCustomIcon()) {
                                    // Clearing `favicon` and setting `removeCustomIcon` makes the
                                    // save step drop the stored custom icon. Nothing is deleted
                                    // until the save button is pressed.
                                    favicon = null;
                                    removeCustomIcon = true;
                                    // The preview switches to the default icon at once, while the
                                    // stored files stay untouched until save.
                                    iconImageView.setImageBitmap(
                                            SpeedDialManager.getIcon(
                                                    "",
                                                    "",
                                                    ThemeManager.getSelectThemeInfo().getThemeForeground()));
                                }
                                break;
                        }
                    }
                });
                // The menu closes on back and on a touch outside it.
                builder.show().setCanceledOnTouchOutside(true);
            }
        });

        // アプリ選択画面表示
        ImageView appImageView = (ImageView) findViewById(R.id.SpeedDialLayoutEditAppImageView);
        appImageView.setImageBitmap(
                ImageUtil.readBitmapResourceFillColor(
                        R.drawable.ic_quickmenu_54,
                        ThemeManager.getSelectThemeInfo().getThemeForeground()));
        appImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen app comes back in onActivityResult under REQUEST_SELECT_APPLICATION.
                ApplicationSelectDialog.showAppShortcut(getActivity());
            }
        });
        ImageView bookmarkImageView = (ImageView) findViewById(R.id.SpeedDialLayoutEditChoiceBookmarkImageView);
        bookmarkImageView.setImageBitmap(
                ImageUtil.readBitmapResourceFillColor(
                        R.drawable.ic_quickmenu_11,
                        ThemeManager.getSelectThemeInfo().getThemeForeground()));
        bookmarkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen bookmark comes back in onActivityResult under
                // MESSAGE_MODE_CHANGE_CHOICE.
                BookmarkActivity.showChoiceMode(SpeedDialEditActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch acts only on RESULT_OK with non-null data, except the crop branch, which
        // deletes tempFile in all cases.
        switch (requestCode) {
            // ブックマークから選択
            case BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE: {
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        String title = ForwardManager.getTitle(data);
                        String url = null;
                        // idtype 0 means an idlist of bookmark ids, and only the first is used. Id
                        // 0, a missing record or a folder becomes a bookmark reference: folder 12
                        // with openfolder 1 gives "bookmark:12", otherwise "bookmarks:12". Any
                        // other idtype takes the URL from ForwardManager.
                        if (data.getIntExtra("idtype", 0) == 0) {
                            long ids[] = data.getLongArrayExtra("idlist");
                            if (ids.length > 0) {
                                BookmarkInfo info = TableBookmark.select(ids[0]);
                                if (ids[0] == 0 || info == null || info.isDirectory()) {
                                    if (data.getIntExtra("openfolder", 0) == 1) {
                                        url = "bookmark:" + ids[0];
                                    } else {
                                        url = "bookmarks:" + ids[0];
                                    }
                                } else {
                                    url = info.getUrl();
                                }
                            }
                        } else {
                            url = ForwardManager.getUrl(data);
                        }
                        // A blank URL, for example from an empty id list, is ignored and the
                        // fields stay as they are.
                        if (!Is.isBlank(url)) {
                            listener.onClick(title, url);
                        }
                    }
                }
                break;
            }
            // アプリを選択してショートカットを作る
            case ApplicationSelectDialog.REQUEST_SELECT_APPLICATION: {
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        // The class loader is set so the IntentInfo extra can be unparcelled; the
                        // entry's URL is the intent string with an "intent:" prefix.
                        data.setExtrasClassLoader(IntentInfo.class.getClassLoader());
                        IntentInfo info = data.getParcelableExtra("intentinfo");
                        if (info != null) {
                            listener.onClick(info.getName(), "intent:" + info.getIntent());
                        }
                    }
                }
                break;
            }
            // フォト候補から画像を選択
            case RESULT_PHOTOLIBRARY: {
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        try {
                            // The content URI is turned into a file path; any failure is logged
                            // and no crop starts.
                            String imagePath = App.getContentFilePath(data.getData());
                            if (!Is.isBlank(imagePath)) {
                                // 一時ファイルにトリミング後の画像を書き込む
                                tempFile = new File(IOUtil.getTempDir(), System.currentTimeMillis() + ".png");
                                Intent intent = new Intent(this, CropImage.class);
                                intent.putExtra("image-path", imagePath);
                                intent.putExtra("output-path", tempFile.getAbsolutePath());
                                intent.putExtra("scale", true);
                                // The crop is square, 1:1, and its output is 32 dp converted to
                                // pixels on each side.
                                intent.putExtra("aspectX", 1);
                                intent.putExtra("aspectY", 1);
                                intent.putExtra("outputX", UIUtil.convertDpPx(32));
                                intent.putExtra("outputY", UIUtil.convertDpPx(32));
                                startActivityForResult(intent, RESULT_PHOTOTRIM);
                            }
                        } catch (Exception e) {
                            Util.LogError(e);
                        }
                    }
                }
                break;
            }
            // フォト部分選択画面
            case RESULT_PHOTOTRIM: {
                if (RESULT_OK == resultCode) {
                    if (data != null) {
                        // The crop screen returns its output path under "image-path"; the image is
                        // scaled to 32 dp and the file is deleted once it has been decoded.
                        String path = data.getStringExtra("image-path");
                        if (!Is.isBlank(path)) {
                            File file = new File(path);
                            // 画像を縮小
                            favicon = ImageUtil.thumbnail(file, UIUtil.convertDpPx(32), true);
                            // 画像表示
                            ImageView iconImageView = (ImageView) findViewById(R.id.SpeedDialLayoutEditIconImageView);
                            iconImageView.setImageBitmap(favicon);
                            IOUtil.delete(file);
                        }
                    }
                }
                // Runs for every crop result, including a cancel, so the crop output never
                // outlives the request.
                IOUtil.delete(tempFile);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and orientation are applied before super.onCreate and before the layout is
        // inflated.
        ThemeManager.applyActivityTheme(this, false);
        OrientationManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.component_speeddial_layout_edit);
        setTitle(App.getStrings(R.string.speeddial_edit_activity_title));

        // 編集対象のID取得
        Intent args = this.getIntent();
        if (args != null) {
            // A missing extra gives 0, which opens the screen for a new entry.
            itemId = args.getLongExtra(INTENT_KEY_ITEMID, 0);
        }

        // Must come before init; both need the content view set above.
        setOtherFullscreen();
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Brightness is applied again on every start, so returning from a picker restores it.
        BrightnessManager.applyBrightness(getWindow());
    }

    /**
     * フルスクリーン表示とそれ以外の画面構成を行う
     */
    protected void setOtherFullscreen() {
        // The fullscreen preference can be turned off for portrait or for landscape alone; any
        // other orientation keeps the general value. Example: conf_fullscreen true in portrait
        // with the vertical disable set gives the bar shown.
        boolean isFullscreen = App.getPreferenceBoolean("conf_fullscreen", false);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦の場合
            if (App.getPreferenceBoolean("conf_general_disable_fullscreen_vertical", false)) {
                isFullscreen = false;
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横の場合
            if (App.getPreferenceBoolean("conf_general_disable_fullscreen_horizon", false)) {
                isFullscreen = false;
            }
        }
        if (isFullscreen) {
            // ノーティフィケーションバーを削除
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }, 10);
        } else {
            // ノーティフィケーションバーを表示
            App.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }, 10);
        }
    }
}
