package jp.norletor.pigsty.HabitBrowser.Util.Model.OldSettings;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;

/**
 * テーマ情報.
 *
 */
public class OldThemeInfo {
    /** テーマID */
    private long themeId = System.currentTimeMillis();
    /** テーマ名 */
    private String themeName = "";
    /** アプリアイコンにテーマ適用 */
    private boolean applyAppIcon = false;
    /** Menuアイコンにテーマ適用 */
    private boolean applyMenuIcon = false;
    /** Scrollbarにテーマ適用 */
    private boolean applyScrollbar = false;
    /** テーマ選択中 */
    private boolean isSelectTheme = false;
    /** toolbar 背景 */
    private int toolbarBackground = 0xFF444444;
    /** toolbar Text */
    private int toolbarForeground = 0xFFDDDDDD;
    /** toolbar ハイライト */
    private int toolbarHightlight = 0xFF0099CC;
    /** toolbar アイコン */
    private int toolbarIcon = 0xFFEEEEEE;
    /** tabtoolbar 背景 */
    private int tabtoolbarBackground = 0xFF000000;
    /** tabtoolbar Text */
    private int tabtoolbarForeground = 0xFFDDDDDD;
    /** selectTabtoolbar 背景 */
    private int selectTabtoolbarBackground = 0xFF444444;
    /** selectTabtoolbar Text */
    private int selectTabtoolbarForeground = 0xFFDDDDDD;
    /** quickmenu 背景 */
    private int quickmenuBackground = 0xCC555555;
    /** quickmenu アイコン */
    private int quickmenuIcon = 0xFFEEEEEE;
    /** progressbar 背景 */
    private int progressbarBackground = 0xFF000000;
    /** progressbar 前景 */
    private int progressbarForeground = 0xFF33B5E5;
    /** 画面アクティビティのテーマ */
    private int activityTheme = 0;

    /**
     * プログレスバーのDrawableを生成する.
     * @return Drawable オブジェクト
     */
    public Drawable createProgressDrawable() {
        // Eight radii are four corners with an x and a y radius each, all 5 pixels.
        ShapeDrawable pgDrawable = new ShapeDrawable(
                new RoundRectShape(new float[] { 5.0F, 5.0F,
                                                 5.0F, 5.0F,
                                                 5.0F, 5.0F,
                                                 5.0F, 5.0F }, null, null));
        // The colour is read once here; later calls to setProgressbarForeground do not affect a
        // drawable already returned.
        pgDrawable.getPaint().setColor(getProgressbarForeground());
        // Clipped horizontally from the left by drawable level: level 0 shows nothing and 10000
        // shows the full bar, so the bar stays empty until a level is set.
        return new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    }
    /**
     * 文字色取得
     */
    public int getActivityForeground(){
        int foreGroundColor;

        // Only theme 1 selects black text; every other value, including the default 0, selects
        // near-white 0xFFF3F3F3.
        switch(getActivityTheme()){
            case 1:
                foreGroundColor = 0xFF000000;
                break;

            default:
                foreGroundColor = 0xFFF3F3F3;
                break;
        }

        return foreGroundColor;
    }
    /**
     * ハイライト色取得
     */
    public int getActivityHightlightTextColor() {
        int hightlightTextColor;

        // Only theme 1 selects 0xFF0099CC; all other values select 0xFF33B5E5, which is also the
        // progress bar default.
        switch(getActivityTheme()){
            case 1:
                hightlightTextColor = 0xFF0099CC;
                break;

            default:
                hightlightTextColor = 0xFF33B5E5;
                break;
        }

        return hightlightTextColor;
    }
    /**
     * テーマ取得
     */
    public int getActivityTheme() {
        return activityTheme;
    }
    /**
     * メニューアイコン色を取得する.
     * @return アイコンの色
     */
    public int getMenuIconColor() {
        // When applied, menu icons take the toolbar background colour, not toolbarIcon.
        return isApplyMenuIcon() ? getToolbarBackground() : 0xFFEEEEEE;
    }

    /**
     * プログレスバー背景を取得する.
     * @return プログレスバー背景色
     */
    public int getProgressbarBackground() {
        // 設定されていない場合、デフォルトの色を設定する
        if (progressbarBackground == 0) {
            // Zero counts as unset, so fully transparent black can never be kept; the default is
            // written back to the field during the read.
            progressbarBackground = 0xFF000000;
        }
        return progressbarBackground;
    }
    /**
     * プログレスバー前景を取得する.
     * @return プログレスバー前景色
     */
    public int getProgressbarForeground() {
        // 設定されていない場合、デフォルトの色を設定する
        if (progressbarForeground == 0) {
            // Zero counts as unset and is replaced in the field on read, so a getter call changes
            // the stored value.
            progressbarForeground = 0xFF33B5E5;
        }
        return progressbarForeground;
    }

    /**
     * クイックメニューの背景色を取得する.
     * @return クイックメニューの背景色
     */
    public int getQuickmenuBackground() {
        // No zero fallback here; 0 is returned as fully transparent.
        return quickmenuBackground;
    }

    /**
     * クイックメニューのアイコン色を取得する.
     * @return クイックメニューのアイコン色
     */
    public int getQuickmenuIcon() {
        return quickmenuIcon;
    }

    /**
     * スクロールバーの色を取得する.
     * @return スクロールバーの色
     */
    public int getScrollBarColor() {
        // Like getMenuIconColor, the theme colour used is the toolbar background; otherwise a
        // fixed grey.
        return isApplyScrollbar() ? getToolbarBackground() : 0xFF888888;
    }
    /**
     * 選択タブツールバーの背景色を取得する.
     * @return 選択タブツールバーのThemeCode (背景色)
     */
    public int getSelectTabtoolbarBackground() {
        return selectTabtoolbarBackground;
    }

    /**
     * 選択タブツールバーの前景色を取得する.
     * @return 選択タブツールバーのThemeCode (前景色)
     */
    public int getSelectTabtoolbarForeground() {
        return selectTabtoolbarForeground;
    }

    /**
     * 非選択タブツールバーの背景色を取得する.
     * @return 非選択タブツールバーのThemeCode (背景色)
     */
    public int getTabtoolbarBackground() {
        return tabtoolbarBackground;
    }

    /**
     * 非選択タブツールバーの前景色を取得する.
     * @return 非選択タブツールバーのThemeCode (前景色)
     */
    public int getTabtoolbarForeground() {
        return tabtoolbarForeground;
    }

    /**
     * テーマIDを取得する.
     * @return テーマID
     */
    public long getThemeId() {
        // Defaults to the creation time in milliseconds, so two instances created within the same
        // millisecond share an ID unless one is set.
        return themeId;
    }

    /**
     * テーマ名を取得する.
     * @return テーマ名
     */
    public String getThemeName() {
        return themeName;
    }

    /**
     * ツールバー背景色を取得する.
     * @return ツールバーのThemeCode (背景色)
     */
    public int getToolbarBackground() {
        return toolbarBackground;
    }

    /**
     * ツールバー前景色を取得する.
     * @return ツールバーのThemeCode (前景色)
     */
    public int getToolbarForeground() {
        return toolbarForeground;
    }

    /**
     * ツールバーのハイライト色を取得する.
     * @return ツールバーのThemeCode (ハイライト色)
     */
    public int getToolbarHightlight() {
        // 設定されていない場合、デフォルトの色を設定する
        if (toolbarHightlight == 0) {
            // Zero counts as unset and is replaced in the field on read.
            toolbarHightlight = 0xFF0099CC;
        }
        return toolbarHightlight;
    }

    /**
     * ツールバーのアイコン色を取得する.
     * @return ツールバーのThemeCode (アイコン色)
     */
    public int getToolbarIcon() {
        return toolbarIcon;
    }

    /**
     * アプリケーションアイコンにテーマを適用するか.
     * @return アプリケーションアイコンに適用するか
     */
    public boolean isApplyAppIcon() {
        return applyAppIcon;
    }

    /**
     * メニューアイコンにテーマを適用するか.
     * @return メニューアイコンに適用するか
     */
    public boolean isApplyMenuIcon() {
        return applyMenuIcon;
    }

    /**
     * スクロールバーにテーマを適用するか.
     * @return スクロールバーに適用するか
     */
    public boolean isApplyScrollbar() {
        return applyScrollbar;
    }

    /**
     * テーマが選択中か.
     * @return テーマが選択中か
     */
    public boolean isSelectTheme() {
        return isSelectTheme;
    }

    /**
     * activity 文字色のテーマのSetter
     * @param activityTheme 画面アクティビティのテーマ
     */
    public void setActivityTheme(int activityTheme) {
        this.activityTheme = activityTheme;
    }
    /**
     * アプリケーションアイコンにテーマを適用するかを設定する.
     * @param applyAppIcon アプリケーションアイコンにテーマを適用するか
     */
    public void setApplyAppIcon(boolean applyAppIcon) {
        this.applyAppIcon = applyAppIcon;
    }

    /**
     * メニューアイコンにテーマを適用するかを設定する.
     * @param applyMenuIcon メニューアイコンにテーマを適用するか
     */
    public void setApplyMenuIcon(boolean applyMenuIcon) {
        this.applyMenuIcon = applyMenuIcon;
    }

    /**
     * スクロールバーにテーマを適用するかを設定する.
     * @param applyScrollbar スクロールバーにテーマを適用するか
     */
    public void setApplyScrollbar(boolean applyScrollbar) {
        this.applyScrollbar = applyScrollbar;
    }

    /**
     * プログレスバー背景色のSetter
     * @param progressbarBackground プログレスバー背景色
     */
    public void setProgressbarBackground(int progressbarBackground) {
        this.progressbarBackground = progressbarBackground;
    }
    /**
     * プログレスバー前景色のSetter
     * @param progressbarForeground プログレスバー前景色
     */
    public void setProgressbarForeground(int progressbarForeground) {
        this.progressbarForeground = progressbarForeground;
    }

    /**
     * クイックメニューの背景色を設定する.
     * @param quickmenuBackground クイックメニューの背景色
     */
    public void setQuickmenuBackground(int quickmenuBackground) {
        this.quickmenuBackground = quickmenuBackground;
    }

    /**
     * クイックメニューのアイコン色を設定する.
     * @param quickmenuIcon クイックメニューのアイコン色
     */
    public void setQuickmenuIcon(int quickmenuIcon) {
        this.quickmenuIcon = quickmenuIcon;
    }

    /**
     * 選択タブツールバーの背景色を設定する.
     * @param selectTabtoolbarBackground 選択タブツールバーのThemeCode (背景色)
     */
    public void setSelectTabtoolbarBackground(int selectTabtoolbarBackground) {
        this.selectTabtoolbarBackground = selectTabtoolbarBackground;
    }

    /**
     * 選択タブツールバーの前景色を設定する.
     * @param selectTabtoolbarForeground 選択タブツールバーのThemeCode (前景色)
     */
    public void setSelectTabtoolbarForeground(int selectTabtoolbarForeground) {
        this.selectTabtoolbarForeground = selectTabtoolbarForeground;
    }

    /**
     * テーマ選択中フラグを設定する.
     * @param selectTheme テーマ選択中フラグ
     */
    public void setSelectTheme(boolean selectTheme) {
        isSelectTheme = selectTheme;
    }

    /**
     * 非選択タブツールバーの背景色を設定する.
     * @param tabtoolbarBackground 非選択タブツールバーのThemeCode (背景色)
     */
    public void setTabtoolbarBackground(int tabtoolbarBackground) {
        this.tabtoolbarBackground = tabtoolbarBackground;
    }

    /**
     * 非選択タブツールバーの前景色を設定する.
     * @param tabtoolbarForeground 非選択タブツールバーのThemeCode (前景色)
     */
    public void setTabtoolbarForeground(int tabtoolbarForeground) {
        this.tabtoolbarForeground = tabtoolbarForeground;
    }

    /**
     * テーマIDを設定する.
     * @param themeId テーマID
     */
    public void setThemeId(long themeId) {
        this.themeId = themeId;
    }

    /**
     * テーマ名を設定する.
     * @param themeName テーマ名
     */
    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    /**
     * ツールバーの背景色を設定する.
     * @param toolbarBackground ツールバーのThemeCode (背景色)
     */
    public void setToolbarBackground(int toolbarBackground) {
        this.toolbarBackground = toolbarBackground;
    }

    /**
     * ツールバーの前景色を設定する.
     * @param toolbarForeground ツールバーのThemeCode (前景色)
     */
    public void setToolbarForeground(int toolbarForeground) {
        this.toolbarForeground = toolbarForeground;
    }

    /**
     * ツールバーのハイライト色を設定する.
     * @param toolbarHightlight ツールバーのThemeCode (ハイライト色)
     */
    public void setToolbarHightlight(int toolbarHightlight) {
        this.toolbarHightlight = toolbarHightlight;
    }

    /**
     * ツールバーのアイコン色を設定する.
     * @param toolbarIcon ツールバーのThemeCode (アイコン色)
     */
    public void setToolbarIcon(int toolbarIcon) {
        this.toolbarIcon = toolbarIcon;
    }
}
