/*
 * Hosts an AlertDialog inside an activity that edits one bookmark entry or folder, or moves a
 * group of selected entries into another folder. The static show() overloads start it for a
 * result, passing the entry as a parcelable extra and also keeping it in a static field. onCreate
 * resolves the entry from the extra, then the table by id, then that static field, collects the
 * selected ids, and shows the inner dialog. The inner dialog picks a kind from the entry's id and
 * directory flag, checks the input on the positive button, writes it into the shared bookmarkInfo
 * and hands it to a callback. The callback inserts, updates or moves rows, sets RESULT_OK and
 * finishes. The folder chooser and the app picker report back through onActivityResult, which
 * forwards their results into the dialog.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashSet;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * ブックマーク編集ダイアログ
 */
public class BookmarkEditDialog extends AbstractDialogActivity {

    /** ブックマーク編集ActivityのRequestCode */
    public final static int REQUEST_BOOKMARKEDIT = 303;

    /**
     * Set by every show() call and shared by all instances, so the most recent launch wins.
     * onCreate only reads it when the extra cannot be read and TableBookmark.select finds no row
     * for the passed id.
     */
    private static BookmarkInfo newBookmarkInfo = null;

    /** テーマ情報 */
    private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

    /** ブックマーク情報 */
    private BookmarkInfo bookmarkInfo = null;

    /**
     * Parent id at the time the dialog opened. It is compared with the final parent to decide
     * whether an edited entry gets a new sort value and whether the group move runs at all.
     */
    private long beforeParentId = 0;

    /**
     * Parent currently chosen in the dialog. It starts equal to beforeParentId, is changed by
     * setParentId when the folder chooser returns, and is copied into bookmarkInfo on confirm.
     */
    private long selectParentId = 0;

    /**
     * Ids to move together when the entry id is -1. LinkedHashSet drops duplicates and keeps the
     * order they were passed in, and that order decides the sort values handed out in
     * onCompleteSelectFolder.
     */
    private LinkedHashSet<Long> selectIds = new LinkedHashSet<Long>();

    /**
     * 終了
     */
    private void doFinish() {
        finish();
    }

    /**
     * Activity自身を取得する
     * @return Activity自身
     */
    private BookmarkEditDialog getActivity() {
        // Lets the anonymous listeners inside the inner dialog pass this activity to the launchers
        // without qualifying this.
        return this;
    }

    /**
     * ブックマーク編集を開始する
     * @param context Activity
     * @param bookmarkInfo ブックマーク情報
     */
    public static void show(Activity context, Fragment fragment, BookmarkInfo bookmarkInfo, long[] ids) {
        // Both overloads raise this flag before starting the activity.
        WebViewTimerManager.isInternalForward = true;
        Intent intent = new Intent(context, BookmarkEditDialog.class);
        // The class loader is needed so the BookmarkInfo parcelable can be rebuilt from the
        // extras.
        intent.setExtrasClassLoader(BookmarkInfo.class.getClassLoader());
        intent.putExtra("bookmarkinfo", bookmarkInfo);
        intent.putExtra("SELECT_IDS", ids);
        // This overload passes no bookmarkinfo_id. If the extra cannot be read, onCreate looks up
        // id 0 and then falls back to this static copy.
        newBookmarkInfo = bookmarkInfo;
        // The result is delivered to the fragment's onActivityResult, not the activity's.
        fragment.startActivityForResult(intent, REQUEST_BOOKMARKEDIT);
    }

    /**
     * ブックマーク編集を開始する
     * @param context Activity
     * @param bookmarkInfo ブックマーク情報
     */
    public static void show(Activity context, BookmarkInfo bookmarkInfo, long[] ids) {
        WebViewTimerManager.isInternalForward = true;
        Intent intent = new Intent(context, BookmarkEditDialog.class);
        intent.setExtrasClassLoader(BookmarkInfo.class.getClassLoader());
        intent.putExtra("bookmarkinfo", bookmarkInfo);
        // The id lets onCreate reload the row from the table when the parcelable extra cannot be
        // read.
        intent.putExtra("bookmarkinfo_id", bookmarkInfo.getId());
        intent.putExtra("SELECT_IDS", ids);
        newBookmarkInfo = bookmarkInfo;
        context.startActivityForResult(intent, REQUEST_BOOKMARKEDIT);
    }

    /** ダイアログ */
    private InnerBookmarkEditDialog innerBookmarkEditDialog = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards the results of the pickers the inner dialog launches; other request codes are
        // ignored.
        if (requestCode == ApplicationSelectDialog.REQUEST_SELECT_APPLICATION) {
            if (resultCode == RESULT_OK && intent != null) {
                // Sets the class loader so the IntentInfo parcelable in the result can be
                // restored.
                intent.setExtrasClassLoader(IntentInfo.class.getClassLoader());
                IntentInfo intentInfo = intent.getParcelableExtra("intentinfo");
                if (intentInfo != null) {
                    // Only fills the title and URL fields; nothing is stored until the user
                    // confirms.
                    innerBookmarkEditDialog.setIntentInfo(intentInfo);
                }
            }
        } else if (requestCode == BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE) {
            if (resultCode == RESULT_OK && intent != null) {
                // The folder chooser returns its ids under "idlist" and only the first one becomes
                // the new parent. A missing or empty array leaves the current selection as it was.
                long[] ids = intent.getLongArrayExtra("idlist");
                if (ids != null && ids.length > 0) {
                    innerBookmarkEditDialog.setParentId(ids[0]);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // テーマ設定
        ThemeManager.applyDialogTheme(this);

        // The dialog theme is applied just above, before this call, so it is in place before any
        // content is created.
        super.onCreate(savedInstanceState);

        // レイアウト更新
        setContentView(R.layout.dialog_common_layout);

        // ブックマーク情報の取得
        Intent intent = getIntent();

        if (intent != null) {
            try {
                // ブックマーク情報を取得する
                intent.setExtrasClassLoader(BookmarkInfo.class.getClassLoader());
                // If this returns null, the getParentId call below throws. The catch logs it,
                // bookmarkInfo stays null, and the fallback lookup runs.
                bookmarkInfo = intent.getParcelableExtra("bookmarkinfo");

                beforeParentId = bookmarkInfo.getParentId();
                selectParentId = bookmarkInfo.getParentId();
            } catch (Exception e) {
                Util.LogError(e);
            }

            if (bookmarkInfo == null) {
                try {
                    // Defaults to 0 when no id extra was sent, as with the fragment overload.
                    long id = intent.getLongExtra("bookmarkinfo_id", 0);
                    bookmarkInfo = TableBookmark.select(id);
                    if (bookmarkInfo == null) {
                        bookmarkInfo = newBookmarkInfo;
                    }
                    if (bookmarkInfo != null) {
                        beforeParentId = bookmarkInfo.getParentId();
                        selectParentId = bookmarkInfo.getParentId();
                    }
                } catch (Exception e) {
                    Util.LogError(e);
                }
            }
        }

        // Finishes without ever showing a dialog when no entry could be resolved from any source.
        if (bookmarkInfo == null) {
            finish();
            return;
        }

        // Copies the selected ids into the set; a missing or null array leaves it empty.
        if (intent != null && intent.hasExtra("SELECT_IDS")) {
            long[] ids = intent.getLongArrayExtra("SELECT_IDS");
            if (ids != null) {
                for (long id : ids) {
                    selectIds.add(id);
                }
            }
        }

        // ダイアログ表示
        showDialog(0);
    }

    /**
     * Builds the inner dialog together with the callbacks that do the database work. Every
     * callback ends by finishing the activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // ブックマーク編集ダイアログを作成する
        innerBookmarkEditDialog = new InnerBookmarkEditDialog(this, new OnInnerBookmarkEditDialog() {

            @Override
            public void onCancel() {
                // キャンセル操作
                doFinish();
            }

            // An id of 0 or below means a new entry: it gets a fresh id from IDManager and is
            // inserted. Any other id updates the existing row.
            @Override
            public void onCompleteBookmark(BookmarkInfo bookmarkInfo) {
                // 実行操作
                if (bookmarkInfo.getId() <= 0) {
                    // 新規
                    bookmarkInfo.setId(IDManager.newId());
                    // データベースに登録する
                    TableBookmark.insert(bookmarkInfo);
                } else {
                    // データベースに更新する
                    TableBookmark.update(bookmarkInfo);
                }

                // The result is set before finishing so the caller receives RESULT_OK.
                setResult(RESULT_OK);

                doFinish();
            }

            // Same insert-or-update rule as for entries, applied to a folder.
            @Override
            public void onCompleteDirectory(BookmarkInfo bookmarkInfo) {
                // 実行操作
                if (bookmarkInfo.getId() <= 0) {
                    // 新規
                    bookmarkInfo.setId(IDManager.newId());
                    // データベースに登録する
                    TableBookmark.insert(bookmarkInfo);
                } else {
                    // データベースに更新する
                    TableBookmark.update(bookmarkInfo);
                }

                setResult(RESULT_OK);

                doFinish();
            }

            @Override
            public void onCompleteSelectFolder(final BookmarkInfo bookmarkInfo) {

                // The move only runs when the chosen parent differs from the starting one. Each
                // selected id gets the new parent and a consecutive sort value in set order; for
                // example, if getNewOrder returns 10 for three ids, they get 10, 11 and 12.
                if (bookmarkInfo.getParentId() != beforeParentId) {
                    SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(),
                            TableBookmark.getUri(), new SQLiteProvider.OnTransactionListener() {

                                @Override
                                public void onError(Exception e) {
                                }

                                @Override
                                public void onExecuteDatabase(SQLiteProvider.TransactionDatabase sqliteProvider) {

                                    // Read once before the loop so the moved rows get consecutive
                                    // values.
                                    int sort = TableBookmark.getNewOrder();

                                    for (long id : selectIds) {
                                        ContentValues values = new ContentValues();
                                        values.put(TableBookmark.Column.PARENT_ID.column, bookmarkInfo.getParentId());
                                        values.put(TableBookmark.Column.SORT.column, sort++);
                                        // Matches each row on the ID column, with the id passed as
                                        // a string argument.
                                        sqliteProvider.update(values,
                                                TableBookmark.Column.ID.column + " = ?",
                                                new String[]{ String.valueOf(id) });
                                    }
                                }
                            });
                }

                // RESULT_OK is set even when the parent did not change and nothing was written.
                setResult(RESULT_OK);

                doFinish();
            }
        });

        return innerBookmarkEditDialog;
    }

    /**
     * AlertDialog whose layout is inflated in the constructor and filled in later by setUI from
     * onCreate. It reads and writes the outer activity's bookmarkInfo and parent ids directly.
     */
    class InnerBookmarkEditDialog extends AlertDialog {

        /** ルートビュー */
        private ViewGroup rootView = null;

        protected InnerBookmarkEditDialog(Context context, OnInnerBookmarkEditDialog listener) {
            super(context);

            // タイトル
            setTitle(R.string.dialog_bookmarkedit_title);

            // Inflated with the activity and no parent, then set as the dialog's view before it is
            // shown.
            rootView = (ViewGroup)App.inflate(BookmarkEditDialog.this, R.layout.dialog_bookmarkedit_layout, null, false);
            setView(rootView);

            this.listener = listener;

            // 全般設定
            init();
        }

        /** 操作リスナー */
        private OnInnerBookmarkEditDialog listener = null;

        /** 種類 */
        private int kind = 0;
        // 0:ブックマークor履歴
        // 1:ブックマークフォルダ
        // 2:フォルダ選択

        /**
         * 全般設定
         */
        private void init() {

            // Confirm handler. The value of kind, set in setUI, decides which fields are checked
            // and which callback receives the entry.
            UIUtil.setValidatingPositiveButton(this, App.getStrings(R.string.dialog_bookmarkedit_complete),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // タイトル
                    EditText titleEditText = (EditText)rootView.findViewById(
                            R.id.DialogBookmarkEditLayoutTitleEditText);

                    // URL
                    EditText urlEditText = (EditText)rootView.findViewById(
                            R.id.DialogBookmarkEditLayoutUrlEditText);

                    // The add-top box is read only for new entries of kind 0 and 1.
                    CheckBox addTopCheckBox = (CheckBox)rootView.findViewById(R.id.DialogBookmarkEditLayoutAddTopCheckBox);

                    // Both title and URL must be non-empty. An early return leaves bookmarkInfo
                    // untouched and does not call the listener.
                    if (kind == 0) {
                        // ブックマークor履歴
                        if (titleEditText.getText().length() == 0) {
                            // タイトルなし
                            return;
                        }
                        if (urlEditText.getText().length() == 0) {
                            // URLなし
                            return;
                        }

                        // タイトル
                        bookmarkInfo.setTitle(titleEditText.getText().toString());
                        // URL
                        bookmarkInfo.setUrl(urlEditText.getText().toString());
                        // お気に入りフォルダ
                        bookmarkInfo.setParentId(selectParentId);

                        // Stamps the edit time in milliseconds.
                        bookmarkInfo.setLastDate(System.currentTimeMillis());

                        // For a new entry with add-top checked, it takes sort 1 and
                        // updateAllSortIncrement runs on the stored rows. The insert happens later
                        // in onCompleteBookmark, so the new row is not touched by that increment.
                        // Unchecked, it takes getNewOrder().
                        if (bookmarkInfo.getId() == 0) {
                            if (addTopCheckBox.isChecked()) {
                                bookmarkInfo.setSort(1);
                                TableBookmark.updateAllSortIncrement();
                            } else {
                                bookmarkInfo.setSort(TableBookmark.getNewOrder());
                            }
                        } else {
                            // An existing entry keeps its sort value unless it changed folder, in
                            // which case it takes getNewOrder().
                            if (beforeParentId != bookmarkInfo.getParentId()) {
                                bookmarkInfo.setSort(TableBookmark.getNewOrder());
                            }
                        }


                        // Dismissed before the listener runs, since the listener finishes the
                        // activity.
                        dismiss();
                        listener.onCompleteBookmark(bookmarkInfo);
                    } else if (1 == kind) {
                        // タイトル
                        if (titleEditText.getText().length() == 0) {
                            // タイトルなし
                            return;
                        }
                        // Folders only need a non-empty title; no URL is read.
                        bookmarkInfo.setTitle(titleEditText.getText().toString());
                        // お気に入りフォルダ
                        bookmarkInfo.setParentId(selectParentId);

                        bookmarkInfo.setLastDate(System.currentTimeMillis());

                        // Same sort rules as entries: new folders honour add-top, and existing
                        // ones get a new order only when their parent changed.
                        if (bookmarkInfo.getId() == 0) {
                            if (addTopCheckBox.isChecked()) {
                                bookmarkInfo.setSort(1);
                                TableBookmark.updateAllSortIncrement();
                            } else {
                                bookmarkInfo.setSort(TableBookmark.getNewOrder());
                            }
                        } else {
                            if (beforeParentId != bookmarkInfo.getParentId()) {
                                bookmarkInfo.setSort(TableBookmark.getNewOrder());
                            }
                        }

                        // Dismissed before the listener runs, since the listener finishes the
                        // activity.
                        dismiss();
                        listener.onCompleteDirectory(bookmarkInfo);
                    } else if (2 == kind) {
                        // Only copies the chosen parent here; the rows themselves are moved in
                        // onCompleteSelectFolder.
                        bookmarkInfo.setParentId(selectParentId);

                        dismiss();
                        listener.onCompleteSelectFolder(bookmarkInfo);
                    }
                }
            });

            // The cancel button, like the back or cancel gesture below, dismisses the dialog and
            // calls listener.onCancel, which finishes the activity without setting a result.
            setButton(AlertDialog.BUTTON_NEGATIVE, App.getStrings(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    listener.onCancel();
                }
            });
            setCancelable(true);
            setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                    listener.onCancel();
                }
            });
        }

        /**
         * UIを設定する
         */
        private void setUI() {

            // ブックマークタイトル
            TextView titleLabelTextView = (TextView)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutTitleLabelTextView);
            // Finds the views that are hidden or filled depending on the kind chosen below.
            EditText titleEditText = (EditText)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutTitleEditText);
            // アプリケーション選択ボタン
            ImageView appImageView = (ImageView)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutPanelAppImageView);
            // アプリケーションイメージ
            appImageView.setImageBitmap(ImageUtil.readBitmapResourceFillColor(R.drawable.ic_quickmenu_54,
                    theme.getThemeForeground()));
            // ブックマークURL
            TextView urlLabelTextView = (TextView)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutUrlLabelTextView);
            EditText urlEditText = (EditText)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutUrlEditText);

            // フォルダ
            TextView folderTextView = (TextView)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutFolderTextView);

            // When no row matches selectParentId, the folder label shows the other_bookmark string
            // instead of a folder title.
            BookmarkInfo parentBookmarkInfo = TableBookmark.select(selectParentId);
            if (parentBookmarkInfo == null) {
                folderTextView.setText(App.getStrings(R.string.other_bookmark));
            } else {
                folderTextView.setText(parentBookmarkInfo.getTitle());
            }
            // Opens the folder chooser. It is passed the current selection and either the whole
            // selected group or this entry's own id.
            folderTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // ID -1 は複数選択されたブックマークの移動
                    if (bookmarkInfo.getId() == -1
                            && selectIds != null && selectIds.size() > 0) {

                        long[] ids = new long[selectIds.size()];

                        int i = 0;
                        for (long id : selectIds) {
                            ids[i++] = id;
                        }

                        BookmarkActivity.showChoiceFolderOnlyMode(getActivity(), selectParentId, ids);
                    } else {
                        BookmarkActivity.showChoiceFolderOnlyMode(getActivity(), selectParentId, bookmarkInfo.getId());
                    }
                }
            });

            // ブックマーク先頭追加チェック
            CheckBox addTopCheckBox = (CheckBox)rootView.findViewById(R.id.DialogBookmarkEditLayoutAddTopCheckBox);
            // Restores the add-top choice from preferences, and every toggle writes it back, so
            // the choice carries over to the next dialog.
            addTopCheckBox.setChecked(
                    App.getPreferenceBoolean("conf_bookmark_edit_dialog_check", false));
            addTopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    App.setPreferenceBoolean("conf_bookmark_edit_dialog_check", isChecked);
                }
            });

            // 種類を判定する
            if (bookmarkInfo.getId() == -1) {

                // Id -1 marks the group move: every field except the folder selector is hidden.
                kind = 2;

                // フォルダ選択のみ
                titleLabelTextView.setVisibility(View.GONE);
                titleEditText.setVisibility(View.GONE);
                appImageView.setVisibility(View.GONE);
                urlLabelTextView.setVisibility(View.GONE);
                urlEditText.setVisibility(View.GONE);
                addTopCheckBox.setVisibility(View.GONE);
            } else if (bookmarkInfo.isDirectory()) {

                // A folder hides the URL and app picker. The add-top box stays visible only while
                // the folder has not been stored, that is, while its id is 0 or below.
                kind = 1;

                // ディレクトリのみ
                appImageView.setVisibility(View.GONE);
                urlLabelTextView.setVisibility(View.GONE);
                urlEditText.setVisibility(View.GONE);

                if (bookmarkInfo.getId() > 0) {
                    addTopCheckBox.setVisibility(View.GONE);
                }

                // ディレクトリ名を設定する
                titleEditText.setText(bookmarkInfo.getTitle());
            } else {

                // A plain entry shows title and URL. As with folders, the add-top box is hidden
                // once the entry has a stored id.
                kind = 0;

                // ディレクトリではない
                titleEditText.setText(bookmarkInfo.getTitle());
                urlEditText.setText(bookmarkInfo.getUrl());

                if (bookmarkInfo.getId() > 0) {
                    addTopCheckBox.setVisibility(View.GONE);
                }

                // アプリケーションイメージ
                appImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The picker's result returns through onActivityResult with
                        // REQUEST_SELECT_APPLICATION and ends up in setIntentInfo.
                        ApplicationSelectDialog.showAppShortcut(getActivity());
                    }
                });
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setUI runs here, when the dialog is first created, so it sees the bookmarkInfo
            // already resolved in the activity's onCreate.
            super.onCreate(savedInstanceState);

            // UI設定
            setUI();
        }

        /**
         * Replaces the title with the app's name and the URL with "intent:" followed by its intent
         * string. Both are only stored if the user confirms.
         */
        public void setIntentInfo(IntentInfo intentInfo) {

            // タイトル
            EditText titleEditText = (EditText)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutTitleEditText);
            titleEditText.setText(intentInfo.getName());

            // URL
            EditText urlEditText = (EditText)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutUrlEditText);
            urlEditText.setText("intent:" + intentInfo.getIntent());
        }

        /**
         * Updates the chosen parent and refreshes the folder label, using the same lookup and
         * fallback text as setUI.
         */
        public void setParentId(long parentId) {

            selectParentId = parentId;

            // フォルダ
            TextView folderTextView = (TextView)rootView.findViewById(
                    R.id.DialogBookmarkEditLayoutFolderTextView);
            BookmarkInfo parentBookmarkInfo = TableBookmark.select(selectParentId);
            if (parentBookmarkInfo == null) {
                folderTextView.setText(App.getStrings(R.string.other_bookmark));
            } else {
                folderTextView.setText(parentBookmarkInfo.getTitle());
            }
        }
    }

    /**
     * Contract between the inner dialog and the activity: one callback per kind plus cancel. Each
     * completion callback receives the same bookmarkInfo instance the dialog edited.
     */
    private interface OnInnerBookmarkEditDialog {

        /**
         * キャンセル
         */
        public void onCancel();

        public void onCompleteSelectFolder(BookmarkInfo bookmarkInfo);

        public void onCompleteDirectory(BookmarkInfo bookmarkInfo);

        public void onCompleteBookmark(BookmarkInfo bookmarkInfo);
    }
}
