/*
 * Full-screen overlay that watches touches starting on narrow strips along the left and right
 * edges and decides whether to open one of two radial quick menus or pass the touch on to the
 * browser's content panel. init must run first: it inflates the layout with the strips and labels,
 * builds both radial views, installs the touch listener, and sizes the strips once after the first
 * layout. applySettings, preferences and the theme later re-size and re-colour the strips. In
 * slide mode a sideways drag opens the menu. In touch mode a press opens it at once. showLeftMenu
 * and showRightMenu open a menu centred on the view, which onTouchEvent and notifyBackKey then
 * drive.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.IBackKeyView;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * クイックメニュー表示
 */
public class QuickmenuView extends FrameLayout implements IHabitView, IBackKeyView {

    // ******************************************************
    // [Fields]
    // ******************************************************

    /**
     * 斜め移動許容範囲（縦）
     */
    private static final int diffHeight = UIUtil.convertDpPx(50);

    /**
     * 横移動許容範囲（横）
     */
    private static final int diffWidth = UIUtil.convertDpPx(80);

    /**
     * コンテキスト
     */
    private Context context = null;

    /**
     * テーマ情報
     */
    private ThemeInfo theme = ThemeManager.getSelectThemeInfo();

    /**
     * クイックメニュー（左）
     */
    private QuickmenuRadialView leftRadialView = null;

    /**
     * クイックメニュー（右）
     */
    private QuickmenuRadialView rightRadialView = null;

    /**
     * 左スライドバーエリア
     */
    private FrameLayout startLineLeft = null;

    /**
     * 右スライドバーエリア
     */
    private FrameLayout startLineRight = null;

    /**
     * 選択項目ラベル
     */
    private TextView labelTop = null;

    /**
     * 実行動作ラベル
     */
    private TextView labelBottom = null;

    /**
     * 左スライドバー使用
     */
    public boolean useLeftRadialView = false;

    /**
     * 右スライドバー使用
     */
    public boolean useRightRadialView = false;

    /**
     * クイックメニュー有効状態
     */
    private boolean enableQuickmenu = true;

    /**
     * 左スライドバー有効状態
     */
    private boolean enableLeftRadialView = false;

    /**
     * 右スライドバー有効状態
     */
    private boolean enableRightRadialView = false;

    /**
     * 左クイックメニュー表示状態
     */
    private boolean isShowLeftRadialMenu = false;

    /**
     * 右クイックメニュー表示状態
     */
    private boolean isShowRightRadialMenu = false;

    /**
     * 自身の展開状態
     */
    private boolean deployed = false;

    /**
     * クイックメニュー起動X座標
     */
    private float quickMenuX = 0;

    /**
     * クイックメニュー起動Y座標
     */
    private float quickMenuY = 0;

    /**
     * クイックメニュー表示状態
     */
    private boolean isStartQuickMenu = false;

    /**
     * クイックメニュー開始状態
     */
    private boolean isStartedQuickMenu = false;

    /**
     * クイックメニュー起動するためのタッチダウンイベント
     */
    private MotionEvent touchDownEvent = null;

    /**
     * 開始クイックメニュー
     */
    private QuickmenuRadialView nowQuickmenuRaialView = null;

    /**
     * クイックメニュー起動時間待ち用ID
     */
    private long startQuickMenuId = 0;

    /**
     * スライドバー背景色（前回値）
     */
    private int beforeBackground = 0;

    /**
     * スライドバー幅（前回値）
     */
    private int beforeLineWidth = 0;

    /**
     * 左スライドバー縦位置の上端位置（前回値）
     */
    private int quickMenuLeftStartY = 0;

    /**
     * 左スライドバー縦位置の下端位置（前回値）
     */
    private int quickMenuLeftEndY = 0;

    /**
     * 右スライドバー縦位置の上端位置（前回値）
     */
    private int quickMenuRightStartY = 0;

    /**
     * 右スライドバー縦位置の下端位置（前回値）
     */
    private int quickMenuRightEndY = 0;

    /**
     * スライドバーの有効/無効
     */
    private boolean showStartLine = false;

    /**
     * タッチ状態
     */
    private boolean isDown = false;


    // ******************************************************
    // [Constructors]
    // ******************************************************

    /**
     * コンストラクタ
     * @param context
     */
    public QuickmenuView(Context context) {
        // The context is kept because init needs it to inflate the layout and to build both radial
        // views.
        super(context);
        this.context = context;
    }


    // ******************************************************
    // [Methods]
    // ******************************************************

    /**
     * ブラウザにタッチイベントを移す
     * @param me
     */
    private void dispatchBrowserTouchEvent(MotionEvent me) {
        // ブラウザにタッチイベントを移す
        try {
            // Events are delivered in this view's coordinates and go unchanged to the content
            // panel. The lookup and the dispatch sit in a try so a failure is logged and the
            // gesture carries on.
            MainController.getInstance().getUiManager().getContentInnerPanel().dispatchTouchEvent(me);
        }
        catch (Exception e) {
            Util.LogError(e);
        }
        // ブラウザに移したタッチイベントを破棄
        try {
            // This method owns the event it receives and recycles it. Callers pass either the
            // stored touch-down copy or a fresh MotionEvent.obtain copy, and must not touch it
            // afterwards.
            me.recycle();
        }
        catch (Exception e) {
            Util.LogError(e);
        }
    }


    /**
     * 起動線を消す
     */
    private void hideStartLine() {
        // GONE rather than INVISIBLE, so the strips take no space until a slide touch makes them
        // VISIBLE again.
        this.startLineLeft.setVisibility(View.GONE);
        this.startLineRight.setVisibility(View.GONE);
    }

    /**
     * クイックメニュー起動用のタッチダウンイベントを消す
     */
    private void recycleOnTouchDownEvent() {
        // The null guard means this can be called any number of times, for example on every
        // slide-mode touch-down, without recycling one event twice.
        if (this.touchDownEvent != null) {
            this.touchDownEvent.recycle();
            this.touchDownEvent = null;
        }
    }

    /**
     * タッチイベントの設定
     */
    private void setTouchEvent() {
        // Returning false lets the event fall through to onTouchEvent below, which serves menus
        // opened by showLeftMenu or showRightMenu. Returning true on a touch-down keeps the rest
        // of the gesture coming here.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, final MotionEvent event) {

                // イベント処理済みフラグ
                boolean handled = false;

                // クイックメニューが無効状態
                // もしくはスライドバーが使用されていないなら何もしない
                if (enableQuickmenu == false
                        || (useLeftRadialView != true && useRightRadialView != true)
                        // キーボード表示中は何もしない
                        || MainController.getInstance().getConfigrationStatus().isShowKeyboard == true
                        // システムバー表示中は何もしない
                        || MainController.getInstance().getConfigrationStatus().isShowSystemBar == true) {
                    // The keyboard is checked twice: notifyChangedScreenState clears
                    // enableQuickmenu, and the controller's configuration status is read here.
                    return handled;
                }

                // スライド起動設定
                if (MainController.getInstance().getConfigrationStatus().isQuickmenuTriggerSlide) {
                    // Slide mode. A touch-down on a strip is held back. The gesture is then
                    // resolved by what comes first: a sideways drag opens the menu, a vertical
                    // drag or a 750 ms hold hands it to the browser, and a short tap is replayed
                    // to the browser.
                    try {
                        // タッチ位置取得
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The touch-down point is the origin that every later move is measured
                            // against, both for the click range and for the 50 dp vertical and 80
                            // dp sideways limits.
                            quickMenuX = event.getX();
                            quickMenuY = event.getY();
                            isStartQuickMenu = false;
                            // isStartQuickMenu means the decision is still pending.
                            // isStartedQuickMenu stays true from a strip hit until the finger
                            // lifts, so moves and the lift are still forwarded after a hand-off to
                            // the browser.
                            isStartedQuickMenu = false;

                            // タッチダウンイベント破棄
                            recycleOnTouchDownEvent();

                            // 左スライドバー
                            if (event.getX() <= beforeLineWidth) {
                                // A hit needs x within the strip width and y inside the strip's
                                // vertical range set by setStartLineStatus. Both are 0 until that
                                // method has run with a positive height.
                                if (useLeftRadialView == true
                                        && quickMenuLeftStartY <= event.getY()
                                        && event.getY() <= quickMenuLeftEndY) {
                                    isStartQuickMenu = true;
                                    if (showStartLine == true) {
                                        startLineLeft.setVisibility(View.VISIBLE);
                                    }
                                    nowQuickmenuRaialView = leftRadialView;
                                }
                            }
                            // 右スライドバー
                            else if (getMeasuredWidth() - beforeLineWidth <= event.getX()) {
                                // The right strip covers x from the measured width minus the strip
                                // width up to the edge. With a 1080 px view and 40 px strips, x of
                                // 1040 or more counts.
                                if (useRightRadialView == true
                                        && quickMenuRightStartY <= event.getY()
                                        && event.getY() <= quickMenuRightEndY) {
                                    isStartQuickMenu = true;
                                    if (showStartLine == true) {
                                        startLineRight.setVisibility(View.VISIBLE);
                                    }
                                    nowQuickmenuRaialView = rightRadialView;
                                }
                            }

                            // クイックメニュー起動動作開始
                            if (isStartQuickMenu == true) {
                                // The current time serves as a token for this gesture. The delayed
                                // task below acts only if no move beyond the click range and no
                                // touch-up has replaced the token in the meantime.
                                final long id = System.currentTimeMillis();
                                startQuickMenuId = id;
                                isStartedQuickMenu = true;
                                recycleOnTouchDownEvent();
                                // A copy is kept because the system reuses the incoming event
                                // object after this call returns.
                                touchDownEvent = MotionEvent.obtain(event);

                                // 一定時間移動しなければタッチイベントをブラウザに移す
                                App.getHandler().postDelayed(new Runnable() {
                                    // If the finger stays still for 750 ms, the held touch-down
                                    // reaches the browser, so a long press on a strip still works
                                    // on the page.
                                    public void run() {
                                        // 移動していない場合のみ
                                        if (id == startQuickMenuId) {
                                            // タッチイベント退避
                                            final MotionEvent tempTouchDownEvent = touchDownEvent;
                                            // The field is cleared before dispatching, because
                                            // dispatchBrowserTouchEvent recycles the event.
                                            // isStartedQuickMenu stays true, so later moves and
                                            // the lift follow it to the browser.
                                            touchDownEvent = null;

                                            // タッチダウンイベントが取得できた場合のみ
                                            if (tempTouchDownEvent != null) {
                                                // イベント開始していないにする
                                                isStartQuickMenu = false;

                                                // 再度イベント起動されることを防ぐ
                                                hideStartLine();

                                                // ブラウザにタッチイベントを移す
                                                dispatchBrowserTouchEvent(tempTouchDownEvent);
                                            }
                                        }
                                    }
                                }, 750L);
                                // このイベントを消費してイベント移譲処理停止
                                handled = true;
                            }
                        }
                        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // クイックメニュー起動動作中
                            if (isStartQuickMenu == true) {
                                // 指定した範囲より移動した場合は待ち時間をリセットする
                                if (Math.abs(quickMenuX - event.getX()) > UIUtil.CLICK_RANGE || Math.abs(quickMenuY - event.getY()) > UIUtil.CLICK_RANGE) {
                                    // Replacing the token makes the pending 750 ms task do nothing
                                    // once the finger has clearly moved.
                                    startQuickMenuId = System.currentTimeMillis();
                                }

                                // 斜め移動された場合は上下のスライドだと認識する
                                if (Math.abs(quickMenuY - event.getY()) > diffHeight) {
                                    // イベント起動フラグOFF
                                    isStartQuickMenu = false;

                                    // スライドバー非表示
                                    hideStartLine();

                                    // 移されていなかったイベント処理
                                    if (touchDownEvent != null) {
                                        // The held touch-down is moved to the current point, so
                                        // the browser's scroll starts here and does not jump from
                                        // the original press.
                                        touchDownEvent.setLocation(event.getX(), event.getY());
                                        // ブラウザにタッチイベントを移す
                                        dispatchBrowserTouchEvent(touchDownEvent);
                                        touchDownEvent = null;
                                    }
                                    // 現在のイベントも流すことで垂直スクロールを可能にする
                                    dispatchBrowserTouchEvent(MotionEvent.obtain(event));
                                    // handled is still false here, and isStartedQuickMenu stays
                                    // true, so the following moves take the forwarding branch
                                    // below.
                                    return handled;
                                }
                                else if (Math.abs(quickMenuX - event.getX()) > diffWidth) {
                                    // Clearing both flags ends forwarding. The held touch-down is
                                    // not sent and is recycled by the final block on the next
                                    // event.
                                    isStartQuickMenu = false;
                                    isStartedQuickMenu = false;
                                    hideStartLine();
                                    // クイックメニュー表示
                                    nowQuickmenuRaialView.show(event.getX(), event.getY());
                                    return handled;
                                }
                            }
                            else if (isStartedQuickMenu == true) {
                                // 現在のイベントをブラウザに移す
                                dispatchBrowserTouchEvent(MotionEvent.obtain(event));
                            }
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A new token cancels any pending 750 ms task, so it cannot send a
                            // touch-down after the finger has already lifted.
                            startQuickMenuId = System.currentTimeMillis();

                            // スライドバー非表示
                            hideStartLine();

                            // Still pending with the menu not shown means a short tap on a strip.
                            // The held touch-down and this touch-up are both replayed, so the page
                            // sees a complete tap.
                            if (isStartQuickMenu == true && nowQuickmenuRaialView.getVisibility() == View.INVISIBLE) {
                                isStartQuickMenu = false;

                                // タッチダウンイベントをブラウザに移す
                                if (touchDownEvent != null) {
                                    dispatchBrowserTouchEvent(touchDownEvent);
                                    touchDownEvent = null;
                                }

                                // 現在のイベントも流す
                                dispatchBrowserTouchEvent(MotionEvent.obtain(event));

                                // このイベントを消費してイベント移譲処理停止
                                handled = true;

                                return handled;
                            }
                            // ブラウザに移したタッチイベントは終了イベントも流す
                            else if (isStartQuickMenu == false && isStartedQuickMenu == true) {
                                // This branch runs after a hand-off by the timer or by a vertical
                                // drag. The browser receives the touch-up that ends the gesture it
                                // was given.
                                isStartedQuickMenu = false;
                                dispatchBrowserTouchEvent(MotionEvent.obtain(event));
                            }
                        }

                        // クイックメニュー表示中はクイックメニュー側で処理する（タッチダウン以外）
                        if (event.getAction() != MotionEvent.ACTION_DOWN
                                && nowQuickmenuRaialView.getVisibility() != View.INVISIBLE) {

                            // タッチダウン情報を破棄
                            recycleOnTouchDownEvent();

                            // クイックメニューの各種処理
                            handled = nowQuickmenuRaialView.gestureHandler(event, true);
                        }
                    }
                    catch (Exception e) {
                        // do_nothing
                    }
                }
                // タッチ起動設定
                else {
                    // Touch mode. A press on a strip shows the menu immediately at the finger and
                    // keeps a copy of the touch-down.
                    try {
                        // タッチ位置取得
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Unlike slide mode, a stale stored touch-down is only recycled when
                            // the press lands on a strip.
                            quickMenuX = event.getX();
                            quickMenuY = event.getY();
                            isStartQuickMenu = false;
                            isStartedQuickMenu = false;

                            // 左
                            if (event.getX() <= beforeLineWidth) {
                                if (quickMenuLeftStartY <= event.getY()
                                        && event.getY() <= quickMenuLeftEndY
                                        && useLeftRadialView == true) {
                                    // 起動フラグ
                                    isStartQuickMenu = true;

                                    // タッチダウンイベント破棄
                                    recycleOnTouchDownEvent();

                                    // タッチダウンイベント作成
                                    touchDownEvent = MotionEvent.obtain(event);

                                    // クイックメニュー表示
                                    nowQuickmenuRaialView = leftRadialView;
                                    // After show, the final block below passes this same
                                    // touch-down to the menu's gestureHandler if the view is no
                                    // longer INVISIBLE.
                                    nowQuickmenuRaialView.show(event.getX(), event.getY());
                                }
                            }
                            // 右
                            else if (getMeasuredWidth() - beforeLineWidth <= event.getX()) {
                                if (quickMenuRightStartY <= event.getY()
                                        && event.getY() <= quickMenuRightEndY
                                        && useRightRadialView == true) {
                                    // 起動フラグ
                                    isStartQuickMenu = true;

                                    // タッチダウンイベント破棄
                                    recycleOnTouchDownEvent();

                                    // タッチダウンイベント作成
                                    touchDownEvent = MotionEvent.obtain(event);

                                    // クイックメニュー表示
                                    nowQuickmenuRaialView = rightRadialView;
                                    nowQuickmenuRaialView.show(event.getX(), event.getY());
                                }
                            }
                        }
                        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // 位置移動していたら起動フラグをOFFに
                            if (Math.abs(quickMenuX - event.getX()) > UIUtil.CLICK_RANGE || Math.abs(quickMenuY - event.getY()) > UIUtil.CLICK_RANGE) {
                                // Once the finger leaves the click range, the touch is treated as
                                // a menu gesture and is not replayed to the browser on lift.
                                isStartQuickMenu = false;
                            }
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A press that stayed within the click range is replayed to the
                            // browser as a touch-down and touch-up pair, so taps on the strip
                            // still reach the page.
                            if (isStartQuickMenu == true) {
                                isStartQuickMenu = false;

                                // タッチダウンイベントをブラウザに移す
                                if (touchDownEvent != null) {
                                    dispatchBrowserTouchEvent(touchDownEvent);
                                    touchDownEvent = null;
                                }

                                // 現在のイベントも流す
                                dispatchBrowserTouchEvent(MotionEvent.obtain(event));
                            }
                        }

                        // クイックメニュー表示中はクイックメニュー側で処理する
                        if (nowQuickmenuRaialView.getVisibility() != View.INVISIBLE) {
                            // クイックメニューの各種処理
                            handled = nowQuickmenuRaialView.gestureHandler(event, true);
                        }
                    }
                    catch (Exception e) {
                        // do_nothing
                    }
                }

                // false unless the menu's gestureHandler took the event, in slide mode also a
                // touch-down held back on a strip.
                return handled;
            }
        });
    }


    // ******************************************************
    // [Interface Methods : Settings]
    // ******************************************************

    @Override
    public void applySettings(ScreenState state, ThemeInfo theme, boolean full) {
        // テーマ適用
        this.theme = theme;

        // 左スライドバー
        useLeftRadialView = this.leftRadialView.isUse();
        // The use and enable flags come from each radial view's own settings. "use" gates
        // edge-strip touches, and "enable" gates showLeftMenu and showRightMenu.
        enableLeftRadialView = this.leftRadialView.isEnable();
        // Each radial view is removed before it is added again, so the view is never added twice
        // while settings are applied.
        this.removeView(leftRadialView);
        UIUtil.addView(this, this.leftRadialView);
        this.leftRadialView.applySettings(theme);

        // 右スライドバー
        useRightRadialView = this.rightRadialView.isUse();
        enableRightRadialView = this.rightRadialView.isEnable();
        this.removeView(rightRadialView);
        UIUtil.addView(this, this.rightRadialView);
        this.rightRadialView.applySettings(theme);

        // スライドバー設定
        setStartLineStatus(this.getMeasuredHeight());
    }

    @Override
    public void destroy() {
        // 全て削除する
        UIUtil.removeAllViews(this);
        // After destroy both radial views are null. notifyChangedBrowserState checks for this, but
        // most other methods use them directly.
        this.leftRadialView = null;
        this.rightRadialView = null;
    }

    /**
     * クイックメニューを消す
     */
    public void hide() {
        this.leftRadialView.hide();
        this.rightRadialView.hide();
    }

    /**
     * ラベルを消す
     */
    public void hideLabel() {
        // The labels are only set in init, so the null checks keep these calls harmless before
        // then.
        if (labelTop != null) {
            labelTop.setVisibility(View.GONE);
        }
        if (labelBottom != null) {
            labelBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates and attaches the layout, builds both menus, and registers the touch and layout
     * listeners. Every other method except the notify callbacks expects this to have run.
     */
    @Override
    public void init() {

        // レイアウトを生成します。
        ViewGroup layout = (ViewGroup) App.inflate(this.context, R.layout.component_quickmenu_layout, QuickmenuView.this, false);
        // The layout is inflated with attachToRoot false and then added explicitly, so the layout
        // parameters come from this view while the layout is added through UIUtil.
        UIUtil.addView(this, layout);

        // コントロールの取得
        labelTop = (TextView) layout.findViewById(R.id.QuickmenuLayoutLabelTop);
        labelBottom = (TextView) layout.findViewById(R.id.QuickmenuLayoutLabelBottom);
        startLineLeft = (FrameLayout) layout.findViewById(R.id.QuickmenuLayoutLeftLine);
        startLineRight = (FrameLayout) layout.findViewById(R.id.QuickmenuLayoutRightLine);

        // クイックメニュー作成
        leftRadialView = new QuickmenuRadialView(context, "left");
        // Both radial views share the same two labels, so only the menu being used should write to
        // them.
        leftRadialView.setLabelTop(labelTop);
        leftRadialView.setLabelBottom(labelBottom);
        leftRadialView.setListener(new QuickmenuRadialView.OnQuickmenuItemSelectListener() {
            @Override
            public void onSelect(int actionId) {
                // A selected item is passed to the controller as an action id with no extra
                // argument. The right menu does the same.
                MainController.getInstance().executeActionId(actionId, null);
            }
        });

        // クイックメニュー作成
        rightRadialView = new QuickmenuRadialView(context, "right");
        rightRadialView.setLabelTop(labelTop);
        rightRadialView.setLabelBottom(labelBottom);
        rightRadialView.setListener(new QuickmenuRadialView.OnQuickmenuItemSelectListener() {
            @Override
            public void onSelect(int actionId) {
                MainController.getInstance().executeActionId(actionId, null);
            }
        });

        // タッチ関連のイベント制御
        setTouchEvent();

        // ViewTree生成処理完了リスナーを登録
        final ViewTreeObserver vto = this.getViewTreeObserver();
        // The listener waits for the first global layout, because measured sizes are 0 before then
        // and setStartLineStatus ignores a zero height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 登録したリスナーを解除
                ViewTreeObserver obs = getViewTreeObserver();
                // The observer is fetched again here, because the one captured at registration may
                // no longer be alive. Removing the listener at once means the strips are sized on
                // the first layout only.
                obs.removeGlobalOnLayoutListener(this);

                // スライドバーの設定
                setStartLineStatus(getMeasuredHeight());
            }
        });

    }

    @Override
    public boolean isDeployed() {
        return deployed;
    }


    // ******************************************************
    // [Interface Methods : Events]
    // ******************************************************

    @Override
    public boolean notifyBackKey() {
        // Only a menu opened by showLeftMenu or showRightMenu is closed here. Menus opened from
        // the edge strips do not set these flags.
        boolean result = true;

        if (isShowLeftRadialMenu) {
            isShowLeftRadialMenu = false;
            this.leftRadialView.hide();
        }
        else if (isShowRightRadialMenu) {
            isShowRightRadialMenu = false;
            this.rightRadialView.hide();
        }
        else {
            // このイベントは消費しない
            result = false;
        }

        // false lets the back key go on to other handlers when no menu was open.
        return result;
    }

    @Override
    public void notifyChangedBrowserState() {

        // 左クイックメニュー
        if (this.leftRadialView != null) {
            this.leftRadialView.notifyChangedBrowserState();
        }

        // 右クイックメニュー
        if (this.rightRadialView != null) {
            this.rightRadialView.notifyChangedBrowserState();
        }
    }

    @Override
    public void notifyChangedScreenState(ScreenState state) {
        // The keyboard state is stored inverted, so the touch listener ignores the strips while
        // the keyboard is up.
        enableQuickmenu = !state.isShowKeyboard;
    }

    @Override
    public void notifyDeployed() {
        deployed = true;
        // The view must already have layout parameters, meaning it has been added to a parent,
        // before it is stretched to fill that parent.
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
    }

    @Override
    public void notifyUndeployed() {
        deployed = false;
    }

    /**
     * Drives a menu opened by showLeftMenu or showRightMenu. The edge-strip path uses the touch
     * listener and nowQuickmenuRaialView instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // 処理対象
        QuickmenuRadialView nowQuickmenuRaialView = null;

        // This local variable hides the field of the same name and is chosen only from the isShow
        // flags.
        if (isShowLeftRadialMenu) {
            nowQuickmenuRaialView = leftRadialView;
        }
        else if (isShowRightRadialMenu) {
            nowQuickmenuRaialView = rightRadialView;
        }

        // 処理あり
        if (nowQuickmenuRaialView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // isDown records whether the menu accepted this touch-down. Moves and the lift
                    // are acted on only when it did.
                    isDown = false;
                    if (nowQuickmenuRaialView.gestureHandler(ev, true)) {
                        isDown = true;
                        nowQuickmenuRaialView.invalidater();
                        // The same event is sent again as a move, so the item under the finger is
                        // selected at once without waiting for the first real move.
                        ev.setAction(MotionEvent.ACTION_MOVE);
                        nowQuickmenuRaialView.gestureHandler(ev, true);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (isDown) {

                        // 移動ダミー処理
                        MotionEvent me = MotionEvent.obtain(ev);
                        // A copy is sent as a move first, so the selection matches the lift point
                        // before the click is handled. The copy is recycled right after.
                        me.setAction(MotionEvent.ACTION_MOVE);
                        nowQuickmenuRaialView.gestureHandler(me, true);
                        me.recycle();

                        // クイックメニューを隠す
                        isShowLeftRadialMenu = false;
                        isShowRightRadialMenu = false;
                        nowQuickmenuRaialView.hide();
                        // The menu is hidden and the tab focused before clickHandler runs the item
                        // under the lift point.
                        MainController.getInstance().focusCurrentTab();

                        // クイックメニュー動作を実行する
                        nowQuickmenuRaialView.clickHandler(ev.getX(), ev.getY());
                        // The selection is cleared after the click, so the next time the menu
                        // opens it starts with nothing chosen.
                        nowQuickmenuRaialView.resetSelect();
                        nowQuickmenuRaialView.invalidater();
                    }
                    else {
                        // A lift after a touch-down the menu did not accept dismisses the menu
                        // without running any item.
                        isShowLeftRadialMenu = false;
                        isShowRightRadialMenu = false;
                        nowQuickmenuRaialView.hide();
                    }
                    // もう一度クリック処理を行わないように
                    isDown = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (isDown) {
                        nowQuickmenuRaialView.gestureHandler(ev, true);
                    }
                    break;
            }
            // While a menu is open every event is consumed here, so nothing reaches the default
            // FrameLayout handling.
            return true;
        }
        // 処理なし
        else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * スライドバーを設定する
     * @param height
     */
    public void setStartLineStatus(int height) {

        // Only a positive height is acted on. A call before layout, with height 0, leaves the
        // strips and hit ranges as they were.
        if (height > 0) {
            // スライドバー表示有無
            showStartLine = App.getPreferenceBoolean("conf_quickmenu_show_line", true);
            // スライドバー色
            if (beforeBackground != theme.getQuickmenuBackground()) {
                beforeBackground = theme.getQuickmenuBackground();
                this.startLineLeft.setBackgroundColor(beforeBackground);
                this.startLineRight.setBackgroundColor(beforeBackground);
            }

            // スライドバー幅
            int width = UIUtil.convertDpPx(App.getPreferenceInt("conf_quickmenu_line_width", 15));
            if (beforeLineWidth != width) {
                beforeLineWidth = width;
                android.widget.FrameLayout.LayoutParams lp;
                lp = ((FrameLayout.LayoutParams) this.startLineLeft.getLayoutParams());
                lp.width = width;
                this.startLineLeft.setLayoutParams(lp);
                lp = ((FrameLayout.LayoutParams) this.startLineRight.getLayoutParams());
                lp.width = width;
                this.startLineRight.setLayoutParams(lp);
            }

            // スライドバー位置
            if (height <= 0) {
                height = getMeasuredHeight();
            }

            // 描画するときの縦幅
            int viewHeight = height / 4;

            // 左スライドバー位置
            android.widget.FrameLayout.LayoutParams lp;
            lp = ((FrameLayout.LayoutParams) this.startLineLeft.getLayoutParams());
            // The position preference uses "0" for full height, "1" for top, "2" for middle and
            // "3" for bottom. Any other value leaves the previous layout parameters and hit range
            // unchanged.
            String position = App.getPreferenceString("conf_quickmenu_left_line_position", "0");
            // 全体
            if (position.equals("0")) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                quickMenuLeftStartY = 0;
                quickMenuLeftEndY = height;
            }
            // 上段
            else if (position.equals("1")) {
                lp.height = viewHeight;
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                quickMenuLeftStartY = 0;
                quickMenuLeftEndY = viewHeight;
            }
            // 中段
            else if (position.equals("2")) {
                lp.height = viewHeight;
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                // 1.5 quarters down places the hit range around the vertical centre, matching the
                // centre gravity. A height of 1001 gives 250 and a range of 375–625.
                quickMenuLeftStartY = (int) ((double) viewHeight * 1.5);
                quickMenuLeftEndY = quickMenuLeftStartY + viewHeight;
            }
            // 下段
            else if (position.equals("3")) {
                lp.height = viewHeight;
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                // The bottom range ends at the full height, and the layout's bottom gravity puts
                // the strip in the same place.
                quickMenuLeftStartY = height - viewHeight;
                quickMenuLeftEndY = height;
            }
            // The left strip's parameters are applied before the same object variable is reused
            // for the right strip.
            this.startLineLeft.setLayoutParams(lp);

            // 右スライドバー位置
            lp = ((FrameLayout.LayoutParams) this.startLineRight.getLayoutParams());
            position = App.getPreferenceString("conf_quickmenu_right_line_position", "0");
            // 全体
            if (position.equals("0")) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                quickMenuRightStartY = 0;
                quickMenuRightEndY = height;
            }
            // 上段
            else if (position.equals("1")) {
                lp.height = viewHeight;
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                quickMenuRightStartY = 0;
                quickMenuRightEndY = viewHeight;
            }
            // 中段
            else if (position.equals("2")) {
                lp.height = viewHeight;
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                // This is the same centre computation as on the left side, so mirrored positions
                // give identical vertical ranges.
                quickMenuRightStartY = (int) ((double) viewHeight * 1.5);
                quickMenuRightEndY = quickMenuRightStartY + viewHeight;
            }
            // 下段
            else if (position.equals("3")) {
                lp.height = viewHeight;
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                quickMenuRightStartY = height - viewHeight;
                quickMenuRightEndY = height;
            }
            this.startLineRight.setLayoutParams(lp);
        }
    }

    /**
     * ラベル（動作名称）表示
     * @param text
     */
    public void showLabelBottom(String text) {
        if (labelBottom != null) {
            labelBottom.setText(text);
            labelBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ラベル（項目名称）表示
     * @param text
     */
    public void showLabelTop(String text) {
        if (labelTop != null) {
            labelTop.setText(text);
            labelTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 左側のクイックメニューを表示する
     */
    public void showLeftMenu() {
        // The menu opens only if the left radial view reports itself enabled. Otherwise this call
        // does nothing.
        if (enableLeftRadialView) {
            // Only one menu may be open, because onTouchEvent and notifyBackKey serve the left one
            // first.
            if (isShowRightRadialMenu) {
                isShowRightRadialMenu = false;
                this.rightRadialView.hide();
            }

            isShowLeftRadialMenu = true;
            // A semicircle menu is anchored 10 dp in from the left edge at mid-height. A full menu
            // is anchored at the centre of the view.
            if (leftRadialView.isSemiCircle) {
                this.leftRadialView.show(UIUtil.convertDpPx(10), getMeasuredHeight() / 2);
            }
            else {
                this.leftRadialView.show(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            }
            // The controller is told a menu is now showing, with all three event flags false.
            MainController.getInstance().notifyShowQuickMenu(new MainController.UIEventArgs(false, false, false));
        }
    }

    /**
     * 右側のクイックメニューを表示する
     */
    public void showRightMenu() {
        if (enableRightRadialView) {
            if (isShowLeftRadialMenu) {
                isShowLeftRadialMenu = false;
                this.leftRadialView.hide();
            }

            isShowRightRadialMenu = true;
            if (rightRadialView.isSemiCircle) {
                // The right semicircle is anchored 10 dp in from the right edge, measured from the
                // view's width, at mid-height.
                this.rightRadialView.show(getMeasuredWidth() - UIUtil.convertDpPx(10), getMeasuredHeight() / 2);
            }
            else {
                this.rightRadialView.show(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
            }
            MainController.getInstance().notifyShowQuickMenu(new MainController.UIEventArgs(false, false, false));
        }
    }


}
