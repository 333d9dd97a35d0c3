/*
 * Shows the address bar, tab list, tab toolbar and action toolbar in response to vertical finger
 * drags on a web view, each bar only when its own link setting is on. The owning view forwards
 * single-pointer touch events to onTouchEvent. ACTION_DOWN records the start Y and whether the
 * page is at its top or bottom, and ACTION_MOVE turns the drag distance into a diff. isLink tests
 * that diff against each bar's configured link type, and a bar that qualifies is shown and may get
 * a two-second delayed hide. Timestamp tokens kept per bar make sure only the newest scheduled
 * hide for that bar takes effect.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.view.MotionEvent;
import android.view.View;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.ActionToolbar.ActionToolbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.AddressbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabList.TabListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabToolbar.TabToolbarView;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * スクロール連動してバーを表示するかどうかを判断するマネージャクラス
 */
public class WebViewScrollLinkBarManager {

    /**
     * Y of the touch the current drag is measured from; set on ACTION_DOWN and moved only after an
     * upward movement larger than CLICK_RANGE.
     */
    private float lastY = 0;
    /**
     * The four lastScrollId fields are tokens, one per bar: each delayed hide captures the token
     * current when it was posted and does nothing if a newer one has replaced it.
     */
    private long lastScrollIdAddressbar = 0;
    private long lastScrollIdTabList = 0;
    private long lastScrollIdTabtoolbar = 0;
    private long lastScrollIdActionToolbar = 0;
    /**
     * Page position sampled at ACTION_DOWN and again whenever lastY is re-anchored; only link
     * types 3, 4 and 5 read them.
     */
    private boolean isTop = false;
    private boolean isBottom = false;

    /**
     * Link types 0 and 1 need the finger to move down or up by more than CLICK_RANGE, and type 2
     * accepts either direction. Types 3 and 4 also need the page to be at its top or bottom, and
     * type 5 combines those two. Any other type yields false. Example with CLICK_RANGE 10: diff
     * -15 passes types 0 and 2, and passes 3 only while isTop is true.
     */
    private boolean isLink(float diff, int type) {
        boolean result = false;
        switch(type) {
            case 0:
                result = diff < -UIUtil.CLICK_RANGE;
                break;
            case 1:
                result = diff > UIUtil.CLICK_RANGE;
                break;
            case 2:
                result = diff < -UIUtil.CLICK_RANGE || diff > UIUtil.CLICK_RANGE;
                break;
            case 3:
                result = diff < -UIUtil.CLICK_RANGE && this.isTop;
                break;
            case 4:
                result = diff > UIUtil.CLICK_RANGE && this.isBottom;
                break;
            case 5:
                result = (diff < -UIUtil.CLICK_RANGE && this.isTop) || (diff > UIUtil.CLICK_RANGE && this.isBottom);
                break;
        }
        return result;
    }

    /**
     * Only the first branch does work: ACTION_UP and ACTION_CANCEL are ignored, so a shown
     * floating bar is hidden by its timer, not by lifting the finger.
     */
    public void onTouchEvent(MotionEvent event, HabitWebView webView){
        // Multi-touch gestures such as pinch zoom are ignored, and nothing is tracked when all
        // four link settings are off.
        if (event.getPointerCount() == 1 &&
                (
                        MainController.getInstance().getConfigrationStatus().isLinkAddressbarScroll
                        || MainController.getInstance().getConfigrationStatus().isLinkTabListScroll
                        || MainController.getInstance().getConfigrationStatus().isLinkTabtoolbarScroll
                        || MainController.getInstance().getConfigrationStatus().isLinkActiontoolbarScroll)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastY = event.getY();
                    // The offset is compared against exact values: 0 means the top, and offset ==
                    // range - extent means the bottom (for example range 5000, extent 1200, offset
                    // 3800).
                    int scroll = webView.computeVerticalScrollOffsetMethod();
                    this.isTop = (scroll == 0);
                    this.isBottom = (scroll == webView.computeVerticalScrollRangeMethod() - webView.computeVerticalScrollExtentMethod());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive diff means the finger moved up since lastY, and negative means it
                    // moved down. Example: lastY 500, current Y 530 gives diff -30.
                    float diff = this.lastY - event.getY();
                    // Only an upward move re-anchors lastY. A downward drag keeps measuring from
                    // the older anchor, so its diff grows across successive move events until a
                    // bar is triggered.
                    if (diff > UIUtil.CLICK_RANGE) {
                        lastY = event.getY();
                        scroll = webView.computeVerticalScrollOffsetMethod();
                        this.isTop = (scroll == 0);
                        this.isBottom = (scroll == webView.computeVerticalScrollRangeMethod() - webView.computeVerticalScrollExtentMethod());
                    }
                    if (MainController.getInstance().getConfigrationStatus().isLinkAddressbarScroll) {
                        int type = MainController.getInstance().getConfigrationStatus().linkAddressbarScrollType;
                        final AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();
                        // isStartScroll stops the bar from being shown again on every move event
                        // while an earlier trigger is still active.
                        if (!addressbarView.isStartScroll && this.isLink(diff, type)) {
                            addressbarView.isStartScroll = true;
                            addressbarView.show(new MainController.UIEventArgs(true, false, false));
                            // Only a floating address bar gets an automatic hide. A non-floating
                            // one stays shown with isStartScroll left true by this method.
                            if (addressbarView.isFloatView) {
                                // The current time is used as a fresh token. If a later trigger
                                // overwrites it, this runnable's captured id no longer matches and
                                // its hide is skipped.
                                this.lastScrollIdAddressbar = System.currentTimeMillis();
                                final long id = this.lastScrollIdAddressbar;
                                App.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The view is looked up again when the runnable runs after
                                        // 2000 ms instead of using the captured one, and
                                        // isStartScroll must still be true for the hide to happen.
                                        AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();
                                        if (addressbarView.isStartScroll && id == lastScrollIdAddressbar) {
                                            addressbarView.isStartScroll = false;
                                            addressbarView.hide(new MainController.UIEventArgs(false, false, false));
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    }
                    if (MainController.getInstance().getConfigrationStatus().isLinkTabListScroll) {
                        int type = MainController.getInstance().getConfigrationStatus().linkTabListScrollType;
                        final TabListView tabListView = MainController.getInstance().getUiManager().getTabList();
                        // The tab list follows the same pattern as the address bar: it is shown
                        // when its link type matches and auto-hidden after two seconds only if it
                        // is floating.
                        if (!tabListView.isStartScroll && this.isLink(diff, type)) {
                            tabListView.isStartScroll = true;
                            tabListView.show(new MainController.UIEventArgs(true, false, false));
                            if (tabListView.isFloatView) {
                                this.lastScrollIdTabList = System.currentTimeMillis();
                                final long id = this.lastScrollIdTabList;
                                App.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TabListView tabListView = MainController.getInstance().getUiManager().getTabList();
                                        if (tabListView.isStartScroll && id == lastScrollIdTabList) {
                                            tabListView.isStartScroll = false;
                                            tabListView.hide(new MainController.UIEventArgs(false, false, false));
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    }
                    if (MainController.getInstance().getConfigrationStatus().isLinkTabtoolbarScroll) {
                        int type = MainController.getInstance().getConfigrationStatus().linkTabtoolbarScrollType;
                        final TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();
                        // The tab toolbar also requires !isVisible, so a toolbar the user already
                        // has visible is left alone. It is toggled through setVisibility instead
                        // of show/hide, and the hide timer is always posted.
                        if (!tabToolbarView.isStartScroll && this.isLink(diff, type) && !tabToolbarView.isVisible) {
                            tabToolbarView.isStartScroll = true;
                            // isStartScrollTemp is cleared both when the bar is shown here and
                            // when the timer hides it.
                            tabToolbarView.isStartScrollTemp = false;
                            tabToolbarView.setVisibility(View.VISIBLE);
                            this.lastScrollIdTabtoolbar = System.currentTimeMillis();
                            final long id = this.lastScrollIdTabtoolbar;
                            App.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();
                                    if (tabToolbarView.isStartScroll && id == lastScrollIdTabtoolbar) {
                                        tabToolbarView.isStartScroll = false;
                                        tabToolbarView.isStartScrollTemp = false;
                                        // GONE removes the toolbar from layout instead of just
                                        // making it invisible.
                                        tabToolbarView.setVisibility(View.GONE);
                                    }
                                }
                            }, 2000);
                        }
                    }
                    if (MainController.getInstance().getConfigrationStatus().isLinkActiontoolbarScroll) {
                        int type = MainController.getInstance().getConfigrationStatus().linkActiontoolbarScrollType;
                        final ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();
                        // The action toolbar uses the same rules as the tab toolbar: it needs
                        // isVisible to be false, is shown through setVisibility, and is always
                        // hidden again after 2000 ms unless a newer trigger replaced the token.
                        if (!actionToolbarView.isStartScroll && this.isLink(diff, type) && !actionToolbarView.isVisible) {
                            actionToolbarView.isStartScroll = true;
                            actionToolbarView.isStartScrollTemp = false;
                            actionToolbarView.setVisibility(View.VISIBLE);
                            this.lastScrollIdActionToolbar = System.currentTimeMillis();
                            final long id = this.lastScrollIdActionToolbar;
                            App.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();
                                    if (actionToolbarView.isStartScroll && id == lastScrollIdActionToolbar) {
                                        actionToolbarView.isStartScroll = false;
                                        actionToolbarView.isStartScrollTemp = false;
                                        actionToolbarView.setVisibility(View.GONE);
                                    }
                                }
                            }, 2000);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
        }
    }

}
