/*
 * Keeps one browser tab's history as an ordered list of WebView ids, with currentIndex pointing at
 * the page on screen and webView holding that page's live view, which has its own back/forward
 * list inside it. Navigation first moves within the live view's own history and only then steps
 * across the id list. A step swaps in a view fetched from the shared WebView manager, hands the
 * old one back through recycleWebView and puts the new one on the front panel. Loading into a
 * fresh view drops the ids ahead of currentIndex before appending, and restoreTab rebuilds the
 * list from saved tab data.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Component.View.Model.TabState;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.Tab.Model.TabInfo;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserScript.Util.UserScriptManager;
import jp.norletor.pigsty.HabitBrowser.Util.IDManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;

/**
 * タブ制御クラス
 *
 */
public class TabClient {
	
	// プロパティ：
	
	private long tabId = 0;
	
	public long getTabId() {
		return tabId;
	}
	
	public void setTabId(long tabId) {
		this.tabId = tabId;
	}

	/**
	 * 親タブID
	 */
	private long parentTabId = 0;

	public long getParentTabId() {
		return parentTabId;
	}

	public void setParentTabId(long parentTabId) {
		this.parentTabId = parentTabId;
	}
	
	/** ブラウザ */
	private HabitWebView webView = null;
	
	/**
	 * Null until a page is created, and null again after close.
	 */
	public HabitWebView getWebView() {
		return webView;
	}

	/**
	 * WebViewのIDリスト
	 */
	private List<Long> webViewIdList = new ArrayList<Long>();
	
	/**
	 * Returns the field itself, not a copy; after a forward trim it is the subList view of the
	 * earlier list.
	 */
	public List<Long> getWebViewIdList() {
		return webViewIdList;
	}

	/**
	 * 現在のページ位置
	 */
	private int currentIndex = -1;
	
	/**
	 * Stays at -1 until blankPage, loadUrl or restoreTab sets a page; after that it indexes
	 * webViewIdList.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * 現在のWebView
	 */
	private long currentWebViewId = 0; 
	
	/** クローズ済み */
	private boolean closed = false;
	
	/**
	 * 現在のWebViewかどうかを判定する
	 * @param webViewId WebViewID
	 * @return 現在のWebViewの場合
	 */
	public boolean isCurrentWebView(long webViewId) {
		// Compares against the id of the page currently shown; a closed tab never counts, even
		// when the id matches.
		return !isClosed() && (webViewId == currentWebViewId);
	}

	/** 初期読み込み */
	public boolean isInitLoad = true;
	
	/** インテント時の復元用インデックス */
	public int intentIndex = -1;
	
	/** 強制UA */
	private String forceUA = null;

	public String getForceUA() {
		return forceUA;
	}

	public void setForceUA(String forceUA) {
		this.forceUA = forceUA;
	}
	
	/** アーカイブタブ */
	public boolean isArchive = false;
	
	/** 復元タブ */
	public boolean isRestore = false;
	
	/** ユーザ操作で初期化済み（ユーザーが操作) */
	public boolean isInitUserTouch = false;
	
	/** ロック状態 */
	public boolean isTabLock = false;
	
	/** シフト状態 */
	public boolean isTabShiftLock = false;
	
	/** タブ保護状態 */
	public boolean isTabProtection = false;
	
	/** シフト操作前のタブロック状態 */
	public boolean isBeforeLock = false;
	
	/** シフト操作中にタブロック変更された */
	public boolean isEditLock = false;
	
	/** シフト操作前のシフト状態 */
	public boolean isBeforeShiftLock = false;
	
	/** シフト操作中にシフト変更された */
	public boolean isEditShitLock = false;
	
	// コンストラクタ：
	
	/**
	 * コンストラクタ
	 */
	public TabClient() {
		// Each TabClient takes a fresh id here; restoreTab keeps this id and stamps it onto the
		// copied history data.
		setTabId(IDManager.newId());
	}
	
	// メソッド：

	/**
	 * 空白ページ
	 */
	public void blankPage() {
		// 次ページ分の履歴を消す
		long wId = IDManager.newId();
		// Trims only when the current page is not the last entry. Example: with ids [a,b,c] and
		// currentIndex 0, the manager clears the views after a and the list becomes [a], so the
		// new page lands at index 1.
		if (currentIndex >= 0 && currentIndex < (webViewIdList.size() - 1)) {
			MainController.getInstance().getWebViewManager().clearNextWebView(getTabId(), webViewIdList.get(currentIndex));
			webViewIdList = webViewIdList.subList(0, currentIndex + 1);
		}
		// ページ移動
		currentIndex++;
		// The increment comes first, so after the append currentIndex points at the new id.
		webViewIdList.add(wId);
		currentWebViewId = wId;
		// ブラウザを作成
		webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), wId);
		// The first page in a tab's life only clears isInitLoad; later blank pages go to the front
		// panel only when this tab is the current one.
		if (isInitLoad) {
			// 初期読み込み時は無視する
			isInitLoad = false;
		} else if (MainController.getInstance().getTabManager().isCurrentTab(getTabId())) {
			MainController.getInstance().setBrowserToFrontPanel(webView);
			// キャッシュ領域を解放
			MainController.getInstance().getWebViewManager().cleanMemory();
		}
	}

	/**
	 * 前に戻れるかどうかを取得する
	 * @return 戻りのWebViewがいずれかの場合true、戻りがない場合false
	 */
	public boolean canGoBack() {
		// ブラウザが存在し、戻れる場合
		// 戻りURLが存在する場合
		return (webView != null && webView.canGoBack()) || currentIndex > 0; 
	}

	/**
	 * 前に戻れるかどうかを取得する（非同期版）
	 * @return 戻りのWebViewがいずれかの場合true、戻りがない場合false
	 */
	public boolean canGoBackASync() {
		// Same test as canGoBack, but it reads the view's isCanGoBack field instead of calling the
		// WebView method.
		return (webView != null && webView.isCanGoBack)
				|| currentIndex > 0; 
	}

	/**
	 * 先に進めるかどうかを取得する
	 * @return 先があるかどうか
	 */
	public boolean canGoForward() {
		// True if another id follows currentIndex or the live view has forward entries of its own;
		// with an empty list and index -1 the first test is -1 < -1, which is false.
		return currentIndex < (webViewIdList.size() - 1)
				|| (webView != null && webView.canGoForward());
	}
	
	/**
	 * 先に進めるかどうかを取得する（非同期版）
	 * @return 先があるかどうか
	 */
	public boolean canGoForwardASync() {
		// Same as canGoForward, but it reads the view's isCanGoForward field instead of calling
		// the WebView method.
		return currentIndex < (webViewIdList.size() - 1)
				|| (webView != null && webView.isCanGoForward);
	}
	
	/**
	 * Tabをcloseできるかを取得する
	 * @return closeできる場合はtrue
	 */
	public boolean canTabClose() {
		// closeできる場合は、防衛状態でない場合か、
		// カレントTabでアクティブTabをcloseできる設定の場合
		return !isTabProtection
				|| (MainController.getInstance().getTabManager().isCurrentTab(getTabId())
						&& MainController.getInstance().getConfigrationStatus().isCloseLockActiveTab);
	}
	
	/**
	 * 削除
	 */
	public void close() {
		// 内部フラグを立てる
		closed = true;
		// WebViewを削除
		MainController.getInstance().getWebViewManager().removeTab(getTabId());
		// ブラウザ破棄
		if (webView != null) {
			// closed was set first, so isCurrentWebView already answers false while the view is
			// taken off the panel and closed.
			MainController.getInstance().removeBrowserFromPanel(webView);
			webView.close();
		}
		// After this the id list is empty, but currentIndex and currentWebViewId keep their old
		// values, so isClosed is what marks the tab as gone.
		webView = null;
		webViewIdList.clear();
	}
	
	/**
	 * Http Headerを作成する
	 * @return Header
	 */
	public Map<String, String> createHttpHeader() {
		// 基本となるヘッダを作成する
		Map<String, String> result = createInnerHttpHeader();
		// リファラの設定を行う
		if (webView != null && !Is.isBlank(webView.getPageUrl())) {
			// Referer is the current page URL, added only when a view exists and its page URL is
			// not blank.
			result.put("Referer", webView.getPageUrl());
		}
		return result;
	}
	
	/**
	 * 内部用Http Headerを作成する
	 * @return Header
	 */
	private Map<String, String> createInnerHttpHeader() {
		// ヘッダの初期保存先を作成
		Map<String, String> httpHeader = new HashMap<String, String>();
		// DNTの指定があれば出力する
		if (MainController.getInstance().getConfigrationStatus().isEnableSendDNT) {
			// Each call builds a new map, so the caller may add entries to the result; DNT appears
			// only when the configuration enables it.
			httpHeader.put("DNT", "1");
		}
		// 圧縮対応
		httpHeader.put("Accept-Encoding", "gzip, deflate");
		return httpHeader;
	}
	
	/**
	 * WebViewのリサイクルを行う
	 * @param webView 
	 *            リサイクル対象
	 */
	private void recycleWebView(HabitWebView webView) {
		// WebViewがない場合は無視する
		if (webView == null) {
			// Null is ignored; this is the case when a tab loads its first page and there is no
			// old view.
			return;
		}
		// Hands the outgoing view back to the WebView manager under this tab's id.
		MainController.getInstance().getWebViewManager().addWebView(getTabId(), webView);
	}
	
	/**
	 * 履歴移動
	 * @param webViewIndex WebViewインデックス
	 * @param webViewHistoryIndex WebView履歴内でのインデックス
	 */
	public void moveHistory(int webViewIndex, int webViewHistoryIndex) {
		// webViewIndex picks an entry of webViewIdList, and webViewHistoryIndex picks a position
		// inside that WebView's own history; for the current entry only the live view moves.
		if (webViewIndex == currentIndex) {
			Bundle historyBundle = new Bundle();
			// saveState is used here only to read the back/forward list, and the filled bundle is
			// discarded. goBackOrForward takes a relative step, so target 1 with current 3 moves
			// by -2.
			WebBackForwardList historys = webView.saveState(historyBundle);
			webView.goBackOrForward(webViewHistoryIndex - historys.getCurrentIndex());
		} else {
			// ブラウザを取得
			HabitWebView oldWebView = webView;
			// For another entry, the tab state is switched to the chosen id first, then that id's
			// view is fetched from the manager.
			long wId = webViewIdList.get(webViewIndex);
			currentWebViewId = wId;
			currentIndex = webViewIndex;
			webView = MainController.getInstance().getWebViewManager().getWebView(MainController.getInstance().getContext(), getTabId(), wId);
			// 履歴移動
			Bundle historyBundle = new Bundle();
			WebBackForwardList historys = webView.saveState(historyBundle);
			int nowIndex = historys.getCurrentIndex();
			// No step is taken when the fetched view already sits on the wanted entry.
			if (nowIndex != webViewHistoryIndex) {
				webView.goBackOrForward(webViewHistoryIndex - nowIndex);
			}
			// WebViewを保存／パネルに設定
			recycleWebView(oldWebView);
			MainController.getInstance().setBrowserToFrontPanel(webView);
			// キャッシュ領域を解放
			MainController.getInstance().getWebViewManager().cleanMemory();
		}
	}
	
	/**
	 * 前のページに戻る
	 * @return 前のページが存在する／戻りの読み込みが発生する場合はtrue、前のページが存在しない場合はfalse
	 */
	public boolean goBack() {
		boolean result = false;
		//  前のEntryがある場合
		if (webView != null) {
			// The live view's own history is tried first; the tab steps to the previous WebView id
			// only when the view cannot go back.
			if (webView.canGoBack()) {
				// セッティングパターン設定
				try {
					// The settings pattern of the entry just behind (current index - 1 in the
					// copied list) is applied before going back, and beforeSettingPatternInfo is
					// cleared; any exception here is swallowed and goBack still runs.
					WebBackForwardList historyList = webView.copyBackForwardList();
					WebHistoryItem backItem = historyList.getItemAtIndex(historyList.getCurrentIndex() - 1);
					webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(backItem.getUrl()));
					webView.beforeSettingPatternInfo = null;
				} catch (Exception e) {
					// Ignore
				}
				webView.goBack();
				result = true;
			} else if (currentIndex > 0) {
				HabitWebView oldWebView = webView;
				// Pre-decrement: with currentIndex 2, the view at list position 1 is fetched and
				// currentIndex stays at 1.
				long wId = webViewIdList.get(--currentIndex);
				currentWebViewId = wId;
				webView = MainController.getInstance().getWebViewManager().getWebView(MainController.getInstance().getContext(), getTabId(), wId);
				recycleWebView(oldWebView);
				MainController.getInstance().setBrowserToFrontPanel(webView);
				// キャッシュ領域を解放
				MainController.getInstance().getWebViewManager().cleanMemory();
				// 状態を反映
				webView.notifyUpdateStatus();
				result = true;
			}
		} 
		// Stays false when webView is null or when neither level has a previous page.
		return result;
	}
	
	/**
	 * 先のページへすすむ
	 * @return 先のページが存在する／先への読み込みが発生する場合はtrue、先のページが存在しない場合はfalse
	 */
	public boolean goForward() {
		boolean result = false;
		//  先のEntryがある場合
		if (webView != null) {
			if (webView.canGoForward()) {
				// セッティングパターン設定
				try {
					WebBackForwardList historyList = webView.copyBackForwardList();
					// Mirror of goBack: the entry at current index + 1 of the view's copied
					// history supplies the settings pattern.
					WebHistoryItem backItem = historyList.getItemAtIndex(historyList.getCurrentIndex() + 1);
					webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(backItem.getUrl()));
					webView.beforeSettingPatternInfo = null;
				} catch (Exception e) {
					// Ignore
				}
				webView.goForward();
				result = true;
			} else if (currentIndex < (webViewIdList.size() - 1)) {
				HabitWebView oldWebView = webView;
				// Pre-increment: with currentIndex 0 in a list of two ids, the view at position 1
				// is fetched and becomes current.
				long wId = webViewIdList.get(++currentIndex);
				currentWebViewId = wId;
				webView = MainController.getInstance().getWebViewManager().getWebView(MainController.getInstance().getContext(), getTabId(), wId);
				recycleWebView(oldWebView);
				MainController.getInstance().setBrowserToFrontPanel(webView);
				// キャッシュ領域を解放
				MainController.getInstance().getWebViewManager().cleanMemory();
				// 状態を反映
				webView.notifyUpdateStatus();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 削除済み
	 * @return 削除済み
	 */
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * ロード
	 * @param url ロード先のURL
	 */
	public void loadUrl(String url) {
		// Starts from the inner header, which has no Referer; only the two-argument overload
		// builds a Referer header, and only when it is given null.
		loadUrl(url, createInnerHttpHeader());
	}
	
	/**
	 * ロード
	 * @param url ロード先のURL
	 * @param httpHeaders HttpHeader（nullの場合はリファラ付きのヘッダを作成する）
	 */
	public void loadUrl(String url,	Map<String, String> httpHeaders) {
		// メソッド「loadUrl」に対して、
		// 追加パラメータを加えた「loadUrl」を呼び出す
		// ※ 追加パラメータ：新規パネル　→　true
		//                    新規WebView → true
		loadUrl(url, httpHeaders == null ? createHttpHeader() : httpHeaders, true, true);
	}
	
	/**
	 * ロード
	 * @param url ロード先のURL
	 * @param httpHeaders HttpHeader
	 * @param isAddPanel パネルに追加するかどうか
	 * @param isDisableNewWebView 新規WebViewを作成せずに読み込むかどうか
	 */
	public void loadUrl(String url,
			Map<String, String> httpHeaders, boolean isAddPanel, 
			boolean isDisableNewWebView) {
		// メソッド「loadUrl」に対して、
		// 追加パラメータを加えた「loadUrl」を呼び出す
		// ※ 追加パラメータ：Habitブラウザから開く → false
		loadUrl(url, httpHeaders, isAddPanel, isDisableNewWebView, false);
	}
	
	/**
	 * ロード
	 * @param url ロード先のURL
	 * @param httpHeaders HttpHeader
	 * @param isAddPanel パネルに追加するかどうか
	 * @param isDisableNewWebView 新規WebViewを作成せずに読み込むかどうか
	 * @param isFromHabit Habitブラウザから開く場合（URLパターンを実行しない）
	 */
	public void loadUrl(String url,
			Map<String, String> httpHeaders, boolean isAddPanel, 
			boolean isDisableNewWebView,
			boolean isFromHabit) {
		// URLパターンで処理された場合は終了
        if (!isFromHabit && UrlPatternManager.execPattern(url, true)) {
        	// A URL handled by a URL pattern ends the load here, unless isFromHabit is set, in
        	// which case patterns are not run.
        	return;
        }
        
		// Urlがnullの場合設定されたホームを設定する。
		if (url == null) {
			// A null URL becomes the home URL; this happens after the pattern check, so the
			// pattern check receives null.
			url = MainController.getInstance().getHomeUrl(false);
		}
		// JavaScript呼び出しの場合は、JavaScript呼び出しを行う
		if (url.startsWith("javascript:")) {
			// substring(11) strips the 11-character "javascript:" prefix and runs the rest in the
			// live view, leaving the history unchanged.
			UserScriptManager.executeJavaScript(webView, url.substring(11));
			return;
		}
		// 現在のWebViewを保持
		HabitWebView oldWebView = webView;
		// ロードのタイマが停止している場合は再起動
		try {
			// Timers are resumed before loading; a failure here is caught so the load still goes
			// on.
			WebViewTimerManager.onResumeTimers(MainController.getInstance().getActivity());
		} catch (Exception e) {
			// Ignore
		}
		try {
			// When oldWebView is null this call throws and the catch skips it; the null case is
			// decided further down.
			oldWebView.onResume();
			oldWebView.isResumed = true;
		} catch (Exception e) {
			// Ignore
		}
		// The existing view is reused only when isDisableNewWebView is set and fastBackMode equals
		// 2; the two checks after that override this: no view forces a new one, and a view with no
		// URL yet is always reused.
		boolean isLoadSelf;
		// 高速戻りモードを判定
		if (isDisableNewWebView && MainController.getInstance().getConfigrationStatus().fastBackMode == 2) {
			isLoadSelf = true;
		} else {
			isLoadSelf = false;
		}
		// WebViewが存在しない場合は新規WebViewで表示を行う
		if (oldWebView == null) {
			isLoadSelf = false;
		} else if (oldWebView.getUrl() == null) {
			// Urlが存在しない場合は本WebView上で表示する
			isLoadSelf = true;
		}
		// Reuse path: the user agent and settings pattern are set for the new URL on the same
		// view, which keeps its own history.
		if (isLoadSelf) {
			// 本WebViewで表示を行う場合
			// UserAgentを設定する
			UserAgentPatternManager.setUserAgent(oldWebView, url);
			oldWebView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
			// バインド中または特殊ビューの場合
			if (oldWebView.isBinding
					|| SpecialViewManager.isSpecialViewUrl(url)) {
				// Bound views and special-view URLs also get their page URL set and a bind
				// notification before the load.
				oldWebView.setPageUrl(url);
				oldWebView.notifyBindView();
			}
			// Habitアプリから起動の通知を保持
			oldWebView.isFromHabit = isFromHabit;
			// Headerが存在しない場合は普通にロードを行う
			if (httpHeaders == null) {
				oldWebView.loadUrl(url);
			} else {
				oldWebView.loadUrl(url, httpHeaders);
			}
		} else if (oldWebView != null 
				&& oldWebView.getPageUrl() != null
				&& oldWebView.getPageUrl().equals(url)) {
			// リロードを行う
			UserAgentPatternManager.setUserAgent(oldWebView, oldWebView.getPageUrl());
			// セッティングを流用
			oldWebView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(oldWebView.getPageUrl()));
			// Same URL as the page already shown: it reloads with the user agent and settings
			// pattern recomputed for that URL, adds no history entry and does not use the headers.
			oldWebView.reload();
		} else {
			// 新規WebViewで表示を行う場合
			// 次ページ分の履歴を消す
			long wId = IDManager.newId();
			// Same forward trim as in blankPage and removeForwardHistory, done before the new id
			// is pushed.
			if (currentIndex >= 0 && currentIndex < (webViewIdList.size() - 1)) {
				MainController.getInstance().getWebViewManager().clearNextWebView(getTabId(), webViewIdList.get(currentIndex));
				webViewIdList = webViewIdList.subList(0, currentIndex + 1);
			}
			currentIndex++;
			webViewIdList.add(wId);
			currentWebViewId = wId;
			// The new view is created under the new id; the old one is only flagged isDisable here
			// and is handed back to the manager after the load starts.
			webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), wId);
			// UserAgentを設定する
			UserAgentPatternManager.setUserAgent(webView, url);
			webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
			// 旧WebViewを無効化
			if (oldWebView != null) {
				oldWebView.isDisable = true;
			}
			// ページURLを設定
			webView.setPageUrl(url);
			// Habitアプリから起動の通知を保持
			webView.isFromHabit = isFromHabit;
			// 画面変更処理を行う
			if (MainController.getInstance().getConfigrationStatus().isSmoothlyLoadPage) {
				// 初回以外の場合
				if (!isInitLoad
						&& isAddPanel
						&& MainController.getInstance().getTabManager().isCurrentTab(getTabId())) {
					// 旧WebViewがない場合、またはSpeedDialの場合はすぐにパネルへ追加する
					if (oldWebView == null
							|| SpecialViewManager.isSpeeddialView(oldWebView.getPageUrl())) {
						// With smooth loading on and after the first load, the new view goes to
						// the panel at once only when there was no old view or the old one shows a
						// speed dial; otherwise it is left off the panel here.
						webView.isAddPanel = true;
						MainController.getInstance().setBrowserToFrontPanel(webView);
					}
				} else if (isInitLoad && isAddPanel) {
					// On the tab's first load, the new view is added whenever isAddPanel is set,
					// whether or not this tab is current.
					webView.isAddPanel = true;
					MainController.getInstance().setBrowserToFrontPanel(webView);
				}
			} else {
				if (isAddPanel) {
					// Without smooth loading, isAddPanel alone decides whether the view goes to
					// the panel.
					webView.isAddPanel = true;
					MainController.getInstance().setBrowserToFrontPanel(webView);
				}
			}
			// Headerが存在しない場合は普通にロードを行う
			if (httpHeaders == null) {
				webView.loadUrl(url);
			} else {
				webView.loadUrl(url, httpHeaders);
			}
			// 初回読み込みを解除
			if (isInitLoad) {
				// Cleared after the first new-view load, so later loads take the non-initial
				// branches above.
				isInitLoad = false;
			}
			// WebViewを保存
			recycleWebView(oldWebView);
			// キャッシュ領域を解放
			if (webView.isAddPanel) {
				// Memory is cleaned only when the new view actually went to the panel.
				MainController.getInstance().getWebViewManager().cleanMemory();
			}
		}
	}
	
	/**
	 * タブが選択されたことを通知する
	 * @param runnable 表示後の実行処理
	 */
	public void notifySelectTab(final Runnable runnable) {
		// ブラウザ、もしくはスピードダイヤルを表面に配置する
		try {
			// The view goes to the front first; on API 19 and later, binding and the caller's
			// runnable wait until the browser panel has a width.
			MainController.getInstance().setBrowserToFrontPanel(webView);
			// 4.4以降はパネルのサイズ確定を待つ
			if (Build.VERSION.SDK_INT >= 19) {
				final ViewGroup group = MainController.getInstance().getBrowserPanel();
				// A width of zero or less means layout has not happened yet, so a background
				// thread polls every 20 ms and then posts the work to the main handler; the wait
				// has no time limit.
				if (group.getWidth() <= 0) {
					// サイズが確認できた段階でUIスレッドで処理を実施する
					new Thread(new Runnable() {
						@Override
						public void run() {
							while (group.getWidth() <= 0) {
								try {
									Thread.sleep(20);
								} catch (Exception e) {
									// Ignore
								}
							}
							App.getHandler().post(new Runnable() {
								@Override
								public void run() {
									// バインド設定を実施
									notifySelectTabReady();
									// 画面設定を実施
									if (runnable != null) {
										runnable.run();
									}
								}
							});
						}
					}).start();
				} else {
					// バインド設定を実施
					notifySelectTabReady();
					// 画面設定を実施
					if (runnable != null) {
						runnable.run();
					}
				}
			} else {
				// バインド設定を実施
				notifySelectTabReady();
				// 画面設定を実施
				if (runnable != null) {
					runnable.run();
				}
			}
		} catch (Exception e) {
			// Ignore
			if (runnable != null) {
				// On any exception the runnable still runs, but notifySelectTabReady is skipped.
				runnable.run();
			}
		}
	}
	
	/**
	 * タブが選択される直前に状態を確認する。
	 * 復元タブの場合は、WebViewを作り直す。
	 */
	public void notifySelectTabReady() {
		// Only restored tabs are rebuilt, and only once: the flag is cleared first, so later
		// selections do nothing here.
		if (isRestore) {
			isRestore = false;
			String pageUrl = null;
			if (webView != null) {
				// 前回URLを保持する
				pageUrl = webView.getPageUrl();
				// The old page URL is read before the view is replaced, and the existing view is
				// passed to createWebView with the current id.
				webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), currentWebViewId, webView);
			} else {
				webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), currentWebViewId);
			}
			// The old page URL is copied over only when the new view's URL is blank and the old
			// one was not blank.
			if (Is.isBlank(webView.getPageUrl()) && !Is.isBlank(pageUrl)) {
				webView.setPageUrl(pageUrl);
			}
		}
	}
	
	/**
	 * リロード
	 */
	public void reload() {
		// ロードのタイマ指定を停止している場合は再開する
		try {
			WebViewTimerManager.onResumeTimers(MainController.getInstance().getActivity());
		} catch (Exception e) {
			// Ignore
		}
		try {
			webView.onResume();
			webView.isResumed = true;
		} catch (Exception e) {
			// Ignore
		}
		// Reload runs only when isLoadingStarted is false; otherwise the load in progress is
		// stopped instead.
		if (!webView.isLoadingStarted) {
			// Archive tabs always use a plain reload, without recomputing the user agent or
			// settings.
			if (isArchive) {
				// リロードを行う
				webView.reload();
			} else {
				// UserAgentを設定する
				UserAgentPatternManager.setUserAgent(webView, webView.getPageUrl());
				// セッティングを流用
				webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(webView.getPageUrl()));
				// 履歴を確認する
				WebBackForwardList historyList = webView.copyBackForwardList();
				// An empty history, or a current entry whose URL differs from the page URL, loads
				// the page URL afresh; only a match uses reload.
				if (historyList.getSize() == 0) {
					webView.loadUrl(webView.getPageUrl());
				} else if (!Is.eq(webView.getPageUrl(), historyList.getCurrentItem().getUrl())) {
					// 履歴データとURLが異なる場合は、再度URLからのロードとする
					webView.loadUrl(webView.getPageUrl());
				} else {
					// リロードを行う
					webView.reload();
				}
			}
		} else {
			// 読み込み停止
			webView.stopLoading();
			// まだパネル追加されていない場合は初期状態に戻す
			if (!webView.isAddPanel) {
				// A stopped view that never reached the panel is marked as added, and goBack then
				// steps back from it.
				webView.isAddPanel = true;
				goBack();
			}
		}
	}
	
	/**
	 * 先のページの履歴を削除する
	 */
	public void removeForwardHistory() {
		// 先のページを消す
		if (currentIndex >= 0 && currentIndex < (webViewIdList.size() - 1)) {
			// Drops every id after currentIndex: the manager clears the views after the current
			// id, then the list keeps positions 0 to currentIndex. Nothing happens at the last
			// entry or at index -1.
			MainController.getInstance().getWebViewManager().clearNextWebView(getTabId(), webViewIdList.get(currentIndex));
			webViewIdList = webViewIdList.subList(0, currentIndex + 1);
		}
	}
	
	/**
	 * Tabの復元を行う
	 * @param tabInfo Tab情報
	 * @param isCurrentWebView カレントWebViewかどうか
	 */
	public void restoreTab(TabInfo tabInfo, boolean isCurrentWebView) {
		// 復元（カレントでない場合は選択時に作り直す）
		isRestore = !isCurrentWebView;
		// 履歴データを復元
		List<WebViewData> cacheWebViewDataList = new ArrayList<WebViewData>();
		// Entries are pushed in saved order, so list positions line up with the saved history
		// index.
		int size = tabInfo.getHistoryDataList().size();
		for (int index = 0; index < size; index++) {
			// A copy under this tab's id, so that a duplicated tab's pages stay when the original closes
			Parcel parcel = Parcel.obtain();
			tabInfo.getHistoryDataList().get(index).writeToParcel(parcel, 0);
			// The position is rewound to 0 so the read starts at the beginning of the data just
			// written, not at its end.
			parcel.setDataPosition(0);
			WebViewData webViewData = WebViewData.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			webViewData.setTabId(getTabId());
			long wId = webViewData.getWebViewId();
			webViewIdList.add(wId);
			// Only the entry at the saved history index becomes current; every other entry goes to
			// the cache list handed to the manager.
			if (index == tabInfo.getHistoryIndex()) {
				currentIndex = index;
				currentWebViewId = wId;
				// UserAgentパターンの復元を行う
				setForceUA(tabInfo.getUserAgent());
				// 対象WebViewの復元
				if (!isCurrentWebView
						&& App.BUILD_VERSION < 21) {
					// WebView作成のみおこなう
					webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), IDManager.newId());
					// 遅延ロード対象として保持
					cacheWebViewDataList.add(webViewData);
					// 対象ページから情報を取得
					if (webViewData.getTitleList() != null 
							&& webViewData.getTitleList().size() > webViewData.getIndex()
							&& webViewData.getUrlList() != null 
							&& webViewData.getUrlList().size() > webViewData.getIndex()) {
						// For a background tab on builds below 21, the view gets a fresh id, not
						// the saved one, and loads nothing. The title and URL of the saved entry
						// at its index are used only when both lists are long enough; they update
						// the tab UI and the page URL.
						TabState state = new TabState();
						state.title = webViewData.getTitleList().get(webViewData.getIndex());
						state.url = webViewData.getUrlList().get(webViewData.getIndex());
						MainController.getInstance().getUiManager().notifyChangeTabStatus(this, state);
						UserAgentPatternManager.setUserAgent(webView, state.url);
						webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(state.url));
						webView.setPageUrl(state.url);
					}
				} else {
					// 通常通りの復元処理
					webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), wId);
					// Until it is selected, the tab's page is saved from this data
					if (!isCurrentWebView) {
						cacheWebViewDataList.add(webViewData);
					}
					try {
						// Any failure reading the URL or the bundle, or an empty bundle (raised
						// through the throw below), ends in loading the home URL instead of
						// restoring.
						String url = webViewData.getUrlList().get(webViewData.getIndex());
						Bundle historyBundle = IOUtil.byteArrayToBundle(webViewData.getWebViewBundle());
						// UserAgentを設定する
						UserAgentPatternManager.setUserAgent(webView, url);
						webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
						if (historyBundle.isEmpty()) {
							throw new Exception();
						}
						webView.restoreState(historyBundle);
					} catch (Exception e) {
						// ホームを表示する
						webView.loadUrl(MainController.getInstance().getHomeUrl(false));
					}
				}
			} else {
				cacheWebViewDataList.add(webViewData);
			}
		}
		// 表示していない履歴データを保持
		if (!cacheWebViewDataList.isEmpty()) {
			// All non-current entries, plus the current entry for a background tab, are handed to
			// the manager in one call.
			MainController.getInstance().getWebViewManager().addWebViewDataList(cacheWebViewDataList);
		}
		// ブラウザがない場合はHomeUrlを読み込む
		if (webView == null) {
			// This is reached when the saved history index matched no entry, for example index -1,
			// an index equal to the list size, or an empty list.
			webView = MainController.getInstance().getWebViewManager().createWebView(MainController.getInstance().getContext(), getTabId(), IDManager.newId());
			webView.loadUrl(MainController.getInstance().getHomeUrl(false));
		}
		// キャッシュ領域を解放
		MainController.getInstance().getWebViewManager().cleanMemory();
		// 初回ロードフラグを解除
		isInitLoad = false;
	}
}
