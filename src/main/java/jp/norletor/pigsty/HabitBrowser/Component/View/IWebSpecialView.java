package jp.norletor.pigsty.HabitBrowser.Component.View;

import android.view.MotionEvent;

/**
 * 標準WebViewに依存しない特殊な表示を扱うViewの操作インターフェース
 */
public interface IWebSpecialView {
	/**
	 * スペシャルVIewの初期化終了とVisible状態となった通知を行います。
	 */
	void notifyDeployed();
	/**
	 * スペシャルViewが表示された際の通知を行います。
	 * @return WebViewに依存しない表示を行っている場合はtrue、WebViewを表示する場合はfalse
	 */
	boolean isSpecialView();

	/**
	 * 一番上にスクロールさせます。
	 */
	void doScrollTop();
	/**
	 * 一番下にスクロールさせます。
	 */
	void doScrollBottom();

	/**
	 * 1ページ上にスクロールさせます。
	 */
	void doPageUp();
	/**
	 * 1ページ下にスクロールさせます。
	 */
	void doPageDown();

	/**
	 * タッチイベントを送信結果は、WebViewでのスクロールイベントで反映されます。
	 * @param event タッチイベント
	 */
	void dispatchMotionEvent(MotionEvent event);
}
