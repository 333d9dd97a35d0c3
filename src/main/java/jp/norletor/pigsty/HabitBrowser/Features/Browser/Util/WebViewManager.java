/*
 * Keeps the pages of each tab that are not on screen, for back and forward, in two lists: live
 * HabitWebViews in webViewList, oldest first, and saved WebViewData for views that have been
 * released. cleanMemory() and notifyLowMemory() move entries from the live list to the saved list
 * by recording their history and WebView bundle and then closing the view. getWebView() and
 * createWebView() go the other way: they take a live entry out, or build a new view and restore
 * saved state into it. Entries are keyed by tab id plus WebView id, and every add first removes
 * any entry with the same key, so each list holds at most one entry per key. Public methods that
 * read or change the lists are synchronized or delegate to one that is.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.ConfigrationStatus;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Model.WebViewData;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Features.SettingPattern.Util.SettingPatternManager;
import jp.norletor.pigsty.HabitBrowser.Features.UserAgentPattern.Util.UserAgentPatternManager;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.Manager.IManager;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * タブ内の各ページ（WebView）を管理するクラス
 * タブが表示していないWebView（戻る・進む用）を保持し、
 * 上限を超えたものは状態（WebViewData）を保存して解放する。
 *
 */
public class WebViewManager implements IManager {

	// 定数：

	/** UserAgent中のChromiumのバージョン */
	private static final Pattern CHROME_VERSION = Pattern.compile("Chrome/(\\d+)");

	// 変数：

	/** WebView(Chromium)のメジャーバージョン（不明な場合は0） */
	public static int CHROMIUM_VERSION = 0;

	/**
	 * 保持中のWebView
	 */
	private static class WebViewEntry {
		/**
		 * Tab the view was stored under; matching and releasing use this value rather than asking
		 * the view for its tab.
		 */
		long tabId;
		HabitWebView webView;

		WebViewEntry(long tabId, HabitWebView webView) {
			this.tabId = tabId;
			this.webView = webView;
		}
	}

	/** 保持中のWebView（古いものが先頭） */
	private final List<WebViewEntry> webViewList = new ArrayList<WebViewEntry>();

	/** 解放済みWebViewの状態 */
	private final List<WebViewData> webViewDataList = new ArrayList<WebViewData>();

	/** リンク先読みが有効か */
	private boolean isPreload = false;

	// コンストラクタ：

	/**
	 * コンストラクタ
	 */
	public WebViewManager() {
		try {
			// If this fails, CHROMIUM_VERSION stays 0 and newWebView() parses the user agent of
			// the first view it creates.
			parseChromiumVersion(WebSettings.getDefaultUserAgent(App.getContext()));
		} catch (Exception ex) {
			// WebView作成時に取得する
		}
	}

	// メソッド：

	/**
	 * UserAgentからChromiumのバージョンを取得する
	 * @param userAgent UserAgent（例：... Chrome/46.0.2490.76 Mobile ...）
	 */
	private static void parseChromiumVersion(String userAgent) {
		if (userAgent == null) {
			return;
		}
		// find() takes the first "Chrome/" followed by digits anywhere in the string, so
		// "Chrome/46.0.2490.76" gives 46; a user agent without that text leaves the field
		// unchanged.
		Matcher matcher = CHROME_VERSION.matcher(userAgent);
		if (matcher.find()) {
			CHROMIUM_VERSION = Integer.parseInt(matcher.group(1));
		}
	}

	/**
	 * 表示していないWebViewを保持する
	 * @param tabId タブID
	 * @param webView WebView
	 */
	public synchronized void addWebView(long tabId, HabitWebView webView) {
		if (webView == null) {
			return;
		}
		// Drops any live entry and any saved state with the same tab and WebView id, then appends,
		// so the newest view sits at the end, where cleanMemory() starts counting.
		removeEntry(tabId, webView.getWebViewId());
		removeData(tabId, webView.getWebViewId());
		webViewList.add(new WebViewEntry(tabId, webView));
	}

	/**
	 * 復元用の状態を保持する
	 * @param list 状態リスト
	 */
	public synchronized void addWebViewDataList(List<WebViewData> list) {
		// Each incoming state replaces a saved state with the same key; the live list is not
		// checked.
		for (WebViewData data : list) {
			removeData(data.getTabId(), data.getWebViewId());
			webViewDataList.add(data);
		}
	}

	/**
	 * 設定を保持中の全WebViewに反映する（反映は表示時）
	 */
	public synchronized void applySettings() {
		for (WebViewEntry entry : webViewList) {
			entry.webView.applySettings();
		}
	}

	/**
	 * 保持数の上限を超えたWebViewを、状態を保存して解放する
	 * 新しく保持したものから、タブごとの上限と全体の上限まで残す。
	 */
	public synchronized void cleanMemory() {
		// A view is kept if it is bound, or if both its tab's count and the total are under the
		// limits; kept views add to both counts. Example with a tab limit of 1, a total limit of 2
		// and entries A(tab 1), B(tab 1), C(tab 2), oldest first: C is kept (tab 2 = 1, all = 1),
		// B is kept (tab 1 = 1, all = 2), and A is released because tab 1 already has 1.
		ConfigrationStatus conf = MainController.getInstance().getConfigrationStatus();
		Map<Long, Integer> tabCount = new HashMap<Long, Integer>();
		int allCount = 0;
		// Walking backwards lets releaseWebView() remove the current element without shifting the
		// ones still to be visited.
		for (int i = webViewList.size() - 1; i >= 0; i--) {
			WebViewEntry entry = webViewList.get(i);
			Integer count = tabCount.get(entry.tabId);
			int nowCount = (count == null) ? 0 : count;
			// 表示中のものは解放しない
			if (entry.webView.isBinding
					|| (nowCount < conf.fastBackCacheCountTab && allCount < conf.fastBackCacheCountAll)) {
				tabCount.put(entry.tabId, nowCount + 1);
				allCount++;
			} else {
				releaseWebView(entry);
			}
		}
	}

	/**
	 * 指定WebViewより先のページを削除する
	 * @param tabId タブID
	 * @param webViewId 基準のWebViewID（タブのWebViewIDリスト内）
	 */
	public synchronized void clearNextWebView(long tabId, Long webViewId) {
		// Uses the order of the tab's WebView id list: every id after webViewId is dropped both as
		// a live view, which is closed, and as saved state. With ids [5, 8, 9] and webViewId 8,
		// only 9 is removed; a missing tab or an id not in the list does nothing.
		TabClient tab = MainController.getInstance().getTabManager().getTab(tabId);
		if (tab == null || webViewId == null) {
			return;
		}
		List<Long> idList = tab.getWebViewIdList();
		int index = idList.indexOf(webViewId);
		if (index < 0) {
			return;
		}
		for (int i = index + 1; i < idList.size(); i++) {
			long id = idList.get(i);
			WebViewEntry entry = removeEntry(tabId, id);
			if (entry != null) {
				entry.webView.close();
			}
			removeData(tabId, id);
		}
	}

	/**
	 * WebViewを作成する
	 * @param context Context
	 * @param tabId タブID
	 * @param webViewId WebViewID
	 * @return 作成したWebView（保存済みの状態があれば復元する）
	 */
	public HabitWebView createWebView(Context context, long tabId, long webViewId) {
		return createWebView(context, tabId, webViewId, null);
	}

	/**
	 * WebViewを作り直す
	 * @param context Context
	 * @param tabId タブID
	 * @param webViewId WebViewID
	 * @param parent 元のWebView（状態を引き継いで破棄する、nullの場合は新規）
	 * @return 作成したWebView
	 */
	public synchronized HabitWebView createWebView(Context context, long tabId, long webViewId, HabitWebView parent) {
		// Saved state is used only when its tab id matches; findData()'s fallback to another tab's
		// state with the same WebView id is discarded here, so that case builds a fresh view or
		// copies from parent.
		WebViewData data = findData(tabId, webViewId);
		if (data != null && data.getTabId() != tabId) {
			data = null;
		}
		return newWebView(context, tabId, webViewId, data, parent);
	}

	/**
	 * WebViewの状態を作成する
	 * @param webView WebView
	 * @return 状態（WebViewがnullの場合はnull）
	 */
	public WebViewData createWebViewData(HabitWebView webView) {
		if (webView == null) {
			return null;
		}
		ArrayList<String> titleList = new ArrayList<String>();
		ArrayList<String> urlList = new ArrayList<String>();
		int index = 0;
		Bundle bundle = new Bundle();
		WebBackForwardList historyList = webView.saveState(bundle);
		// A non-empty history gives one title and URL per item in list order and sets index to the
		// current position; otherwise at most the current page is recorded, with index 0.
		if (historyList != null && historyList.getSize() > 0) {
			int size = historyList.getSize();
			for (int i = 0; i < size; i++) {
				WebHistoryItem item = historyList.getItemAtIndex(i);
				titleList.add(Is.bl(item.getTitle()));
				urlList.add(Is.bl(item.getUrl()));
			}
			index = historyList.getCurrentIndex();
		} else if (!Is.isBlank(webView.getPageUrl())) {
			// 履歴確定前のページはURLのみ保存する
			titleList.add(webView.getPageTitle());
			urlList.add(webView.getPageUrl());
		}
		WebViewData data = new WebViewData();
		data.setTabId(webView.getTabId());
		data.setWebViewId(webView.getWebViewId());
		data.setIndex(index);
		// size counts the recorded URLs, so it is 0 when there was neither history nor a page URL.
		data.setSize(urlList.size());
		data.setTitleList(titleList);
		data.setUrlList(urlList);
		// The bundle is stored even when empty; restoreWebView() then falls back to loading the
		// URL.
		data.setWebViewBundle(IOUtil.bundleToByteArray(bundle));
		return data;
	}

	/**
	 * 保持中のWebViewを取得する
	 * 保持していない場合は保存済みの状態から作成する。
	 * @param context Context
	 * @param tabId タブID
	 * @param webViewId WebViewID
	 * @return WebView（取得したものは保持対象から外れる）
	 */
	public synchronized HabitWebView getWebView(Context context, long tabId, long webViewId) {
		// A live view is handed out and leaves the list, so a later cleanMemory() cannot release
		// it. Without a live view, a new one is built from saved state, which may belong to
		// another tab with the same WebView id.
		WebViewEntry entry = removeEntry(tabId, webViewId);
		if (entry != null) {
			return entry.webView;
		}
		return newWebView(context, tabId, webViewId, findData(tabId, webViewId), null);
	}

	/**
	 * 表示していないWebViewの状態を取得する
	 * @param tabId タブID
	 * @param webViewId WebViewID
	 * @return 状態（無い場合はnull）
	 */
	public synchronized WebViewData getWebViewData(long tabId, Long webViewId) {
		if (webViewId == null) {
			return null;
		}
		// For a live view the state is built fresh from the view and forced to the requested tab
		// id; the view stays in the list.
		WebViewEntry entry = findEntry(tabId, webViewId);
		if (entry != null) {
			WebViewData data = createWebViewData(entry.webView);
			data.setTabId(tabId);
			return data;
		}
		return findData(tabId, webViewId);
	}

	/**
	 * 保持中の全WebViewを破棄する
	 */
	@Override
	public synchronized void destroy() {
		// Each close is guarded, so one failing view does not stop the rest from closing before
		// both lists are cleared.
		for (WebViewEntry entry : webViewList) {
			try {
				entry.webView.close();
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
		webViewList.clear();
		webViewDataList.clear();
	}

	/**
	 * メモリ不足時に、表示していないWebViewを状態を保存して全て解放する
	 */
	public synchronized void notifyLowMemory() {
		// Unlike cleanMemory(), every unbound view is released whatever the limits; bound views
		// stay.
		for (int i = webViewList.size() - 1; i >= 0; i--) {
			WebViewEntry entry = webViewList.get(i);
			if (!entry.webView.isBinding) {
				releaseWebView(entry);
			}
		}
	}

	/**
	 * タブのWebViewと状態を全て破棄する
	 * @param tabId タブID
	 */
	public synchronized void removeTab(long tabId) {
		// Walks backwards so removal by index does not skip entries; saved states are matched by
		// tab id alone.
		for (int i = webViewList.size() - 1; i >= 0; i--) {
			WebViewEntry entry = webViewList.get(i);
			if (entry.tabId == tabId) {
				webViewList.remove(i);
				entry.webView.close();
			}
		}
		for (int i = webViewDataList.size() - 1; i >= 0; i--) {
			if (webViewDataList.get(i).getTabId() == tabId) {
				webViewDataList.remove(i);
			}
		}
	}

	/**
	 * リンク先読みの設定を保持中のWebViewと今後作成するWebViewに反映する
	 * @param isPreload 先読みするか
	 */
	public synchronized void setNetworkSettings(boolean isPreload) {
		// Stored so that newWebView() gives views created later the same value.
		this.isPreload = isPreload;
		for (WebViewEntry entry : webViewList) {
			entry.webView.setNetwrok(isPreload);
		}
	}

	/**
	 * WebViewを作成し、状態を復元する
	 * @param context Context
	 * @param tabId タブID
	 * @param webViewId WebViewID
	 * @param data 復元する状態（nullの場合はparentから引き継ぐ）
	 * @param parent 元のWebView（状態を引き継いで破棄する、nullも可）
	 * @return 作成したWebView
	 */
	private HabitWebView newWebView(Context context, long tabId, long webViewId, WebViewData data, HabitWebView parent) {
		HabitWebView webView = new HabitWebView(context);
		// init()は新しいIDを振るため、その後で指定IDにする
		webView.init(MainController.getInstance().getTabManager().getTab(tabId));
		webView.setWebViewId(webViewId);
		// Every new view gets the preload flag last set through setNetworkSettings().
		webView.setNetwrok(isPreload);
		// Fills in the version when the constructor could not read the default user agent.
		if (CHROMIUM_VERSION == 0) {
			parseChromiumVersion(webView.getSettings().getUserAgentString());
		}
		if (data != null) {
			// 保存済みの状態から復元（自タブの状態は使用済みとして削除）
			if (data.getTabId() == tabId) {
				// State borrowed from another tab stays in the list; only this tab's state is
				// consumed.
				webViewDataList.remove(data);
			}
			restoreWebView(webView, data);
		} else if (parent != null) {
			// 元のWebViewの状態を引き継ぐ
			webView.getSettings().setUserAgentString(parent.getSettings().getUserAgentString());
			// With no saved state, the parent's user agent, setting pattern and saved history are
			// copied; an empty bundle from saveState() is not restored.
			webView.setSettingPatternInfo(parent.settingPatternInfo);
			Bundle bundle = new Bundle();
			parent.saveState(bundle);
			if (!bundle.isEmpty()) {
				webView.restoreState(bundle);
			}
		}
		// The parent is removed from the panel and closed in both branches, even when saved state
		// was used instead of its own, so callers must not use it afterwards.
		if (parent != null) {
			MainController.getInstance().removeBrowserFromPanel(parent);
			parent.close();
		}
		return webView;
	}

	/**
	 * WebViewの状態を保存して解放する
	 * @param entry 保持中のWebView
	 */
	private void releaseWebView(WebViewEntry entry) {
		// The entry leaves the live list first; if building the state throws, the error is logged,
		// nothing is saved and the view is still closed.
		webViewList.remove(entry);
		try {
			WebViewData data = createWebViewData(entry.webView);
			data.setTabId(entry.tabId);
			// Replaces any older state with the same key, so each page keeps one saved state.
			removeData(entry.tabId, data.getWebViewId());
			webViewDataList.add(data);
		} catch (Exception ex) {
			Util.LogError(ex);
		}
		entry.webView.close();
	}

	/**
	 * 保存済みの状態をWebViewへ復元する
	 * @param webView WebView
	 * @param data 状態
	 */
	private void restoreWebView(HabitWebView webView, WebViewData data) {
		String url = null;
		// url is set only when index lies inside the URL list; an empty list or an out-of-range
		// index leaves it null, so only a non-empty bundle can restore anything.
		if (data.getUrlList() != null && data.getIndex() >= 0 && data.getIndex() < data.getUrlList().size()) {
			url = data.getUrlList().get(data.getIndex());
		}
		if (!Is.isBlank(url)) {
			// User agent and setting pattern are chosen from the current URL before any history is
			// restored.
			UserAgentPatternManager.setUserAgent(webView, url);
			webView.setSettingPatternInfo(SettingPatternManager.getSettingPattern(url));
			webView.setPageUrl(url);
		}
		Bundle bundle = (data.getWebViewBundle() == null) ? null : IOUtil.byteArrayToBundle(data.getWebViewBundle());
		// Restored history takes priority; the URL is loaded only when there is no non-empty
		// bundle.
		if (bundle != null && !bundle.isEmpty()) {
			webView.restoreState(bundle);
		} else if (!Is.isBlank(url)) {
			// 履歴が無い場合はURLから読み込み直す
			webView.loadUrl(url);
		}
	}

	/**
	 * 保持中のWebViewを検索する
	 */
	private WebViewEntry findEntry(long tabId, long webViewId) {
		for (WebViewEntry entry : webViewList) {
			if (entry.tabId == tabId && entry.webView.getWebViewId() == webViewId) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 保持中のWebViewを保持対象から外す
	 * @return 外したもの（無い場合はnull）
	 */
	private WebViewEntry removeEntry(long tabId, long webViewId) {
		WebViewEntry entry = findEntry(tabId, webViewId);
		if (entry != null) {
			webViewList.remove(entry);
		}
		return entry;
	}

	/**
	 * 保存済みの状態を検索する
	 * タブIDが一致しない場合はWebViewIDのみで探す。
	 */
	private WebViewData findData(long tabId, long webViewId) {
		// Returns an exact match at once; otherwise returns the last state with the same WebView
		// id from another tab, or null. With states (tab 1, id 7) and (tab 2, id 7), asking for
		// tab 3, id 7 returns the tab 2 state.
		WebViewData other = null;
		for (WebViewData data : webViewDataList) {
			if (data.getWebViewId() == webViewId) {
				if (data.getTabId() == tabId) {
					return data;
				}
				other = data;
			}
		}
		return other;
	}

	/**
	 * 保存済みの状態を削除する
	 */
	private void removeData(long tabId, long webViewId) {
		// Walks backwards so removing by index skips nothing, and removes every match, not just
		// the first.
		for (int i = webViewDataList.size() - 1; i >= 0; i--) {
			WebViewData data = webViewDataList.get(i);
			if (data.getTabId() == tabId && data.getWebViewId() == webViewId) {
				webViewDataList.remove(i);
			}
		}
	}
}
