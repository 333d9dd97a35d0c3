/*
 * Creates the browser's on-screen controls, keeps them in lists grouped by the interface each one
 * serves, and forwards browser events to them; it also supplies the list adapters for the tab
 * history, user script, theme and all-menu dialogs. After construction with an Activity,
 * buildLayout must run before the view getters return anything but null or any notify method
 * reaches a view. Until then the lists are empty and each notify loop does nothing. buildLayout
 * adds every view to habitViewList and to the narrower lists it belongs to, so one event such as
 * an address change reaches several views. The theme field is shared with the two all-menu
 * adapters, which read it each time they bind a row.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.ActionToolbar.ActionToolbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.AddressbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.IAddressView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IProgressView;
import jp.norletor.pigsty.HabitBrowser.Component.View.ITabView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Menu.MenuView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Component.View.ProgressBar.ProgressBarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu.QuickmenuView;
import jp.norletor.pigsty.HabitBrowser.Component.View.SpeedDial.SpeedDialView;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabList.TabListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabToolbar.TabToolbarView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ActionInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Util.TabDataManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Model.UserScriptInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Table.TableUserScript;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Manager.IManager;
import jp.norletor.pigsty.HabitBrowser.Util.SW;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * コンポーネントのイベントを通知するクラス。
 */
public class UIManager implements IManager {
    /**
     * コンテントの内部のパネルのViewGroupを保持する。
     */
    private ViewGroup contentInnerPanel = null;

    /**
     * Activity
     */
    private Activity activity = null;

    /**
     * すべてのHabitViewインターフェースを実装したコントロールを保持する。
     */
    private final List<IHabitView> habitViewList = new ArrayList<IHabitView>();
    /**
     * ITabViewインターフェースを実装したコントロールを保持する。
     */
    private final List<ITabView> tabViewList = new ArrayList<ITabView>();
    /**
     * IProgressViewインターフェースを実装したコントロールを保持する。
     */
    private final List<IProgressView> progressViewList = new ArrayList<IProgressView>();
    /**
     * IAddressViewインターフェースを実装したコントロールを保持する。
     */
    private final List<IAddressView> addressViewList = new ArrayList<IAddressView>();
    /**
     * IBackkeyViewインターフェースを実装したコントロールを保持する。
     */
    private final List<IBackKeyView> backKeyViewList = new ArrayList<IBackKeyView>();

    /**
     * 選択したテーマを保持する。
     */
    private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

    /**
     * その他ダイアログ用のListView用のAdapter
     */
    private AllMenuAdapter allMenuAdapter = null;
    /**
     * その他パネル用のGridView用のAdapter
     */
    private AllMenuPanelAdapter allMenuPanelAdapter = null;

    /**
     * 進捗を表すプログレスバー
     */
    private ProgressBarView progressBarView = null;
    /**
     * アクションを実行するツールバー
     */
    private ActionToolbarView actionToolbarView = null;
    /**
     * 現在のURLが表示されたテキストボックス
     */
    private AddressbarView addressbarView = null;
    /**
     * タブのリスト
     */
    private TabListView tabList = null;
    /**
     * タブのツールバー
     */
    private TabToolbarView tabToolbarView = null;
    /**
     * 設定などのメニュー
     */
    private MenuView menuView = null;
    /**
     * クイックメニュー
     */
    private QuickmenuView quickmenuView = null;
    /**
     * スピードダイアル
     */
    private SpeedDialView speedDialView = null;

    /**
     * コンストラクタ
     *
     * @param activity Activity
     */
    public UIManager(final Activity activity) {
        // Only the Activity is stored here; no view exists until buildLayout runs, so every view
        // getter returns null before then.
        this.activity = activity;
    }

    /**
     * その他メニュー用のAdapterを作成する。
     */
    private void buildAllMenuAdapter() {
        // One ActionInfo is built per action id, in the order ActionToolbarManager.getActionIdList
        // returns them, minus the ids listed in the switch below.
        final List<ActionInfo> actionList = new ArrayList<ActionInfo>();
        final int[] actionIdList = ActionToolbarManager.getActionIdList();
        for (final int id : actionIdList) {
            // その他メニューに表示しないアクションを除外する
            switch (id) {
                // Ids 0, 20, 41, 54, 98 and 99 reach break without adding an entry, so they appear
                // in neither menu; adding a case here hides that id from both.
                case 0:
                    break;
                case 20:
                    break;
                case 41:
                    break;
                case 54:
                    break;
                case 98:
                    break;
                case 99:
                    break;
                default:
                {
                    // Every other id gets an entry whose name comes from
                    // ActionToolbarManager.getActionName for that same id.
                    final ActionInfo info = new ActionInfo();
                    info.setActionId(id);
                    info.setActionName(ActionToolbarManager.getActionName(id));
                    actionList.add(info);
                }
                break;
            }
        }
        // Both adapters are built from the same actionList, so the dialog list and the panel grid
        // offer the same actions in the same order.
        allMenuAdapter = new AllMenuAdapter(activity, actionList);
        allMenuPanelAdapter = new AllMenuPanelAdapter(activity, actionList);
    }

    /**
     * テーマを設定し、すべてのコントロールに通知する。
     *
     * @param state  現在の画面の状態
     * @param theme  テーマ
     * @param isInit 初回の設定かどうか
     */
    public void applySettings(final ScreenState state, final ThemeInfo theme, final boolean isInit) {
        // The field is set before the loop so that rows the all-menu adapters draw afterwards use
        // the new theme, since they read this field on every getView.
        this.theme = theme;
        // すべてのコントロールに通知
        for (final IHabitView view : habitViewList) {
            // Views receive applySettings in habitViewList order, with the same state, theme and
            // isInit for each.
            view.applySettings(state, theme, isInit);
        }
    }

    /**
     * プログレスバーなどを構築する。
     */
    public void buildLayout() {
        // time log
        SW.S();
        // ProgressBarView
        {
            // Each view is created and has init called on it in its own block; this order is only
            // creation order, because registration in the lists happens afterwards.
            progressBarView = new ProgressBarView(activity);
            progressBarView.init();
            SW.E("buildLayout:progressBarView");
        }
        // TabToolbarView
        {
            tabToolbarView = new TabToolbarView(activity);
            tabToolbarView.init();
            SW.E("buildLayout:tabToolbarView");
        }
        // QuickmenuView
        {
            quickmenuView = new QuickmenuView(activity);
            quickmenuView.init();
            SW.E("buildLayout:quickmenuView");
        }
        // ActionToolbar
        {
            actionToolbarView = new ActionToolbarView(activity);
            actionToolbarView.init();
            SW.E("buildLayout:actionToolbarView");
        }
        // AddressbarView
        {
            addressbarView = new AddressbarView(activity);
            addressbarView.init();
            SW.E("buildLayout:addressbarView");
        }
        // TabListView
        {
            tabList = new TabListView(activity);
            tabList.init();
            SW.E("buildLayout:tabList");
        }
        // MenuView
        {
            menuView = new MenuView(activity);
            menuView.init();
            SW.E("buildLayout:menuView");
        }
        // SpeedDialView
        {
            speedDialView = new SpeedDialView(activity);
            // The speed dial is the only view given the Activity through setActivity, and this
            // happens before its init call.
            speedDialView.setActivity(activity);
            speedDialView.init();
            // This is the only view attached to a parent in this method.
            // MainController.getInstance must already return a controller whose speed dial panel
            // is available when buildLayout runs.
            MainController.getInstance().getSpeedDialPanel().addView(speedDialView);
            SW.E("buildLayout:speedDialView");
        }
        // AllMenuAdapterの作成
        {
            // The adapters are built after the views; until then allMenuAdapter is null, and
            // notifyChangedBrowserState skips it.
            buildAllMenuAdapter();
            SW.E("buildLayout:buildAllMenuAdapter");
        }

        // habitViewListにすべてのViewを登録
        habitViewList.add(progressBarView);
        habitViewList.add(tabList);
        habitViewList.add(tabToolbarView);
        habitViewList.add(quickmenuView);
        habitViewList.add(actionToolbarView);
        habitViewList.add(addressbarView);
        habitViewList.add(menuView);
        habitViewList.add(speedDialView);
        // ITabViewインターフェースの登録
        tabViewList.add(tabList);
        tabViewList.add(tabToolbarView);
        tabViewList.add(actionToolbarView);
        // IProgressViewインターフェースの登録
        progressViewList.add(progressBarView);
        // IAddressViewインターフェースの登録
        addressViewList.add(addressbarView);
        // The tab toolbar and the action toolbar receive address and search engine changes
        // alongside the address bar.
        addressViewList.add(tabToolbarView);
        addressViewList.add(actionToolbarView);
        // IBackKeyViewインターフェースの登録
        backKeyViewList.add(menuView);
        backKeyViewList.add(addressbarView);
        backKeyViewList.add(tabList);
        backKeyViewList.add(speedDialView);
        backKeyViewList.add(quickmenuView);
        backKeyViewList.add(tabToolbarView);
        backKeyViewList.add(actionToolbarView);
    }

    @Override
    public void destroy() {
        // Only the progress bar and the tab toolbar receive destroy here. Each is checked for
        // null, so calling destroy before buildLayout does not throw.
        if (progressBarView != null) {
            progressBarView.destroy();
        }
        if (tabToolbarView != null) {
            tabToolbarView.destroy();
        }
    }

    /**
     * アクションツールバーを取得する。
     *
     * @return ActionToolbarView
     */
    public ActionToolbarView getActionToolbarView() {
        return this.actionToolbarView;
    }

    /**
     * アドレスバーを取得する。
     *
     * @return AddressbarView
     */
    public AddressbarView getAddressbarView() {
        return this.addressbarView;
    }

    /**
     * AllMenuAdapterを取得する。
     *
     * @return AllMenuAdapter
     */
    public AllMenuAdapter getAllMenuAdapter() {
        // Null until buildLayout has run buildAllMenuAdapter.
        return allMenuAdapter;
    }

    /**
     * AllMenuPanelAdapterを取得する。
     *
     * @return AllMenuPanelAdapter
     */
    public AllMenuPanelAdapter getAllMenuPanelAdapter() {
        return allMenuPanelAdapter;
    }

    /**
     * コンテントパネルのViewGroupを取得する。
     *
     * @return ViewGroup
     */
    public ViewGroup getContentInnerPanel() {
        return this.contentInnerPanel;
    }

    /**
     * メニューを取得する。
     *
     * @return メニュー
     */
    public MenuView getMenuView() {
        return this.menuView;
    }

    /**
     * プログレスバーを取得する。
     *
     * @return ProgressBar
     */
    public ProgressBarView getProgressBarView() {
        return this.progressBarView;
    }

    /**
     * QuickmenuViewを取得する。
     *
     * @return QuickmenuView
     */
    public QuickmenuView getQuickmenuView() {
        return quickmenuView;
    }

    /**
     * スピードダイアルを取得する。
     *
     * @return スピードダイアル
     */
    public SpeedDialView getSpeedDialView() {
        return speedDialView;
    }

    /**
     * TabInHistoryAdapterインスタンスを作成し返す。
     *
     * @param tabinhistory TabInHistoryリスト
     * @return Adapter
     */
    public TabInHistoryAdapter getTabInHistoryAdapter(final List<TabDataManager.TabHistoryData> tabinhistory) {
        // A new adapter is created on each call and is not kept by UIManager.
        return new TabInHistoryAdapter(this.activity, tabinhistory);
    }

    /**
     * タブリストを取得する。
     *
     * @return タブのリスト
     */
    public TabListView getTabList() {
        return this.tabList;
    }

    /**
     * TabToolbarViewを取得する。
     *
     * @return TabToolbarView
     */
    public TabToolbarView getTabToolbarView() {
        return this.tabToolbarView;
    }

    /**
     * テーマのAdapterを取得する。
     *
     * @return ArrayAdapter
     */
    public ThemeAdapter getThemeAdapter(final List<ThemeInfo> themeList) {
        // Each call creates a new ThemeAdapter over the given list.
        return new ThemeAdapter(activity, themeList);
    }

    /**
     * ユーザースクリプトのAdapterを取得する。
     *
     * @return ArrayAdapter
     */
    public UserScriptAdapter getUserScriptAdapter(final List<UserScriptInfo> userScriptInfoList) {
        return new UserScriptAdapter(activity, userScriptInfoList);
    }

    /**
     * 現在いずれかのUIコントロールにフォーカスがあるかどうかを取得する。
     *
     * @return boolean
     */
    public boolean isUIFocus() {
        // Only the address bar's state is read. The result is true when the bar is visible and
        // focused and its tempUrlText is not VISIBLE. For example, a visible, focused bar that is
        // showing tempUrlText gives false.
        return getAddressbarView().isVisible && getAddressbarView().isFocus
                && getAddressbarView().tempUrlText.getVisibility() != View.VISIBLE;
    }

    /**
     * タブを追加したときの通知をする。
     *
     * @param newtab 追加したTabClient
     * @param index  追加先のタブのIndex値
     */
    public void notifyAddTab(final TabClient newtab, final int index) {
        // The tab list is told first, then the tab toolbar, then the action toolbar, each with the
        // same tab and index.
        for (final ITabView view : tabViewList) {
            view.notifyAddTab(newtab, index);
        }
    }

    /**
     * 各コントロールに戻るボタンを通知して、処理されたかどうかを返す。
     *
     * @return boolean
     */
    public boolean notifyBackKey() {
        // Returns true as soon as one view consumes the key, and later views are not asked. False
        // means no view handled it, which is always the result before buildLayout because the list
        // is empty.
        for (final IBackKeyView view : backKeyViewList) {
            if (view.notifyBackKey()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 現在のアドレスの変更があったことを通知する。
     *
     * @param address 現在のアドレス
     */
    public void notifyChangeAddress(final String address) {
        // The same address string goes to the address bar, the tab toolbar and the action toolbar,
        // in that order.
        for (final IAddressView view : addressViewList) {
            view.notifyChangeAddress(address);
        }
    }

    /**
     * プログレスバーの進捗を通知する。
     *
     * @param progress 進捗パーセンテージ
     * @param isForce  強制フラグ
     */
    public void notifyChangeProgress(final int progress, final boolean isForce) {
        // Only the progress bar is registered in this list; progress and isForce are passed
        // through unchanged.
        for (final IProgressView view : progressViewList) {
            view.notifyChangeProgress(progress, isForce);
        }
    }

    /**
     * 検索エンジンが変更されたことを通知する。
     */
    public void notifyChangeSearchEngine() {
        // Carries no data; each address view decides for itself what a search engine change means.
        for (final IAddressView view : addressViewList) {
            view.notifyChangeSearchEngine();
        }
    }

    /**
     * 現在のタブの状態が変わったことを通知する。
     *
     * @param tabClient ステータスが変わったタブ
     * @param state     変化したタブの状態
     */
    public void notifyChangeTabStatus(final TabClient tabClient, final TabState state) {
        // The tab and its new state go to each tab view in tabViewList order.
        for (final ITabView view : tabViewList) {
            view.notifyChangeTabStatus(tabClient, state);
        }
    }

    /**
     * ブラウザの状態が変わったことを通知する。
     *
     * @param actionIdList 状態が変わったアクションのID
     */
    public void notifyChangedBrowserState(final int... actionIdList) {
        // The two steps sit in separate try blocks. An exception from the toolbar manager update
        // goes to Util.LogError, and the adapter and views below are still notified.
        try {
            // The varargs ids are passed straight through; a call with no ids passes an empty
            // array.
            MainController.getInstance().getActionToolbarManager()
                    .updateAllStatus(actionIdList);
        } catch (final Exception ex) {
            Util.LogError(ex);
        }
        try {
            // The null check lets this method run before buildLayout has created the adapter.
            if (allMenuAdapter != null) {
                allMenuAdapter.notifyChangeBrowserState();
            }
            // An exception from any view ends the loop, so views later in habitViewList miss this
            // notification; the exception goes to Util.LogError.
            for (final IHabitView view : habitViewList) {
                view.notifyChangedBrowserState();
            }
        } catch (final Exception ex) {
            Util.LogError(ex);
        }
    }

    /**
     * スクリーンの状態を通知させる。
     *
     * @param screenState スクリーンの状態
     */
    public void notifyChangedScreenState(final ScreenState screenState) {
        // Unlike notifyChangedBrowserState, this loop has no try block, so an exception from a
        // view reaches the caller.
        for (final IHabitView view : habitViewList) {
            view.notifyChangedScreenState(screenState);
        }
    }

    /**
     * タブを移動したことを通知する。
     *
     * @param nowIndex   現在のタブ位置
     * @param nextIndex  移動先のタブ位置
     * @param nowTabId   現在のタブのID
     * @param oppTabId   入れ替え先のタブのID
     */
    public void notifyMoveTab(final int nowIndex, final int nextIndex, final long nowTabId, final long oppTabId) {
        // Indexes and tab ids are forwarded unchanged; the views themselves apply the swap between
        // the two positions.
        for (final ITabView view : tabViewList) {
            view.notifyMoveTab(nowIndex, nextIndex, nowTabId, oppTabId);
        }
    }

    /**
     * タブを削除したことを通知する。
     *
     * @param index 削除したタブのitem順のインデックス
     * @param tabId 削除したtabIdのID値
     */
    public void notifyRemoveTab(final int index, final long tabId) {
        // Each tab view gets both the removed tab's position and its id.
        for (final ITabView view : tabViewList) {
            view.notifyRemoveTab(index, tabId);
        }
    }

    /**
     * 選択したタブの変更があったことを通知する。
     *
     * @param index アイテムのインデックス値
     * @param tabId タブのID値
     */
    public void notifySelectTab(final int index, final long tabId) {
        // The address bar is hidden before any tab view is told of the new selection. The event
        // args passed have all three flags false.
        final MainController.UIEventArgs args = new MainController.UIEventArgs(false, false, false);
        getAddressbarView().hide(args);
        for (final ITabView view : tabViewList) {
            view.notifySelectTab(index, tabId);
        }
    }

    /**
     * コンテントの内部のパネルのViewGroupを設定する。
     *
     * @param contentInnerPanel ContentPanel
     */
    public void setContentInnerPanel(final ViewGroup contentInnerPanel) {
        // This value is only stored here and returned by getContentInnerPanel; nothing else in
        // this class reads it.
        this.contentInnerPanel = contentInnerPanel;
    }

    /**
     * タブの履歴を一覧にするAdapter。
     */
    public class TabInHistoryAdapter extends ArrayAdapter<TabDataManager.TabHistoryData> {
        /**
         * コンストラクタ
         *
         * @param context         Context
         * @param tabHistoryDatas タブの履歴
         */
        public TabInHistoryAdapter(final Context context, final List<TabDataManager.TabHistoryData> tabHistoryDatas) {
            super(context, R.layout.dialog_tabinhistory_item, tabHistoryDatas);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A row is inflated only when the list offers no recycled view. A recycled row keeps
            // its old state, so every field is set again on each call.
            View view = convertView;
            if (view == null) {
                view = (View) App.inflate(activity, R.layout.dialog_tabinhistory_item, parent, false);
            }
            // getItem(position) reads from the list passed to the constructor.
            final TabDataManager.TabHistoryData info = this.getItem(position);
            final View selectPanel = view.findViewById(R.id.DialogTabInHistoryItemSelectPanel);
            // The marker is set in both branches, using INVISIBLE rather than GONE, so it keeps
            // its space and a reused row does not carry over an old marker.
            selectPanel.setVisibility(info.current == true ? View.VISIBLE : View.INVISIBLE);
            final TextView titleTextView = (TextView) view.findViewById(R.id.DialogTabInHistoryItemTitleTextView);
            titleTextView.setText(info.title);
            final TextView urltextView = (TextView) view.findViewById(R.id.DialogTabInHistoryItemUrlTextView);
            urltextView.setText(info.url);
            return view;
        }
    }

    /**
     * ユーザースクリプトを一覧にするAdapter。
     */
    public class UserScriptAdapter extends ArrayAdapter<UserScriptInfo> {
        /**
         * When this is non-null, the click handler dismisses it after running a script.
         */
        public AlertDialog dialog = null;
        /**
         * Time in milliseconds of the last long click on any row of this adapter, shared by all
         * rows. It starts at 0, so no click is ignored before the first long click.
         */
        private long sysdate = 0;

        /**
         * コンストラクタ
         *
         * @param context              Context
         * @param userScriptInfoResult ユーザースクリプトの一覧が保持されたList
         */
        public UserScriptAdapter(final Context context, final List<UserScriptInfo> userScriptInfoResult) {
            super(context, R.layout.dialog_userscript_item, userScriptInfoResult);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = (View) App.inflate(activity, R.layout.dialog_userscript_item, parent, false);
            }
            // info is captured by both listeners below, so each row acts on the script it was
            // bound with.
            final UserScriptInfo info = this.getItem(position);
            final TextView nameTextView = (TextView) view.findViewById(R.id.DialogUserScriptListViewItemNameTextView);
            nameTextView.setText(info.getName());
            final TextView enableTextView = (TextView) view.findViewById(R.id.DialogUserScriptListViewItemEnableTextView);
            // The enabled and disabled labels are set opposite to each other, so exactly one is
            // VISIBLE and the other GONE on each row.
            enableTextView.setVisibility(info.isEnbale() ? View.VISIBLE : View.GONE);
            final TextView disableTextView = (TextView) view
                    .findViewById(R.id.DialogUserScriptListViewItemDisableTextView);
            disableTextView.setVisibility(info.isEnbale() ? View.GONE : View.VISIBLE);
            final TextView descriptionTextView = (TextView) view
                    .findViewById(R.id.DialogUserScriptListViewItemDescriptionTextView);
            descriptionTextView.setText(info.getDescription());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 長押し直後のクリックは無視する
                    if (System.currentTimeMillis() - sysdate > 500) {
                        // A click runs the script only more than 500 ms after the last long click.
                        // For example, with a long click at time t, a click at t+300 is dropped
                        // and one at t+600 runs. Nothing happens when there is no current tab.
                        final TabClient tab = MainController.getInstance().getTabManager().getNowTab();
                        if (tab == null) {
                            return;
                        }
                        // A tab without a web view also ends the click without running anything or
                        // closing the dialog.
                        final HabitWebView webView = tab.getWebView();
                        if (webView == null) {
                            return;
                        }
                        try {
                            // A failing script goes to Util.LogError, and the dialog is still
                            // dismissed below.
                            UserScriptManager.executeJavaScript(webView, info.getSrc());
                        } catch (final Exception ex) {
                            Util.LogError(ex);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // The long click flips the enabled flag, saves it through
                    // TableUserScript.update, and redraws the list so the labels match. It then
                    // stamps sysdate so that a click arriving within 500 ms is ignored.
                    info.setEnbale(!info.isEnbale());
                    TableUserScript.update(info);
                    notifyDataSetChanged();
                    sysdate = System.currentTimeMillis();
                    // Returning true marks the long click as consumed.
                    return true;
                }
            });
            return view;
        }
    }

    /**
     * テーマを一覧にするAdapter。
     */
    public class ThemeAdapter extends ArrayAdapter<ThemeInfo> {
        /**
         * Read once when the adapter is created, so the marker shows the theme that was selected
         * at that moment even if the selection changes while the list is open.
         */
        private ThemeInfo selectInfo = ThemeManager.getSelectThemeInfo();

        /**
         * コンストラクタ
         *
         * @param context       Context
         * @param themeInfoList テーマの一覧が保持されたList
         */
        public ThemeAdapter(final Context context, final List<ThemeInfo> themeInfoList) {
            super(context, R.layout.dialog_theme_item, themeInfoList);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = (View) App.inflate(activity, R.layout.dialog_theme_item, parent, false);
            }
            // Themes are matched to the selection by id, not by object identity.
            final ThemeInfo item = this.getItem(position);
            final View selectView = view.findViewById(R.id.DialogThemeItemSelectPanel);
            if (item.getId() == selectInfo.getId()) {
                selectView.setVisibility(View.VISIBLE);
            } else {
                selectView.setVisibility(View.INVISIBLE);
            }
            final TextView nameTextView = (TextView) view.findViewById(R.id.DialogThemeItemNameTextView);
            nameTextView.setText(item.getName());
            final ViewGroup colorPanel = (ViewGroup) view.findViewById(R.id.DialogThemeItemColorPanel);
            // The four swatches are the colorPanel's first four children, in this order, so the
            // item layout must supply at least four children there.
            colorPanel.getChildAt(0).setBackgroundColor(item.getActionbarBackground());
            colorPanel.getChildAt(1).setBackgroundColor(item.getTabtoolbarSelectBackground());
            colorPanel.getChildAt(2).setBackgroundColor(item.getQuickmenuBackground());
            colorPanel.getChildAt(3).setBackgroundColor(item.getProgressbarForeground());
            return view;
        }
    }

    /**
     * その他パネルをタップしたときのリスナーインターフェース。
     */
    public interface OnAllMenuPanelAdapterListener {
        /**
         * その他パネルをタップしたときのイベント。
         *
         * @param actionId アクションID
         */
        void click(final int actionId);
    }

    /**
     * その他パネルに表示するAdapter。
     */
    public class AllMenuPanelAdapter extends ArrayAdapter<ActionInfo> {
        /**
         * This is a one-shot listener: onClick clears it before calling it, so it fires at most
         * once for each assignment.
         */
        public OnAllMenuPanelAdapterListener listener = null;

        /**
         * コンストラクタ
         *
         * @param context    Context
         * @param actionInfo actionList
         */
        public AllMenuPanelAdapter(final Context context, final List<ActionInfo> actionInfo) {
            super(context, R.layout.dialog_allmenu_panel_item, actionInfo);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = (View) App.inflate(this.getContext(), R.layout.dialog_allmenu_panel_item, parent, false);
            }
            // getView reads the outer theme field each time, so rows drawn after applySettings
            // pick up the new theme.
            final ActionInfo item = this.getItem(position);
            final View panelView = view.findViewById(R.id.DialogAllMenuItemPanel);
            panelView.setBackgroundDrawable(theme.getAllMenuPanelItemSelector());
            final ImageView iconImageView = (ImageView) view.findViewById(R.id.DialogAllMenuItemIconImageView);
            // Any load still pending for this recycled ImageView is cancelled, so an earlier row's
            // icon cannot land on this row.
            AsyncImageViewLoader.cancelTask(iconImageView);
            // status is read once and captured, so the cache lookup and any background load use
            // the same value.
            final int status = MainController.getInstance().getActionToolbarManager()
                    .getStatus(3, item.getActionId());
            final Bitmap bitmap = MainController.getInstance().getActionToolbarManager()
                    .getIconCache(item.getActionId(), status, ActionToolbarManager.IconColor.AllMenupanel, theme);
            // On a cache miss the icon is loaded through AsyncImageViewLoader on App's handler;
            // the task reports its cancel flag through isCancel.
            if (bitmap == null) {
                AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {
                    private boolean cancel = false;

                    @Override
                    public void cancel() {
                        this.cancel = true;
                    }

                    @Override
                    public boolean isCancel() {
                        return this.cancel;
                    }

                    @Override
                    public Bitmap loadImage() {
                        return MainController.getInstance().getActionToolbarManager()
                                .getIcon(item.getActionId(), status,
                                        ActionToolbarManager.IconColor.AllMenupanel, theme);
                    }
                });
            } else {
                // On a cache hit the bitmap is set at once, with no background task.
                iconImageView.setImageBitmap(bitmap);
            }
            final TextView nameTextView = (TextView) view.findViewById(R.id.DialogAllMenuItemNameTextView);
            // The text size is read from the configuration on every bind, so a change shows on
            // rows drawn afterwards.
            nameTextView.setTextSize(MainController.getInstance().getConfigrationStatus().allMenuPanelTextSize);
            nameTextView.setText(item.getActionName());
            nameTextView.setTextColor(theme.getAllMenuiconPanelForeground());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null) {
                        // The listener is copied and cleared before the call, so a second tap
                        // before it is assigned again does not reach it.
                        final OnAllMenuPanelAdapterListener l = listener;
                        listener = null;
                        l.click(item.getActionId());
                    }
                    // The action runs 200 ms later on App's handler whether or not a listener was
                    // set, and each tap schedules its own run.
                    App.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainController.getInstance().executeActionId(item.getActionId(), null);
                        }
                    }, 200);
                }
            });
            return view;
        }
    }

    /**
     * その他ダイアログ用のAdapter。
     */
    public class AllMenuAdapter extends ArrayAdapter<ActionInfo> {
        /**
         * コンストラクタ
         *
         * @param context    Context
         * @param actionInfo actionList
         */
        public AllMenuAdapter(final Context context, final List<ActionInfo> actionInfo) {
            super(context, R.layout.dialog_allmenu_item, actionInfo);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // This adapter tests convertView rather than view, with the same effect because view
            // starts as convertView.
            if (convertView == null) {
                view = (View) App.inflate(activity, R.layout.dialog_allmenu_item, parent, false);
            }
            final ActionInfo item = this.getItem(position);
            final ImageView iconImageView = (ImageView) view.findViewById(R.id.DialogAllMenuItemIconImageView);
            AsyncImageViewLoader.cancelTask(iconImageView);
            final int status = MainController.getInstance().getActionToolbarManager()
                    .getStatus(3, item.getActionId());
            final Bitmap bitmap = MainController.getInstance().getActionToolbarManager()
                    .getIconCache(item.getActionId(), status, ActionToolbarManager.IconColor.Theme, theme);
            if (bitmap == null) {
                AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {
                    private boolean cancel = false;

                    @Override
                    public void cancel() {
                        this.cancel = true;
                    }

                    @Override
                    public boolean isCancel() {
                        return this.cancel;
                    }

                    @Override
                    public Bitmap loadImage() {
                        return MainController.getInstance().getActionToolbarManager()
                                .getIcon(item.getActionId(), status, ActionToolbarManager.IconColor.Theme, theme);
                    }
                });
            } else {
                iconImageView.setImageBitmap(bitmap);
            }
            final TextView nameTextView = (TextView) view.findViewById(R.id.DialogAllMenuItemNameTextView);
            nameTextView.setText(item.getActionName());
            return view;
        }

        /**
         * ブラウザの状態が変わったことを通知する。
         */
        public void notifyChangeBrowserState() {
            // Returns without doing anything when there is no MainController instance.
            if (MainController.getInstance() == null) {
                return;
            }
            final ActionToolbarManager manager = MainController.getInstance()
                    .getActionToolbarManager();
            boolean changed = false;
            // Ids 0 through 119 are all checked, with no stop at the first change, and the list is
            // refreshed once only if any id changed. For example, a change on id 7 alone still
            // leads to a single notifyDataSetChanged.
            for (int i = 0; i < 120; i++) {
                if (manager.isChangeStatus(3, i)) {
                    changed = true;
                }
            }
            if (changed) {
                notifyDataSetChanged();
            }
        }
    }
}
