package jp.norletor.pigsty.HabitBrowser.Component.View;

/**
 * アドレスバーView操作インターフェース
 */
public interface IAddressView {
	/**
	 * アドレスが変更された通知を行います。
	 * @param address 変更後アドレス
	 */
	void notifyChangeAddress(String address);
	/**
	 * 検索エンジンが変更された通知を行います。
	 */
	void notifyChangeSearchEngine();
}
