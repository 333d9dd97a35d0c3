package jp.norletor.pigsty.HabitBrowser.Features.Bookmark.Util.firefox;

/**
 * Firefox Sync 取り込み結果のリスナー
 */
public interface ISyncListener {

	/**
	 * 取り込み完了
	 */
	public void onSyncComplete();

	/**
	 * 取り込み失敗
	 */
	public void onSyncError();
}
