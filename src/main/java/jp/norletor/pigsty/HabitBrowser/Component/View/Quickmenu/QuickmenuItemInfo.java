package jp.norletor.pigsty.HabitBrowser.Component.View.Quickmenu;

/**
 * One item of the quick menu: the action id (-1 for an empty slot), its display name and the
 * preference key it was read from.
 */
public class QuickmenuItemInfo {

	/**
	 * アクションID
	 */
	private int actionId = 0;

	/**
	 * アクション名
	 */
	private String actionName = null;

	/**
	 * 設定キー
	 */
	private String key = null;


	/**
	 * アクションIDを取得
	 * @return
	 */
	public int getActionId() {
		return this.actionId;
	}


	/**
	 * アクションIDを設定
	 * @param actionId
	 */
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}


	/**
	 * アクション名を取得
	 * @return
	 */
	public String getActionName() {
		return this.actionName;
	}


	/**
	 * アクション名を設定
	 * @param actionName
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}


	/**
	 * 設定キーを取得
	 * @return
	 */
	public String getKey() {
		return this.key;
	}


	/**
	 * 設定キーを設定
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}
}
