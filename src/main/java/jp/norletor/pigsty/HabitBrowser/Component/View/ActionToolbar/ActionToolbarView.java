/*
 * Keeps a strip of action buttons in step with the stored toolbar settings, and shows or hides the
 * strip. applySettings rebuilds one ActionToolbarItem per TableActionToolbar row when the gesture
 * codes differ. It then lays the items out horizontally or vertically, sizes icons from the window
 * width and the toolbar-height preference, and updates visibility. Screen, tab, address and
 * browser notifications either forward data to the items or rerun applyVisibility. init must run
 * before applySettings or any orientation change, because rootView stays null until it is inflated
 * there.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.ActionToolbar;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.IAddressView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.ITabView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Model.ActionToolbarInfo;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Table.TableActionToolbar;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ConfigrationStatus;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * アクションツールバーの表示制御を扱うクラス
 */
public class ActionToolbarView extends FrameLayout implements IHabitView, ITabView, IBackKeyView, IAddressView {
    // コンテキスト
    private Context context = null;

    // Root
    private LinearLayout rootView = null;

    // Bar Item
    private List<ActionToolbarItem> actionItemList = new ArrayList<>();

    // View表示状態管理
    public boolean isStartScroll = false;
    /**
     * Within this class both scroll flags are only ever cleared, by applyVisibility and
     * notifyBackKey, and they are read only by notifyBackKey.
     */
    public boolean isStartScrollTemp = false;
    /**
     * Set only by applyVisibility, from its own decision rather than from getVisibility().
     */
    public boolean isVisible = false;
    /**
     * Only stored by notifyDeployed and notifyUndeployed, and returned by isDeployed.
     */
    private boolean deployed = false;

    // 色設定
    private int backgroundColor = 0;

    // 向き
    private int nowOrientation = -1;
    /**
     * Cached speed dial state of the current tab, so notifyChangeAddress reruns applyVisibility
     * only when that state flips.
     */
    private boolean isSpeeddial = false;

    // コンストラクタ
    public ActionToolbarView(Context context) {
        super(context);
        // Kept for inflating the root layout in init and for constructing each ActionToolbarItem.
        this.context = context;
    }

    //==============================================================================================
    // 設定処理
    //==============================================================================================
    /**
     * UI反映処理
     */
    @Override
    public void applySettings(ScreenState state, ThemeInfo theme, boolean isInit) {
        // テーブルとの差分比較
        List<ActionToolbarInfo> actionList = TableActionToolbar.getToolbarInfoList();
        // A length mismatch alone forces a rebuild; for example, the first call with an empty item
        // list and a five-row table rebuilds. Otherwise rows are compared by index, and only the
        // six gesture codes count.
        boolean isChangeAction = actionItemList.size() != actionList.size();
        if (!isChangeAction) {
            int size = actionItemList.size();
            for (int i = 0; i < size; i++) {
                ActionToolbarInfo a = actionItemList.get(i).info;
                ActionToolbarInfo b = actionList.get(i);

                if (a.getTap() != b.getTap()) { isChangeAction = true; break; }
                if (a.getLongTap() != b.getLongTap()) { isChangeAction = true; break; }
                if (a.getSwipeTop() != b.getSwipeTop()) { isChangeAction = true; break; }
                if (a.getSwipeBottom() != b.getSwipeBottom()) { isChangeAction = true; break; }
                if (a.getSwipeLeft() != b.getSwipeLeft()) { isChangeAction = true; break; }
                if (a.getSwipeRight() != b.getSwipeRight()) { isChangeAction = true; break; }
            }
        }

        // 差分が発生していたらアイテム再生成
        if (isChangeAction) {
            // Manager statuses 0, 1, 7 and 8 are reset before the items are recreated.
            MainController.getInstance().getActionToolbarManager().resetStatus(0);
            MainController.getInstance().getActionToolbarManager().resetStatus(1);
            MainController.getInstance().getActionToolbarManager().resetStatus(7);
            MainController.getInstance().getActionToolbarManager().resetStatus(8);

            // Old item views are removed from rootView before the list is cleared, so no view from
            // a discarded item stays in the layout.
            UIUtil.removeAllViews(rootView);
            actionItemList.clear();

            for (ActionToolbarInfo info: actionList) {
                ActionToolbarItem item = new ActionToolbarItem(context, rootView, info);
                actionItemList.add(item);
            }
        }

        // Orientationステータスの更新
        setOrientation(state);

        // 背景色変更
        if (backgroundColor != theme.getActionbarBackground()) {
            backgroundColor = theme.getActionbarBackground();
            setBackgroundColor(backgroundColor);
        }

        // パラメータ再設定
        if (!actionItemList.isEmpty()) {
            // DPIアップデート
            Point size = App.getWindowSize();
            // Toolbar height in px, taken from the preference in dp and defaulting to the integer
            // resource.
            int toolbarHeight = UIUtil.convertDpPx(App.getPreferenceInt("conf_general_toolbar_height", App.getInt(R.integer.ui_actiontoolbar_height)));
            int icon = (int) (toolbarHeight * 0.62);
            int iconSmall = (int) (icon * 0.45);
            // The cap is half of each item's share of the window width, at most 30 dp. For
            // example, toolbarHeight 100 px gives icon 62 and iconSmall 27. Width 1080 with 6
            // items gives 180 × 0.25 × 2 = 90. At a density where 30 dp is 90 px the cap stays 90,
            // so iconSmallMax is 40 and neither size is reduced.
            int iconMax = (int) ((((size.x / actionItemList.size()) * 0.25) * 2));
            if (iconMax > UIUtil.convertDpPx(30)) iconMax = UIUtil.convertDpPx(30);
            int iconSmallMax = (int) (iconMax * 0.45);
            if (icon > iconMax) icon = iconMax;
            if (iconSmall > iconSmallMax) iconSmall = iconSmallMax;

            // The margin scales with the icon: icon 62 gives 62 / 90 × 11 / 2 ≈ 3.79.
            double iconMargin = icon / 90.0F * 11.0F / 2.0F;
            // The label size follows the small icon: 27 × 0.923 ≈ 24.9 is truncated to 24 px, then
            // converted to dp.
            float textSize = UIUtil.convertPxDp((int) (iconSmall * 0.923F));

            // Each item also receives the current tab count, and applyVisibility runs only when
            // there is at least one item.
            int tabSize = MainController.getInstance().getTabManager().getTabList().size();
            for (ActionToolbarItem item : actionItemList) {
                item.applySettings(theme, icon, iconSmall, iconMargin, textSize);
                item.notifyTabListSizeChange(tabSize);
            }

            // 表示状態更新
            applyVisibility(state);
        }
    }

    //==============================================================================================
    // Init・Destroy処理
    //==============================================================================================
    /**
     * 初期化処理
     */
    @Override
    public void init() {
        // ルートレイアウト設定
        rootView = (LinearLayout) App.inflate(context,
                R.layout.component_actiontoolbar_layout, this, false);
        // The layout is inflated without attaching and then added explicitly; setOrientation and
        // item creation depend on rootView existing.
        UIUtil.addView(this, rootView);
    }

    /**
     * 終了処理
     */
    @Override
    public void destroy() {
    }

    //==============================================================================================
    // 各種Notify処理
    //==============================================================================================
    // 画面の状況変化時処理
    @Override
    public void notifyChangedScreenState(ScreenState state) {
        // 方向更新
        setOrientation(state);

        // 表示状態更新
        applyVisibility(state);
    }

    // ブラウザの状況変化時処理
    @Override
    public void notifyChangedBrowserState() {
        // Browser state changes are only forwarded; the toolbar itself keeps no browser state.
        for (ActionToolbarItem item : actionItemList) {
            item.notifyChangeBrowserState();
        }
    }

    // バックキーが押下されたか否かを通知
    @Override
    public boolean notifyBackKey() {
        boolean ret = false;

        // スクロール表示時、かつ有効時のみ有効処理実施
        if ((isStartScroll || isStartScrollTemp) && (getVisibility() == View.VISIBLE)) {
            // The back key is consumed only while a scroll-triggered display is active and the
            // view is visible. In that case both flags are cleared, the view goes GONE and true
            // reports the key as handled.
            isStartScroll = false;
            isStartScrollTemp = false;
            setVisibility(View.GONE);
            ret = true;
        }

        return ret;
    }

    // 配置通知
    @Override
    public void notifyDeployed() {
        deployed = true;
    }

    // 配置解除通知
    @Override
    public void notifyUndeployed() {
        deployed = false;
    }

    // 配置状態取得
    @Override
    public boolean isDeployed() {
        return deployed;
    }

    // タブが追加された時の通知
    @Override
    public void notifyAddTab(TabClient tab, int index) {
        // The count is re-read from the tab manager rather than derived from index;
        // notifyRemoveTab does the same.
        int size = MainController.getInstance().getTabManager().getTabList().size();
        for (ActionToolbarItem item : actionItemList) {
            item.notifyTabListSizeChange(size);
        }
    }

    // タブが削除された時の通知
    @Override
    public void notifyRemoveTab(int index, long tabId) {
        int size = MainController.getInstance().getTabManager().getTabList().size();
        for (ActionToolbarItem item : actionItemList) {
            item.notifyTabListSizeChange(size);
        }
    }

    // タブが選択された処理の通知
    @Override
    public void notifySelectTab(int index, long tabId) {
        // Visibility is re-evaluated because the speed dial check in applyVisibility depends on
        // which tab is current.
        ScreenState state = MainController.getInstance().getScreenState();
        applyVisibility(state);
    }

    // タブが移動された時の通知
    @Override
    public void notifyMoveTab(int nowIndex, int nextIndex, long nowTabId, long nextTabId) {
    }

    // タブの状態が変更された時の通知
    @Override
    public void notifyChangeTabStatus(TabClient tab, TabState state) {
        // nop
    }

    // Address変更
    @Override
    public void notifyChangeAddress(String url) {
        // Compares the current tab's speed dial state with the cached flag, so other address
        // changes cost no visibility pass.
        boolean speed = SpecialViewManager.isSpeeddialView(MainController.getInstance().getTabManager().getNowTab());
        if (speed != isSpeeddial) {
            isSpeeddial = speed;

            ScreenState state = MainController.getInstance().getScreenState();
            applyVisibility(state);
        }
    }

    // 検索エンジン変更
    @Override
    public void notifyChangeSearchEngine() {
        // nop
    }

    //==============================================================================================
    // 他View連動処理
    //==============================================================================================
    // 常時表示のツールバーに動作コード20・41・18・99のいずれかが割り当てられているか
    public boolean existsMenuAllMenuSettings() {
        boolean ret = false;

        // Applies only when the toolbar is always shown. It scans the stored table rather than
        // actionItemList, so it reflects settings not yet applied, and it returns true on the
        // first row with any of the four codes in any of the six gestures.
        if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowAlways) {
            List<ActionToolbarInfo> actionList = TableActionToolbar.getToolbarInfoList();

            for (ActionToolbarInfo info: actionList) {
                if ((info.getTap() == 20) || (info.getTap() == 41)
                        || (info.getTap() == 18) || (info.getTap() == 99)
                        || (info.getLongTap() == 20) || (info.getLongTap() == 41)
                        || (info.getLongTap() == 18) || (info.getLongTap() == 99)
                        || (info.getSwipeLeft() == 20) || (info.getSwipeLeft() == 41)
                        || (info.getSwipeLeft() == 18) || (info.getSwipeLeft() == 99)
                        || (info.getSwipeRight() == 20) || (info.getSwipeRight() == 41)
                        || (info.getSwipeRight() == 18) || (info.getSwipeRight() == 99)
                        || (info.getSwipeTop() == 20) || (info.getSwipeTop() == 41)
                        || (info.getSwipeTop() == 18) || (info.getSwipeTop() == 99)
                        || (info.getSwipeBottom() == 20) || (info.getSwipeBottom() == 41)
                        || (info.getSwipeBottom() == 18) || (info.getSwipeBottom() == 99)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    //==============================================================================================
    // 内部制御処理
    //==============================================================================================
    /**
     * 実画面の向きを設定する
     */
    private void setOrientation(ScreenState state) {
        // Vertical layout needs both landscape and the vertical-sort setting; everything else is
        // horizontal.
        boolean isVerticalView = (state.isLandscape && MainController.getInstance().getConfigrationStatus().isActionToolbarVerticalSort);

        // 向き設定（前回と同値の場合は処理しない）
        if (isVerticalView) {
            // nowOrientation starts at -1, so the first call always lays out; later calls with an
            // unchanged orientation return here and leave layout as is.
            if (nowOrientation == LinearLayout.VERTICAL) return;
            nowOrientation = LinearLayout.VERTICAL;

            // リオメント変更
            rootView.setOrientation(LinearLayout.VERTICAL);
            // With the preference off, children keep their existing order. With it on, they are
            // re-added last item first.
            boolean vt = App.getPreferenceBoolean("conf_ui_toolbar_vertical_order", false);
            if (vt) {
                // 逆順に並べ直す
                UIUtil.removeAllViews(rootView);
                for (int index = actionItemList.size() - 1; index >= 0; index--) {
                    UIUtil.addView(rootView, actionItemList.get((index)).view);
                }
            }

            // サイズ調整
            for (ActionToolbarItem item : actionItemList) {
                // Each item fills its cell with weight 1, so rootView splits its length equally.
                // The cast needs each view to already be a child of a LinearLayout; otherwise it
                // throws ClassCastException.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) item.view.getLayoutParams();
                p.width = LayoutParams.MATCH_PARENT;
                p.height = LayoutParams.MATCH_PARENT;
                p.weight = 1;

                item.view.setLayoutParams(p);
            }
        } else {
            if (nowOrientation == LinearLayout.HORIZONTAL) return;
            nowOrientation = LinearLayout.HORIZONTAL;

            // リオメント変更
            rootView.setOrientation(LinearLayout.HORIZONTAL);
            // The horizontal path always re-adds the items in list order, which undoes any
            // reversed vertical order.
            UIUtil.removeAllViews(rootView);

            for (ActionToolbarItem item : actionItemList) {
                UIUtil.addView(rootView, item.view);
            }

            // サイズ調整
            for (ActionToolbarItem item : actionItemList) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) item.view.getLayoutParams();
                p.width = LayoutParams.MATCH_PARENT;
                p.height = LayoutParams.MATCH_PARENT;
                p.weight = 1;

                item.view.setLayoutParams(p);
            }
        }
    }

    /**
     * 表示・非表示状態の設定を実施
     */
    private void applyVisibility(ScreenState state) {
        // Every pass starts hidden with both scroll flags cleared, so a scroll-triggered display
        // does not survive a visibility update.
        boolean visibille = false;
        isStartScroll = false;
        isStartScrollTemp = false;
        // Any exception leaves the view's current visibility unchanged, although the scroll flags
        // are already cleared.
        try {
            // 特殊処理
            ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();
            // The branches are checked in order and the first match wins. For example, fullscreen
            // with fullscreen-hiding on still shows the toolbar on a speed dial tab when showing
            // on speed dial is enabled. If no branch matches, the toolbar is hidden.
            if (conf.isShowActionToolbarOnSpeeddial && SpecialViewManager.isSpeeddialView(MainController.getInstance().getTabManager().getNowTab())) {
                visibille = true;
            } else if (MainController.getInstance().getUiManager().getMenuView().isVisible && conf.isActionToolbarLinkMenu) {
                visibille = true;
            } else if (state.isFullscreen && conf.isActionToolbarFullscreenHidden) {
                // nop
            } else if (conf.isActionToolbarShowAlways) {
                // Always-shown still hides while the keyboard is up if hiding on keyboard is
                // enabled.
                visibille = !(state.isShowKeyboard && conf.isHideBarOnKeyboardShowing);
            }

            // 表示状態の変更
            if (visibille) {
                isVisible = true;
                // The guard skips setVisibility when the view already has the target state.
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
            } else {
                isVisible = false;
                if (getVisibility() != View.GONE) {
                    setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // nop
        }
    }
}
