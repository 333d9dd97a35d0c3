/*
 * Runs a repeating task on the app handler that asks WebViewTimerManager to pause the WebViews of
 * open tabs every 5 seconds while started. start() calls stop() first, so only one chain of posts
 * exists at a time. stop() clears the flag and removes the pending post.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Util;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Browser.MainController;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

/**
 * 画面表示中、表示していないタブのWebViewを定期的に一時停止するタイマ
 * 背面で読み込んだタブは表示されないまま動き続けるため、一定間隔で停止させる
 * （停止するかどうかはWebViewごとの判定による）。
 *
 */
public class WebViewPauseTimer {

	// 定数：

	/** 確認間隔（ミリ秒） */
	private static final long INTERVAL = 5000;

	// 変数：

	/** 実行中か */
	private static boolean isRunning = false;

	/** 定期処理 */
	private static final Runnable task = new Runnable() {
		@Override
		public void run() {
			if (!isRunning) {
				return;
			}
			// Errors are logged and the task still reposts, so one failure does not end the cycle.
			try {
				if (MainController.existsInstance() && MainController.getInstance().getTabManager() != null) {
					WebViewTimerManager.pauseTabWebViews();
				}
			} catch (Exception ex) {
				Util.LogError(ex);
			}
			App.getHandler().postDelayed(this, INTERVAL);
		}
	};

	// メソッド：

	/**
	 * 開始する
	 */
	public static void start() {
		stop();
		isRunning = true;
		App.getHandler().postDelayed(task, INTERVAL);
	}

	/**
	 * 停止する
	 */
	public static void stop() {
		isRunning = false;
		App.getHandler().removeCallbacks(task);
	}
}
