/*
 * Speed-dial page shown in the browser's content area: a FrameLayout that inflates the speed-dial
 * layout and hands grid work to SpeedDialArrayGridView. The host must call setActivity and then
 * init before applySettings, notifyChangedScreenState or notifyBackKey, since they use rootView
 * and gridView. applySettings sets the column count, the theme colours and the header visibility.
 * notifyDeployed and notifyUndeployed track whether the page is shown, and a deploy passes the
 * pending icon-refresh flag to the grid; the scroll and page commands do nothing.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.AddressbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IWebSpecialView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * スピードダイヤル表示ビュー
 *
 */
public class SpeedDialView extends FrameLayout implements
        IHabitView, IWebSpecialView, IBackKeyView {

    public static boolean isShowAddressbar = false;
    public static int addressbarLocation = 0;

    /**
     * アイコンが更新されたかを示します
     */
    public boolean isUpdateIcon = false;

    /**
     * Passed to the grid in init, so setActivity must be called before init.
     */
    Activity activity = null;
    ViewGroup rootView = null;
    SpeedDialArrayGridView gridView = null;
    boolean deployed = false;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public SpeedDialView(Context context) {
        super(context);
    }

    @Override
    public void applySettings(ScreenState screenState, ThemeInfo theme, boolean isInit) {
        // The column count is applied first, then the grid theme, then the colours below.
        notifyChangedScreenState(screenState);

        // グリッドビューの設定
        gridView.applySettings(theme);

        // 背景色の設定
        if (screenState.isInverted) {
            // An inverted screen gets a gray background whatever the theme says.
            rootView.setBackgroundColor(Color.GRAY);
        } else {
            rootView.setBackgroundColor(theme.getSpeeddialBackground());
        }

        // ヘッダパネルの色設定
        View headerPanel = rootView.findViewById(R.id.SpeeddialLayoutHeaderPanel);
        // The header is shown unless the preference is turned off.
        if (App.getPreferenceBoolean("conf_ui_speeddial_show_header", true)) {
            headerPanel.setVisibility(View.VISIBLE);
        } else {
            headerPanel.setVisibility(View.GONE);
        }
        headerPanel.setBackgroundColor(theme.getSpeeddialHeaderBackground());

        // ヘッダのアプリ名の色設定
        TextView appNameTextView = (TextView) rootView.findViewById(R.id.SpeeddialLayoutAppNameTextView);
        appNameTextView.setTextColor(theme.getSpeeddialHeaderForeground());
    }

    @Override
    public void destroy() {
    }

    @Override
    public void dispatchMotionEvent(MotionEvent event) {
        // Forwards to this view's own touch dispatch, so the grid receives the event.
        dispatchTouchEvent(event);
    }

    @Override
    public void doPageDown() {
    }

    @Override
    public void doPageUp() {
    }

    @Override
    public void doScrollBottom() {
    }

    @Override
    public void doScrollTop() {
    }

    @Override
    public void init() {
        // Inflated without attaching, then added to this view through UIUtil.
        rootView = (ViewGroup) App.inflate(
                getContext(),
                R.layout.component_speeddial_layout, this, false);
        UIUtil.addView(this, rootView);

        TextView appNameTextView = (TextView) rootView.findViewById(R.id.SpeeddialLayoutAppNameTextView);
        gridView = (SpeedDialArrayGridView) rootView.findViewById(R.id.SpeeddialLayoutGridView);

        appNameTextView.setText(App.getAppName() + "");
        gridView.init(activity, this);
    }

    @Override
    public boolean isDeployed() {
        return deployed;
    }

    @Override
    public boolean isSpecialView() {
        // Always true: this page counts as a special view, not web content.
        return true;
    }

    @Override
    public boolean notifyBackKey() {
        // Back-key handling is left to the grid, and its result is returned unchanged.
        return gridView.notifyBackKey();
    }

    @Override
    public void notifyChangedBrowserState() {
    }

    @Override
    public void notifyChangedScreenState(ScreenState screenState) {
        // グリッドビューのカラム数の設定
        if (screenState.isLandscape) {
            // 横
            if (gridView.getNumColumns() != App.getPreferenceInt("conf_ui_speeddial_h_count", 3)) {
                gridView.setNumColumns(App.getPreferenceInt("conf_ui_speeddial_h_count", 3));
            }
        } else {
            // 縦
            if (gridView.getNumColumns() != App.getPreferenceInt("conf_ui_speeddial_v_count", 2)) {
                gridView.setNumColumns(App.getPreferenceInt("conf_ui_speeddial_v_count", 2));
            }
        }
    }

    @Override
    public void notifyDeployed() {
        deployed = true;
        // Layout params are forced to match the parent in both directions, and created if none
        // exist yet.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);
        if (gridView != null) {
            // The pending icon flag is handed over and then cleared, so one set triggers one
            // refresh; the null check covers a deploy before init.
            gridView.notifyDeployed(isUpdateIcon);
            isUpdateIcon = false;
        }
    }

    @Override
    public void notifyUndeployed() {
        deployed = false;

        // A floating address bar that is not visible is set to GONE, so it takes no layout space
        // while the page is hidden.
        AddressbarView view = MainController.getInstance().getUiManager().getAddressbarView();
        if (view.isFloatView) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * アクティビティを設定します
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
