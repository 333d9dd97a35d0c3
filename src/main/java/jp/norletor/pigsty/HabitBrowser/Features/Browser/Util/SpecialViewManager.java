/*
 * Recognises internal habit: URLs and builds the page the WebView loads for them: a small UTF-8
 * HTML document with an empty body whose title is the speed-dial label for habit:home and the URL
 * itself otherwise. Both URL checks lowercase first and then test a prefix, so HABIT:Home counts,
 * and so does any URL that continues past habit:home. isNowTabSpecialView follows MainController,
 * its tab manager, the current tab and that tab's WebView, and returns false at the first one that
 * is missing.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Locale;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.R;

/**
 * 特殊View（habit: で始まる内部ページ）の管理クラス
 * 内部ページはWebViewには空のHTMLとして読み込まれ、
 * スピードダイアル（habit:home）はWebViewの上にネイティブのViewで表示される。
 *
 */
public class SpecialViewManager {

	// 定数：

	/** 内部ページのスキーム */
	private static final String SCHEME = "habit:";

	/** スピードダイアルのURL */
	private static final String SPEEDDIAL_URL = "habit:home";

	// 変数：

	/** スピードダイアルのスクリーンショット（タブ切替アニメーション用、表示変更時はnullに戻す） */
	public static Bitmap capture = null;

	// メソッド：

	/**
	 * 特殊ViewのURLかどうか
	 * @param url URL
	 * @return habit: で始まる場合true
	 */
	public static boolean isSpecialViewUrl(String url) {
		return url != null && url.toLowerCase(Locale.US).startsWith(SCHEME);
	}

	/**
	 * スピードダイアルのURLかどうか
	 * @param url URL
	 * @return habit:home の場合true
	 */
	public static boolean isSpeeddialView(String url) {
		return url != null && url.toLowerCase(Locale.US).startsWith(SPEEDDIAL_URL);
	}

	/**
	 * タブがスピードダイアルを表示しているかどうか
	 * @param tab タブ
	 * @return 現在のページがスピードダイアルの場合true
	 */
	public static boolean isSpeeddialView(TabClient tab) {
		// A null tab or WebView gives false, and a null page URL is also false in the String
		// check.
		return tab != null && tab.getWebView() != null && isSpeeddialView(tab.getWebView().getPageUrl());
	}

	/**
	 * 現在のタブが特殊Viewを表示しているかどうか
	 * @return 現在のタブのページが特殊Viewの場合true
	 */
	public static boolean isNowTabSpecialView() {
		if (!MainController.existsInstance() || MainController.getInstance().getTabManager() == null) {
			return false;
		}
		TabClient tab = MainController.getInstance().getTabManager().getNowTab();
		if (tab == null) {
			return false;
		}
		HabitWebView webView = tab.getWebView();
		return webView != null && isSpecialViewUrl(webView.getPageUrl());
	}

	/**
	 * 内部ページとしてWebViewへ返すHTMLを作成する
	 * @param habitUrl habit: で始まるURL
	 * @return UTF-8のHTML（本文は空、タイトルのみ）
	 */
	public static byte[] getResponse(String habitUrl) {
		String title;
		if (isSpeeddialView(habitUrl)) {
			title = App.getStrings(R.string.special_view_speeddial);
		} else {
			title = habitUrl;
		}
		// The title is HTML-escaped, so characters such as < or & in a habit: URL show up as text
		// and cannot add markup; a null title becomes an empty one.
		String html = "<!DOCTYPE html><html><head>"
				+ "<meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + TextUtils.htmlEncode(title == null ? "" : title) + "</title>"
				+ "</head><body></body></html>";
		// The bytes are encoded as UTF-8 to match the meta charset declared in the head.
		return html.getBytes(Charset.forName("UTF-8"));
	}
}
