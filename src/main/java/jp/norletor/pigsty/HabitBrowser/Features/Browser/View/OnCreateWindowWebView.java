/*
 * Hosts a hidden WebView made for a new-window request, pairs it with a freshly added blank tab,
 * and decides from the first navigation where the content goes. If the URL matches a URL pattern,
 * the blank tab is removed. An http URL caught before any page start is handed to the tab.
 * Otherwise, once loading passes half progress, this view's history or current URL is moved into
 * the tab. Each path calls close(), which marks the view finished and tears it down later on the
 * app handler, and the shared isPageStarted and exit flags keep later callbacks from starting
 * another hand-off.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.Util.TabClient;
import jp.norletor.pigsty.HabitBrowser.Features.UrlPattern.Util.UrlPatternManager;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * 「新しいウィンドウ」用に自動で生成されるWebView
 *
 */
public class OnCreateWindowWebView extends WebView {

	// 新しいウィンドウを開いた時の親ページ
	private HabitWebView habitWebView = null;

	private boolean isInitLoading = false;
	/**
	 * Set once a page load has begun; after that, intercepted URLs load here and the progress
	 * handler does the hand-off.
	 */
	private boolean isPageStarted = false;
	/**
	 * Set by close() and openNewWebView(); while true, neither URL interception nor the progress
	 * handler starts a hand-off.
	 */
	private boolean exit = false;

	/**
	 * The tab that receives this window's content, or that is removed when the URL matches a
	 * pattern.
	 */
	private TabClient newTab = null;

	public OnCreateWindowWebView(Context context, HabitWebView habitWebView, final String url) {
		super(context);
		this.habitWebView = habitWebView;

		// 「空白のブラウザ」を作成する。
		newTab = MainController.getInstance().getTabManager().addBlankTab();

		setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				isInitLoading = true;
				isPageStarted = true;
				// 「新しいウィンドウ」でURLパターン条件に一致した場合
				if (UrlPatternManager.execPattern(url, false)) {
					// execPattern(url, false) returned true, so nothing is shown: the blank tab
					// goes away and this view is torn down.
					MainController.getInstance().getTabManager().removeTab(newTab, false, null);
					close();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				boolean ret = false;
				isInitLoading = true;
				// Interception acts only before the first page start; afterwards ret stays false
				// and this view loads the URL itself.
				if (!exit && !isPageStarted) {
					// 「新しいウィンドウ」でURLパターン条件に一致した場合
					if (UrlPatternManager.execPattern(url, false)) {
						MainController.getInstance().getTabManager().removeTab(newTab, false, null);
						close();
						ret = true;
					}
					// 新しいタブで読み込み
					else if (!Is.isBlank(url) && url.startsWith("http")) {
						// The http URL is handed to the tab, and returning true stops this view
						// from loading it; non-http URLs fall through with false.
						openNewWebView(url);
						close();
						ret = true;
					}
				}
				return ret;
			}
		});

		setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Fires once, because exit is set at once; getUrl() is read only when the delayed
				// task runs 200 ms later.
				if (!exit && isPageStarted && newProgress >= 50) {
					exit = true;
					App.getHandler().postDelayed(new Runnable(){

						@Override
						public void run() {
							openNewWebView(getUrl());
							close();
						}
					}, 200);
				}
			}
		});
	}

	/**
	 * 少し遅らせてこのWebViewを破棄する。
	 *
	 */
	public void close() {
		// クローズ済みとする
		exit = true;

		// 遅延して破棄
		App.getHandler().postDelayed(new Runnable(){

			@Override
			public void run() {
				// Each teardown stage has its own try, so a failure while detaching listeners
				// still lets destroy() and the callback reset run.
				try {
					UIUtil.removeAllViews(OnCreateWindowWebView.this);
					destroyDrawingCache();
					setWebViewClient(null);
					setWebChromeClient(null);
					setOnCreateContextMenuListener(null);
					setOnLongClickListener(null);
					setDownloadListener(null);
					setPictureListener(null);
					getSettings().setJavaScriptEnabled(false);
					onPause();
				} catch (Exception error) {
					// 何もしない
				}
				try {
					destroy();
				} catch (Exception error) {
					// 何もしない
				}
				try {
					if (HabitWebView.sConfigCallback != null) {
						HabitWebView.sConfigCallback.set(null, null);
					}
				} catch (Exception error) {
					// 何もしない
				}
			}
		}, 500);
	}

	/**
	 * 新しくWebViewを作成する。
	 * @param newUrl 追加するURL
	 */
	public void openNewWebView(final String newUrl) {
		// 読み込み前の状態をコピーする。
		boolean isDisplayCopy = false;
		try {
			isDisplayCopy = true;

			exit = true;
			Bundle historyState = new Bundle();
			// saveState writes this view's back/forward history into the bundle; if both bundle
			// and list are non-empty, the tab's WebView restores it and newUrl is not used.
			WebBackForwardList list = saveState(historyState);
			if (!historyState.isEmpty() && list != null && list.getSize() > 0) {
				newTab.getWebView().restoreState(historyState);
			} else {
				isDisplayCopy = false;
			}
		} catch (Exception error) {
			// Any failure while copying falls back to loading newUrl.
			isDisplayCopy = false;
		}
		// コピーに失敗した場合は再ロード
		if (isDisplayCopy == false) {
			Map<String, String> header = new HashMap<String, String>();
			// The parent page's URL becomes the Referer header of the fallback load.
			header.put("Referer",  habitWebView.getPageUrl());
			newTab.loadUrl(newUrl, header);
		}
	}
}
