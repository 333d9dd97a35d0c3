/*
 * Extends the platform WebView into one page of a browser tab. Its loading, JavaScript dialog,
 * window, download and touch callbacks are routed to application managers reached through
 * MainController. A navigation first passes shouldOverrideUrlLoading, which decides whether the
 * link stays in this view, goes to another tab or is reloaded through the owning TabClient. Each
 * resource request then passes shouldInterceptRequest for blocking, and onPageStarted and
 * onPageFinished update flags, history, thumbnails and injected scripts. These callbacks
 * coordinate through shared mutable flags such as isLoadingStarted, isStopLoading, isStarted and
 * isFormSubmit, and a per-page SettingPatternInfo overrides global configuration wherever its
 * value is not -1. init must be called once after construction, applySettings is deferred until
 * the view is bound unless forced, and close ends the view for good.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Browser.BrowserBasicAuthenticationDialog;
import jp.norletor.pigsty.HabitBrowser.Component.View.GestureSimple.GestureSimpleListener;
import jp.norletor.pigsty.HabitBrowser.Component.View.IWebSpecialView;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Features.ActionToolbar.Util.ActionToolbarManager;
import jp.norletor.pigsty.HabitBrowser.Features.AdBlock.Util.AdBlockManager;
import jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Table.TableBookmark;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ConfigrationStatus;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.HttpPostData;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.CookieUtil;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.SpecialViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.ThumbnailManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.UploadHandler;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.UploadHandlerLollipop;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebSrcImageAnchorHandler;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebStorageSizeManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewAutoScrollManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewScrollLinkBarManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTextReflowManager;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.WebViewTimerManager;
import jp.norletor.pigsty.HabitBrowser.Features.ContextMenu.Util.ContextMenuManager;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Util.DownloadManager;
import jp.norletor.pigsty.HabitBrowser.Features.History.Table.TableHistory;
import jp.norletor.pigsty.HabitBrowser.Features.Intent.Util.IntentManager;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Model.SettingPatternInfo;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.SpeedDial.Util.SpeedDialManager;
import jp.norletor.pigsty.HabitBrowser.Features.Theme.Util.ThemeManager;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Favicon.FaviconManager;
import jp.norletor.pigsty.HabitBrowser.Util.Http.Server.HttpProxyExecutor;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.IO.WaitInputStream;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.PropertyUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Provider.FileContentProvider;
import jp.norletor.pigsty.HabitBrowser.Util.ReflectionUtils;
import android.util.SparseIntArray;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Url.UrlUtils;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

import org.json.JSONObject;

public class HabitWebView extends WebView implements IWebSpecialView {

	/**
	 * スクロールリスナー
	 */
	public interface OnScrollChangedListener {
		/**
		 * Receives this view with the new and old scroll offsets; onScrollChanged posts the call
		 * 50 ms later and makes it only if this view is still the tab's current page when the task
		 * runs.
		 */
		public void onScrollChanged(HabitWebView webView, int l, int t, int oldl, int oldt);
	}

	/*
	 * ページに注入するJS
	 */
	static final byte[] blankBinary = App.getAssetsBinary("ic_blank_white.png");
	/**
	 * A script body that does nothing when run, kept as UTF-8 bytes.
	 */
	static final byte[] blankScriptBinary = "(function () {})();".getBytes(Charset.forName("UTF-8"));
	/**
	 * The scripts below are read from the app's assets once, when the class loads;
	 * doPageFinishedJS joins the ones enabled by configuration into a single script per page.
	 */
	static final String jsPostDownload = App.getAssetsString("js/habitbrowser-min.js",
			"utf-8");
	static final String jsReplaceVideoTag = App.getAssetsString(
			"js/habitbrowser_video_tag-min.js", "utf-8");
	static final String jsReplaceVideoPluginOn = App.getAssetsString(
			"js/habitbrowser_video_plugin-min.js", "utf-8");
	static final String jsReplaceVideoPluginOff = App.getAssetsString(
			"js/habitbrowser_video_no_plugin-min.js", "utf-8");
	static final String jsDeleteAdBlock = App.getAssetsString(
			"js/habitbrowser_adblockdelete-min.js", "utf-8");
	/**
	 * Both invert scripts come from one asset whose %s placeholder is filled with 1 or 0, giving
	 * the on and off variants that applySettings and doPageFinishedJS choose between.
	 */
	static final String jsInvertColorsOn = App.getAssetsString("js/habitbrowser_invert-min.js",
			"utf-8").replace("%s", "1");
	static final String jsInvertColorsOff = App.getAssetsString("js/habitbrowser_invert-min.js",
			"utf-8").replace("%s", "0");
	/**
	 * Keeps a {TYPE} placeholder that doPageFinishedJS fills with 0, 1 or 2 depending on which
	 * text-editing windows are enabled.
	 */
	static final String jsTextarea = App.getAssetsString("js/habitbrowser_textarea-min.js",
			"utf-8");
	/**
	 * Placed first in every injected script batch on API 19 and above.
	 */
	static final String jsKitkat = App.getAssetsString("js/habitbrowser_kitkat-min.js",
			"utf-8");

	/**
	 * Androidバージョン：4.4以上
	 */
	static final int KITKAT = 19;

	/**
	 * WebViewID
	 */
	long webViewId = 0;

	/**
	 * タブインスタンス
	 */
	TabClient tab = null;

	/**
	 * 共通の初期ファビコン
	 */
	static final Bitmap shareFavicon = MainController
			.getInstance()
			.getActionToolbarManager()
			.getIcon(0, 1,
					ActionToolbarManager.IconColor.TabToolbar, ThemeManager.getSelectThemeInfo());

	/**
	 * 横スクロール判定
	 */
	boolean canScrollHorizontal = false;

	/**
	 * 縦スクロール判定
	 */
	boolean canScrollVertical = false;

	/**
	 * ズーム変更時のテキスト再配置用ID
	 */
	long scaleId = 0;

	/**
	 * アニメーション用スクロールID
	 */
	long scrollId = 0;

	/**
	 * キャプチャ作成完了済みか
	 */
	boolean isCaptured = false;

	/**
	 * OnResume済みか
	 */
	public boolean isResumed = true;

	/**
	 * 特殊View表示中か
	 */
	private boolean isSpecialViewNow = false;

	/**
	 * 複数箇所をタッチ中か
	 */
	boolean isMultiDown = false;

	/**
	 * スクロール方向判定用マージン
	 */
	private static int SCROLL_ROCK_MARGIN = UIUtil.convertDpPx(20);

	/**
	 * バインド状態か
	 */
	public boolean isBinding = false;

	/**
	 * 強制的に再描画するHandlerメッセージID
	 */
	static final int HANLDER_WHAT_REDRAW = 1003;

	/**
	 * 再描画回数
	 */
	static final int MaxRedrawCount = 5;

	/**
	 * 再描画ディレイ
	 */
	static final int RedrawDelay = 2000;

	/**
	 * 強制再描画回数
	 */
	int redrawCount = 0;

	/**
	 * スクロール方向ロック
	 */
	int scrollDirection = 0;

	/**
	 * 1回のドラック時のページ判定回数
	 */
	int scrollCheckCount = 0;

	/**
	 * タッチダウンフラグ
	 */
	boolean isTouchDown = false;

	/**
	 * PictureCapture作成アクションID
	 */
	static final int HANLDER_WHAT_CREATE_THUMBNAIL = 1001;

	/**
	 * 能動的にWebViewを開放したかどうか
	 */
	public boolean ended = false;

	/**
	 * ページロードが開始されたかどうか
	 */
	public boolean isStarted = true;

	/**
	 * ページロード中かどうか
	 */
	public boolean isLoadingStarted = true;

	/**
	 * ポスト送信したかどうか
	 */
	public boolean isFormSubmit = false;

	/**
	 * リダイレクトかどうか
	 */
	public boolean isRedirect = false;

	/**
	 * 1つ前のUA
	 */
	String beforeUA = null;

	/**
	 * ターゲットほか：ポストデータ
	 */
	HttpPostData postData = null;

	/**
	 * 広告としてブロックしたリスト
	 */
	public HashSet<String> applyBlockList = new HashSet<String>();

	/**
	 * ホワイトリストとして許可したリスト
	 */
	public HashSet<String> applyWhiteList = new HashSet<String>();

	/**
	 * ダウンロード済みPDF
	 */
	HashSet<String> pdfList = new HashSet<String>();

	/**
	 * 同一リクエストの回数
	 */
	final SparseIntArray requestMap = new SparseIntArray();

	/**
	 * ページアドレス
	 */
	String pageUrl = null;

	/**
	 * 初回ロードかどうか
	 */
	public boolean initLoad = true;

	/**
	 * 停止フラグ
	 */
	public boolean isStopLoading = false;

	/**
	 * 現在のページがアドブロック済みか
	 */
	boolean isPageAdBlock = false;

	/**
	 * 現在のページが広告フィルター対応か
	 */
	boolean isPageWhiteList = false;

	/**
	 * 1ページ前がアドブロック済みか
	 */
	boolean isBeforePageAdBlock = false;

	/**
	 * 1ページ前が広告フィルター対応か
	 */
	boolean isBeforePageWhiteList = false;

	/**
	 * Cleared when a page starts loading in this view and set when onPageFinished runs for a live
	 * view.
	 */
	public boolean isCompleteZoomValue = false;

	/**
	 * ブックマークか
	 */
	public boolean isAlreadyBookmark = false;

	/**
	 * URLパターン無視
	 */
	public boolean isDisableUrlPattern = false;

	/**
	 * タイトル更新済みか
	 */
	boolean isUpdatedTitle = false;

	/**
	 * ヒストリ更新済みか
	 */
	boolean isUpdatedHistory = false;

	/**
	 * 進める、戻るの再更新
	 */
	public boolean isCanGoBack = false, isCanGoForward = false;

	/**
	 * ユーザーによるタッチの状態
	 */
	public boolean isUserTouch = false;

	/**
	 * アニメーションするか
	 */
	public boolean isAnimation = false;

	/**
	 * タッチ判定用座標
	 */
	float scrollDownX = 0, scrollDownY = 0;

	/**
	 * 強制バインド済みか
	 */
	public boolean isAddPanel = false;

	/**
	 * 前面パネルに表示する進捗の閾値
	 */
	int bindValue = (Build.VERSION.SDK_INT >= KITKAT) ? 40 : 10;

	/**
	 * テキスト再表示管理
	 */
	WebViewTextReflowManager reflowManager = null;

	/**
	 * ページラインChecker
	 */
	WebViewScrollLinkBarManager webViewScrollLinkBarManager = new WebViewScrollLinkBarManager();

	/**
	 * JS適用済みか
	 */
	boolean isApplyJS = false;

	/**
	 * ファビコン
	 */
	Bitmap favicon = shareFavicon;

	/**
	 * 背景色反転済みか
	 */
	boolean isChangeBackgroundColor = false;

	/**
	 * 外部連携しているか
	 */
	public boolean isFromHabit = false;

	/**
	 * リンク先読みが有効か
	 */
	boolean isPreload = false;

	/**
	 * ページ設定パターン
	 */
	public SettingPatternInfo settingPatternInfo = null;

	/**
	 * 1ページ前設定パターン
	 */
	public SettingPatternInfo beforeSettingPatternInfo = null;

	/**
	 * Creates the text-reflow helper bound to this view; the view cannot serve as a tab page until
	 * init attaches a TabClient and installs the clients.
	 */
	public HabitWebView(Context context) {
		super(context);
		this.reflowManager = new WebViewTextReflowManager(this);
	}

	/**
	 * 設定の反映待ちかどうか
	 */
	private boolean isAppliedSettings = false;

	/**
	 * Callback for createThumbnail, given the URL the bitmap was made for and the bitmap.
	 */
	public interface OnThumbnailListener {
		public void onComplete(String currentUrl, Bitmap bitmap);
	}

	/**
	 * スクロールボタンを押す
	 */
	@Override
	public void doPageUp() {
		// While the speed-dial special view stands in for the page, paging goes to that view;
		// otherwise the animated path uses WebView's own pageUp and the plain path jumps one full
		// viewport.
		if (!this.isSpecialViewNow) {
			if (MainController.getInstance().getConfigrationStatus().isEnableScrollAnimation) {
				this.pageUp(false);
			} else {
				this.doPageUpNoAnimation(100);
			}
		} else {
			MainController.getInstance().getUiManager().getSpeedDialView().doPageUp();
		}
	}

	/**
	 * スクロールボタンを押す
	 */
	public void doPageUp(int speed, int page) {
		if (!this.isSpecialViewNow) {
			if (MainController.getInstance().getConfigrationStatus().isEnableScrollAnimation) {
				// The distance is page percent of the viewport height, negated to move up: for a
				// 1200 px viewport and page 50 it moves -600 px over the configured number of
				// steps, 200 by default.
				this.doScrollAnimation((int) (this.computeVerticalScrollExtentMethod() * -1 * page * 0.01),
						App.getPreferenceInt("conf_operation_volume_key_scrollspeed", 200));
			} else {
				this.doPageUpNoAnimation(page);
			}
		} else {
			MainController.getInstance().getUiManager().getSpeedDialView().doPageUp();
		}
	}

	/**
	 * Jumps up by page percent of the visible height and clamps at the top.
	 */
	public void doPageUpNoAnimation(int page) {
		if (!this.isSpecialViewNow) {
			int nowY = this.computeVerticalScrollOffsetMethod();
			int contentHeight = this.computeVerticalScrollExtentMethod();
			if (page != 100) {
				contentHeight = (int) (contentHeight * page * 0.01);
			}
			// Example: offset 300, viewport 1000 and page 50 give 300 - 500 = -200, which is
			// clamped to 0.
			int toScroll = nowY - contentHeight;
			if (toScroll < 0)
				toScroll = 0;
			scrollTo(getScrollX(), toScroll);
		} else {
			MainController.getInstance().getUiManager().getSpeedDialView().doPageUp();
		}
	}

	/**
	 * スクロールボタンを押す
	 */
	@Override
	public void doPageDown() {
		if (!this.isSpecialViewNow) {
			if (MainController.getInstance().getConfigrationStatus().isEnableScrollAnimation) {
				this.pageDown(false);
			} else {
				this.doPageDownNoAnimation(100);
			}
		} else {
			MainController.getInstance().getUiManager().getSpeedDialView().doPageDown();
		}
	}

	/**
	 * スクロールボタンを押す
	 */
	public void doPageDown(int speed, int page) {
		if (!this.isSpecialViewNow) {
			if (MainController.getInstance().getConfigrationStatus().isEnableScrollAnimation) {
				this.doScrollAnimation((int) (this.computeVerticalScrollExtentMethod() * page * 0.01),
						App.getPreferenceInt("conf_operation_volume_key_scrollspeed", 200));
			} else {
				this.doPageDownNoAnimation(page);
			}
		} else {
			MainController.getInstance().getUiManager().getSpeedDialView().doPageDown();
		}
	}

	/**
	 * Jumps down by page percent of the visible height and clamps at the last scrollable offset.
	 */
	public void doPageDownNoAnimation(int page) {
		if (!this.isSpecialViewNow) {
			int nowY = this.computeVerticalScrollOffsetMethod();
			int contentHeight = this.computeVerticalScrollExtentMethod();
			if (page != 100) {
				contentHeight = (int) (contentHeight * page * 0.01);
			}
			// The largest valid offset is the content range minus the viewport; with range 5000,
			// viewport 1000, offset 3800 and page 100 the target of 4800 becomes 4000.
			int scrollY = this.computeVerticalScrollRangeMethod() - this.computeVerticalScrollExtentMethod();
			int toScroll = nowY + contentHeight;
			if (scrollY < toScroll)
				toScroll = scrollY;
			scrollTo(getScrollX(), toScroll);
		} else {
			MainController.getInstance().getUiManager().getSpeedDialView().doPageDown();
		}
	}

	/**
	 * スクロール
	 */
	private void doScrollAnimation(final int scroll, final int time) {
		// Stamping a fresh scrollId cancels any animation already running, because each loop stops
		// as soon as the shared id no longer matches its own; onTouchEvent restamps it too, so a
		// touch ends the animation.
		this.scrollId = System.currentTimeMillis();
		final long id = this.scrollId;
		// A background thread computes the steps and posts each scrollTo to the UI thread through
		// mHandler, sleeping 1 ms between steps.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int scInt = 0;
				int way = (scroll > 0) ? 1 : -1;
				int sc = Math.abs(scroll);
				int nowSc = HabitWebView.this.getScrollY();
				if (way == 1) {
					double value = nowSc;
					int ys = HabitWebView.this.computeVerticalScrollRangeMethod()
							- HabitWebView.this.computeVerticalScrollExtentMethod();
					// Steps are equal in size: a scroll of 1000 over time 200 moves 5 px per step.
					// Reaching the bottom limit pins the value and sets i to time, which ends the
					// loop after that step.
					double scData = (1.0 * Math.abs(sc)) / time;
					for (int i = 0; i < time; i++) {
						if (HabitWebView.this.scrollId != id) {
							break;
						}
						value = value + scData;
						if (value >= ys) {
							value = ys;
							i = time;
						}
						scInt = (int) value;
						final int scrollInt = scInt;
						HabitWebView.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								HabitWebView.this.scrollTo(HabitWebView.this.getScrollX(), scrollInt);
							}
						});
						ThreadUtil.sleep(1);
					}
				} else {
					double value = nowSc;
					int ys = 0;
					// Upward steps are negative and stop at offset 0.
					double scData = (-1.0 * Math.abs(sc)) / time;
					for (int i = 0; i < time; i++) {
						if (HabitWebView.this.scrollId != id) {
							break;
						}
						value = value + scData;
						if (value <= ys) {
							value = ys;
							i = time;
						}
						scInt = (int) value;
						final int scrollInt = scInt;
						HabitWebView.this.mHandler.post(new Runnable() {
							@Override
							public void run() {
								HabitWebView.this.scrollTo(HabitWebView.this.getScrollX(), scrollInt);
							}
						});
						ThreadUtil.sleep(1);
					}
				}
			}
		}).start();
	}

	/**
	 * メッセージハンドラ
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// HANLDER_WHAT_CREATE_THUMBNAIL arrives from the picture listener after a delay.
			// HANLDER_WHAT_REDRAW invalidates the view and reschedules itself every RedrawDelay ms
			// while the tab is open and this is its current page, so one round started by
			// forceDraw gives at most five redraws two seconds apart.
			switch (msg.what) {
			case HANLDER_WHAT_CREATE_THUMBNAIL:
				onNewPictureDelayed();
				break;
			case HANLDER_WHAT_REDRAW:
				try {
					if (redrawCount < MaxRedrawCount && !getTab().isClosed()
							&& HabitWebView.this.isCurrentTabAndPage()) {
						HabitWebView.this.invalidate();
						redrawCount++;
						if (redrawCount < MaxRedrawCount) {
							mHandler.sendEmptyMessageDelayed(
									HANLDER_WHAT_REDRAW, RedrawDelay);
						}
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				}
				break;
			}
		}
	};

	/**
	 * リンク先読みの切替
	 */
	public void setNetwrok(boolean isPreload) {
		// Acts only when the value changes. The link-prefetch setter is looked up by reflection on
		// the concrete WebSettings class; where it does not exist, the exception is logged and the
		// field keeps the new value anyway.
		if (this.isPreload != isPreload) {
			this.isPreload = isPreload;
			try {
				WebSettings ws = this.getSettings();
				Method m = ws.getClass().getMethod("setLinkPrefetchEnabled", boolean.class);
				m.invoke(ws, isPreload);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * WebViewClient：実際のWebViewのイベント
	 */
	WebViewClient webViewClient = new WebViewClient() {
		/**
		 * リソース読み込みの横取り
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Runs for every resource request, off the UI thread. Below API 19, when
			// shouldOverrideUrlLoading has cleared isStarted for a navigation, the first request
			// waits 50 ms under a lock, resets the duplicate counter and sets isStarted again;
			// isWait remembers that this request went through that gate.
			boolean isWait = false;
			WebResourceResponse response;
			if (!HabitWebView.this.isStarted && !HabitWebView.this.ended
					&& App.BUILD_VERSION < KITKAT) {
				isWait = true;
				synchronized (this) {
					if (!HabitWebView.this.isStarted && !HabitWebView.this.ended)
						HabitWebView.this.requestMap.clear();
					if (!HabitWebView.this.isStarted) {
						ThreadUtil.sleep(50);
						HabitWebView.this.isStarted = true;
					}
				}
			}
			// After close, every request is answered with the blank PNG, so nothing more is
			// fetched for the ended view.
			if (HabitWebView.this.ended) {
				try {
					response = new WebResourceResponse("image/png", null, new ByteArrayInputStream(
							HabitWebView.blankBinary));
				} catch (Exception ex) {
					response = super.shouldInterceptRequest(view, url);
				}
			} else if (url.startsWith("habit:")) {
				try {
					response = new WebResourceResponse("text/html", null, new ByteArrayInputStream(
							SpecialViewManager.getResponse(url)));
				} catch (Exception ex) {
					response = super.shouldInterceptRequest(view, url);
				}
			} else if (url.startsWith("archive:")) {
				try {
					File arDir = IOUtil.getDirectory("archive");
					// Drops the first ten characters of the URL to get a path under the archive
					// directory. The canonical-path check rejects any result outside that
					// directory by throwing, which lands in the catch and falls back to the
					// default behaviour.
					File arFile = new File(arDir, url.substring(10));
					if (!arFile.getCanonicalPath().startsWith(arDir.getCanonicalPath() + File.separator)) {
						throw new SecurityException();
					}
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(arFile));
					// API 19 and above receive the archive as text/html, older versions as a
					// web-archive MIME type.
					if (App.BUILD_VERSION >= KITKAT) {
						response = new WebResourceResponse("text/html", "utf-8", bis);
					} else {
						response = new WebResourceResponse("application/x-webarchive-xml", "utf-8",
								bis);
					}
				} catch (Exception ex) {
					response = super.shouldInterceptRequest(view, url);
				}
			} else if (!url.startsWith("http")) {
				// Other non-HTTP schemes pass through without filtering.
				response = super.shouldInterceptRequest(view, url);
			} else {
				// ここからページロード中のみ実施
				if (HabitWebView.this.isLoadingStarted) {
					// 同一リクエストの多重読み込みをブロック
					int hash = url.hashCode();
					// Counts requests per URL hash while the page is loading; the counts are
					// cleared when a navigation begins or a page finishes. With a stored count of
					// 4, the next request makes 5 and gets the blank PNG, so the fifth and later
					// repeats of one URL are suppressed. Different URLs with equal hashes share a
					// count.
					int count = 1;
					if (HabitWebView.this.requestMap.indexOfKey(hash) >= 0) {
						Integer value = HabitWebView.this.requestMap.get(hash);
						if (value != null) {
							count += value.intValue();
						}
					}
					HabitWebView.this.requestMap.put(hash, count);
					if (count >= 5) {
						Util.Log("multiple request:" + url);
						return this.getBlankWebResourceResponse(url);
					}
				}

				// アドブロック
				if ((HabitWebView.this.isPageWhiteList == false)
						&& (HabitWebView.this.isPageAdBlock == false)
						&& MainController.existsInstance()
						&& ((HabitWebView.this.settingPatternInfo != null && HabitWebView.this.settingPatternInfo
								.getSettingAdBlock() == 1) || ((HabitWebView.this.settingPatternInfo == null || HabitWebView.this.settingPatternInfo
								.getSettingAdBlock() == -1) && MainController
								.getInstance().getConfigrationStatus().isUseAdblock == true))) {
					// Ad blocking runs only when the page itself is neither whitelisted nor
					// matched by a block rule, and either the page pattern sets ad blocking to 1
					// or it is unset (-1 or no pattern) and the global switch is on. A non-null
					// first element records a block key for later element removal and returns a
					// blank PNG; otherwise a non-null second element records a whitelist key.
					// Errors let the request through.
					try {
						String[] ablock = AdBlockManager.isWhiteList(url);
						if (ablock != null) {
							if (ablock[0] != null) {
								HabitWebView.this.applyBlockList.add(ablock[0]);
								return this.getBlankWebResourceResponse(url);
							} else if (ablock[1] != null) {
								HabitWebView.this.applyWhiteList.add(ablock[1]);
							}
						}
					} catch (Exception ex) {
					}
				}

				// PDFダウンロード
				if (MainController.existsInstance()
						&& MainController.getInstance().getConfigrationStatus().isDownloadPdf
						&& !HabitWebView.this.pdfList.contains(url)) {
					// A URL whose last path segment ends in .pdf starts a background download once
					// per page load, tracked in pdfList until onPageFinished clears it; the
					// request itself still continues below.
					try {
						Uri uri = Uri.parse(url);
						if (uri.getLastPathSegment().endsWith(".pdf")) {
							HabitWebView.this.pdfList.add(url);
							DownloadInfo downInfo = new DownloadInfo();
							downInfo.setUrl(url);
							downInfo.setCompleteOperation(0);
							downInfo.setReferer(HabitWebView.this.getPageUrl());
							WebSettings settings = view.getSettings();
							downInfo.setUserAgent(settings.getUserAgentString());
							downInfo.setSaveDirectory(DownloadManager.getDownloadFolder()
									.getAbsolutePath());
							DownloadManager.startDownload(HabitWebView.this.getContext(), downInfo);
						}
					} catch (Exception ex) {
						Util.LogError(ex);
					}
				}

				// isStopLoading here means onPageStarted handed this navigation to the tab. The
				// gated request then restores the previous page pattern and returns a
				// WaitInputStream(200L) body instead of fetching the URL.
				if (isWait && HabitWebView.this.isStopLoading) {
					HabitWebView.this.setSettingPatternInfo(HabitWebView.this.beforeSettingPatternInfo);
					HabitWebView.this.beforeSettingPatternInfo = null;
					response = new WebResourceResponse("text/html", null, new WaitInputStream(200L));
				} else {
					response = super.shouldInterceptRequest(view, url);
				}
			}
			return response;
		}

		// Blank PNG response shared by blocked and repeated requests; url is not used.
		private WebResourceResponse getBlankWebResourceResponse(final String url) {
			return new WebResourceResponse("image/png", null,
					new ByteArrayInputStream(HabitWebView.blankBinary));
		}

		/**
		 * ページ処理中
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Resets the per-load flags, then decides whether this view keeps the load.
			super.onPageStarted(view, url, favicon);
			HabitWebView.this.clearMDeferredShouldOverrideUrlLoadingIsPendingForPopup(view);
			HabitWebView.this.isUpdatedHistory = false;
			HabitWebView.this.isCaptured = false;
			HabitWebView.this.isStopLoading = false;
			HabitWebView.this.isUserTouch = false;
			// isLoadSelf turns false only below API 19, in fast-back mode 0 with target=_blank
			// links opening tabs, for a normal page that is not a reload, a first load, a form
			// submit or a redirect. isFormSubmit is set true at the end of every onPageStarted and
			// cleared by shouldOverrideUrlLoading, so it stays true for a load that did not pass
			// through that method.
			boolean isLoadSelf = true;
			boolean isJavaScript = url.startsWith("javascript:");
			// A null current URL also counts as a reload.
			boolean isReload = (HabitWebView.this.getUrl() == null || url.equalsIgnoreCase(HabitWebView.this
					.getUrl())) ? true : false;
			final ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();
			boolean isSpecialView = SpecialViewManager.isSpecialViewUrl(url);
			if (!isSpecialView && !isJavaScript && App.BUILD_VERSION < KITKAT
					&& conf.fastBackMode == 0
					&& HabitWebView.this.isNewTabBlankLink() && !isReload && !HabitWebView.this.initLoad
					&& !HabitWebView.this.isFormSubmit && !HabitWebView.this.isRedirect) {
				isLoadSelf = false;
			}

			// リロード
			if (isReload && !isSpecialView) {
				// A reload drops the cached thumbnail so a fresh one is made.
				ThumbnailManager.remove(url);
			}

			if (isLoadSelf) {
				if (HabitWebView.this.isFormSubmit) {
					// Loads that did not pass through shouldOverrideUrlLoading get their page
					// pattern looked up here.
					HabitWebView.this.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
				}

				// ページ本体
				if (HabitWebView.this.isCurrentTabAndPage()) {
					// For the current page, a special URL, or a load that leaves a special view,
					// rebinds the UI with the new address.
					if (SpecialViewManager.isSpecialViewUrl(url)) {
						HabitWebView.this.setPageUrl(url);
						HabitWebView.this.notifyBindView();
					} else if (HabitWebView.this.isSpecialViewNow) {
						HabitWebView.this.setPageUrl(url);
						HabitWebView.this.notifyBindView();
					}
				}
				HabitWebView.this.isStarted = true;
				HabitWebView.this.isApplyJS = false;
				HabitWebView.this.applyBlockList.clear();
				HabitWebView.this.applyWhiteList.clear();
				// Ad-block keys are gathered afresh for each page, and the page-level flags decide
				// whether resource filtering runs at all.
				String[] ablock = AdBlockManager.isWhiteList(url);
				HabitWebView.this.isPageAdBlock = ((ablock == null) || (ablock[0] == null)) ? false : true;
				HabitWebView.this.isPageWhiteList = AdBlockManager.isPageWhiteList(url);
				CookieUtil.resetSync();
				HabitWebView.this.isUpdatedTitle = false;
				HabitWebView.this.isStopLoading = false;
				HabitWebView.this.isLoadingStarted = true;
				HabitWebView.this.isCompleteZoomValue = false;
				HabitWebView.this.initLoad = false;
				// Leaving a special URL hides the speed dial; progress starts at 5 so the bar
				// shows.
				if (HabitWebView.this.isCurrentTabAndPage()) {
					if (!SpecialViewManager.isSpecialViewUrl(url)) {
						MainController.getInstance().getSpeedDialPanel().setVisibility(View.GONE);
						MainController.getInstance().getUiManager().getSpeedDialView()
								.notifyUndeployed();
						HabitWebView.this.isSpecialViewNow = false;
					}
					MainController
							.getInstance()
							.getUiManager()
							.notifyChangedBrowserState(3);
					MainController.getInstance().getUiManager()
							.notifyChangeProgress(5, true);
				}
			} else {
				// 自身では読み込まず、タブから再ロード
				HabitWebView.this.isStopLoading = true;
				// Hands the navigation to the tab: stops this view, restores the user agent, page
				// pattern and ad-block flags saved before the link was followed, and asks the tab
				// to load the URL with this page as Referer. isStopLoading tells
				// shouldInterceptRequest and onPageFinished to stand down.
				HabitWebView.this.isLoadingStarted = false;

				HabitWebView.this.isPageAdBlock = HabitWebView.this.isBeforePageAdBlock;
				HabitWebView.this.isPageWhiteList = HabitWebView.this.isBeforePageWhiteList;
				HabitWebView.this.stopLoading();
				HabitWebView.this.getSettings().setUserAgentString(HabitWebView.this.beforeUA);

				HabitWebView.this.setSettingPatternInfo(HabitWebView.this.beforeSettingPatternInfo);
				HabitWebView.this.beforeSettingPatternInfo = null;

				Map<String, String> header = new HashMap<String, String>();
				header.put("Referer", HabitWebView.this.pageUrl);
				HabitWebView.this.isStarted = true;
				HabitWebView.this.tab.loadUrl(url, header);
			}

			// Hides the soft keyboard unless a UI element has focus.
			if (HabitWebView.this.isCurrentTabAndPage()
					&& !MainController.getInstance().getUiManager().isUIFocus()) {
				UIUtil.hideIME(HabitWebView.this);
			}

			// Set for the next onPageStarted; shouldOverrideUrlLoading clears it for link
			// navigations.
			HabitWebView.this.isFormSubmit = true;
			HabitWebView.this.isRedirect = false;
			HabitWebView.this.beforeUA = null;
			// 反転
			if (isLoadSelf && !isJavaScript && conf.isInverted && !url.startsWith("habit:")) {
				// With inversion on, the background is marked as changing; on API 19 and above the
				// invert overlay covers the page until proxyInvert hides it.
				HabitWebView.this.isChangeBackgroundColor = true;
				if (App.BUILD_VERSION >= KITKAT && HabitWebView.this.isCurrentTabAndPage()) {
					MainController.getInstance().getActivity().getInvertView()
							.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * ページ処理完了
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			HabitWebView.this.clearMDeferredShouldOverrideUrlLoadingIsPendingForPopup(view);
			// Below API 21, clears animation and drawing-cache state on the view and ignores any
			// failure.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				try {
					view.clearAnimation();
					view.clearDisappearingChildren();
					view.destroyDrawingCache();
				} catch (Exception ex) {
				}
			}

			// An ended view only pauses the shared WebView timers, and only when the activity is
			// inactive.
			if (HabitWebView.this.ended) {
				if (MainController.getInstance().getActivity().isActive == false) {
					WebViewTimerManager.onPause();
					WebViewTimerManager.onPauseTimers(
							MainController.getInstance().getActivity(), false);
				}
				return;
			}

			try {
				HabitWebView.this.isFromHabit = false;
				// isInitLoaded tells notifyBindView and notifyUpdateStatus that a page has
				// finished at least once.
				HabitWebView.this.isInitLoaded = true;
				HabitWebView.this.isCompleteZoomValue = true;
				HabitWebView.this.pdfList.clear();
				HabitWebView.this.requestMap.clear();
				if (HabitWebView.this.isCurrentTabAndPage()) {
					MainController
							.getInstance()
							.getUiManager()
							.notifyChangeProgress(100,
									true);
				}
				// The load was handed to the tab, so this finish belongs to the stopped load: the
				// pattern for the current page URL is restored and the UI refreshed without the
				// usual finish work. The finally block still runs on this return.
				if (HabitWebView.this.isStopLoading) {
					HabitWebView.this.isLoadingStarted = false;
					HabitWebView.this.beforeSettingPatternInfo = null;

					HabitWebView.this.setSettingPatternInfo(SettingPatternManager.getSettingPattern(HabitWebView.this.pageUrl));

					if (HabitWebView.this.isCurrentTabAndPage()) {
						MainController
								.getInstance()
								.getUiManager()
								.notifyChangedBrowserState(1, 2, 3, 12, 15, 37);
					}
					return;
				}

				try {
					if (HabitWebView.this.isCurrentTabAndPage()) {
						// The first finish attaches this view to the front panel; later ones just
						// rebind the special view. Half a second later the controller drops its
						// cached WebView if this page is still current.
						if (HabitWebView.this.isAddPanel == false) {
							HabitWebView.this.isAddPanel = true;
							MainController.getInstance().setBrowserToFrontPanel(
									HabitWebView.this);
						} else {
							HabitWebView.this.bindSpecialView();
						}
						App.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (HabitWebView.this.isCurrentTabAndPage()) {
									MainController.getInstance().unbindCacheWebView();
								}
							}
						}, 500);
					}
				} catch (Exception ex) {
				}

				// doPageFinished updates history, title and scripts; setLockSettings then applies
				// the page pattern's tab locks.
				HabitWebView.this.doPageFinished(view, url);
				HabitWebView.this.setLockSettings();
				if (MainController.existsInstance()) {
					if (MainController.getInstance().getActivity().isActive == false) {
						WebViewTimerManager.onPause();
						WebViewTimerManager.onPauseTimers(
								MainController.getInstance().getActivity(), false);

					} else {
						// With heavy-script stopping on, the page is paused 500 ms after loading.
						// If pausing the timers returns true, 100 ms later they are resumed while
						// the activity is active, or the view goes through doResume otherwise; if
						// it returns false, the view is resumed at once.
						if (MainController.getInstance().getConfigrationStatus().isStopHeavyJavaScript) {
							App.getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										onPause();
										isResumed = false;
										if (WebViewTimerManager
												.onPauseTimers(MainController
														.getInstance()
														.getActivity(), true)) {
											App.getHandler().postDelayed(new Runnable() {
												@Override
												public void run() {
													try {
														if (MainController.getInstance()
																.getActivity().isActive) {
															WebViewTimerManager
																	.onResumeTimers(MainController
																			.getInstance()
																			.getActivity());
															onResume();
															isResumed = true;
														} else {
															doResume();
														}
													} catch (Exception ex) {
													}
												}
											}, 100);
										} else {
											onResume();
											isResumed = true;
										}
									} catch (Exception ex) {
									}
								}
							}, 500);
						}
					}
				}
				// Saves tab state after each finished page when crash recovery is on.
				if (MainController.getInstance().getConfigrationStatus().isSaveTabCrash) {
					try {
						MainController.getInstance().getActivity().saveTabState(false);
					} catch (Exception ex) {
					}
				}

			} catch (Exception ex) {
			} finally {
				// Runs on every exit from the try, including the early return for a stopped load.
				HabitWebView.this.isUpdatedHistory = false;
				if (MainController.getInstance().getActivity().isActive == false) {
					WebViewTimerManager.onPause();
					WebViewTimerManager.onPauseTimers(
							MainController.getInstance().getActivity(), false);
				}
			}
		}

		/**
		 * リソース読み込み
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		/**
		 * URL更新完了時
		 */
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		// Decides where a navigation goes. Returning true means this view does not load the URL
		// itself, and most such paths first call setLoadFinished so the loading indicator stops.
		// Any exception is logged and the default client result is returned.
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			HabitWebView.this.clearMDeferredShouldOverrideUrlLoadingIsPendingForPopup(view);
			try {
				boolean isResult = false;
				// Marked as loading up front; each branch that cancels the load resets this
				// through setLoadFinished.
				HabitWebView.this.isLoadingStarted = true;
				// 状態切替
				if (MainController.getInstance().getConfigrationStatus().fastBackMode != 2
						&& !HabitWebView.this.getTab().isCurrentWebView(
								HabitWebView.this.getWebViewId())) {
					// Unless fast-back mode is 2, a view that is no longer its tab's current
					// WebView refuses the navigation.
					HabitWebView.this.setLoadFinished();
					return true;
				}

				// 特殊Viewの処理
				if (HabitWebView.this.isCurrentTabAndPage()) {
					// Special URLs are shown by the app's own view and not loaded.
					if (SpecialViewManager.isSpecialViewUrl(url)) {
						HabitWebView.this.setPageUrl(url);
						HabitWebView.this.notifyBindView();
						HabitWebView.this.setLoadFinished();
						return true;
					} else if (HabitWebView.this.isSpecialViewNow) {
						HabitWebView.this.setPageUrl(url);
						HabitWebView.this.notifyBindView();
					}
					MainController.getInstance().getActivity().hideFindPage();
				}

				// ページリンク処理
				int nindex = url.indexOf("#");
				if ((HabitWebView.this.pageUrl != null) && (nindex > -1)) {
					String u = HabitWebView.this.pageUrl;
					int index = HabitWebView.this.pageUrl.indexOf("#");
					if (index > -1) {
						u = HabitWebView.this.pageUrl.substring(0, index);
					}
					if (url.startsWith(u)) {
						HabitWebView.this.setLoadFinished();
						return false;
					}
				}

				TabClient nowTab = HabitWebView.this.getTab();
				final HabitWebView nowWebView = HabitWebView.this;
				// Requests for this asset directory URL are swallowed.
				if ("file:///android_asset/webkit/".equalsIgnoreCase(url)) {
					HabitWebView.this.setLoadFinished();
					return true;
				}
				// With file access mode 1, file URLs in normal tabs are reloaded in the tab
				// through FileContentProvider's converted URL; archive tabs keep the URL but stop
				// when no file exists at it.
				if (MainController.getInstance().getConfigrationStatus().fileAccess == 1
						&& URLUtil.isFileUrl(url)) {
					if (HabitWebView.this.getTab().isArchive == false) {
						HabitWebView.this.setLoadFinished();
						// ファイル系
						nowTab.loadUrl(FileContentProvider.convertToSaferUrl(url));
						return true;
					} else {
						// アーカイブ
						try {
							File file = new File(url);
							if (file.exists() == false) {
								HabitWebView.this.setLoadFinished();
								return true;
							}
						} catch (Exception ex) {
						}
					}
				}
				if ("about:blank".equalsIgnoreCase(url)) {
					HabitWebView.this.setLoadFinished();
					return true;
				}
				// From API 19, the script after the 11-character javascript: prefix is run through
				// UserScriptManager; older versions let WebView run it.
				if (url.startsWith("javascript:")) {
					HabitWebView.this.setLoadFinished();
					if (App.BUILD_VERSION >= KITKAT) {
						UserScriptManager.executeJavaScript(nowWebView, url.substring(11));
						return true;
					} else {
						return false;
					}
				}
				// On API 19 and above, unless the movie action is 1, a link whose extension maps
				// to a movie MIME type goes straight to the download listener and is not loaded.
				if (Build.VERSION.SDK_INT >= KITKAT) {
					String movie = MainController.getInstance().getConfigrationStatus().movieMusicAction;
					if (!"1".equals(movie)) {
						try {
							String extension = MimeTypeMap.getFileExtensionFromUrl(url);
							if (!Is.isBlank(extension)) {
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String mimeType = mime.getMimeTypeFromExtension(extension);
								if (!Is.isBlank(mimeType) && DownloadManager.isMovie(mimeType)) {
									HabitWebView.this.downloadListener.onDownloadStart(url, "", "",
											mimeType, 0);
									HabitWebView.this.setLoadFinished();
									return true;
								}
							}
						} catch (Exception ex) {
						}
					}
				}

				// アーカイブ時あるいはタブロック時には停止＆必ず新規タブ
				if (nowTab.isArchive || nowTab.isTabLock || nowTab.isTabShiftLock) {
					// Archive and locked tabs do not navigate in place here: unless a URL pattern
					// handles the link, it opens in a new tab with this page as Referer, brought
					// to the front only when the tab is not locked.
					HabitWebView.this.setLoadFinished();
					if (!UrlPatternManager.execPattern(url, false)) {
						Map<String, String> header = new HashMap<String, String>();
						header.put("Referer", HabitWebView.this.getPageUrl());
						MainController.getInstance()
								.getTabManager()
								.addTab(url, nowTab.isTabLock == false,
										MainController.getInstance().getConfigrationStatus().isEnableTabAnimation,
										MainController.getInstance().getConfigrationStatus().isShowBackgroundTabToast,
										false, true, false, header);
					}
					return true;
				} else if (nowWebView.isDisable) {
					// A disabled view cancels the load and, 100 ms later if still disabled, steps
					// the tab back, clears the flag and reloads the URL there with this page as
					// Referer.
					HabitWebView.this.setLoadFinished();
					App.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (nowWebView.isDisable) {
								try {
									nowTab.goBack();
									nowWebView.isDisable = false;
									Map<String, String> header = new HashMap<String, String>();
									header.put("Referer", nowWebView.getPageUrl());
									nowTab.loadUrl(url, header);
								} catch (Exception ex) {
								}
							}
						}
					}, 100);
					return true;
				} else {
					// Normal navigation continues: duplicate counts reset and isStopLoading is
					// cleared so interception works as usual.
					nowWebView.requestMap.clear();
					nowWebView.isStopLoading = false;
					nowWebView.isStarted = true;
					// Hosts are compared case-insensitively; a missing host or a parse error
					// leaves isEqHost false, so the link counts as external.
					boolean isEqHost = false;
					if (HabitWebView.this.pageUrl != null) {
						try {
							Uri nuri = Uri.parse(HabitWebView.this.pageUrl);
							Uri uri = Uri.parse(url);
							isEqHost = nuri.getHost().equalsIgnoreCase(uri.getHost());
						} catch (Exception ex) {
						}
					}

					boolean[] forwardCheck = null;
					// URLパターンによる処理
					if (nowWebView.isDisableUrlPattern == true) {
						// A one-shot flag lets exactly one navigation skip URL patterns.
						nowWebView.isDisableUrlPattern = false;
					} else if (!HabitWebView.this.isFromHabit
							&& UrlPatternManager.execPattern(url, false)) {
						// A URL pattern consumed the link: depending on checkForward the tab is
						// closed, stepped back, or the page URL is reset to the view's original
						// URL.
						HabitWebView.this.setLoadFinished();
						if (!isResult) {
							forwardCheck = HabitWebView.this.checkForward();
						}
						if (forwardCheck[0]) {
							MainController.getInstance().getTabManager()
									.removeTab(nowTab, false, null);
						} else if (forwardCheck[1]) {
							nowTab.goBack();
						} else {
							HabitWebView.this.pageUrl = HabitWebView.this.getOriginalUrl();
						}
						return true;
					} else if (HabitWebView.this.isNewTabLink()) {
						try {
							// New-tab links apply only when the hit test shows something was
							// tapped (type above 0). A view with no URL yet has its tab removed
							// before the link opens in a new foreground tab.
							HitTestResult hitTest = nowWebView.getHitTestResult();
							if (hitTest != null && hitTest.getType() > 0) {
								HabitWebView.this.setLoadFinished();
								if (HabitWebView.this.getUrl() == null) {
									MainController.getInstance().getTabManager()
											.removeTab(nowTab, false, null);
								}
								Map<String, String> header = new HashMap<String, String>();
								header.put("Referer", HabitWebView.this.getPageUrl());
								MainController
										.getInstance()
										.getTabManager()
										.addTab(url, true,
												MainController.getInstance().getConfigrationStatus().isEnableTabAnimation,
												false, false, true, false, header);
								return true;
							}
						} catch (Exception ex) {
							Util.LogError(ex);
						}
					} else if (nowWebView.isUserTouch && HabitWebView.this.isNewTabExternalLink()) {
						try {
							// External links open in a new tab only after a user touch, when a
							// page URL exists and the host differs.
							if ((HabitWebView.this.pageUrl != null) && !isEqHost) {
								HitTestResult hitTest = nowWebView.getHitTestResult();
								if (hitTest != null && hitTest.getType() > 0) {
									HabitWebView.this.setLoadFinished();
									if (HabitWebView.this.getUrl() == null) {
										MainController.getInstance().getTabManager()
												.removeTab(nowTab, false, null);
									}
									Map<String, String> header = new HashMap<String, String>();
									header.put("Referer", HabitWebView.this.getPageUrl());
									MainController
											.getInstance()
											.getTabManager()
											.addTab(url, true,
													MainController.getInstance().getConfigrationStatus().isEnableTabAnimation,
													false, false, true, false, header);
									return true;
								}
							}
						} catch (Exception ex) {
							Util.LogError(ex);
						}
					}

					if (!isResult) {
						forwardCheck = HabitWebView.this.checkForward();
					}
					// isRedirect is true when no touch has happened since the last navigation,
					// which separates script or server redirects from taps; the touch flag is
					// consumed here.
					nowWebView.isFormSubmit = false;
					nowWebView.isRedirect = nowWebView.isUserTouch == false;
					nowWebView.isUserTouch = false;
					// isReload is false only when both URLs are known and the current URL differs
					// from the target.
					boolean isReload = (nowWebView.getUrl() != null
							&& nowWebView.pageUrl != null && !nowWebView.getUrl().equals(url)) ? false
							: true;

					// 履歴戻る⇒リダイレクト対応・あるいは初回選択対応
					if ((MainController.getInstance().getConfigrationStatus().fastBackMode == 0 && !HabitWebView.this.isNewTabBlankLink())
							|| MainController.getInstance().getConfigrationStatus().fastBackMode == 1) {
						// In fast-back mode 1, or mode 0 without blank-link tabs, a fresh
						// navigation that should neither close the tab nor go back is reloaded
						// through the tab with its headers, so the tab manages the new page.
						if (((nowWebView.initLoad == false) && (isReload == false)
								&& (nowWebView.isRedirect == false) && (forwardCheck[0] == false) && (forwardCheck[1] == false))) {
							if (App.BUILD_VERSION >= KITKAT && nowWebView.isCurrentTabAndPage()
									&& !MainController.getInstance().getUiManager().isUIFocus()) {
								UIUtil.hideIME(HabitWebView.this);
							}
							HabitWebView.this.setLoadFinished();
							nowTab.loadUrl(url, nowTab.createHttpHeader());
							return true;
						}
					} else if (MainController.getInstance().getConfigrationStatus().fastBackMode == 0) {
						// In mode 0 with blank-link tabs, API 19 and above reload through the tab
						// in the same case; older versions clear isStarted so
						// shouldInterceptRequest and onPageStarted take over.
						if (App.BUILD_VERSION >= KITKAT) {
							if (((nowWebView.initLoad == false) && (isReload == false)
									&& (nowWebView.isRedirect == false) && (forwardCheck[0] == false) && (forwardCheck[1] == false))) {
								if (App.BUILD_VERSION >= KITKAT && nowWebView.isCurrentTabAndPage()
										&& !MainController.getInstance().getUiManager().isUIFocus()) {
									UIUtil.hideIME(HabitWebView.this);
								}
								HabitWebView.this.setLoadFinished();
								nowTab.loadUrl(url, nowTab.createHttpHeader());
								return true;
							}
						} else if (nowWebView.isRedirect == false
								&& nowWebView.initLoad == false) {
							nowWebView.isStarted = false;
						}
					}

					// The load stays in this view: the current pattern, ad-block flags and user
					// agent are saved as the before values that onPageStarted or onCreateWindow
					// may restore, then the target's pattern and user agent are applied.
					HabitWebView.this.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
					nowWebView.isBeforePageAdBlock = nowWebView.isPageAdBlock;
					nowWebView.isBeforePageWhiteList = nowWebView.isPageWhiteList;
					String[] newAd = AdBlockManager.isWhiteList(url);
					nowWebView.isPageAdBlock = ((newAd == null) || (newAd[0] == null)) ? false : true;
					nowWebView.isPageWhiteList = AdBlockManager.isPageWhiteList(url);

					nowWebView.beforeUA = nowWebView.getSettings().getUserAgentString();

					UserAgentPatternManager.setUserAgent(nowWebView, url);
					if (HabitWebView.this.isCurrentTabAndPage()) {
						MainController.getInstance().getUiManager().notifyChangeProgress(5, true);
					}

				}
				HabitWebView.this.isUpdatedHistory = false;
			} catch (Exception ex) {
				Util.LogError(ex);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			// Form resubmission is always confirmed without asking.
			try {
				resend.sendToTarget();
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			// With the preference on (default true), an SSL error asks the user; proceed, cancel
			// and dialog dismissal each answer the handler. With it off, the default client
			// handling applies.
			if (App.getPreferenceBoolean("conf_security_ssl_view", true)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
				dialog.setCancelable(true);
				dialog.setTitle(App.getStrings(R.string.conf_security_ssl_view_title));

				dialog.setMessage(R.string.conf_security_ssl_view_message);

				dialog.setPositiveButton(App.getStrings(R.string.conf_security_ssl_view_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									handler.proceed();
								} catch (Exception ex) {
									Util.LogError(ex);
								}
							}
						});

				dialog.setNegativeButton(App.getStrings(R.string.conf_security_ssl_view_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									handler.cancel();
								} catch (Exception ex) {
									Util.LogError(ex);
								}
							}
						});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							handler.cancel();
						} catch (Exception ex) {
							Util.LogError(ex);
						}
					}
				});

				dialog.show().setCanceledOnTouchOutside(true);
			} else {
				try {
					super.onReceivedSslError(view, handler, error);
				} catch (Exception ex) {
					Util.LogError(ex);

				}
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
				final String host, final String realm) {
			// Stored credentials are used when the handler allows it and both parts exist.
			// Otherwise a dialog asks, saving the pair when password saving is on and cancelling
			// if proceeding throws.
			String esendId = null;
			String epassword = null;
			if (handler.useHttpAuthUsernamePassword() && view != null) {
				final String[] haup = view.getHttpAuthUsernamePassword(host, realm);
				if (haup != null && haup.length == 2) {
					esendId = haup[0];
					epassword = haup[1];
				}
			}

			if (esendId != null && epassword != null) {
				handler.proceed(esendId, epassword);
			} else {
				new BrowserBasicAuthenticationDialog(HabitWebView.this.getContext(),
						new BrowserBasicAuthenticationDialog.OnBrowserBasicAuthenticationDialogListener() {
							@Override
							public void onComplete(String sendId, String password) {
								try {
									if (MainController.getInstance().getConfigrationStatus().isSavePassword) {
										if (view != null) {
											view.setHttpAuthUsernamePassword(host, realm, sendId,
													password);
										}
									}
									handler.proceed(sendId, password);
								} catch (Exception ex) {
									handler.cancel();
								}
							}

							@Override
							public void onCancel() {
								handler.cancel();
							}
						}).show();
			}
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			// A zoom change may trigger text reflow; see doReflowText.
			HabitWebView.this.doReflowText();
		}
	};

	/**
	 * ポップアップ用WebViewのURL読み込み保留フラグを設定
	 */
	private void clearMDeferredShouldOverrideUrlLoadingIsPendingForPopup(WebView view) {
		// Applies only on API 19 and 20 and only to views created as popup windows. The private
		// field chain down to the pending-popup flag is resolved once and cached in static fields;
		// each call then sets that flag to true on the given view. Reflection errors are logged.
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
				&& 20 >= Build.VERSION.SDK_INT && this.isWindowCreated) {
			try {

				if (fieldProvider == null) {
					Field field = WebView.class.getDeclaredField("mProvider");
					field.setAccessible(true);
					Object mProvider = field.get(view);
					fieldProvider = field;

					Field fieldAwContents = mProvider.getClass().getDeclaredField("mAwContents");
					fieldAwContents.setAccessible(true);
					Object mAwContents = fieldAwContents.get(mProvider);
					HabitWebView.fieldAwContents = fieldAwContents;

					Field fieldMDeferredShouldOverrideUrlLoadingIsPendingForPopup = mAwContents
							.getClass().getDeclaredField(
									"mDeferredShouldOverrideUrlLoadingIsPendingForPopup");
					fieldMDeferredShouldOverrideUrlLoadingIsPendingForPopup.setAccessible(true);
					fieldMDeferredShouldOverrideUrlLoadingIsPendingForPopup.set(mAwContents,
							true);
					mDeferredShouldOverrideUrlLoadingIsPendingForPopup = fieldMDeferredShouldOverrideUrlLoadingIsPendingForPopup;
				} else {
					Object mProvider = fieldProvider.get(view);
					Object mAwContents = fieldAwContents.get(mProvider);
					mDeferredShouldOverrideUrlLoadingIsPendingForPopup
							.set(mAwContents, true);
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * Opens the URL in another app with the given MIME type; if none starts, it retries once with
	 * the type in lower case.
	 */
	public static void callImplicitIntent(String url, String type) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setDataAndType(Uri.parse(url), type);
			if (IntentManager.startIntent(intent) == false) {
				intent.setDataAndType(Uri.parse(url), type.toLowerCase());
				IntentManager.startIntent(intent);
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * Reflow runs only below API 19 with automatic reflow on. Each call stamps scaleId and posts a
	 * 500 ms task that runs only if no later call replaced the stamp, so scale changes at 0, 100
	 * and 200 ms reflow once, at 700 ms.
	 */
	void doReflowText() {
		if (MainController.getInstance().getConfigrationStatus().isAutoTextReflow == false) {
		} else if (Build.VERSION.SDK_INT < KITKAT && this.reflowManager != null) {
			this.scaleId = System.currentTimeMillis();
			final long id = this.scaleId;
			App.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (id == HabitWebView.this.scaleId) {
						HabitWebView.this.scaleId = 0;
						try {
							HabitWebView.this.reflowManager.onScaleChange();
						} catch (Exception ex) {
						}
					}
				}
			}, 500);
		}
	}

	/**
	 * JSからの呼び出し
	 */
	interface IJSProxy {
		/**
		 * These methods are reached through onConsoleMessage, not through a JavaScript interface.
		 */
		public void proxySubmitPost(String post);

		public void proxyFocus(String json);

		public void proxyInvert();
	}

	/**
	 * JS PROXY
	 */
	IJSProxy jsProxy = new IJSProxy() {
		@Override
		public void proxySubmitPost(final String post) {
			// The old data is cleared at once and the new record is built on the UI thread from
			// JSON holding charset, enctype and a URL-encoded query. The query is parsed by
			// appending it to a fixed dummy URL and reading the parameters with Uri. The download
			// listener consumes postData when post hooking is on.
			HabitWebView.this.postData = null;
			MainController.getInstance().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						HabitWebView.this.postData = new HttpPostData();
						HabitWebView.this.postData.setUrl(HabitWebView.this.getPageUrl());
						JSONObject json = new JSONObject(post);
						HabitWebView.this.postData.setCharset(json.getString("charset"));
						HabitWebView.this.postData.setEncType(json.getString("enctype"));
						Uri uri = Uri.parse("http://google.com?" + json.getString("query"));
						for (String key : uri.getQueryParameterNames()) {
							HabitWebView.this.postData.addQuery(key, uri.getQueryParameter(key));
						}
					} catch (Exception ex) {
						Util.LogError(ex);
					}
				}
			});
		}

		@Override
		public void proxyFocus(final String json) {
			// Type 1 is a text field and 0 a textarea; the editing window opens only when the
			// matching setting is on. Malformed JSON is ignored.
			try {
				JSONObject jobj = new JSONObject(json);
				String className = jobj.getString("className");
				String text = jobj.getString("text");
				String type = jobj.getString("type");
				boolean isEnable = false;
				if (MainController.getInstance().getConfigrationStatus().isEnableTextfieldWindow
						&& "1".equalsIgnoreCase(type)) {
					isEnable = true;
				} else if (MainController.getInstance().getConfigrationStatus().isEnableTextareaWindow
						&& "0".equalsIgnoreCase(type)) {
					isEnable = true;
				}

				if (isEnable) {
					MainController.getInstance().getActivity()
							.startTextArea(HabitWebView.this, className, text, type);
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public void proxyInvert() {
			// Called by the invert script once it has run: redraws now and, 300 ms later, hides
			// the invert overlay if this page is current and clears the background flag.
			HabitWebView.this.invalidate();
			App.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (HabitWebView.this.isCurrentTabAndPage()) {
							MainController.getInstance().getActivity().getInvertView()
									.setVisibility(View.GONE);
						}
						if (HabitWebView.this.isChangeBackgroundColor) {
							HabitWebView.this.isChangeBackgroundColor = false;
						}
					} catch (Exception ex) {
					}
				}
			}, 300);
		}
	};

	/**
	 * One storage-quota manager shared by all views, rooted at the web cache directory.
	 */
	public static final WebStorageSizeManager webStorageSizeManager = new WebStorageSizeManager(
			new WebStorageSizeManager.StatFsDiskInfo(App.getWebcacheDir().getPath()),
			new WebStorageSizeManager.WebKitAppCacheInfo(App.getWebcacheDir().getPath()));

	/**
	 * Static field of the BrowserFrame class, found by reflection where that class exists and left
	 * null elsewhere; close clears it.
	 */
	public static Field sConfigCallback = null;
	static {
		try {
			Class<?> clazz = Class.forName("android.webkit.BrowserFrame");
			sConfigCallback = clazz.getDeclaredField("sConfigCallback");
			sConfigCallback.setAccessible(true);
		} catch (Exception ex) {
		}
	}
	/**
	 * Reflective handles chosen per API level: from 16 the provider getter plus the provider's
	 * selectText, from 14 WebView.selectText, and before that emulateShiftHeld.
	 */
	static Method sGetWebViewProviderMethod;
	static Method sSelectTextMethod;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			sGetWebViewProviderMethod = PropertyUtil.getMethod(WebView.class, "getWebViewProvider");
			sSelectTextMethod = PropertyUtil.getMethod("android.webkit.WebViewClassic", "selectText");
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			sGetWebViewProviderMethod = null;
			sSelectTextMethod = PropertyUtil.getMethod(WebView.class, "selectText");
		} else {
			sGetWebViewProviderMethod = null;
			sSelectTextMethod = PropertyUtil.getMethod(WebView.class, "emulateShiftHeld");
		}
	}

	/**
	 * "Select text" method.
	 * 
	 * @return true if successful
	 */
	public boolean selectTextMethod() {

		// From API 16, selection needs the provider object and returns false when it cannot be
		// obtained; the other paths return true whatever the reflective call did.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // 16
			Object webViewProvider = PropertyUtil.invokeMethod(sGetWebViewProviderMethod, this);
			if (webViewProvider == null) {
				return false;
			}
			PropertyUtil.invokeMethod(sSelectTextMethod, webViewProvider);
			return true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // 14
			PropertyUtil.invokeMethod(sSelectTextMethod, this);
			return true;
		} else {
			PropertyUtil.invokeMethod(sSelectTextMethod, this);
			return true;
		}

	}

	/**
	 * タッチイベントの振り分け
	 */
	@Override
	public void dispatchMotionEvent(MotionEvent event) {
		// Touches go to the speed dial while it stands in for the page.
		if (this.isSpecialViewNow) {
			MainController.getInstance().getUiManager().getSpeedDialView().dispatchMotionEvent(
					event);
		} else {
			dispatchTouchEvent(event);
		}
	}

	/**
	 * スクロール停止
	 */
	public void stopScroll() {
		try {
			// A fling with zero velocity halts any scroll in progress.
			this.flingScroll(0, 0);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
	}

	/**
	 * ページ設定アタッチ
	 * 
	 * @param settingPatternInfo
	 */
	public void setSettingPatternInfo(SettingPatternInfo settingPatternInfo) {
		// Keeps the previous pattern in beforeSettingPatternInfo, a one-level undo used by callers
		// that restore it. Settings are re-applied, forced and posted to the main handler, only
		// when the pattern changed: null to non-null, non-null to null, or unequal objects.
		this.beforeSettingPatternInfo = this.settingPatternInfo;
		this.settingPatternInfo = settingPatternInfo;

		// 設定パターンが変わった場合のみ再反映
		if (!((this.settingPatternInfo == null) && (this.beforeSettingPatternInfo == null))) {
			if (((this.beforeSettingPatternInfo == null) && (this.settingPatternInfo != null))
					|| ((this.beforeSettingPatternInfo != null) && (this.settingPatternInfo == null))
					|| !this.beforeSettingPatternInfo.equals(this.settingPatternInfo)) {
				App.getHandler().post(new Runnable() {
					@Override
					public void run() {
						HabitWebView.this.applySettings(true);
					}
				});
			}
		}
	}

	/**
	 * ロック設定
	 */
	void setLockSettings() {
		// A page pattern value other than -1 overrides the tab lock and shift lock: the tab's
		// value is saved and the edit flag records the override. When the pattern no longer sets
		// it, an earlier override is undone from the saved value. The UI is told only if either
		// lock changed.
		boolean nowLock = this.getTab().isTabLock;
		boolean nowShiftLock = this.getTab().isTabShiftLock;
		TabClient tab = getTab();
		if ((this.settingPatternInfo != null)
				&& (this.settingPatternInfo.getSettingTabLock() != -1)) {
			tab.isBeforeLock = nowLock;
			tab.isEditLock = true;
			tab.isTabLock = this.settingPatternInfo.getSettingTabLock() == 1;
		} else {
			if (tab.isEditLock) {
				tab.isTabLock = tab.isBeforeLock;
			}
			tab.isEditLock = false;
		}
		if ((this.settingPatternInfo != null)
				&& (this.settingPatternInfo.getSettingTabShiftLock() != -1)) {
			tab.isBeforeShiftLock = nowShiftLock;
			tab.isEditShitLock = true;
			tab.isTabShiftLock = this.settingPatternInfo.getSettingTabShiftLock() == 1;
		} else {
			if (tab.isEditShitLock) {
				tab.isTabShiftLock = tab.isBeforeShiftLock;
			}
			tab.isEditShitLock = false;
		}
		if ((nowLock != tab.isTabLock) || nowShiftLock != tab.isTabShiftLock) {
			MainController
					.getInstance()
					.getUiManager()
					.notifyChangedBrowserState(92, 93);
		}
	}

	/**
	 * 設定反映
	 */
	public void applySettings() {
		// Unforced, so it takes effect only once the view is bound.
		applySettings(false);
	}

	/**
	 * 設定反映
	 */
	public void applySettings(final boolean isForce) {
		// Unforced calls on an unbound view only mark settings as pending in isAppliedSettings,
		// which notifyBindView checks. Forced or bound calls clear the mark and apply everything
		// now, swallowing any error.
		if ((isForce == false) && (this.isBinding == false)) {
			// バインドされるまで設定変更を行わない。
			this.isAppliedSettings = true;
			return;
		} else {
			this.isAppliedSettings = false;
		}

		try {
			final ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();
			final WebSettings ws = this.getSettings();

			this.setCacheSettings(ws);
			// Archive tabs get file and content access regardless of configuration.
			if (this.getTab().isArchive) {
				ws.setAllowContentAccess(true);
				ws.setAllowFileAccess(true);
			} else {
				ws.setAllowContentAccess(conf.enableContentAccess);
				ws.setAllowFileAccess(conf.fileAccess == 0);
			}

			// On API 19 and above zoom support is switched on before the zoom settings below,
			// which may switch it off again.
			if (App.BUILD_VERSION >= KITKAT) {
				ws.setBuiltInZoomControls(true);
				ws.setSupportZoom(true);
			}

			// ズーム
			if (conf.isEnableZoom == true) {
				ws.setBuiltInZoomControls(true);
				ws.setSupportZoom(true);
				if (conf.isShowScaleButton == true) {
					if (App.BUILD_VERSION >= KITKAT) {
						ws.setDisplayZoomControls(true);
					} else {
						// Below API 19 the on-screen zoom buttons are toggled through a private
						// WebSettings field; failures are ignored.
						try {
							Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
							nameField.setAccessible(true);
							nameField.set(ws, true);
						} catch (Exception ex) {
						}
					}
				} else {
					if (App.BUILD_VERSION >= KITKAT) {
						ws.setDisplayZoomControls(false);
					} else {
						try {
							Field nameField = ws.getClass().getDeclaredField("mBuiltInZoomControls");
							nameField.setAccessible(true);
							nameField.set(ws, false);
						} catch (Exception ex) {
						}
					}
				}
			} else {
				// ズーム無効
				ws.setBuiltInZoomControls(false);
				ws.setSupportZoom(false);
			}

			// スクロールバー
			this.setVerticalScrollBarEnabled((conf.isUseScrollbar == false));

			// Private mode turns off saving of form data and passwords and the app cache, whatever
			// the page pattern says.
			if (conf.isPrivatemode == true) {
				// プライベートモード
				ws.setSaveFormData(false);
				ws.setSavePassword(false);
				ws.setAppCacheEnabled(false);
			} else {
				// フォームデータ
				if ((this.settingPatternInfo != null)
						&& (this.settingPatternInfo.getSettingFormData() != -1)) {
					ws.setSaveFormData(this.settingPatternInfo.getSettingFormData() == 1);
				} else {
					ws.setSaveFormData(conf.isSaveFormdata);
				}
				// パスワード
				if ((this.settingPatternInfo != null)
						&& (this.settingPatternInfo.getSettingPassword() != -1)) {
					ws.setSavePassword(this.settingPatternInfo.getSettingPassword() == 1);
				} else {
					ws.setSavePassword(conf.isSavePassword);
				}
			}

			// 位置情報
			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingGeolocation() != -1)) {
				ws.setGeolocationEnabled(this.settingPatternInfo.getSettingGeolocation() == 1);
			} else {
				ws.setGeolocationEnabled(conf.isEnableGeolocation);
			}
			// JavaScript
			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingJavaScript() != -1)) {
				ws.setJavaScriptEnabled(this.settingPatternInfo.getSettingJavaScript() == 1);
			} else {
				ws.setJavaScriptEnabled(conf.isEnableJavaScript);
			}

			// Cookie
			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingCookie() != -1)) {
				CookieManager.getInstance().setAcceptCookie(
						this.settingPatternInfo.getSettingCookie() == 1);
			} else {
				CookieManager.getInstance().setAcceptCookie(conf.isEnableCookie);
			}

			// ポップアップ
			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingPopupBlock() != -1)) {
				// A popup-block value of 1 forbids script-opened windows; any other set value
				// allows them.
				ws.setJavaScriptCanOpenWindowsAutomatically((this.settingPatternInfo.getSettingPopupBlock() != 1));
			} else {
				ws.setJavaScriptCanOpenWindowsAutomatically(!conf.isEnablePopup);
			}

			// 文字コード・マルチウィンドウ
			ws.setDefaultTextEncodingName(conf.charset);
			// Multiple-window support follows the blank-link setting, which is what lets
			// onCreateWindow receive target=_blank requests.
			ws.setSupportMultipleWindows(this.isNewTabBlankLink());

			// 画像
			ws.setBlockNetworkImage(conf.isEnableImage == false);

			// 文字サイズ
			ws.setMinimumFontSize(conf.minimumFontSize);
			ws.setMinimumLogicalFontSize(conf.minimumFontSize);
			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingTextSize() != -1)) {
				// Pattern text-size codes 0 to 4 map to 0, 5, 10, 20, 30, then to a percentage of
				// (size - 10) x 5 + 100: code 0 gives 50, 1 gives 75, 2 gives 100, 3 gives 150 and
				// 4 gives 200.
				int size = 0;
				switch (this.settingPatternInfo.getSettingTextSize()) {
				case 0:
					size = 0;
					break;
				case 1:
					size = 5;
					break;
				case 2:
					size = 10;
					break;
				case 3:
					size = 20;
					break;
				case 4:
					size = 30;
					break;
				}
				size = (int) (((size - 10) * 5 + 100) * 1.0f);
				ws.setTextZoom(size);
			} else {
				ws.setTextZoom(conf.textSize);
			}

			// 自動サイズ調整
			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingAutoFit() != -1)) {
				if (this.settingPatternInfo.getSettingAutoFit() == 1) {
					ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
				} else {
					ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				}
			} else {
				if (conf.isAutofit == true) {
					ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
				} else {
					ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				}
			}
			// On API 19 and above, text autosizing replaces the layout chosen above when enabled;
			// a disabled setting leaves that choice in place.
			if (Build.VERSION.SDK_INT >= KITKAT) {
				// テキストサイズ
				if ((this.settingPatternInfo != null)
						&& (this.settingPatternInfo.getSettingAutoSizeText() != -1)) {
					if (this.settingPatternInfo.getSettingAutoSizeText() == 1) {
						ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
					}
				} else {
					if (conf.isAutoSizeText) {
						ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
					}
				}
			}

			// ズーム密度
			switch (App.getPreferenceInt("conf_view_default_zoom", 1)) {
			// Preference 0 gives close, 2 far, and any other value, including the default 1,
			// medium.
			case 0:
				ws.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
				break;
			case 2:
				ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);
				break;
			default:
				ws.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				break;
			}

			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingOverViewMode() != -1)) {
				ws.setLoadWithOverviewMode(this.settingPatternInfo.getSettingOverViewMode() == 1);
			} else {
				ws.setLoadWithOverviewMode(conf.allView);
			}

			if ((this.settingPatternInfo != null)
					&& (this.settingPatternInfo.getSettingWideViewPort() != -1)) {
				ws.setUseWideViewPort((this.settingPatternInfo.getSettingWideViewPort() == 1));
			} else {
				ws.setUseWideViewPort(conf.isViewport);
			}
			// On API 19 and above inversion is done by script: the on script runs only when the
			// page is not loading, while the off script runs at once and clears the background
			// flag. Older versions use reflective WebSettings calls for user scaling, the inverted
			// property and double-tap zoom, logging each failure.
			if (App.BUILD_VERSION >= KITKAT) {
				if (conf.isInverted == true) {
					if (this.isLoadingStarted == false) {
						UserScriptManager.executeJavaScript(this, jsInvertColorsOn);
					}
				} else {
					UserScriptManager.executeJavaScript(this, jsInvertColorsOff);
					if (this.isChangeBackgroundColor) {
						this.isChangeBackgroundColor = false;
					}
				}
			} else {
				try {
					// setForceUserScalable is looked up once per view and cached in
					// methodUserScalable.
					if (this.methodUserScalable == null) {
						this.methodUserScalable = ws.getClass().getMethod("setForceUserScalable",
								new Class[] { Boolean.TYPE });
					}
					this.methodUserScalable.invoke(ws, new Object[] { conf.isUserScalable });
				} catch (Exception ex) {
					Util.LogError(ex);
				}
				try {
					Method methodProperties = ws.getClass().getMethod("setProperty",
							new Class[] { String.class, String.class });
					methodProperties.invoke(ws,
							new Object[] { "inverted", conf.isInverted ? "true" : "false" });
				} catch (Exception ex) {
					Util.LogError(ex);
				}
				try {
					Method methodProperties = ws.getClass().getMethod("setDoubleTapZoom",
							new Class[] { Integer.TYPE });
					methodProperties.invoke(ws, new Object[] { conf.doubleTapZoom });
				} catch (Exception ex) {
					Util.LogError(ex);
				}
			}

			// Plugin modes 0, 1 and 2 map to on, on demand and off; other values leave the state
			// unchanged.
			switch (conf.plugin) {
			case 0:
				ws.setPluginState(WebSettings.PluginState.ON);
				break;
			case 1:
				ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
				break;
			case 2:
				ws.setPluginState(WebSettings.PluginState.OFF);
				break;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void notifyDeployed() {
	}

	/**
	 * 共通で使う静的変数
	 */
	public static GestureSimpleListener gestureSimpleListener = new GestureSimpleListener();

	/**
	 * Overlay padding heights shared by every view; 0 turns off the matching handling in
	 * onScrollChanged and resetPadding.
	 */
	public static int overlayTopHeight = 0;
	public static int overlayBottomHeight = 0;

	/**
	 * 現在、画面に表示されている
	 */
	public void notifyBindView() {
		// Called when this view becomes the visible page: stops simple-gesture tracking, marks the
		// view bound, applies pending settings, resumes it if paused, and rebinds the special view
		// when a page URL exists.
		gestureSimpleListener.stopTracking(0);

		this.isBinding = true;
		if (this.isAppliedSettings) {
			this.applySettings();
		}
		this.isDisable = false;
		if (!this.isResumed) {
			this.onResume();
			this.isResumed = true;
		}
		if (!Is.isBlank(this.pageUrl)) {
			this.bindSpecialView();
		}

		// Shows the real progress while loading, else 100, and never less than 5.
		int value = this.isLoadingStarted ? this.getProgress() : 100;
		if (value < 5) {
			value = 5;
		}
		MainController.getInstance().getUiManager()
				.notifyChangeProgress(value, true);
		MainController
				.getInstance()
				.getUiManager()
				.notifyChangedBrowserState(1, 2, 3, 7, 8, 12, 15, 28, 37, 67, 68, 75, 81, 82, 92, 93,
						94);
		MainController.getInstance().getUiManager().notifyChangeAddress(this.pageUrl);
		this.isAddPanel = true;
		// Takes focus unless UI focus or the keyboard or system-bar settings say otherwise.
		if (!MainController.getInstance().getUiManager().isUIFocus()
				&& !MainController.getInstance().getConfigrationStatus().isShowKeyboard
				&& !MainController.getInstance().getConfigrationStatus().isShowSystemBar) {
			this.requestFocus();
		}
		// A page that has finished replays its current scroll offset so the overlay paddings match
		// it; one that has not just hides them.
		if (this.isInitLoaded) {
			this.onScrollChanged(this.computeHorizontalScrollOffset(),
					this.computeVerticalScrollOffset(), this.computeHorizontalScrollOffset(),
					this.computeVerticalScrollOffset());
		} else {
			this.resetPadding();
		}
	}

	/**
	 * 特殊Viewのときの処理
	 */
	void unbindSpecialView() {

	}

	/**
	 * 特殊Viewのときの処理
	 * 
	 * @return 特殊Viewか
	 */
	public boolean bindSpecialView() {
		// Speed-dial URLs switch to the special view: panel shown, applyVisibility(true) on the
		// address bar, gestures resumed, and bindValue 1 so the page joins the front panel as soon
		// as progress passes 1. Other URLs hide the panel and restore the threshold of 40 on API
		// 19 and above or 10 below.
		boolean result = false;
		if (SpecialViewManager.isSpeeddialView(this.getPageUrl())) {
			this.isSpecialViewNow = true;
			MainController.getInstance().getSpeedDialPanel().setVisibility(View.VISIBLE);
			MainController.getInstance().getUiManager().getAddressbarView().applyVisibility(true);
		} else {
			this.isSpecialViewNow = false;
			MainController.getInstance().getSpeedDialPanel().setVisibility(View.GONE);
			MainController.getInstance().getUiManager().getSpeedDialView().notifyUndeployed();
			MainController.getInstance().getUiManager().getAddressbarView().applyVisibility(false);
		}
		if (this.isSpecialViewNow) {
			MainController.getInstance().getActivity().resumeGesture();
			MainController.getInstance().getUiManager().getSpeedDialView().notifyDeployed();

			if (!MainController.getInstance().getUiManager().isUIFocus()
					&& !MainController.getInstance().getConfigrationStatus().isShowKeyboard
					&& !MainController.getInstance().getConfigrationStatus().isShowSystemBar) {
				MainController.getInstance().getUiManager().getSpeedDialView().requestFocus();
			}
			this.bindValue = 1;
			result = true;
		} else {
			this.bindValue = (Build.VERSION.SDK_INT >= KITKAT) ? 40 : 10;

		}
		return result;
	}

	/**
	 * 非表示・削除状態
	 */
	public void notifyUnbindView() {
		// Acts only when bound; a live view is stripped of child views, stopped, unfocused and
		// paused, and isDisable is cleared.
		if (this.isBinding) {
			this.isBinding = false;
			WebViewAutoScrollManager.stop();
			this.isDisable = false;
			if (!this.ended) {
				UIUtil.removeAllViews(this);
				this.stopScroll();
				this.clearFocus();
				this.doPause();
				this.unbindSpecialView();
			}
		}
	}

	/**
	 * 一時的に非表示
	 */
	public void notifyUnbindViewTemp() {
		// Like notifyUnbindView but keeps focus and isDisable, stops scrolling only below API 19,
		// and skips unbindSpecialView.
		if (this.isBinding) {
			this.isBinding = false;
			WebViewAutoScrollManager.stop();
			if (!this.ended) {
				UIUtil.removeAllViews(this);
				if (Build.VERSION.SDK_INT < KITKAT) {
					this.stopScroll();
				}
				this.doPause();
			}

		}
	}

	/**
	 * 一時的に非表示
	 */
	public void notifyUnbindViewTempCommit() {
	}

	/**
	 * 状態更新
	 */
	public void notifyUpdateStatus() {
		// Refreshes the tab entry of a loaded page: scripts are reinjected, a cached thumbnail is
		// used if present, and otherwise one is created once the page has finished at least once
		// and none is captured yet.
		if (!MainController.getInstance().getUiManager().isUIFocus()
				&& !MainController.getInstance().getConfigrationStatus().isShowKeyboard
				&& !MainController.getInstance().getConfigrationStatus().isShowSystemBar) {
			requestFocus();
		}
		if (!this.isLoadingStarted) {
			this.doPageFinishedJS(this, this.getPageUrl());
			Bitmap bitmap = ThumbnailManager.get(this.pageUrl);
			if (bitmap != null) {
				TabState state = new TabState();
				state.title = this.getPageTitle();
				state.url = this.pageUrl;
				state.capture = bitmap;
				state.favicon = this.favicon;
				MainController.getInstance().getUiManager().notifyChangeTabStatus(this.tab, state);
				this.isCaptured = true;
			} else {
				if (this.isCaptured
						|| !this.isInitLoaded
						|| this.isLoadingStarted) {
				} else {
					this.createThumbnail(this, this.pageUrl, new OnThumbnailListener() {
						@Override
						public void onComplete(String currentUrl, Bitmap bitmap) {
							if (HabitWebView.this.ended) {
							} else {
								if (bitmap != null) {
									if (HabitWebView.this.isCaptured) {
									} else {

										TabState state = new TabState();
										state.title = HabitWebView.this.getPageTitle();
										state.url = currentUrl;
										state.capture = bitmap;
										state.favicon = HabitWebView.this.favicon;
										MainController
												.getInstance()
												.getUiManager()
												.notifyChangeTabStatus(HabitWebView.this.tab,
														state);
										HabitWebView.this.isCaptured = true;
									}
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * タブID取得
	 * 
	 * @return タブID
	 */
	public long getTabId() {
		// 0 stands for no tab.
		return this.tab == null ? 0 : this.tab.getTabId();
	}

	/**
	 * タブ取得
	 * 
	 * @return タブ
	 */
	public TabClient getTab() {
		return this.tab;
	}

	/**
	 * リンクを新規タブで開くか（ページ設定が未指定の場合は全体設定）
	 */
	boolean isNewTabLink() {
		// A per-page value of -1 means unset, so the global setting decides; the three link
		// helpers share this rule.
		if ((this.settingPatternInfo != null) && (this.settingPatternInfo.getSettingNewTabLink() != -1)) {
			return this.settingPatternInfo.getSettingNewTabLink() == 1;
		}
		return MainController.getInstance().getConfigrationStatus().isLinkNewTab;
	}

	/**
	 * 外部サイトへのリンクを新規タブで開くか（ページ設定が未指定の場合は全体設定）
	 */
	boolean isNewTabExternalLink() {
		if ((this.settingPatternInfo != null) && (this.settingPatternInfo.getSettingNewTabExternalLink() != -1)) {
			return this.settingPatternInfo.getSettingNewTabExternalLink() == 1;
		}
		return MainController.getInstance().getConfigrationStatus().isLinkExternalNewTab;
	}

	/**
	 * target=_blank のリンクを新規タブで開くか（ページ設定が未指定の場合は全体設定）
	 */
	boolean isNewTabBlankLink() {
		if ((this.settingPatternInfo != null) && (this.settingPatternInfo.getSettingNewBlankTabLink() != -1)) {
			return this.settingPatternInfo.getSettingNewBlankTabLink() == 1;
		}
		return MainController.getInstance().getConfigrationStatus().isEnableBlank;
	}

	/**
	 * ウィンドウとして生成されたか
	 */
	public boolean isWindowCreated = false;

	/**
	 * WebChromeClient
	 */
	WebChromeClient webChromeClient = new WebChromeClient() {
		// One JS alert, confirm or before-unload result is pending at a time: a new dialog cancels
		// the old result, or confirms it in the before-unload case. Prompts keep their own slot.
		JsResult jsResult = null;
		JsPromptResult jsPromptResult = null;

		/**
		 * Webページから呼び出されるJSアラート
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			if (this.jsResult != null) {
				try {
					this.jsResult.cancel();
					this.jsResult = null;
				} catch (Exception ex) {
				}
			}
			// Every dialog path nulls the field after answering, so a result is answered once.
			this.jsResult = result;
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
					view.getContext());
			dialog.setCancelable(true);
			dialog.setTitle(url);
			dialog.setMessage(message);

			dialog.setPositiveButton(App.getStrings(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsResult != null) {
								jsResult.confirm();
								jsResult = null;
							}
						}
					});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (jsResult != null) {
						jsResult.cancel();
						jsResult = null;
					}
				}
			});

			dialog.show().setCanceledOnTouchOutside(true);

			return true;
		}

		@Override
		public boolean onJsTimeout() {
			// Returning true lets a long-running script continue.
			return true;
		}

		/**
		 * ページ離脱確認
		 */
		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message,
				final JsResult result) {
			// A pending result is confirmed, not cancelled, before the new before-unload prompt
			// opens.
			if (this.jsResult != null) {
				try {
					this.jsResult.confirm();
					this.jsResult = null;
				} catch (Exception ex) {
				}
			}
			this.jsResult = result;
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
					view.getContext());

			// Cannot be dismissed by back or an outside touch, so one of the two buttons must be
			// chosen.
			dialog.setCancelable(false);
			dialog.setTitle(url);
			dialog.setMessage(message);

			dialog.setPositiveButton(App.getStrings(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsResult != null) {
								jsResult.confirm();
								jsResult = null;
							}
						}
					});

			dialog.setNegativeButton(App.getStrings(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsResult != null) {
								jsResult.cancel();
								jsResult = null;
							}
						}
					});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (jsResult != null) {
						jsResult.cancel();
						jsResult = null;
					}
				}
			});

			dialog.show().setCanceledOnTouchOutside(false);
			return true;
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
		}

		/**
		 * Geolocation permission prompt
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				final GeolocationPermissions.Callback callback) {
			// Grants or denies geolocation from the global setting without asking; false means the
			// answer is not kept.
			if (MainController.getInstance().getConfigrationStatus().isEnableGeolocation) {
				callback.invoke(origin, true, false);
			} else {
				callback.invoke(origin, false, false);
			}
		}

		/**
		 * 全画面表示の終了
		 */
		@Override
		public void onHideCustomView() {
			try {
				MainController.getInstance().getActivity().hideCutomView();
			} catch (Exception ex) {
			}
		}

		/**
		 * 訪問済み履歴は返さない
		 */
		@Override
		public void getVisitedHistory(ValueCallback<String[]> callback) {
			// Reports an empty visited-link list.
			callback.onReceiveValue(new String[] {});
		}

		/**
		 * 新しくウィンドウ生成
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
				final Message resultMsg) {
			// Gives the page a WebView for its new window, or opens the link in a tab instead. res
			// is true whenever no exception occurred.
			boolean res = false;
			try {
				if (HabitWebView.this.isCurrentTabAndPage()
						&& !MainController.getInstance().getUiManager().isUIFocus()) {
					UIUtil.hideIME(HabitWebView.this);
				}
				HabitWebView.this.isLoadingStarted = false;
				MainController
						.getInstance()
						.getUiManager()
						.notifyChangedBrowserState(3);
				// The hit-test path runs on API 21 and above when the Chromium version is below 46
				// or try-action is off; otherwise a blank tab takes the window directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
								|| !(WebViewManager.CHROMIUM_VERSION >= 46)
								|| !MainController.getInstance().getConfigrationStatus().isEnableTryAction)) {
					int hitTestType = 0;
					String newTempUrl = null;
					try {
						// Only link and image-link hits give a candidate URL, and only http or
						// https ones are kept.
						HitTestResult result = view.getHitTestResult();
						hitTestType = result.getType();
						if (HitTestResult.SRC_ANCHOR_TYPE == hitTestType
								|| HitTestResult.SRC_IMAGE_ANCHOR_TYPE == hitTestType) {
							newTempUrl = result.getExtra();
							if ((newTempUrl != null) && !newTempUrl.startsWith("http://")
									&& !newTempUrl.startsWith("https://")) {
								newTempUrl = null;
							}
						}
					} catch (Exception ex) {
					}
					boolean isOpenSelf = false;
					// Pages on, or links to, a few hosts written here, and unknown targets while
					// try-action is off, take the real-window path.
					if ((!Is.isBlank(HabitWebView.this.pageUrl))
							&& (HabitWebView.this.pageUrl.contains("ipat.jra.go.jp") || HabitWebView.this.pageUrl
									.contains("id.smt.docomo.ne.jp"))) {
						isOpenSelf = true;
					}
					if ((isOpenSelf == false)
							&& (!Is.isBlank(newTempUrl))
							&& (newTempUrl.contains("feedly.com/production/head/#")
									|| newTempUrl.contains("ipat.jra.go.jp") || newTempUrl
										.contains("id.smt.docomo.ne.jp"))) {
						isOpenSelf = true;
					}
					if (Is.isBlank(newTempUrl)
							&& !MainController.getInstance().getConfigrationStatus().isEnableTryAction) {
						isOpenSelf = true;
					}
					if (isOpenSelf) {
						Util.Log("onCreateWindow:sendToTarget");
						// A new blank tab's view receives the window through the transport message
						// and inherits this view's user agent; this view then restores its
						// previous page pattern.
						TabClient newTab = MainController.getInstance().getTabManager().addBlankTab();
						newTab.getWebView().getSettings()
								.setUserAgentString(view.getSettings().getUserAgentString());
						newTab.getWebView().isDisableUrlPattern = false;
						MainController
								.getInstance()
								.getUiManager()
								.notifyChangeProgress(5, true);
						WebViewTransport transport = (WebViewTransport) resultMsg.obj;
						transport.setWebView(newTab.getWebView());
						resultMsg.sendToTarget();

						HabitWebView.this.setSettingPatternInfo(HabitWebView.this.beforeSettingPatternInfo);
						HabitWebView.this.beforeSettingPatternInfo = null;

						HabitWebView.this.isStarted = true;

					} else if (!Is.isBlank(newTempUrl)) {
						// With a known link the window request is dropped and the link opens as a
						// context-menu tab; for image links the real href is first fetched with
						// requestFocusNodeHref.
						resultMsg.recycle();
						if (HitTestResult.SRC_IMAGE_ANCHOR_TYPE == hitTestType) {
							view.requestFocusNodeHref(new WebSrcImageAnchorHandler(newTempUrl,
									new WebSrcImageAnchorHandler.OnHandleMessage() {
										@Override
										public void onHandle(String url) {
											MainController
													.getInstance()
													.getTabManager()
													.addContextmenuTab(
															url,
															true,
															HabitWebView.this.tab
																	.createHttpHeader());
										}
									}).obtainMessage());
						} else {
							MainController.getInstance().getTabManager().addContextmenuTab(
									newTempUrl, true, HabitWebView.this.tab.createHttpHeader());
						}
					} else {
						// With no target known and try-action on, a temporary
						// OnCreateWindowWebView receives the window.
						OnCreateWindowWebView tempWebView = new OnCreateWindowWebView(
								HabitWebView.this.getContext(), HabitWebView.this, newTempUrl);
						MainController
								.getInstance()
								.getUiManager()
								.notifyChangeProgress(5, true);
						WebViewTransport transport = (WebViewTransport) resultMsg.obj;
						transport.setWebView(tempWebView);
						resultMsg.sendToTarget();
					}
				} else {
					TabClient newTab = MainController.getInstance().getTabManager().addBlankTab();
					newTab.getWebView().getSettings()
							.setUserAgentString(view.getSettings().getUserAgentString());
					newTab.getWebView().isDisableUrlPattern = false;
					MainController
							.getInstance()
							.getUiManager()
							.notifyChangeProgress(5, true);
					WebViewTransport transport = (WebViewTransport) resultMsg.obj;
					transport.setWebView(newTab.getWebView());
					resultMsg.sendToTarget();

					HabitWebView.this.setSettingPatternInfo(HabitWebView.this.beforeSettingPatternInfo);
					HabitWebView.this.beforeSettingPatternInfo = null;
					HabitWebView.this.isStarted = true;

					// Marked as a created window so the pending-popup flag is set on it, which
					// takes effect on API 19 and 20.
					newTab.getWebView().isWindowCreated = true;
					HabitWebView.this.clearMDeferredShouldOverrideUrlLoadingIsPendingForPopup(
							newTab.getWebView());
				}
				res = true;
			} catch (Exception ex) {
				Util.LogError(ex);
				// On error the default handling decides.
				res = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}
			return res;
		}

		/*
		 * JSからのコンソール取得
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Messages of the form HBJSProxy:type:payload go to jsProxy and are swallowed: type 0
			// submits post data, 1 reports a focused field, 2 reports that inversion ran. A
			// message with no colon after the type throws inside the try, is logged and falls to
			// the default handling.
			if (consoleMessage != null) {
				try {
					String message = consoleMessage.message();
					if (!Is.isBlank(message) && message.startsWith("HBJSProxy:")) {
						message = message.substring("HBJSProxy:".length());
						int index = message.indexOf(":");
						String type = message.substring(0, index);
						message = message.substring(index + 1);
						if ("0".equals(type)) {
							HabitWebView.this.jsProxy.proxySubmitPost(message);
						} else if ("1".equals(type)) {
							HabitWebView.this.jsProxy.proxyFocus(message);
						} else if ("2".equals(type)) {
							HabitWebView.this.jsProxy.proxyInvert();
						}
						return true;
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				}
			}
			return super.onConsoleMessage(consoleMessage);
		}

		/*
		 * プログレスバー更新
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress below 5 is shown as 5. During this view's own load, cookies are synced at
			// 100 and the tab state is saved at 50 or more when crash recovery is on, on each
			// callback past those thresholds.
			if (newProgress < 5) {
				newProgress = 5;
			}

			if ((newProgress >= 100) && HabitWebView.this.isLoadingStarted) {
				CookieUtil.sync();
			}
			if ((newProgress >= 50) && HabitWebView.this.isLoadingStarted) {
				if (MainController.getInstance().getConfigrationStatus().isSaveTabCrash) {
					try {
						MainController.getInstance().getActivity().saveTabState(false);
					} catch (Exception ex) {
					}
				}
			}
			if (HabitWebView.this.isCurrentTabAndPage()) {

				// The page joins the front panel once progress passes bindValue; the bar moves
				// while loading, or always when all progress is to be shown.
				if (HabitWebView.this.isAddPanel == false && newProgress > HabitWebView.this.bindValue) {
					HabitWebView.this.isAddPanel = true;
					MainController.getInstance().setBrowserToFrontPanel(HabitWebView.this);
				}

				if (MainController.getInstance().getConfigrationStatus().isShowAllProgress
						|| HabitWebView.this.isLoadingStarted) {
					MainController.getInstance().getUiManager().notifyChangeProgress(
							newProgress, false);
				}
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if (title == null) {
				title = "";
			}
			// Before the view knows its URL, a title shaped like a URL stands in for it.
			String url = view.getUrl();
			if ((url == null) && UrlUtils.isUrlPattern(title)) {
				url = title;
			}
			// A storable URL becomes the page URL and goes into history, once per load, through
			// updateHistory.
			if (HabitWebView.this.isSaveUrl(url)) {
				HabitWebView.this.pageUrl = url;
			}
			if (HabitWebView.this.pageUrl != null && HabitWebView.this.isCurrentTabAndPage()) {
				MainController.getInstance().getUiManager().notifyChangeAddress(
						HabitWebView.this.pageUrl);
			}
			HabitWebView.this.changeTitle(title);
			if (HabitWebView.this.isSaveUrl(url)) {
				HabitWebView.this.updateHistory(title, HabitWebView.this.pageUrl);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
			try {
				// Favicons are saved under the URL, and also under the original URL when the two
				// differ; blank URLs skip saving.
				HabitWebView.this.favicon = icon;
				TabState state = new TabState();
				state.favicon = icon;
				MainController.getInstance().getUiManager().notifyChangeTabStatus(
						HabitWebView.this.tab, state);

				String url = view.getUrl();
				String originalUrl = view.getOriginalUrl();
				if (Is.isBlank(url) || Is.isBlank(originalUrl)) {
				} else if (url.equalsIgnoreCase(originalUrl)) {
					SpeedDialManager.saveIcon(icon, url);
					if (MainController.getInstance().getConfigrationStatus().isShowFavicon) {
						FaviconManager.set(icon, url);
					}
				} else {
					SpeedDialManager.saveIcon(icon, url, originalUrl);
					if (MainController.getInstance().getConfigrationStatus().isShowFavicon) {
						FaviconManager.set(icon, url, originalUrl);
					}
				}
			} catch (Exception ex) {
			}
		}

		// These overloads funnel into the three-argument form.
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "", "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg, acceptType, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			if (UploadHandler.uploadHandler != null) {
				try {
					UploadHandler.uploadHandler.exit();
					UploadHandler.uploadHandler = null;
				} catch (Exception ex) {
				}
			}
			try {
				if (acceptType == null || acceptType.isEmpty()) {
					acceptType = "*/*";
				}
				UploadHandler.uploadHandler = new UploadHandler();
				UploadHandler.uploadHandler.openFileChooser(uploadMsg, acceptType, capture);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			// Same one-at-a-time rule for the newer file chooser; returns false when the chooser
			// could not be opened.
			if (UploadHandlerLollipop.uploadHandler != null) {
				try {
					UploadHandlerLollipop.uploadHandler.exit();
					UploadHandlerLollipop.uploadHandler = null;
				} catch (Exception ex) {
				}
			}
			try {
				UploadHandlerLollipop.uploadHandler = new UploadHandlerLollipop();
				UploadHandlerLollipop.uploadHandler.openFileChooser(filePathCallback,
						fileChooserParams);
				return true;
			} catch (Exception ex) {
				Util.LogError(ex);
				return false;
			}
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// The orientation is ignored; both overloads show the activity's custom view.
			onShowCustomView(view, callback);
		}

		@Override
		public View getVideoLoadingProgressView() {
			return MainController.getInstance().getActivity().getCustomLoadingView();
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			try {
				webStorageSizeManager.onExceededDatabaseQuota(url, databaseIdentifier, quota,
						estimatedDatabaseSize, totalQuota, quotaUpdater);
			} catch (Exception ex) {
			}
		}

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			try {
				webStorageSizeManager.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota,
						quotaUpdater);
			} catch (Exception ex) {
			}
		}

		/**
		 * フルスクリーンでメディアを再生
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			try {
				MainController.getInstance().getActivity().showCustomView(view, callback);
			} catch (Exception ex) {
			}
		}

		/*
		 * JSプロンプト
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
				JsPromptResult result) {
			// Prompts track their own pending result; OK returns the edited text.
			if (this.jsPromptResult != null) {
				try {
					this.jsPromptResult.cancel();
					this.jsPromptResult = null;
				} catch (Exception ex) {
				}
			}
			this.jsPromptResult = result;
			final EditText editView = new EditText(view.getContext());
			editView.setSingleLine(true);
			editView.setText(defaultValue);
			AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
			dialog.setView(editView);
			dialog.setCancelable(true);
			dialog.setTitle(url);
			dialog.setMessage(message);

			dialog.setPositiveButton(App.getStrings(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsPromptResult != null) {
								jsPromptResult.confirm(editView
										.getText().toString());
								jsPromptResult = null;
							}
						}
					});

			dialog.setNegativeButton(App.getStrings(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsPromptResult != null) {
								jsPromptResult.cancel();
								jsPromptResult = null;
							}
						}
					});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (jsPromptResult != null) {
						jsPromptResult.cancel();
						jsPromptResult = null;
					}
				}
			});

			dialog.show().setCanceledOnTouchOutside(true);
			return true;
		}

		/**
		 * Call：JS Confirm
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			if (this.jsResult != null) {
				try {
					this.jsResult.cancel();
					this.jsResult = null;
				} catch (Exception ex) {
				}
			}
			this.jsResult = result;
			android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(
					view.getContext());
			dialog.setCancelable(true);
			dialog.setTitle(url);
			dialog.setMessage(message);

			dialog.setPositiveButton(App.getStrings(R.string.dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsResult != null) {
								jsResult.confirm();
								jsResult = null;
							}
						}
					});

			dialog.setNegativeButton(App.getStrings(R.string.dialog_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (jsResult != null) {
								jsResult.cancel();
								jsResult = null;
							}
						}
					});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (jsResult != null) {
						jsResult.cancel();
						jsResult = null;
					}
				}
			});

			dialog.show().setCanceledOnTouchOutside(true);

			return true;
		}

		/**
		 * 振る舞い：ウィンドウを閉じる
		 */
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			try {
				// Closing the window removes the tab unless the tab refuses; if the check throws,
				// removal still goes ahead.
				if (HabitWebView.this.getTab().canTabClose() == false) {
					return;
				}
			} catch (Exception ex) {
			}
			try {
				MainController.getInstance().getTabManager()
						.removeTab(HabitWebView.this.getTab(), null);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	};

	/**
	 * アドレス
	 */
	private String pictureListenerUrl = null;

	/**
	 * PictureListener：画面描画完了⇒サムネイル対応
	 */
	PictureListener pictureListener = new WebView.PictureListener() {
		/**
		 * Pictureが更新された場合
		 */
		@Override
		public void onNewPicture(WebView webView, Picture picture) {
			// One-shot: unregisters itself first. Once loading is done and the URL still matches
			// the one set by doPageFinished, a thumbnail is requested 1.2 s later through
			// mHandler.
			HabitWebView.this.setPictureListener(null);
			if (!HabitWebView.this.isLoadingStarted) {
				try {
					if (!HabitWebView.this.pageUrl.equals(HabitWebView.this.pictureListenerUrl)) {
						return;
					}
				} catch (Exception ex) {
				}
				mHandler.sendEmptyMessageDelayed(HANLDER_WHAT_CREATE_THUMBNAIL, 1200);
			}
		}
	};

	/**
	 * Rechecks the URL, since the page may have changed during the delay, then captures a
	 * thumbnail unless one is already captured. For a special view it also stores one capture in
	 * SpecialViewManager.capture when tab animation is on.
	 */
	void onNewPictureDelayed() {
		try {
			if (!HabitWebView.this.pageUrl.equals(HabitWebView.this.pictureListenerUrl)) {
				return;
			}
		} catch (Exception ex) {
		}

		this.createThumbnail(this, this.pageUrl, new OnThumbnailListener() {
			@Override
			public void onComplete(String currentUrl, Bitmap bitmap) {
				if (HabitWebView.this.ended) {
				} else {
					if (bitmap != null) {
						if (HabitWebView.this.isCaptured) {
						} else {
							TabState state = new TabState();
							state.title = HabitWebView.this.getTitle();
							state.url = currentUrl;
							state.capture = bitmap;
							MainController.getInstance().getUiManager().notifyChangeTabStatus(
									HabitWebView.this.tab, state);
							HabitWebView.this.isCaptured = true;
						}
					}
				}
			}
		});
		if (this.isSpecialViewNow) {
			if (SpecialViewManager.capture == null
					&& MainController.getInstance().getConfigrationStatus().isEnableTabAnimation) {
				try {
					SpecialViewManager.capture = this.createCapture(false, true);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * コンテキストメニュー
	 */
	OnCreateContextMenuListener onCreateContextMenuListener = new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Long-press handling goes to ContextMenuManager with the current hit test; the menu
			// path passes true, while the long-click path passes false and no menu.
			if (v instanceof HabitWebView) {
				HabitWebView webView = (HabitWebView) v;
				ContextMenuManager.action(menu, webView, webView.getHitTestResult(),
						HabitWebView.this.getTab(), true);
			}
		}
	};

	/**
	 * ロングクリック処理
	 */
	OnLongClickListener onLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean res = false;
			if (v instanceof HabitWebView) {
				HabitWebView webView = (HabitWebView) v;
				res = ContextMenuManager.action(null, webView, webView.getHitTestResult(),
						HabitWebView.this.getTab(), false);
			}
			return res;
		}
	};

	/**
	 * ダウンロード開始時の処理
	 */
	DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(final String url, final String userAgent,
				final String contentDisposition, final String mimetype, final long contentLength) {
			// Any download ends this view's loading state.
			if (HabitWebView.this.isCurrentTabAndPage()) {
				MainController
						.getInstance()
						.getUiManager()
						.notifyChangeProgress(100, true);
			}
			HabitWebView.this.isStopLoading = true;
			// PDFs already sent by shouldInterceptRequest and web archives are skipped.
			if (HabitWebView.this.pdfList.contains(url)
					|| "application/x-webarchive-xml".equalsIgnoreCase(mimetype)) {
			} else {
				// ダウンロードサービス
				final ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();
				// Download support is used only when the proxy recorded this URL's hash; the hash
				// is removed either way, so the record is used once.
				boolean isUseDownloadSupport = conf.isUseDownloadSupport;
				if (isUseDownloadSupport
						&& !HttpProxyExecutor.downloadedList.contains(url.hashCode())) {
					isUseDownloadSupport = false;
				}
				HttpProxyExecutor.downloadedList.remove(url.hashCode());
				byte[] post = null;
				boolean formEnctype = false;
				// The current time serves as an id passed to getPostByte.
				final long downloadId = System.currentTimeMillis();
				String eUserAgent = userAgent;
				if (Is.isBlank(eUserAgent)) {
					eUserAgent = HabitWebView.this.getTab().getWebView().getSettings()
							.getUserAgentString();
				}

				// ダウンロード対象がページURLとなっているような戻る対応
				boolean isBack = false;
				// If the download URL equals the page URL and the tab can go back, the tab steps
				// back and drops its forward history, except in fast-back mode 2.
				try {
					if (conf.fastBackMode != 2
							&& HabitWebView.this.getPageUrl().equalsIgnoreCase(url)
							&& HabitWebView.this.getTab().canGoBack()) {
						HabitWebView.this.getTab().goBack();
						HabitWebView.this.getTab().removeForwardHistory();
						isBack = true;
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				}
				// The Referer comes from the tab's current view when there is one.
				final String referer = (HabitWebView.this.getTab().getWebView() != null) ? HabitWebView.this
						.getTab().getWebView().getPageUrl() : HabitWebView.this.getPageUrl();
				if (isUseDownloadSupport == false) {
					// 標準
					try {
						try {
							// With post hooking on, captured form data is turned into a body once
							// and then cleared.
							if (App.getPreferenceBoolean("conf_general_use_posthook", false)
									&& HabitWebView.this.postData != null) {
								post = HabitWebView.this.postData
										.getPostByte(String.valueOf(downloadId));
								formEnctype = "multipart/form-data".equals(HabitWebView.this.postData
										.getEncType().toLowerCase());
								HabitWebView.this.postData = null;
							}
							// Movie types follow the movie action: 0 and 2 download, with the
							// third download flag true and false, 1 opens another app, 3 shares
							// the link. Non-movie types throw to reach the general handling in the
							// catch.
							if (DownloadManager.isMovie(mimetype)) {
								final String movie = MainController.getInstance().getConfigrationStatus().movieMusicAction;
								if ("0".equals(movie)) {
									// ダウンロード
									final DownloadInfo info = new DownloadInfo();
									info.setUrl(url);
									info.setCompleteOperation(App.getPreferenceInt(
											"conf_general_download_complete_operation", 0));
									info.setReferer(referer);
									info.setUserAgent(eUserAgent);
									info.setMimeType(mimetype);
									info.setContentDispotion(contentDisposition);
									info.setSaveDirectory(DownloadManager.getDownloadFolder()
											.getAbsolutePath());
									info.setSaveFileName(IOUtil.getFileName(
											DownloadManager.getDownloadFolder(), url,
											contentDisposition, mimetype));
									info.setPostData(post);
									info.setFormEncode(formEnctype);
									DownloadManager.download(
											HabitWebView.this.getContext(),
											info,
											true,
											true,
											null);
								} else if ("1".equals(movie)) {
									HabitWebView.callImplicitIntent(url, mimetype);
								} else if ("2".equals(movie)) {
									// ダウンロード
									final DownloadInfo info = new DownloadInfo();
									info.setUrl(url);
									info.setCompleteOperation(App.getPreferenceInt(
											"conf_general_download_complete_operation", 0));
									info.setReferer(referer);
									info.setUserAgent(eUserAgent);
									info.setMimeType(mimetype);
									info.setContentDispotion(contentDisposition);
									info.setSaveDirectory(DownloadManager.getDownloadFolder()
											.getAbsolutePath());
									info.setSaveFileName(IOUtil.getFileName(
											DownloadManager.getDownloadFolder(), url,
											contentDisposition, mimetype));
									info.setPostData(post);
									info.setFormEncode(formEnctype);
									DownloadManager.download(HabitWebView.this.getContext(),
											info, false, true, null);
								} else if ("3".equals(movie)) {
									IntentManager.startShare(
											null,
											url,
											HabitWebView.this.getPageTitle(),
											"text/plain");
								}
							} else {
								// error
								throw new Exception();
							}
						} catch (Exception ex) {
							// General download operation: 0 and 1 download with the third flag
							// true and false, 2 shares the URL, and other values do nothing.
							final String op = App.getPreferenceString(
									"conf_general_download_operation", "0");
							if ("0".equals(op)) {
								// ダウンロード
								final DownloadInfo info = new DownloadInfo();
								info.setUrl(url);
								info.setCompleteOperation(App.getPreferenceInt(
										"conf_general_download_complete_operation", 0));
								info.setReferer(referer);
								info.setUserAgent(eUserAgent);
								info.setMimeType(mimetype);
								info.setContentDispotion(contentDisposition);
								info.setSaveDirectory(DownloadManager.getDownloadFolder()
										.getAbsolutePath());
								info.setSaveFileName(IOUtil.getFileName(
										DownloadManager.getDownloadFolder(), url,
										contentDisposition, mimetype));
								info.setPostData(post);
								info.setFormEncode(formEnctype);
								DownloadManager.download(HabitWebView.this.getContext(),
										info, true, true, null);
							}
							else if ("1".equals(op)) {
								final DownloadInfo info = new DownloadInfo();
								info.setUrl(url);
								info.setCompleteOperation(App.getPreferenceInt(
										"conf_general_download_complete_operation", 0));
								info.setReferer(referer);
								info.setUserAgent(eUserAgent);
								info.setMimeType(mimetype);
								info.setContentDispotion(contentDisposition);
								info.setSaveDirectory(DownloadManager.getDownloadFolder()
										.getAbsolutePath());
								info.setSaveFileName(IOUtil.getFileName(
										DownloadManager.getDownloadFolder(), url,
										contentDisposition, mimetype));
								info.setPostData(post);
								info.setFormEncode(formEnctype);
								DownloadManager.download(HabitWebView.this.getContext(),
										info, false, true, null);
							}
							else if ("2".equals(op)) {
								// 共有
								IntentManager.startShare(
										null,
										url,
										HabitWebView.this.getPageTitle(),
										"text/plain");
							}
						}
					} finally {
						try {
							// A view left with no history is cleaned up: the tab is removed if
							// this is its only view, otherwise the tab steps back.
							if (isBack == false && HabitWebView.this.copyBackForwardList().getSize() == 0) {
								if (HabitWebView.this.getTab().getWebViewIdList().size() <= 1) {
									MainController.getInstance().getTabManager()
											.removeTab(HabitWebView.this.getTab(), false, null);
								} else if (HabitWebView.this.getTab().canGoBack()) {
									HabitWebView.this.getTab().goBack();
								}
							}
						} catch (Exception ex) {
							Util.LogError(ex);
						}
					}
				} else {
					try {
						// Same cleanup when the download support path handled the download.
						if (isBack == false && HabitWebView.this.copyBackForwardList().getSize() == 0) {
							if (HabitWebView.this.getTab().getWebViewIdList().size() <= 1) {
								MainController.getInstance().getTabManager()
										.removeTab(HabitWebView.this.getTab(), false, null);
							} else if (HabitWebView.this.getTab().canGoBack()) {
								HabitWebView.this.getTab().goBack();
							}
						}
					} catch (Exception ex) {
						Util.LogError(ex);
					}
				}
			}
		}
	};

	/**
	 * Must be called once before use: binds the tab, assigns a new id, installs clients and fixed
	 * settings, then forces settings because the view is not bound yet.
	 */
	public void init(TabClient tab) {
		this.tab = tab;
		this.setWebViewId(IDManager.newId());
		this.initSettings();
		this.applySettings(true);
	}

	void initSettings() {
		this.setWebViewClient(this.webViewClient);
		this.setWebChromeClient(this.webChromeClient);
		this.setOnCreateContextMenuListener(this.onCreateContextMenuListener);
		this.setOnLongClickListener(this.onLongClickListener);
		this.setDownloadListener(this.downloadListener);
		// The drawing cache backs thumbnail capture; from API 21 the whole document is drawn so
		// capturePicture covers the full page.
		this.setDrawingCacheEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.enableSlowWholeDocumentDraw();
		}
		setStaticSettings(this.getSettings());
		// Starts with the background marked as changing when inversion is on.
		if (MainController.getInstance().getConfigrationStatus().isInverted == true) {
			this.isChangeBackgroundColor = true;
		}
	}

	/**
	 * 破棄
	 */
	public void close() {
		// Releases the view once: ended is set before teardown so interception and callbacks stand
		// down. Thumbnails of pages other than speed dial are dropped first.
		try {
			if (MainController.getInstance().getActivity().textWebView == this) {
				MainController.getInstance().getActivity().textWebView = null;
			}
		} catch (Exception ex) {
		}
		if (!SpecialViewManager.isSpeeddialView(this.getPageUrl())) {
			ThumbnailManager.remove(this.getPageUrl());
		}
		if (WebViewAutoScrollManager.webViewId == this.getWebViewId()) {
			WebViewAutoScrollManager.stop();
		}
		if (!this.ended) {
			this.ended = true;
			try {
				if (Build.VERSION.SDK_INT < KITKAT) {
					this.stopScroll();
				}
				this.destroyDrawingCache();
				this.setWebViewClient(null);
				this.setWebChromeClient(null);
				this.setOnCreateContextMenuListener(null);
				this.setOnLongClickListener(null);
				this.setDownloadListener(null);
				this.setPictureListener(null);
				this.reflowManager = null;
				this.webViewScrollLinkBarManager = null;
				this.getSettings().setJavaScriptEnabled(false);
				UIUtil.removeAllViews(this);
				UIUtil.leaveView(this);
				this.isSpecialViewNow = false;
				this.onPause();
			} catch (Exception ex) {
			}
			try {
				this.destroy();
				// The static BrowserFrame callback is cleared after destroy where it was found.
				if (sConfigCallback != null) {
					sConfigCallback.set(null, null);
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * Any failure, such as a missing tab, gives false.
	 */
	boolean isCurrentTab() {
		boolean result = false;
		try {
			if (MainController.existsInstance()) {
				if (MainController.getInstance().getTabManager() != null)
					result = MainController.getInstance().getTabManager().isCurrentTab(
							this.tab.getTabId());
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * True only when this view's tab is the current tab and this view is that tab's current
	 * WebView; any failure gives false.
	 */
	boolean isCurrentTabAndPage() {
		boolean result = false;
		try {
			if (MainController.existsInstance()) {
				if (MainController.getInstance().getTabManager() != null)
					result = (MainController.getInstance().getTabManager().isCurrentTab(
							this.tab.getTabId()) && this.tab.isCurrentWebView(this.webViewId));
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public long getWebViewId() {
		return this.webViewId;
	}

	public void setWebViewId(long instanceId) {
		this.webViewId = instanceId;
	}

	/**
	 * Falls back to the page host, then to an empty string.
	 */
	public String getPageTitle() {
		String title = this.getTitle();
		if (Is.isBlank(title)) {
			if (!Is.isBlank(this.pageUrl)) {
				try {
					Uri uri = Uri.parse(this.pageUrl);
					title = uri.getHost();
				} catch (Exception ex) {
					Util.LogError(ex);
				}
			}
			if (Is.isBlank(title)) {
				title = "";
			}
		}
		return title;
	}

	public String getPageUrl() {
		return this.pageUrl;
	}

	public void setPageUrl(String url) {
		this.pageUrl = url;
	}

	/**
	 * Set by the first onPageFinished that is not for a stopped load.
	 */
	boolean isInitLoaded = false;

	/**
	 * If loading was already marked done, only back/forward state and the address are refreshed.
	 * Otherwise it ends the load, sends title and history once, injects scripts and checks the
	 * bookmark state, whose callback schedules a thumbnail 300 ms later.
	 */
	void doPageFinished(WebView view, final String url) {
		boolean goBack = this.canGoBack(), goForward = this.canGoForward();
		this.isCanGoBack = goBack;
		this.isCanGoForward = goForward;
		if (this.isSaveUrl(url)) {
			this.pageUrl = url;
		}

		if (!this.isLoadingStarted) {
			if (HabitWebView.this.isCurrentTabAndPage()) {
				MainController
						.getInstance()
						.getUiManager()
						.notifyChangedBrowserState(1, 2, 3);
				MainController.getInstance().getUiManager().notifyChangeAddress(url);
			}
			return;
		}
		this.resetPadding();
		this.isLoadingStarted = false;
		this.isCanGoBack = this.canGoBack();
		this.isCanGoForward = this.canGoForward();
		this.isDisableUrlPattern = false;

		if (this.isCurrentTabAndPage()) {
			MainController.getInstance().getUiManager().notifyChangeAddress(this.pageUrl);
			this.forceDraw();
		}
		this.changeTitle(this.getPageTitle());
		if (this.isSaveUrl(this.pageUrl)) {
			this.updateHistory(this.getPageTitle(), this.pageUrl);
		}

		// Clears captured post data and duplicate counts for the next page.
		this.postData = null;
		this.requestMap.clear();
		this.doPageFinishedJS(view, url);

		// Back/forward state is read again after script injection.
		this.isCanGoBack = this.canGoBack();
		this.isCanGoForward = this.canGoForward();
		if (this.isCurrentTabAndPage()) {
			MainController
					.getInstance()
					.getUiManager()
					.notifyChangedBrowserState(1, 2, 3, 15, 37);
		}

		TableBookmark.checkAlreadyBookmark(this.pageUrl,
				new TableBookmark.OnTableBookmarkCheckBookmarkUrlListener() {
					@Override
					public void onComplete(boolean checkResult) {
						try {
							HabitWebView.this.isAlreadyBookmark = checkResult;
							if (HabitWebView.this.isCurrentTabAndPage()) {
								MainController.getInstance().getUiManager().notifyChangedBrowserState(12);
								if (!HabitWebView.this.isLoadingStarted) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										App.getHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												HabitWebView.this.pictureListenerUrl = url;
												HabitWebView.this.pictureListener.onNewPicture(
														HabitWebView.this, null);
											}
										}, 300);
									} else {
										App.getHandler().postDelayed(new Runnable() {
											@Override
											public void run() {
												HabitWebView.this.pictureListenerUrl = url;
												HabitWebView.this.pictureListener.onNewPicture(
														HabitWebView.this, null);
											}
										}, 300);
									}
								}
							} else {
								// A background page on API 19 and above is removed from the back
								// panel before its thumbnail is taken.
								if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
										&& (MainController.getInstance().getBrowserBackPanel()
												.indexOfChild(HabitWebView.this) > -1)) {
									MainController.getInstance().getBrowserBackPanel()
											.removeView(HabitWebView.this);
								}
								App.getHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										HabitWebView.this.pictureListenerUrl = url;
										HabitWebView.this.pictureListener.onNewPicture(
												HabitWebView.this, null);
									}
								}, 300);
							}
						} catch (Exception ex) {
						}
					}
				});
	}

	/**
	 * ページ読み込み完了後のJS注入
	 * 
	 * @param view
	 * @param url
	 */
	void doPageFinishedJS(final WebView view, final String url) {
		// Blank or habit: pages get no scripts; on API 19 and above inversion is still completed
		// through proxyInvert.
		if (Is.isBlank(url) || url.startsWith("habit:")) {
			if (App.BUILD_VERSION >= KITKAT) {
				this.jsProxy.proxyInvert();
			} else {
				if (this.isChangeBackgroundColor) {
					this.isChangeBackgroundColor = false;
				}
			}
		} else if (this.isApplyJS == false && this.isCurrentTabAndPage()
				&& !MainController.getInstance().getUiManager().isUIFocus()
				&& !MainController.getInstance().getConfigrationStatus().isShowKeyboard) {
			// Scripts go in once per load, only for the current page and not while a UI element
			// has focus or the keyboard setting is on; onPageStarted clears isApplyJS.
			this.isApplyJS = true;
			try {
				StringBuilder js = new StringBuilder();
				if (Build.VERSION.SDK_INT >= KITKAT) {
					if (js.length() > 0)
						js.append("\n");
					js.append(jsKitkat);
				}

				// Post-download hooking is skipped for https pages.
				if (MainController.getInstance().getConfigrationStatus().isTryPostDownload
						&& !url.startsWith("https")) {
					if (js.length() > 0)
						js.append("\n");
					js.append(jsPostDownload);
				}

				if (MainController.getInstance().getConfigrationStatus().isViewVideoTagSourceUrl) {
					if (js.length() > 0)
						js.append("\n");
					js.append(jsReplaceVideoTag);
				}
				// Old-embed replacement is skipped for URLs containing the site name written here,
				// and uses the no-plugin script when plugins are off.
				if (MainController.getInstance().getConfigrationStatus().isReplaceOldEnbedContent
						&& !url.contains("youtube")) {
					if (js.length() > 0)
						js.append("\n");
					if (MainController.getInstance().getConfigrationStatus().plugin == 2) {
						js.append(jsReplaceVideoPluginOff);
					} else {
						js.append(jsReplaceVideoPluginOn);
					}
				}
				if (MainController.getInstance().getConfigrationStatus().isEnableTextareaWindow
						|| MainController.getInstance().getConfigrationStatus().isEnableTextfieldWindow) {
					// Type 2 means both windows, 0 textarea only, 1 text field only.
					String type = "0";
					if (MainController.getInstance().getConfigrationStatus().isEnableTextareaWindow
							&& MainController.getInstance().getConfigrationStatus().isEnableTextfieldWindow) {
						type = "2";
					} else if (MainController.getInstance().getConfigrationStatus().isEnableTextareaWindow) {
						type = "0";
					} else if (MainController.getInstance().getConfigrationStatus().isEnableTextfieldWindow) {
						type = "1";
					}
					if (js.length() > 0)
						js.append("\n");
					js.append(jsTextarea.replace("{TYPE}", type));
				}

				// アドブロック
				if (MainController.getInstance().getConfigrationStatus().isRemoveAdBlockElement
						&& (this.applyBlockList.size() > 0)) {
					try {
						// Keys are escaped for a JS string literal: each backslash is doubled and
						// double quotes become single quotes, so key a\b"c becomes "a\\b'c".
						// Blocked keys fill %s1 and whitelisted keys %s2 as comma-separated lists.
						String[] replace = new String[] { Pattern.quote("\\"), Pattern.quote("\"") };
						StringBuilder sb1 = new StringBuilder();
						for (String key : this.applyBlockList) {
							if (sb1.length() > 0) {
								sb1.append(",");
							}
							sb1.append("\"");
							sb1.append(key.replaceAll(replace[0], "\\\\\\\\").replaceAll(replace[1], "'"));
							sb1.append("\"");
						}
						StringBuilder sb2 = new StringBuilder();
						for (String key : this.applyWhiteList) {
							if (sb2.length() > 0) {
								sb2.append(",");
							}
							sb2.append("\"");
							sb2.append(key.replaceAll(replace[0], "\\\\\\\\").replaceAll(replace[1], "'"));
							sb2.append("\"");
						}
						if (js.length() > 0)
							js.append("\n");
						js.append(jsDeleteAdBlock.replace("%s1", sb1.toString()).replace("%s2",
								sb2.toString()));
					} catch (Exception ex) {

					}
				}

				// Below API 19 the background flag is just cleared; from API 19 the invert script
				// is appended when inversion is on.
				if (App.BUILD_VERSION < KITKAT) {
					if (this.isChangeBackgroundColor) {
						this.isChangeBackgroundColor = false;
					}
				} else if (MainController.getInstance().getConfigrationStatus().isInverted) {
					if (js.length() > 0)
						js.append("\n");
					js.append(jsInvertColorsOn);
				}
				// Runs only if something was added and the view is neither ended nor loading
				// again.
				if ((js.length() > 0) && !this.ended && !this.isLoadingStarted) {
					UserScriptManager.executeJavaScript(view, js.toString());
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			}

			// ユーザースクリプト
			if (UserScriptManager.isEnableScript) {
				// User scripts run through ThreadUtil.run, outside this call.
				ThreadUtil.run(new Runnable() {
					@Override
					public void run() {
						try {
							UserScriptManager.execUserScript(view, url);
						} catch (Exception ex) {
							Util.LogError(ex);
						}
					}
				});
			}
		}
	}

	/**
	 * 先頭に戻る
	 */
	@Override
	public void doScrollTop() {
		// Posted 10 ms later; the animated mode uses WebView's own pageUp to the top.
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!HabitWebView.this.isSpecialViewNow) {
					if (MainController.getInstance().getConfigrationStatus().isEnableScrollAnimation) {
						HabitWebView.this.pageUp(true);
					} else {
						HabitWebView.this.doScrollTopNoAnimation();
					}
				} else {
					MainController.getInstance().getUiManager().getSpeedDialView().doScrollTop();
				}
			}
		}, 10);
	}

	void doScrollTopNoAnimation() {
		scrollTo(this.getScrollX(), 0);
	}

	/**
	 * 最後尾に
	 */
	@Override
	public void doScrollBottom() {
		App.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!HabitWebView.this.isSpecialViewNow) {
					if (MainController.getInstance().getConfigrationStatus().isEnableScrollAnimation) {
						HabitWebView.this.pageDown(true);
					} else {
						HabitWebView.this.doScrollBottomNoAnimation();
					}
				} else {
					MainController.getInstance().getUiManager().getSpeedDialView().doScrollBottom();
				}
			}
		}, 10);
	}

	void doScrollBottomNoAnimation() {
		// The bottom offset is the content range minus the viewport.
		int toScroll = this.computeVerticalScrollRangeMethod() - this.computeVerticalScrollExtentMethod();
		scrollTo(this.getScrollX(), toScroll);
	}

	/**
	 * タイトル変更
	 */
	void changeTitle(String title) {
		// The title is sent once per load, reset on page start, falls back to the URL, and goes
		// out only while this is the tab's current WebView.
		if (this.isUpdatedTitle == false) {
			this.isUpdatedTitle = true;
			if (Is.isBlank(title)) {
				title = this.pageUrl;
			}
			if (this.tab != null) {
				if (this.tab.isCurrentWebView(this.webViewId)) {
					TabState state = new TabState();
					state.title = title;
					state.url = this.pageUrl;
					MainController.getInstance().getUiManager().notifyChangeTabStatus(this.tab,
							state);
				}
			}
		}
	}

	/**
	 * 履歴更新
	 */
	void updateHistory(String title, String eurl) {
		// History is added once per load, not in private mode and only for storable URLs; a blank
		// title is replaced by the URL.
		if (!Is.isBlank(eurl) && (this.isUpdatedHistory == false)) {
			this.isUpdatedHistory = true;
			if (MainController.getInstance().getConfigrationStatus().isPrivatemode) {
				// プライベートモードのため処理しない
			} else {
				if (this.isSaveUrl(eurl) == false) {
				} else {
					TableHistory.addHistory(Is.isBlank(title) ? eurl : title, eurl);
				}
			}
		}
	}

	/**
	 * URL判定：保存するべきか
	 * 
	 * @param eurl
	 * @return 保存するべきか
	 */
	public boolean isSaveUrl(String eurl) {
		// data:, archive: and intent: URLs and anything in an archive tab are not stored.
		return (eurl != null) && !eurl.startsWith("data:") && !eurl.startsWith("archive:")
				&& !eurl.startsWith("intent:") && !this.getTab().isArchive;
	}

	/**
	 * タブを閉じるか、戻るかの判定
	 * 
	 * @return [タブを閉じるか, 戻るか]
	 */
	public boolean[] checkForward() {
		// Returns {closeTab, goBack}. In fast-back mode 2 the tab closes with no history or no
		// URL, or with one entry and no user touch yet. Otherwise a single-view tab with at most
		// one entry and no touch closes, the API-dependent rule closes single-view tabs with empty
		// history or one entry and no URL or touch, and failing those it goes back when there is
		// no URL or touch and the tab can go back.
		final TabClient nowTab = this.getTab();
		final HabitWebView nowWebView = nowTab.getWebView();
		int webSize = nowTab.getWebViewIdList().size();
		int historySize = nowWebView.copyBackForwardList().getSize();
		String nowUrl = nowWebView.getUrl();
		boolean isCloseTab = false;
		boolean isBackTab = false;
		if (MainController.getInstance().getConfigrationStatus().fastBackMode == 2) {
			if ((historySize == 0) || (nowUrl == null)) {
				isCloseTab = true;
			} else if (historySize <= 1) {
				if (nowTab.isInitUserTouch == false) {
					isCloseTab = true;
				}
			}
		} else {
			if ((webSize <= 1) && (historySize <= 1) && (nowTab.isInitUserTouch == false)) {
				isCloseTab = true;
			} else if (((Build.VERSION.SDK_INT < KITKAT) && (webSize <= 1)
					&& (historySize <= 0 || (historySize <= 1 && (nowUrl == null || (nowTab.isInitUserTouch == false)))))
					|| ((App.BUILD_VERSION >= KITKAT) && (webSize <= 1)
							&& (historySize <= 0 || (historySize <= 1 && (nowTab.isInitUserTouch == false))))) {
				isCloseTab = true;
			} else if ((nowUrl == null || (nowWebView.isUserTouch == false)) && nowTab.canGoBack()) {
				isBackTab = true;
			}
		}

		return new boolean[] { isCloseTab, isBackTab };
	}

	/**
	 * ロード完了状態にする
	 */
	private void setLoadFinished() {
		// Marks loading done and refreshes the loading indicator for the current page.
		this.isLoadingStarted = false;
		if (this.isCurrentTabAndPage()) {
			MainController.getInstance().getUiManager().notifyChangedBrowserState(3);
		}
	}

	/**
	 * ページアドレスを指定してデータ読み込み
	 */
	public void loadData(String data, String baseUrl, String mimeType, String encoding) {
		// baseUrl is recorded as the page URL; super.loadData receives only data, type and
		// encoding.
		this.pageUrl = baseUrl;
		super.loadData(data, mimeType, encoding);
	}

	/**
	 * ページ読み込み
	 */
	@Override
	public void loadUrl(String url) {
		// HTTP loads set the ad-block flags and page pattern before loading so they apply to the
		// new page; javascript: URLs do not count as page loads.
		if (url.startsWith("http")) {
			String[] ablock = AdBlockManager.isWhiteList(url);
			this.isPageAdBlock = ((ablock == null) || (ablock[0] == null)) ? false : true;
			this.isPageWhiteList = AdBlockManager.isPageWhiteList(url);
			this.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
		}
		if (!url.startsWith("javascript:")) {
			this.isLoadingStarted = true;
		}
		super.loadUrl(url);
	}

	/**
	 * ページ読み込み
	 */
	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (url.startsWith("http")) {
			String[] ablock = AdBlockManager.isWhiteList(url);
			this.isPageAdBlock = ((ablock == null) || (ablock[0] == null)) ? false : true;
			this.isPageWhiteList = AdBlockManager.isPageWhiteList(url);
			this.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
		}
		if (!url.startsWith("javascript:")) {
			this.isLoadingStarted = true;
		}
		super.loadUrl(url, additionalHttpHeaders);
	}

	/**
	 * 無効化フラグ
	 */
	public boolean isDisable = false;

	/**
	 * 一時停止
	 */
	public void doPause() {
		// Pauses only a live, resumed view that isOnPause says should pause; isResumed guards
		// against repeated calls.
		if ((this.ended == false) && this.isResumed && this.isOnPause()) {
			try {
				this.onPause();
			} catch (Exception ex) {
				Util.LogError(ex);
			}
			this.isResumed = false;
		}
	}

	public void doResume() {
		// Resumes only a live, paused view that isOnPause says should run.
		if ((this.ended == false) && (this.isResumed == false) && (this.isOnPause() == false)) {
			try {
				this.onResume();
			} catch (Exception ex) {
				Util.LogError(ex);
			}
			this.isResumed = true;
		}
	}

	/**
	 * A view should pause when it is not its tab's current WebView, when the activity is inactive
	 * and background tabs are disabled, or when its tab is not current and hidden tabs are
	 * disabled.
	 */
	boolean isOnPause() {
		if (!this.getTab().isCurrentWebView(this.getWebViewId())) {
			return true;
		} else if ((MainController.getInstance().getActivity().isActive == false)
				&& MainController.getInstance().getConfigrationStatus().isDisableBackgroundTab) {
			return true;
		} else if (this.isCurrentTabAndPage()) {
			return false;
		} else if (MainController.getInstance().getConfigrationStatus().isDisableHideTab) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Capture処理
	 * 
	 * @return キャプチャ
	 */
	public Bitmap createCapture(final boolean isAllPage, final boolean isHigherQuality) {
		Bitmap bitmap = null;
		try {
			// Higher quality uses 32-bit ARGB, otherwise 16-bit RGB_565.
			final Bitmap.Config conf = isHigherQuality ? Bitmap.Config.ARGB_8888
					: Bitmap.Config.RGB_565;
			// Special views capture the speed dial at its measured size and give null when
			// unmeasured; full-page capture draws capturePicture; otherwise the visible area is
			// drawn, shifted by the scroll offset and any title-bar height found by reflection.
			if (this.isSpecialViewNow) {
				View view = MainController.getInstance().getUiManager().getSpeedDialView();
				if ((view.getMeasuredWidth() <= 0) || (view.getMeasuredHeight() <= 0)) {
				} else {
					bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
							conf);
					final Canvas canvas = new Canvas(bitmap);
					view.draw(canvas);
				}
			} else if (isAllPage) {
				Picture picture = this.capturePicture();
				bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), conf);
				final Canvas canvas = new Canvas(bitmap);
				picture.draw(canvas);
			} else {
				bitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(),
						conf);
				Canvas canvas = new Canvas(bitmap);
				int web_visible_title_height = 0;
				try {
					Method method = ReflectionUtils.getMethod(WebView.class,
							"getVisibleTitleHeight");
					if (method != null) {
						if (!method.isAccessible()) {
							method.setAccessible(true);
						}
						web_visible_title_height = (Integer) ReflectionUtils.invokeMethod(method,
								this);
					}
				} catch (Exception ex) {
					Util.LogError(ex);
				}
				canvas.translate(-this.getScrollX(), -(this.getScrollY() + web_visible_title_height));
				this.draw(canvas);
			}
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		return bitmap;
	}

	/**
	 * サムネイル作成
	 */
	public synchronized void createThumbnail(final HabitWebView webView, final String eUrl,
			final OnThumbnailListener listener) {
		// Skips closed tabs and any URL other than the current page. A cached bitmap is returned
		// at once; otherwise ThumbnailManager renders the special or page view, and a result is
		// kept only if its URL still matches and it is not blank. Stale bitmaps are recycled; kept
		// ones are cached and saved for speed dial, under both URLs when the original URL differs.
		if (this.tab.isClosed())
			return;
		if (Is.eq(eUrl, this.getPageUrl())) {
			if (!Is.isBlank(this.getPageUrl())) {
				Bitmap bitmap = ThumbnailManager.get(this.pageUrl);
				if (bitmap != null) {
					if (listener != null) {
						listener.onComplete(this.pageUrl, bitmap);
					}
					return;
				}
			}
			View drawView;
			if (this.isSpecialViewNow) {
				drawView = MainController.getInstance().getUiManager().getSpeedDialView();
			} else {
				drawView = HabitWebView.this;
			}

			final String originalUrl = webView.getOriginalUrl();
			ThumbnailManager.create(this.pageUrl, drawView, new ThumbnailManager.OnThumbnailManagerListener() {
				@Override
				public void onComplete(String currentUrl, Bitmap bitmap) {
					if (currentUrl == null) {
					} else if (!Is.eq(eUrl, currentUrl)) {
						if (bitmap != null) {
							try {
								bitmap.recycle();
							} catch (Exception ex) {
							}
						}
					} else if (HabitWebView.this.isBlankImage(bitmap)) {
					} else {
						if (bitmap != null) {
							ThumbnailManager.put(currentUrl, bitmap);
						}
						if (bitmap != null) {
							if (currentUrl.equals(originalUrl) == false) {
								SpeedDialManager.saveThumbnail(bitmap, currentUrl, originalUrl);
							} else {
								SpeedDialManager.saveThumbnail(bitmap, currentUrl);
							}
						}
						if (listener != null) {
							listener.onComplete(currentUrl, bitmap);
						}
					}
				}
			});
		}
	}

	/**
	 * Pictureが白いままのViewなのか
	 * 
	 * @param bitmap
	 * @return 単色か
	 */
	private boolean isBlankImage(Bitmap bitmap) {
		// The image counts as blank when every pixel's packed int lies within 10 of the first
		// pixel's; null or an exception counts as blank, while running out of memory counts as not
		// blank.
		if (bitmap == null) {
			return true;
		}
		try {
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			boolean isAllSameColor = true;
			int color = pixels[0];
			int mincolor = color - 10;
			int maxcolor = color + 10;
			for (int i = 1; i < pixels.length; i++) {
				if ((pixels[i] < mincolor) || (maxcolor < pixels[i])) {
					isAllSameColor = false;
					break;
				}
			}
			return isAllSameColor;
		} catch (OutOfMemoryError oomx) {
		} catch (Exception ex) {
			return true;
		}
		return false;
	}

	/***
	 * スクロール変更リスナー
	 */
	public static OnScrollChangedListener scrollChangedListener = null;

	/***
	 * ポップアップ対応用のリフレクションフィールド
	 */
	private static Field fieldProvider = null;
	/**
	 * Reflective fields for the popup flag, filled on first use and shared by all views.
	 */
	private static Field fieldAwContents = null;
	private static Field mDeferredShouldOverrideUrlLoadingIsPendingForPopup = null;

	/**
	 * スクロール変更時：オーバーレイ余白の表示切替とリスナー通知
	 */
	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
		// Overlay paddings use hysteresis: with a top height of 100 the top padding appears at
		// offset 100 or less and hides only past 200; the bottom padding appears within that
		// height of the bottom and hides beyond twice it. Both checks and the listener call run 50
		// ms later.
		if (this.ended)
			return;
		if (this.isBinding) {
			if ((HabitWebView.overlayTopHeight > 0) || (HabitWebView.overlayBottomHeight > 0)) {
				this.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (HabitWebView.overlayTopHeight > 0) {
							View paddingTop = MainController.getInstance().getActivity().overlayTopPadding;
							if (paddingTop != null) {
								if (paddingTop.getVisibility() == View.GONE) {
									if (t <= HabitWebView.overlayTopHeight) {
										paddingTop.setVisibility(View.VISIBLE);
									}
								} else if (t > (HabitWebView.overlayTopHeight * 2)) {
									paddingTop.setVisibility(View.GONE);
								}
							}
						}
						if (HabitWebView.overlayBottomHeight > 0) {
							View paddingBottom = MainController.getInstance().getActivity().overlayBottomPadding;
							if (paddingBottom != null) {
								if (paddingBottom.getVisibility() == View.GONE) {
									if (t >= (HabitWebView.this.computeVerticalScrollRangeMethod()
											- HabitWebView.this.computeVerticalScrollExtentMethod() - HabitWebView.overlayBottomHeight)) {
										paddingBottom.setVisibility(View.VISIBLE);
									}
								} else if (t < (HabitWebView.this.computeVerticalScrollRangeMethod()
										- HabitWebView.this.computeVerticalScrollExtentMethod() - (HabitWebView.overlayBottomHeight * 2))) {
									paddingBottom.setVisibility(View.GONE);
								}
							}
						}
					}
				}, 50);
			}
			try {
				super.onScrollChanged(l, t, oldl, oldt);
				final OnScrollChangedListener listener = HabitWebView.scrollChangedListener;
				if (listener != null)
					this.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (HabitWebView.this.isCurrentTabAndPage()) {
								listener.onScrollChanged(HabitWebView.this, l, t, oldl, oldt);
							}
						}
					}, 50);
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
	}

	/**
	 * タッチ処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Ended or unbound views swallow touches and report them as handled.
		boolean res = true;
		if (this.ended == false) {
			if (this.isBinding) {
				WebViewAutoScrollManager.stop();
				// A touch stops auto scroll and, by restamping scrollId, any running scroll
				// animation.
				this.scrollId = System.currentTimeMillis();
				// A copy is posted because the original event is reused after dispatch; the posted
				// task recycles the copy.
				final MotionEvent ev = MotionEvent.obtain(event);
				this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// While the page is zoomed in (canZoomOut), gestures pause on down or
							// move and resume on up once it is zoomed out again; the simple
							// gesture detector gets the same treatment through disableZoom.
							if (MainController.getInstance().getConfigrationStatus().isUseGesture
									&& MainController.getInstance().getConfigrationStatus().isDisableGestureWhenZoom) {
								switch (ev.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_MOVE:
									if (!MainController.getInstance().getActivity().isGesturePause()) {
										if (HabitWebView.this.canZoomOut()) {
											MainController.getInstance().getActivity()
													.pauseGesture();
										}
									}
									break;
								case MotionEvent.ACTION_UP:
									if (MainController.getInstance().getActivity().isGesturePause()) {
										if (HabitWebView.this.canZoomOut() == false) {
											MainController.getInstance().getActivity()
													.resumeGesture();
										}
									}
									break;
								}
							}
							if (GestureSimpleListener.enable
									&& MainController.getInstance().getConfigrationStatus().isDisableGestureSimpleWhenZoom) {
								switch (ev.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_MOVE:
									if (GestureSimpleListener.disableZoom == false) {
										if (HabitWebView.this.canZoomOut()) {
											GestureSimpleListener.disableZoom = true;
										}
									}
									break;
								case MotionEvent.ACTION_UP:
									if (GestureSimpleListener.disableZoom) {
										if (HabitWebView.this.canZoomOut() == false) {
											GestureSimpleListener.disableZoom = false;
										}
									}
									break;
								}
							}
						} catch (Exception ex) {
						}
						HabitWebView.gestureSimpleListener.onTouchEvent(ev);
						MainController.getInstance().getFlickGestureDetector().onTouchEvent(ev);
						if (HabitWebView.this.webViewScrollLinkBarManager != null) {
							try {
								HabitWebView.this.webViewScrollLinkBarManager.onTouchEvent(ev,
										HabitWebView.this);
							} catch (Exception ex) {
								Util.LogError(ex);
							}
						}
						ev.recycle();
					}
				});
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Records the first real touch on the tab and, with direction locking, whether
					// each axis can scroll and where the drag began.
					this.isUserTouch = true;
					this.isTouchDown = true;
					if (this.getTab() != null) {
						this.getTab().isInitUserTouch = true;
					}

					if (MainController.getInstance().getConfigrationStatus().isLockScrollDirection) {
						this.canScrollHorizontal = this.computeHorizontalScrollExtent() < this
								.computeHorizontalScrollRange();
						this.canScrollVertical = this.computeVerticalScrollExtent() < this
								.computeVerticalScrollRange();
						this.scrollCheckCount = 0;
						this.scrollDirection = 0;
						this.scrollDownX = event.getX();
						this.scrollDownY = event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					this.isTouchDown = false;
					if (this.isMultiDown) {
						this.isMultiDown = false;
						this.doReflowText();
					}
					this.scrollDirection = 0;
					this.scrollCheckCount = 0;

					// Lifting a finger after loading takes a thumbnail if none exists yet.
					if (!this.isCaptured && (this.isLoadingStarted == false) && this.isBinding) {
						this.buildDrawingCache();
						this.createThumbnail(this, this.pageUrl, new OnThumbnailListener() {
							@Override
							public void onComplete(String currentUrl, Bitmap bitmap) {
								if (HabitWebView.this.ended) {
								} else {
									if (bitmap != null) {
										if (HabitWebView.this.isCaptured) {
										} else {

											TabState state = new TabState();
											state.title = HabitWebView.this.getTitle();
											state.url = currentUrl;
											state.capture = bitmap;
											MainController.getInstance().getUiManager()
													.notifyChangeTabStatus(HabitWebView.this.tab,
															state);
											HabitWebView.this.isCaptured = true;
										}
									}
								}
							}
						});
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// A multi-touch move is remembered so text reflows after the pinch ends.
					if (event.getPointerCount() > 1) {
						this.isMultiDown = true;
					}
					if (MainController.getInstance().getConfigrationStatus().isLockScrollDirection
							&& (this.canScrollHorizontal || this.canScrollVertical)) {
						if (event.getPointerCount() == 1) {
							// Direction is judged again until the drag moves 20 dp on either axis.
							// The ratio is vertical over horizontal travel: dx 10 and dy 30 give
							// 3, which locks vertical, and 0.3 or less locks horizontal. Between
							// those values, or when the chosen axis cannot scroll, it stays free
							// (3); with no horizontal travel the ratio is taken as 10.
							if ((this.scrollDirection == 0) || (this.scrollCheckCount < 2)) {
								float vDiff = Math.abs((event.getX() - this.scrollDownX));
								float hDiff = Math.abs((event.getY() - this.scrollDownY));
								if ((SCROLL_ROCK_MARGIN <= vDiff) || (SCROLL_ROCK_MARGIN <= hDiff)) {
									this.scrollCheckCount = 2;
								}
								float rate = (vDiff == 0.0f) ? 10 : (hDiff / vDiff);
								if (1.2f <= rate) {
									this.scrollDirection = 2;
									if (this.canScrollVertical == false) {
										this.scrollDirection = 3;
									}
								} else if (rate <= 0.3f) {
									this.scrollDirection = 1;
									if (this.canScrollHorizontal == false) {
										this.scrollDirection = 3;
									}
								} else {
									this.scrollDirection = 3;
								}
							}
							// Locking rewrites the event so the pinned axis stays at the
							// touch-down position.
							switch (this.scrollDirection) {
							case 1:// 横
								event.setLocation(event.getX(), this.scrollDownY);
								break;
							case 2:// 縦
								event.setLocation(this.scrollDownX, event.getY());
								break;
							}
						}
					}
					break;
				}
				res = super.onTouchEvent(event);
			}
		}
		return res;
	}

	/**
	 * オーバーレイ余白のリセット
	 */
	public void resetPadding() {
		// Hides both overlay paddings for normal pages; a special view replays offset 0, which
		// shows the top padding.
		if (!this.isSpecialViewNow) {
			if (HabitWebView.overlayTopHeight > 0) {
				View paddingTop = MainController.getInstance().getActivity().overlayTopPadding;
				if (paddingTop != null) {
					paddingTop.setVisibility(View.GONE);
				}
			}
			if (HabitWebView.overlayBottomHeight > 0) {
				View paddingBottom = MainController.getInstance().getActivity().overlayBottomPadding;
				if (paddingBottom != null) {
					paddingBottom.setVisibility(View.GONE);
				}
			}
		} else {
			onScrollChanged(0, 0, 0, 0);
		}
	}

	/**
	 * Rechecks the bookmark state asynchronously and refreshes the bookmark indicator when this is
	 * the current page.
	 */
	public void setAlreadyBookmark() {
		TableBookmark.checkAlreadyBookmark(this.pageUrl,
				new TableBookmark.OnTableBookmarkCheckBookmarkUrlListener() {
					@Override
					public void onComplete(boolean checkResult) {
						HabitWebView.this.isAlreadyBookmark = checkResult;
						if (HabitWebView.this.isCurrentTabAndPage()) {
							MainController.getInstance().getUiManager().notifyChangedBrowserState(12);
						}
					}
				});
	}

	/***
	 * キャッシュ設定
	 */
	void setCacheSettings(WebSettings ws) {
		// Modes 0 and 2 use the app cache in the web cache directory with default caching, and
		// mode 1 turns caching off; below API 21 the cache mode is then forced to no-cache
		// whatever the mode.
		switch (MainController.getInstance().getConfigrationStatus().cacheSettings) {
		case 0:
			ws.setAppCacheEnabled(true);
			if (Build.VERSION.SDK_INT < KITKAT) {
				ws.setAppCacheMaxSize(webStorageSizeManager.getAppCacheMaxSize());
			}
			ws.setAppCachePath(App.getWebcacheDir().getPath());
			ws.setCacheMode(WebSettings.LOAD_DEFAULT);
			break;
		case 1:
			ws.setAppCacheEnabled(false);
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
			break;
		case 2:
			ws.setAppCacheEnabled(true);
			if (Build.VERSION.SDK_INT < KITKAT) {
				ws.setAppCacheMaxSize(webStorageSizeManager.getAppCacheMaxSize());
			}
			ws.setAppCachePath(App.getWebcacheDir().getPath());
			ws.setCacheMode(WebSettings.LOAD_DEFAULT);
			break;
		}
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}

	/**
	 * 固定の設定
	 */
	void setStaticSettings(WebSettings ws) {
		try {
			// Settings that do not depend on configuration, applied from initSettings;
			// applySettings later overrides JavaScript, zoom and the app cache.
			ws.setDefaultFontSize(16);
			ws.setDefaultFixedFontSize(13);
			ws.setEnableSmoothTransition(true);
			ws.setBlockNetworkLoads(false);
			ws.setLoadsImagesAutomatically(true);
			if (App.BUILD_VERSION < KITKAT) {
				try {
					Method m = ws.getClass().getMethod("setWorkersEnabled",
							new Class[] { boolean.class });
					m.invoke(ws, new Object[] { true });
				} catch (Exception ex) {
				}
			}
			ws.setAppCacheEnabled((Build.VERSION.SDK_INT >= KITKAT) ? false : true);
			ws.setJavaScriptEnabled(true);
			ws.setDatabaseEnabled(true);
			ws.setDomStorageEnabled(true);
			if (Build.VERSION.SDK_INT < KITKAT) {
				// Below API 19 database storage lives in a private app directory.
				ws.setDatabasePath(App.getContext().getDir("localstorage", Context.MODE_PRIVATE).getPath());

				ws.setEnableSmoothTransition(true);
			}
			ws.setGeolocationDatabasePath(App.getContext().getDir("geolocation", Context.MODE_PRIVATE)
					.getPath());
			ws.setBuiltInZoomControls(true);
			ws.setSupportZoom(true);

			this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
			ws.setNeedInitialFocus(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// From API 21, mixed HTTP content is allowed on HTTPS pages.
				ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Public wrappers expose the protected scroll metrics to code outside the class.
	 */
	public int computeVerticalScrollOffsetMethod() {
		return this.computeVerticalScrollOffset();
	}

	public int computeVerticalScrollRangeMethod() {
		return this.computeVerticalScrollRange();
	}

	public int computeVerticalScrollExtentMethod() {
		return this.computeVerticalScrollExtent();
	}

	public int computeHorizontalScrollOffsetMethod() {
		return this.computeHorizontalScrollOffset();
	}

	public int computeHorizontalScrollRangeMethod() {
		return this.computeHorizontalScrollRange();
	}

	public int computeHorizontalScrollExtentMethod() {
		return this.computeHorizontalScrollExtent();
	}

	@Override
	public boolean isSpecialView() {
		return this.isSpecialViewNow;
	}

	Method methodUserScalable = null;

	/**
	 * Starts a new redraw round only after the previous one has run its full MaxRedrawCount,
	 * resetting the count and scheduling the first redraw after RedrawDelay.
	 */
	void forceDraw() {

		if (MainController.getInstance().getConfigrationStatus().isForceDraw
				&& (this.redrawCount >= MaxRedrawCount)) {
			this.redrawCount = 0;
			this.mHandler.sendEmptyMessageDelayed(HANLDER_WHAT_REDRAW, RedrawDelay);
		}
	}
}
