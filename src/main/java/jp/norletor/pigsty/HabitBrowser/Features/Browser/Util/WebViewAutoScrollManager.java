/*
 * Scrolls one HabitWebView down by a fixed pixel step every 50 ms on the app handler until the
 * page can scroll no further, the view is marked ended, or stop() is called. run() first resets
 * any earlier session through stop(), turns the speed preference into pixels, stores the target in
 * the shared static fields and posts the task. The task reposts itself for as long as those fields
 * stay valid. Starting a session and ending an active one both refresh the toolbar's auto-scroll
 * state.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.View.HabitWebView;
import jp.norletor.pigsty.HabitBrowser.Util.UI.UIUtil;

/**
 * 自動スクロール（ページ末尾まで一定速度で下へスクロールする）
 * タッチ・表示切替・WebView破棄で停止する。
 *
 */
public class WebViewAutoScrollManager {

	// 定数：

	/** スクロール間隔（ミリ秒） */
	private static final long INTERVAL = 50;

	/** ツールバーの自動スクロールアイコン（状態番号） */
	private static final int STATE_AUTOSCROLL = 95;

	// 変数：

	/** 実行中か */
	public static boolean isRunning = false;

	/** 対象WebViewのID */
	public static long webViewId = 0;

	/** 対象WebView */
	private static HabitWebView webView = null;

	/** 1回のスクロール量（px） */
	private static int step = 0;

	/** スクロール処理 */
	private static final Runnable task = new Runnable() {
		@Override
		public void run() {
			// Reads the static field once, so the checks and the scroll below use a single
			// reference even if stop() clears the field.
			HabitWebView target = webView;
			if (!isRunning || target == null || target.ended) {
				stop();
				return;
			}
			// 末尾に到達したら終了
			if (!target.canScrollVertically(1)) {
				stop();
				return;
			}
			target.scrollBy(0, step);
			// Reposting is what keeps the loop alive; with the default speed, a 3 dp step every 50
			// ms gives 60 dp per second.
			App.getHandler().postDelayed(this, INTERVAL);
		}
	};

	// メソッド：

	/**
	 * 自動スクロールを開始する
	 * 速度は設定「conf_op_autoscroll_speed」（1間隔あたりのdp、既定3）。
	 * @param target 対象WebView
	 */
	public static void run(HabitWebView target) {
		stop();
		int speed = App.getPreferenceInt("conf_op_autoscroll_speed", 3);
		// Speeds below 1 are raised to 1, so each step is at least one dp converted to pixels.
		step = UIUtil.convertDpPx(speed < 1 ? 1 : speed);
		webView = target;
		webViewId = target.getWebViewId();
		isRunning = true;
		App.getHandler().postDelayed(task, INTERVAL);
		notifyState();
	}

	/**
	 * 自動スクロールを停止する
	 */
	public static void stop() {
		// Captured before the fields are cleared, so the toolbar is notified only when a running
		// session ends, not on the reset that run() performs first.
		boolean wasRunning = isRunning;
		// Removing the pending post means a queued run cannot fire after the target has been
		// cleared.
		App.getHandler().removeCallbacks(task);
		isRunning = false;
		webViewId = 0;
		webView = null;
		if (wasRunning) {
			notifyState();
		}
	}

	/**
	 * ツールバーの状態を更新する
	 */
	private static void notifyState() {
		if (MainController.existsInstance() && MainController.getInstance().getUiManager() != null) {
			MainController.getInstance().getUiManager().notifyChangedBrowserState(STATE_AUTOSCROLL);
		}
	}
}
