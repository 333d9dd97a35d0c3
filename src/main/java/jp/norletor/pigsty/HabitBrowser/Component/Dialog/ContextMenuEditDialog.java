/*
 * Lets the user choose and reorder the entries of one long-press menu, picked by the "key" intent
 * extra, and saves the choice under that same preference key as a comma-separated list of item
 * numbers. onCreate builds the inner dialog, whose constructor loads the saved list or the
 * built-in default, appends default items missing from it, sorts them and binds them to the list
 * adapter. contextInfoList holds the display order and selectActionIdList holds the checked ids.
 * Both are changed by the adapter's drop and checkbox handlers and read by save(). Reset clears
 * the checks and reloads the defaults.
 */
package jp.norletor.pigsty.HabitBrowser.Component.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractDialogActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.SortListView.DragSortListView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * メニューのカスタマイズを設定するダイアログクラス
 */
public class ContextMenuEditDialog extends AbstractDialogActivity {
    /** デフォルド値保持 */
    private static final Map<String,String> defaultMap = new HashMap<>();

    /** 編集ターゲット キー */
    private String targetKey = null;
    /** 変更後のメニューアイテムID */
    private HashSet<Integer> selectActionIdList = new HashSet<>();
    /** メニュー一覧 */
    private List<ContextMenuInfo> contextInfoList = new ArrayList<>();
    /** リスト表示用アダプタ */
    private MenuListAdapter adapter = null;
    /** ダイアログ */
    private InnerContextMenuEditDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog theme is applied before super.onCreate so the activity is created with it.
        ThemeManager.applyDialogTheme(this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // The key is used as the preference key, the defaultMap key and the input to
            // getArrayId.
            targetKey = intent.getStringExtra("key");
        }

        // 引数が不正、なにもしない。
        if (Is.isBlank(targetKey)) {
            finish();
            return;
        }

        // Building the dialog already fills contextInfoList and selectActionIdList, because the
        // constructor calls setList.
        dialog = new InnerContextMenuEditDialog(this);
        dialog.setCancelable(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.getStrings(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
        // An empty listener is registered only so the neutral button exists. A listener set
        // through setButton would dismiss the dialog on click, so the real reset handler is
        // attached below, after show.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, App.getStrings(R.string.dialog_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ダミー参照コールバック
            }
        });
        // show must come before getButton, which has no button to return until the dialog is
        // shown.
        dialog.show();

        // リセットボタン
        Button reset = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.reset();
            }
        });
    }

    /**
     * キャンセルイベント
     */
    private void cancel() {
        finish();
    }

    /**
     * OKボタンの処理イベント
     */
    private void save() {

        // Walks contextInfoList in its on-screen order and keeps only checked ids, so the saved
        // string holds both selection and order. For example, order 3,0,5 with 0 and 3 checked
        // saves "3,0", and nothing checked saves an empty string.
        StringBuilder sb = new StringBuilder();
        for(ContextMenuInfo info : contextInfoList) {
            if (selectActionIdList.contains(info.value)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(String.valueOf(info.value));
            }
        }

        // 保存
        App.setPreferenceString(targetKey, sb.toString());

        finish();
    }

    /**
     * {@link ContextMenuInfo}用Comparator
     *
     */
    class MenuListComparator implements Comparator {
        /** 設定値を保持 */
        private List<String> sortSetting = new ArrayList<>();
        /** デフォルト設定値を保持 */
        private List<String> defaultSetting = new ArrayList<>();

        /**
         * checks may be the saved string or the default string; each entry is kept as a string and
         * compared against String.valueOf of an item value.
         */
        public MenuListComparator(String checks) {
            // 設定値の展開
            String[] list = checks.split(Pattern.quote(","));
            for(int j = 0; j < list.length; j++) {
                sortSetting.add(list[j]);
            }

            // デフォルトの設定値の展開
            list = defaultMap.get(targetKey).split(Pattern.quote(","));
            for(int j = 0; j < list.length; j++) {
                defaultSetting.add(list[j]);
            }
        }

        /**
         * 設定値とデフォルド設定値を比較し見つけた順に並び替え
         *
         * @param lhs - メニューアイテム
         * @param rhs - メニューアイテム
         * @return 並び順
         */
        public int compare(Object lhs, Object rhs) {
            // Items found in the saved list sort by their position in it and come before items
            // that are not in it. When neither item is in the saved list, both are ordered by
            // their default position. Example with saved "3,0" and default "0,1,2,3": 3 precedes 0
            // (indexes 0 and 1), 0 precedes 1 (1 is not saved), and 1 precedes 2 by default index,
            // giving 3,0,1,2.
            ContextMenuInfo ld = (ContextMenuInfo)lhs;
            ContextMenuInfo rd = (ContextMenuInfo)rhs;
            int ret = 1;
            String l = String.valueOf(ld.value);
            String r = String.valueOf(rd.value);

            int lidx = sortSetting.indexOf(l);
            int ridx = sortSetting.indexOf(r);

            if (lidx == -1 && ridx == -1) {
                lidx = defaultSetting.indexOf(l);
                ridx = defaultSetting.indexOf(r);
            }

            if (lidx == -1) {
                ret = 1;
            } else {
                if (ridx == -1) {
                    ret = -1;
                } else {
                    if (lidx < ridx) {
                        ret = -1;
                    } else if (lidx <= ridx) {
                        ret = 0;
                    } else if (lidx > ridx) {
                        ret = 1;
                    }
                }
            }

            return ret;
        }
    }

    /**
     * コンテキストメニュー表示プロパティ
     */
    private static class ContextMenuInfo {
        /** コンストラクタ */
        public ContextMenuInfo() {}
        /** 表示名 */
        public String name = null;
        /** 値 */
        public int value = 0;
    }

    /**
     * コンテキストメニュー設定用アダプタ
     */
    class MenuListAdapter extends ArrayAdapter<ContextMenuInfo> implements DragSortListView.DropListener {
        public MenuListAdapter(Context context, List<ContextMenuInfo> objects) {
            super(context, R.layout.dialog_contextmenusetting_layout_item, objects);
        }

        /**
         * The adapter was built over this same contextInfoList, so moving the item here changes
         * what is shown and what save writes. Example: A,B,C with drop(0,2) becomes B,C,A.
         */
        public void drop(int from, int to) {
            if (from != to) {
                ContextMenuInfo item = contextInfoList.remove(from);
                contextInfoList.add(to, item);
                notifyDataSetChanged();
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = App.inflate(ContextMenuEditDialog.this, R.layout.dialog_contextmenusetting_layout_item, parent, false);
            }

            final ContextMenuInfo item = getItem(position);

            // チェックボックス表示と、チェック変更時のリスナー登録
            final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.DialogContextMenuSettingLayoutItemEnableCheckBox);
            // The listener is replaced before setChecked, so on a recycled row the call reaches
            // the listener for this item. It then only adds an id that is already there or removes
            // one that is absent. Set in the other order, setChecked would fire the previous
            // item's listener and change that item's selection.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!selectActionIdList.contains(item.value)) {
                            selectActionIdList.add(item.value);
                        }
                    } else {
                        selectActionIdList.remove(item.value);
                    }
                }
            });
            checkBox.setChecked(selectActionIdList.contains(item.value));

            // メニュー名表示
            TextView textView = (TextView)convertView.findViewById(R.id.DialogContextMenuSettingLayoutItemNameTextView);
            textView.setText(item.name);

            // ソート表示
            final ImageView imageView = (ImageView)convertView.findViewById(R.id.SortImageView);
            // Only a freshly inflated row lacks the icon; recycled rows keep theirs.
            if (imageView.getDrawable() == null) {
                imageView.setImageBitmap(ActionToolbarManager.sortImage);
            }

            // 背景クリックで選択・選択解除を行う
            final View panelView = convertView.findViewById(R.id.DialogContextMenuSettingLayoutItemPanel);
            panelView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggling the checkbox fires its change listener, so the selection set is
                    // updated by the same path as a direct tap.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            return convertView;
        }
    }

    /**
     * 内部ダイアログクラス
     */
    class InnerContextMenuEditDialog extends AlertDialog {
        private ViewGroup rootView = null;
        protected InnerContextMenuEditDialog(Context context) {
            super(context);
            this.setTitle(R.string.dialog_menulist_title);

            // レイアウトを展開して設定する
            rootView = (ViewGroup)App.inflate(ContextMenuEditDialog.this, R.layout.dialog_contextmenusetting_layout, null, false);
            setView(rootView);

            // Loads the saved value for the key, falling back to the key's default string.
            setList(App.getPreferenceString(targetKey, defaultMap.get(targetKey)));
        }

        /**
         * リストを設定する
         *
         * @param values 保持されている設定値
         */
        private void setList(String values) {
            // selectActionIdList is not cleared here; saved items are only added to it, and reset
            // clears it before reloading.
            contextInfoList.clear();
            HashSet<Integer> already = new HashSet<>();

            // 表記名を保持しているので取得
            String[] nameArray = App.getResourceArrayStringsValue(getArrayId(targetKey));

            // 保持の設定値を展開する
            String[] arrays = null;
            if (Is.isBlank(values)) {
                arrays = new String[0];
            } else {
                arrays = values.split(Pattern.quote(","));
            }

            // Every saved entry becomes a checked row. The parsed value must be a valid index into
            // nameArray.
            for(String arr : arrays) {
                ContextMenuInfo info = new ContextMenuInfo();
                info.value = Util.parseInt(arr);
                info.name = nameArray[info.value];
                contextInfoList.add(info);
                already.add(info.value);
                selectActionIdList.add(info.value);
            }

            // 保持値でないメニューIDにもデフォルト値を追加
            String[] array = defaultMap.get(targetKey).split(Pattern.quote(","));
            for(String arr : array) {
                ContextMenuInfo info = new ContextMenuInfo();
                info.value = Util.parseInt(arr);
                if (!already.contains(info.value)) {
                    info.name = nameArray[info.value];
                    contextInfoList.add(info);
                    already.add(info.value);
                }
            }

            // 各メニューIDの順番をソートする
            Collections.sort(contextInfoList, new MenuListComparator(values));

            // The adapter and list setup are done once; later calls reuse the same list object and
            // only need the notify.
            if (adapter == null) {
                adapter = new MenuListAdapter(ContextMenuEditDialog.this, contextInfoList);
                ListView listView = (ListView)rootView.findViewById(R.id.DialogContextMenuSettingLayoutListView);
                listView.setAdapter(adapter);
                listView.setDivider(new ColorDrawable(ThemeManager.getSelectThemeInfo().getThemeForegroundSub()));
                listView.setDividerHeight(UIUtil.convertDpPx(1));
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * 選択状態をクリアし、デフォルト値でリストを再設定する
         */
        public void reset() {
            // setList then checks every id in the default string, so after a reset each default
            // item is checked and in default order.
            selectActionIdList.clear();
            setList(defaultMap.get(targetKey));
        }
    }

    static {
        // デフォルト値を初期化する
        defaultMap.put("conf_operation_linklongpress_menu", "0,1,2,3,4,12,5,6,7,8,15,9,13,14,10,11");
        // Each string lists indexes into the key's array resource. It sets the full set of offered
        // items, the default order and the default checked set.
        defaultMap.put("conf_operation_imagelongpress_menu", "0,1,2,3,4,5,6,7,8,12,9,10,11");
        defaultMap.put("conf_operation_imagelinklongpress_menu", "0,1,2,3,4,5,6,7,8,22,9,18,19,10,11,12,13,14,15,16,17,23,20,21");
        defaultMap.put("conf_operation_pagelongpress_menu", "0,1,2,3,4,5,6,7,9,8");
    }

    /**
     * 引数キーに対する配列リソースIDを取得する
     *
     * @param key
     * @return リソースID
     */
    public static int getArrayId(String key) {
        // Matching ignores case and returns 0 for an unknown key, while defaultMap lookups are
        // case-sensitive.
        if ("conf_operation_linklongpress_menu".equalsIgnoreCase(key)) {
            return R.array.contextmenu_array_link;
        } else if ("conf_operation_imagelongpress_menu".equalsIgnoreCase(key)) {
            return R.array.contextmenu_array_image;
        } else if ("conf_operation_imagelinklongpress_menu".equalsIgnoreCase(key)) {
            return R.array.contextmenu_array_image_link;
        } else if ("conf_operation_pagelongpress_menu".equalsIgnoreCase(key)) {
            return R.array.contextmenu_array_page;
        }

        return 0;
    }

    /**
     * 引数キーに対するデフォルト値を取得する
     *
     * @param key
     * @return 設定のデフォルト値
     */
    public static String getDefaultValues(String key) {
        // Returns null for a key with no default.
        return defaultMap.get(key);
    }

    /**
     * カスタムメニュー設定ダイアログを表示する
     *
     * @param activity アクティビティ
     * @param key メニューを編集したい設定のキー
     */
    public static void show(Activity activity, String key) {
        // The key should be one of the four defaultMap keys. A blank key makes onCreate finish at
        // once.
        Intent intent = new Intent(activity, ContextMenuEditDialog.class);
        intent.putExtra("key", key);
        activity.startActivity(intent);
    }
}
