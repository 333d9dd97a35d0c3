/*
 * Shows a popup list of toolbar actions picked by a comma-separated preference of action ids, and
 * runs the action that is tapped. init inflates the layout, builds the item list and the adapter
 * wrapping that same list, then hides the view. applySettings needs the ListView that init finds,
 * and it picks up theme, divider, text size and menu list changes, each raising isChangeSettings.
 * show places the view by gravity, refreshes the adapter only when that flag or a browser-state
 * change calls for it, then fades in. hide and notifyBackKey fade the view out, and the inner
 * adapter draws rows from the view's current theme, icon color, text size and padding fields.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Menu;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.IImageLoadTask;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * メニューレイアウトのビュー
 */
public class MenuView extends FrameLayout implements IHabitView, IBackKeyView {
    /**
     * show and hide both return at once when this already holds the requested state, so repeated
     * calls do nothing.
     */
    public boolean isVisible = false;
    /** 利用判定 */
    public boolean isUse = false;

    /** コンテキスト */
    private Context context = null;

    /** アクション一覧 */
    private List<MenuItem> menuItemList = new ArrayList<>();

    /** テーマ設定 */
    private ThemeInfo theme = null;
    /** アイコンの背景色のタイプ */
    private ActionToolbarManager.IconColor iconColorType = ActionToolbarManager.IconColor.Menu;

    /** メニューのアダプタ */
    private MenuListAdapter adapter = null;
    /** メニューレイアウトのリストビュー */
    private ListView listView = null;
    /** 多重にメニューが起動しないようにするフラグ */
    private boolean isFirst = true;

    /** アニメーション */
    private ObjectAnimator animator = null;

    /** テキストサイズ */
    private int textSize = 0;
    /** メニュー名を折り返すか */
    boolean isReflowMenuName = false;
    /** 区切り線を表示するか */
    private boolean isShowDivider = true;
    /** 項目の上下の余白 */
    private int dividerHeight = 0;
    /** デプロイ済みか */
    private boolean deployed = false;

    /** メニューの設定値をリロードするか */
    private boolean isChangeSettings = false;
    /** 選択中になっているテーマのタイプ設定値 */
    private int iconColorTypeInt = -1;
    /** 区切り線の設定値 */
    private int dividerColor = 0;
    /** 背景色の設定値 */
    private int backgroundColor = 0;

    /** ブラウザの状態が変化したか */
    private boolean isChangeBrowserState = true;

    /** メニュー設定値 */
    private String menuValue = "";

    /**
     * コンストラクタ
     * @param context
     */
    public MenuView(Context context) {
        super(context);

        this.context = context;

        // Theme and text settings are read here, so getView has values even before applySettings
        // runs.
        theme = ThemeManager.getSelectThemeInfo();
        this.textSize = App.getPreferenceInt("conf_ui_menu_textsize", 14);
        isReflowMenuName = App.getPreferenceBoolean("conf_ui_menu_name_reflow", false);
    }

    /**
     * アクション一覧の取得
     * @return
     */
    private boolean createMenuItemList() {
        boolean isReloadMenu = false;
        // Rebuilds only when the preference string differs from the one kept in menuValue;
        // otherwise it returns false and the list is left as it is.
        final String tempValue = App.getPreferenceString("conf_menulist_checks", "21,12,15,40,75,76,41,19,18,17");
        if (!menuValue.equals(tempValue)) {
            menuValue = tempValue;
            // Pattern.quote makes the comma a literal for split.
            final String[] items = menuValue.split(Pattern.quote(","));
            isUse = false;
            // When the first token is empty, the list is simply cleared and a reload is still
            // reported.
            if (items.length != 0 && items[0] != null && !items[0].isEmpty()) {
                menuItemList.clear();
                for (String item : items) {
                    if (Is.isBlank(item)) continue;

                    // A non-numeric token makes Integer.parseInt throw NumberFormatException,
                    // which is not caught here.
                    final int id = Integer.parseInt(item);
                    // Ids 0 and 20 are skipped; for "21,0,12" only 21 and 12 become items and
                    // isUse turns true.
                    if (id != 0 && id != 20) {
                        isUse = true;
                        MenuItem menuItem = new MenuItem();
                        menuItem.actionId = id;
                        menuItem.actionName = ActionToolbarManager.getActionName(id);
                        // An id with no name is dropped, though it has already set isUse.
                        if (menuItem.actionName != null) {
                            menuItemList.add(menuItem);
                            // The return value is ignored here; show calls the same method later
                            // and uses its result to decide on a refresh.
                            MainController.getInstance().getActionToolbarManager().isChangeStatus(2, menuItem.actionId);
                        }
                    }
                }
                // menuItemList is the list the adapter wraps, so these edits appear after the next
                // notifyDataSetChanged.
                isReloadMenu = true;
            } else {
                menuItemList.clear();
                isReloadMenu = true;
            }
        }
        return isReloadMenu;
    }

    /**
     * メニューの幅を広げる
     */
    private void setMaxWidth() {
        // 最大の文字列を取得しビューの幅を広げる
        final String[] items = ActionToolbarManager.getActionNameList();
        // Width comes from the longest name among all actions, not only the chosen ones, so the
        // menu keeps one width whatever items are picked.
        if (items == null || items.length == 0) return;
        String str = "";
        for (String item : items) {
            if (Is.isBlank(item)) continue;
            if (item.length() > str.length()) {
                str = item;
            }
        }
        // Four spaces plus 47dp and 10dp pad the text; for example, at 2px per dp a name measuring
        // 120px gives 120 + 94 + 20 = 234px.
        float w = UIUtil.getTextWidth(str + "    ", this.textSize);
        final int defaultWidthDp = 47;
        final int defaultSpaceDp = 10;
        w += UIUtil.convertDpPx(defaultWidthDp) + UIUtil.convertDpPx(defaultSpaceDp);

        final Point size = App.getWindowSize();
        // The width is capped by the max-width preference in dp and then by 80% of the window, so
        // a 1080px-wide window caps it at 864px.
        int maxWidth = UIUtil.convertDpPx(App.getPreferenceInt("conf_ui_menu_max_width", App.getInt(R.integer.ui_menu_max_width)));
        if (w > maxWidth) {
            w = maxWidth;
        }
        if (w > size.x * 0.8f) {
            w = size.x * 0.8f;
        }

        // The width goes on the ListView, while notifyDeployed sets this frame to wrap content
        // around it.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = (int)w;
        listView.setLayoutParams(params);
    }

    /**
     * {@inheritDoc}
     * @see jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView#applySettings(ScreenState, ThemeInfo, boolean)
     */
    @Override
    public void applySettings(ScreenState screenstate, ThemeInfo theme, boolean isInit) {
        // メニューのリフローを適用
        this.isReflowMenuName = App.getPreferenceBoolean("conf_ui_menu_name_reflow", false);

        // Stored for getView, which reads this.theme for text, highlight and icon colors.
        this.theme = theme;

        final boolean isApplyAppIconMenu = theme.isApplyAppIconMenu();
        int tempInt = isApplyAppIconMenu ? 1 : 0;
        // iconColorTypeInt starts at -1, so the first call always marks a change; iconColorType is
        // set to Menu whichever way the theme flag points.
        if (tempInt != iconColorTypeInt) {
            iconColorTypeInt = tempInt;
            iconColorType = ActionToolbarManager.IconColor.Menu;

            isChangeSettings = true;
        }
        if (dividerColor != theme.getMenuForeground()) {
            dividerColor = theme.getMenuForeground();
            // When dividers are off, only the color is stored, so turning them back on uses the
            // latest color.
            if (isShowDivider) {
                listView.setDivider(new ColorDrawable(dividerColor));
                listView.setDividerHeight(UIUtil.convertDpPx(1));
            }
            isChangeSettings = true;
        }

        boolean showDivider = App.getPreferenceBoolean("dialog_ui_menu_show_divider", true);
        // dividerHeight is 0 until the first run, which forces this block once; it is also each
        // row's top and bottom padding, 12dp with divider lines and 8dp without.
        if (dividerHeight == 0 || showDivider != isShowDivider) {
            isShowDivider = showDivider;
            if (isShowDivider) {
                dividerHeight = UIUtil.convertDpPx(12);
                listView.setDivider(new ColorDrawable(dividerColor));
                listView.setDividerHeight(UIUtil.convertDpPx(1));
            } else {
                dividerHeight = UIUtil.convertDpPx(8);
                listView.setDivider(null);
                listView.setDividerHeight(0);
            }
            isChangeSettings = true;
        }

        // The background goes on the ListView, and row backgrounds draw only the pressed state, so
        // this color shows behind the rows.
        if (backgroundColor != theme.getMenuBackground()) {
            backgroundColor = theme.getMenuBackground();
            listView.setBackgroundColor(backgroundColor);
            isChangeSettings = true;
        }
        // メニュー一覧のインスタンス取得
        if (createMenuItemList()) isChangeSettings = true;

        // テキストサイズを変更
        int size = App.getPreferenceInt("conf_ui_menu_textsize", 14);
        // A text size change only marks a refresh; rows pick it up when getView runs again.
        if (size != this.textSize) {
            this.textSize = size;
            isChangeSettings = true;
        }

        // 一番長い文字列の長さを取得する
        setMaxWidth();
    }

    /**
     * {@inheritDoc}
     * @see IHabitView#destroy()
     */
    @Override
    public void destroy() {
    }

    /**
     * メニューを隠す
     * @param args
     */
    public void hide(final MainController.UIEventArgs args) {
        if (isVisible) {
            isVisible = false;

            // A running fade-in is cancelled first, so only one animator drives alpha.
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
                animator = null;
            }
            // notifyHideMenu is skipped when args flag address-bar or tab-list focus.
            if (!args.isFocusAddressbar && !args.isFocusTabList) {
                MainController.getInstance().notifyHideMenu(args);
            }

            if (MainController.getInstance().getConfigrationStatus().isEnableUIAnimation) {
                animator = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
                animator.setDuration(UIUtil.UI_PARTS_ANIMATE_ALPHA_DULATION);
                animator.addListener(new Animator.AnimatorListener() {
                    /**
                     * {@inheritDoc}
                     * @see android.animation.Animator.AnimatorListener#onAnimationCancel(Animator)
                     */
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    /**
                     * {@inheritDoc}
                     * @see android.animation.Animator.AnimatorListener#onAnimationEnd(Animator)
                     */
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Android's cancel also calls onAnimationEnd; show sets isVisible before
                        // cancelling this fade-out, so this check keeps a re-shown menu from
                        // turning GONE.
                        if (!isVisible) {
                            setVisibility(GONE);
                        }
                    }

                    /**
                     * {@inheritDoc}
                     * @see android.animation.Animator.AnimatorListener#onAnimationRepeat(Animator)
                     */
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    /**
                     * {@inheritDoc}
                     * @see android.animation.Animator.AnimatorListener#onAnimationStart(Animator)
                     */
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });

                animator.start();
            } else {
                setVisibility(GONE);
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see IHabitView#init()
     */
    @Override
    public void init() {
        // Inflated without attaching, then added through UIUtil.addView.
        ViewGroup layout = (ViewGroup) App.inflate(context, R.layout.component_menu_layout, this, false);
        UIUtil.addView(this, layout);

        // ListViewの設定
        listView = (ListView) layout.findViewById(R.id.MenuLayoutListView);
        // メニューの一覧を設定
        createMenuItemList();
        // The adapter wraps menuItemList itself rather than a copy, so later rebuilds reuse it.
        adapter = new MenuListAdapter(context, menuItemList);
        listView.setAdapter(adapter);

        setMaxWidth();

        // Starts hidden, matching isVisible being false.
        setVisibility(GONE);
    }

    /**
     * デプロイ済みか
     * @return
     */
    @Override
    public boolean isDeployed() {
        return deployed;
    }

    /**
     * バックキーの押下を通知する
     * @return true:バックキーを処理した false:処理していない
     */
    @Override
    public boolean notifyBackKey() {
        boolean isConsume = false;
        // Back is consumed only while the menu is showing.
        if (isVisible) {
            // メニューを隠す
            final MainController.UIEventArgs args = new MainController.UIEventArgs(false, false, false);
            hide(args);
            isConsume = true;
        }
        return isConsume;
    }

    /**
     * ブラウザ状態の変化を通知する
     */
    @Override
    public void notifyChangedBrowserState() {
        // Cleared by the next show, which then polls every item's status.
        this.isChangeBrowserState = true;
    }

    /**
     * スクリーンステータス変更通知
     * @param screenstate
     */
    @Override
    public void notifyChangedScreenState(ScreenState screenstate) {

    }

    /**
     * デプロイ処理
     */
    @Override
    public void notifyDeployed() {
        deployed = true;

        // Wrap content lets this frame take the width that setMaxWidth put on the list.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.setLayoutParams(params);
    }

    /**
     * デプロイ解除処理
     */
    @Override
    public void notifyUndeployed() {
        deployed = false;
    }

    /**
     * メニューを表示する
     * @param vtype 縦方向の位置
     * @param htype 横方向の位置
     */
    public void show(int vtype, int htype, final MainController.UIEventArgs args) {
        if (!isVisible) {
            isVisible = true;

            // Any item whose status call returns true forces a refresh, so getView redraws its
            // icon with the current status.
            if (this.isChangeBrowserState) {
                this.isChangeBrowserState = false;
                for (MenuItem item : menuItemList) {
                    boolean islast = MainController.getInstance().getActionToolbarManager().isChangeStatus(2, item.actionId);
                    if (islast) {
                        isChangeSettings = true;
                    }
                }
            }

            if (isChangeSettings) {
                adapter.notifyDataSetChanged();
            }
            // Cleared whether or not a refresh ran, so later shows skip the refresh until
            // something changes again.
            isChangeSettings = false;

            final int margin = UIUtil.convertDpPx(1); // get Pixel

            // メニューレイアウトの表示位置を設定
            FrameLayout.LayoutParams params = (LayoutParams)this.getLayoutParams();
            // 縦横の配置を決定する
            params.gravity = (vtype == 0 ? Gravity.TOP : Gravity.BOTTOM) | (htype == 0 ? Gravity.LEFT : (htype == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT));
            // 配置量を設定
            params.setMargins(margin, margin, margin, margin);
            // Gravity follows vtype and htype: vtype 0 is top and anything else bottom; htype 0 is
            // left, 1 is center and anything else right, so (1, 2) gives BOTTOM|RIGHT with 1dp
            // margins.
            this.setLayoutParams(params);

            // A fade-out still running is cancelled; isVisible is already true, so its end handler
            // leaves the view shown.
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
                animator = null;
            }

            MainController.getInstance().notifyShowMenu(args);

            if (MainController.getInstance().getConfigrationStatus().isEnableUIAnimation) {
                // Alpha is zeroed before the view becomes visible, so the fade starts from
                // transparent instead of the last alpha.
                this.setAlpha(0.0f);
                this.setVisibility(VISIBLE);
                animator = ObjectAnimator.ofFloat(this, "alpha", 1.0f);
                animator.setDuration(UIUtil.UI_PARTS_ANIMATE_ALPHA_DULATION);
                animator.start();
            } else {
                this.setAlpha(1.0f);
                this.setVisibility(VISIBLE);
            }

            // Re-arms the tap guard, then scrolls back to the first item.
            isFirst = true;
            listView.setSelection(0);
        }
    }

    /**
     * メニューの項目
     */
    class MenuItem {
        /** アクションのID */
        public int actionId = 0;
        /** アクションの表示名 */
        public String actionName = null;
    }

    /**
     * メニューのアダプタークラス
     */
    class MenuListAdapter extends ArrayAdapter<MenuItem> {
        /** アクション一覧 */
        private List<MenuItem> items = null;

        /**
         * コンストラクタ
         * @param context
         * @param items
         */
        public MenuListAdapter(Context context, List<MenuItem> items) {
            // Passes the same list to ArrayAdapter, so counts and positions follow menuItemList.
            super(context, R.layout.component_menu_layout_item, items);

            this.items = items;
        }

        /**
         * アクション一覧の取得
         * @return
         */
        public List<MenuItem> getItems() {
            return this.items;
        }

        /**
         * {@inheritDoc}
         * @see android.widget.Adapter#getView(int, View, ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;

            // A recycled row is reused, so every field below is set again on each bind.
            if (convertView == null) {
                view = (View) App.inflate(MenuView.this.context, R.layout.component_menu_layout_item, null, false);
            } else {
                view = convertView;
            }

            final MenuItem item = items.get(position);

            ImageView iconImageView = (ImageView)view.findViewById(R.id.MenuLayoutItemIconImageView);
            // アイコンを表示
            AsyncImageViewLoader.cancelTask(iconImageView);
            // The status is read once and captured by the load task, so an icon loaded later
            // matches the status at bind time.
            final int status = MainController.getInstance().getActionToolbarManager().getStatus(2, item.actionId);
            Bitmap bitmap = MainController.getInstance().getActionToolbarManager().getIconCache(item.actionId, status, iconColorType, theme);
            // On a cache miss the icon is loaded through AsyncImageViewLoader with the app
            // handler; a hit is set at once.
            if (bitmap == null) {
                AsyncImageViewLoader.loadImage(App.getHandler(), iconImageView, new IImageLoadTask() {
                    /** キャンセルフラグ */
                    private boolean cancel = false;

                    /**
                     * キャンセルする
                     */
                    @Override
                    public void cancel() {
                        cancel = true;
                    }

                    /**
                     * キャンセルフラグ
                     * @return
                     */
                    @Override
                    public boolean isCancel() {
                        return cancel;
                    }

                    /**
                     * 画像の読み込み
                     */
                    @Override
                    public Bitmap loadImage() {
                        // Uses the same id, status, color type and theme as the cache lookup.
                        return MainController.getInstance().getActionToolbarManager().getIcon(item.actionId, status, iconColorType, theme);
                    }
                });
            } else {
                iconImageView.setImageBitmap(bitmap);
            }

            TextView nameTextView = (TextView)view.findViewById(R.id.MenuLayoutItemNameTextView);
            nameTextView.setTextColor(theme.getMenuForeground());
            nameTextView.setText(item.actionName);
            nameTextView.setTextSize((float)textSize);
            // Names stay on one line unless reflow is on.
            nameTextView.setSingleLine(!isReflowMenuName);

            view.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 * @see View.OnClickListener#onClick(View)
                 */
                @Override
                public void onClick(View v) {
                    // Only the first tap after show runs an action; taps before the menu hides are
                    // ignored until show resets isFirst.
                    if (isFirst) {
                        isFirst = false;

                        // メニューを隠す
                        hide(new MainController.UIEventArgs(false, false, false));
                        // アクションを実行
                        MainController.getInstance().executeActionId(item.actionId, null);
                    }
                }
            });

            // Only the pressed state gets a color, so at rest no row background is drawn and the
            // list background shows through.
            StateListDrawable sd = new StateListDrawable();
            sd.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(theme.getMenuHighlight()));
            view.setBackgroundDrawable(sd);

            // Padding is rewritten only when it differs from dividerHeight, and it is applied to
            // both top and bottom.
            if (view.getPaddingTop() != dividerHeight) {
                view.setPadding(view.getPaddingLeft(), dividerHeight, view.getPaddingRight(), dividerHeight);
            }

            return view;
        }
    }
}
