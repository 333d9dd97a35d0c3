/*
 * Keeps the selected theme in static fields keyed by the id stored in the "conf_theme_select_id"
 * preference, and reloads it from TableTheme whenever that preference no longer matches the cached
 * id. init fills the theme table once with generated default themes and selects the first one
 * inserted. applyThemeType is captured once, when the class loads. applyActivityTheme and
 * applyDialogTheme choose styles from that captured type, and isChangeThemeType reports when the
 * current selection has a different type. getSelectThemeInfo never returns null, because it falls
 * back to an empty ThemeInfo.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Theme.Util;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Table.TableTheme;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;

public class ThemeManager {
    private static ThemeInfo selectThemeInfo = null;
    private static long selectThemeId = 0;
    private static int applyThemeType = 0;

    //デフォルトテーマデータ生成
    private static List<ThemeInfo> getInitThemeList(){
        List<ThemeInfo> list = new ArrayList<>();

        //背景色リスト
        int[] backgroundColorList = new int[]{
                0xFF002B3D,
                0xFF444444,
                0xFF4E6252,
                0xFFB26A25,
                0xFF613854,
                0xFF9C0000,
                0xFF634D40,
                0xFF222222,
                0xFFD9D9D9,
        };
        //ハイライト色リスト
        int[] textColorList = new int[]{
                0xFF305B6D,
                0xFF777777,
                0xFF7E9282,
                0xFFE29A55,
                0xFF915884,
                0xFFCC3030,
                0xFF937D70,
                0xFF555555,
                0xFFA9A9A9,
        };
        //テキスト
        int[] highlightList = new int[]{
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFFEEEEEE,
                0xFF464646,
        };

        for(int i = 0; i < backgroundColorList.length; i++){
            int backColor = backgroundColorList[i];
            // The value from textColorList is used as the highlight color and the one from
            // highlightList as the text color, matching the comments above each array rather than
            // the array names.
            int highlightColor = textColorList[i];
            int textColor = highlightList[i];

            //クイックメニュー用
            int rgb = backColor;
            // Keeps the RGB of the background and replaces its alpha with 0xCC. For example,
            // 0xFF444444 splits into r = g = b = 0x44 and becomes 0xCC444444.
            int r = ( rgb >> 16 ) & 0xFF;
            int g = ( rgb >> 8 ) & 0xFF;
            int b = ( rgb ) & 0xFF;
            int quickmenuBackground = (0xCC << 24) | (r << 16) | (g << 8) | (b);

            ThemeInfo themeInfo = new ThemeInfo();
            // The name is the localized theme label followed by 1 through 9.
            themeInfo.setName(App.getStrings(R.string.conf_other_theme) + (i + 1));
            themeInfo.setActionbarBackground(backColor);
            themeInfo.setActionbarHighlight(highlightColor);
            themeInfo.setActionbarText(backColor);
            themeInfo.setActionbarIcon(textColor);
            themeInfo.setQuickmenuBackground(quickmenuBackground);
            themeInfo.setQuickmenuIcon(textColor);
            themeInfo.setTabListunSelect(themeInfo.getActionbarHighlight());
            themeInfo.setTabListBackground(themeInfo.getActionbarBackground());
            themeInfo.setTabListForeground(themeInfo.getActionbarIcon());
            themeInfo.setTabListIcon(themeInfo.getActionbarIcon());
            themeInfo.setTabListHighlight(0xFF0099CC);
            themeInfo.setAllMenuiconPanelBackground(backColor);
            themeInfo.setAllMenuiconPanelForeground(textColor);
            themeInfo.setAllMenuiconPanelBorder(highlightColor);
            themeInfo.setAllMenuiconPanelIcon(themeInfo.getActionbarIcon());
            themeInfo.setAllMenuiconPanelHighlight(themeInfo.getActionbarHighlight());
            //タブツールバー用
            themeInfo.setTabtoolbarBackground(0xFF000000);
            themeInfo.setTabtoolbarSelectBackground(backColor);
            themeInfo.setTabtoolbarSelectText(textColor);
            themeInfo.setTabtoolbarText(0xFFEEEEEE);
            themeInfo.setTabtoolbarIcon(textColor);
            themeInfo.setTabtoolbarIcon(themeInfo.getActionbarIcon());
            //アドレスバー用
            themeInfo.setAddressbarBackground(themeInfo.getActionbarBackground());
            themeInfo.setAddressbarHighlight(themeInfo.getActionbarHighlight());
            themeInfo.setAddressbarIcon(themeInfo.getActionbarIcon());
            //メニュー用
            themeInfo.setMenuBackground(themeInfo.getActionbarBackground());
            themeInfo.setMenuForeground(themeInfo.getActionbarIcon());
            themeInfo.setMenuIcon(themeInfo.getActionbarIcon());
            themeInfo.setMenuHighlight(themeInfo.getActionbarHighlight());
            //スピードダイアル用
            themeInfo.setSpeeddialHeaderBackground(themeInfo.getActionbarBackground());
            themeInfo.setSpeeddialHeaderForeground(themeInfo.getActionbarIcon());
            themeInfo.setSpeeddialBackground(0xFFFFFFFF);
            themeInfo.setSpeeddialItemBackground(0x33999999);
            themeInfo.setSpeeddialItemHighlight(0x33999999);
            themeInfo.setSpeeddialItemBorder(0x33406B7D);
            themeInfo.setSpeeddialItemForeground(0xFF000000);
            themeInfo.setSpeeddialItemIcon(0xFF000000);
            //スクロールバー用
            themeInfo.setScrollbarBackground((themeInfo.isApplyScrollbar() ? themeInfo.getActionbarBackground() : Color.GRAY));
            //メニューアイコン用
            themeInfo.setMenuiconBackground((themeInfo.isApplyMenuIcon() ? themeInfo.getActionbarBackground() : 0xFF999999));
            //ソート順
            themeInfo.setSort(i + 1);

            list.add(themeInfo);
        }
        return list;
    }

    static {
        // Runs on first use of the class, with selectThemeId still 0. If the stored id differs
        // from 0, getSelectThemeInfo calls MainController.getInstance(), so that controller must
        // be reachable by then. The theme type is fixed here and is not refreshed by reload.
        selectThemeInfo = getSelectThemeInfo();
        applyThemeType = selectThemeInfo.getThemeType();
    }

    public static void reload(){
        // Setting -1 forces the mismatch branch in getSelectThemeInfo, unless the preference
        // itself holds -1. That reloads the theme and resets the toolbar status; the returned
        // value is not needed because the cache is updated.
        selectThemeId = -1;
        getSelectThemeInfo();
    }

    public static synchronized void init(){
        // The default of true means the first run seeds the table. The flag is written false
        // before the transaction starts, so every later call returns at once.
        boolean initData = App.getPreferenceBoolean("conf_theme_initdata", true);
        if(initData){
            //初回のみ実施
            App.setPreferenceBoolean("conf_theme_initdata", false);

            SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableTheme.getUri(), new SQLiteProvider.OnTransactionListener() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db) {
                    //全データ削除
                    db.delete(null, null);

                    boolean defaultThemeFlg = true;
                    for(ThemeInfo info : getInitThemeList()){
                        long id = db.insert(TableTheme.createContentValues(info));

                        if(defaultThemeFlg){
                            defaultThemeFlg = false;
                            App.setPreferenceLong("conf_theme_select_id", id);
                        }
                    }
                }
            });
        }
    }

    public static int getApplyThemeType(){
        return applyThemeType;
    }

    public static boolean isChangeThemeType(){
        // True when the theme selected now has a type other than the one captured when the class
        // loaded.
        return applyThemeType != getSelectThemeInfo().getThemeType();
    }

    public static synchronized ThemeInfo getSelectThemeInfo(){
        // If the ids match, the theme is loaded lazily only when the cache is empty, and the
        // cached id is then synced to the row's own id. If the ids differ, for example preference
        // 5 against cache 3, theme 5 is reloaded and the toolbar status is reset. When no row is
        // found, an empty ThemeInfo is cached, so later calls with the same id return it without
        // querying again.
        long selectId = App.getPreferenceLong("conf_theme_select_id", 0);
        if(selectThemeId == selectId){
            if(selectThemeInfo == null){
                selectThemeInfo = TableTheme.getThemeInfo(selectId);
            }
            if(selectThemeInfo != null){
                selectThemeId = selectThemeInfo.getId();
            }
        }else{
            selectThemeId = selectId;
            selectThemeInfo = TableTheme.getThemeInfo(selectId);

            MainController.getInstance().getActionToolbarManager().resetStatus();
        }
        if(selectThemeInfo == null){
            selectThemeInfo = new ThemeInfo();
        }
        return selectThemeInfo;
    }

    public static void applyActivityTheme(Context activity, boolean noTitleType){
        // Type 1 selects the White styles; any other value, including the default 0, selects the
        // Black ones. noTitleType picks the variant without a title.
        switch (applyThemeType){
            case 1:
                if(noTitleType) {
                    activity.setTheme(R.style.CustomThemeWhite_NoTitle);
                }else{
                    activity.setTheme(R.style.CustomThemeWhite_Title);
                }
                break;
            default:
                if(noTitleType) {
                    activity.setTheme(R.style.CustomThemeBlack_NoTitle);
                }else{
                    activity.setTheme(R.style.CustomThemeBlack);
                }
        }
    }

    public static void applyDialogTheme(Context activity){
        // Uses the same type rule as applyActivityTheme, but always picks the no-title dialog
        // variant.
        switch (applyThemeType){
            case 1:
                activity.setTheme(R.style.CustomThemeWhite_Dialog_NoTitle);
                break;
            default:
                activity.setTheme(R.style.CustomThemeBlack_Dialog_NoTitle);
        }
    }
}
