package jp.norletor.pigsty.HabitBrowser.Component.View;

/**
 * Receives page load progress from the browser, along with whether it loaded as mobile view.
 */
public interface IProgressView {
	/**
	 * ブラウザがページを読み込んだ進捗通知が通知されます。
	 * @param progress ページ読込進捗率
	 * @param isLoadedMobileView モバイルビューでページが読み込まれた場合にtrue、リプレースモデルでデスクトップビューの場合はfalse
	 */
	void notifyChangeProgress(int progress, boolean isLoadedMobileView);
}
