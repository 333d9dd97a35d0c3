/*
 * Runs the browser's main screen. onCreate uses stored flags to decide whether to restore tabs,
 * initialises the feature managers, creates the MainController singleton, restores tabs and
 * replays the launching intent. applySettings and layoutUI place the toolbar, address bar, tab
 * list and tab toolbar into fixed or overlay containers according to preferences, and publish the
 * overlay heights to static HabitWebView fields. Touch overlays for a draggable scrollbar, a
 * virtual mouse cursor and drawn gestures turn input into scrolls, synthetic touches or action ids
 * that MainController runs. Fullscreen, video views, the back key, exit cleanup and the tab files
 * in "restoretab" share flags such as isVisibleFullscreen, videoView, isExit and isSaveTab.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.norletor.pigsty.HabitBrowser.Component.Activity.AbstractActivity;
import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.Dialog.BookmarkEditDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.ActionToolbar.ActionToolbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.AddressbarSuggestView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Addressbar.AddressbarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.AsyncImageView.AsyncImageViewLoader;
import jp.norletor.pigsty.HabitBrowser.Component.View.Common.SizeChangeFrameLayout;
import jp.norletor.pigsty.HabitBrowser.Component.View.FindPage.FindPageView;
import jp.norletor.pigsty.HabitBrowser.Component.View.GestureSimple.GestureSimpleListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.IHabitView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Menu.MenuView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.ScreenState;
import jp.norletor.pigsty.HabitBrowser.Component.View.ProgressBar.ProgressBarView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu.QuickmenuView;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabList.TabListView;
import jp.norletor.pigsty.HabitBrowser.Component.View.TabToolbar.TabToolbarView;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Archive.Util.ArchiveManager;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.BookmarkActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Model.BookmarkInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.BookmarkManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ForwardInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.CookieUtil;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ForwardManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ThumbnailManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.UploadHandler;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.UploadHandlerLollipop;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewAutoScrollManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewPauseTimer;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.ContextMenu.Util.ContextMenuManager;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadService;
import jp.norletor.pigsty.HabitBrowser.Features.Gesture.Util.GestureManager;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Model.GestureSimpleInfo;
import jp.norletor.pigsty.HabitBrowser.Features.GestureSimple.Util.GestureSimpleManager;
import jp.norletor.pigsty.HabitBrowser.Features.HabitCommand.Table.TableHabitCommand;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.Proxy.Util.ProxyManager;
import jp.norletor.pigsty.HabitBrowser.Features.QuickMenu.QuickMenuManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Model.SearchEngineInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Table.TableSearchEngine;
import jp.norletor.pigsty.HabitBrowser.Features.SearchEngine.Util.SearchEngineManager;
import jp.norletor.pigsty.HabitBrowser.Features.SearchHistory.Table.TableSearchHistory;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Table.TableSpeedDial;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util.SpeedDialManager;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Model.TabInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Util.TabDataManager;
import jp.norletor.pigsty.HabitBrowser.Features.TabHistory.Table.TableTabHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Model.ThemeInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgent.Util.UserAgentManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.Http.Server.HttpProxyServer;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Image.ImageUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Locale.LocaleUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Orientation.OrientationManager;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.SW;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;
import jp.norletor.pigsty.json.Dson;

/**
 * Most state is held in instance fields that the anonymous listeners below read and write. Several
 * of those listeners defer work through App.getHandler() with small delays, so a posted runnable
 * may only see a field change a few milliseconds after it was made.
 */
public class BrowserActivity extends AbstractActivity
{
    /**
     * getRenderingViewIds returns this array as is for AbstractActivity. A panel added to
     * main_layout that should get the same handling must have its id listed here.
     */
    private static final int[] hardewareRenderingTargetIds = {
            R.id.MainLayoutVerticalActionToolbarLeft,
            R.id.MainLayoutToolbarTopPanel,
            R.id.MainLayoutBrowserBackgroundPanel,
            R.id.MainLayoutBackgroundPanel,
            R.id.MainLayoutInvertView,
            R.id.MainLayoutGestureMaskView,
            R.id.MainLayoutMaskPanel,
            R.id.MainLayoutOverlayTopPadding,
            R.id.MainLayoutOverlayBottomPadding,
            R.id.MainLayoutOverlayPanel,
            R.id.MainLayoutVerticalActionToolbarOverlay,
            R.id.MainLayoutToolbarBottomPanel,
            R.id.MainLayoutVerticalActionToolbarRight,
            R.id.GestureActionNameLabel,
            R.id.MainLayoutMouseCursorPanel,
            R.id.MainLayoutTextAreaPanel,
            R.id.MainLayoutNightModePanel
    };

    /**
     * Upper bound in dp for the scrollbar's touch strip. applyScrollbar pads the thumb by the
     * difference, so a 10 dp thumb gets 25 dp of padding on its inner side and the grab area stays
     * about the same width whatever thumb width is chosen.
     */
    private static final int scrollbarMaxWidth = 35;

    /**
     * Pixel distance a mouse-cursor drag must exceed on either axis before it counts as movement;
     * smaller motions still count as a tap. It is computed once, when the class loads.
     */
    private static int mouseCursorRange = UIUtil.convertDpPx(10);

    /**
     * Opened and emptied in onCreate. It is closed by doExit, or by onDestroy when the activity
     * ends without going through doExit.
     */
    private WebIconDatabase webIconDatabase = null;
    /**
     * Callback from the WebChromeClient that supplied the current custom view. hideCutomView calls
     * onCustomViewHidden on it so the page learns the view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    /**
     * Cleared in onPause and by doExit, and set again in onStart, onResume and preWebViewExecute.
     * setFullscreen refuses fullscreen while it is false.
     */
    public boolean isActive = true;
    /**
     * onCreate sets this from the saved instance state, system_safe_exit and the privacy
     * preferences; restoreTabState reads it once.
     */
    private boolean isRestoreTab = true;
    /**
     * When true, restoreTabState keeps only the tabs whose saved TabInfo is marked protected.
     */
    private boolean isRestoreTabProtectionOnly = false;
    /**
     * Gate for saveTabState. doExit clears it only after its own save, so a later onStop cannot
     * overwrite the state doExit chose to keep.
     */
    private boolean isSaveTab = true;
    /**
     * Marks an exit that came through doExit. onDestroy kills the process only when this is set
     * and conf_exit_kill is on. onResume resets it so a resumed activity does not inherit it.
     */
    private boolean isMenuExit = false;
    private Vibrator vibrator = null;
    /**
     * Set as the final step of doExit. While it is true, onStop and onDestroy skip the teardown
     * doExit has already done.
     */
    public boolean isExit = false;
    /**
     * Stops onDestroy from running its cleanup twice, and keeps the delayed jobs queued by
     * executeStart from touching a destroyed activity.
     */
    private boolean isDestroy = false;
    /**
     * True from creation until the first pre-draw after onResume has run executeStart and shown
     * the root panel, so start-up work happens once.
     */
    private boolean isCreateExecute = true;
    private boolean isResumed = false;
    /**
     * One-shot pre-draw listener registered in onResume; it removes itself on its first call.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    /**
     * Scroll step for the volume keys. applySettings reads it from preferences, and it is passed
     * to page up and page down.
     */
    private int volumeScrollPercent = 0;
    /**
     * Mirrors the configuration status flag; the scroll listener does nothing while it is false.
     */
    private boolean isUseScrollbar = false;
    private ViewGroup scrollbarPanel = null;
    /**
     * True when the scrollbar sits on the right edge (conf_general_use_scroll_location 0). The
     * drag listener measures the finger's distance from that edge.
     */
    private boolean scrollLocation = false;
    /**
     * Full height of the scrollbar panel in pixels: the thumb plus 7 dp of padding above and
     * below. The default 48 dp equals the default thumb height of 34 dp plus 14.
     */
    private int scrollbarHeight = UIUtil.convertDpPx(48);
    /**
     * Installed as the static HabitWebView.scrollChangedListener while the scrollbar is enabled.
     * Every scroll of any web view then moves the thumb and restarts the auto-hide timer.
     */
    private HabitWebView.OnScrollChangedListener scrollChangedListener = new HabitWebView.OnScrollChangedListener()
    {
        // Timestamp of the latest scroll. The hide thread compares it between sleeps to tell
        // whether scrolling has stopped.
        private long ScrollId = 0;
        // At most one hide-watcher thread is kept; a new one starts only after this one has
        // finished.
        private Thread ScrollThread = null;

        @Override
        public void onScrollChanged(final HabitWebView webView, final int left, final int top, final int oldLeft, final int oldTop)
        {
            if (isUseScrollbar)
            {
                ScrollId = System.currentTimeMillis();

                App.getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A watcher that is still running will pick up the new ScrollId by itself,
                        // so starting another thread would only duplicate the hide.
                        if (ScrollThread == null || !ScrollThread.isAlive())
                        {
                            Thread th = new Thread(new Runnable()
                            {
                                private long sid = 0;

                                @Override
                                public void run()
                                {
                                    // The loop hides the bar once a full 800 ms sleep passes with
                                    // no new ScrollId. The bar therefore disappears 800 to 1600 ms
                                    // after the last scroll, depending on where in the sleep that
                                    // scroll happened.
                                    sid = ScrollId;

                                    while (true)
                                    {
                                        try
                                        {
                                            Thread.sleep(800);
                                        }
                                        catch (Exception ex)
                                        {
                                        }

                                        // The id is the same as before the sleep, so no scroll
                                        // arrived during it.
                                        if (sid == ScrollId)
                                        {
                                            App.getHandler().post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    scrollbarPanel.setVisibility(View.GONE);
                                                }
                                            });

                                            break;
                                        }

                                        // A newer scroll arrived, so the loop records it and waits
                                        // another round.
                                        sid = ScrollId;
                                    }
                                }
                            });

                            ScrollThread = th;
                            ScrollThread.start();
                        }

                        if (scrollbarPanel.getVisibility() != View.VISIBLE)
                        {
                            scrollbarPanel.setVisibility(View.VISIBLE);
                        }

                        // Maps the scroll offset to a thumb top margin. Example: a web view 1000
                        // px tall with a 96 px thumb gives 904 px of track. Scroll range 5000 and
                        // extent 1000 give 4000 px of scrollable distance. Offset 2000 is half of
                        // that, so the margin is 452 px.
                        int height = webView.getHeight() - scrollbarHeight;
                        int offset = webView.computeVerticalScrollRangeMethod() - webView.computeVerticalScrollExtentMethod();
                        int percent = (int) ((1.0 * webView.computeVerticalScrollOffsetMethod() / offset) * height);

                        // The thumb is positioned only through its top margin inside a
                        // FrameLayout.
                        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) scrollbarPanel.getLayoutParams();
                        param.setMargins(0, percent, 0, 0);
                        scrollbarPanel.setLayoutParams(param);
                    }
                }, 5);
            }
        }
    };
    /**
     * Lets the user drag the scrollbar thumb. Vertical finger motion becomes a proportional page
     * scroll, scaled down when the finger is far from the edge the bar sits on.
     */
    private View.OnTouchListener scrollbarTouchListener = new View.OnTouchListener()
    {
        // Finger Y in parent coordinates at the last point where a scroll was applied; each move
        // is measured from here.
        private float BeforeTop = 0;
        // Web view size captured on ACTION_DOWN and reused for every move of the same drag.
        private int webViewWidth = 0;
        private int webViewHeight = 0;
        private int scrollHeight = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            try
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Adding the panel's own Y turns the event's local coordinate into a position
                    // that does not shift when the panel itself moves.
                    BeforeTop = scrollbarPanel.getY() + event.getY();

                    TabClient tab = MainController.getInstance().getTabManager().getNowTab();

                    if (tab == null)
                    {
                        return true;
                    }

                    HabitWebView webView = tab.getWebView();

                    if (webView == null)
                    {
                        return true;
                    }

                    // Cached once per drag. The track length is the web view height minus the
                    // thumb height.
                    webViewWidth = webView.getMeasuredWidth();
                    webViewHeight = webView.getMeasuredHeight();
                    scrollHeight = webViewHeight - scrollbarHeight;

                    // Scrolling to the current offsets and then flinging with zero velocity stops
                    // any fling in progress, so the drag starts from a still page.
                    webView.scrollTo(webView.computeHorizontalScrollOffsetMethod(), webView.computeVerticalScrollOffsetMethod());

                    // 移動量0のflingScrollでスクロールを停止させる
                    webView.flingScroll(0, 0);

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Vertical distance in pixels since the last applied scroll.
                    int move = (int) (scrollbarPanel.getY() + event.getY() - BeforeTop);

                    TabClient tab = MainController.getInstance().getTabManager().getNowTab();

                    if (tab == null)
                    {
                        return true;
                    }

                    HabitWebView webView = tab.getWebView();

                    if (webView == null || tab.isClosed())
                    {
                        return true;
                    }

                    // Fraction of the track the finger moved. Multiplied by the page's scrollable
                    // distance, it becomes the page scroll.
                    double rate = (1.0 * move / scrollHeight);

                    // per is a precision factor based on horizontal distance from the bar's edge.
                    // With a 1000 px web view and the bar on the right, a finger at x 950 gives
                    // per 0.95, which is raised to 1.0 (full speed). A finger at x 500 gives 0.5
                    // and halves the scroll. Values below 0.1 are held at 0.1.
                    float x = scrollbarPanel.getX() + event.getX();
                    float dif = Math.abs((scrollLocation ? webViewWidth : 0) - x);
                    double per = (webViewWidth - dif) / webViewWidth;

                    if (per < 0.1)
                    {
                        per = 0.1;
                    }
                    else if (per > 0.9)
                    {
                        per = 1.0;
                    }

                    // Example: a 904 px track and a 90 px finger move give a rate of about 0.0996.
                    // With a scrollable distance of 4000 and per 1.0, that is a 398 px page
                    // scroll.
                    int offset = webView.computeVerticalScrollRangeMethod() - webView.computeVerticalScrollExtentMethod();
                    int mscroll = (int) (offset * rate * per);

                    // BeforeTop only advances when at least one pixel is scrolled. Tiny moves
                    // therefore add up instead of being lost to integer truncation.
                    if (Math.abs(mscroll) > 0)
                    {
                        BeforeTop = scrollbarPanel.getY() + event.getY();

                        int newScrollY = mscroll + webView.computeVerticalScrollOffsetMethod();

                        // Keeps the target between 0 and the maximum scroll offset.
                        if (newScrollY < 0)
                        {
                            newScrollY = 0;
                        }
                        else if (newScrollY > offset)
                        {
                            newScrollY = offset;
                        }

                        webView.scrollTo(webView.computeHorizontalScrollOffsetMethod(), newScrollY);
                    }

                    // Down and move events are always consumed, so the web view underneath never
                    // sees them. Other actions and exceptions fall through to false.
                    return true;
                }
            }
            catch (Exception ex)
            {
            }

            return false;
        }
    };
    /**
     * Fling deceleration value built from screen density and the platform scroll friction.
     * applyTouchScrollIcon computes it once, and it is passed to the page up and down actions.
     */
    private float touchScrollGravity = 0;
    /**
     * Page-down distance percentage for the touch-scroll icon, from
     * conf_ui_touchscroll_scrollsize.
     */
    private int touchScrollPercent = 0;
    /**
     * Spacer views that layoutUI sizes to the height of the overlay bars.
     */
    public View overlayTopPadding = null;
    public View overlayBottomPadding = null;
    /**
     * Pixel heights of the always-visible overlay bars. layoutUI computes them and also copies
     * them into the matching static fields on HabitWebView.
     */
    public int overlayTopHeight = 0;
    public int overlayBottomHeight = 0;
    /**
     * Colour the fullscreen icon bitmap was last tinted with, so applyFullscreenIcon only re-tints
     * when the theme colour changes.
     */
    private int beforeFullscreenIconColor = 0;
    /**
     * The fullscreen state this activity has decided on. setFullscreen updates it at once, while
     * the window flags follow about 10 ms later through posted runnables.
     */
    private boolean isVisibleFullscreen = false;
    /**
     * Most recent ScreenState built by getScreenState; getLastScreenState creates one on demand.
     */
    private ScreenState lastScreenState = null;
    /**
     * Receives the synthetic touch events that the mouse cursor produces.
     */
    private View mainPanel = null;
    private View mouseCursorPanel = null;
    private ImageView mouseCursorView = null;
    /**
     * Finger position at ACTION_DOWN. Movement beyond mouseCursorRange from this point turns a tap
     * into a drag.
     */
    private int MouseStartX = 0;
    private int MouseStartY = 0;
    /**
     * Finger position at the last cursor update; each move adds the difference to the cursor
     * margins.
     */
    private int MouseBeforeX = 0;
    private int MouseBeforeY = 0;
    /**
     * Cursor position as left and top margins in pixels. It is saved to preferences on every
     * finger lift and restored in initMouseCursor.
     */
    private int MouseMargionLeft = 0;
    private int MouseMarginTop = 0;
    /**
     * Set once the finger has moved beyond mouseCursorRange during the current touch; the lift
     * then does not produce a click.
     */
    private boolean isMouseMove = false;
    /**
     * Copy of the finger-down event, replayed at the cursor position as a click or long press. It
     * is set to null once used, so it is replayed at most once.
     */
    private MotionEvent MouseDownEvent = null;
    /**
     * Token that the delayed long-press runnable compares against. A later down, a move beyond
     * range or a lift changes it, which cancels that runnable.
     */
    private long MouseCursorId = 0;
    /**
     * True while the cursor panel turns the touch into cursor movement. Once a second finger
     * appears it becomes false, and raw events pass through until the next down.
     */
    private boolean isMouseHook = false;
    private GestureOverlayView gestureOverlayView = null;
    /**
     * Set by pauseGesture while a keyboard or system bar is showing, so drawn gestures are
     * disabled; resumeGesture clears it.
     */
    private boolean isPauseGesture = false;
    /**
     * Controls whether the live gesture preview and the toast after a recognised gesture show the
     * action name; setGesture refreshes it.
     */
    private boolean isShowMenuName = false;
    /**
     * Single loading view reused on API levels below 19; newer levels inflate a fresh one per
     * call.
     */
    private View customLoadingView = null;
    /**
     * The custom view currently shown in video mode, or null. While it is non-null, setFullscreen
     * forces fullscreen, size changes are ignored and the back key closes it first.
     */
    public View videoView = null;
    private ViewGroup videoPanel = null;
    private View invertView = null;
    /**
     * Class name handed in by startTextArea. endTextArea sends it back to the page with the edited
     * text and then clears it.
     */
    private String textAreaClassName = null;
    /**
     * Web view that opened the text-area panel. endTextArea takes it, falling back to the current
     * tab's web view when it is null.
     */
    public HabitWebView textWebView = null;
    private TextView gestureLabel = null;
    private ViewGroup rootLinearLayout = null;
    /**
     * Created in initFindPage; applySettingsFindPage moves it between the first two positions of
     * rootLinearLayout.
     */
    private FindPageView findPageView = null;

    /**
     * Decides whether the floating menu icon in the bottom corner shows, and the first matching
     * rule wins. The order is: the fullscreen or windowed visibility preference; a hardware menu
     * key bound to one of the listed action ids; a radial quick menu that offers settings; an
     * action toolbar for which existsMenuAllMenuSettings is true. If none apply, the icon shows.
     */
    private void applyFullscreenIcon()
    {
        ThemeInfo theme = ThemeManager.getSelectThemeInfo();
        ImageView view = (ImageView) findViewByIdExt(R.id.MainLayoutFullscreenIconImageView);

        // The tinted bitmap is rebuilt only on first use or after a theme colour change. The old
        // image is cleared before the new one is created.
        if (view.getDrawable() == null || beforeFullscreenIconColor != theme.getMenuiconBackground())
        {
            beforeFullscreenIconColor = theme.getMenuiconBackground();
            view.setImageBitmap(null);
            view.setImageBitmap(ImageUtil.readBitmapResourceFillColor(R.drawable.ic_menu_actions, beforeFullscreenIconColor));
        }

        FrameLayout.LayoutParams prm = (FrameLayout.LayoutParams) view.getLayoutParams();
        int size = UIUtil.convertDpPx(App.getPreferenceInt("pref_ui_menuicon_size", 28));
        prm.width = size;
        prm.height = size;

        // Location 0 puts the icon bottom-left and any other value bottom-right. The negative 7 dp
        // margins pull it partly past the screen corner.
        if (App.getPreferenceInt("pref_ui_menuicon_location", 1) == 0)
        {
            prm.gravity = Gravity.BOTTOM | Gravity.LEFT;
            prm.setMargins(UIUtil.convertDpPx(-7), 0, 0, UIUtil.convertDpPx(-7));
        }
        else
        {
            prm.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            prm.setMargins(0, 0, UIUtil.convertDpPx(-7), UIUtil.convertDpPx(-7));
        }

        view.setLayoutParams(prm);

        // In fullscreen, type 1 forces the icon visible and 2 hides it. In windowed mode, type 0
        // forces it visible and 2 hides it. Any other value falls through to the automatic rules
        // below.
        if (isVisibleFullscreen)
        {
            int type = App.getPreferenceInt("pref_ui_nouse_menuicon_fullscreen_visible", 0);

            if (type == 1)
            {
                view.setVisibility(View.VISIBLE);
                return;
            }
            else if (type == 2)
            {
                view.setVisibility(View.GONE);
                return;
            }
        }
        else
        {
            int type = App.getPreferenceInt("pref_ui_nouse_menuicon_visible", 1);

            if (type == 0)
            {
                view.setVisibility(View.VISIBLE);
                return;
            }
            else if (type == 2)
            {
                view.setVisibility(View.GONE);
                return;
            }
        }

        // With a physical menu key bound to one of these action ids, the icon is hidden. 20 is
        // also the id the icon itself runs when clicked, see setUIEvent.
        if (ViewConfiguration.get(this).hasPermanentMenuKey())
        {
            int act = App.getPreferenceInt("conf_operation_menu_key", 20);

            if (act == 20 ||
                    act == 18 ||
                    act == 41 ||
                    act == 99)
            {
                view.setVisibility(View.GONE);
                return;
            }
        }

        QuickmenuView iq = MainController.getInstance().getUiManager().getQuickmenuView();

        // Hidden when either radial quick menu is in use and conf_quickmenu_show_settings_menu is
        // on.
        if ((iq.useLeftRadialView || iq.useRightRadialView) && App.getPreferenceBoolean("conf_quickmenu_show_settings_menu", true))
        {
            view.setVisibility(View.GONE);
            return;
        }

        ActionToolbarView av = MainController.getInstance().getUiManager().getActionToolbarView();

        if (av.existsMenuAllMenuSettings())
        {
            view.setVisibility(View.GONE);
            return;
        }

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Styles and positions the scrollbar thumb from preferences, and installs or removes both
     * scrollbar listeners. Apart from the disabled case, the thumb's visibility is driven by
     * scrolling.
     */
    private void applyScrollbar(ThemeInfo theme)
    {
        isUseScrollbar = MainController.getInstance().getConfigrationStatus().isUseScrollbar;

        // Looked up once and cached, because both the scroll listener and the touch listener read
        // this field.
        if (scrollbarPanel == null)
        {
            scrollbarPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutScrollPanel);
        }

        ImageView iv = (ImageView) findViewByIdExt(R.id.MainLayoutScrollPanelIconImageView);
        int nl = App.getPreferenceInt("conf_general_use_scroll_location", 0);
        scrollLocation = nl == 0;

        if (isUseScrollbar)
        {
            int width = App.getPreferenceInt("conf_ui_scrollbar_width", 10);
            int height = App.getPreferenceInt("conf_ui_scrollbar_height", 34);
            // The touch strip is padded up to scrollbarMaxWidth. A width above 35 dp gets no
            // padding rather than a negative one.
            int padding = (scrollbarMaxWidth - width);

            if (padding < 0)
            {
                padding = 0;
            }

            GradientDrawable gd = new GradientDrawable();
            int scol = theme.getScrollbarBackground();
            // The preference is a transparency percentage. 15 gives 255 - 38.25 = 216.75,
            // truncated to alpha 216; 100 gives 0, fully transparent.
            int alpha = (int) (255 - (App.getPreferenceInt("conf_ui_scrollbar_alpha", 15) * 2.55F));

            gd.setColor(ImageUtil.getTransparentColot(scol, alpha));
            // A corner radius of twice the width in dp rounds the thumb into a pill.
            gd.setCornerRadius(UIUtil.convertDpPx(width * 2));

            // The 14 dp added here is the 7 dp top and bottom padding set below, so
            // scrollbarHeight covers the whole panel used in the track calculations.
            scrollbarHeight = UIUtil.convertDpPx(height + 14);

            FrameLayout.LayoutParams prm1 = (FrameLayout.LayoutParams) scrollbarPanel.getLayoutParams();
            FrameLayout.LayoutParams prm2 = (FrameLayout.LayoutParams) iv.getLayoutParams();

            // Location 0 is the right edge. The inner padding goes on the side facing the page and
            // 2 dp on the screen edge.
            if (App.getPreferenceInt("conf_general_use_scroll_location", 0) == 0)
            {
                prm1.gravity = Gravity.RIGHT;

                prm2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                prm2.width = UIUtil.convertDpPx(width);
                prm2.height = UIUtil.convertDpPx(height);

                scrollbarPanel.setPadding(UIUtil.convertDpPx(padding), UIUtil.convertDpPx(7), UIUtil.convertDpPx(2), UIUtil.convertDpPx(7));
            }
            else
            {
                prm1.gravity = Gravity.LEFT;

                prm2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                prm2.width = UIUtil.convertDpPx(width);
                prm2.height = UIUtil.convertDpPx(height);

                scrollbarPanel.setPadding(UIUtil.convertDpPx(2), UIUtil.convertDpPx(7), UIUtil.convertDpPx(padding), UIUtil.convertDpPx(7));
            }

            scrollbarPanel.setLayoutParams(prm1);
            iv.setLayoutParams(prm2);
            iv.setBackgroundDrawable(gd);
            scrollbarPanel.setOnTouchListener(scrollbarTouchListener);
            // The listener goes into a static field on HabitWebView, so it applies to every web
            // view. onDestroy removes it only if it still belongs to this activity.
            HabitWebView.scrollChangedListener = scrollChangedListener;
        }
        else
        {
            // With the panel hidden and both listeners removed, no thumb appears and no hide
            // thread is started.
            scrollbarPanel.setVisibility(View.GONE);
            scrollbarPanel.setOnTouchListener(null);
            HabitWebView.scrollChangedListener = null;
        }
    }

    /**
     * Puts the find-in-page bar at index 0 or 1 of rootLinearLayout according to
     * conf_findpage_location, moving it only when it is not already there. rootLinearLayout and
     * findPageView come from initFindPage, so this must run after it.
     */
    private void applySettingsFindPage()
    {
        if (App.getPreferenceInt("conf_findpage_location", 0) == 0)
        {
            if (rootLinearLayout.indexOfChild(findPageView) != 0)
            {
                UIUtil.leaveView(findPageView);
                rootLinearLayout.addView(findPageView, 0);
            }
        }
        else
        {
            if (rootLinearLayout.indexOfChild(findPageView) != 1)
            {
                UIUtil.leaveView(findPageView);
                rootLinearLayout.addView(findPageView, 1);
            }
        }
    }

    /**
     * Moves the progress bar when its location preference changes. 0 and 1 put it at the top or
     * bottom of the content panel; 2 and 3 at the top or bottom of the address-suggestion overlay.
     * The new value is stored on the bar first, so an unknown value is remembered but leaves the
     * bar where it was.
     */
    private void applySettingsProgressBar()
    {
        ViewGroup cont = (ViewGroup) findViewByIdExt(R.id.MainLayoutContentPanel);
        ViewGroup over = (ViewGroup) findViewByIdExt(R.id.MainLayoutInnerAddressSuggestPanel);

        // Does nothing until the layout and the MainController's UI manager exist.
        if (cont != null && over != null
                && MainController.existsInstance()
                && MainController.getInstance().getUiManager() != null
                && MainController.getInstance().getUiManager().getProgressBarView() != null)
        {
            ProgressBarView bar = MainController.getInstance().getUiManager().getProgressBarView();
            int loc = App.getPreferenceInt("conf_general_progressbar_location", 1);

            if (bar.location != loc)
            {
                bar.location = loc;
                FrameLayout.LayoutParams prm;

                switch (loc)
                {
                case 0:
                    UIUtil.leaveView(bar);
                    UIUtil.addView(cont, bar);
                    // notifyDeployed follows each move so the bar can adjust to its new parent.
                    bar.notifyDeployed();

                    prm = (FrameLayout.LayoutParams) bar.getLayoutParams();
                    prm.gravity = Gravity.TOP | Gravity.LEFT;
                    bar.setLayoutParams(prm);
                    break;

                case 1:
                    UIUtil.leaveView(bar);
                    UIUtil.addView(cont, bar);
                    bar.notifyDeployed();

                    prm = (FrameLayout.LayoutParams) bar.getLayoutParams();
                    prm.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    bar.setLayoutParams(prm);
                    break;

                case 2:
                    UIUtil.leaveView(bar);
                    UIUtil.addView(over, bar);
                    bar.notifyDeployed();

                    prm = (FrameLayout.LayoutParams) bar.getLayoutParams();
                    prm.gravity = Gravity.TOP | Gravity.LEFT;
                    bar.setLayoutParams(prm);
                    break;

                case 3:
                    UIUtil.leaveView(bar);
                    UIUtil.addView(over, bar);
                    bar.notifyDeployed();

                    prm = (FrameLayout.LayoutParams) bar.getLayoutParams();
                    prm.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    bar.setLayoutParams(prm);
                    break;
                }
            }
        }
    }

    /**
     * Inserts the quick-menu view into the content panel just above the browser panel in drawing
     * order, and only the first time. If the browser panel is absent, indexOfChild gives -1 and
     * the view goes in at index 0.
     */
    private void applySettingsQuickmenu()
    {
        ViewGroup cont = (ViewGroup) findViewByIdExt(R.id.MainLayoutContentInnerPanel);
        QuickmenuView qview = MainController.getInstance().getUiManager().getQuickmenuView();

        if (qview != null && cont.indexOfChild(qview) == -1)
        {
            View browser = (View) findViewByIdExt(R.id.MainLayoutBrowserPanel);
            int inx = cont.indexOfChild(browser);

            UIUtil.addView(cont, qview, inx + 1);
            qview.notifyDeployed();
        }
    }

    /**
     * Applies the touch-scroll button's visibility, size, bottom margin and transparency. It also
     * computes the deceleration and page-step values that the button's click passes to
     * MainController.
     */
    private void applyTouchScrollIcon(ThemeInfo theme)
    {
        ImageView view = (ImageView) findViewByIdExt(R.id.MainLayoutTouchScrollImageView);

        if (App.getPreferenceBoolean("conf_ui_touchscroll", false))
        {
            view.setVisibility(View.VISIBLE);
        }
        else
        {
            view.setVisibility(View.GONE);
        }

        int size = App.getPreferenceInt("conf_ui_touchscroll_size", 0);

        // A stored size of 0 means unset. The first run writes 0.8 cm in pixels back to
        // preferences, and later runs read that value.
        if (size == 0)
        {
            size = (int) UIUtil.convertCmPx(0.8F);
            App.setPreferenceInt("conf_ui_touchscroll_size", size);
        }

        FrameLayout.LayoutParams prm = (FrameLayout.LayoutParams) view.getLayoutParams();
        prm.width = size;
        prm.height = size;
        prm.setMargins(0, 0, 0, (int) UIUtil.convertCmPx(0.8F));
        view.setLayoutParams(prm);

        // Same transparency formula as the scrollbar: the default 85 gives 255 - 216.75 = 38.25,
        // applied as alpha 38.
        int alpha = (int) (255 - (App.getPreferenceInt("conf_ui_touchscroll_alpha", 85) * 2.55F));

        // setImageAlpha exists from API 16; older levels fall back to the view's alpha.
        if (Build.VERSION.SDK_INT >= 16)
        {
            view.setImageAlpha(alpha);
        }
        else
        {
            view.setAlpha(alpha);
        }

        // Computed only while the field is still 0, so it happens once per activity instance.
        if (touchScrollGravity <= 0)
        {
            float ppi = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
            touchScrollGravity = 386.0878F * ppi * ViewConfiguration.getScrollFriction();
        }

        touchScrollPercent = App.getPreferenceInt("conf_ui_touchscroll_scrollsize", 100);
    }

    /**
     * Passes one job to ThreadUtil.runRowPriority: trim tab history, browsing history and search
     * history, and clean the speed-dial and toolbar file icons. executeStart schedules this 20 s
     * after start.
     */
    private void cleanHistory()
    {
        ThreadUtil.runRowPriority(new Runnable()
        {
            @Override
            public void run()
            {
                TableTabHistory.clean();
                TableHistory.clean();
                TableSearchHistory.clean();
                SpeedDialManager.cleanIcon();
                ActionToolbarManager.cleanFileIcon();
            }
        });
    }

    /**
     * Clears whatever the exit preferences select. In private mode, cache, cookies, form data,
     * passwords, geolocation permissions and HTML5 storage are cleared regardless of the
     * preferences; history and search history still follow their own settings. doExit runs this
     * before the tabs and web views are destroyed.
     */
    private void clearExitData()
    {
        boolean isPrivateMode = MainController.getInstance().getConfigrationStatus().isPrivatemode;

        if (App.getPreferenceBoolean("conf_exit_clear_history", false))
        {
            MainController.getInstance().clearHistory();
        }

        if (App.getPreferenceBoolean("conf_exit_clear_searchhistory", false))
        {
            MainController.getInstance().clearSearchHistory();
        }

        if (App.getPreferenceBoolean("conf_exit_clear_cache", false) || isPrivateMode)
        {
            MainController.getInstance().clearCache(false);
        }

        if (App.getPreferenceBoolean("conf_exit_clear_cookie", false) || isPrivateMode)
        {
            MainController.getInstance().clearCookie();
        }

        if (App.getPreferenceBoolean("conf_exit_clear_formdata", false) || isPrivateMode)
        {
            MainController.getInstance().clearFormdata();
        }

        if (App.getPreferenceBoolean("conf_exit_clear_password", false) || isPrivateMode)
        {
            MainController.getInstance().clearPassword();
        }

        if (App.getPreferenceBoolean("conf_exit_clear_geolocation", false) || isPrivateMode)
        {
            MainController.getInstance().clearGeolocationAccess();
        }

        if (App.getPreferenceBoolean("conf_privacy_delete_html5", false) || isPrivateMode)
        {
            MainController.getInstance().clearHtml5DB();
        }
    }

    /**
     * Second cookie pass, which doExit runs after the tabs and web views are destroyed. Cookie
     * sync is stopped and the cookies are cleared again.
     */
    private void clearExitDataEx()
    {
        boolean isPrivateMode = MainController.getInstance().getConfigrationStatus().isPrivatemode;

        if (App.getPreferenceBoolean("conf_exit_clear_cookie", false) || isPrivateMode)
        {
            CookieUtil.stopSync();
            MainController.getInstance().clearCookie();
        }
    }

    /**
     * Deletes every file in the "restoretab" directory, which holds both the index bundle and the
     * per-tab bundles.
     */
    private void deleteTabState()
    {
        File dir = IOUtil.getDirectory("restoretab");
        IOUtil.deleteFiles(dir);
    }

    /**
     * The mouse cursor uses this to send synthetic and pass-through events to the main panel. An
     * exception is logged instead of breaking cursor input.
     */
    private void dispatchMainPanelTouchEvent(MotionEvent event)
    {
        if (mainPanel != null)
        {
            try
            {
                mainPanel.dispatchTouchEvent(event);
            }
            catch (Exception ex)
            {
                Util.LogError(ex);
            }
        }
    }

    private void doArchiveNotify(long archId, String indexUrl)
    {
        MainController.getInstance().getTabManager().openArchive(archId, indexUrl);
    }

    /**
     * Shuts the browser down in a fixed order. The old restore index is removed and tabs are saved
     * if wanted, then saving is disabled and exit data cleared. Timers, tabs and web views are
     * destroyed, cookies cleared again, the proxy server stopped and the icon database closed. The
     * cache directory is cleared on request, and only then is isExit set and the activity
     * finished.
     */
    private void doExit()
    {
        // 復元データ破棄
        IOUtil.deleteBundle("restoretab", "restore");

        // Private mode never keeps tabs. Otherwise conf_exit_save_tab keeps all of them; when it
        // is off and conf_tab_protection_finish is also off, only protected tabs are kept.
        if (!MainController.getInstance().getConfigrationStatus().isPrivatemode)
        {
            if (App.getPreferenceBoolean("conf_exit_save_tab", false))
            {
                // 終了時タブ保持
                saveTabState(false);
            }
            else if (!App.getPreferenceBoolean("conf_tab_protection_finish", true))
            {
                // タブ保護だけ保持
                saveTabState(true);
            }
        }

        // isSaveTab goes false only after the save above, so the onStop that follows finish cannot
        // write a second, different state.
        isActive = false;
        isSaveTab = false;
        isMenuExit = true;
        clearExitData();

        // Timers are paused before the tab manager and the web view manager are destroyed.
        WebViewTimerManager.onPauseTimers(this);
        WebViewTimerManager.onDestroy();
        MainController.getInstance().getTabManager().destroy();
        MainController.getInstance().getWebViewManager().destroy();
        clearExitDataEx();

        HttpProxyServer.stopServer();

        try
        {
            webIconDatabase.close();
        }
        catch (Exception ex)
        {
        }

        if (App.getPreferenceBoolean("conf_exit_clear_cache", false))
        {
            App.getInstance().clearCacheDir();
        }

        // 終了処理完了
        isExit = true;

        // The task is moved to the back before finish when conf_exit_moveback is set.
        if (App.getPreferenceBoolean("conf_exit_moveback", false))
        {
            doMoveTaskToBack();
        }

        finish();
    }

    /**
     * Sends an incoming intent to a tab: view and NFC URLs, web searches, voice search results,
     * shared text and, from API 16, the assist action. It is synchronized so onCreate and
     * onNewIntent cannot interleave tab changes. preWebViewExecute runs before any filtering, so
     * even an ignored intent resumes the timers and proxy. Exceptions are caught and logged.
     */
    private synchronized void doIntent(Intent intent, boolean isOnCreate)
    {
        try
        {
            preWebViewExecute();

            // アプリ履歴から起動は対象外
            if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            {
                return;
            }

            String action = intent.getAction();

            // Intents with no action, or with ACTION_MAIN, are ignored.
            if (action == null || Intent.ACTION_MAIN.equalsIgnoreCase(action))
            {
                return;
            }

            boolean isFromHabit = false;

            // An extra from_habit with value 1 sets isFromHabit. That skips the URL-pattern check
            // and is passed on to the tab calls.
            if (intent.hasExtra("from_habit"))
            {
                if (intent.getIntExtra("from_habit", 0) == 1)
                {
                    isFromHabit = true;
                }
                else
                {
                    isFromHabit = false;
                }
            }

            // This may be null when no tab exists yet; the branches below open a new tab in that
            // case.
            TabClient tab = MainController.getInstance().getTabManager().getNowTab();

            // 開く、NFC
            if (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
            {
                // NFC tags and shortcut intents are not treated as external. Only other view
                // intents count as external, which drives the intentIndex bookkeeping and the
                // back-key return.
                boolean isExternalApp = true;
                boolean urlIsJS = false;

                // NFC
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
                {
                    isExternalApp = false;
                }
                else if (intent.hasExtra("shortcut"))
                {
                    isExternalApp = false;
                }

                String url;

                // The URL comes from the intent data, then the data string, and finally EXTRA_TEXT
                // when both are blank.
                if (intent.getData() != null)
                {
                    url = intent.getData().toString();
                }
                else
                {
                    url = intent.getDataString();
                }

                if (Is.isBlank(url))
                {
                    // 一応他ケースのURLも考慮
                    url = intent.getStringExtra(Intent.EXTRA_TEXT);
                }

                if (url != null)
                {
                    urlIsJS = url.startsWith("javascript:");
                }

                // javascript: URLs are kept exactly as given; everything else is normalised.
                if (url != null && !urlIsJS)
                {
                    // Habit Browser独自
                    if (url.startsWith("http://habit:"))
                    {
                        url = url.substring(7);
                    }
                    else if (url.startsWith("https://habit:"))
                    {
                        url = url.substring(8);
                    }
                    else
                    {
                        url = UrlUtils.trimUrl(UrlUtils.smartUrlFilter(url));
                    }
                }

                if (url == null)
                {
                    if (intent.getData() != null)
                    {
                        url = intent.getData().toString();
                    }
                    else
                    {
                        url = intent.getDataString();
                    }
                }

                if (url != null)
                {
                    if (!urlIsJS && ProxyManager.isApplyProxy())
                    {
                        // プロキシ設定済み
                    }

                    // New-tab rules: javascript never opens a tab, and with no tabs or no current
                    // tab one is always opened. A current speed-dial page is reused when
                    // conf_operation_newtab_speeddial_disable is on. The archive check below
                    // overrides all of these.
                    boolean isNewTab = App.getPreferenceBoolean("conf_operation_newtab_otherapp", true);

                    if (urlIsJS)
                    {
                        isNewTab = false;
                    }
                    else if (MainController.getInstance().getTabManager().getTabList().size() == 0 || tab == null)
                    {
                        isNewTab = true;
                    }
                    else
                    {
                        if (SpecialViewManager.isSpeeddialView(tab))
                        {
                            if (App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true))
                            {
                                isNewTab = false;
                            }
                        }
                    }

                    // Archive tabs are never navigated away from; a URL meant for one goes to a
                    // new tab.
                    if (tab != null && tab.isArchive)
                    {
                        isNewTab = true;
                    }

                    boolean isLoad;

                    // URLs starting with habit: always go through the URL patterns and load only
                    // when no pattern handled them.
                    if (url.startsWith("habit:"))
                    {
                        // Habit固有のプロトコル
                        isLoad = !UrlPatternManager.execPattern(url, true);
                    }
                    else
                    {
                        // Other URLs load directly when isFromHabit or javascript. Otherwise a
                        // matching URL pattern can take them over; the second argument is the
                        // inverse of conf_intent_apply_urlpattern.
                        isLoad = isFromHabit || urlIsJS || !UrlPatternManager.execPattern(url, !App.getPreferenceBoolean("conf_intent_apply_urlpattern", false));
                    }

                    if (isLoad)
                    {
                        if (urlIsJS)
                        {
                            Map<String, String> httpHeaders = tab.createHttpHeader();

                            tab.loadUrl(url, httpHeaders, true, !isExternalApp, true);
                        }
                        else if (!Is.isBlank(url))
                        {
                            if (isNewTab)
                            {
                                // Non-external launches use addNewTab; external ones use
                                // addIntentTab.
                                if (!isExternalApp)
                                {
                                    MainController.getInstance().getTabManager().addNewTab(url, true, isFromHabit);
                                }
                                else
                                {
                                    MainController.getInstance().getTabManager().addIntentTab(url, isFromHabit);
                                }
                            }
                            else
                            {
                                // 外部アプリから開いた場合
                                if (isExternalApp)
                                {
                                    // Records the history position just after the current entry,
                                    // where the loaded URL will land, so the back key can tell
                                    // when it leaves that page. Example: three entries with the
                                    // current one at index 2 give intentIndex 3.
                                    List<TabDataManager.TabHistoryData> data
                                            = TabDataManager.getTabHistoryData(tab);

                                    for (int i = 0; i < data.size(); i++)
                                    {
                                        if (data.get(i).current)
                                        {
                                            // 現在位置の次
                                            tab.intentIndex = i + 1;
                                            break;
                                        }
                                    }
                                }

                                // Loads into the current tab. The fourth argument tells the tab
                                // the load was not external.
                                tab.loadUrl(url, tab.createHttpHeader(), true, !isExternalApp, isFromHabit);
                            }
                        }
                    }
                }
            }

            // 検索
            else if (Intent.ACTION_WEB_SEARCH.equals(action))
            {
                // Web searches use the same new-tab rules as view intents, but
                // conf_operation_newtab_websearch decides.
                boolean isNewTab = App.getPreferenceBoolean("conf_operation_newtab_websearch", true);

                if (MainController.getInstance().getTabManager().getTabList().size() == 0 || tab == null)
                {
                    isNewTab = true;
                }
                else
                {
                    if (SpecialViewManager.isSpeeddialView(tab))
                    {
                        if (App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true))
                        {
                            isNewTab = false;
                        }
                    }
                }

                if (tab != null && tab.isArchive)
                {
                    isNewTab = true;
                }

                // The query is turned into a URL for the selected search engine.
                String searchKey = intent.getStringExtra(SearchManager.QUERY);
                String url = SearchEngineManager.createSearchUrl(searchKey);

                // The raw query is stored in search history unless it is blank, saving is turned
                // off or private mode is on.
                if (!Is.isBlank(searchKey) && App.getPreferenceBoolean("conf_save_search_history", true)
                        && !MainController.getInstance().getConfigrationStatus().isPrivatemode)
                {
                    TableSearchHistory.insert(searchKey);
                }

                if (!Is.isBlank(url))
                {
                    if (isNewTab)
                    {
                        MainController.getInstance().getTabManager().addNewTab(url, true);
                    }
                    else
                    {
                        tab.loadUrl(url);
                    }
                }
            }

            // 音声検索
            else if ("android.speech.action.VOICE_SEARCH_RESULTS".equals(action))
            {
                boolean isNewTab = App.getPreferenceBoolean("conf_operation_newtab_websearch", true);

                if (MainController.getInstance().getTabManager().getTabList().size() == 0 || tab == null)
                {
                    isNewTab = true;
                }
                else
                {
                    if (SpecialViewManager.isSpeeddialView(tab))
                    {
                        if (App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true))
                        {
                            isNewTab = false;
                        }
                    }
                }

                if (tab != null && tab.isArchive)
                {
                    isNewTab = true;
                }

                // Voice search results carry a list of URLs. Only the first is opened, after the
                // same normalisation as view intents.
                ArrayList<String> resutls = intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_URLS");

                if (resutls != null && resutls.size() > 0)
                {
                    String url = resutls.get(0);

                    if (!Is.isBlank(url))
                    {
                        url = UrlUtils.trimUrl(UrlUtils.smartUrlFilter(url));

                        if (isNewTab)
                        {
                            MainController.getInstance().getTabManager().addNewTab(url, true);
                        }
                        else
                        {
                            tab.loadUrl(url);
                        }
                    }
                }
            }

            // 共有
            else if (Intent.ACTION_SEND.equals(action))
            {
                // Shared text without EXTRA_TEXT becomes an empty string, which falls through to
                // the search branch below.
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (url == null)
                {
                    url = "";
                }

                // Shared text follows the other-app new-tab preference and the same speed-dial
                // reuse rule.
                boolean isNewTab = App.getPreferenceBoolean("conf_operation_newtab_otherapp", true);

                if (MainController.getInstance().getTabManager().getTabList().size() == 0 || tab == null)
                {
                    isNewTab = true;
                }
                else
                {
                    if (SpecialViewManager.isSpeeddialView(tab))
                    {
                        if (App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true))
                        {
                            isNewTab = false;
                        }
                    }
                }

                // URLの場合
                if (UrlUtils.isUrl(url))
                {
                    // The URL opens only if no URL pattern handled it.
                    if (!UrlPatternManager.execPattern(url, !App.getPreferenceBoolean("conf_intent_apply_urlpattern", false)))
                    {
                        if (isNewTab)
                        {
                            MainController.getInstance().getTabManager().addNewTab(url, true);
                        }
                        else
                        {
                            MainController.getInstance().openUrl(url);
                        }
                    }
                }
                else if (UrlUtils.isUrlPattern(url))
                {
                    // http://を省略したURL記述の場合
                    if (!UrlPatternManager.execPattern(url, !App.getPreferenceBoolean("conf_intent_apply_urlpattern", false)))
                    {
                        if (isNewTab)
                        {
                            // guessUrl completes a scheme-less address before it is opened.
                            MainController.getInstance().getTabManager().addNewTab(UrlUtils.guessUrl(url), true);
                        }
                        else
                        {
                            MainController.getInstance().openUrl(UrlUtils.guessUrl(url));
                        }
                    }
                }
                else
                {
                    // それ以外の場合は検索文字列とみなす
                    if (isNewTab)
                    {
                        MainController.getInstance().getTabManager().addNewTab(SearchEngineManager.createSearchUrl(url), true);
                    }
                    else
                    {
                        MainController.getInstance().openUrl(SearchEngineManager.createSearchUrl(url));
                    }
                }
            }
            else if (Build.VERSION.SDK_INT >= 16)
            {
                // The assist action shows the address bar after 500 ms instead of loading
                // anything.
                if (Intent.ACTION_ASSIST.equals(action))
                {
                    App.getHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainController.getInstance().ActionUIAddressbar(true);
                        }
                    }, 500);
                }
            }
        }
        catch (Exception ex)
        {
            Util.LogError(ex);
        }
    }

    /**
     * Start-up work deferred until after the first frame. Pending downloads resume after 10 s and
     * history trimming runs after 20 s; each is skipped if the activity has been destroyed by
     * then.
     */
    private void executeStart()
    {
        App.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // 保留していたダウンロードを再開
                if (!isDestroy)
                {
                    DownloadService.startDownload(BrowserActivity.this, -1);
                }
            }
        }, 10000);

        App.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // 履歴の件数削減処理
                if (!isDestroy)
                {
                    cleanHistory();
                }
            }
        }, 20000);
    }

    /**
     * Called from onDestroy. It empties the root panel and drops the image caches for search
     * engines, intents and thumbnails.
     */
    private void freeMemory()
    {
        ViewGroup group = (ViewGroup) findViewByIdExt(R.id.MainLayoutRootPanel);
        UIUtil.removeAllViews(group);

        SearchEngineManager.cleanImageCache();
        IntentManager.cleanImageCache();
        ThumbnailManager.clearImageCache();
    }

    /**
     * Must run before applySettingsFindPage, showFindPage, hideFindPage and the back-key handling,
     * which all use these two fields.
     */
    private void initFindPage()
    {
        rootLinearLayout = (ViewGroup) findViewById(R.id.MainLayoutRootLinearPanel);
        findPageView = new FindPageView(this);
    }

    /**
     * Wires the drawn-gesture overlay. While a stroke is being drawn, the recognised action's name
     * is previewed; on release the action runs after 50 ms. Cancelling or finishing also ends a
     * sub-gesture session started by startSubGesture.
     */
    private void initGesture()
    {
        try
        {
            gestureLabel = (TextView) findViewByIdExt(R.id.GestureActionNameLabel);
            this.gestureOverlayView = (GestureOverlayView) findViewByIdExt(R.id.MainLayoutGesturePanel);
            this.gestureOverlayView.addOnGestureListener(new GestureOverlayView.OnGestureListener()
            {
                // Last previewed action id. The label is only updated when the recognised action
                // changes, not on every movement.
                private int beforeAction = 0;

                @Override
                public void onGesture(GestureOverlayView view, MotionEvent event)
                {
                    if (isShowMenuName)
                    {
                        // Only the stroke currently being drawn is recognised, wrapped as a
                        // single-stroke Gesture.
                        ArrayList<GesturePoint> pts = view.getCurrentStroke();

                        if (pts != null && pts.size() > 0)
                        {
                            Gesture gesture = new Gesture();
                            gesture.addStroke(new GestureStroke(pts));

                            int action = GestureManager.getAction(gesture);

                            // A positive id means the stroke matched an action; anything else
                            // hides the label.
                            if (action > 0)
                            {
                                if (beforeAction != action)
                                {
                                    beforeAction = action;
                                    gestureLabel.setText(ActionToolbarManager.getActionName(beforeAction));
                                    gestureLabel.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                beforeAction = action;
                                gestureLabel.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            beforeAction = 0;
                            gestureLabel.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onGestureCancelled(GestureOverlayView view, MotionEvent event)
                {
                    gestureLabel.setVisibility(View.GONE);

                    // endSubGesture is posted so it runs after the overlay has finished its own
                    // callback.
                    App.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            endSubGesture();
                        }
                    });
                }

                @Override
                public void onGestureEnded(GestureOverlayView view, MotionEvent event)
                {
                    final int action;
                    gestureLabel.setVisibility(View.GONE);

                    App.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            endSubGesture();
                        }
                    });

                    // Recognition runs again on the final stroke; an unrecognised stroke does
                    // nothing.
                    ArrayList<GesturePoint> pts = view.getCurrentStroke();

                    if (pts != null && pts.size() > 0)
                    {
                        Gesture gesture = new Gesture();
                        gesture.addStroke(new GestureStroke(pts));
                        action = GestureManager.getAction(gesture);

                        if (action > 0)
                        {
                            // The 50 ms delay lets the overlay finish with the gesture before the
                            // action changes the UI.
                            App.getHandler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    MainController.getInstance().executeActionId(action, null);
                                }
                            }, 50);

                            if (isShowMenuName)
                            {
                                ToastManager.show(BrowserActivity.this, ActionToolbarManager.getActionName(action));
                            }
                        }
                    }
                }

                @Override
                public void onGestureStarted(GestureOverlayView view, MotionEvent event)
                {
                    beforeAction = 0;
                }
            });

            this.gestureOverlayView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener()
            {
                @Override
                public void onGesturePerformed(GestureOverlayView view, Gesture gesture)
                {
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Hooks multi-finger gestures from the static HabitWebView.gestureSimpleListener. Each added
     * step previews the matched action's name, and a completed match runs its action after 50 ms.
     */
    private void initGestureSimple()
    {
        HabitWebView.gestureSimpleListener.setOnMultiFingerGestureListener(new GestureSimpleListener.OnMultiFingerGestureListener()
        {
            @Override
            public void onAddGesture(GestureSimpleInfo log)
            {
                GestureSimpleInfo gesture = GestureSimpleManager.getGesture(log);

                if (gesture != null)
                {
                    if (GestureSimpleListener.showMenuName)
                    {
                        gestureLabel.setText(ActionToolbarManager.getActionName(gesture.getAction()));
                        gestureLabel.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    gestureLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancel()
            {
                gestureLabel.setVisibility(View.GONE);
            }

            // Returns true when the finished gesture matched an action and false otherwise,
            // telling the listener whether it was used.
            @Override
            public boolean onEndGesture(GestureSimpleInfo log)
            {
                gestureLabel.setVisibility(View.GONE);
                final GestureSimpleInfo gesture = GestureSimpleManager.getGesture(log);

                if (gesture != null)
                {
                    App.getHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MainController.getInstance().executeActionId(gesture.getAction(), null);
                        }
                    }, 50);

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Resets cursor state, restores the saved cursor position and routes touches on the cursor
     * panel to the down, move and up handlers. The panel is shown only when
     * conf_general_mousecursor is on.
     */
    private void initMouseCursor()
    {
        MouseStartX = 0;
        MouseStartY = 0;
        MouseBeforeX = 0;
        MouseBeforeY = 0;
        MouseMargionLeft = App.getPreferenceInt("conf_general_mousecursor_left", 0);
        MouseMarginTop = App.getPreferenceInt("conf_general_mousecursor_top", 0);
        isMouseMove = false;
        MouseDownEvent = null;
        MouseCursorId = 0;

        this.mainPanel = (View) findViewByIdExt(R.id.MainLayoutMainPanel);
        this.mouseCursorPanel = (View) findViewByIdExt(R.id.MainLayoutMouseCursorPanel);
        this.mouseCursorView = (ImageView) findViewByIdExt(R.id.MainLayoutMouseCursorImageView);

        this.mouseCursorPanel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean result;

                // A null event is not consumed.
                if (event == null)
                {
                    result = false;
                }
                else
                {
                    switch (event.getAction())
                    {
                    case MotionEvent.ACTION_DOWN:
                        result = onMouseCursorDown(event);
                        break;

                    // Cancel and outside events are handled like a lift, so an interrupted touch
                    // still saves the cursor position.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        result = onMouseCursorUp(event);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        result = onMouseCursorMove(event);
                        break;

                    // Other actions, such as extra pointers going down or up, are consumed without
                    // any effect.
                    default:
                        result = true;
                        break;
                    }
                }

                return result;
            }
        });

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) this.mouseCursorView.getLayoutParams();
        param.setMargins(MouseMargionLeft, MouseMarginTop, 0, 0);
        this.mouseCursorView.setLayoutParams(param);

        // This only shows the panel; toggleMouseCursor is what hides it.
        if (App.getPreferenceBoolean("conf_general_mousecursor", false))
        {
            this.mouseCursorPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in onCreate before MainController exists. It sets one-time defaults on first launch,
     * keeps a few preference pairs consistent, splits old swipe preferences into per-direction
     * ones, sizes the all-menu panel and applies version-specific upgrades.
     */
    private void initSystemSettings()
    {
        // First launch only: adds the speed dial's add-button entry and sets the three quick-menu
        // widths to 1.35 cm in pixels.
        if (App.getPreferenceBoolean("system_init_system_settings", true))
        {
            // 追加ボタンURLデータ挿入
            TableSpeedDial.insertAddButtonData();
            App.setPreferenceBoolean("system_init_system_settings", false);

            App.setPreferenceInt("conf_quickmenu_width_right", (int) UIUtil.convertCmPx(1.35F));
            App.setPreferenceInt("conf_quickmenu_width_left", (int) UIUtil.convertCmPx(1.35F));
            App.setPreferenceInt("conf_quickmenu_width", (int) UIUtil.convertCmPx(1.35F));

            if (App.isPhone() || App.is7Tablet() || !App.is10Tablet())
            {
            }
        }

        // Auto-reflow requires auto-fit, so auto-fit is turned back on whenever reflow is on.
        if (App.getPreferenceBoolean("pref_content_autoreflow", true) && !App.getPreferenceBoolean("pref_content_autofit", true))
        {
            App.setPreferenceBoolean("pref_content_autofit", true);
        }

        App.setPreferenceBoolean("conf_use_download_support", false);

        // -1 means the migration has not run. Each old single swipe preference is copied into both
        // new directional ones, after which the top value is no longer -1 and this block is
        // skipped.
        if (App.getPreferenceInt("conf_operation_tablistswipe_top", -1) == -1)
        {
            App.setPreferenceInt("conf_operation_tablistswipe_top", App.getPreferenceInt("conf_operation_tablistverticalswipe", 39));
            App.setPreferenceInt("conf_operation_tablistswipe_bottom", App.getPreferenceInt("conf_operation_tablistverticalswipe", 39));
            App.setPreferenceInt("conf_operation_tabbarverticalswipe_top", App.getPreferenceInt("conf_operation_tabbarverticalswipe", 39));
            App.setPreferenceInt("conf_operation_tabbarverticalswipe_bottom", App.getPreferenceInt("conf_operation_tabbarverticalswipe", 39));
            App.setPreferenceInt("conf_operation_newtabbutton_hswipe_left", App.getPreferenceInt("conf_operation_newtabbutton_hswipe", 0));
            App.setPreferenceInt("conf_operation_newtabbutton_hswipe_right", App.getPreferenceInt("conf_operation_newtabbutton_hswipe", 0));
            App.setPreferenceInt("conf_operation_newtabbutton_vswipe_top", App.getPreferenceInt("conf_operation_newtabbutton_vswipe", 0));
            App.setPreferenceInt("conf_operation_newtabbutton_vswipe_bottom", App.getPreferenceInt("conf_operation_newtabbutton_vswipe", 0));
            App.setPreferenceInt("conf_addressbar_action1_vswipe_top", App.getPreferenceInt("conf_addressbar_action1_vswipe", 0));
            App.setPreferenceInt("conf_addressbar_action1_vswipe_bottom", App.getPreferenceInt("conf_addressbar_action1_vswipe", 0));
            App.setPreferenceInt("conf_addressbar_action1_hswipe_left", App.getPreferenceInt("conf_addressbar_action1_hswipe", 0));
            App.setPreferenceInt("conf_addressbar_action1_hswipe_right", App.getPreferenceInt("conf_addressbar_action1_hswipe", 0));
            App.setPreferenceInt("conf_addressbar_action2_vswipe_top", App.getPreferenceInt("conf_addressbar_action2_vswipe", 0));
            App.setPreferenceInt("conf_addressbar_action2_vswipe_bottom", App.getPreferenceInt("conf_addressbar_action2_vswipe", 0));
            App.setPreferenceInt("conf_addressbar_action2_hswipe_left", App.getPreferenceInt("conf_addressbar_action2_hswipe", 0));
            App.setPreferenceInt("conf_addressbar_action2_hswipe_right", App.getPreferenceInt("conf_addressbar_action2_hswipe", 0));
        }

        // Number of all-menu panel columns, from 95 % of the window width divided by 74 dp.
        // Example: a 1080 px wide window at density 3 gives 1026 / 222 = 4 columns.
        if (App.getPreferenceInt("conf_ui_allmenupanel_v_count", 0) == 0)
        {
            Point size = App.getWindowSize();
            int width = (int) (size.x * 0.95);
            int base = UIUtil.convertDpPx(74);
            App.setPreferenceInt("conf_ui_allmenupanel_v_count", width / base);
        }

        // Same calculation from the window height for the other count, capped at 8.
        if (App.getPreferenceInt("conf_ui_allmenupanel_h_count", 0) == 0)
        {
            Point size = App.getWindowSize();
            int width = (int) (size.y * 0.95);
            int base = UIUtil.convertDpPx(74);
            int count = width / base;

            if (count > 8)
            {
                count = 8;
            }

            App.setPreferenceInt("conf_ui_allmenupanel_h_count", count);
        }

        int ver = App.getPreferenceInt("system_app_version", 0);

        // Upgrade steps run only when a stored version exists and is older than the running build;
        // a stored 0 skips them all. Each step applies to every upgrade from below its threshold,
        // so an old install runs several in order.
        if (ver < App.getAppVersionCode() && ver > 0)
        {
            if (ver < 216)
            {
                try
                {
                    getPackageManager().clearPackagePreferredActivities(getPackageName());
                }
                catch (Exception ex)
                {
                }
            }

            if (ver < 222)
            {
                App.setPreferenceBoolean("ui_hardware_rendering", App.getBool(R.bool.ui_hardware_rendering));
            }

            if (ver < 223)
            {
                App.setPreferenceBoolean("conf_content_view_video_source_url", false);
                App.setPreferenceBoolean("conf_content_old_video_replace", false);
            }

            // If no search engine URL contains the host tested here, one is inserted in a single
            // transaction, the launcher icon is saved under its new row id, and it becomes the
            // selected provider.
            if (ver < 248)
            {
                List<SearchEngineInfo> engines = TableSearchEngine.selectAll();
                boolean flg = false;

                for (SearchEngineInfo info : engines)
                {
                    if (info.getUrl().contains("search.habit.aswidget.com"))
                    {
                        flg = true;
                        break;
                    }
                }

                if (!flg)
                {
                    SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableSearchEngine.getUri(), new SQLiteProvider.OnTransactionListener()
                    {
                        @Override
                        public void onExecuteDatabase(SQLiteProvider.TransactionDatabase db)
                        {
                            SearchEngineInfo info = new SearchEngineInfo();
                            info.setName("Habit Browser");
                            info.setUrl(SearchEngineManager.getDefaultSearchUrlTemplate(4));
                            info.setSort(0);
                            info.setIconGetDate(Long.MAX_VALUE);

                            long id = db.insert(TableSearchEngine.createContentValues(info));

                            // The icon file is named after the new row id inside the search
                            // engines' icon directory.
                            ImageUtil.saveBitmap(ImageUtil.readBitmapResource(R.drawable.ic_launcher), new File(SearchEngineManager.ICON_DIR, String.valueOf(id)));

                            App.setPreferenceLong("conf_general_search_provider_select", id);
                        }

                        @Override
                        public void onError(Exception ex)
                        {
                        }
                    });
                }
            }

            // If the selected provider is the first engine with the first host, the selection
            // moves to the first engine with the second host. When no engine matches, hid stays 0,
            // so a stored selection of 0 is replaced as well.
            if (ver < 251)
            {
                List<SearchEngineInfo> engines = TableSearchEngine.selectAll();
                long hid = 0;
                long gid = 0;

                for (SearchEngineInfo info : engines)
                {
                    if (info.getUrl().contains("search.habit.aswidget.com") && hid == 0)
                    {
                        hid = info.getId();
                    }
                    else if (info.getUrl().contains("google.com") && gid == 0)
                    {
                        gid = info.getId();
                    }
                }

                if (App.getPreferenceLong("conf_general_search_provider_select", 0) == hid)
                {
                    App.setPreferenceLong("conf_general_search_provider_select", gid);
                }
            }

            if (ver < 253)
            {
                App.setPreferenceBoolean("conf_other_try_action", false);
            }

            // Stored only after every upgrade step, so the steps run again on a later launch if
            // this point is never reached.
            App.setPreferenceInt("system_app_version", App.getAppVersionCode());

            // ファイルアイコンのキャッシュを破棄(バージョンアップ時のみ)
            ActionToolbarManager.clearFileIconCache();

            // 3秒後に広告ブロック破棄
            App.getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AdBlockManager.clean(false);
                }
            }, 3000);
        }

        // 数値設定を文字列として保存し直す
        App.setPreferenceString("conf_contents_cache_priority", String.valueOf(App.getPreferenceInt("conf_contents_cache_priority", 2)));
    }

    /**
     * The text-area panel's button sends the edited text back to the page.
     */
    private void initTextArea()
    {
        Button button = (Button) findViewByIdExt(R.id.MainLayoutTextAreaButton);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                endTextArea();
            }
        });
    }

    /**
     * Places the bars into four containers: overlay top and bottom panels that float over the
     * page, and fixed top and bottom toolbar panels that take up space. In landscape the action
     * toolbar can stand on the left or right side instead. Order within each container comes from
     * the sort preferences through a TreeMap. Only always-visible overlay bars add to the overlay
     * heights published to HabitWebView.
     */
    private void layoutUI(ScreenState state)
    {
        if (overlayTopPadding == null)
        {
            overlayTopPadding = (View) findViewByIdExt(R.id.MainLayoutOverlayTopPadding);
        }

        if (overlayBottomPadding == null)
        {
            overlayBottomPadding = (View) findViewByIdExt(R.id.MainLayoutOverlayBottomPadding);
        }

        boolean isSpecialView = SpecialViewManager.isNowTabSpecialView();
        ViewGroup floatSuggestPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutInnerAddressSuggestPanel);
        ViewGroup mainCenterPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutMainCenterPanel);
        TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();
        ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();
        AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();
        AddressbarSuggestView addressbarSuggestView = addressbarView.getSuggestView();
        MenuView menuView = MainController.getInstance().getUiManager().getMenuView();
        TabListView tabListView = MainController.getInstance().getUiManager().getTabList();

        // The address suggestion view always lives in the floating suggestion panel.
        if (floatSuggestPanel.indexOfChild(addressbarSuggestView) < 0)
        {
            UIUtil.leaveView(addressbarSuggestView);
            UIUtil.addView(floatSuggestPanel, addressbarSuggestView);
        }

        // The menu view goes into the centre panel when menu overlay is on, and into the floating
        // suggestion panel otherwise.
        if (App.getPreferenceBoolean("conf_ui_menu_overlay", false))
        {
            if (mainCenterPanel.indexOfChild(menuView) < 0)
            {
                UIUtil.leaveView(menuView);
                UIUtil.addView(mainCenterPanel, menuView);
                menuView.notifyDeployed();
            }
        }
        else
        {
            if (floatSuggestPanel.indexOfChild(menuView) < 0)
            {
                UIUtil.leaveView(menuView);
                UIUtil.addView(floatSuggestPanel, menuView);
                menuView.notifyDeployed();
            }
        }

        // An always-visible address bar is fixed in place. Otherwise it floats, and when hidden it
        // rests off-screen by ANIMATION_TRANSLATION_Y: upward for locations 0 and 2, downward for
        // the others.
        boolean isAddressBarAlwaysVisible = App.getPreferenceBoolean("conf_general_addressbar_always_visible", false);

        if (isAddressBarAlwaysVisible)
        {
            addressbarView.isVisible = true;
            addressbarView.isFloatView = false;
            addressbarView.setTranslationY(0);
            addressbarView.setVisible(View.VISIBLE);
        }
        else
        {
            addressbarView.isFloatView = true;

            if (App.getPreferenceInt("conf_general_addressbar_location", 1) == 0 || App.getPreferenceInt("conf_general_addressbar_location", 1) == 2)
            {
                if (!addressbarView.isVisible)
                {
                    addressbarView.setTranslationY(-AddressbarView.ANIMATION_TRANSLATION_Y);
                    addressbarView.setVisible(View.GONE);
                }
                else
                {
                    addressbarView.setTranslationY(0);
                    addressbarView.setVisible(View.VISIBLE);
                }
            }
            else
            {
                if (!addressbarView.isVisible)
                {
                    addressbarView.setTranslationY(AddressbarView.ANIMATION_TRANSLATION_Y);
                    addressbarView.setVisible(View.GONE);
                }
                else
                {
                    addressbarView.setTranslationY(0);
                    addressbarView.setVisible(View.VISIBLE);
                }
            }
        }

        // The tab list follows the same rules as the address bar.
        boolean isTabListAlwaysVisible = App.getPreferenceBoolean("conf_general_tablistalways_visible", false);

        if (isTabListAlwaysVisible)
        {
            tabListView.isVisible = true;
            tabListView.isFloatView = false;
            tabListView.setTranslationY(0);
            tabListView.setVisibility(View.VISIBLE);
        }
        else
        {
            tabListView.isFloatView = true;

            if (App.getPreferenceInt("conf_general_tablist_location", 1) == 0 || App.getPreferenceInt("conf_general_tablist_location", 1) == 2)
            {
                if (!tabListView.isVisible)
                {
                    tabListView.setTranslationY(-TabListView.ANIMATION_TRANSLATION_Y);
                    tabListView.setVisibility(View.GONE);
                }
                else
                {
                    tabListView.setTranslationY(0);
                    tabListView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (!tabListView.isVisible)
                {
                    tabListView.setTranslationY(TabListView.ANIMATION_TRANSLATION_Y);
                    tabListView.setVisibility(View.GONE);
                }
                else
                {
                    tabListView.setTranslationY(0);
                    tabListView.setVisibility(View.VISIBLE);
                }
            }
        }

        boolean isVerticalView = false;

        // A vertical action toolbar is used only in landscape with conf_ui_toolbar_vertical on.
        if (state.isLandscape && App.getPreferenceBoolean("conf_ui_toolbar_vertical", true))
        {
            isVerticalView = true;
        }

        // Views are keyed by their sort value and placed in ascending key order. Two views with
        // the same sort value share a key, so the later put replaces the earlier one and that view
        // is not placed in this container.
        Map<Integer, IHabitView> viewMap = new TreeMap<Integer, IHabitView>();
        ViewGroup overlayTopPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutOverlayTopPanel);

        viewMap.clear();
        overlayTopHeight = 0;

        // Tab location 2 means the top overlay. Its height counts only when the tab toolbar is set
        // to show.
        if (App.getPreferenceInt("conf_general_tab_location", 0) == 2)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_tabtoolbar_top", 0), tabToolbarView);

            if (MainController.getInstance().getConfigrationStatus().isShowTabToolbar)
            {
                overlayTopHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tabtoolbar_height", App.getInt(R.integer.ui_tabtoolbar_height)));
            }
        }

        if (!isVerticalView && App.getPreferenceInt("conf_general_toolbar_location", 1) == 2)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_toolbar_top", 2), actionToolbarView);

            if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowAlways)
            {
                overlayTopHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_toolbar_height", App.getInt(R.integer.ui_actiontoolbar_height)));
            }
        }

        // The address bar joins the top overlay when it floats at location 0, or at location 2 in
        // either mode. Only an always-visible bar adds its height, since a floating one reserves
        // no space.
        if ((!isAddressBarAlwaysVisible && App.getPreferenceInt("conf_general_addressbar_location", 1) == 0) || App.getPreferenceInt("conf_general_addressbar_location", 1) == 2)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_addressbar_top", 1), addressbarView);

            if (isAddressBarAlwaysVisible)
            {
                overlayTopHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_addressbar_height", App.getInt(R.integer.ui_addressbar_height)));
            }
        }

        if ((!isTabListAlwaysVisible && App.getPreferenceInt("conf_general_tablist_location", 1) == 0) || App.getPreferenceInt("conf_general_tablist_location", 1) == 2)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_tablist_top", 3), tabListView);

            if (isTabListAlwaysVisible)
            {
                overlayTopHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tablist_height", App.getInt(R.integer.ui_tablist_height)));
            }
        }

        // A view is moved only when it is not already at its target index, so repeated layouts
        // leave the view tree alone. notifyDeployed tells a moved view about its new parent.
        int count = 0;

        for (int k : viewMap.keySet())
        {
            IHabitView v = viewMap.get(k);

            if (count != overlayTopPanel.indexOfChild((View) v))
            {
                UIUtil.leaveView((View) v);
                UIUtil.addView(overlayTopPanel, (View) v, count);
                v.notifyDeployed();
            }

            count++;
        }

        // Publishes the height to the web views and sizes the top spacer to match; a height of 0
        // hides the spacer.
        HabitWebView.overlayTopHeight = overlayTopHeight;
        ViewGroup.LayoutParams params = overlayTopPadding.getLayoutParams();
        params.height = overlayTopHeight;
        overlayTopPadding.setLayoutParams(params);

        if (overlayTopHeight == 0)
        {
            overlayTopPadding.setVisibility(View.GONE);
        }
        else
        {
            overlayTopPadding.setVisibility(View.VISIBLE);
        }

        ViewGroup overlayBottomPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutOverlayBottomPanel);

        viewMap.clear();
        overlayBottomHeight = 0;

        // Bottom containers key each view by 10 minus its sort value, which reverses the order.
        // Sort 3 gives key 7 and sort 0 gives key 10, so the sort-0 view is placed last.
        if (App.getPreferenceInt("conf_general_tab_location", 0) == 3)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_tabtoolbar_bottom", 0), tabToolbarView);

            if (MainController.getInstance().getConfigrationStatus().isShowTabToolbar)
            {
                overlayBottomHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tabtoolbar_height", App.getInt(R.integer.ui_tabtoolbar_height)));
            }
        }

        // Unless it is vertical, the action toolbar enters the bottom overlay at location 3.
        if (!isVerticalView && App.getPreferenceInt("conf_general_toolbar_location", 1) == 3)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_toolbar_bottom", 2), actionToolbarView);

            if (MainController.getInstance().getConfigrationStatus().isActionToolbarShowAlways)
            {
                overlayBottomHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_toolbar_height", App.getInt(R.integer.ui_actiontoolbar_height)));
            }
        }

        if ((!isAddressBarAlwaysVisible && App.getPreferenceInt("conf_general_addressbar_location", 1) == 1) || App.getPreferenceInt("conf_general_addressbar_location", 1) == 3)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_addressbar_bottom", 1), addressbarView);

            if (isAddressBarAlwaysVisible)
            {
                overlayBottomHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_addressbar_height", App.getInt(R.integer.ui_addressbar_height)));
            }
        }

        if ((!isTabListAlwaysVisible && App.getPreferenceInt("conf_general_tablist_location", 1) == 1) || App.getPreferenceInt("conf_general_tablist_location", 1) == 3)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_tablist_bottom", 3), tabListView);

            if (isTabListAlwaysVisible)
            {
                overlayBottomHeight += UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tablist_height", App.getInt(R.integer.ui_tablist_height)));
            }
        }

        count = 0;

        for (int k : viewMap.keySet())
        {
            IHabitView v = viewMap.get(k);

            if (count != overlayBottomPanel.indexOfChild((View) v))
            {
                UIUtil.leaveView((View) v);
                UIUtil.addView(overlayBottomPanel, (View) v, count);
                v.notifyDeployed();
            }

            count++;
        }

        HabitWebView.overlayBottomHeight = overlayBottomHeight;
        params = overlayBottomPadding.getLayoutParams();
        params.height = overlayBottomHeight;
        overlayBottomPadding.setLayoutParams(params);

        if (overlayBottomHeight == 0)
        {
            overlayBottomPadding.setVisibility(View.GONE);
        }
        else
        {
            overlayBottomPadding.setVisibility(View.VISIBLE);
        }

        // The fixed top panel takes the tab toolbar at tab location 0 and the horizontal action
        // toolbar at location 0. It takes the address bar and tab list only when they are always
        // visible at location 0.
        ViewGroup toolbarTop = (ViewGroup) findViewByIdExt(R.id.MainLayoutToolbarTopPanel);

        viewMap.clear();

        if (App.getPreferenceInt("conf_general_tab_location", 0) == 0)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_tabtoolbar_top", 0), tabToolbarView);
        }

        if (!isVerticalView && App.getPreferenceInt("conf_general_toolbar_location", 1) == 0)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_toolbar_top", 2), actionToolbarView);
        }

        if (isAddressBarAlwaysVisible && App.getPreferenceInt("conf_general_addressbar_location", 1) == 0)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_addressbar_top", 1), addressbarView);
        }

        if (isTabListAlwaysVisible && App.getPreferenceInt("conf_general_tablist_location", 1) == 0)
        {
            viewMap.put(App.getPreferenceInt("conf_view_sort_tablist_top", 3), tabListView);
        }

        count = 0;

        for (int k : viewMap.keySet())
        {
            IHabitView v = viewMap.get(k);

            if (count != toolbarTop.indexOfChild((View) v))
            {
                UIUtil.leaveView((View) v);
                UIUtil.addView(toolbarTop, (View) v, count);
                v.notifyDeployed();
            }

            count++;
        }

        // The fixed bottom panel uses location 1 under the same conditions.
        ViewGroup toolbarBottom = (ViewGroup) findViewByIdExt(R.id.MainLayoutToolbarBottomPanel);

        viewMap.clear();

        if (App.getPreferenceInt("conf_general_tab_location", 0) == 1)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_tabtoolbar_bottom", 0), tabToolbarView);
        }

        if (!isVerticalView && App.getPreferenceInt("conf_general_toolbar_location", 1) == 1)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_toolbar_bottom", 2), actionToolbarView);
        }

        if (isAddressBarAlwaysVisible && App.getPreferenceInt("conf_general_addressbar_location", 1) == 1)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_addressbar_bottom", 1), addressbarView);
        }

        if (isTabListAlwaysVisible && App.getPreferenceInt("conf_general_tablist_location", 1) == 1)
        {
            viewMap.put(10 - App.getPreferenceInt("conf_view_sort_tablist_bottom", 3), tabListView);
        }

        count = 0;

        for (int k : viewMap.keySet())
        {
            IHabitView v = viewMap.get(k);

            if (count != toolbarBottom.indexOfChild((View) v))
            {
                UIUtil.leaveView((View) v);
                UIUtil.addView(toolbarBottom, (View) v, count);
                v.notifyDeployed();
            }

            count++;
        }

        // A vertical toolbar goes into the overlay side container when its location is an overlay
        // one (2 or 3), and into the fixed side panel otherwise. Vertical location 0 means left
        // and any other value right. Its width comes from the toolbar-height preference.
        if (isVerticalView)
        {
            UIUtil.leaveView(actionToolbarView);

            if (App.getPreferenceInt("conf_ui_toolbar_vertical_location", 1) == 0)
            {
                if (App.getPreferenceInt("conf_general_toolbar_location", 1) == 2 || App.getPreferenceInt("conf_general_toolbar_location", 1) == 3)
                {
                    // The overlay side container's gravity is set to the chosen side before the
                    // toolbar is added.
                    FrameLayout viewGroup = (FrameLayout) findViewByIdExt(R.id.MainLayoutVerticalActionToolbarOverlay);
                    FrameLayout.LayoutParams viewGroupPrm = (FrameLayout.LayoutParams) viewGroup.getLayoutParams();
                    viewGroupPrm.gravity = Gravity.LEFT | Gravity.TOP;
                    viewGroup.setLayoutParams(viewGroupPrm);
                    viewGroup.addView(actionToolbarView);
                }
                else
                {
                    UIUtil.addView((ViewGroup) findViewById(R.id.MainLayoutVerticalActionToolbarLeft), actionToolbarView);
                }
            }
            else
            {
                if (App.getPreferenceInt("conf_general_toolbar_location", 1) == 2 || App.getPreferenceInt("conf_general_toolbar_location", 1) == 3)
                {
                    FrameLayout viewGroup = (FrameLayout) findViewByIdExt(R.id.MainLayoutVerticalActionToolbarOverlay);
                    FrameLayout.LayoutParams viewGroupPrm = (FrameLayout.LayoutParams) viewGroup.getLayoutParams();
                    viewGroupPrm.gravity = Gravity.RIGHT | Gravity.TOP;
                    viewGroup.setLayoutParams(viewGroupPrm);
                    viewGroup.addView(actionToolbarView);
                }
                else
                {
                    UIUtil.addView((ViewGroup) findViewById(R.id.MainLayoutVerticalActionToolbarRight), actionToolbarView);
                }
            }

            actionToolbarView.notifyDeployed();

            ViewGroup.LayoutParams prm = actionToolbarView.getLayoutParams();
            prm.width = UIUtil.convertDpPx(App.getPreferenceInt("conf_general_toolbar_height", App.getInt(R.integer.ui_actiontoolbar_height)));
            prm.height = ViewGroup.LayoutParams.MATCH_PARENT;

            actionToolbarView.setLayoutParams(prm);
        }
        else
        {
            // A horizontal toolbar spans the full width, with its height from the preference.
            ViewGroup.LayoutParams prm = actionToolbarView.getLayoutParams();
            prm.width = ViewGroup.LayoutParams.MATCH_PARENT;
            prm.height = UIUtil.convertDpPx(App.getPreferenceInt("conf_general_toolbar_height", App.getInt(R.integer.ui_actiontoolbar_height)));

            actionToolbarView.setLayoutParams(prm);
        }

        // The fullscreen icon depends on where the toolbar ended up, so it is reapplied last.
        applyFullscreenIcon();
        addressbarView.applyVisibility(isSpecialView);
    }

    /**
     * Starts a cursor touch. It records positions, keeps a copy of the down event because the
     * system may reuse the event object, and schedules a long press. If MouseCursorId is unchanged
     * after 750 ms, the saved down event is sent at the cursor's position and dropped, so the page
     * sees a press held at the cursor.
     */
    private boolean onMouseCursorDown(MotionEvent event)
    {
        this.isMouseHook = true;
        this.MouseBeforeX = (int) event.getX();
        this.MouseBeforeY = (int) event.getY();
        this.MouseStartX = this.MouseBeforeX;
        this.MouseStartY = this.MouseBeforeY;
        this.isMouseMove = false;

        if (this.MouseDownEvent != null)
        {
            // Any earlier unused copy is recycled before it is replaced.
            this.MouseDownEvent.recycle();
            this.MouseDownEvent = null;
        }

        this.MouseDownEvent = MotionEvent.obtain(event);
        this.MouseCursorId = System.currentTimeMillis();

        final long id = this.MouseCursorId;
        App.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (id == MouseCursorId && MouseDownEvent != null)
                {
                    // The saved event is moved to the cursor's margins before dispatch, so the
                    // press lands under the cursor rather than under the finger.
                    MouseDownEvent.setLocation(MouseMargionLeft, MouseMarginTop);
                    dispatchMainPanelTouchEvent(MouseDownEvent);
                    MouseDownEvent = null;
                }
            }
        }, 750);

        return true;
    }

    /**
     * While the cursor owns the touch, finger motion beyond mouseCursorRange moves the cursor by
     * the same delta and cancels the pending long press. A second finger hands the touch back to
     * the page: the saved down event and then this move are dispatched unchanged, and later moves
     * pass straight through.
     */
    private boolean onMouseCursorMove(MotionEvent event)
    {
        if (!this.isMouseHook)
        {
            dispatchMainPanelTouchEvent(event);
        }
        else
        {
            if (Math.abs(this.MouseStartX - event.getX()) > mouseCursorRange ||
                    Math.abs(this.MouseStartY - event.getY()) > mouseCursorRange)
            {
                this.MouseCursorId = System.currentTimeMillis();
                this.isMouseMove = true;

                // A multi-finger touch is handed to the page so pinch and similar gestures still
                // work with the cursor on.
                if (event.getPointerCount() > 1)
                {
                    this.isMouseHook = false;
                    this.MouseCursorId = System.currentTimeMillis();

                    if (this.MouseDownEvent != null)
                    {
                        dispatchMainPanelTouchEvent(this.MouseDownEvent);
                        this.MouseDownEvent = null;
                    }

                    dispatchMainPanelTouchEvent(event);
                }
                else
                {
                    // Example: margin 100 with the last finger x at 50 and the new x at 80 moves
                    // the cursor to 130.
                    this.MouseMargionLeft += (int) event.getX() - this.MouseBeforeX;
                    this.MouseMarginTop += (int) event.getY() - this.MouseBeforeY;

                    this.MouseBeforeX = (int) event.getX();
                    this.MouseBeforeY = (int) event.getY();

                    // Keeps the cursor inside the panel, with 20 px of room at the right and
                    // bottom.
                    if (this.MouseMargionLeft < 0)
                    {
                        this.MouseMargionLeft = 0;
                    }

                    if (this.MouseMarginTop < 0)
                    {
                        this.MouseMarginTop = 0;
                    }

                    if (this.MouseMargionLeft > this.mouseCursorPanel.getMeasuredWidth() - 20)
                    {
                        this.MouseMargionLeft = this.mouseCursorPanel.getMeasuredWidth() - 20;
                    }

                    if (this.MouseMarginTop > this.mouseCursorPanel.getMeasuredHeight() - 20)
                    {
                        this.MouseMarginTop = this.mouseCursorPanel.getMeasuredHeight() - 20;
                    }

                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) this.mouseCursorView.getLayoutParams();
                    param.setMargins(this.MouseMargionLeft, this.MouseMarginTop, 0, 0);
                    this.mouseCursorView.setLayoutParams(param);
                }
            }
        }

        return true;
    }

    /**
     * Ends a cursor touch and saves the position. If the finger never moved, it replays the saved
     * down event followed by this up event at the cursor's position, which clicks there. After a
     * drag it returns false; touches that were passed through return true.
     */
    private boolean onMouseCursorUp(MotionEvent event)
    {
        boolean result = true;

        if (!this.isMouseHook)
        {
            dispatchMainPanelTouchEvent(event);
        }
        else
        {
            // Saved on every lift so the cursor reappears in the same place after a restart.
            App.setPreferenceInt("conf_general_mousecursor_left", MouseMargionLeft);
            App.setPreferenceInt("conf_general_mousecursor_top", MouseMarginTop);

            if (!this.isMouseMove && this.MouseDownEvent != null)
            {
                // Changing the token stops the 750 ms long press from firing after this click.
                this.MouseCursorId = System.currentTimeMillis();
                MotionEvent MouseUpEvent = MotionEvent.obtain(event);

                this.MouseDownEvent.setLocation(this.MouseMargionLeft, this.MouseMarginTop);
                MouseUpEvent.setLocation(this.MouseMargionLeft, this.MouseMarginTop);

                dispatchMainPanelTouchEvent(this.MouseDownEvent);
                this.MouseDownEvent = null;
                dispatchMainPanelTouchEvent(MouseUpEvent);
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stops NFC foreground dispatch; failures, including a missing adapter, are ignored.
     */
    private void pauseBeam()
    {
        try
        {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

            if (adapter != null)
            {
                adapter.disableForegroundDispatch(this);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Common preparation before web views load. It marks the activity active, resumes the web view
     * timers, clears the internal-forward flag and applies the proxy. Called from onCreate,
     * onResume, doIntent and doForwardNotify.
     */
    private void preWebViewExecute()
    {
        isActive = true;
        WebViewTimerManager.isInternalForward = false;
        WebViewTimerManager.onResumeTimers(BrowserActivity.this);
        WebViewTimerManager.onResume();
        ProxyManager.applyProxy(this);
    }

    /**
     * Rebuilds tabs from "restoretab", or deletes the files when restoring is off. Two saved forms
     * are read: a "list" of tab ids with one bundle per tab, as saveTabState writes, or a
     * parcelable list of TabInfo handed whole to restoreTabList. When only protected tabs are
     * kept, the saved selected index is mapped to that tab's new position.
     */
    private void restoreTabState()
    {
        if (!isRestoreTab)
        {
            deleteTabState();
        }
        else
        {
            try
            {
                // タブ状態の復元
                Bundle saveInfo = IOUtil.readBundle("restoretab", "restore", true);

                if (saveInfo != null)
                {
                    int index = saveInfo.getInt("index");

                    if (saveInfo.containsKey("list"))
                    {
                        long[] ids = saveInfo.getLongArray("list");
                        int reindex = index;
                        int inx = 0;

                        for (long id : ids)
                        {
                            Bundle info = IOUtil.readBundle("restoretab", String.valueOf(id), true);

                            if (info != null)
                            {
                                TabInfo tabInfo = info.getParcelable("tabinfo");

                                // Each tab is added to the list and the UI before restoreTab, so
                                // its position in the list is already known.
                                if ((isRestoreTabProtectionOnly && tabInfo.isTabProtection()) || !isRestoreTabProtectionOnly)
                                {
                                    TabClient tab = new TabClient();
                                    tab.setTabId(tabInfo.getTabId());
                                    tab.setParentTabId(tabInfo.getParentTabId());
                                    tab.isTabLock = tabInfo.isTabLock();
                                    tab.isTabShiftLock = tabInfo.isTabShiftLock();
                                    tab.isTabProtection = tabInfo.isTabProtection();
                                    MainController.getInstance().getTabManager().getTabList().add(tab);
                                    MainController.getInstance().getUiManager().notifyAddTab(tab, MainController.getInstance().getTabManager().getTabList().size() - 1);
                                    tab.restoreTab(tabInfo, false);

                                    // Example: saved ids A, B, C with index 2, where only A and C
                                    // are protected. A goes to position 0, B is skipped, and C
                                    // becomes position 1, so index becomes 1. A skipped selected
                                    // tab maps to the last restored tab before it.
                                    if (inx == reindex)
                                    {
                                        index = MainController.getInstance().getTabManager().getTabList().size() - 1;
                                    }
                                }
                                else
                                {
                                    if (inx == reindex)
                                    {
                                        index = MainController.getInstance().getTabManager().getTabList().size() - 1;
                                    }
                                }

                                info.clear();
                            }

                            inx++;
                        }

                        // An index of 0, a negative index from a skipped first tab, or one past
                        // the end all select the first tab.
                        if (index <= 0 || MainController.getInstance().getTabManager().getTabList().size() <= index)
                        {
                            index = 0;
                        }

                        MainController.getInstance().getTabManager().selectTab(MainController.getInstance().getTabManager().getTabList().get(index));
                    }
                    else
                    {
                        ArrayList<TabInfo> list = saveInfo.getParcelableArrayList("list");
                        WebViewData data = list.get(0).getHistoryDataList().get(0);

                        // Filters the parcelable list down to protected tabs and remaps the index
                        // the same way. The index stays 0 when the selected tab was not protected.
                        if (isRestoreTabProtectionOnly)
                        {
                            ArrayList<TabInfo> tabs = list;
                            int reindex = index;
                            list = new ArrayList<>();
                            index = 0;

                            for (int i = 0; i < tabs.size(); i++)
                            {
                                TabInfo tab = tabs.get(i);

                                if (tab.isTabProtection())
                                {
                                    list.add(tab);

                                    if (i == reindex)
                                    {
                                        index = list.size() - 1;
                                    }
                                }
                            }
                        }

                        if (list.size() > 0)
                        {
                            MainController.getInstance().getTabManager().restoreTabList(index, list);
                        }
                    }

                    saveInfo.clear();
                }
            }
            catch (Exception ex)
            {
                Util.LogError(ex);
            }
        }
    }

    /**
     * Foreground dispatch sends NFC tags to a pending intent for this activity. They arrive
     * through onNewIntent and reach doIntent's NDEF branch.
     */
    private void resumeBeam()
    {
        try
        {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

            if (adapter != null)
            {
                PendingIntent pintent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

                adapter.enableForegroundDispatch(this, pintent, null, null);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Registers a callback that offers the current tab's page URL over NFC push. No message is
     * offered when there is no tab, on a speed-dial page, or after an exception.
     */
    private void setBeam()
    {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        if (adapter != null)
        {
            adapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback()
            {
                @Override
                public NdefMessage createNdefMessage(NfcEvent event)
                {
                    NdefMessage message = null;

                    try
                    {
                        TabClient tab = MainController.getInstance().getTabManager().getNowTab();

                        if (tab == null || SpecialViewManager.isSpeeddialView(tab))
                        {
                            return null;
                        }

                        HabitWebView webView = tab.getWebView();

                        if (webView != null)
                        {
                            // From API 16 NdefMessage accepts records as varargs; older levels
                            // need an array.
                            if (Build.VERSION.SDK_INT >= 16)
                            {
                                message = new NdefMessage(NdefRecord.createUri(webView.getPageUrl()));
                            }
                            else
                            {
                                message = new NdefMessage(new NdefRecord[]{NdefRecord.createUri(webView.getPageUrl())});
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    return message;
                }
            }, this);
        }
    }

    /**
     * Applies theme colours, stroke visibility and width, enabled state and the name preview to
     * the drawn-gesture overlay. endSubGesture calls it again to undo the forced settings from
     * startSubGesture.
     */
    private void setGesture()
    {
        ThemeInfo theme = ThemeManager.getSelectThemeInfo();

        this.gestureOverlayView.setGestureColor(theme.getGestureColor());
        this.gestureOverlayView.setUncertainGestureColor(theme.getGestureColor());

        this.gestureOverlayView.setGestureVisible(App.getPreferenceBoolean("conf_gesture_visible", true));

        this.gestureOverlayView.setGestureStrokeWidth(App.getPreferenceInt("conf_gesture_width", 10));

        if (App.getPreferenceBoolean("conf_gesture_enable", false))
        {
            this.gestureOverlayView.setEnabled(true);
        }
        else
        {
            this.gestureOverlayView.setEnabled(false);
        }

        isShowMenuName = App.getPreferenceBoolean("conf_gesture_show_menu_name", true);

        gestureLabel.setBackgroundColor(ThemeManager.getSelectThemeInfo().getQuickmenuBackground());
        gestureLabel.setTextColor(ThemeManager.getSelectThemeInfo().getQuickmenuIcon());
    }

    /**
     * Wires every input path of the main layout. The init helpers run first so their fields are
     * ready for the listeners attached afterwards.
     */
    private void setUIEvent()
    {
        initGesture();
        initMouseCursor();
        initTextArea();
        initGestureSimple();

        ViewGroup maskPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutMaskPanel);
        // A touch-down on the mask panel closes floating UI in priority order: an open menu, a
        // floating tab list, a floating address bar, then the suggestion list. Bars revealed by
        // scrolling get a 400 ms delayed hide instead. It returns true only when something closed
        // at once; otherwise the touch continues to the views underneath.
        maskPanel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    try
                    {
                        MenuView menuView = MainController.getInstance().getUiManager().getMenuView();

                        if (menuView.isVisible)
                        {
                            menuView.hide(new MainController.UIEventArgs(false, false, false));
                            return true;
                        }

                        TabListView tabListView = MainController.getInstance().getUiManager().getTabList();

                        if (tabListView.isVisible)
                        {
                            // The bar was revealed by scrolling. The flag is cleared and the bar
                            // hides after 400 ms unless scrolling set the flag again in the
                            // meantime. Checking then continues with the other bars.
                            if (tabListView.isStartScroll)
                            {
                                tabListView.isStartScroll = false;

                                App.getHandler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TabListView tabListView = MainController.getInstance().getUiManager().getTabList();

                                        if (!tabListView.isStartScroll)
                                        {
                                            tabListView.hide(new MainController.UIEventArgs(false, false, false));
                                        }
                                    }
                                }, 400);
                            }
                            else
                            {
                                if (tabListView.isFloatView)
                                {
                                    tabListView.hide(new MainController.UIEventArgs(false, false, false));
                                    return true;
                                }
                            }
                        }

                        AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();

                        // A force-visible address bar is never hidden here.
                        if (addressbarView.isVisible && !addressbarView.isForceVisible)
                        {
                            if (addressbarView.isStartScroll)
                            {
                                addressbarView.isStartScroll = false;

                                App.getHandler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();

                                        if (!addressbarView.isStartScroll)
                                        {
                                            addressbarView.hide(new MainController.UIEventArgs(false, false, false));
                                        }
                                    }
                                }, 400);
                            }
                            else
                            {
                                if (addressbarView.isFloatView)
                                {
                                    addressbarView.hide(new MainController.UIEventArgs(false, false, false));
                                    return true;
                                }
                            }
                        }

                        AddressbarSuggestView addressbarSuggestView = addressbarView.getSuggestView();

                        if (addressbarSuggestView.getVisibility() == View.VISIBLE)
                        {
                            addressbarView.unFocusUrlText();
                            return true;
                        }

                        TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();

                        // Either scroll flag on the tab toolbar triggers the same delayed hide.
                        // The toolbars never end the check early.
                        if (tabToolbarView.isStartScroll || tabToolbarView.isStartScrollTemp)
                        {
                            tabToolbarView.isStartScroll = false;
                            tabToolbarView.isStartScrollTemp = false;

                            App.getHandler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();

                                    if (!tabToolbarView.isStartScroll)
                                    {
                                        tabToolbarView.isStartScrollTemp = false;
                                        tabToolbarView.setVisibility(View.GONE);
                                    }
                                }
                            }, 400);
                        }

                        ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();

                        if (actionToolbarView.isStartScroll || actionToolbarView.isStartScrollTemp)
                        {
                            actionToolbarView.isStartScroll = false;
                            actionToolbarView.isStartScrollTemp = false;

                            App.getHandler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();

                                    if (!actionToolbarView.isStartScroll)
                                    {
                                        actionToolbarView.isStartScrollTemp = false;
                                        actionToolbarView.setVisibility(View.GONE);
                                    }
                                }
                            }, 400);
                        }
                    }
                    catch (Exception ex)
                    {
                        Util.LogError(ex);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                }

                return false;
            }
        });

        // Works out keyboard and system-bar visibility from the root panel's height. When the
        // keyboard state flips, the UI manager is notified 10 ms later.
        SizeChangeFrameLayout rootPanel = (SizeChangeFrameLayout) findViewByIdExt(R.id.MainLayoutRootPanel);
        rootPanel.setOnSizeChangeListener(new SizeChangeFrameLayout.OnSizeChangeListener()
        {
            // A height shortfall above 80 dp is taken as the on-screen keyboard; a smaller one as
            // a system bar.
            private int marginHeight = UIUtil.convertDpPx(80);
            private int beforeOrientation = 0;

            private boolean isChangeScreenState(int w, int h, int oldw, int oldh)
            {
                // A resize caused by setFullscreen is consumed here: the flag is reset, the system
                // bar is treated as hidden and no change is reported.
                if (MainController.getInstance().getConfigrationStatus().isLayoutChanging)
                {
                    MainController.getInstance().getConfigrationStatus().isShowSystemBar = false;
                    MainController.getInstance().getConfigrationStatus().isLayoutChanging = false;
                }
                else
                {
                    // Resizes during video playback are ignored.
                    if (videoView != null)
                    {
                        return false;
                    }

                    Configuration configration = App.getContext().getResources().getConfiguration();

                    // The first resize after an orientation change only records the new
                    // orientation and resets the system-bar flag.
                    if (beforeOrientation != configration.orientation)
                    {
                        beforeOrientation = configration.orientation;
                        MainController.getInstance().getConfigrationStatus().isShowSystemBar = false;
                    }
                    else
                    {
                        // The expected full height is the window's long side in portrait and its
                        // short side in landscape. Outside fullscreen the status-bar offset is
                        // subtracted; when the visible frame starts at 0, the result becomes the
                        // frame's bottom instead.
                        Point size = App.getWindowSize();
                        int maxHeight;

                        if (configration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            maxHeight = Math.max(size.x, size.y);
                        }
                        else
                        {
                            maxHeight = Math.min(size.x, size.y);
                        }

                        if (!isVisibleFullscreen && videoView == null)
                        {
                            Rect rect = new Rect();

                            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                            if (rect.top != 0)
                            {
                                maxHeight -= rect.top;
                            }
                            else
                            {
                                maxHeight -= maxHeight - rect.bottom;
                            }
                        }

                        boolean isShowIme = false;

                        // Example at density 3: an expected height of 1857 px and a 240 px margin.
                        // A panel 1000 px tall means a keyboard; 1800 px means only a system bar.
                        if (h < maxHeight - marginHeight)
                        {
                            isShowIme = true;
                        }

                        MainController.getInstance().getConfigrationStatus().isShowSystemBar = h < maxHeight;

                        // Drawn gestures pause while a keyboard or system bar is up.
                        if (MainController.getInstance().getConfigrationStatus().isShowSystemBar || isShowIme)
                        {
                            pauseGesture();
                        }
                        else
                        {
                            resumeGesture();
                        }

                        // Only a change in keyboard state returns true; a change in the system bar
                        // alone is not reported.
                        if (MainController.getInstance().getConfigrationStatus().isShowKeyboard != isShowIme)
                        {
                            MainController.getInstance().getConfigrationStatus().isShowKeyboard = isShowIme;
                            return true;
                        }
                    }
                }

                return false;
            }

            // In fullscreen the measure callback reports changes, otherwise the size-changed
            // callback does, so each size change is handled once.
            @Override
            public void onMeasure(final int w, final int h, final int oldw, final int oldh)
            {
                if (isVisibleFullscreen)
                {
                    if (isChangeScreenState(w, h, oldw, oldh))
                    {
                        App.getHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MainController.getInstance().getUiManager().notifyChangedScreenState(getScreenState(null, w, h));
                            }
                        }, 10);
                    }
                }
            }

            @Override
            public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
            {
                if (!isVisibleFullscreen)
                {
                    if (isChangeScreenState(w, h, oldw, oldh))
                    {
                        App.getHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MainController.getInstance().getUiManager().notifyChangedScreenState(getScreenState(null, w, h));
                            }
                        }, 10);
                    }
                }
            }
        });

        // Passes the content panel's new height to the quick menu 10 ms later, using the same
        // fullscreen split as the root panel.
        SizeChangeFrameLayout contentPanel = (SizeChangeFrameLayout) findViewByIdExt(R.id.MainLayoutContentPanel);
        contentPanel.setOnSizeChangeListener(new SizeChangeFrameLayout.OnSizeChangeListener()
        {
            @Override
            public void onMeasure(final int w, final int h, final int oldw, final int oldh)
            {
                if (isVisibleFullscreen)
                {
                    App.getHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainController.getInstance().getUiManager().getQuickmenuView() != null)
                            {
                                MainController.getInstance().getUiManager().getQuickmenuView().setStartLineStatus(h);
                            }
                        }
                    }, 10);
                }
            }

            @Override
            public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
            {
                if (!isVisibleFullscreen)
                {
                    App.getHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainController.getInstance().getUiManager().getQuickmenuView() != null)
                            {
                                MainController.getInstance().getUiManager().getQuickmenuView().setStartLineStatus(h);
                            }
                        }
                    }, 10);
                }
            }
        });

        // These reactions keep the menu, address bar, tab list, quick menu and toolbars consistent
        // when one of them shows or hides.
        MainController.getInstance().setUiEventListener(new MainController.OnUIEventListener()
        {
            @Override
            public void onHideAddressbar(MainController.UIEventArgs args)
            {
                // When the menu is linked to the address bar, hiding the bar also hides the menu.
                if (App.getPreferenceBoolean("conf_view_menu_link_addressbar", true))
                {
                    MenuView menuView = MainController.getInstance().getUiManager().getMenuView();

                    if (menuView.isVisible)
                    {
                        menuView.hide(new MainController.UIEventArgs(false, false, false));
                    }
                }
            }

            @Override
            public void onHideMenu(MainController.UIEventArgs args)
            {
                // After the menu hides, a floating address bar or tab list goes too, unless the
                // event asked to keep focus on it. In fullscreen with the matching hide
                // preference, a fixed one goes as well. The toolbars hide when disabled, or in
                // fullscreen when set to be disabled there.
                if (!args.isFocusAddressbar && !MainController.getInstance().getUiManager().isUIFocus())
                {
                    AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();

                    if (addressbarView.isFloatView)
                    {
                        addressbarView.hide(new MainController.UIEventArgs(true, false, false));
                    }
                    else
                    {
                        if (isVisibleFullscreen && App.getPreferenceBoolean("conf_ui_fullscreen_addressbar_hide", false))
                        {
                            addressbarView.hide(new MainController.UIEventArgs(true, false, false));
                        }
                    }
                }

                if (!args.isFocusTabList)
                {
                    TabListView tabListView = MainController.getInstance().getUiManager().getTabList();

                    if (tabListView.isFloatView)
                    {
                        tabListView.hide(new MainController.UIEventArgs(true, false, false));
                    }
                    else
                    {
                        if (isVisibleFullscreen && App.getPreferenceBoolean("conf_ui_fullscreen_tablist_hide", false))
                        {
                            tabListView.hide(new MainController.UIEventArgs(true, false, false));
                        }
                    }
                }

                ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();

                if (actionToolbarView.getVisibility() != View.GONE &&
                        (!App.getPreferenceBoolean("conf_toolbar", true) ||
                                (isVisibleFullscreen && App.getPreferenceBoolean("conf_general_disable_fullscreen_toolbar", false))))
                {
                    actionToolbarView.setVisibility(View.GONE);
                }

                TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();

                if (tabToolbarView.getVisibility() != View.GONE &&
                        (!App.getPreferenceBoolean("conf_tabbar", App.getBool(R.bool.ui_tabtoolbar_always_visible)) ||
                                (isVisibleFullscreen && App.getPreferenceBoolean("conf_general_disable_fullscreen_tabtoolbar", false))))
                {
                    tabToolbarView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onHideTabList(MainController.UIEventArgs args)
            {
                if (App.getPreferenceBoolean("conf_view_menu_link_tablist", false))
                {
                    MenuView menuView = MainController.getInstance().getUiManager().getMenuView();

                    if (menuView.isVisible)
                    {
                        menuView.hide(new MainController.UIEventArgs(false, args.isFocusAddressbar, args.isFocusTabList));
                    }
                }
            }

            @Override
            public void onShowAddressbar(MainController.UIEventArgs args)
            {
                if (args.isFocusAddressbar)
                {
                    MenuView menuView = MainController.getInstance().getUiManager().getMenuView();

                    if (menuView.isVisible)
                    {
                        menuView.hide(new MainController.UIEventArgs(false, true, false));
                    }
                }

                TabListView tabListView = MainController.getInstance().getUiManager().getTabList();

                if (tabListView.isFloatView)
                {
                    tabListView.hide(new MainController.UIEventArgs(true, true, false));
                }
                else if (isVisibleFullscreen && App.getPreferenceBoolean("conf_ui_fullscreen_tablist_hide", false))
                {
                    tabListView.hide(new MainController.UIEventArgs(true, true, false));
                }

                MainController.getInstance().getUiManager().getQuickmenuView().hide();
            }

            @Override
            public void onShowMenu(MainController.UIEventArgs args)
            {
                // Decides which companions appear with the menu. A linked address bar or tab list
                // is shown; an unlinked one that floats, or that should hide in fullscreen, is
                // hidden. Linked toolbars are forced visible and the quick menu is closed.
                boolean isSpecialView = SpecialViewManager.isNowTabSpecialView();
                AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();
                boolean isAddressbarShow = false;
                boolean isAddressbarHide = false;

                if (App.getPreferenceBoolean("conf_view_menu_link_addressbar", true))
                {
                    isAddressbarShow = true;
                }
                else
                {
                    if (addressbarView.isFloatView ||
                            (isVisibleFullscreen && App.getPreferenceBoolean("conf_ui_fullscreen_addressbar_hide", false)))
                    {
                        isAddressbarHide = true;
                    }
                }

                TabListView tabListView = MainController.getInstance().getUiManager().getTabList();
                boolean isTabListShow = false;
                boolean isTabListHide = false;

                if (App.getPreferenceBoolean("conf_view_menu_link_tablist", false))
                {
                    isTabListShow = true;
                }
                else
                {
                    if (tabListView.isFloatView ||
                            (isVisibleFullscreen && App.getPreferenceBoolean("conf_ui_fullscreen_tablist_hide", false)))
                    {
                        isTabListHide = true;
                    }
                }

                if (isAddressbarShow)
                {
                    addressbarView.isStartScroll = false;
                    addressbarView.show(new MainController.UIEventArgs(true, false, false));
                }
                else if (isAddressbarHide)
                {
                    addressbarView.isStartScroll = false;
                    addressbarView.hide(new MainController.UIEventArgs(true, isTabListShow, false));
                }

                if (isTabListShow)
                {
                    tabListView.show(new MainController.UIEventArgs(true, false, false));
                }
                else if (isTabListHide)
                {
                    tabListView.hide(new MainController.UIEventArgs(true, isAddressbarShow, false));
                }

                if (App.getPreferenceBoolean("conf_view_menu_link_tabtoolbar", false))
                {
                    TabToolbarView tabToolbarView = MainController.getInstance().getUiManager().getTabToolbarView();
                    tabToolbarView.isStartScroll = false;
                    tabToolbarView.isStartScrollTemp = false;
                    tabToolbarView.setVisibility(View.VISIBLE);
                }

                if (App.getPreferenceBoolean("conf_view_menu_link_toolbar", false))
                {
                    ActionToolbarView actionToolbarView = MainController.getInstance().getUiManager().getActionToolbarView();
                    actionToolbarView.isStartScroll = false;
                    actionToolbarView.isStartScrollTemp = false;
                    actionToolbarView.setVisibility(View.VISIBLE);
                }

                MainController.getInstance().getUiManager().getQuickmenuView().hide();
            }

            // Opening the quick menu closes the menu and any floating address bar or tab list.
            @Override
            public void onShowQuickMenu(MainController.UIEventArgs args)
            {
                MenuView menuView = MainController.getInstance().getUiManager().getMenuView();

                if (menuView.isVisible)
                {
                    menuView.hide(new MainController.UIEventArgs(false, false, false));
                }

                AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();

                if (addressbarView.isFloatView)
                {
                    addressbarView.hide(new MainController.UIEventArgs(true, false, false));
                }

                TabListView tabListView = MainController.getInstance().getUiManager().getTabList();

                if (tabListView.isFloatView)
                {
                    tabListView.hide(new MainController.UIEventArgs(true, false, false));
                }
            }

            // Showing the tab list closes the menu and the quick menu, and also a floating address
            // bar unless the UI has focus.
            @Override
            public void onShowTabList(MainController.UIEventArgs args)
            {
                MenuView menuView = MainController.getInstance().getUiManager().getMenuView();

                if (menuView.isVisible)
                {
                    menuView.hide(new MainController.UIEventArgs(false, false, true));
                }

                AddressbarView addressbarView = MainController.getInstance().getUiManager().getAddressbarView();

                if (addressbarView.isFloatView && !MainController.getInstance().getUiManager().isUIFocus())
                {
                    addressbarView.hide(new MainController.UIEventArgs(true, false, true));
                }

                MainController.getInstance().getUiManager().getQuickmenuView().hide();
            }
        });

        ImageView fullscreen = (ImageView) findViewByIdExt(R.id.MainLayoutFullscreenIconImageView);
        // The fullscreen icon runs action id 20.
        fullscreen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MainController.getInstance().executeActionId(20, null);
            }
        });

        ImageView scroll = (ImageView) findViewByIdExt(R.id.MainLayoutTouchScrollImageView);
        // A tap pages down using the touch-scroll settings; a long press jumps to the bottom of
        // the page.
        scroll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MainController.getInstance().ActionBrowserPageDown(touchScrollGravity, touchScrollPercent);
            }
        });
        scroll.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                MainController.getInstance().ActionBrowserScrollBottom();
                return true;
            }
        });
    }

    /**
     * The night-mode overlay is black with an alpha equal to the percentage scaled to at most 200.
     * The default 55 gives 110, shifted into the alpha byte.
     */
    public void applyNightmode()
    {
        View nightmode = (View) findViewByIdExt(R.id.MainLayoutNightModePanel);
        int percent = App.getPreferenceInt("system_nightmode_background", 55);
        int a = (int) (percent * 200 * 0.01) << 24;
        int c = a;
        nightmode.setBackgroundColor(c);
    }

    /**
     * Reapplies every preference-driven part of the screen in dependency order. Configuration and
     * font size come first, then the UI manager, progress bar and quick menu, then the layout,
     * then the scrollbar, touch scroll, gestures, find bar and night mode. The tab manager is
     * reapplied only when isCreated() is false.
     */
    @Override
    protected void applySettings(ThemeInfo theme)
    {
        MainController.getInstance().applyConfigrationStatus();
        App.setFontSize(this);

        ScreenState state = getScreenState(null, 0, 0);

        MainController.getInstance().getUiManager().applySettings(state, theme, isCreated());

        volumeScrollPercent = App.getPreferenceInt("conf_operation_volume_key_scrollsize", 100);

        applySettingsProgressBar();
        applySettingsQuickmenu();
        layoutUI(state);

        if (!isCreated())
        {
            MainController.getInstance().getTabManager().applySettings();
        }

        applyScrollbar(theme);
        applyTouchScrollIcon(theme);
        setGesture();
        applySettingsFindPage();
        applyNightmode();

        MainController.getInstance().setSleep();

        // Thumbnails are 80 % of the tab list height, with the width scaled by the constant ratio.
        // A 150 px tab list gives 120 by 152 px.
        int height = (int) (UIUtil.convertDpPx(App.getPreferenceInt("conf_general_tablist_height", App.getInt(R.integer.ui_tablist_height))) * 0.8F);
        int width = (int) (height * 1.2682927F);

        ThumbnailManager.WIDTH = width;
        ThumbnailManager.HEIGHT = height;
    }

    /**
     * Left empty; onCreate inflates main_layout itself.
     */
    @Override
    protected void buildLayout(Bundle savedState)
    {
    }

    /**
     * Maps the menu and search keys to action ids from preferences. Down and repeat events are
     * always consumed. On release the mapped action runs and the key is consumed, while an id of 0
     * lets the release reach the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_MENU:
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                int id = App.getPreferenceInt("conf_operation_menu_key", 20);

                if (id == 0)
                {
                    // 未設定
                }
                else
                {
                    MainController.getInstance().executeActionId(id, null);
                    return true;
                }
            }
            else
            {
                // ダウン、リピートの場合でキーを処理
                return true;
            }

            break;

        case KeyEvent.KEYCODE_SEARCH:
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                int id = App.getPreferenceInt("conf_operation_search_key", 0);

                if (id == 0)
                {
                    // 未設定
                }
                else
                {
                    MainController.getInstance().executeActionId(id, null);
                    return true;
                }
            }
            else
            {
                // ダウン、リピートの場合でキーを処理
                return true;
            }

            break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Opens URLs handed back by other screens, such as bookmarks and history. With several URLs,
     * each opens in a new tab, except that the first may reuse a speed-dial tab; javascript:
     * entries run in the current tab. The first new tab is selected unless some URL loaded into
     * the current tab.
     */
    public void doForwardNotify(List<ForwardInfo> forwards)
    {
        if (forwards == null)
        {
            return;
        }

        preWebViewExecute();

        boolean isFirstForward = true;
        boolean isMultiForward = forwards.size() > 1;
        TabClient selectTab = null;
        // Set when any URL loaded into the current tab, which keeps that tab selected after the
        // loop.
        boolean isMultiLoad = false;

        for (ForwardInfo forward : forwards)
        {
            if (forward == null)
            {
                continue;
            }

            String url = forward.getUrl();
            // With more than one forward, every entry asks for a new tab regardless of its own
            // flag.
            boolean isNewTab = forward.isNewTab() || isMultiForward;
            TabClient tab = MainController.getInstance().getTabManager().getNowTab();

            // javascriptの場合は現在のタブで実行
            if (tab != null && tab.getWebView() != null && url.startsWith("javascript:"))
            {
                // Removes the 11-character "javascript:" prefix and runs the rest in the current
                // page without creating a tab.
                UserScriptManager.executeJavaScript(tab.getWebView(), url.substring(11));
                continue;
            }

            if (!isNewTab)
            {
                if (tab == null)
                {
                    isNewTab = true;
                }
                else
                {
                    // A single forward without its own new-tab flag follows the bookmark
                    // preference for kind 0 and the history preference for kind 1; other kinds
                    // stay in the current tab.
                    switch (forward.getKind())
                    {
                    case 0:
                        isNewTab = App.getPreferenceBoolean("conf_operation_newtab_bookmark", false);
                        break;

                    case 1:
                        isNewTab = App.getPreferenceBoolean("conf_operation_newtab_history", false);
                        break;
                    }
                }
            }

            // Only the first forward of a batch can fall back to the current tab. Example: two
            // URLs arrive while a speed-dial page shows and the disable preference is on. The
            // first loads into that tab, the second opens a new one, and because a URL loaded in
            // place the new tab is not selected.
            if (isNewTab && tab != null && !(isMultiForward && !isFirstForward))
            {
                isFirstForward = false;

                if (SpecialViewManager.isSpeeddialView(tab))
                {
                    if (App.getPreferenceBoolean("conf_operation_newtab_speeddial_disable", true))
                    {
                        isNewTab = false;
                    }
                }

                if (!Is.isBlank(url) && url.startsWith("javascript:"))
                {
                    // Javascriptの場合はタブを開かない
                    isNewTab = false;
                }
            }

            if (tab != null && tab.isArchive)
            {
                isNewTab = true;
            }

            url = UrlUtils.smartUrlFilter(url);

            // Each URL is normalised and then skipped if a URL pattern handled it.
            if (!UrlPatternManager.execPattern(url, false))
            {
                if (isNewTab)
                {
                    // Only the first new tab is remembered, for selection after the loop.
                    TabClient nTab = MainController.getInstance().getTabManager().addTab(url, false, false, false, false, false, false, null);

                    if (selectTab == null)
                    {
                        selectTab = nTab;
                    }
                }
                else
                {
                    tab.loadUrl(url);
                    isMultiLoad = true;
                }
            }
        }

        if (!isMultiLoad && selectTab != null)
        {
            MainController.getInstance().getTabManager().selectTab(selectTab);
        }
    }

    /**
     * Handles the back key through a priority chain. A long press asks to exit. Otherwise the
     * first match among video, text area, mouse cursor, find bar, sub-gesture, the UI manager and
     * page history handles it. After those it may return to the calling app, close the tab or
     * exit. Other keys go to the base class.
     */
    @Override
    protected boolean doKeyPress(int keyCode, boolean isLongPress)
    {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (isLongPress)
            {
                exit();
            }
            else
            {
                if (videoView != null)
                {
                    hideCutomView();
                }
                else
                {
                    ViewGroup textareaPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutTextAreaPanel);

                    if (textareaPanel.getVisibility() == View.VISIBLE)
                    {
                        endTextArea();
                    }
                    else if (this.mouseCursorPanel != null && this.mouseCursorPanel.getVisibility() == View.VISIBLE)
                    {
                        toggleMouseCursor();
                    }
                    else if (this.findPageView.getVisibility() != View.GONE)
                    {
                        hideFindPage();
                    }
                    else
                    {
                        View gestureMaskView = findViewById(R.id.MainLayoutGestureMaskView);

                        if (gestureMaskView.getVisibility() == View.VISIBLE)
                        {
                            endSubGesture();
                        }
                        else if (!MainController.getInstance().getUiManager().notifyBackKey())
                        {
                            // 各UI部品で処理がなかった場合
                            TabClient tab = MainController.getInstance().getTabManager().getNowTab();
                            boolean isIntent = false;

                            if (tab != null)
                            {
                                if (tab.canGoBack())
                                {
                                    // When the tab has an intentIndex, the current history
                                    // position is counted. If it equals intentIndex, the page
                                    // being left is the one an external app opened.
                                    if (tab.intentIndex > -1)
                                    {
                                        List<TabDataManager.TabHistoryData> data = TabDataManager.getTabHistoryData(tab);
                                        int index = 0;

                                        for (TabDataManager.TabHistoryData temp : data)
                                        {
                                            if (temp.current)
                                            {
                                                break;
                                            }

                                            index++;
                                        }

                                        if (index == tab.intentIndex)
                                        {
                                            isIntent = true;
                                        }
                                    }

                                    if (tab.goBack())
                                    {
                                        // Going back from an externally opened page resets
                                        // intentIndex and sends the task to the background, so the
                                        // user returns to the calling app.
                                        if (isIntent && App.getPreferenceBoolean("conf_operation_backbutton_backintent", true))
                                        {
                                            tab.intentIndex = -1;

                                            // 外部アプリへ戻る
                                            doMoveTaskToBack();
                                        }

                                        return result;
                                    }
                                }

                                // A tab whose intentIndex is 0 and which cannot go back returns to
                                // the calling app. It closes itself first when allowed and
                                // conf_operation_backbutton_backintent_close is on, and the task
                                // moves back only after the removal completes.
                                if (MainController.getInstance().getTabManager().getTabCount() > 1 && tab.intentIndex == 0 && App.getPreferenceBoolean("conf_operation_backbutton_backintent", true))
                                {
                                    if (tab.canTabClose() && App.getPreferenceBoolean("conf_operation_backbutton_backintent_close", true))
                                    {
                                        MainController.getInstance().getTabManager().removeTab(tab, new TabManager.OnTabManagerCompleteListener()
                                        {
                                            @Override
                                            public void onComplete()
                                            {
                                                doMoveTaskToBack();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        doMoveTaskToBack();
                                    }

                                    return result;
                                }
                                else if (MainController.getInstance().getTabManager().getTabCount() > 1 && App.getPreferenceBoolean("conf_operation_backbutton_notabclose", true))
                                {
                                    // タブの削除
                                    if (tab.canTabClose())
                                    {
                                        // The tab is closed only when canTabClose allows it; the
                                        // key is consumed either way.
                                        MainController.getInstance().getTabManager().removeTab(tab, null);
                                    }

                                    return result;
                                }
                            }

                            // With only one tab left and nothing to go back to, back exits when
                            // conf_operation_backbutton_exit is on.
                            if (MainController.getInstance().getTabManager().getTabCount() <= 1 && App.getPreferenceBoolean("conf_operation_backbutton_exit", true))
                            {
                                exit();
                            }
                        }
                    }
                }
            }
        }
        else
        {
            result = super.doKeyPress(keyCode, isLongPress);
        }

        return result;
    }

    /**
     * Sends the whole task to the background; any exception is ignored.
     */
    public void doMoveTaskToBack()
    {
        if (Build.VERSION.SDK_INT >= 21)
        {
            try
            {
                moveTaskToBack(true);
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            try
            {
                moveTaskToBack(true);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Closes sub-gesture mode if it is open. setGesture then restores the preference-driven state
     * that startSubGesture overrode.
     */
    public void endSubGesture()
    {
        View gestureMaskView = findViewById(R.id.MainLayoutGestureMaskView);

        if (gestureMaskView != null && gestureMaskView.getVisibility() == View.VISIBLE)
        {
            gestureMaskView.setVisibility(View.GONE);
            setGesture();
        }
    }

    /**
     * Closes the text-area panel and, when a class name was supplied, sends the text back through
     * a bundled script. The JSON of text and class replaces the {JSON} placeholder, and the class
     * name is cleared before the script runs. Without a class name the text is discarded and focus
     * is left alone.
     */
    public void endTextArea()
    {
        HabitWebView w = this.textWebView;
        this.textWebView = null;

        if (w == null)
        {
            TabClient tab = MainController.getInstance().getTabManager().getNowTab();
            w = tab.getWebView();
        }

        EditText text = (EditText) findViewByIdExt(R.id.MainLayoutTextAreaEditText);
        String value = text.getText().toString();

        UIUtil.hideIME(text);
        ((ViewGroup) findViewByIdExt(R.id.MainLayoutTextAreaPanel)).setVisibility(View.GONE);

        if (!Is.isBlank(this.textAreaClassName))
        {
            try
            {
                Map<String, String> map = new HashMap<String, String>();

                map.put("text", value);
                map.put("cls", this.textAreaClassName);

                String json = Dson.encodes(map);
                String js = App.getAssetsString("js/habitbrowser_textarea_apply-min.js", "utf-8")
                        .replace("{JSON}", json);

                textAreaClassName = null;
                UserScriptManager.executeJavaScript(w, js);
            }
            catch (Exception ex)
            {
                Util.LogError(ex);
            }
            MainController.getInstance().focusCurrentTab();
        }
    }

    /**
     * Shows the exit dialog with the current exit preferences as checkboxes, or exits at once when
     * the dialog is turned off. The boolean array and the label array must stay aligned entry for
     * entry. OK saves every choice and runs doExit.
     */
    public void exit()
    {
        if (App.getPreferenceBoolean("conf_exit_dialog", true))
        {
            final boolean[] clear = {
                    false,
                    App.getPreferenceBoolean("conf_exit_moveback", false),
                    App.getPreferenceBoolean("conf_exit_kill", false),
                    App.getPreferenceBoolean("conf_exit_save_tab", false),
                    App.getPreferenceBoolean("conf_exit_clear_geolocation", false),
                    App.getPreferenceBoolean("conf_exit_clear_cache", false),
                    App.getPreferenceBoolean("conf_exit_clear_history", false),
                    App.getPreferenceBoolean("conf_exit_clear_searchhistory", false),
                    App.getPreferenceBoolean("conf_exit_clear_cookie", false),
                    App.getPreferenceBoolean("conf_exit_clear_formdata", false),
                    App.getPreferenceBoolean("conf_exit_clear_password", false),
                    App.getPreferenceBoolean("conf_privacy_delete_html5", false)
            };

            String[] mes = {
                    App.getStrings(R.string.dialog_exit_message),
                    App.getStrings(R.string.conf_exit_moveback),
                    App.getStrings(R.string.conf_exit_kill),
                    App.getStrings(R.string.conf_exit_save_tab),
                    App.getStrings(R.string.conf_exit_clear_geolocation),
                    App.getStrings(R.string.conf_exit_clear_cache),
                    App.getStrings(R.string.conf_exit_clear_history),
                    App.getStrings(R.string.conf_exit_clear_searchhistory),
                    App.getStrings(R.string.conf_exit_clear_cookie),
                    App.getStrings(R.string.conf_exit_clear_formdata),
                    App.getStrings(R.string.conf_exit_clear_password),
                    App.getStrings(R.string.conf_privacy_delete_html5)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setCancelable(true);
            builder.setTitle(App.getStrings(R.string.dialog_exit_title));
            builder.setMultiChoiceItems(mes, clear, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    clear[which] = isChecked;
                }
            });

            builder.setPositiveButton(App.getStrings(R.string.dialog_exit_ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Item 0 starts unchecked and is stored inverted, so checking it turns the
                    // dialog off for future exits.
                    App.setPreferenceBoolean("conf_exit_dialog", !clear[0]);
                    App.setPreferenceBoolean("conf_exit_moveback", clear[1]);
                    App.setPreferenceBoolean("conf_exit_kill", clear[2]);
                    App.setPreferenceBoolean("conf_exit_save_tab", clear[3]);
                    App.setPreferenceBoolean("conf_exit_clear_geolocation", clear[4]);
                    App.setPreferenceBoolean("conf_exit_clear_cache", clear[5]);
                    App.setPreferenceBoolean("conf_exit_clear_history", clear[6]);
                    App.setPreferenceBoolean("conf_exit_clear_searchhistory", clear[7]);
                    App.setPreferenceBoolean("conf_exit_clear_cookie", clear[8]);
                    App.setPreferenceBoolean("conf_exit_clear_formdata", clear[9]);
                    App.setPreferenceBoolean("conf_exit_clear_password", clear[10]);
                    App.setPreferenceBoolean("conf_privacy_delete_html5", clear[11]);

                    doExit();
                }
            });

            builder.setNegativeButton(App.getStrings(R.string.dialog_exit_cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            // Cancel, back and taps outside only dismiss the dialog; nothing is saved.
            builder.show().setCanceledOnTouchOutside(true);
        }
        else
        {
            doExit();
        }
    }

    /**
     * From API 19 a new loading view is inflated on every call. Older levels reuse one cached
     * view, detached from its previous parent before it is returned.
     */
    public View getCustomLoadingView()
    {
        View view;

        if (Build.VERSION.SDK_INT >= 19)
        {
            view = (View) App.inflate(this, R.layout.main_loading_progress, null, false);
        }
        else
        {
            if (customLoadingView == null)
            {
                customLoadingView = (View) App.inflate(this, R.layout.main_loading_progress, null, false);
            }

            UIUtil.leaveView(customLoadingView);
            view = customLoadingView;
        }

        return view;
    }

    public View getInvertView()
    {
        if (invertView == null)
        {
            invertView = findViewById(R.id.MainLayoutInvertView);
        }

        return invertView;
    }

    public ScreenState getLastScreenState()
    {
        if (lastScreenState == null)
        {
            lastScreenState = getScreenState(null, 0, 0);
        }

        return lastScreenState;
    }

    @Override
    protected int[] getRenderingViewIds()
    {
        return hardewareRenderingTargetIds;
    }

    /**
     * Builds a ScreenState from the given or current configuration plus the fullscreen, keyboard
     * and inverted flags. Width and height are 0 when the caller has no measured size. Each call
     * also replaces lastScreenState.
     */
    protected ScreenState getScreenState(Configuration newConfigration, int width, int height)
    {
        ScreenState state = new ScreenState();
        Configuration configration;

        if (newConfigration == null)
        {
            configration = App.getContext().getResources().getConfiguration();
        }
        else
        {
            configration = newConfigration;
        }

        state.isPortrait = (configration.orientation == Configuration.ORIENTATION_PORTRAIT);
        state.isLandscape = !state.isPortrait;
        state.isFullscreen = this.isVisibleFullscreen;
        state.isShowKeyboard = MainController.getInstance().getConfigrationStatus().isShowKeyboard;
        state.isInverted = MainController.getInstance().getConfigrationStatus().isInverted;
        state.enableWidth = width;
        state.enableHeight = height;

        lastScreenState = state;
        return state;
    }

    /**
     * Leaves video mode. The panel is hidden and emptied and videoView cleared before
     * setFullscreen, so fullscreen goes back to the preference. Then the page is told the view is
     * gone, sleep and orientation are restored, and focus returns to the tab. Locale and font size
     * are reapplied 500 ms later, and exceptions are logged.
     */
    public void hideCutomView()
    {
        try
        {
            if (videoPanel == null)
            {
                videoPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutVideoPanel);
            }

            videoPanel.setVisibility(View.GONE);

            UIUtil.removeAllViews(videoPanel);
            this.videoView = null;

            if (customViewCallback != null)
            {
                customViewCallback.onCustomViewHidden();
            }

            setFullscreen(false, false);

            // Sleep handling and screen orientation set for the video are undone here.
            MainController.getInstance().removeVideoSleep();
            OrientationManager.apply(BrowserActivity.this);

            MainController.getInstance().focusCurrentTab();

            // 0.5秒後にロケールとフォントサイズを再適用
            App.getHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        LocaleUtil.applyLocale(BrowserActivity.this);
                    }
                    catch (Exception ex)
                    {
                        Util.LogError(ex);
                    }

                    try
                    {
                        App.setFontSize(BrowserActivity.this);
                    }
                    catch (Exception ex)
                    {
                        Util.LogError(ex);
                    }
                }
            }, 500);
        }
        catch (Exception ex)
        {
            Util.LogError(ex);
        }
    }

    public void hideFindPage()
    {
        findPageView.hide();
    }

    public boolean isGesturePause()
    {
        return this.isPauseGesture;
    }

    @Override
    protected boolean isNoTitle()
    {
        return true;
    }

    /**
     * True while the sub-gesture mask is visible.
     */
    public boolean isSubGesture()
    {
        View gestureMaskView = findViewById(R.id.MainLayoutGestureMaskView);
        return gestureMaskView.getVisibility() == View.VISIBLE;
    }

    /**
     * Handles results from other activities inline, since the runnable is run immediately on the
     * calling thread. Each request code has its own branch. Unknown codes are ignored and every
     * exception is logged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    switch (requestCode)
                    {
                    case MainController.INTENT_RESULT_BRWOSER_PRODUCT_SPEECH:
                        if (resultCode == RESULT_OK && data != null)
                        {
                            ArrayList<String> resutls = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                            String word = null;

                            // Only the first recognised phrase is searched.
                            if (resutls.size() > 0)
                            {
                                word = resutls.get(0);
                            }

                            if (!Is.isBlank(word))
                            {
                                MainController.getInstance().searchKeyword(word);
                            }
                        }

                        break;

                    case MainController.INTENT_RESULT_FORWARD_INFO:
                        if (resultCode == RESULT_OK && data != null)
                        {
                            // Turns the returned URL list into forwards that share one kind and
                            // one new-tab flag.
                            boolean isNewTab = ForwardManager.isNewTab(data);
                            int type = ForwardManager.getType(data);
                            List<ForwardInfo> forwards = new ArrayList<ForwardInfo>();
                            List<String> addresses = ForwardManager.getUrlList(data);

                            for (String address : addresses)
                            {
                                ForwardInfo fw = new ForwardInfo();

                                fw.setUrl(address);
                                fw.setKind(type);
                                fw.setNewTab(isNewTab);

                                forwards.add(fw);
                            }

                            doForwardNotify(forwards);
                        }

                        break;

                    case BookmarkEditDialog.REQUEST_BOOKMARKEDIT:
                        if (resultCode == RESULT_OK)
                        {
                            TabClient tab = MainController.getInstance().getTabManager().getNowTab();

                            if (tab != null)
                            {
                                HabitWebView webView = tab.getWebView();

                                if (webView != null)
                                {
                                    webView.setAlreadyBookmark();
                                    ToastManager.show(BrowserActivity.this, App.getStrings(R.string.menu_action_toast_12));
                                }
                            }
                        }

                        break;

                    // The upload handler is one-shot: it receives the result and then the static
                    // reference is cleared.
                    case 403:
                        try
                        {
                            UploadHandler.uploadHandler.onResult(resultCode, data);
                            UploadHandler.uploadHandler = null;
                        }
                        catch (Exception ex)
                        {
                            Util.LogError(ex);
                        }

                        break;

                    case MainController.INTENT_RESULT_ARCHIVE_INFO:
                        if (resultCode == RESULT_OK && data != null)
                        {
                            long archId = data.getLongExtra("archiveId", 0);
                            String indexUrl = data.getStringExtra("url");

                            doArchiveNotify(archId, indexUrl);
                        }

                        break;

                    // Bookmarks every open tab that has a web view, is not a special view and is
                    // not an archive, under the first folder id returned. The toast shows whenever
                    // such tabs exist, even if no folder id came back.
                    case BookmarkActivity.MESSAGE_MODE_CHANGE_CHOICE:
                        if (resultCode == RESULT_OK)
                        {
                            try
                            {
                                List<TabClient> clients = MainController.getInstance().getTabManager().getTabList();

                                if (clients != null)
                                {
                                    List<TabClient> tabs = new ArrayList<TabClient>();

                                    for (TabClient client : clients)
                                    {
                                        HabitWebView webView = client.getWebView();

                                        if (webView != null && !webView.isSpecialView() && !client.isArchive)
                                        {
                                            tabs.add(client);
                                        }
                                    }

                                    if (!tabs.isEmpty())
                                    {
                                        // All new bookmarks go under the first id only; later ids
                                        // in the list are not used.
                                        long[] ids = data.getLongArrayExtra("idlist");

                                        if (ids != null && ids.length > 0)
                                        {
                                            for (TabClient tab : tabs)
                                            {
                                                BookmarkInfo bookmark = new BookmarkInfo();

                                                bookmark.setUrl(tab.getWebView().getPageUrl());
                                                bookmark.setTitle(tab.getWebView().getPageTitle());

                                                if (Is.isBlank(bookmark.getTitle()))
                                                {
                                                    bookmark.setTitle(bookmark.getUrl());
                                                }

                                                bookmark.setId(IDManager.newId());
                                                bookmark.setDirectory(false);
                                                bookmark.setParentId(ids[0]);
                                                bookmark.setSort(TableBookmark.getNewOrder());

                                                TableBookmark.insert(bookmark);
                                            }
                                        }

                                        ToastManager.show(BrowserActivity.this, App.getStrings(R.string.menu_action_toast_12));
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }

                        break;

                    // The temporary capture file is deleted whatever the result. A toast confirms
                    // only when an image path came back.
                    case 3011:
                        if (RESULT_OK == resultCode && data != null)
                        {
                            String path = data.getStringExtra("image-path");

                            if (!Is.isBlank(path))
                            {
                                ToastManager.show(getActivity(), App.getStrings(R.string.toast_screenshot_completed));
                            }
                        }

                        if (MainController.getInstance().captureTempFile != null)
                        {
                            IOUtil.delete(MainController.getInstance().captureTempFile);
                            MainController.getInstance().captureTempFile = null;
                        }

                        break;

                    case 5403:
                        try
                        {
                            UploadHandlerLollipop.uploadHandler.onResult(resultCode, data);
                            UploadHandlerLollipop.uploadHandler = null;
                        }
                        catch (Exception ex)
                        {
                            Util.LogError(ex);
                        }

                        break;
                    }
                }
                catch (Exception ex)
                {
                    Util.LogError(ex);
                }
            }
        };

        runnable.run();
    }

    /**
     * Unless a video is showing, re-lays out the bars for the new configuration and reapplies
     * fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (videoView == null)
        {
            ScreenState state = getScreenState(newConfig, 0, 0);

            // システムバー状態を強制リセット
            MainController.getInstance().getConfigrationStatus().isShowSystemBar = false;
            layoutUI(state);

            MainController.getInstance().getUiManager().notifyChangedScreenState(state);
            setFullscreen(false, false);
        }
    }

    /**
     * Decides whether tabs will be restored, then builds the screen. Order matters: preferences
     * are prepared before MainController is created, managers are initialised before the UI is
     * built, and tabs are restored before the launching intent is replayed, so an intent URL can
     * reuse or add to the restored tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // ハードウェアアクセラレーション有効化
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (Build.VERSION.SDK_INT >= 21)
        {
            // ページ全体の描画を有効化
            WebView.enableSlowWholeDocumentDraw();
        }

        // The layout is inflated before any of the view lookups below.
        this.setContentView(R.layout.main_layout);

        isSaveTab = true;
        isRestoreTab = true;

        boolean isClearCache = false;

        // 保存状態からの復帰
        if (savedInstanceState != null)
        {
            // A recreated instance always restores, whatever the privacy preferences say.
            isRestoreTab = true;
        }
        else
        {
            // 強制終了の場合キャッシュクリア、復元有効
            if (!App.getPreferenceBoolean("system_safe_exit", false))
            {
                // onPause sets system_safe_exit to true, and onResume and the line below set it to
                // false. Finding it false at a cold start means the last run ended without
                // onPause, so tabs are restored and the cache is cleared.
                isRestoreTab = true;
                isClearCache = true;
            }
            // 通常起動
            else
            {
                // プライベートモードなら復元不可
                if (App.getPreferenceBoolean("conf_general_privatemode", false))
                {
                    // Private mode never restores tabs on a normal start.
                    isRestoreTab = false;
                }
                // 履歴・検索履歴・タブの削除が有効の場合
                else
                {
                    // With history deletion on, tabs are not restored at all when
                    // conf_tab_protection_remove_task is on; otherwise only protected ones are.
                    if (App.getPreferenceBoolean("conf_save_history_delete", false))
                    {
                        if (App.getPreferenceBoolean("conf_tab_protection_remove_task", true))
                        {
                            isRestoreTab = false;
                        }
                        else
                        {
                            isRestoreTabProtectionOnly = true;
                        }
                    }
                }
            }
        }

        // Cleared now so a crash before the next onPause is detected on the following launch.
        App.setPreferenceBoolean("system_safe_exit", false);

        if (isClearCache)
        {
            // キャッシュ破棄
            App.getInstance().clearCacheDir();
        }

        // Resets state left from an earlier instance; the WebViewTimerManager flags are static and
        // outlive the activity.
        isActive = true;
        isExit = false;
        isDestroy = false;
        WebViewTimerManager.isResumed = false;
        WebViewTimerManager.isInternalForward = false;
        WebViewTimerManager.onDestroy();

        CookieUtil.onCreate(getApplicationContext());

        // On a cold start, cookies are removed when exit cookie clearing or private mode is set. A
        // recreated instance keeps them.
        if (savedInstanceState == null)
        {
            // クッキー削除
            if (App.getPreferenceBoolean("conf_exit_clear_cookie", false) ||
                    App.getPreferenceBoolean("conf_general_privatemode", false))
            {
                try
                {
                    CookieManager.getInstance().removeAllCookie();
                }
                catch (Exception ex)
                {
                    Util.LogError(ex);
                }
            }
        }

        initSystemSettings();
        preWebViewExecute();
        // Created after the preferences are settled and the timers resumed; everything below
        // relies on this instance.
        MainController.createInstance(this);

        // The icon database is opened in the app's icon cache directory and emptied on every
        // start.
        webIconDatabase = WebIconDatabase.getInstance();
        webIconDatabase.open(App.getIconCacheDir().getAbsolutePath());
        webIconDatabase.removeAllIcons();

        // 振動
        try
        {
            this.vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        }
        catch (Exception ex)
        {
        }

        // Every feature manager is initialised before any UI that might use it is built.
        FaviconManager.init();
        ArchiveManager.init();
        SearchEngineManager.init();
        ThemeManager.init();
        QuickMenuManager.init();
        ActionToolbarManager.init();
        TableHabitCommand.init();
        BookmarkManager.init();
        UrlPatternManager.init();
        SettingPatternManager.init();
        UserAgentManager.init();
        UserAgentPatternManager.init();
        UserScriptManager.init();
        IntentManager.init();
        AdBlockManager.init();
        GestureManager.init();
        GestureSimpleManager.init();
        ContextMenuManager.init();

        // The browser panel has to be registered with the UI manager before setUIEvent and
        // buildLayout.
        ViewGroup contentInnerPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutBrowserPanel);
        MainController.getInstance().getUiManager().setContentInnerPanel(contentInnerPanel);
        setUIEvent();
        MainController.getInstance().getUiManager().buildLayout();

        initFindPage();
        setBeam();
        // Restoring before the intent lets the intent's URL join or reuse the restored tabs.
        restoreTabState();

        // Only a cold start replays the launching intent.
        if (savedInstanceState == null)
        {
            doIntent(getIntent(), true);
        }
    }

    /**
     * Tears down once. When the activity ends without doExit, the icon database, tabs, web views,
     * timers and proxy server are released here. After that the process is killed if the user
     * exited with conf_exit_kill on, or if the theme type or locale changed; the download service
     * is stopped first.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (isDestroy)
        {
            return;
        }

        isDestroy = true;
        App.setPreferenceBoolean("conf_use_download_support", false);

        // The static listener is cleared only if no newer instance has replaced it.
        if (HabitWebView.scrollChangedListener == scrollChangedListener)
        {
            HabitWebView.scrollChangedListener = null;
        }

        if (!this.isExit)
        {
            try
            {
                webIconDatabase.close();
            }
            catch (Exception ex)
            {
            }

            MainController.getInstance().getTabManager().destroy();
            MainController.getInstance().getWebViewManager().destroy();
            WebViewTimerManager.onDestroy();
            HttpProxyServer.stopServer();
        }

        // Pending image loads are cancelled whether or not doExit ran.
        AsyncImageViewLoader.cancelAllTask();

        try
        {
            freeMemory();
        }
        catch (Exception ex)
        {
        }

        if ((this.isMenuExit && App.getPreferenceBoolean("conf_exit_kill", false)) ||
                ThemeManager.isChangeThemeType() || LocaleUtil.isChangeLocale())
        {
            try
            {
                if (App.getDownloadService() != null)
                {
                    App.getDownloadService().exit();
                }
            }
            catch (Exception ex)
            {
            }

            try
            {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            catch (Exception ex)
            {
                Util.LogError(ex);
            }
        }
    }

    /**
     * Volume keys can page up and down or switch tabs. When conf_volume_key_default_play is on and
     * music is active, they keep their normal volume role. Mode 0 and unknown modes use the
     * default handling, 1 pages, 2 switches tabs, and 3 swallows the key without doing anything.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_UP:
        {
            boolean isPlay = false;

            if (App.getPreferenceBoolean("conf_volume_key_default_play", true))
            {
                // 再生中の場合動作変化しない
                try
                {
                    AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                    if (am.isMusicActive())
                    {
                        isPlay = true;
                        result = super.onKeyDown(keyCode, event);
                    }
                }
                catch (Exception ex)
                {
                }
            }

            if (!isPlay)
            {
                switch (App.getPreferenceInt("conf_operation_volume_key", 0))
                {
                case 0:
                    result = super.onKeyDown(keyCode, event);
                    break;

                case 1:
                    MainController.getInstance().ActionBrowserPageUp(touchScrollGravity, volumeScrollPercent);
                    break;

                case 2:
                    MainController.getInstance().ActionTabSelectPrevTab();
                    break;

                case 3:
                    break;

                default:
                    result = super.onKeyDown(keyCode, event);
                    break;
                }
            }

            break;
        }

        case KeyEvent.KEYCODE_VOLUME_DOWN:
        {
            boolean isPlay = false;

            if (App.getPreferenceBoolean("conf_volume_key_default_play", true))
            {
                // 再生中の場合動作変化しない
                try
                {
                    AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                    if (am.isMusicActive())
                    {
                        isPlay = true;
                        result = super.onKeyDown(keyCode, event);
                    }
                }
                catch (Exception ex)
                {
                }
            }

            if (!isPlay)
            {
                switch (App.getPreferenceInt("conf_operation_volume_key", 0))
                {
                case 0:
                    result = super.onKeyDown(keyCode, event);
                    break;

                case 1:
                    MainController.getInstance().ActionBrowserPageDown(touchScrollGravity, volumeScrollPercent);
                    break;

                case 2:
                    MainController.getInstance().ActionTabSelectNextTab();
                    break;

                case 3:
                    break;

                default:
                    result = super.onKeyDown(keyCode, event);
                    break;
                }
            }

            break;
        }

        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }

        return result;
    }

    /**
     * Web views are only told about low memory when memory checking is enabled.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (MainController.getInstance().getConfigrationStatus().isCheckMemory)
        {
            MainController.getInstance().getWebViewManager().notifyLowMemory();
        }
    }

    /**
     * Launcher intents and intents with no action are ignored; the rest go through doIntent.
     */
    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);

        if (newIntent == null || newIntent.getAction() == null || Intent.ACTION_MAIN.equals(newIntent.getAction()))
        {
            return;
        }

        doIntent(newIntent, false);
    }

    /**
     * Stops the timers, resets the proxy, removes the sleep setting and the system UI listener,
     * and sets system_safe_exit, which onCreate reads to tell a normal stop from a crash.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        isResumed = false;
        this.isActive = false;

        if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }

        // The pause timer runs only between onResume and onPause.
        WebViewPauseTimer.stop();
        App.setPreferenceBoolean("system_safe_exit", true);
        ProxyManager.resetProxy(BrowserActivity.this);
        WebViewTimerManager.onPause();
        WebViewTimerManager.onPauseTimers(BrowserActivity.this);
        MainController.getInstance().removeSleep();
    }

    /**
     * Clears system_safe_exit, re-arms listeners and timers, and opens the home page when no tab
     * exists. On the first resume after creation, a one-shot pre-draw listener waits for the first
     * frame; 100 ms later it runs executeStart and shows the root panel.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        App.setPreferenceBoolean("system_safe_exit", false);

        isActive = true;
        MainController.getInstance().isExecutingAction = false;
        isMenuExit = false;

        if (Build.VERSION.SDK_INT >= 19)
        {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // When the system clears bit 0x4 of the visibility flags while in fullscreen,
                    // setFullscreen reapplies the preferred state.
                    if (isVisibleFullscreen && (visibility & 0x00000004) == 0)
                    {
                        setFullscreen(false, false);
                    }
                }
            });
        }

        if (this.isCreateExecute && this.preDrawListener == null)
        {
            this.preDrawListener = new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // The field check makes the listener act once even if another pre-draw arrives
                    // before the removal takes effect.
                    if (BrowserActivity.this.preDrawListener != null)
                    {
                        findViewById(R.id.MainLayoutGesturePanel).getViewTreeObserver()
                                .removeOnPreDrawListener(BrowserActivity.this.preDrawListener);
                        BrowserActivity.this.preDrawListener = null;
                        App.getHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Cleared before executeStart so the start-up work runs once per
                                // activity instance.
                                if (isCreateExecute)
                                {
                                    isCreateExecute = false;

                                    executeStart();

                                    // 初回描画後にルートパネルを表示
                                    findViewById(R.id.MainLayoutRootPanel).setVisibility(View.VISIBLE);
                                }
                            }
                        }, 100);
                    }

                    // Returning false cancels drawing of this one frame.
                    return false;
                }
            };
            findViewById(R.id.MainLayoutGesturePanel).getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }

        preWebViewExecute();

        // If no tabs exist after restoring, the home page opens in a new tab.
        if (MainController.getInstance().getTabManager().getTabList().isEmpty())
        {
            MainController.getInstance().getTabManager().addTab(MainController.getInstance().getHomeUrl(true), true, false, false, false, false, false, null);
        }

        setCreated(false);

        if (!MainController.getInstance().getConfigrationStatus().isSaveTabCrash)
        {
        }

        MainController.getInstance().getUiManager().notifyChangedBrowserState();
        MainController.getInstance().getUiManager().notifyChangedScreenState(getScreenState(null, 0, 0));

        // The assist activity component is enabled or disabled to follow conf_assist_enable,
        // without killing the app.
        if (App.getPreferenceBoolean("conf_assist_enable", false))
        {
            getPackageManager()
                    .setComponentEnabledSetting(new ComponentName(App.getContext(), WebAssistActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        else
        {
            getPackageManager()
                    .setComponentEnabledSetting(new ComponentName(App.getContext(), WebAssistActivity.class),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }

        SW.Eg("launch");

        isResumed = true;
        // Started last, once the activity is fully resumed; onPause stops it.
        WebViewPauseTimer.start();
    }

    /**
     * Only a marker bundle is stored. onCreate treats any saved state as a reason to restore tabs,
     * and onStop keeps the tabs on disk.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Bundle data = new Bundle();
        data.putBoolean("restore", true);
        outState.putBundle("habit", data);
    }

    /**
     * Re-arms network handling, shows the night-mode panel when that preference is on, resumes NFC
     * dispatch and reapplies fullscreen.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        isActive = true;

        SizeChangeFrameLayout rootPanel = (SizeChangeFrameLayout) this.getActivity().findViewByIdExt(R.id.MainLayoutRootPanel);
        // Drops any measure listener left on the root panel.
        rootPanel.setOnMeasureListener(null);
        MainController.getInstance().onResumeNetworkStateHandler();

        if (isCreated() && App.getPreferenceBoolean("conf_other_nightmode", false))
        {
            View panel = (View) findViewByIdExt(R.id.MainLayoutNightModePanel);
            panel.setVisibility(View.VISIBLE);
        }

        resumeBeam();
        setFullscreen(false, false);
    }

    /**
     * When not exiting, this gives up fullscreen (isActive is already false after onPause),
     * flushes ad-block counts, stops NFC dispatch and auto-scroll, and hides the menu. It then
     * saves all tabs and pauses network handling and the sleep setting. After doExit all of this
     * is skipped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (!isExit)
        {
            setFullscreen(false, false);
            AdBlockManager.flushCount();
            pauseBeam();
            WebViewAutoScrollManager.stop();

            if (MainController.existsInstance())
            {
                try
                {
                    MainController.getInstance().getUiManager().getMenuView().hide(new MainController.UIEventArgs(false, false, false));
                }
                catch (Exception ex)
                {
                }
            }

            SizeChangeFrameLayout rootPanel = (SizeChangeFrameLayout) this.getActivity().findViewByIdExt(R.id.MainLayoutRootPanel);
            rootPanel.setOnMeasureListener(null);

            // タブ状態を保存
            saveTabState(false);

            // Pending history counts are written out along with the tab state.
            TableHistory.applyHitoryAddCount();
            MainController.getInstance().onPauseNetworkStateHandler();
            MainController.getInstance().removeSleep();
        }
    }

    /**
     * Regaining focus in fullscreen reapplies the fullscreen state. Without a video, the UI
     * manager also gets a fresh ScreenState.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && this.isVisibleFullscreen)
        {
            setFullscreen(false, false);
        }

        if (this.videoView == null)
        {
            if (hasFocus)
            {
                // 一応スクリーンサイズ変更イベントも念のため入れてみる
                MainController.getInstance().getUiManager().notifyChangedScreenState(getScreenState(null, 0, 0));
            }
        }
    }

    /**
     * Disables the overlay and clears any half-drawn stroke; repeated calls do nothing.
     */
    public void pauseGesture()
    {
        if (!this.isPauseGesture)
        {
            this.isPauseGesture = true;
            this.gestureOverlayView.setEnabled(false);
            this.gestureOverlayView.clear(false);
        }
    }

    /**
     * If the overlay was paused, restores its enabled state from conf_gesture_enable.
     */
    public void resumeGesture()
    {
        if (this.isPauseGesture)
        {
            this.isPauseGesture = false;

            if (App.getPreferenceBoolean("conf_gesture_enable", false))
            {
                this.gestureOverlayView.setEnabled(true);
            }
            else
            {
                this.gestureOverlayView.setEnabled(false);
            }
        }
    }

    /**
     * Writes the current tabs to "restoretab": one bundle per tab named by its id, plus a
     * "restore" index holding the id list and the selected position. Closed and archive tabs are
     * skipped. Any exception, including having no current tab, wipes the directory, so a
     * half-written state is never restored. Synchronized because both doExit and onStop call it.
     */
    public synchronized void saveTabState(boolean isProtectionOnly)
    {
        if (!this.isSaveTab)
        {
            return;
        }

        deleteTabState();

        // タブ保持
        try
        {
            // 現在開いている全タブのタブ状態を保持する
            Bundle bundle = new Bundle();

            // For a full save this is the current tab's index in the tab list.
            int index = MainController.getInstance().getTabManager().getTabIndex(MainController.getInstance().getTabManager().getNowTab().getTabId());

            // For a protected-only save, the index is rebuilt below as the current tab's position
            // among the saved tabs, and stays 0 if the current tab is not protected. Example: A
            // protected, B unprotected, C protected and current; A and C are saved and the index
            // becomes 1.
            if (isProtectionOnly)
            {
                index = 0;
            }

            TabClient nowTab = MainController.getInstance().getTabManager().getNowTab();
            TabClient last = null;
            ArrayList<Long> tabs = new ArrayList<Long>();
            int count = 0;
            Bundle b = new Bundle();

            for (TabClient tab : MainController.getInstance().getTabManager().getTabList())
            {
                if (!tab.isClosed() && !tab.isArchive)
                {
                    if (!isProtectionOnly || tab.isTabProtection)
                    {
                        TabInfo tabInfo = TabDataManager.createTabInfo(tab);

                        if (tabInfo != null)
                        {
                            tabs.add(tabInfo.getTabId());
                            b.putParcelable("tabinfo", tabInfo);
                            // Each tab's bundle is written before the index, so the index only
                            // lists tabs whose files already exist.
                            IOUtil.saveBundle("restoretab", String.valueOf(tabInfo.getTabId()), b);
                            b.clear();
                            count++;

                            last = tab;

                            if (isProtectionOnly)
                            {
                                if (nowTab.getTabId() == last.getTabId())
                                {
                                    index = count - 1;
                                }
                            }
                        }
                    }
                }
            }

            long[] list = new long[tabs.size()];

            for (int i = 0; i < tabs.size(); i++)
            {
                list[i] = tabs.get(i);
            }

            bundle.putInt("index", index);
            bundle.putLongArray("list", list);

            // No index file is written when no tab qualified, so restoreTabState finds nothing to
            // restore.
            if (tabs.size() > 0)
            {
                IOUtil.saveBundle("restoretab", "restore", bundle);
            }

            bundle.clear();
            b.clear();
        }
        catch (Exception ex)
        {
            deleteTabState();
        }
    }

    /**
     * フルスクリーンの有効化
     */
    public void setFullscreen(boolean isTemp, boolean isFullscreenTemp)
    {
        // setFullscreen(false, false) means "apply the preferred state", not "leave fullscreen";
        // isTemp chooses between the preference and isFullscreenTemp. The result is then turned
        // off for an orientation that disables fullscreen, forced on while a video shows, and
        // forced off while inactive. The field updates at once, the window flags 10 ms later, and
        // the UI manager hears of a real change 10 ms after that.
        boolean isFullscreen = App.getPreferenceBoolean("conf_fullscreen", false);

        if (isTemp)
        {
            isFullscreen = isFullscreenTemp;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (App.getPreferenceBoolean("conf_general_disable_fullscreen_vertical", false))
            {
                isFullscreen = false;
            }
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (App.getPreferenceBoolean("conf_general_disable_fullscreen_horizon", false))
            {
                isFullscreen = false;
            }
        }

        // A showing video always gets fullscreen, even when the orientation preference disabled
        // it.
        if (videoView != null)
        {
            isFullscreen = true;
        }

        // While inactive, fullscreen is always off; this wins over the video rule above.
        if (this.isActive == false)
        {
            isFullscreen = false;
        }

        final boolean isChangeFullscreen;

        if (isFullscreen != isVisibleFullscreen)
        {
            isChangeFullscreen = true;
        }
        else
        {
            isChangeFullscreen = false;
        }

        if (isFullscreen)
        {
            // Entering fullscreen sets isLayoutChanging, so the root panel's size listener treats
            // the resulting resize as expected.
            if (!isVisibleFullscreen)
            {
                MainController.getInstance().getConfigrationStatus().isLayoutChanging = true;
            }

            isVisibleFullscreen = true;

            // 即時変更スケジュール
            App.getHandler().postDelayed(new Runnable()
            {
                public void run()
                {
                    int flg = getWindow().getAttributes().flags;

                    // まだフルスクリーンでない場合のみ
                    if ((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
                    {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                        if (Build.VERSION.SDK_INT >= 19)
                        {
                            // From API 19 the navigation bar is also hidden, in sticky immersive
                            // mode, when the preference asks for it or a video is showing;
                            // otherwise only the status bar goes.
                            if (!App.getPreferenceBoolean("conf_general_fullscreen_hide_navigationbar", false) && videoView == null)
                            {
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                            }
                            else
                            {
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);    // フルスクリーン後、システムバー表示されるが自動で隠れるように
                            }
                        }
                        else
                        {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        }

                        // No screen-state change is sent while a video is showing.
                        if (videoView == null)
                        {
                            if (isChangeFullscreen)
                            {
                                App.getHandler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ScreenState state = getScreenState(null, 0, 0);
                                        MainController.getInstance().getUiManager().notifyChangedScreenState(state);
                                    }
                                }, 10);
                            }
                        }
                    }
                }
            }, 10);
        }
        else
        {
            // Leaving fullscreen also sets isLayoutChanging, so the resize is treated as expected.
            if (isVisibleFullscreen)
            {
                MainController.getInstance().getConfigrationStatus().isLayoutChanging = true;
            }

            isVisibleFullscreen = false;

            // 即時変更スケジュール
            App.getHandler().postDelayed(new Runnable()
            {
                public void run()
                {
                    int flg = getWindow().getAttributes().flags;

                    // フルスクリーン中の場合のみ
                    if ((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                    {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        if (Build.VERSION.SDK_INT >= 19)
                        {
                            // Resets the system UI flags to layout-stable only, which brings the
                            // status and navigation bars back.
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        }

                        if (isChangeFullscreen)
                        {
                            App.getHandler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ScreenState state = getScreenState(null, 0, 0);
                                    MainController.getInstance().getUiManager().notifyChangedScreenState(state);
                                }
                            }, 10);
                        }
                    }
                }
            }, 10);
        }

        // The icon's visibility depends on the fullscreen state just decided.
        applyFullscreenIcon();
    }

    /**
     * Enters video mode with a view from the WebChromeClient. A second request while one is
     * showing is refused at once through its own callback. videoView is set before setFullscreen
     * so fullscreen is forced. The orientation then follows conf_ui_fullscreen_movie_orientation:
     * 0 unspecified, 1 landscape, 2 portrait, 3 (the default) sensor; other values leave it
     * unchanged.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        try
        {
            if (videoPanel == null)
            {
                videoPanel = (ViewGroup) findViewByIdExt(R.id.MainLayoutVideoPanel);
            }

            if (this.videoView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            this.customViewCallback = callback;
            this.videoView = view;
            this.videoPanel.addView(view);
            this.videoPanel.setVisibility(View.VISIBLE);
            MainController.getInstance().setVideoSleep();
            setFullscreen(false, false);

            // 画面の向きも動画モードに変更する
            int type = App.getPreferenceInt("conf_ui_fullscreen_movie_orientation", 3);

            if (type == 0)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            else if (type == 1)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if (type == 2)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else if (type == 3)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
        catch (Exception ex)
        {
            Util.LogError(ex);
        }
    }

    public void showFindPage(HabitWebView webView)
    {
        findPageView.show(webView);
    }

    /**
     * Toggles sub-gesture mode. Showing the mask forces the overlay on with visible strokes
     * whatever the preferences say; hiding it calls setGesture to restore them.
     */
    public void startSubGesture()
    {
        View gestureMaskView = findViewById(R.id.MainLayoutGestureMaskView);

        if (gestureMaskView.getVisibility() == View.VISIBLE)
        {
            gestureMaskView.setVisibility(View.GONE);
            setGesture();
        }
        else
        {
            gestureMaskView.setVisibility(View.VISIBLE);
            this.gestureOverlayView.setEnabled(true);
            this.gestureOverlayView.setGestureVisible(true);
        }
    }

    /**
     * Opens the text-area panel for a page field. The web view is stored at once and the panel is
     * filled on the handler. Type "0" gives a multi-line editor; anything else gives a single line
     * without suggestions.
     */
    public void startTextArea(HabitWebView webView, final String className, final String value, final String type)
    {
        textWebView = webView;

        App.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                textAreaClassName = className;

                EditText text = (EditText) findViewByIdExt(R.id.MainLayoutTextAreaEditText);
                text.setText(value);

                if ("0".equalsIgnoreCase(type))
                {
                    text.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    text.setSingleLine(false);
                }
                else
                {
                    text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    text.setSingleLine(true);
                }

                ViewGroup panel = (ViewGroup) findViewByIdExt(R.id.MainLayoutTextAreaPanel);
                panel.setBackgroundColor(ThemeManager.getSelectThemeInfo().getThemeBackgroud());
                panel.setVisibility(View.VISIBLE);

                if (MainController.getInstance().getConfigrationStatus().isInverted)
                {
                    // Inverted mode uses fixed dark colours instead of the theme's.
                    panel.setBackgroundColor(0xff222222);
                    text.setTextColor(0xffeeeeee);
                }
                else
                {
                    panel.setBackgroundColor(ThemeManager.getSelectThemeInfo().getThemeBackgroud());
                    text.setTextColor(ThemeManager.getSelectThemeInfo().getThemeForeground());
                }

                // The caret is moved to the end of the text before the keyboard opens.
                text.requestFocus();
                text.setSelection(text.getText().length());
                UIUtil.showIME(text);
            }
        });
    }

    /**
     * Flips conf_general_mousecursor, then shows and enables the cursor panel or hides and
     * disables it to match.
     */
    public void toggleMouseCursor()
    {
        boolean flg;

        if (!App.getPreferenceBoolean("conf_general_mousecursor", false))
        {
            flg = true;
        }
        else
        {
            flg = false;
        }

        App.setPreferenceBoolean("conf_general_mousecursor", flg);

        if (flg)
        {
            this.mouseCursorPanel.setVisibility(View.VISIBLE);
            this.mouseCursorPanel.setEnabled(true);
        }
        else
        {
            this.mouseCursorPanel.setVisibility(View.GONE);
            this.mouseCursorPanel.setEnabled(false);
        }
    }

    /**
     * Vibrates for the given milliseconds if onCreate obtained a vibrator service; errors are
     * logged.
     */
    public void vibrate(long ms)
    {
        if (this.vibrator != null)
        {
            try
            {
                this.vibrator.vibrate(ms);
            }
            catch (Exception ex)
            {
                Util.LogError(ex);
            }
        }
    }
}
