/*
 * Coordinates two kinds of WebView pausing. Each tab's view is paused and resumed through its
 * doPause() and doResume(). The timers shared by all WebViews are paused through one helper
 * WebView created on demand. isInternalForward stops pausing while the app moves to one of its own
 * screens, unless a forced timer pause is requested. isPausedTimers records whether the timers
 * were paused here, so onPauseTimers() pauses only once and onDestroy() resumes them before
 * destroying the helper view. isResumed is set true by onResume() and false by onPause() when
 * onPause() actually pauses the tabs.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import android.app.Activity;
import android.webkit.WebView;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * WebViewのタイマ（JavaScript・レイアウト等、全WebView共通）と各タブのWebViewの一時停止を管理するクラス
 * アプリが本当にバックグラウンドへ移るときだけ停止し、自アプリの画面へ移るときは止めない。
 *
 */
public class WebViewTimerManager {

	// 変数：

	/** 自アプリの画面へ移動中（移動前にtrue、移動先のonPauseでfalse） */
	public static boolean isInternalForward = false;

	/** タブのWebViewが再開済みか */
	public static boolean isResumed = false;

	/** タイマが停止中か */
	private static boolean isPausedTimers = false;

	/** タイマ操作用のWebView */
	private static WebView webView = null;

	// メソッド：

	/**
	 * タイマ操作用のWebViewを取得する（キャッシュ・フォームデータ削除にも使う）
	 * @return WebView（作成できない場合はnull）
	 */
	public static WebView getWebView() {
		if (webView == null) {
			try {
				// Created once and kept; on failure the error is logged and null is returned,
				// which the timer methods here check for.
				webView = new WebView(App.getContext());
			} catch (Exception ex) {
				Util.LogError(ex);
			}
		}
		return webView;
	}

	/**
	 * 各タブのWebViewを一時停止する（停止条件はWebViewごとの設定による）
	 */
	public static void onPause() {
		if (isInternalForward || !MainController.existsInstance()
				|| MainController.getInstance().getTabManager() == null) {
			return;
		}
		// Cleared only when the tabs were actually paused, not when pausing was skipped for an
		// internal move or a missing controller.
		pauseTabWebViews();
		isResumed = false;
	}

	/**
	 * 閉じていない各タブのWebViewへ一時停止を指示する（WebViewPauseTimerと共用）
	 */
	static void pauseTabWebViews() {
		for (TabClient tab : MainController.getInstance().getTabManager().getTabList()) {
			HabitWebView tabWebView = tab.getWebView();
			// Closed tabs and tabs with no view are skipped.
			if (!tab.isClosed() && tabWebView != null) {
				tabWebView.doPause();
			}
		}
	}

	/**
	 * 各タブのWebViewを再開する（再開条件はWebViewごとの設定による）
	 */
	public static void onResume() {
		if (!MainController.existsInstance() || MainController.getInstance().getTabManager() == null) {
			return;
		}
		for (TabClient tab : MainController.getInstance().getTabManager().getTabList()) {
			HabitWebView tabWebView = tab.getWebView();
			if (!tab.isClosed() && tabWebView != null) {
				tabWebView.doResume();
			}
		}
		isResumed = true;
	}

	/**
	 * タイマ操作用のWebViewを破棄する
	 * 停止中のタイマは再開してから破棄する。
	 */
	public static void onDestroy() {
		if (webView != null) {
			try {
				// Timers paused through this view are resumed first, so the pause set here does
				// not outlive the helper view.
				if (isPausedTimers) {
					webView.resumeTimers();
				}
				webView.destroy();
			} catch (Exception ex) {
				Util.LogError(ex);
			}
			// Cleared even after a failure, so the next getWebView() builds a new helper view.
			webView = null;
		}
		isPausedTimers = false;
	}

	/**
	 * タイマを停止する（自アプリの画面へ移動中は停止しない）
	 * @param activity 呼び出し元Activity
	 * @return 停止した場合true
	 */
	public static boolean onPauseTimers(Activity activity) {
		return onPauseTimers(activity, false);
	}

	/**
	 * タイマを停止する
	 * @param activity 呼び出し元Activity
	 * @param isForce 自アプリの画面へ移動中でも停止する場合true（重いJavaScriptの停止）
	 * @return 停止した場合true（既に停止中の場合はfalse）
	 */
	public static boolean onPauseTimers(Activity activity, boolean isForce) {
		// During an internal move nothing is paused unless isForce is set, and a second call while
		// already paused returns false.
		if ((!isForce && isInternalForward) || isPausedTimers) {
			return false;
		}
		WebView timerWebView = getWebView();
		if (timerWebView == null) {
			return false;
		}
		timerWebView.pauseTimers();
		isPausedTimers = true;
		return true;
	}

	/**
	 * タイマを再開する
	 * @param activity 呼び出し元Activity
	 */
	public static void onResumeTimers(Activity activity) {
		WebView timerWebView = getWebView();
		if (timerWebView == null) {
			return;
		}
		// 他の経路で停止されている場合に備え、常に再開を指示する
		timerWebView.resumeTimers();
		// The flag is cleared even when the timers were not paused here.
		isPausedTimers = false;
	}
}
