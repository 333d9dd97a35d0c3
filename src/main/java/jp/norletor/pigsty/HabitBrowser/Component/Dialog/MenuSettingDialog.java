/*
 * Hosts an AlertDialog for choosing and ordering menu actions, stored as a comma-separated id
 * string under "conf_menulist_checks". On creation, InnerMenuSettingDialog builds actionInfoList
 * from that string plus every remaining action, sorts it with MenuListComparator, and binds it to
 * MenuListAdapter. Checkbox changes update selectActionIdList, and drag-and-drop reorders
 * actionInfoList. The rows with ids 54 and 98 launch selection dialogs, and their results are
 * inserted into TableIntent and recorded in addIntentId. OK saves the checked ids in list order,
 * cancel deletes the rows inserted in this session, and both then finish the activity.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Model.IntentInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Table.TableIntent;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * Dialog/メニュー設定ダイアログ
 *
 *
 */
public class MenuSettingDialog extends AbstractDialogActivity {

    /**
     * Default comma-separated action ids. It is used when the preference is unset, and as the
     * whole list on reset.
     */
    public static final String DEFAULT_LIST                 = "21,12,15,40,75,76,41,19,18,17";


    /* 現在のテーマ */
    private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

    /* ダイアログ */
    private InnerMenuSettingDialog dialog = null;

    /* アイテムリスト */
    private List<ActionInfo> actionInfoList = null;

    /* アダプタ */
    private MenuListAdapter adapter = null;

    /* 選択されたメニュー */
    private HashSet<Integer> selectActionIdList = new HashSet<>();

    /* カスタムメニューで追加した項目 */
    private List<Integer> addIntentId = new ArrayList<>();


    /**
     * ダイアログを表示する
     *
     * @param activity Activity
     */
    public static void show(Activity activity) {
        // Only starts the activity; the dialog itself is built in onCreate.
        Intent intent = new Intent(activity, MenuSettingDialog.class);
        activity.startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The stored intent action depends on which dialog answered: application selection gives
        // TableIntent.ID_START and URL selection gives ID_START_URL. Other request codes leave 0,
        // but the second switch ignores them.
        int intentAction = 0;
        switch (requestCode) {
        case ApplicationSelectDialog.REQUEST_SELECT_APPLICATION:
            intentAction = TableIntent.ID_START;
            break;

        case UrlSelectDialog.REQUEST_SELECT_URL:
            intentAction = TableIntent.ID_START_URL;
            break;
        }

        switch (requestCode) {
        case ApplicationSelectDialog.REQUEST_SELECT_APPLICATION:
        case UrlSelectDialog.REQUEST_SELECT_URL:
            // A cancelled selection or missing data adds nothing.
            if (resultCode == RESULT_OK && data != null) {
                // Sets the extras class loader so the IntentInfo Parcelable can be unmarshalled
                // from this activity's bundle.
                data.setExtrasClassLoader(IntentInfo.class.getClassLoader());
                IntentInfo info = (IntentInfo)data.getParcelableExtra("intentinfo");
                if (info != null) {
                    /* Intent情報を保存 */
                    long rowId = TableIntent.insert(info, intentAction);

                    /* 追加 */
                    addIntentId.add((int)rowId);
                    // The new row id serves as the action id, and addIntentId lets cancel() delete
                    // the row again.
                    ActionInfo actionInfo = new ActionInfo();
                    actionInfo.actionId = (int)rowId;
                    actionInfo.actionName = info.getName();
                    // Inserts before the current last item. For example, with 30 items the new
                    // entry takes index 29 and the former last item moves to index 30.
                    actionInfoList.add(actionInfoList.size() - 1, actionInfo);
                    // A newly added entry starts out checked, so it is kept on save unless the
                    // user unchecks it.
                    selectActionIdList.add((int)rowId);
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }

    }

    /**
     * キャンセル処理
     */
    private void cancel() {
        // Rolls back every TableIntent row inserted during this session, so nothing unsaved
        // remains after back or an outside touch.
        for (int rowId : addIntentId) {
            TableIntent.delete(rowId);
        }
        finish();
    }

    /**
     * 保存処理
     */
    private void save() {
        // Walks actionInfoList in display order, so the dragged order becomes the stored order.
        // For example, list [21,12,15] with {21,15} checked gives "21,15".
        StringBuilder checkList = new StringBuilder();
        for (ActionInfo info : actionInfoList) {
            if (selectActionIdList.contains(info.actionId)) {
                if (checkList.length() > 0) {
                    checkList.append(",");
                }
                checkList.append(info.actionId);
            } else {
                // An unchecked entry whose id is above TableIntent.ID_START is deleted from
                // TableIntent. Ids at or below it are left alone.
                if (info.actionId > TableIntent.ID_START) {
                    TableIntent.delete(info.actionId);
                }
            }
        }
        // If nothing is checked this stores "", which setList later reads as an empty selection
        // because blank tokens are skipped.
        App.setPreferenceString("conf_menulist_checks", checkList.toString());
        finish();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog theme is applied before super.onCreate so it takes effect for this activity.
        ThemeManager.applyDialogTheme(this);
        super.onCreate(savedInstanceState);

        dialog = new InnerMenuSettingDialog(this);
        dialog.setCancelable(true);
        // OK saves and finishes. The standard AlertDialog button behavior also dismisses the
        // dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
        // Back or an outside touch cancels the dialog, which discards the rows added in this
        // session and finishes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });

        // Registered with an empty listener only so that the button exists; its real handler is
        // attached after show().
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, App.getStrings(R.string.dialog_reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // getButton returns the button views only after show() has created them, so the swap below
        // must come afterwards.
        dialog.show();

        /* ダイアログを閉じずにリセットするため、表示後にリスナーを差し替える */
        Button resetButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A View.OnClickListener set directly on the button bypasses AlertDialog's
        // dismiss-on-click, so reset keeps the dialog open.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* リセット */
                MenuSettingDialog.this.dialog.reset();
            }
        });
    }

    /**
     * The adapter is built on actionInfoList itself, so drop() and onActivityResult mutate the
     * adapter's data and then only need notifyDataSetChanged.
     */
    class MenuListAdapter extends ArrayAdapter<ActionInfo> implements DragSortListView.DropListener {

        /* テーマ */
        private ThemeInfo theme = ThemeManager.getSelectThemeInfo();


        /**
         * コンストラクタ
         *
         * @param context Context
         * @param infos List<ActionInfo>
         */
        public MenuListAdapter(Context context, List<ActionInfo> infos) {
            super(context, R.layout.dialog_menusetting_layout_item, infos);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void drop(int from, int to) {
            // Removes the item and re-inserts it at the target. For example, moving from 2 to 5
            // removes index 2 and inserts at 5 of the shortened list, so the item ends at position
            // 5.
            if (from != to) {
                ActionInfo item = actionInfoList.remove(from);
                actionInfoList.add(to, item);
                notifyDataSetChanged();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every per-item setting below must be reassigned each time.
            View view = convertView;
            if (view == null) {
                view = App.inflate(MenuSettingDialog.this, R.layout.dialog_menusetting_layout_item, parent, false);
            }

            final ActionInfo item = getItem(position);

            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.DialogMenuSettingLayoutItemEnableCheckBox);
            // The new listener must be installed before setChecked. Otherwise, on a recycled view,
            // setChecked would fire the previous item's listener and change that item's selection.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (selectActionIdList.contains(item.actionId) == false) {
                            selectActionIdList.add(item.actionId);
                        }
                    } else {
                        selectActionIdList.remove(item.actionId);
                    }
                }
            });
            checkBox.setChecked(selectActionIdList.contains(item.actionId));

            final ImageView iconImageView = (ImageView)view.findViewById(R.id.DialogMenuSettingLayoutIconImageView);
            // Cancels any pending icon load still targeting this recycled view, so an earlier
            // item's icon cannot appear on this row.
            AsyncImageViewLoader.cancelTask(iconImageView);
            // The same status value is used for both the cache lookup and the background load, so
            // both resolve the same icon.
            final int status = MainController.getInstance().getActionToolbarManager().getStatus(3, item.actionId);
            // A cache hit is shown immediately; a miss falls through to an asynchronous load.
            Bitmap icon = MainController.getInstance().getActionToolbarManager().getIconCache(item.actionId, status, ActionToolbarManager.IconColor.Theme, theme);
            if (icon == null) {
                //アイコンの読込
                AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {
                    // Set by cancel() and exposed through isCancel() so the loader can abandon the
                    // task.
                    private boolean cancel = false;

                    @Override
                    public void cancel() {
                        cancel = true;
                    }

                    @Override
                    public boolean isCancel() {
                        return cancel;
                    }

                    @Override
                    public Bitmap loadImage() {
                        // Runs through AsyncImageViewLoader, not inline, and uses the same id,
                        // status, color mode and theme as the cache lookup.
                        return MainController.getInstance().getActionToolbarManager().getIcon(item.actionId, status, ActionToolbarManager.IconColor.Theme, theme);
                    }
                });
            } else {
                iconImageView.setImageBitmap(icon);
            }


            TextView name = (TextView)view.findViewById(R.id.DialogMenuSettingLayoutItemNameTextView);
            name.setText(item.actionName);

            ImageView sortImageView = (ImageView)view.findViewById(R.id.SortImageView);
            // The sort handle image is assigned only once per view, because a recycled view
            // already holds it.
            if (sortImageView.getDrawable() == null) {
                sortImageView.setImageBitmap(ActionToolbarManager.sortImage);
            }

            View mainPanel = view.findViewById(R.id.DialogMenuSettingLayoutItemPanel);
            mainPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows 54 and 98 open a selection dialog instead of toggling. Their result
                    // returns through onActivityResult with the matching request code.
                    if (item.actionId == 54) {
                        /* アプリケーション選択ダイアログ */
                        ApplicationSelectDialog.showAll(MenuSettingDialog.this);
                    } else if (item.actionId == 98) {
                        /* URL選択ダイアログ */
                        UrlSelectDialog.showAll(MenuSettingDialog.this);
                    } else {
                        // Toggling the checkbox fires its listener, which updates
                        // selectActionIdList.
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                }
            });

            return view;
        }

    }

    /**
     * Holds one list row. actionId is either a built-in action id or a TableIntent row id added in
     * this dialog.
     */
    class ActionInfo {
        public String actionName = null;
        public int actionId = 0;
    }

    /**
     * Orders items by their position in the given checks string. When neither id appears there, it
     * compares their positions in the quickmenu_item_values resource array instead.
     */
    class MenuListComparator implements Comparator {

        private List<String> sortSetting = new ArrayList<>();
        private List<String> defaultSetting = new ArrayList<>();

        /**
         * コンストラクタ
         * @param checks String
         */
        public MenuListComparator(String checks) {
            // The checks string is split on a literal comma; tokens are kept as strings and
            // matched against String.valueOf(actionId).
            String[] arr = checks.split(Pattern.quote(","));
            for (int i = 0; i < arr.length; i++) {
                sortSetting.add(arr[i]);
            }
            arr = App.getResourceArrayStringsValue(R.array.quickmenu_item_values);
            for (int i = 0; i < arr.length; i++) {
                defaultSetting.add(arr[i]);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            int result = 1;

            ActionInfo info1 = (ActionInfo)obj1;
            ActionInfo info2 = (ActionInfo)obj2;

            String actionId1 = String.valueOf(info1.actionId);
            String actionId2 = String.valueOf(info2.actionId);

            int index1 = sortSetting.indexOf(actionId1);
            int index2 = sortSetting.indexOf(actionId2);

            // The default resource order is consulted only when both ids are missing from the
            // checks list. If just one is listed, the listed one wins.
            if (index1 == -1 && index2 == -1) {
                index1 = defaultSetting.indexOf(actionId1);
                index2 = defaultSetting.indexOf(actionId2);
            }

            // An id that is found sorts before one that is not. For example, with checks
            // "21,12,15", 12 vs 15 gives indexes 1 and 2 and returns -1, and 12 vs an unlisted id
            // returns -1.
            if (index1 == -1) {
                result = 1;
            } else if (index2 == -1) {
                result = -1;
            } else if (index1 < index2) {
                result = -1;
            } else if (index1 > index2) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }
    }

    /**
     * 設定ダイアログ
     *
     *
     */
    class InnerMenuSettingDialog extends AlertDialog {

        /* コンテンツビュー */
        private ViewGroup rootView = null;


        /**
         * コンストラクタ
         *
         * @param context コンテキスト
         */
        protected InnerMenuSettingDialog(Context context) {
            // setList runs in the constructor, so the list and adapter exist before show() and
            // before reset() can be called.
            super(context);

            setTitle(R.string.dialog_menulist_title);

            /* コンテンツの設定 */
            rootView = (ViewGroup)App.inflate(MenuSettingDialog.this, R.layout.dialog_menusetting_layout, null, false);
            setView(rootView);

            setList();
        }

        /**
         * 設定ファイルに登録されているメニュー以外を追加しリストを初期化する
         */
        private void setList() {
            // Ids 0 and 20 are pre-marked as added, so the loop over all actions never appends
            // them.
            HashSet<Integer> alreadyAdd = new HashSet<>();
            alreadyAdd.add(0);
            alreadyAdd.add(20);
            String checks = App.getPreferenceString("conf_menulist_checks", DEFAULT_LIST);
            String[] strings = checks.split(Pattern.quote(","));
            actionInfoList = new ArrayList<>();
            // Stored ids come first, and each is marked selected. Blank tokens, such as those from
            // an empty stored string, are skipped.
            for (String str : strings) {
                if (Is.isBlank(str)) {
                    continue;
                }

                ActionInfo item = new ActionInfo();
                item.actionId = Util.parseInt(str);
                item.actionName = ActionToolbarManager.getActionName(item.actionId);
                actionInfoList.add(item);
                alreadyAdd.add(item.actionId);
                selectActionIdList.add(item.actionId);
            }

            // Every remaining action is appended unchecked. alreadyAdd keeps each id from
            // appearing twice through this loop.
            int[] allActions = ActionToolbarManager.getActionIdList();
            for (int id : allActions) {
                if (alreadyAdd.contains(id) == false) {
                    ActionInfo item = new ActionInfo();
                    item.actionId = id;
                    item.actionName = ActionToolbarManager.getActionName(item.actionId);
                    actionInfoList.add(item);
                    alreadyAdd.add(id);
                }
            }

            // Sorting puts the checked ids in their stored order first, followed by the rest in
            // resource-array order where both are listed.
            Collections.sort(actionInfoList, new MenuListComparator(App.getPreferenceString("conf_menulist_checks", DEFAULT_LIST)));

            // The adapter shares actionInfoList, which drop() and onActivityResult mutate
            // directly.
            adapter = new MenuListAdapter(MenuSettingDialog.this, actionInfoList);
            ListView listView = (ListView)rootView.findViewById(R.id.DialogMenuSettingLayoutListView);
            listView.setAdapter(adapter);

            // A 1dp divider drawn in the theme's sub foreground color.
            listView.setDivider(new ColorDrawable(ThemeManager.getSelectThemeInfo().getThemeForegroundSub()));
            listView.setDividerHeight(UIUtil.convertDpPx(1));
        }

        /**
         * Rebuilds the list as if DEFAULT_LIST were stored. Nothing is persisted until OK, so
         * cancelling still restores the saved setting.
         */
        public void reset() {

            // Cleared first so that only the default ids end up checked.
            selectActionIdList.clear();

            HashSet<Integer> alreadyAdd = new HashSet<>();
            alreadyAdd.add(0);
            alreadyAdd.add(20);
            String checks = DEFAULT_LIST;
            String[] strings = checks.split(Pattern.quote(","));
            List<ActionInfo> newActionInfoList = new ArrayList<>();
            for (String str : strings) {
                if (Is.isBlank(str)) {
                    continue;
                }

                ActionInfo item = new ActionInfo();
                item.actionId = Util.parseInt(str);
                item.actionName = ActionToolbarManager.getActionName(item.actionId);
                newActionInfoList.add(item);
                alreadyAdd.add(item.actionId);
                selectActionIdList.add(item.actionId);
            }

            int[] allActions = ActionToolbarManager.getActionIdList();
            for (int id : allActions) {
                if (alreadyAdd.contains(id) == false) {
                    ActionInfo item = new ActionInfo();
                    item.actionId = id;
                    item.actionName = ActionToolbarManager.getActionName(item.actionId);
                    newActionInfoList.add(item);
                    alreadyAdd.add(id);
                }
            }

            // Sorted with DEFAULT_LIST rather than the stored preference, so the checked defaults
            // lead in their default order.
            Collections.sort(newActionInfoList, new MenuListComparator(DEFAULT_LIST));

            // clear and addAll act on the list the adapter was built with, actionInfoList, so
            // save() sees the reset contents.
            adapter.clear();
            adapter.addAll(newActionInfoList);

            adapter.notifyDataSetChanged();
        }

    }
}
