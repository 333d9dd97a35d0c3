/*
 * Wraps WebView.setFindListener, which exists from API 16 (JELLY_BEAN), so callers register
 * find-in-page results through the app's own interface.
 */
package jp.norletor.pigsty.HabitBrowser.Component.View.FindPage;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

public class FindListenerSetter {

	/**
	 * ページ内検索リスナー
	 *
	 */
	public interface FindLietener {
		public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
	}

	/**
	 * ページ内検索リスナーを設定する。
	 *
	 * @param webView Webビュー
	 * @param listener リスナー
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setFindListener(WebView webView, final FindLietener listener) {
		// The three result arguments are passed to the listener unchanged. Each call replaces any
		// find listener already set on this WebView.
		webView.setFindListener(new WebView.FindListener() {
			@Override
			public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
				listener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
			}
		});
	}

}
